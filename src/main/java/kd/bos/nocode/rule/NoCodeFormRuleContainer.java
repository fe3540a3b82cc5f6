/*
 * Builds the runtime rule set for no-code forms on top of the platform form rule container. The
 * constructor reads the show parameters nested, skip and buttonRules and loads workflow user-input
 * settings from the nearest enclosing bill view. It also sends the client hidden-state actions for
 * fields in reference-bill table entries that the user lacks permission for. The initialization,
 * field-change and entry row add/reset hooks each call the base hook and then add rules queried
 * from bos_nocode_rule through getDependencyRules. Unless skip is true, they also add a
 * field-permission rule. During initialization, a non-empty user-input rule returns early, so
 * button, dependency and permission rules are not added.
 */
package kd.bos.nocode.rule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.rule.RaiseEventSource;
import kd.bos.entity.rule.RuleDataEntities;
import kd.bos.entity.rule.TaskCollection;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.mvc.form.FormRuleContainer;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.metadata.form.NoCodeBillFormAp;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
import kd.bos.nocode.mvc.NoCodeBillView;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.common.util.Maps;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;

public class NoCodeFormRuleContainer extends FormRuleContainer {

    private static final Log logger = LogFactory.getLog(NoCodeFormRuleContainer.class);

    /**
     * Used both as the column name in rule-table filters and as the key read from each button-rule
     * JSON object.
     */
    public static final String FORM_ID = "formid";

    /**
     * A null value counts as false; when true, onInitialized adds the rules carried in
     * buttonRules.
     */
    private final Boolean nested;

    /**
     * Null or false means every event hook also appends the field-permission rule from
     * buildFieldPermRules.
     */
    private final Boolean skip;

    private final String formId;

    /**
     * Each element is read with the same keys as the bos_nocode_rule columns; null means there are
     * no button rules.
     */
    private final JSONArray buttonRules;

    /**
     * Kept so later hooks can read the form status, model and show parameters.
     */
    private final IFormView view;

    /**
     * 用户人工干预内容
     */
    private Map<String, Object> userInputContent;
    /**
     * 用户人工干预的表单字段所在的表单的form id
     */
    private String userInputTargetFormId;

    /**
     * Fixed precondition on the id field, given as-is to the generated user-input rule so that the
     * rule runs.
     */
    private final String IdIsNotNull_Expression = "[{\"fieldName\":\"id\",\"compareType\":\"502\",\"value\":[]}]";

    /**
     * The custom params must hold a Boolean and a JSONArray, or the casts throw
     * ClassCastException. Both init calls run during construction, so the client control-state
     * action is queued before any rule event.
     */
    public NoCodeFormRuleContainer(IFormView view) {
        super(view);
        this.view = view;
        this.nested = (Boolean) view.getFormShowParameter().getCustomParam("nested");

        this.skip = (Boolean) view.getFormShowParameter().getCustomParam("skip");
        this.buttonRules = (JSONArray) view.getFormShowParameter().getCustomParam("buttonRules");
        this.formId = view.getFormShowParameter().getFormId();

        initUserInputData(view);
        initEntryEntityField(view);
    }

