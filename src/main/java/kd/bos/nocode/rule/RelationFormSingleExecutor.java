/*
 * Copies fields from one related bill into the current form when a rule fires. execute reads the
 * referencing value from the header entity, or the new value of a change, and can follow one more
 * reference hop to reach the ids of the bill to copy from. executeTakeRefBR then builds a select
 * list and filters from the rule configs, loads at most one matching record and hands it to
 * fillValueByMulField. That method writes each mapped target field, or clears them when no record
 * is found. The model and context fields are set once in the constructor and used by all three
 * steps.
 */
package kd.bos.nocode.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.rule.RaiseEventSource;
import kd.bos.form.rule.FormRuleExecuteContext;
import kd.bos.nocode.ext.property.NoCodeProp;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
import kd.bos.nocode.mservice.NoCodeDefValueCalculatorService;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.servicehelper.ServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 带出关联单据赋值，单个单据
 */
public class RelationFormSingleExecutor {

    /**
     * Key segment marking an attachment path of the form collection.fbasedataid.field; a source
     * field containing it is read from the first item of that collection.
     */
    private static final String FBASEDATAID = "fbasedataid";

    private FormRuleExecuteContext executeContext;

    private IDataModel model;

    public RelationFormSingleExecutor(FormRuleExecuteContext executeContext) {
        this.executeContext = executeContext;
        this.model = executeContext.getModel();
    }

    /**
     * relationFormKey is the dotted path to the referencing field. With one segment, the header
     * field holds the bill ids directly. With two, the header field references a bill whose second
     * field holds the ids of the bill to copy from. The bill finally loaded is always the one
     * named by prop, which must be an INoCodeRefBillProp.
     */
    public void execute(Map<String, Object> configs, IDataEntityProperty prop, String relationFormKey){
        String relationFormId = ((INoCodeRefBillProp) prop).getBillEntityId();
        // Only the first event source and its first data entity are considered; with no data
        // entity nothing is written.
        RaiseEventSource raiseEventSource = executeContext.getRaiseEventSources().get(0);
        if (raiseEventSource.getDataEntities().isEmpty()) {
            return;
        }
        DynamicObject dataEntity = raiseEventSource.getDataEntities().get(0).getDataEntity();
        // A change raised on an entry row is resolved against its parent, so fields[0] is always
        // read from the header.
        if (dataEntity.getDynamicObjectType() instanceof EntryType) {
            dataEntity = (DynamicObject)dataEntity.getParent();
        }
        String[] fields = relationFormKey.split("\\.");
        Object value = dataEntity.get(fields[0]);
        if (value instanceof DynamicObject) {
            //如果其中一个字段为基础资料字段
            value = ((DynamicObject) value).getPkValue();
        }
        //如果数据变化类型为更新，需要拿到newValue
        if (raiseEventSource.getDataEntities().get(0) instanceof ChangeData) {
            ChangeData data = (ChangeData) raiseEventSource.getDataEntities().get(0);
            Object newValue = data.getNewValue();
            // A referenced object is reduced to its primary key, so both paths yield a plain id or
            // comma-joined ids.
            value = newValue instanceof DynamicObject?((DynamicObject)newValue).getPkValue():newValue;
        }
        // An empty value skips the hop, so the targets are cleared as for a one-segment key.
        if (fields.length>1 && StringUtils.isNotBlank(value)) {
            // The value may hold several ids joined by commas; each piece becomes a Long when
            // numeric and stays a string otherwise, e.g. "7,abc" gives {7L, "abc"}, and duplicates
            // collapse in the set.
            Set<Object> pks = Arrays.stream(value.toString().split(",")).map(this::tryParseNumberId).collect(Collectors.toSet());
            if (pks.isEmpty()) {
                return;
            }
            QFilter filter = new QFilter("id", "in", pks);
            // The first hop loads the bill that field fields[0] references.
            DynamicObject[] load = BusinessDataServiceHelper.load(((INoCodeRefBillProp) model.getProperty(fields[0])).getBillEntityId(), "id,"+fields[1], new QFilter[]{filter});
            // If no referenced bill row is found, or fields[1] is not itself a bill reference, the
            // method returns without touching any target field.
            if (load.length==0){
                return;
            }
            // Property metadata comes from the loaded rows' type, so fields[1] is checked against
            // the referenced bill, not the current form.
            IDataEntityProperty p = load[0].getDataEntityType().getProperties().get(fields[1]);
            //是否为单据表单字段
            if (!(p instanceof INoCodeRefBillProp)){
                return;
            }
            // A second-hop value may be a DynamicObject, which is reduced to its key, or a
            // comma-joined string. Both are flattened into one set of distinct id strings and
            // rejoined as the pk for the final load; an empty one gives no id, so with none at
            // all the targets are cleared.
            Set<String> collect = Arrays.stream(load).map(dy->dy.get(fields[1])).map(obj-> obj instanceof DynamicObject?((DynamicObject)obj).getPkValue():obj)
                .flatMap(dy -> Arrays.stream(Objects.toString(dy, "").split(","))).collect(Collectors.toSet());
            if (collect.isEmpty()) {
                return;
            }
            // Example: two loaded rows whose fields[1] hold "5,6" and "6" give {"5","6"} and a
            // value of "5,6" (order follows the set).
            value = String.join(",", collect);
        }
        // With a one-segment key the value is still the header value itself; if it is null or
        // blank, executeTakeRefBR clears every target.
        executeTakeRefBR(configs, relationFormId, value, relationFormKey);
    }

