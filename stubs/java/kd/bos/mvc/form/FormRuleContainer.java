// Stand-in for the host platform's form rule container: runs rules in the context of an opened
// view. It holds no rules of its own; subclasses say which rules an event raises.
package kd.bos.mvc.form;

import java.util.List;

import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.rule.RaiseEventSource;
import kd.bos.entity.rule.RuleContainer;
import kd.bos.entity.rule.RuleExecuteContext;
import kd.bos.form.IFormView;
import kd.bos.form.rule.FormRuleExecuteContext;

public class FormRuleContainer extends RuleContainer {
    private final IFormView view;

    public FormRuleContainer(IFormView view) {
        this.view = view;
    }

    @Override
    protected RuleExecuteContext createExecuteContext(List<RowDataEntity> dataEntities, List<RaiseEventSource> raiseEventSources) {
        return new FormRuleExecuteContext(view, dataEntities, raiseEventSources);
    }
}
