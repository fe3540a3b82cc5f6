// Stand-in for the host platform's form rule context: the rule execution context plus the view and
// its data model.
package kd.bos.form.rule;

import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.rule.RaiseEventSource;
import kd.bos.entity.rule.RuleExecuteContext;
import kd.bos.form.IFormView;

public class FormRuleExecuteContext extends RuleExecuteContext {
    private final IFormView view;

    public FormRuleExecuteContext(IFormView view, List<RowDataEntity> dataEntities, List<RaiseEventSource> raiseEventSources) {
        super(dataEntities, raiseEventSources);
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }
}