    /**
     * Turns a numeric id string into a Long so it matches numeric primary keys in the id filter;
     * text that does not parse, including text with surrounding spaces, is returned unchanged.
     */
    private Object tryParseNumberId(String input) {
        try {
            return Long.parseLong(input);
        } catch (Exception e) {
            return input;
        }
    }

    /**
     * Each result entry maps a sourceField on bill refId to a targetField on the current model,
     * and several targets can share one source in fieldMapping. Source paths containing
     * relationFormKey lose that prefix and its dot, e.g. key "a.b" turns "a.b.name" into "name".
     * The entries "a.b.name", "att.fbasedataid.url" and "currentRecord" select "id,name,att".
     */
    private void executeTakeRefBR(Map<String, Object> configs, String refId, Object pk, String relationFormKey) {
        List<Map<String, Object>> result = (List) configs.get("result");
        String selectField = "id,";
        Set<String> newSelectSet = new HashSet<>(result.size());
        Map<String, Set<String>> fieldMapping = new HashMap<>(result.size());
        StringBuilder selectFieldBuilder = new StringBuilder(selectField);

        for (Map<String, Object> map : result) {
            String sourceField = (String)map.get("sourceField");
            String targetField = (String)map.get("targetField");
            if (sourceField.contains(relationFormKey)){
                sourceField = sourceField.substring(relationFormKey.length()+1);
            }
            // currentRecord needs no extra column because it is later read as id, which is always
            // selected.
            if (!newSelectSet.contains(sourceField) && !"currentRecord".equals(sourceField)) {
                if (sourceField.indexOf(FBASEDATAID)!=-1) {
                    String[] fields = sourceField.split("\\.");
                    // Only a three-segment attachment path selects its collection; other
                    // attachment paths add nothing to the select list.
                    if (fields.length == 3) {
                        selectFieldBuilder.append(fields[0]).append(",");
                    }
                } else {
                    selectFieldBuilder.append(sourceField).append(",");
                }
            }
            newSelectSet.add(sourceField);
            Set<String> targetFields = new HashSet<>();
            if (fieldMapping.containsKey(sourceField)) {
                targetFields = fieldMapping.get(sourceField);
            }

            targetFields.add(targetField);
            fieldMapping.put(sourceField, targetFields);
        }

        selectField = selectFieldBuilder.toString();
        // Drops the trailing comma; the builder always ends with one because it starts with "id,".
        selectField = selectField.substring(0, selectField.length() - 1);
        List<Map<String, Object>> filterInfos = (List)configs.getOrDefault("filterInfos", Collections.emptyList());
        NoCodeDefValueCalculatorService service = (NoCodeDefValueCalculatorService) ServiceFactory.getService("NoCodeDefValueCalculatorService");
        // Filter expressions are resolved against the current model before getFilters turns them
        // into query filters on refId.
        service.parseExpression(filterInfos, executeContext.getModel());
        QFilter[] filters = service.getFilters(filterInfos, refId);
        // A blank pk, or one with no non-empty pieces such as ",,", clears every mapped target
        // instead of querying.
        if (StringUtils.isBlank(pk)) {
            fillValueByMulField(fieldMapping, null);
        } else {
            Set<Object> pks = Arrays.stream(pk.toString().split(",")).filter(StringUtils::isNotEmpty).map(this::tryParseNumberId).collect(Collectors.toSet());
            if (pks.isEmpty()) {
                fillValueByMulField(fieldMapping, null);
            } else {
                List<QFilter> filterList = new ArrayList<>(Arrays.asList(filters));
                QFilter filter= new QFilter("id", "in", pks);
                filterList.add(filter);
                // A sortInfos entry is used only with a non-blank number and a non-null isAsc;
                // e.g. amount/false then date/true give "amount desc,date asc". With none usable
                // the highest id comes first.
                List<Map<String, Object>> sortInfos = (List)configs.getOrDefault("sortInfos", Collections.emptyList());
                StringBuilder orderByBuilder = new StringBuilder();
                String orderBy = "";
                if (sortInfos != null) {
                    for (Map<String, Object> map : sortInfos) {
                        String number = (String)map.get("number");
                        Boolean isAsc = (Boolean)map.get("isAsc");
                        if (StringUtils.isNotBlank(number) && isAsc != null) {
                            String sortType = isAsc ? "asc" : "desc";
                            orderByBuilder.append(number).append(" ").append(sortType).append(",");
                        }
                    }
                    orderBy = StringUtils.removeEnd(orderByBuilder.toString(), ",");
                }
                if (StringUtils.isBlank(orderBy)) {
                    orderBy = "id desc";
                }
                // Only one record is loaded: the first under the configured filters, the id list
                // and the order above; no match clears the targets.
                DynamicObject[] cols = BusinessDataServiceHelper.load(refId, selectField, filterList.toArray(new QFilter[0]), orderBy, 1);
                if (cols.length == 0) {
                    fillValueByMulField(fieldMapping, null);
                } else {
                    DynamicObject col = cols[0];
                    fillValueByMulField(fieldMapping, col);
                }
            }
        }
    }

