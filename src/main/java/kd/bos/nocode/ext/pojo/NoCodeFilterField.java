/*
 * A plain bean of three text values describing a sub-field: its number, shown name and type, with
 * no checks. DispProp holds a list of these.
 */
package kd.bos.nocode.ext.pojo;

/**
 * 列表可过滤的子字段（如附件的大小、名称、类型）
 */
public class NoCodeFilterField {

    private String number;
    private String name;
    private String type;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