    // 按当前状态下无权限的字段，初始化单据分录中对应字段的控件状态
    private void initEntryEntityField(IFormView view) {
        // Permission lookups below are keyed by the bill entity behind each reference property,
        // not by this form.
        String formId = view.getFormShowParameter().getFormId();
        MainEntityType dt = EntityMetadataCache.getDataEntityType(formId);
        DataEntityPropertyCollection properties = dt.getProperties();
        List<Map<String, Object>> controls = new ArrayList<>();
        for (IDataEntityProperty property : properties) {
            // Only reference-bill table entries are handled. Their getRefBillKey names a sibling
            // property on the same entity, which is cast to INoCodeRefBillProp to reach its bill
            // entity id.
            if (property instanceof NoCodeRefBillTableProp) {
                NoCodeRefBillTableProp tableProp = (NoCodeRefBillTableProp) property;
                String refBillKey = tableProp.getRefBillKey();
                Set<String> noViewFieldPermSet = new HashSet<>(0);
                // Add, view and edit each use their own denied-field set; any other status keeps
                // the empty set and yields no actions.
                OperationStatus status = view.getFormShowParameter().getStatus();
                switch (status) {
                    case ADDNEW:
                        //新增
                        noViewFieldPermSet = NoCodePermHelper.getNoInputFieldPermSet(((INoCodeRefBillProp) dt.findProperty(refBillKey)).getBillEntityId());
                        break;
                    case VIEW:
                        //浏览
                        noViewFieldPermSet = NoCodePermHelper.getNoViewFieldPermSet(((INoCodeRefBillProp) dt.findProperty(refBillKey)).getBillEntityId());
                        break;
                    case EDIT:
                        //编辑
                        noViewFieldPermSet = NoCodePermHelper.getNoEditFieldPermSet(((INoCodeRefBillProp) dt.findProperty(refBillKey)).getBillEntityId());
                        break;
                    default:
                        break;
                }
                // Each denied field becomes k = entry name and v = field key + "_" + lower-cased
                // table id + "@@" + Hidden value, e.g. field f1 in table ABC gives "f1_abc@@"
                // followed by that value.
                for (String s : noViewFieldPermSet) {
                    //隐藏
                    controls.add(Maps.of("k", property.getName(), "v", s + "_" + tableProp.getId().toLowerCase() + "@@" + ActionTypeEnum.Hidden.getValue()));
                }
            }
        }
        // The setControlState action is sent even when controls is empty.
        IClientViewProxy clientViewProxy = (IClientViewProxy) view.getService(IClientViewProxy.class);
        clientViewProxy.addAction("setControlState", controls);
    }

    @Override
    protected void onFieldChanged(RaiseEventSource eventSource, TaskCollection taskContext) {
        // 同一属性（分录中为同一行）已触发过时不再重复处理
        IDataEntityProperty property = eventSource.getProperty();
        // The last source is dropped so the loop compares only earlier ones. It is re-added as
        // eventSource only when no match returns early; on an early return the list stays one
        // shorter.
        List<RaiseEventSource> sources = taskContext.getRaiseEventSources();
        sources.remove(sources.size() - 1);
        for (RaiseEventSource source : sources) {
            if (source.getProperty() != null && source.getProperty().equals(property)) {
                // For entry fields, only the row index of the first data entity is compared. The
                // same field changing in row 0 and then row 1 is processed twice, but a second
                // change in row 0 is not.
                if (source.getProperty().getParent() instanceof EntryType) {
                    int oldIndex = source.getDataEntities().get(0).getRowIndex();
                    int newIndex = eventSource.getDataEntities().get(0).getRowIndex();
                    if (oldIndex == newIndex) {
                        return;
                    }
                } else {
                    return;
                }
            }
        }
        sources.add(eventSource);
        super.onFieldChanged(eventSource, taskContext);

        // Every lookup is limited to this form's rules plus one depfldkeys condition chosen below.
        List<QFilter> filterList = new ArrayList<>(10);
        filterList.add(new QFilter(FORM_ID, "=", formId));

        if (property.getParent() instanceof EntryType) {
            // Entry fields are recorded in depfldkeys as "entryName.fieldName".
            QFilter f1 = QFilter.like("depfldkeys", property.getParent().getName() + "." + property.getName());

            // 参考单据分录
            EntryProp entryProp = (EntryProp) view.getModel().getProperty(property.getParent().getName());
            if (entryProp instanceof NoCodeRefBillTableProp) {
                NoCodeRefBillTableProp tableProp = (NoCodeRefBillTableProp) entryProp;
                // Fields in a reference-bill table carry a suffix after their last underscore,
                // which is stripped to match the source bill's key. For example, f1_abc becomes
                // refBillKey + ".f1". Either the entry key or this key matches.
                QFilter f2 = QFilter.like("depfldkeys", tableProp.getRefBillKey() + "."
                        + property.getName().substring(0, property.getName().lastIndexOf("_")));
                QFilter f = f1.or(f2);
                filterList.add(f);
            } else {
                filterList.add(f1);
            }
        } else if (property instanceof INoCodeRefBillProp) {
            // A missing showType counts as "1". Value "1" matches rules on the property name; any
            // other value matches them on the reference table key.
            String showType = ((DynamicProperty) property).getCustomProperty("showType") == null ? "1" : (String) ((DynamicProperty) property).getCustomProperty("showType");
            INoCodeRefBillProp refBillProp = (INoCodeRefBillProp) property;
            if ("1".equals(showType)) {
                filterList.add(QFilter.like("depfldkeys", property.getName()));
            } else {
                filterList.add(QFilter.like("depfldkeys", refBillProp.getRefTableKey()));
            }
        } else {
            filterList.add(QFilter.like("depfldkeys", property.getName()));
        }
        // Every matched rule is bound to the data entities of the triggering event.
        List<RuleDataEntities> list = getDependencyRules(eventSource, filterList.toArray(new QFilter[0]));
        taskContext.addAll(list);
        if (skip == null || !skip) {
            taskContext.addAll(buildFieldPermRules(eventSource));
        }
    }

