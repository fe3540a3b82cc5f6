/*
 * Evaluates a header-level formula business rule. It reads the current value of each field in the
 * rule's comma-separated dependency keys from the form's data model into a map keyed by the exact
 * key. It passes that map to NoCodeCalcExprParser and writes the result into the rule's affected
 * field. A plain key reads a header field directly; for a dotted key, the type of the property
 * named by the first segment picks the path: reference-table entries, multi-reference bills,
 * attachments or a referenced object.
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
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.form.rule.FormRuleExecuteContext;
import kd.bos.nocode.expression.NoCodeCalcExprParser;
import kd.bos.nocode.ext.property.NoCodeAttachmentProp;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.ext.property.NoCodeProp;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Head Formula BizRule Executor
 *
 */
public class HeadFormulaBizRuleExecutor {
    /** Business rule */
    private NoCodeBR br;

    /** Executecontext */
    private FormRuleExecuteContext executeContext;

    /** DataModel */
    private IDataModel model;

    /**
     * Head Formula BizRule Executor
     */
    public HeadFormulaBizRuleExecutor(NoCodeBR br, FormRuleExecuteContext executeContext) {
        this.br = br;
        this.executeContext = executeContext;
        this.model = this.executeContext.getModel();
    }

    /**
     * Execute
     * 
     * @param parameter
     *          参数
     */
    @SuppressWarnings("unchecked")
    public void execute(ExpressionParameter parameter) {
        // 公式涉及字段值获取
        Map<String, Object> var = new HashMap<>(16);
        String depKeys = this.br.getDepFldKeys();
        // With no dependency keys the formula is still evaluated, with an empty variable map.
        if (StringUtils.isBlank(depKeys)) {
            this.calcFormulaValue(parameter, var);
            return;
        }

        // Keys are split on commas without trimming, so a space after a comma becomes part of the
        // next key.
        String[] depKeyArray = depKeys.split(",");
        for (String s : depKeyArray) {
            if (s.indexOf(".") == -1) {
                // 基本
                var.put(s, this.model.getValue(s));
            } else {
                // The first segment names the model property and the second the field inside it;
                // for example "a.b" reads field b from what a holds.
                String[] fieldSplits = s.split("\\.");
                IDataEntityProperty property = this.model.getProperty(fieldSplits[0]);
                if (property instanceof NoCodeRefBillTableProp) {
                    // 引入字段
                    DynamicObjectCollection collection = this.model.getEntryEntity(fieldSplits[0]);
                    // When the reference table is empty but its referencing bill field is set,
                    // refreshing that table's view fills its rows, which is why the entries are
                    // read again below.
                    if (collection.size() == 0) {
                        NoCodeRefBillTableProp tableProp = (NoCodeRefBillTableProp) property;
                        if (this.model.getValue(tableProp.getRefBillKey()) != null) {
                            // 解决未变更引入数量情况下，按引入字段未找到值
                            this.executeContext.getView().updateView(tableProp.getName());
                        }
                    }
                    collection = this.model.getEntryEntity(fieldSplits[0]);
                    if (collection.size() == 0) {
                        var.put(s, null);
                        continue;
                    }

                    // A key containing fbasedataid reads a collection from the first entry row
                    // only; a four-segment key takes the fourth segment's value from the first
                    // element's fbasedataid object, while a shorter key passes the whole
                    // collection.
                    if (s.indexOf("fbasedataid") != -1) {
                        DynamicObjectCollection col = collection.get(0).getDynamicObjectCollection(fieldSplits[1]);
                        if (col.isEmpty()) {
                            var.put(s, null);
                        } else if (fieldSplits.length == 4) {
                            // 联动
                            DynamicObject obj = col.get(0).getDynamicObject("fbasedataid");
                            var.put(s, obj.get(fieldSplits[3]));
                        } else {
                            var.put(s, col);
                        }
                    } else {
                        // Joins the field across every row with commas, with a single space for
                        // each null: rows holding 5, null and 7 give "5, ,7".
                        String val = collection.stream()
                                .map(o -> o.get(fieldSplits[1]) == null ? " " : o.get(fieldSplits[1]))
                                .map(Object::toString).collect(Collectors.joining(","));
                        var.put(s, val);
                    }
                } else if (property instanceof NoCodeMulRefBillProp) {
                    // 多引
                    String pks = (String) this.model.getValue(fieldSplits[0]);
                    if (StringUtils.isBlank(pks)) {
                        var.put(s, null);
                    } else {
                        List<Long> pkList = new ArrayList<>(10);
                        String[] pkArray = pks.split(",");
                        NoCodeMulRefBillProp prop = (NoCodeMulRefBillProp) property;
                        MainEntityType entityType = EntityMetadataCache.getDataEntityType(prop.getBillEntityId());
                        for (int i = 0; i < pkArray.length; i++) {
                            pkList.add(Long.parseLong(pkArray[i]));
                        }
                        DynamicObject[] cols = BusinessDataServiceHelper.load(pkList.toArray(), entityType);
                        if (s.indexOf("fbasedataid") != -1) {
                            // For base-data keys only the first loaded bill is used; with no bill
                            // loaded the value is null.
                            DynamicObjectCollection col = cols.length == 0 ? null : cols[0].getDynamicObjectCollection(fieldSplits[1]);
                            if (col == null || col.isEmpty()) {
                                var.put(s, null);
                            } else if (fieldSplits.length == 4) {
                                // 联动
                                DynamicObject obj = col.get(0).getDynamicObject("fbasedataid");
                                var.put(s, obj.get(fieldSplits[3]));
                            } else {
                                var.put(s, col);
                            }
                        } else {
                            // Joins the field across all loaded bills the same way, with a space
                            // for each null.
                            String val = Arrays.stream(cols)
                                    .map(o -> o.get(fieldSplits[1]) == null ? " " : o.get(fieldSplits[1]))
                                    .map(Object::toString).collect(Collectors.joining(","));
                            var.put(s, val);
                        }
                    }
                } else if (property instanceof NoCodeAttachmentProp) {
                    // 附件(非服务点)
                    DynamicObjectCollection col = this.model.getDataEntity().getDynamicObjectCollection(fieldSplits[0]);
                    if (col.isEmpty()) {
                        var.put(s, null);
                    } else {
                        DynamicObject obj = col.get(0).getDynamicObject("fbasedataid");
                        var.put(s, obj.get(fieldSplits[2]));
                    }
                } else {
                    // Any other property is read as a single referenced object, and an unset
                    // reference gives null.
                    DynamicObject obj = this.model.getDataEntity().getDynamicObject(fieldSplits[0]);
                    if (obj == null) {
                        var.put(s, null);
                    } else if (s.indexOf("fbasedataid") != -1) {
                        DynamicObjectCollection col = obj.getDynamicObjectCollection(fieldSplits[1]);
                        if (col.isEmpty()) {
                            var.put(s, null);
                        } else {
                            // 附件
                            DynamicObject attObj = col.get(0).getDynamicObject("fbasedataid");
                            var.put(s, attObj.get(fieldSplits[3]));
                        }
                    } else { // 字段类型,正常
                        var.put(s, obj.get(fieldSplits[1]));
                    }
                }
            }
        }

        // 执行表达式
        this.calcFormulaValue(parameter, var);
    }

    /**
     * 计算公式结果赋值给目标字段
     * 
     * @param parameter
     *          参数
     * @param var
     *          结果
     */
    private void calcFormulaValue(ExpressionParameter parameter, Map<String, Object> var) {
        // 执行表达式
        Object val = NoCodeCalcExprParser.getExpressionValue(parameter, var);

        // 赋值给实际属性
        IDataEntityProperty property = this.model.getProperty(this.br.getAffectFldKeys());
        // An affected key with no matching property leaves the model unchanged, although the
        // formula has already been evaluated.
        if (property != null) {
            // 格式化一下默认值，适配基础资料、用户附件字段
            if (property instanceof NoCodeAttachmentProp) {
                NoCodeAttachmentProp prop = (NoCodeAttachmentProp) property;
                Object value = prop.formatDefValue(val);
                this.model.setValue(this.br.getAffectFldKeys(), value);
            } else if (property instanceof NoCodeProp) {
                NoCodeProp prop = (NoCodeProp) property;
                Object value = prop.formatDefValue(val);
                this.model.setValue(this.br.getAffectFldKeys(), value);
            } else {
                this.model.setValue(this.br.getAffectFldKeys(), val);
            }
        }
    }
}
