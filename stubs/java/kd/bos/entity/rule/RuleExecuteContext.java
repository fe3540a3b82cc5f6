// Stand-in for the host platform's rule execution context: the rows a rule runs on and the event
// that raised it.
package kd.bos.entity.rule;

import java.util.List;

import kd.bos.entity.datamodel.RowDataEntity;

public class RuleExecuteContext {
    private final List<RowDataEntity> dataEntities;
    private final List<RaiseEventSource> raiseEventSources;

    public RuleExecuteContext(List<RowDataEntity> dataEntities, List<RaiseEventSource> raiseEventSources) {
        this.dataEntities = dataEntities;
        this.raiseEventSources = raiseEventSources;
    }

    public List<RowDataEntity> getDataEntities() {
        return dataEntities;
    }

    public List<RaiseEventSource> getRaiseEventSources() {
        return raiseEventSources;
    }
}
