/*
 * Gives a field of a new record its default by looking up the field's setting, which is read once
 * from the saved design of the view's entity. A plain string is returned as it is. A JSON object
 * is computed as a formula, fetched from a query form, or read from its value entry. The result
 * goes through formatDefValue when the property is a NoCodeProp.
 */
package kd.bos.nocode.ext.defvalue;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDefValueProvider;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.form.IFormView;
import kd.bos.nocode.expression.NoCodeCalcExprParser;
import kd.bos.nocode.ext.property.NoCodeProp;
import kd.bos.nocode.ext.util.FormMetadataUtils;
import kd.bos.nocode.mservice.NoCodeDefValueCalculatorService;
import kd.bos.nocode.servicehelper.ServiceFactory;
import kd.bos.nocode.utils.NcEntityTypeUtil;

/**
 * 无代码表单的缺省值：按设计器中字段的缺省值设置（NoCodeDefValue）给新记录赋值。
 * <p>
 * The setting is either the value itself, or {"valueType": 1, "value": formula} computed on the new
 * record, or {"valueType": 2, "value": query-form setting} whose result names this field.
 */
public class NoCodeFormDefValueProvider implements IDefValueProvider {

    private static final String DEF_VALUE = "NoCodeDefValue";

    /**
     * Both the entity id and the model used for computing come from this view.
     */
    private final IFormView view;

    /** The fields' settings by key, read once from the saved design. */
    private Map<String, String> defValues;

    public NoCodeFormDefValueProvider(IFormView view) {
        this.view = view;
    }

    @Override
    public Object getDefValue(IDataEntityProperty property) {
        String setting = getDefValues().get(property.getName());
        if (StringUtils.isBlank(setting)) {
            return null;
        }
        Object value = setting;
        // Only a setting that starts with a brace after trimming is parsed as JSON. For example,
        // "abc" is returned unchanged, while {"value":5} with no valueType gives 5.
        if (setting.trim().startsWith("{")) {
            Map<String, Object> map = SerializationUtils.fromJsonString(setting, Map.class);
            Object valueType = map.get("valueType");
            IDataModel model = view.getModel();
            // Only an Integer 1 or 2 matches these tests, so a valueType held as a string or a
            // Long falls to the plain value branch.
            if (Integer.valueOf(1).equals(valueType)) {
                String formula = NcEntityTypeUtil.getRuntimeExpression((String) map.get("value"));
                ExpressionParameter parameter = new ExpressionParameter(formula,
                        new RowDataModel(model.getDataEntityType().getName(), model));
                // The formula runs against the new record itself, taken as the active row at index
                // 0.
                parameter.setActiveRow(model.getDataEntity());
                parameter.setRowIndex(0);
                value = NoCodeCalcExprParser.getExpressionValue(parameter);
            } else if (Integer.valueOf(2).equals(valueType)) {
                NoCodeDefValueCalculatorService service = (NoCodeDefValueCalculatorService) ServiceFactory.getService("NoCodeDefValueCalculatorService");
                Map<String, Object> record = service.getQueryFormRecord(setting, null, model);
                // The service gets the whole setting string; a null record gives a null default.
                value = record == null ? null : record.get(property.getName());
            } else {
                value = map.get("value");
            }
        }
        return property instanceof NoCodeProp ? ((NoCodeProp) property).formatDefValue(value) : value;
    }

    private Map<String, String> getDefValues() {
        // Filled on the first call and kept afterwards, so later design changes are not seen by
        // this instance. Items without a Key or a setting are skipped, and when two items share a
        // key the later one wins.
        if (defValues == null) {
            defValues = new HashMap<>();
            for (Map<String, Object> item : FormMetadataUtils.getEntityItems(view.getEntityId())) {
                if (item.get("Key") != null && item.get(DEF_VALUE) != null) {
                    defValues.put(String.valueOf(item.get("Key")), String.valueOf(item.get(DEF_VALUE)));
                }
            }
        }
        return defValues;
    }
}
