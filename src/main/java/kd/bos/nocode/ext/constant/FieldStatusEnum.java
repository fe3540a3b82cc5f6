package kd.bos.nocode.ext.constant;

/**
 * 字段状态（字段控件的 Status，与表单规则的状态 ActionTypeEnum 同码）：1 正常，2 置灰，3 只读，4 隐藏；新增的字段标为 4
 */
public enum FieldStatusEnum {
    NORMAL("1"),
    READONLY("3"),
    HIDDEN("4"),
    /**
     * HIDDEN and NEW share "4", so a lookup by code cannot tell them apart.
     */
    NEW("4");

    private final String code;

    FieldStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
