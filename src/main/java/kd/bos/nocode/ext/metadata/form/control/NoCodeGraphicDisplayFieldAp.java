/*
 * Adds a default height to the base control, kept as text, so the positive-integer rule is not
 * checked here and null means unset.
 */
package kd.bos.nocode.ext.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

/**
 * 无代码图文展示控件：默认高度（正整数）
 */
public class NoCodeGraphicDisplayFieldAp extends ControlAp<Object> {

    private String defaultHeight;

    public String getDefaultHeight() {
        return defaultHeight;
    }

    public void setDefaultHeight(String defaultHeight) {
        this.defaultHeight = defaultHeight;
    }
}
