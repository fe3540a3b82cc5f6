/*
 * Template kinds, each paired with the string code that getCode returns: form or app.
 */
package kd.bos.nocode.constant;

/**
 * 模板类型：表单模板、应用模板
 */
public enum TemplateTypeEnum {
    FORM("form"),
    APP("app");

    private final String code;

    TemplateTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
