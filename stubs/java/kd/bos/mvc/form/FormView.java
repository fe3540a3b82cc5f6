// Stand-in for the host platform's form view. A host-like caller opens a form with initialize(show
// parameter): the view registers its services (page cache, client proxy, data model, rule container),
// loads or creates the record, sends it to the client and raises the initialized rules; redrawing an entry
// that is not stored makes its rows anew (EntryProp.createRows). Operations run
// through invokeOperation; what would go to the browser is kept by the client proxy.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.rule.RaiseEventSource;
import kd.bos.entity.rule.RaiseEventType;
import kd.bos.entity.rule.RuleContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.ClientViewProxy;
import kd.bos.mvc.cache.PageCache;

public class FormView implements IFormView {
    protected Map<Class<?>, Object> services = new HashMap<>();
    private FormShowParameter formShowParameter;
    private IFormView parentView;

    public void initialize(FormShowParameter parameter) {
        initialize(parameter, null);
    }

    public void initialize(FormShowParameter parameter, IFormView parentView) {
        this.formShowParameter = parameter;
        this.parentView = parentView;
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        initiService();
        setStatus(parameter.getStatus());
        loadData();
    }

    protected void initiService() {
        addService(IPageCache.class, new PageCache());
        addService(IClientViewProxy.class, new ClientViewProxy());
        addService(IDataModel.class, createDataModel());
        addService(RuleContainer.class, new FormRuleContainer(this));
    }

    protected FormDataModel createDataModel() {
        return new FormDataModel(getEntityId(), getPageId(), services);
    }

    protected void loadData() {
        newData();
    }

    /** Starts a new record: defaults, then the client update, then the initialized rules. */
    public void newData() {
        getModel().createNewData();
        afterLoadData();
    }

    protected void afterLoadData() {
        updateView();
        ((FormDataModel) getModel()).raise(new RaiseEventSource(RaiseEventType.Initialized, getModel().getDataEntityType(),
                null, Collections.singletonList(new RowDataEntity(0, getModel().getDataEntity()))));
    }

    public void addService(Class<?> type, Object service) {
        services.put(type, service);
    }

    @Override
    public Object getService(Class<?> type) {
        return services.get(type);
    }

    public String getPageId() {
        return formShowParameter.getPageId();
    }

    public String getFormId() {
        return formShowParameter.getFormId();
    }

    /** A form's entity has the form's id. */
    @Override
    public String getEntityId() {
        return formShowParameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IDataModel getModel() {
        return (IDataModel) services.get(IDataModel.class);
    }

    @Override
    public IPageCache getPageCache() {
        return (IPageCache) services.get(IPageCache.class);
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    public OperationStatus getStatus() {
        return formShowParameter.getStatus();
    }

    public void setStatus(OperationStatus value) {
        formShowParameter.setStatus(value);
    }

    /** Sends every head field's value (entries as lists of rows) to the client. */
    public void updateView() {
        Map<String, Object> values = new LinkedHashMap<>();
        for (IDataEntityProperty prop : getModel().getDataEntityType().getProperties()) {
            values.put(prop.getName(), toClientValue(prop.getValue(getModel().getDataEntity())));
        }
        addClientAction("updateView", values);
    }

    /** Sends one field's or entry's value to the client; an entry that is not stored gets its rows anew first. */
    @Override
    public void updateView(String key) {
        IDataEntityProperty prop = getModel().getProperty(key);
        if (prop instanceof EntryProp && prop.isDbIgnore()) {
            getModel().getDataEntity().set(key, ((EntryProp) prop).createRows(getModel().getDataEntity()));
        }
        Map<String, Object> control = new HashMap<>(2);
        control.put("k", key);
        control.put("v", toClientValue(getModel().getValue(key)));
        addClientAction("updateControl", control);
    }

    private Object toClientValue(Object value) {
        if (value instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (IDataEntityProperty prop : row.getDynamicObjectType().getProperties()) {
                    values.put(prop.getName(), toClientValue(prop.getValue(row)));
                }
                rows.add(values);
            }
            return rows;
        }
        return value instanceof DataEntityBase ? ((DataEntityBase) value).getPkValue() : value;
    }

    protected FormOperate getOperation(String operationKey) {
        return FormOperate.create(operationKey, this);
    }

    /** Runs the operation and shows its result. */
    public OperationResult invokeOperation(String operationKey, OperateOption option) {
        FormOperate operate = getOperation(operationKey);
        OperationResult result = operate.invokeOperation(option);
        showOperationResult(result, operate.getOperateName().toString());
        return result;
    }

    public void showOperationResult(OperationResult operationResult, String operateName) {
        if (operationResult.isSuccess()) {
            showSuccessNotification(operationResult.getMessage(), 2000);
            return;
        }
        StringBuilder errors = new StringBuilder();
        for (IOperateInfo info : operationResult.getAllErrorOrValidateInfo()) {
            if (StringUtils.isNotBlank(info.getMessage())) {
                errors.append(errors.length() > 0 ? "\n" : "").append(info.getMessage());
            }
        }
        if (errors.length() == 0) {
            errors.append(StringUtils.isNotBlank(operationResult.getMessage()) ? operationResult.getMessage()
                    : ResManager.loadKDString("{0}失败", "FormView_0", "bos-mvc-formplugin", operateName));
        }
        showErrorNotification(errors.toString());
    }

    public void showMessage(String title, String message, MessageTypes type) {
        Map<String, Object> param = new HashMap<>(4);
        param.put("title", title);
        param.put("msg", message);
        param.put("type", type.name());
        addClientAction("showMessage", param);
    }

    public void showErrorNotification(String message) {
        addClientAction("showErrorNotification", message);
    }

    public void showTipNotification(String message, int delay) {
        // The delay argument is ignored in this stub: only the message goes to the client proxy,
        // while the platform's form view also passes the delay, which sets how long the tip stays
        // shown.
        addClientAction("showTipNotification", message);
    }

    public void showSuccessNotification(String message, int delay) {
        // The delay argument is ignored in this stub as well: the client action carries only the
        // message, while the platform's form view also passes the delay for how long the
        // notification stays shown.
        addClientAction("showSuccessNotification", message);
    }

    private void addClientAction(String name, Object param) {
        ((IClientViewProxy) getService(IClientViewProxy.class)).addAction(name, param);
    }
}
