// Stand-in for the host platform's rule task list: the rules an event raised, and the events being
// handled so far (the outer events first, the current one last).
package kd.bos.entity.rule;

import java.util.ArrayList;
import java.util.List;

public class TaskCollection {
    private final List<RaiseEventSource> raiseEventSources;
    private final List<RuleDataEntities> tasks = new ArrayList<>();

    public TaskCollection(List<RaiseEventSource> raiseEventSources) {
        this.raiseEventSources = raiseEventSources;
    }

    public List<RaiseEventSource> getRaiseEventSources() {
        return raiseEventSources;
    }

    public void addAll(List<RuleDataEntities> rules) {
        tasks.addAll(rules);
    }

    public List<RuleDataEntities> getTasks() {
        return tasks;
    }
}
