/*
 * Evaluates a formula for a column of a bill table widget using the values of the fields it
 * depends on. execute collects header values, values reached through header references and the
 * names of the widget's own columns. fillTableFieldVal then adds a row's column values under
 * widget.column keys, and calcFormulaValue evaluates the expression and writes the result to
 * currentKey[1] at a row. Change and reset events recompute every row when header data is
 * involved; otherwise only the triggering row is computed.
 */
package kd.bos.nocode.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.rule.RaiseEventSource;
import kd.bos.form.rule.FormRuleExecuteContext;
import kd.bos.nocode.expression.NoCodeCalcExprParser;
import kd.bos.nocode.ext.property.NoCodeAttachmentProp;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据单据体带出字段
 */
public class TableFormulaBizRuleExecutor {

    private NoCodeBR br;

    private FormRuleExecuteContext executeContext;

    private IDataModel model;

    public TableFormulaBizRuleExecutor(NoCodeBR br, FormRuleExecuteContext executeContext) {
        this.br = br;
        this.executeContext = executeContext;
        this.model = executeContext.getModel();
    }

    /**
     * currentKey is expected as [widget, column]. A longer path, a widget that is not a
     * NoCodeRefBillTableProp, or a reference key that is blank or absent from the model makes it
     * return without writing. With no dependent keys the formula is evaluated against an empty map
     * at the parameter's row.
     */
    public void execute(ExpressionParameter parameter, String[] currentKey) {
        if (currentKey.length > 2) {
            return;
        }
        IDataEntityProperty property = model.getProperty(currentKey[0]);
        if (!(property instanceof NoCodeRefBillTableProp)) {
            return;
        }
        NoCodeRefBillTableProp table = (NoCodeRefBillTableProp) property;
        String refBillKey = table.getRefBillKey();
        if (StringUtils.isBlank(refBillKey)) {
            return;
        }
        IDataEntityProperty refBillProp = model.getProperty(refBillKey);
        if (refBillProp == null) {
            return;
        }

        Map<String, Object> values = new HashMap<>(16);
        String depKeys = br.getDepFldKeys();
        if (StringUtils.isBlank(depKeys)) {
            calcFormulaValue(parameter, currentKey, values);
            return;
        }

        String[] depKeyArray = depKeys.split(",");
        //依赖公式中表单头中的字段合并成一个values
        boolean headFieldExists = false;
        List<String> tableFields = new ArrayList<>(10);
        for (String s : depKeyArray) {
            if (s.indexOf(".") == -1) {
                values.put(s, model.getValue(s));
                headFieldExists = true;
            } else {
                String[] fieldSplits = s.split("\\.");
                // Keys on this widget are kept for per-row filling: attachment columns keep the
                // full path, and other columns keep only the column name, which fillTableFieldVal
                // later stores as widget.column.
                if (fieldSplits[0].equals(currentKey[0])) {
                    IDataEntityProperty fieldProperty = model.getProperty(fieldSplits[1]);
                    if (fieldProperty instanceof NoCodeAttachmentProp) {
                        tableFields.add(s);
                    } else {
                        tableFields.add(fieldSplits[1]);
                    }
                } else {
                    // Any other dotted key reads through a header field, so it counts as header
                    // data and is resolved once for all rows.
                    headFieldExists = true;
                    Object obj = model.getDataEntity().get(fieldSplits[0]);
                    IDataEntityProperty fieldProperty = model.getProperty(fieldSplits[0]);
                    if (fieldProperty instanceof NoCodeAttachmentProp) {
                        DynamicObjectCollection col = model.getDataEntity().getDynamicObjectCollection(fieldSplits[0]);
                        if (col.isEmpty()) {
                            values.put(s, null);
                        } else {
                            // Only the first attachment is used; the third segment names the field
                            // read from its fbasedataid object.
                            DynamicObject attObj = col.get(0).getDynamicObject("fbasedataid");
                            values.put(s, attObj.get(fieldSplits[2]));
                        }
                    } else {
                        if (obj == null) {
                            values.put(s, null);
                        } else {
                            if (obj instanceof DynamicObject) {
                                DynamicObject dynamicObject = (DynamicObject) obj;
                                values.put(s, dynamicObject.get(fieldSplits[1]));
                            } else {
                                // A value that is not an object is taken as comma-joined numeric
                                // ids of a multi-reference field. Each loaded bill contributes its
                                // fieldSplits[1] value, and a null gives a space, e.g. ids "11,12"
                                // with names "A" and null give "A, ".
                                String pks = obj.toString();
                                if (StringUtils.isBlank(pks)) {
                                    values.put(s, null);
                                } else {
                                    String[] pkArray = pks.split(",");
                                    List<Long> pkList = new ArrayList<>(10);
                                    NoCodeMulRefBillProp prop = (NoCodeMulRefBillProp) model.getProperty(fieldSplits[0]);
                                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(prop.getBillEntityId());
                                    for (int i = 0; i < pkArray.length; i++) {
                                        pkList.add(Long.parseLong(pkArray[i]));
                                    }
                                    DynamicObject[] cols = BusinessDataServiceHelper.load(pkList.toArray(new Object[0]), entityType);
                                    String val = Arrays.stream(cols).map(o1 -> o1.get(fieldSplits[1]) == null ? " " : o1.get(fieldSplits[1])).map(Object::toString).collect(Collectors.joining(","));
                                    values.put(s, val);
                                }
                            }
                        }
                    }
                }
            }
        }
        //获取需要赋值公式对应的单据体
        DynamicObjectCollection collection = model.getEntryEntity(currentKey[0]);
        //此分支是为了处理修改的情况，主表依赖了单据体字段和主表字段
        if ((executeContext.getDataEntities().get(0) instanceof ChangeData) || "ItemReset".equals(executeContext.getRaiseEventSources().get(0).getRaiseEventType().name())) {
            //合并主表字段
            if (headFieldExists){
                for (int i = 0; i < collection.size(); i++) {
                    DynamicObject dy = collection.get(i);
                    for (String key : tableFields) {
                        fillTableFieldVal(key, values, dy, currentKey);
                    }
                    calcFormulaValue(parameter, currentKey, values, i);
                }
            } else {
                DynamicObject dy = collection.get(parameter.getRowIndex());
                for (String key : tableFields) {
                    fillTableFieldVal(key, values, dy, currentKey);
                }
                calcFormulaValue(parameter, currentKey, values);
            }
        } else {
            // For other events an empty widget has no row to compute.
            if (collection.isEmpty()) {
                return;
            }
            DynamicObject dy = collection.get(parameter.getRowIndex());
            for (String key : tableFields) {
                fillTableFieldVal(key, values, dy, currentKey);
            }
            calcFormulaValue(parameter, currentKey, values);
        }
    }