    @Override
    protected void onInitialized(RaiseEventSource eventSource, TaskCollection taskContext) {
        logger.debug("begin onInitialized");

        super.onInitialized(eventSource, taskContext);

        // 工作流用户人工干预
        if (this.userInputContent != null && !this.userInputContent.isEmpty()) {
            List<RuleDataEntities> userInputRules = getUserInputRules(eventSource);
            if (!userInputRules.isEmpty()) {
                taskContext.addAll(userInputRules);
                return;
            }
        }

        if (nested != null && nested) {
            taskContext.addAll(getButtonRules(eventSource));
        }
        // The value must be a String when present; a missing param counts as "false".
        String ignoreRules = (String) view.getFormShowParameter().getCustomParams().getOrDefault("ignoreRules", "false");
        // Dependency rules from the table are loaded only for bill views, filtered by the event
        // entity's name rather than the formId field.
        if (view instanceof NoCodeBillView) {
            // 新增且未忽略规则时执行该表单的全部规则，否则只执行规则类型为0的规则
            List<QFilter> qFilters = new ArrayList<>(10);
            if ("false".equals(ignoreRules) && view.getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
                qFilters.add(new QFilter(FORM_ID, "=", eventSource.getDataEntityType().getName()));
                List<RuleDataEntities> list = getDependencyRules(eventSource, qFilters.toArray(new QFilter[0]));
                taskContext.addAll(list);
            } else {
                qFilters.add(new QFilter(FORM_ID, "=", eventSource.getDataEntityType().getName()));
                qFilters.add(new QFilter("ruletype", "=", "0"));
                List<RuleDataEntities> list = getDependencyRules(eventSource, qFilters.toArray(new QFilter[0]));
                taskContext.addAll(list);
            }
        }

        // The permission rule runs after the rules above, so it is added last for this event.
        if (skip == null || !skip) {
            taskContext.addAll(buildFieldPermRules(eventSource));
        }
    }

    @Override
    protected void onItemAddedOrItemReset(RaiseEventSource eventSource, TaskCollection taskContext) {
        // Non-entry events return before the base hook, so they add no rules at all.
        if (!(eventSource.getDataEntityType() instanceof EntryType)) {
            return;
        }
        super.onItemAddedOrItemReset(eventSource, taskContext);
        // Rules are looked up on the parent form. Rules whose affectfldkeys equals the entry name
        // are excluded, e.g. a rule affecting exactly "entry1" is skipped when an entry1 row is
        // added.
        QFilter[] filters = {
                new QFilter(FORM_ID, "=", eventSource.getDataEntityType().getParent().getName()),
                new QFilter("affectfldkeys", "!=", eventSource.getDataEntityType().getName())
        };
        List<RuleDataEntities> list = getDependencyRules(eventSource, filters);
        taskContext.addAll(list);
        if (skip == null || !skip) {
            taskContext.addAll(buildFieldPermRules(eventSource));
        }
    }

