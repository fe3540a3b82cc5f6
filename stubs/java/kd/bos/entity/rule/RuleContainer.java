// Stand-in for the host platform's rule container: an event asks the subclass which rules it raises,
// then runs them. Events raised while rules run (a rule setting a value) share the outer event's list
// of sources, so a container can see what is already being handled.
package kd.bos.entity.rule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.entity.datamodel.RowDataEntity;

public abstract class RuleContainer {
    private List<RaiseEventSource> runningSources;

    public void raiseEvent(RaiseEventSource eventSource) {
        boolean outermost = runningSources == null;
        if (outermost) {
            runningSources = new ArrayList<>();
        }
        try {
            runningSources.add(eventSource);
            TaskCollection tasks = new TaskCollection(runningSources);
            switch (eventSource.getRaiseEventType()) {
                case FieldChanged:
                    onFieldChanged(eventSource, tasks);
                    break;
                case Initialized:
                    onInitialized(eventSource, tasks);
                    break;
                default:
                    onItemAddedOrItemReset(eventSource, tasks);
            }
            for (RuleDataEntities task : tasks.getTasks()) {
                task.Rule.execute(createExecuteContext(task.DataEntities, Collections.singletonList(eventSource)));
            }
        } finally {
            if (outermost) {
                runningSources = null;
            }
        }
    }

    protected void onFieldChanged(RaiseEventSource eventSource, TaskCollection taskContext) {
    }

    protected void onInitialized(RaiseEventSource eventSource, TaskCollection taskContext) {
    }

    protected void onItemAddedOrItemReset(RaiseEventSource eventSource, TaskCollection taskContext) {
    }

    protected abstract RuleExecuteContext createExecuteContext(List<RowDataEntity> dataEntities, List<RaiseEventSource> raiseEventSources);
}
