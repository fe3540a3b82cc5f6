package kd.bos.nocode.ext.constant;

/**
 * 字段状态（字段控件的 Status）：1 正常，2 只读，3 隐藏，4 新增
 */
public enum FieldStatusEnum {
    NORMAL("1"),
    READONLY("2"),
    HIDDEN("3"),
    NEW("4");

    private final String code;

    FieldStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