    /**
     * Puts one row's value for a key collected by execute. An attachment key such as
     * widget.att.fbasedataid.url yields the first attachment's url, a shorter attachment key
     * yields the whole collection, and an empty collection yields null. A plain column name is
     * stored as widget.column, the name the expression reads. Dotted keys that are not attachment
     * columns add nothing.
     */
    private void fillTableFieldVal(String key, Map<String, Object> values, DynamicObject dy, String[] currentKey) {
        //body格式 entity.field.id
        if (key.indexOf(".") != -1) {
            String[] fieldSplits = key.split("\\.");
            IDataEntityProperty fieldProperty = model.getProperty(fieldSplits[1]);
            if (fieldProperty instanceof NoCodeAttachmentProp) {
                DynamicObjectCollection col = dy.getDynamicObjectCollection(fieldSplits[1]);
                if (col.isEmpty()) {
                    values.put(key, null);
                } else {
                    if (fieldSplits.length == 4) {
                        DynamicObject obj = col.get(0).getDynamicObject("fbasedataid");
                        values.put(key, obj.get(fieldSplits[3]));
                    } else {
                        values.put(key, col);
                    }
                }
                return;
            }
        } else {
            values.put(currentKey[0] + "." + key, dy.get(key));
        }
    }

    /**
     * Evaluates with the collected values and writes to the column at the parameter's row; the
     * overload below writes at an explicit row instead.
     */
    private void calcFormulaValue(ExpressionParameter parameter, String[] currentKey, Map<String, Object> values) {
        Object val = NoCodeCalcExprParser.getExpressionValue(parameter, values);
        model.setValue(currentKey[1], val, parameter.getRowIndex());
    }

    private void calcFormulaValue(ExpressionParameter parameter, String[] currentKey, Map<String, Object> values, int index) {
        Object val = NoCodeCalcExprParser.getExpressionValue(parameter, values);
        model.setValue(currentKey[1], val, index);
    }
}
