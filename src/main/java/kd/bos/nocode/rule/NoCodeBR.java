/*
 * Runs one no-code rule, chosen by ruleType: "0" applies form-rule control states and "1" runs a
 * business rule, and any other value does nothing. For a form rule, the JSON precondition list has
 * its "${model.x}" placeholders replaced with current field values. It is then turned into an
 * expression and evaluated against the first data row, and when it is true, or when the
 * precondition is "force:true", the rule's true actions are applied. Field states, required flags
 * and numeric statuses are kept in the view's page cache, so each run builds on earlier ones.
 * findParent uses those statuses to carry a state change up to ancestor containers. Business rules
 * parse a JSON precondition whose valueType picks a formula, query or relation-form executor, and
 * both paths log any exception and pass it to a trace span.
 */
package kd.bos.nocode.rule;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.rule.AbstractRule;
import kd.bos.entity.rule.RaiseEventSource;
import kd.bos.entity.rule.RuleExecuteContext;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.rule.FormRuleExecuteContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.converter.FormMetadataConverter;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.expression.NoCodeCalcExprParser;
import kd.bos.nocode.ext.metadata.form.NoCodeBillFormAp;
import kd.bos.nocode.ext.metadata.form.container.NoCodeGroupContainerAp;
import kd.bos.nocode.ext.property.NoCodeDateTimeProp;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
import kd.bos.nocode.mservice.NoCodeDefValueCalculatorService;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.common.util.Maps;
import kd.bos.nocode.servicehelper.ServiceFactory;
import kd.bos.nocode.utils.NcEntityTypeUtil;

/**
 * 无代码规则：ruleType 为 0 时执行表单规则（控件状态、必填），为 1 时执行业务规则（公式、查询、关联表单）
 * */
public class NoCodeBR extends AbstractRule {

    private static final Log logger = LogFactory.getLog(NoCodeBR.class);
    /**
     * Key, inside each map of a filter's value list, whose string may hold a "${model.field}"
     * placeholder that parseExpression replaces with the field's current value.
     */
    public final static String FIELD_VALUE = "fieldValue";
    /**
     * 影响字段key，字符表，中间逗号隔开
     */
    private String affectFldKeys;

    /**
     * Built lazily by getAffectFldSet and never cleared by setAffectFldKeys, so it reflects the
     * keys held at its first call.
     */
    private Set<String> affectFldSet;

