/*
 * Copies values from a query-form rule onto the current form's model. The rule's precondition
 * expression and the first event source that raised the rule go to the
 * NoCodeDefValueCalculatorService, which returns a map from field key to value. Each key the model
 * knows is then written back in a way chosen by its property type. Any exception is logged as a
 * warning and handed to a new trace span.
 */
package kd.bos.nocode.rule;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.rule.FormRuleExecuteContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.ext.property.NoCodeProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
import kd.bos.nocode.mservice.NoCodeDefValueCalculatorService;
import kd.bos.nocode.servicehelper.ServiceFactory;

/**
 * 携带数据处理规则
 */
public class QueryFormExecutor {

    private static final Log logger = LogFactory.getLog(QueryFormExecutor.class);

    private NoCodeBR br;

    private FormRuleExecuteContext executeContext;

    private IDataModel model;

    public QueryFormExecutor(NoCodeBR br, FormRuleExecuteContext executeContext) {
        this.br = br;
        this.executeContext = executeContext;
        this.model = executeContext.getModel();
    }

    public void execute() {
        // The span tags the expression and the result map, so each run's inputs and outputs can be
        // traced.
        try (EntityTraceSpan span = EntityTracer.create("QueryFormExecutor", "execute")) {
            String expression = br.getPreCondition();
            NoCodeDefValueCalculatorService defValueCalculatorService = (NoCodeDefValueCalculatorService) ServiceFactory.getService("NoCodeDefValueCalculatorService");
            span.addTag("expression", expression);
            // Only the first raise-event source is used, so the list must hold at least one entry.
            Map<String, Object> resultMap = defValueCalculatorService.getQueryFormRecord(expression, this.executeContext.getRaiseEventSources().get(0), this.model);
            logger.debug("resultMap is {}, expression = {}", SerializationUtils.toJsonString(resultMap), expression);
            // A null map means no record matched, and the model is left unchanged.
            if (resultMap == null) {
                return;
            }
            span.addLocaleTag("resultMap", resultMap);

            for (Map.Entry<String, Object> entry : resultMap.entrySet()) {
                IDataEntityProperty property;

                // Keys with no matching property on this form are skipped rather than failing.
                if (this.model.getProperty(entry.getKey()) == null) {
                    continue;
                }
                property = this.model.getProperty(entry.getKey());
                // NoCodeRefBillProp is tested first, so those values are written as returned and
                // are not passed through formatDefValue.
                if (property instanceof NoCodeRefBillProp) {
                    // For a field inside an entry, the value is set only when the entry has at
                    // least one row, because there is no row to write to otherwise.
                    if (property.getParent() instanceof EntryType) {
                        if (this.model.getEntryRowCount(property.getParent().getName()) > 0) {
                            this.model.setValue(entry.getKey(), entry.getValue());
                        }
                    } else {
                        this.model.setValue(entry.getKey(), entry.getValue());
                    }
                } else if (property instanceof NoCodeProp) {
                    NoCodeProp noCodeProp = (NoCodeProp) property;
                    if (property.getParent() instanceof EntryType) {
                        if (this.model.getEntryRowCount(property.getParent().getName()) > 0) {
                            // formatDefValue turns the raw query value into the form this property
                            // stores before it is set.
                            Object value = noCodeProp.formatDefValue(entry.getValue());
                            this.model.setValue(entry.getKey(), value);
                        }
                    } else {
                        Object value = noCodeProp.formatDefValue(entry.getValue());
                        this.model.setValue(entry.getKey(), value);
                    }
                } else if (property instanceof NoCodeRefBillTableProp) {
                    NoCodeRefBillTableProp refBillTableProp = (NoCodeRefBillTableProp) property;
                    String refProp = refBillTableProp.getRefBillKey();
                    Object refValue;
                    // A loaded DynamicObject is reduced to its primary key, because the referenced
                    // bill key holds ids. Any other value is passed through unchanged.
                    if (entry.getValue() instanceof DynamicObject) {
                        DynamicObject dynamicObject = (DynamicObject) entry.getValue();
                        refValue = dynamicObject.getPkValue();
                    } else {
                        refValue = entry.getValue();
                    }
                    model.setValue(refProp, refValue);
                    //表体也要处理
                    DynamicObjectCollection entryEntity = model.getEntryEntity(refBillTableProp.getName());
                    // Once the reference changes, the table's old rows no longer apply. They are
                    // cleared, the cache is refreshed and the control is redrawn.
                    entryEntity.clear();
                    this.model.updateEntryCache(entryEntity);
                    this.executeContext.getView().updateView(refBillTableProp.getName());
                } else {
                    // Properties of any other type receive the value unchanged.
                    this.model.setValue(entry.getKey(), entry.getValue());
                }
            }
        } catch (Exception exc) {
            logger.warn(exc);
            try (EntityTraceSpan span = EntityTracer.create("QueryFormExecutor", "execute")) {
                span.throwException(exc);
            }
        }

    }
}