    /**
     * Writes each target from col, or null when col is null, skipping targets absent from the
     * model. A bill table widget gets its reference key set and its rows emptied; a column of such
     * a widget gets the same value on every row; a NoCodeProp is formatted by formatDefValue; any
     * other target takes the raw value.
     */
    private void fillValueByMulField(Map<String, Set<String>> fieldMapping, DynamicObject col) {
        for (Map.Entry<String, Set<String>> entry : fieldMapping.entrySet()) {
            String sourceField = entry.getKey();
            Set<String> targetFields = entry.getValue();

            for (String targetField : targetFields) {
                if (model.getProperty(targetField)!=null) {
                    IDataEntityProperty property = model.getProperty(targetField);
                    // For a table widget the value goes to the field named by getRefBillKey, not
                    // to the widget itself.
                    if (property instanceof NoCodeRefBillTableProp) {
                        String key = ((NoCodeRefBillTableProp) property).getRefBillKey();
                        // currentRecord becomes id, copying the loaded record's primary key; the
                        // reassignment also holds for the remaining targets of this source.
                        if ("currentRecord".equals(sourceField)) {
                            sourceField = "id";
                        }
                        if (col == null) {
                            model.setValue(key, null);
                        } else if (sourceField.indexOf(FBASEDATAID) != -1) {
                            // For a path like att.fbasedataid.url only the first attachment is
                            // read, taking url from its fbasedataid object; an empty collection
                            // clears the key.
                            String[] fields = sourceField.split("\\.");
                            DynamicObjectCollection attObjs = col.getDynamicObjectCollection(fields[0]);
                            if (!attObjs.isEmpty()) {
                                DynamicObject obj = attObjs.get(0).getDynamicObject(FBASEDATAID);
                                model.setValue(key, obj.get(fields[2]));
                            } else {
                                model.setValue(key, null);
                            }
                        } else {
                            if (property instanceof NoCodeProp) {
                                //增加对于单据小部件字段的赋值,需要考虑带出字段为单据小部件字段的情况
                                Object value = ((NoCodeProp) property).formatDefValue(col.get(sourceField));
                                model.setValue(key, value);
                            } else {
                                model.setValue(key, col.get(sourceField));
                            }
                        }
                        // After the key is set, the widget's existing rows are cleared, the entry
                        // cache is updated and the widget is redrawn, so rows from the previous
                        // bill are not shown.
                        DynamicObjectCollection collection = model.getEntryEntity(property.getName());
                        collection.clear();
                        model.updateEntryCache(collection);
                        executeContext.getView().updateView(property.getName());
                        continue;
                    }
                    // A column whose parent entry is not a bill table widget skips both inner
                    // branches and falls through to the plain assignment at the end of the loop.
                    if (property.getParent() != null && property.getParent() instanceof EntryType) {
                        //当targetField是单据body小部件的子字段，且当前model字段也是单据body小部件，循环值填充
                        IDataEntityProperty p = model.getProperty(property.getParent().getName());
                        if (p instanceof NoCodeRefBillTableProp) {
                            DynamicObjectCollection collection = model.getEntryEntity(p.getName());
                            for (int i = 0; i < collection.size(); i++) {
                                NoCodeProp prop = (NoCodeProp) property;
                                if (col == null) {
                                    model.setValue(targetField, null, i);
                                } else {
                                    if ("currentRecord".equals(sourceField)) {
                                        sourceField = "id";
                                    }
                                    if (sourceField.indexOf(FBASEDATAID) != -1) {
                                        String[] fields = sourceField.split("\\.");
                                        DynamicObjectCollection attObjs = col.getDynamicObjectCollection(fields[0]);
                                        // Unlike the table widget branch, an empty attachment
                                        // collection leaves the row's value as it was.
                                        if (!attObjs.isEmpty()) {
                                            DynamicObject obj = attObjs.get(0).getDynamicObject(FBASEDATAID);
                                            Object value = prop.formatDefValue(obj.get(fields[2]));
                                            model.setValue(targetField, value, i);
                                        }
                                    } else {
                                        Object value = prop.formatDefValue(col.get(sourceField));
                                        model.setValue(targetField, value, i);
                                    }
                                }
                            }
                            continue;
                        }
                    } else if (property instanceof NoCodeProp) {
                        NoCodeProp prop = (NoCodeProp) property;
                        if (col == null) {
                            model.setValue(targetField, null);
                        } else {
                            if ("currentRecord".equals(sourceField)) {
                                sourceField = "id";
                            }
                            if (sourceField.indexOf(FBASEDATAID) != -1) {
                                String[] fields = sourceField.split("\\.");
                                DynamicObjectCollection attObjs = col.getDynamicObjectCollection(fields[0]);
                                if (!attObjs.isEmpty()) {
                                    DynamicObject obj = attObjs.get(0).getDynamicObject(FBASEDATAID);
                                    Object value = prop.formatDefValue(obj.get(fields[2]));
                                    model.setValue(targetField, value);
                                }
                            } else {
                                Object value = prop.formatDefValue(col.get(sourceField));
                                model.setValue(targetField, value);
                            }
                        }
                        continue;
                    }
                    // Remaining targets, including columns of ordinary entries, take the raw value
                    // with no formatting and no row index.
                    if (col == null) {
                        model.setValue(targetField, null);
                    } else {
                        if ("currentRecord".equals(sourceField)) {
                            sourceField = "id";
                        }

                        if (sourceField.indexOf(FBASEDATAID) != -1) {
                            String[] fields = sourceField.split("\\.");
                            DynamicObjectCollection attObjs = col.getDynamicObjectCollection(fields[0]);
                            if (!attObjs.isEmpty()) {
                                DynamicObject obj = attObjs.get(0).getDynamicObject(FBASEDATAID);
                                model.setValue(targetField, obj.get(fields[2]));
                            }
                        } else {
                            model.setValue(targetField, col.get(sourceField));
                        }

                    }
                }
            }
        }
    }
}