    /** 规则类型：0 表单规则，1 业务规则 */
    private String ruleType;

    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }

    public String getAffectFldKeys() {
        return affectFldKeys;
    }

    public void setAffectFldKeys(String affectFldKeys) {
        this.affectFldKeys = affectFldKeys;
    }

    /**
     * Equality is reference identity, so two rules with identical settings never compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        return this == obj;
    }

    /**
     * affectFldKeys must be set before the first call because it is split directly. Blank pieces
     * are dropped and only the part before the first dot is kept, so "entry1.qty,name" yields
     * {"entry1", "name"}.
     */
    public Set<String> getAffectFldSet() {
        if (affectFldSet == null) {

            affectFldSet = new HashSet<String>();

            String[] keys = this.affectFldKeys.split(",");

            for (String key : keys) {

                if (StringUtils.isNotBlank(key)) {
                    affectFldSet.add(key.split("\\.")[0]);
                }

            }

        }

        return affectFldSet;
    }

    @Override
    public void execute(RuleExecuteContext executeContext) {
        if ("0".equals(getRuleType())) {
            this.dealWithFormRule(executeContext);
        }else if ("1".equals(getRuleType())) {
            this.dealWithBizRule(executeContext);
        }
    }

    /**
     * The context must be a FormRuleExecuteContext. The precondition is JSON whose integer
     * valueType selects the executor: 1 formula, 2 query, 3 relation form, and any other value
     * returns without action.
     */
    private void dealWithBizRule(RuleExecuteContext executeContext) {

        try (EntityTraceSpan span = EntityTracer.create(NoCodeBR.class.getSimpleName(), "dealWithBizRule")) {
            FormRuleExecuteContext context = (FormRuleExecuteContext) executeContext;
            IDataModel model = context.getModel();
            String expression = this.getPreCondition();
            Map valMap = SerializationUtils.fromJsonString(expression, Map.class);
            // The cast requires the parsed valueType to be an Integer, and a missing key fails
            // here and ends in the catch below.
            int valueType = (int) valMap.get("valueType");

            if (valueType == 1) {
                String formulaExpression = (String) valMap.get("value");
                if (StringUtils.isBlank(formulaExpression)) {
                    return;
                }
                // The stored formula is converted to its runtime form before evaluation, and only
                // the original text is recorded on the trace span.
                String runtimeExpression = NcEntityTypeUtil.getRuntimeExpression(formulaExpression);
                span.addTag("expression",formulaExpression);
                RowDataModel rowModel = new RowDataModel(model.getDataEntityType().getName(), model);
                ExpressionParameter parameter = new ExpressionParameter(runtimeExpression, rowModel);
                // Only the first data entity row is used, as both the active row and the row index
                // of the expression.
                RowDataEntity dataEntity = context.getDataEntities().get(0);
                parameter.setActiveRow(dataEntity.getDataEntity());
                parameter.setRowIndex(dataEntity.getRowIndex());
                String affectKeys = this.getAffectFldKeys();
                // The whole affectFldKeys string is tested, so any dotted key sends the rule to
                // the entry-level executor. "entry1.qty" splits into ["entry1", "qty"].
                if (affectKeys.contains(".")) {
                    String[] split = affectKeys.split("\\.");
                    // 分录层面处理业务规则
                    TableFormulaBizRuleExecutor executor = new TableFormulaBizRuleExecutor(this, context);
                    executor.execute(parameter, split);
                } else {
                    // 单据最外层执行业务规则
                    HeadFormulaBizRuleExecutor executor = new HeadFormulaBizRuleExecutor(this, context);
                    executor.execute(parameter);
                }
                return;
            }
            if (valueType == 2) {
                QueryFormExecutor executor = new QueryFormExecutor(this, context);
                executor.execute();
                return;
            }

            // 关系表单
            if (valueType != 3) {
                return;
            }
            // For valueType 3 the "value" entry is a configuration map, not a string, and "multi"
            // defaults to "0" for single relation mode.
            Map<String, Object> configs = (Map<String, Object>) valMap.get("value");
            String relationFormKey = (String) configs.get("relationFormId");
            String multi = (String) configs.getOrDefault("multi", "0");

            String[] fields = relationFormKey.split("\\.");
            // Keys nested deeper than one entry level are ignored, so "a.b.c" gives three parts
            // and returns.
            if (fields.length > 2) {
                return;
            }

            // The property is resolved against the entity named by the rule source before the
            // multi check, but only the single-mode path uses it.
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(this.getSource());
            IDataEntityProperty prop = NcEntityTypeUtil.findProperty(mainEntityType, relationFormKey);
            if ("1".equals(multi)) {
                RelationFormMultiExecutor executor = new RelationFormMultiExecutor(context);
                executor.execute(configs, relationFormKey);
                return;
            }

            // Single mode needs a reference-bill property, and a property that was not found is
            // null and also returns here.
            if (!(prop instanceof INoCodeRefBillProp)) {
                return;
            }
            RelationFormSingleExecutor executor = new RelationFormSingleExecutor(context);
            executor.execute(configs, prop, relationFormKey);
        } catch (Exception e) {
            // Exceptions are logged and then handed to a fresh trace span under the same name
            // through throwException.
            logger.warn(e);
            try (EntityTraceSpan span = EntityTracer.create(NoCodeBR.class.getSimpleName(), "dealWithBizRule")) {
                span.throwException(e);
            }
        }
    }

    /**
     * Rewrites filter maps in place: a fieldValue such as "${model.amount}" becomes "amount" and
     * is then replaced with that field's value. Only strings containing "${model" are touched, and
     * non-map list items are skipped.
     */
    private void parseExpression(List<Map<String, Object>> filterInfos, FormRuleExecuteContext context) {
        for (Map<String, Object> map : filterInfos) {
            Object value = map.get("value");
            List<Object> valueList = getValueList(value);

            for (Object obj : valueList) {
                if (obj instanceof Map) {
                    Map<String, Object> val = (Map<String, Object>) obj;
                    if (val.get(FIELD_VALUE) instanceof String) {
                        String fieldValue = (String) val.get(FIELD_VALUE);
                        if (fieldValue.indexOf("${model") != -1) {
                            fieldValue = fieldValue.replace("${model.", "");
                            fieldValue = fieldValue.replace("}", "");
                            // Only the first raise event source is consulted.
                            RaiseEventSource source = context.getRaiseEventSources().get(0);
                            Object result;
                            // When the rule was raised by a change to the same field, the new
                            // value comes from the ChangeData. Otherwise the value is read from
                            // the model.
                            if (source.getDataEntities().isEmpty() ||
                                    !(source.getDataEntities().get(0) instanceof ChangeData)) {
                                result = context.getModel().getValue(fieldValue);
                            } else {
                                ChangeData data = (ChangeData) source.getDataEntities().get(0);
                                if (fieldValue.equals(source.getProperty().getName())) {
                                    result = data.getNewValue();
                                } else {
                                    result = context.getModel().getValue(fieldValue);
                                }
                            }

                            Object resultVal;
                            // Date-time fields are replaced with "yyyy-MM-dd" text, so the
                            // comparison uses the date only, and a null value becomes "".
                            if (context.getModel().getProperty(fieldValue) instanceof NoCodeDateTimeProp) {
                                resultVal = convertDateValue(result);
                            } else {
                                resultVal = result;
                            }
                            // Whatever the branch, the value passes through getOriginalValue
                            // before it replaces the placeholder.
                            val.put(FIELD_VALUE, NcEntityTypeUtil.getOriginalValue(resultVal));
                        }
                    }
                }
            }
        }
    }

    /**
     * The value must be a Date when it is not null; a null gives an empty string.
     */
    private String convertDateValue(Object val) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        if (val != null) {
            return sdf.format((Date) val);
        }

        return "";
    }

    /**
     * A string is parsed as a JSON array into a new list, and any other value is cast to a List,
     * with null passed through as null.
     */
    private List<Object> getValueList(Object value) {
        List<Object> valueList;
        if (value instanceof String) {
            valueList = SerializationUtils.fromJsonStringToList((String) value, Object.class);
        } else {
            valueList = (List<Object>) value;
        }
        return valueList;
    }

    /**
     * Evaluates the precondition and, when it holds, turns each true action into client
     * control-state entries. It also updates the three page-cache maps that carry state between
     * rule runs.
     */
    private void dealWithFormRule(RuleExecuteContext executeContext) {
        try (EntityTraceSpan span = EntityTracer.create(NoCodeBR.class.getSimpleName(), "dealWithFormRule")) {
            FormRuleExecuteContext context = (FormRuleExecuteContext) executeContext;
            MainEntityType entityType = context.getModel().getDataEntityType();
            IFormView formView = context.getView();
            String expressionStr = this.getPreCondition();
            // "force:true" skips the condition entirely, so the actions below are applied on every
            // run.
            if (!expressionStr.equals("force:true")) {
                List<Map<String, Object>> list = SerializationUtils.fromJsonString(expressionStr, List.class);
                // Placeholders must be resolved before getFilterInfo turns the list into an
                // expression, so the expression carries concrete values.
                parseExpression(list, context);

                String formId = context.getModel().getDataEntityType().getName();
                NoCodeDefValueCalculatorService defValueCalculatorService =
                        (NoCodeDefValueCalculatorService) ServiceFactory.getService(NoCodeDefValueCalculatorService.class.getSimpleName());
                String expression = defValueCalculatorService.getFilterInfo(list, formId);

                // A blank filter expression means no condition can be built, and no action is
                // applied.
                if (StringUtils.isBlank(expression)) {
                    return;
                }

                span.addTag("noCodeBr_expression", expression);

                RowDataModel rowModel = new RowDataModel(formId, context.getModel());
                ExpressionParameter parameter = new ExpressionParameter(expression, rowModel);

                RowDataEntity dataEntity = context.getDataEntities().get(0);
                parameter.setActiveRow(dataEntity.getDataEntity());
                parameter.setRowIndex(dataEntity.getRowIndex());
                Object expValue = NoCodeCalcExprParser.getExpressionValue(parameter);

                span.addTag("noCodeBr_expValue", expValue == null ? null : expValue.toString());
                span.addLocaleTag("dataEntity", dataEntity.getDataEntity());

                // The expression result must be a Boolean; null or false stops here, and any other
                // type fails the cast and is caught below.
                if (expValue == null || !(Boolean) expValue) {
                    return;
                }
            }

            // Earlier rule runs on this page leave their maps in the cache, and new entries are
            // merged over them so states from other rules persist.
            Map<String,String> stateMap = new HashMap<>();
            Map<String,String> requiredMap = new HashMap<>();
            String stateStr = formView.getPageCache().get("nocodefieldstatemap");
            String requiredStr = formView.getPageCache().get("nocodefieldrequiredmap");
            if(StringUtils.isNotBlank(stateStr)) {
                stateMap = SerializationUtils.fromJsonString(stateStr, Map.class);
            }
            if(StringUtils.isNotBlank(requiredStr)) {
                requiredMap = SerializationUtils.fromJsonString(requiredStr, Map.class);
            }

            // Last applied numeric action type per control key, read by findParent to decide which
            // ancestors also need a new state.
            Map<String, Integer> currentStatus = new HashMap<>();
            String statusStr = formView.getPageCache().get("currentStatus");
            if (StringUtils.isNotBlank(statusStr)) {
                currentStatus = SerializationUtils.fromJsonString(statusStr, Map.class);
            }

            List<Map<String,Object>> controls = new ArrayList<>();

            //加载真实单据的设计器元数据
            String id = NcEntityTypeUtil.getRealBillEntityId(formView.getEntityId());
            // Metadata is loaded for the real bill entity behind the view, in the current request
            // language, so container hierarchy and group containers can be looked up.
            Map<String, Object> designerMetadata = MetadataDao.loadDesignerMetadata(id,
                    RequestContext.get().getLang().toString());

            FormMetadataConverter converter = new FormMetadataConverter();
            FormMetadata metadata = (FormMetadata) converter.convertTo(designerMetadata);
            List<ControlAp<?>> controlAps = metadata.getItems();

            //控件key与控件的映射，用于判断父节点是否为分组容器
            Map<String,ControlAp<?>> key2Ap =  controlAps.stream().collect(Collectors.toMap(AbstractElement::getKey, Function.identity()));

            // Each action carries an actionType and a fieldName that is either a single key or an
            // iterable of keys.
            for (Map<String, Object> action : getTrueActions()) {
                String actionType = String.valueOf(action.get("actionType"));
                Object fieldKey = action.get("fieldName");
                if (fieldKey instanceof String) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("k", fieldKey);
                    map.put("v", actionType);
                    // Required and non-required actions only update requiredMap and controls. They
                    // skip status tracking and ancestor propagation.
                    if (ActionTypeEnum.MustInput.getValue().equals(actionType)
                            || ActionTypeEnum.NonMustInput.getValue().equals(actionType)) {
                        DynamicProperty property = entityType.getProperty(fieldKey.toString());
                        if (property == null) {
                            // A key with no direct property falls back to the "_startdate" field,
                            // the name used by date-range fields.
                            property = entityType.getProperty(fieldKey.toString() + "_startdate");
                        }
                        // A field whose FieldRequired custom property is "3" is left unchanged, as
                        // is a key with no property at all.
                        if (property != null && (property.getCustomProperty("FieldRequired") == null ||
                                !"3".equals(property.getCustomProperty("FieldRequired")))) {
                            requiredMap.put(fieldKey.toString(), actionType);
                            controls.add(map);
                        }
                    } else {
                        DynamicProperty property = entityType.getProperty(fieldKey.toString());
                        if (property == null) {
                            property = entityType.getProperty(fieldKey.toString() + "_startdate");
                        }
                        if (property != null) {
                            // State is stored under the resolved property name when found,
                            // otherwise under the raw key.
                            stateMap.put(property.getName(), actionType);
                        } else {
                            stateMap.put(fieldKey.toString(), actionType);
                        }
                        List<String> parentKeys = new ArrayList<>(10);
                        // findParent must run before this key's status is updated below, because
                        // it compares the key's previous status with the target.
                        findParent(fieldKey.toString(), actionType, currentStatus, parentKeys, metadata);
                        if(!parentKeys.isEmpty()) {
                            for (String pKey : parentKeys) {
                                ControlAp<?> ap = key2Ap.get(pKey);
                                String pVal = actionType;
                                // Ancestors that are group containers are set to Normal instead of
                                // the child's action, and any other ancestor takes the child's
                                // action.
                                if (ap instanceof NoCodeGroupContainerAp) {
                                    pVal = ActionTypeEnum.Normal.getValue();
                                }
                                controls.add(Maps.of("k", pKey, "v", pVal));
                                stateMap.put(pKey, pVal);
                                currentStatus.put(pKey, Integer.parseInt(pVal));
                            }
                        }
                        // Recording the new status only now keeps findParent working from the old
                        // value. For the next rule, this becomes the status it compares against.
                        currentStatus.put(fieldKey.toString(), Integer.parseInt(actionType));
                        controls.add(map);
                    }
                } else if (fieldKey instanceof Iterable) {
                    // Unlike the single-key branch, findProperty is used so entry fields resolve
                    // too, and entry fields are sent to the client keyed by their entry.
                    Iterable<?> list = (Iterable<?>) fieldKey;
                    for (Object key : list) {
                        if (ActionTypeEnum.MustInput.getValue().equals(actionType)
                                || ActionTypeEnum.NonMustInput.getValue().equals(actionType)) {
                            IDataEntityProperty prop = entityType.findProperty(key.toString());
                            if(prop == null){
                                prop = entityType.findProperty(key.toString() + "_startdate");
                            }
                            DynamicProperty property = null;
                            if(prop != null) {
                                property = (DynamicProperty) prop;
                            }
                            if(property != null && (property.getCustomProperty("FieldRequired") == null
                               || !"3".equals(property.getCustomProperty("FieldRequired")))) {
                                // Keyed by property name, so the "_startdate" fallback stores the
                                // start-date field's name rather than the configured key.
                                requiredMap.put(property.getName(), actionType);
                                if (property != null && property.getParent() instanceof EntryType) {
                                    // An entry field is addressed through its entry, e.g. key
                                    // "qty" in entry "entry1" with action "2" becomes k "entry1",
                                    // v "qty@@2".
                                    controls.add(Maps.of("k", property.getParent().getName(), "v", key + "@@" + actionType));
                                } else {
                                    controls.add(Maps.of("k", key, "v", actionType));
                                }
                            }
                        } else {
                            IDataEntityProperty property = entityType.findProperty(key.toString());
                            if(property == null){
                                property = entityType.findProperty(key.toString() + "_startdate");
                                // A last fallback drops the final underscore suffix and looks for
                                // the start-date field, so "period_enddate" tries
                                // "period_startdate".
                                if(property == null && key.toString().indexOf("_") != -1 ){
                                    property = entityType.findProperty(key.toString().substring(0, key.toString().lastIndexOf("_")) + "_startdate");
                                }
                            }
                            if (property != null) {
                                stateMap.put(property.getName(), actionType);
                            } else {
                                stateMap.put(key.toString(), actionType);
                            }
                            List<String> parentKeys = new ArrayList<>(10);
                            findParent(key.toString(), actionType, currentStatus, parentKeys, metadata);
                            if(!parentKeys.isEmpty()) {
                                for (String pKey : parentKeys) {
                                    ControlAp<?> ap = key2Ap.get(pKey);
                                    String pVal = actionType;
                                    if (ap instanceof NoCodeGroupContainerAp) {
                                        pVal = ActionTypeEnum.Normal.getValue();
                                    }
                                    controls.add(Maps.of("k", pKey, "v", pVal));
                                    stateMap.put(pKey, pVal);
                                    currentStatus.put(pKey, Integer.parseInt(pVal));
                                }
                            }
                            currentStatus.put(key.toString(), Integer.parseInt(actionType));
                            if(property != null && property.getParent() instanceof EntryType) {
                                controls.add(Maps.of("k", property.getParent().getName(), "v", key + "@@" + actionType));
                            }else{
                                controls.add(Maps.of("k", key, "v", actionType));
                            }

                            // Disabling, making read-only or hiding a reference-bill table also
                            // hides its newEntry and selectEntry buttons. The page-cache flag
                            // marks the table as controlled by a form rule.
                            if(property instanceof NoCodeRefBillTableProp && Arrays.asList(ActionTypeEnum.Disabled.getValue(), ActionTypeEnum.Readonly.getValue(), ActionTypeEnum.Hidden.getValue()).contains(actionType)) {
                                NoCodeRefBillTableProp tableProp = (NoCodeRefBillTableProp) property;
                                formView.getPageCache().put("nocode_table_formrule" + property.getName(), "true");
                                if (StringUtils.isNotBlank(tableProp.getCustomProperty("newEntry"))) {
                                    controls.add(Maps.of("k", tableProp.getCustomProperty("newEntry"), "v", ActionTypeEnum.Hidden.getValue()));
                                }
                                if (StringUtils.isNotBlank(tableProp.getCustomProperty("selectEntry"))) {
                                    controls.add(Maps.of("k",  tableProp.getCustomProperty("selectEntry"), "v", ActionTypeEnum.Hidden.getValue()));
                                }
                            }
                            // Returning the table to Normal shows each button again only when the
                            // table property allows that button.
                            if(property instanceof NoCodeRefBillTableProp && ActionTypeEnum.Normal.getValue().equals(actionType)) {
                                NoCodeRefBillTableProp tableProp = (NoCodeRefBillTableProp) property;
                                formView.getPageCache().put("nocode_table_formrule" + property.getName(), "true");
                                if (tableProp.canShowNewBtn() && StringUtils.isNotBlank(tableProp.getCustomProperty("newEntry"))) {
                                    controls.add(Maps.of("k", tableProp.getCustomProperty("newEntry"), "v", ActionTypeEnum.Normal.getValue()));
                                }
                                if (tableProp.canShowSelectBtn() && StringUtils.isNotBlank(tableProp.getCustomProperty("selectEntry"))) {
                                    controls.add(Maps.of("k",  tableProp.getCustomProperty("selectEntry"), "v", ActionTypeEnum.Normal.getValue()));
                                }
                            }
                        }
                    }
                }
            }
            // The merged maps are written back before the client action, so later rule runs on
            // this page see this run's changes.
            formView.getPageCache().put("nocodefieldstatemap", SerializationUtils.toJsonString(stateMap));
            formView.getPageCache().put("nocodefieldrequiredmap", SerializationUtils.toJsonString(requiredMap));
            formView.getPageCache().put("currentStatus", SerializationUtils.toJsonString(currentStatus));
            IClientViewProxy clientViewProxy = (IClientViewProxy) formView.getService(IClientViewProxy.class);
            // All entries go to the client as one setControlState action, in the order they were
            // added, so parents precede the child they were found for.
            clientViewProxy.addAction("setControlState", controls);
        } catch (Exception e) {
            logger.warn(e);
            try (EntityTraceSpan span = EntityTracer.create(NoCodeBR.class.getSimpleName(), "dealWithFormRule")) {
                span.throwException(e);
            }
        }
    }

    /**
     * 逐级向上查找当前状态值大于目标状态的父节点（到单据根节点为止），以便父节点状态随子节点同步调整
     */
    private void findParent(String key, String targetStatus, Map<String, Integer> currentStatus, List<String> parentKeys, FormMetadata metadata){
        // The climb continues only while the key has a recorded status above the target. With key
        // status 3, target 1 and parent status 3, the parent is added and the search repeats from
        // it.
        if(currentStatus != null && !currentStatus.isEmpty() && currentStatus.get(key) != null ){
            int status = currentStatus.get(key);
            int target = Integer.parseInt(targetStatus);
            if(status > target) {
                List<ControlAp<?>> controlAps = metadata.getItems();
                // The key-to-control map is rebuilt on each recursion level from the same
                // metadata.
                Map<String, ControlAp<?>> key2Ap = controlAps.stream().collect(Collectors.toMap(AbstractElement::getKey, Function.identity()));
                ControlAp<?> ap =  key2Ap.get(key);
                String  parentId = ap.getParentId();
                ControlAp<?> parentAp = metadata.getItem(parentId);
                // Reaching the bill form itself ends the climb, so the root form's state is never
                // changed by this method.
                if (parentAp instanceof NoCodeBillFormAp) {
                    return;
                } else {
                    // A parent with no entry in currentStatus stops the climb, as a key without
                    // one does above.
                    Integer parentStatus = currentStatus.get(parentAp.getKey());
                    if (parentStatus != null && parentStatus > target) {
                        parentKeys.add(parentAp.getKey());
                        findParent(parentAp.getKey(),targetStatus, currentStatus, parentKeys, metadata);
                    }
                }
            }
        }
    }

}
