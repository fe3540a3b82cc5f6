/*
 * Fills multi-select reference fields from a relation path and a rule config map. execute resolves
 * a path of one or two dot-separated segments on the header record into a set of ids and the bill
 * they belong to. takeMulRef adds the configured filters and sort to those ids, then loads at most
 * "top" ids. fillValueByMulRef writes the loaded ids, joined with commas, into each configured
 * target that points at the same bill.
 */
package kd.bos.nocode.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.rule.RaiseEventSource;
import kd.bos.form.IFormView;
import kd.bos.form.rule.FormRuleExecuteContext;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
import kd.bos.nocode.mservice.NoCodeDefValueCalculatorService;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.servicehelper.ServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class RelationFormMultiExecutor {
    private FormRuleExecuteContext executeContext;

    private IDataModel model;

    /**
     * The model is read once from the context, and all later reads and writes go through it.
     */
    public RelationFormMultiExecutor(FormRuleExecuteContext executeContext) {
        this.executeContext = executeContext;
        this.model = executeContext.getModel();
    }

    /**
     * relationFormKey is either "field" or "field.subfield". The first segment must be a reference
     * property on this form, or nothing happens.
     */
    public void execute(Map<String, Object> configs, String relationFormKey) {
        RaiseEventSource raiseEventSource = executeContext.getRaiseEventSources().get(0);
        DynamicObject dataEntity = raiseEventSource.getDataEntities().get(0).getDataEntity();
        // When the event came from an entry row, its parent is used, so the path is always read
        // from the header record.
        if (dataEntity.getDynamicObjectType() instanceof EntryType) {
            dataEntity = (DynamicObject) dataEntity.getParent();
        }
        String[] fields = relationFormKey.split("\\.");
        IDataEntityProperty property = model.getProperty(fields[0]);
        if (!(property instanceof INoCodeRefBillProp)) {
            return;
        }
        Object value = dataEntity.get(fields[0]);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        String ref = ((INoCodeRefBillProp) property).getBillEntityId();
        // With two segments, the ids in the first field are loaded from their bill, and the ids in
        // the subfield become the new value. ref then becomes the subfield's bill.
        if (fields.length > 1) {
            //多选基础资料多选引用
            //多选基础资料 --> 基础资料 --> 多选基础资料
            //多选基础资料 --> 多选基础资料 --> 基础资料
            // An empty header field clears the targets of the second-hop bill, as the one-segment
            // path clears those of its bill.
            if (StringUtils.isBlank(value)) {
                IDataEntityProperty p = EntityMetadataCache.getDataEntityType(ref).getProperties().get(fields[1]);
                takeMulRef(configs, null, p instanceof INoCodeRefBillProp ? ((INoCodeRefBillProp) p).getBillEntityId() : null);
                return;
            }
            // The stored value is a comma-separated id list; tryParseNumberId turns "12" into 12L
            // and leaves non-numeric ids as strings.
            Set<Object> pks = Arrays.stream(value.toString().split(",")).map(this::tryParseNumberId).collect(Collectors.toSet());
            if (pks.isEmpty()) {
                return;
            }
            QFilter filter = new QFilter("id", "in", pks);
            DynamicObject[] load = BusinessDataServiceHelper.load(ref, "id," + fields[1], new QFilter[]{filter});
            // If none of the first-hop ids load, the method returns without changing any target.
            // This differs from the blank case above, which clears the targets.
            if (load.length == 0) {
                return;
            }
            IDataEntityProperty p = load[0].getDataEntityType().getProperties().get(fields[1]);
            if (!(p instanceof INoCodeRefBillProp)) {
                return;
            }
            ref = ((INoCodeRefBillProp) p).getBillEntityId();
            // Second-hop ids from all rows are merged into one set without duplicates. For
            // example, rows holding "1,2" and "2,3" give the set {1,2,3}, but the joined order is
            // not defined. An empty second-hop field adds no id; with none at all the targets are
            // cleared.
            Set<String> collect = Arrays.stream(load).map(dy -> dy.get(fields[1])).map(obj -> {
                if (obj instanceof DynamicObject) {
                    return ((DynamicObject) obj).getPkValue();
                } else {
                    return obj;
                }
            }).flatMap(dy -> Arrays.stream(Objects.toString(dy, "").split(",")))
                    .collect(Collectors.toSet());
            value = String.join(",", collect);

        }
        takeMulRef(configs, value, ref);
    }

    /**
     * Returns a Long when the text parses as one and otherwise returns the original string, so the
     * "in" filter can match both numeric and string keys.
     */
    private Object tryParseNumberId(String input) {
        try {
            return Long.parseLong(input);
        } catch (Exception e) {
            return input;
        }

    }


    /**
     * A null ref means no target bill could be resolved, and the method does nothing. configs must
     * hold a "result" list of maps with "targetField". "top" is optional, defaults to "1" and caps
     * the number of ids loaded.
     */
    private void takeMulRef(Map<String, Object> configs, Object value, String ref) {
        if (ref == null) {
            return;
        }
        List<Map<String, Object>> result = (List<Map<String, Object>>) configs.get("result");

        IFormView view = executeContext.getView();
        String top = (String) configs.getOrDefault("top", "1");
        int topCount = Integer.parseInt(top);
        List<Map<String, Object>> filterInfos = (List<Map<String, Object>>) configs.getOrDefault("filterInfos", Collections.emptyList());

        NoCodeDefValueCalculatorService service = (NoCodeDefValueCalculatorService) ServiceFactory.getService("NoCodeDefValueCalculatorService");

        // parseExpression runs on filterInfos before getFilters builds QFilters from them against
        // ref.
        service.parseExpression(filterInfos, model);
        QFilter[] filters = service.getFilters(filterInfos, ref);
        if (StringUtils.isBlank(value)) {
            this.fillValueByMulRef(result, ref, null, view);
            return;
        }
        // Empty pieces are dropped, so "5,,7" yields {5, 7}. A value made of commas alone leaves
        // nothing, which clears the targets.
        Set<Object> pks = Arrays.stream(value.toString().split(",")).filter(StringUtils::isNotEmpty).map(this::tryParseNumberId).collect(Collectors.toSet());
        if (pks.isEmpty()) {
            this.fillValueByMulRef(result, ref, null, view);
            return;
        }
        List<QFilter> filterList = new ArrayList<>(Arrays.asList(filters));
        QFilter filter = new QFilter("id", "in", pks);
        filterList.add(filter);
        List<Map<String, Object>> sortInfos = (List<Map<String, Object>>) configs.getOrDefault("sortInfos", Collections.emptyList());
        StringBuilder orderByBuilder = new StringBuilder();
        String orderBy = "";

        // Each sort entry needs a non-blank "number" and a non-null "isAsc"; other entries are
        // skipped. For example, name/true and date/false give "name asc,date desc" once the
        // trailing comma is removed.
        if (sortInfos != null) {
            for (Map<String, Object> map : sortInfos) {
                String number = (String) map.get("number");
                Boolean isAsc = (Boolean) map.get("isAsc");

                if (StringUtils.isNotBlank(number) && isAsc != null) {
                    String sortType = isAsc ? "asc" : "desc";
                    orderByBuilder.append(number).append(" ").append(sortType).append(",");
                }
            }

            orderBy = StringUtils.removeEnd(orderByBuilder.toString(), ",");
        }

        // With no usable sort entries, the newest ids come first.
        if (StringUtils.isBlank(orderBy)) {
            orderBy = "id desc";
        }

        // Only ids are loaded, and the number of rows is capped at topCount.
        DynamicObject[] cols = BusinessDataServiceHelper.load(ref, "id", filterList.toArray(new QFilter[]{}), orderBy, topCount);
        this.fillValueByMulRef(result, ref, cols, view);
    }

    /**
     * cols == null clears each matching target; otherwise the loaded ids are joined in load order.
     * For example, ids 9 and 4 become "9,4".
     */
    private void fillValueByMulRef(List<Map<String, Object>> result, String ref, DynamicObject[] cols, IFormView view) {
        for (Map<String, Object> map : result) {
            String targetField = (String) map.get("targetField");
            IDataEntityProperty p = model.getProperty(targetField);

            if (p instanceof NoCodeMulRefBillProp) {
                // A target inside an entry that has no rows is skipped, because there is no row to
                // set.
                if ((p.getParent() instanceof EntryType) && model.getEntryRowCount(p.getParent().getName()) <= 0) {
                    continue;
                }

                // A target is written only when it references the same bill as ref, so ids are
                // never copied into a field of another bill.
                if (!ref.equals(((NoCodeMulRefBillProp) p).getBillEntityId())) {
                    continue;
                }

                if (cols == null) {
                    model.setValue(targetField, null);
                } else {
                    List<String> collect = Arrays.stream(cols).map(DataEntityBase::getPkValue).map(String::valueOf).collect(Collectors.toList());
                    model.setValue(targetField, String.join(",", collect));
                }
            }

            else if (p instanceof NoCodeRefBillTableProp) {
                // A table target is handled through its reference key. That key is set only when
                // it is a multi-select reference to the ref bill.
                String key = ((NoCodeRefBillTableProp) p).getRefBillKey();
                INoCodeRefBillProp property = (INoCodeRefBillProp) model.getProperty(key);
                if (property instanceof NoCodeMulRefBillProp && ref.equals(property.getBillEntityId())) {
                    if (cols == null) {
                        model.setValue(key, null);
                    } else {
                        List<String> collect = Arrays.stream(cols).map(DataEntityBase::getPkValue).map(String::valueOf).collect(Collectors.toList());
                        model.setValue(key, String.join(",", collect));
                    }
                    DynamicObjectCollection entryEntity = model.getEntryEntity(p.getName());
                    // After the key changes, the table's rows are cleared, the cache is refreshed
                    // and the control is redrawn so it shows the new selection.
                    entryEntity.clear();
                    this.model.updateEntryCache(entryEntity);
                    view.updateView(p.getName());
                }
            }

        }
    }

}
