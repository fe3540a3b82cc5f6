/*
 * Holds one text value, the comma-separated list of model ids, stored as given with no splitting
 * or checks.
 */
package kd.bos.nocode.ext.metadata.wf.nodes;

/**
 * 工作流的用户录入节点：录入完成后要触发的流程（流程模型 id，逗号分隔）
 */
public class NoCodeWfNodeUserInput {

    private String triggerProcess;

    public String getTriggerProcess() {
        return triggerProcess;
    }

    public void setTriggerProcess(String triggerProcess) {
        this.triggerProcess = triggerProcess;
    }
}
