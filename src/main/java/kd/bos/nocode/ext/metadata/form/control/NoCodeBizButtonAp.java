/*
 * Adds a business button's settings to the base control, each kept as plain text with a getter and
 * setter and no checks. The class does not tie fields to operationType, so all five may be set at
 * once whatever the type.
 */
package kd.bos.nocode.ext.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

/**
 * 无代码业务按钮：operationType "1" 运行流程（triggerProcess），"2" 打开录入表单（inputForm、inputContent，
 * 录入后可触发流程 triggerProcessAfterInput）
 */
public class NoCodeBizButtonAp extends ControlAp<Object> {

    /**
     * A code kept as text, so it is compared as a string; null when unset.
     */
    private String operationType;
    private String inputForm;
    private String inputContent;
    private String triggerProcess;
    /**
     * Stored on its own, with no check that inputForm is also set.
     */
    private String triggerProcessAfterInput;

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public String getInputForm() {
        return inputForm;
    }

    public void setInputForm(String inputForm) {
        this.inputForm = inputForm;
    }

    public String getInputContent() {
        return inputContent;
    }

    public void setInputContent(String inputContent) {
        this.inputContent = inputContent;
    }

    public String getTriggerProcess() {
        return triggerProcess;
    }

    public void setTriggerProcess(String triggerProcess) {
        this.triggerProcess = triggerProcess;
    }

    public String getTriggerProcessAfterInput() {
        return triggerProcessAfterInput;
    }

    public void setTriggerProcessAfterInput(String triggerProcessAfterInput) {
        this.triggerProcessAfterInput = triggerProcessAfterInput;
    }
}
