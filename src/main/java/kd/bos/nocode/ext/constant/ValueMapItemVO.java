/*
 * Holds one option's value and display text, set only by the constructor since the class has no
 * setters.
 */
package kd.bos.nocode.ext.constant;

/**
 * 选项（值与显示文字），发给客户端的形式
 */
public class ValueMapItemVO {

    private String value;
    private String name;

    public ValueMapItemVO(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