    private List<RuleDataEntities> buildFieldPermRules(RaiseEventSource eventSource) {
        OperationStatus status = view.getFormShowParameter().getStatus();

        long uid = RequestContext.get().getCurrUserId();
        // The result maps a permission item id to the set of field keys the current user may not
        // use on this form.
        Map<String, Set<String>> fieldPermMap = NoCodePermissionServiceHelper.getNoPermProperties(uid, formId);
        Set<String> hides = new HashSet<>();
        // 判断新增，用input的权限集
        switch (status) {
            case ADDNEW:
                hides = fieldPermMap.getOrDefault(FuncPermItemEnum.input.getId(), new HashSet<>());
                break;
            case VIEW:
                hides = fieldPermMap.getOrDefault(FuncPermItemEnum.view.getId(), new HashSet<>());
                break;
            case EDIT:
                hides = fieldPermMap.getOrDefault(FuncPermItemEnum.edit.getId(), new HashSet<>());
                break;
            // Other statuses leave hides empty, so an empty list is returned.
            default:
                break;

        }
        // 不处理来源为外部的单据分录中的字段
        removeOuterRefTableFields(hides, this.formId);
        // Builds one rule with source formId, precondition "force:true", rule type "0" and a
        // single action of type 4 on all remaining keys. For example, hides {a, b} gives
        // [{"actionType":4,"fieldName":["a","b"]}], in set iteration order.
        if (!hides.isEmpty()) {
            NoCodeBR br = new NoCodeBR();
            br.setSource(formId);
            br.setPreCondition("force:true");

            String fields = JSON.toJSONString(hides);
            StringBuilder exp = new StringBuilder();
            exp.append("[");
            exp.append("{\"actionType\":4,\"fieldName\":")
                    .append(fields)
                    .append("}");
            exp.append("]");
            String trueActionStr = exp.toString();
            // The JSON is parsed back into maps so the actions have the same shape as those loaded
            // from the rule table.
            List<Map<String, Object>> trueActions = SerializationUtils.fromJsonString(trueActionStr, List.class);

            br.setTrueActions(trueActions);
            br.setRuleType("0");
            RuleDataEntities res = new RuleDataEntities();
            res.DataEntities = eventSource.getDataEntities();
            res.Rule = br;
            return Collections.singletonList(res);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * 移除外部引用单据分录相关的字段
     *
     * @param mainFields 字段列表
     * @param formId     表单id
     */
    private void removeOuterRefTableFields(Set<String> mainFields, String formId) {
        // 排除外部的单据分录
        List<String> outerTableIds = EntityMetadataCache.getDataEntityType(formId).getProperties()
                .stream().filter(e -> e instanceof NoCodeRefBillTableProp)
                .map(NoCodeRefBillTableProp.class::cast)
                .filter(e -> "2".equals(e.getSourceForm()))
                .map(NoCodeRefBillTableProp::getId)
                .map(String::toLowerCase)
                .collect(Collectors.toList());

        // Keys ending in the lower-cased id of any reference table whose source form is "2" are
        // dropped. For example, table id T9 removes "name_t9". This matches the suffix format used
        // by initEntryEntityField.
        mainFields.removeIf(e -> {
            for (String outerTableId : outerTableIds) {
                if (e.endsWith(outerTableId)) {
                    return true;
                }
            }
            return false;
        });
    }

    private List<RuleDataEntities> getButtonRules(RaiseEventSource eventSource) {

        // With no buttonRules parameter, nested forms get no extra rules.
        if (this.buttonRules == null) {
            return Collections.emptyList();
        }

        List<RuleDataEntities> rules = new ArrayList<>(this.buttonRules.size());
        for (int i = 0; i < this.buttonRules.size(); i++) {
            JSONObject rule = this.buttonRules.getJSONObject(i);

            // Unlike table rules, button rules get no id, and a blank trueaction leaves the true
            // actions unset.
            NoCodeBR br = new NoCodeBR();
            br.setSource(rule.getString(FORM_ID));
            br.setPreCondition(rule.getString("expression"));
            br.setDepFldKeys(rule.getString("depfldkeys"));
            br.setAffectFldKeys(rule.getString("affectfldkeys"));
            String trueActionStr = rule.getString("trueaction");
            br.setRuleType(rule.getString("ruletype"));
            if (StringUtils.isNotBlank(trueActionStr)) {
                List<Map<String, Object>> trueActions = SerializationUtils.fromJsonString(trueActionStr, List.class);
                br.setTrueActions(trueActions);
            }

            RuleDataEntities res = new RuleDataEntities();
            res.DataEntities = eventSource.getDataEntities();
            res.Rule = br;
            rules.add(res);
        }

        return rules;
    }


    private List<RuleDataEntities> getDependencyRules(RaiseEventSource eventSource, QFilter[] filters) {
        // These columns are exactly the ones copied into each NoCodeBR below.
        String selectFields = "id,formid,expression,depfldkeys,trueaction,ruletype,affectfldkeys";
        // Each returned row becomes one rule; an empty result gives an empty list.
        DynamicObjectCollection collection = QueryServiceHelper.query("bos_nocode_rule", selectFields,filters);
        List<RuleDataEntities> rules = new ArrayList<>();
        for (DynamicObject obj : collection) {
            NoCodeBR br = new NoCodeBR();
            // The long primary key is stored as a string id on the rule.
            br.setId(String.valueOf(obj.getLong("id")));
            br.setSource(obj.getString(FORM_ID));
            br.setPreCondition(obj.getString("expression"));
            br.setDepFldKeys(obj.getString("depfldkeys"));
            br.setAffectFldKeys(obj.getString("affectfldkeys"));
            String trueActionStr = obj.getString("trueaction");
            br.setRuleType(obj.getString("ruletype"));
            if (StringUtils.isNotBlank(trueActionStr)) {
                List<Map<String, Object>> trueActions = SerializationUtils.fromJsonString(trueActionStr, List.class);
                br.setTrueActions(trueActions);
            }
            RuleDataEntities res = new RuleDataEntities();
            res.DataEntities = eventSource.getDataEntities();
            res.Rule = br;
            rules.add(res);
        }
        return rules;
    }

    //获取用户人工干预的配置内容
    private void initUserInputData(IFormView view) {
        // When no bill container exists, userInputContent stays null, and onInitialized checks for
        // null before using it.
        IFormView billContainerView = this.getBillContainer(view);
        if (billContainerView == null) {
            return;
        }
        // The user-input settings are stored as a JSON map of field key to content type in the
        // container's page cache; a blank entry gives an empty map.
        String noCodeWfNodeUserInputContentStr = billContainerView.getPageCache().get("NoCodeWfNodeUserInputContent");
        if (StringUtils.isNotBlank(noCodeWfNodeUserInputContentStr)) {
            userInputContent = SerializationUtils.fromJsonString(noCodeWfNodeUserInputContentStr, Map.class);
        } else {
            userInputContent = Collections.emptyMap();
        }
        // Read even when the content is blank; getUserInputRules needs both values.
        this.userInputTargetFormId = billContainerView.getPageCache().get("targetFormId");
    }

    //递归查找单据节点view
    private IFormView getBillContainer(IFormView view) {
        // Walks up the parent views until one has the entity id bos_nocode_bill (ignoring case);
        // returns null after the top view.
        if (view == null) {
            return null;
        }
        if ("bos_nocode_bill".equalsIgnoreCase(view.getEntityId())) {
            return view;
        }
        return this.getBillContainer(view.getParentView());
    }

    //根据工作流人工干预内容生成规则
    private List<RuleDataEntities> getUserInputRules(RaiseEventSource eventSource) {
        // Returning empty here lets onInitialized fall through to its normal rules.
        if (this.userInputContent.isEmpty() || StringUtils.isBlank(this.userInputTargetFormId)) {
            return Collections.EMPTY_LIST;
        }

        NoCodeBR br = new NoCodeBR();
        // A new random id is created on every call, so repeated initializations never share a rule
        // id.
        br.setId(Uuid16.create().toString());
        br.setSource(this.userInputTargetFormId);
        // 设置id不为空的条件，保证执行
        br.setPreCondition(this.IdIsNotNull_Expression);
        // The rule targets the cached target form, not this container's form.
        br.setRuleType("0");
        br.setDescription("userInputTask-" + this.userInputTargetFormId);
        // 依赖字段设为id
        br.setDepFldKeys("id");
        // 设置选项相关字段的受影响字段
        br.setAffectFldKeys(String.join(",", this.userInputContent.keySet()));

        // The runtime metadata is needed only by the hidden step, which must see every control of
        // the target form.
        FormMetadata formmeta = (FormMetadata) MetadataDao.readRuntimeMeta(this.userInputTargetFormId, MetaCategory.Form);

        // Actions are appended in a fixed order: must-input, read-only, hidden, disabled, then
        // default.
        List<Map<String, Object>> trueActions = new ArrayList<>(10);
        genUserInputTrueRule_MustInput(trueActions);
        genUserInputTrueRule_ReadOnly(trueActions);
        genUserInputTrueRule_Hidden(trueActions, formmeta);
        genUserInputTrueRule_Disabled(trueActions);
        genUserInputTrueRule_Default(trueActions);
        br.setTrueActions(trueActions);

        List<RuleDataEntities> rules = new ArrayList<>();
        RuleDataEntities res = new RuleDataEntities();
        res.DataEntities = eventSource.getDataEntities();
        res.Rule = br;
        rules.add(res);

        // Debug output of the target form, raw settings and built rule.
        logger.debug("abc_getUserInputRules:" + this.userInputTargetFormId);
        logger.debug(SerializationUtils.toJsonString(this.userInputContent));
        logger.debug(SerializationUtils.toJsonString(rules));

        return rules;
    }

    //必填动作
    private void genUserInputTrueRule_MustInput(List<Map<String, Object>> trueActions) {
        //如果存在必填的配置的话，要设置正常和必填两个动作
        List<String> mustInputKeys = this.userInputContent.entrySet().stream()
                .filter(u -> WfConsts.UserInputContentType.MUSTINPUT.getValue().equals(u.getValue()))
                .map(u -> u.getKey()).collect(Collectors.toList());
        // Normal is emitted before MustInput for the same keys.
        if (!mustInputKeys.isEmpty()) {
            Map<String, Object> actionMapNormal = new HashMap<>(1);
            actionMapNormal.put("actionType", ActionTypeEnum.Normal.getValue());
            actionMapNormal.put("fieldName", mustInputKeys);
            trueActions.add(actionMapNormal);

            Map<String, Object> actionMapMustInput = new HashMap<>(1);
            actionMapMustInput.put("actionType", ActionTypeEnum.MustInput.getValue());
            actionMapMustInput.put("fieldName", mustInputKeys);
            trueActions.add(actionMapMustInput);
        }
    }

    //只读的配置
    private void genUserInputTrueRule_ReadOnly(List<Map<String, Object>> trueActions) {
        // Keys set to READONLY get a Readonly action followed by a NonMustInput action, so
        // read-only fields never stay required.
        List<String> readOnlyKeys = this.userInputContent.entrySet().stream()
                .filter(u -> WfConsts.UserInputContentType.READONLY.getValue().equals(u.getValue()))
                .map(u -> u.getKey()).collect(Collectors.toList());
        if (!readOnlyKeys.isEmpty()) {
            Map<String, Object> actionMapReadOnly = new HashMap<>(1);
            actionMapReadOnly.put("actionType", ActionTypeEnum.Readonly.getValue());
            actionMapReadOnly.put("fieldName", readOnlyKeys);
            trueActions.add(actionMapReadOnly);

            Map<String, Object> actionMapNotMustInput = new HashMap<>(1);
            actionMapNotMustInput.put("actionType", ActionTypeEnum.NonMustInput.getValue());
            actionMapNotMustInput.put("fieldName", readOnlyKeys);
            trueActions.add(actionMapNotMustInput);
        }

    }

    //隐藏的配置
    private void genUserInputTrueRule_Hidden(List<Map<String, Object>> trueActions, FormMetadata formmeta) {
        // Every control of the target form except NoCodeBillFormAp items is a hide candidate;
        // field controls are also candidates to be made non-mandatory.
        Set<String> keysToHide = new HashSet<>(10);
        Set<String> keysToUnMustInput = new HashSet<>(10);
        for (ControlAp<?> item : formmeta.getItems()) {
            if (item instanceof NoCodeBillFormAp) {
                continue;
            }
            // 获取元数据标识
            keysToHide.add(item.getKey());
            if (item instanceof FieldAp) {
                keysToUnMustInput.add(item.getKey());
            }
        }
        // Only keys configured with a value other than HIDDEN are kept visible. Controls that are
        // not configured are hidden too. For example, controls {a, b, c} with a = MUSTINPUT and b
        // = HIDDEN hide {b, c}.
        List<String> showKeysSetting = this.userInputContent.entrySet().stream().filter(u -> !WfConsts.UserInputContentType.HIDDEN.getValue().equals(u.getValue()))
                .map(u -> u.getKey()).collect(Collectors.toList());
        keysToHide.removeAll(showKeysSetting);
        keysToUnMustInput.removeAll(showKeysSetting);

        if (!keysToHide.isEmpty()) {
            Map<String, Object> actionMapHidden = new HashMap<>(1);
            actionMapHidden.put("actionType", ActionTypeEnum.Hidden.getValue());
            // The sets themselves are passed as fieldName, while the other steps pass lists.
            actionMapHidden.put("fieldName", keysToHide);
            trueActions.add(actionMapHidden);
        }
        if (!keysToUnMustInput.isEmpty()) {
            Map<String, Object> actionMapNotMustInput = new HashMap<>(1);
            actionMapNotMustInput.put("actionType", ActionTypeEnum.NonMustInput.getValue());
            actionMapNotMustInput.put("fieldName", keysToUnMustInput);
            trueActions.add(actionMapNotMustInput);
        }
    }

    //置灰的配置
    private void genUserInputTrueRule_Disabled(List<Map<String, Object>> trueActions) {
        // Keys set to DISABLED get a Disabled action and then a NonMustInput action.
        List<String> disabledKeys = this.userInputContent.entrySet().stream()
                .filter(u -> WfConsts.UserInputContentType.DISABLED.getValue().equals(u.getValue()))
                .map(u -> u.getKey()).collect(Collectors.toList());
        if (!disabledKeys.isEmpty()) {
            Map<String, Object> actionMapDisabled = new HashMap<>(1);
            actionMapDisabled.put("actionType", ActionTypeEnum.Disabled.getValue());
            actionMapDisabled.put("fieldName", disabledKeys);
            trueActions.add(actionMapDisabled);

            Map<String, Object> actionMapNotMustInput = new HashMap<>(1);
            actionMapNotMustInput.put("actionType", ActionTypeEnum.NonMustInput.getValue());
            actionMapNotMustInput.put("fieldName", disabledKeys);
            trueActions.add(actionMapNotMustInput);
        }
    }

    //默认值的配置
    private void genUserInputTrueRule_Default(List<Map<String, Object>> trueActions) {
        // Keys set to DEFAULT are made Normal and non-mandatory, so the field stays visible
        // without being required.
        List<String> defaultKeys = this.userInputContent.entrySet().stream()
                .filter(u -> WfConsts.UserInputContentType.DEFAULT.getValue().equals(u.getValue()))
                .map(u -> u.getKey()).collect(Collectors.toList());
        if (!defaultKeys.isEmpty()) {
            Map<String, Object> actionMapNormal = new HashMap<>(1);
            actionMapNormal.put("actionType", ActionTypeEnum.Normal.getValue());
            actionMapNormal.put("fieldName", defaultKeys);
            trueActions.add(actionMapNormal);

            Map<String, Object> actionMapNotMustInput = new HashMap<>(1);
            actionMapNotMustInput.put("actionType", ActionTypeEnum.NonMustInput.getValue());
            actionMapNotMustInput.put("fieldName", defaultKeys);
            trueActions.add(actionMapNotMustInput);
        }
    }

}
