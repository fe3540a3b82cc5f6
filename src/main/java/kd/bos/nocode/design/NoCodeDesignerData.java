/*
 * Connects the no-code form designer's JSON to platform form and entity metadata. The create
 * methods build a new, copied or layout form from a template, a parent form or an existing entity,
 * and return it as a design-time map. The save path takes such a map back, patches the raw item
 * maps, converts them with a form or print converter, fills in generated table and column names,
 * and runs many checks that collect ErrorInfo entries before form and entity are written inside
 * one transaction. Level-2 errors stop a full save, while level-1 errors become warning text;
 * cache clearing, template saving, code rules and role hiding of new controls follow in that
 * order. The field-editing methods load a saved form, change its item lists and send the result
 * through the same save. Instance state is localeId and the tableNameMap given through
 * setTableNameMap, and a static flag read from a system property can switch off the '_mob' key
 * check.
 */
package kd.bos.nocode.design;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.DefaultValueCalculator;
import kd.bos.entity.property.FieldDefValue;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.control.UrlUtil;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.dao.AlterTableUtil;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.dao.converter.FormMetadataConverter;
import kd.bos.metadata.dao.converter.IMetadataConverter;
import kd.bos.metadata.dao.converter.PrintMetadataConverter;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.businessfield.GroupField;
import kd.bos.metadata.entity.businessfield.ItemClassTypeField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.GeoPointField;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.entity.validation.DynamicValidation;
import kd.bos.metadata.entity.validation.RegexValidation;
import kd.bos.metadata.entity.validation.Validation;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.filter.CommonFilterColumnAp;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.MobileFormAp;
import kd.bos.metadata.form.cardentry.CardEntryAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.FlatFieldAp;
import kd.bos.metadata.form.control.HyperlinkAp;
import kd.bos.metadata.form.mcontrol.MobCommonBaseDataFilterColumnAp;
import kd.bos.metadata.form.mcontrol.MobCommonCheckBoxFilterColumnAp;
import kd.bos.metadata.form.mcontrol.MobCommonDateFilterColumnAp;
import kd.bos.metadata.form.mcontrol.MobCommonFilterColumnAp;
import kd.bos.metadata.form.mcontrol.mobtable.MobTableAp;
import kd.bos.metadata.form.mcontrol.mobtable.tablecolumn.MobTableColumnAp;
import kd.bos.metadata.form.rule.FieldId;
import kd.bos.metadata.list.BillListAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.metadata.list.MobileListAp;
import kd.bos.metadata.perm.PermissionDimension;
import kd.bos.metadata.report.ReportListAp;
import kd.bos.mservice.svc.attach.IAttachmentCountField;
import kd.bos.mservice.svc.attach.IAttachmentField;
import kd.bos.nocode.cache.NoCodeCacheHelper;
import kd.bos.nocode.cache.NoCodeCacheService;
import kd.bos.nocode.coderule.CodeRuleService;
import kd.bos.nocode.coderule.utils.CodeRuleServiceUtils;
import kd.bos.nocode.ext.INoCodeTemplateEx;
import kd.bos.nocode.ext.NoCodeBillTemplateEx;
import kd.bos.nocode.ext.NoCodePageTemplateEx;
import kd.bos.nocode.ext.constant.FieldStatusEnum;
import kd.bos.nocode.ext.metadata.entity.NoCodeBillEntity;
import kd.bos.nocode.ext.metadata.entity.NoCodeRefBillTable;
import kd.bos.nocode.ext.metadata.entity.field.IFieldTypeChangeSupport;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeAttachmentUploadField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeBillNoField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeCreateDateField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeCreatorField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDataRangeField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDateRangeField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDecimalField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeImageUploadField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeModifierField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeModifyDateField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeMulRefBillField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeSelectItemField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeTextField;
import kd.bos.nocode.ext.metadata.entity.field.SelectItem;
import kd.bos.nocode.ext.metadata.form.NoCodeBillFormAp;
import kd.bos.nocode.ext.metadata.form.container.NoCodeGroupContainerAp;
import kd.bos.nocode.ext.metadata.form.control.NoCodeBizButtonAp;
import kd.bos.nocode.ext.metadata.form.control.NoCodeFieldAp;
import kd.bos.nocode.ext.metadata.form.control.NoCodeGraphicDisplayFieldAp;
import kd.bos.nocode.ext.metadata.form.control.NoCodeRichTextFieldAp;
import kd.bos.nocode.internalapi.AppMenuService;
import kd.bos.nocode.metadata.INoCodeRefBillField;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.nocode.utils.NoCodeWorkflowServiceUtil;
import kd.bos.nocode.utils.RuleServiceHelper;
import kd.bos.orm.datasync.DtsExcludeSyncContext;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.nocode.model.AppUseTypeEnum;
import kd.bos.permission.nocode.model.EntityPerm;
import kd.bos.permission.nocode.model.PermItem;
import kd.bos.permission.nocode.model.Role;
import kd.bos.permission.nocode.model.RolePerm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.ExceptionUtils;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.map.CaseInsensitiveMap;

/**
 * Builds design-time metadata maps for no-code forms: blank models, copies of existing forms, and
 * layouts. Each public entry returns formMeta.buildDesignMeta in localeId.
 *
 * Save-side helpers for the no-code designer. They patch the raw designer JSON (the "content"
 * maps) and validate parsed metadata. Problems are recorded with addError on the metadata, not
 * thrown, so one save reports every failure at once.
 *
 * Designer save helpers for no-code forms. They fill in missing table and column names, link
 * reference tables to their fields, and report key and column-name clashes as build errors.
 *
 * 无代码设计数据
 *
 * Edits the design-time metadata of a no-code form. Each public method loads the whole form in the
 * request language, changes its item lists and saves it back. It returns null on success,
 * otherwise the joined error texts.
 */
public class NoCodeDesignerData {

    /**
     * Public name of the "_Type_" key that each raw designer item carries to name its element
     * class; setUpAttachmentTableName, fixupPermItems and getRefEntityItem read or write that key
     * as a literal.
     */
    public static final	String TYPE = "_Type_";
    public static final String PERMISSION_ITEM = "PermissionItem";
    public static final String BILL_ENTITY_ID_EX = "BillEntityIdEx";
    public static final String ITEM_ID = "ItemId";
    public static final String DEF_VALUE = "DefValue";
    public static final String IS_COPY = "isCopy";
    /**
     * Language for plain-string names and for buildDesignMeta in the create methods, and for
     * serializing the saved entity back into content. Nothing in this class reassigns it, so it
     * stays "zh_CN", whereas the field-edit methods near the end use the request language instead.
     */
    private String localeId = "zh_CN";

    private static final String UPDATE_SQL ="update %s set  fbizappid = ? where fformid = ?";
    private static final String TABLENAME = "t_meta_bizunitrelform";
    /**
     * Digit prefixes used by startWithNumber: StringUtils.startsWithAny matches a trimmed key that
     * begins with any one of these ten single characters.
     */
    private static final String[] NUMBERS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    protected static final String MODEL_TYPE = "modelType";
    private static final String BIZ_APPID = "bizappid";
    private static final String ENTITY_ID = "entityId";
    private static final String DB_ROUTE = "dbroute";
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    private static final String DESIGNER_DATA_1 = "DesignerData_1";
    protected static final String FORM_META = "formmeta";
    protected static final String DESIGN_SETTING = "setting";
    protected static final String DESIGN_SYS_SETTING = "sysSetting";
    protected static final String DESIGN_BILLNO_SETTING = "billNoSetting";
    private static final String MODEL_TYPE_1 = "ModelType";
    private static final String SUCCESS = "success";
    private static final String ERRORS = "errors";
    private static final String TABLE_NAME = "TableName";
    private static final String FIELD_KEY = "FieldKey";
    private static final String BOS_METADATA = "bos-metadata";
    private static final String BASE_FORM_MODEL = "BaseFormModel";
    private static final String FIELD_NAME = "FieldName";
    private static final String PARENT_ID = "parentId";
    private static final String PARENT_ID_U = "ParentId";
    private static final String INDEX = "Index";
    private static final String DESIGNER_DATA_0 = "DesignerData_0";
    private static final String JD_FIELD = "经度字段名";
    private static final String WD_FIELD = "纬度字段名";
    private static final String ADDRESS_FIELD = "详细地址字段名";
    private static final String ERROR_FORMAT = "Error:%s";
    private static final String MOB_LIST_ENTITY_ID = "mobListEntityId";
    private static final String BIZ_APP_ID_ISNULL = "bizappid为空";
    private static final String DOUBLE_FIELD_FORMAT = "重复的字段名：（{0}）“{1}”，“{2}”";
    private static final String DESIGNER_DATA_77 = "DesignerData_77";
    private static final String DESIGNER_DATA_41 = "DesignerData_41";
    private static final String DOUBLE_FIELD_FORMAT2 = "%s.%s（%s）";
    private static final String TABLE_NAME_ISNULL = "表名为空";
    private static final String MOB_TABLE_FIELD = "MobTableField";
    private static final String SAVE_AS_TEMPLATE = "saveAsTemplate";
    private static final String TEMPLATE_CONFIG = "templateConfig";
    private static final String ITEMS = "Items";
    private static final String ENTITY_META = "entitymeta";
    private static final String BOS_NOCODE_CORE = "bos-nocode-core";
    private static final String VALIDATETYPE_EMAIL = "email";
    private static final String VALIDATETYPE_IDCARD = "idcard";
    private static final String VALIDATETYPE_URL = "url";
    private static final String REGEXVALIDATE = "RegexValidate";
    private static final String KEY_SUCCESS = "success";
    public static final int NUMBER_OF_MAP = 10;
    /**
     * Shared pool that runs ClearSubRuntimeMetaRunnable, so rebuilding sub-form runtime caches
     * after a save happens off the request thread and does not delay the result returned to the
     * designer.
     */
    protected static ExecutorService es = ThreadPools.newCachedExecutorService("NoCode-DesignerData-Thread", 3, 6);
    private static final Log log = LogFactory.getLog(NoCodeDesignerData.class);
    /**
     * One handler shared by every instance and thread; saveDesignMetadata uses it to add or sync
     * system fields, to tell whether bill numbering is switched on, and to find the bill-number
     * field.
     */
    private static final SysFieldHandler SYS_FIELD_HANDLER = SysFieldHandler.create();
    /**
     * ISV id used when ISVService reports a blank one, both for new models and when a saved model
     * has no ISV of its own.
     */
    private static final String KINGDEE = "kingdee";

    /**
     * Only "PrintModel" selects the print converter; every other value gets the form converter. A
     * null modelType throws NullPointerException.
     */
    private IMetadataConverter getMetadataConverter(String modelType) {
        if (modelType.equals("PrintModel"))
        {
            return new PrintMetadataConverter();
        } else {
            return new FormMetadataConverter();
        }
    }

	public Map<String, Object> createBlankModel(Map<String, Object> parameters) {
        // custom selects the page template instead of the bill template; when the key is absent
        // the bill template is used. The value must be a Boolean if present, or the cast throws.
        boolean custom = (boolean) parameters.getOrDefault("custom", false);
        String modelType = (String) parameters.get(MODEL_TYPE);
        String key = (String) parameters.get("id");
        Object objName = parameters.get("name");
        LocaleString name = null;
        // The name may arrive as a LocaleString (used as is), an OrmLocaleValue (copied language
        // by language into a new LocaleString), or anything else, which is cast to String and
        // stored under localeId, so a non-string value throws ClassCastException.
        if (objName instanceof LocaleString){
            name = (LocaleString) objName;
        } else if (objName instanceof OrmLocaleValue){
            Map<String,String> localNameMap = new HashMap<>(16);
            for (String loId : ((OrmLocaleValue) objName).keySet()){
                localNameMap.put(loId, ((OrmLocaleValue) objName).get(loId));
            }
            name = LocaleString.fromMap(localNameMap);
        } else {
            name = new LocaleString(localeId, (String)objName);
        }

        String parentId = (String) parameters.get("parentId");
        Object layoutObj = parameters.get("islayout");
        String bizappid = (String) parameters.get(BIZ_APPID);
        String devType = (String) parameters.get("devType");
        // A blank devType counts as "0". Only "2" marks an extension, and that choice decides
        // below whether parent form and entity are read from design-time metadata or from runtime
        // metadata.
        devType = StringUtils.isBlank(devType) ? "0" : devType;
        boolean isExt = "2".equals(devType);
        // isCopy may arrive as a Boolean or as text; text counts as true only when it reads "true"
        // in any case, and null or other text is false.
        boolean isCopy = parameters.get(IS_COPY) instanceof Boolean ? (Boolean) parameters.get(IS_COPY)
                : Boolean.parseBoolean(String.valueOf(parameters.get(IS_COPY)));

        // A copy goes through copyMeta and skips all parent, template, layout and enabled handling
        // below.
        if (isCopy)
        {
            return copyMeta(parameters);
        }
        boolean isLayout = false;
        if (layoutObj != null) {
            // islayout must be a Boolean when present; any other type makes this cast throw
            // ClassCastException.
            isLayout = (Boolean) layoutObj;
        }

        // 手机列表父ID及是否布局修正
        if(StringUtils.isBlank(parentId)) {
            // Without a parent, mobile lists and report forms inherit from fixed platform forms. A
            // mobile list is also forced out of layout mode, so its entity still receives the key,
            // name and database route further down.
            if ("MobileListModel".equals(modelType)) {
                parentId = "766c473d000001ac";
                isLayout = false;
            } else if ("ReportFormModel".equals(modelType)) {
                parentId = "1b760aa100003bac";
            }
        }

        INoCodeTemplateEx template;
        // The template supplies form and entity only when no parent is set; with a parent it is
        // not used for the form.
        if(custom) {
            template = new NoCodePageTemplateEx();
        } else {
            template = new NoCodeBillTemplateEx();
        }

        FormMetadata formMeta;
        // With no parent the template form is used directly; otherwise the parent is read and
        // turned into a new form that inherits from it, under a newly generated id.
        if(StringUtils.isBlank(parentId)) {
            formMeta = template.getFormMetadata();
        } else {
            // An extension reads the parent's design-time metadata, any other devType its runtime
            // metadata.
            if (isExt) {
                formMeta = (FormMetadata)MetadataDao.readMeta(parentId, MetaCategory.Form);
            } else {
                formMeta = (FormMetadata)MetadataDao.readRuntimeMeta(parentId, MetaCategory.Form);
            }
            formMeta.setId(DBServiceHelper.genStringId());
            String inheritPath = formMeta.getInheritPath();
            formMeta.setModelType(modelType);
            formMeta.setParentId(parentId);
            //拓展基于原始开发的要记录masterId,开发态不支持拓展开发拓展的情况
            if("2".equals(devType) && !"2".equals(formMeta.getDevType())) {
                formMeta.setMasterId(parentId);
            }
            formMeta.setDevType(devType);
            //拼接父Path
            if (!StringUtils.isEmpty(parentId)) {
                // The inherit path lists ancestors from oldest to newest: a parent whose own path
                // is "A" and whose id is "B" gives the new form "A,B", and a parent with a blank
                // path gives just "B".
                if (StringUtils.isBlank(inheritPath)) {
                    inheritPath = parentId;
                } else {
                    inheritPath = inheritPath + ',' + parentId;
                }
                formMeta.setInheritPath(inheritPath);
                // Every element copied from the parent is flagged as inherited.
                setInheritFlag(formMeta.getItems());
            }
        }
        // Key and name are applied after the parent or template branch, so they override whatever
        // that source carried.
        formMeta.setKey(key);
        formMeta.setName(name);

        String entityId = (String) parameters.get(ENTITY_ID);
        EntityMetadata entityMeta;
        //有entityId传入时,按entityId读取实体元数据
        if (StringUtils.isNotBlank(entityId)) {
            // A given entityId binds the form to that existing entity without changing its id.
            // Layouts always read runtime metadata; otherwise the devType rule applies again,
            // runtime for non-extensions and design-time for extensions.
            if(isLayout) {
                entityMeta = (EntityMetadata)MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
            } else {
                if (!isExt) {
                    entityMeta = (EntityMetadata)MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
                } else {
                    entityMeta = (EntityMetadata)MetadataDao.readMeta(entityId, MetaCategory.Entity);
                }
            }
            // Query list models expect a QueryEntity root; an entityName parameter, when present,
            // renames it.
            if("QueryListModel".equals(modelType)){
                QueryEntity queryEntity = (QueryEntity) entityMeta.getRootEntity();
                if(parameters.get("entityName") != null ){
                    queryEntity.setEntityName(( String) parameters.get("entityName"));
                }
            }
        }else if(StringUtils.isNotBlank(parentId)) {
            // Inheriting without an explicit entity reuses the parent form's entity, read by the
            // same layout and devType rules as above.
            if(isLayout) {
                entityMeta = (EntityMetadata)MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);
            } else {
                    if (!isExt) {
                        entityMeta = (EntityMetadata)MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);
                    } else {
                        entityMeta = (EntityMetadata)MetadataDao.readMeta(formMeta.getEntityId(), MetaCategory.Entity);
                    }
            }
            // The parent entity is re-identified with the new form's id, so form and entity share
            // one id, and its root stops being a template.
            entityMeta.setParentId(parentId);
            entityMeta.setId(formMeta.getId());
            entityMeta.setModelType(modelType);
            entityMeta.getRootEntity().setTemplate(false);
            // Non-extension bill entities start with every default page slot (mobile and PC list
            // and bill) empty.
            if (entityMeta.getRootEntity() instanceof BillEntity && !isExt) {
                ((BillEntity)entityMeta.getRootEntity()).setDefaultPageSetting("{\"mblist\":\"\",\"pclist\":\"\",\"pcbill\":\"\",\"mbbill\":\"\"}");
            }
            setInheritFlag(entityMeta.getItems());
            // The entity id recorded on the form becomes the new shared id rather than the
            // parent's entity id.
            entityId = formMeta.getId();

            //继承表单设置移动列表类型及多视图类型列表实体Id
            String mobListEntityId = (String) parameters.get(MOB_LIST_ENTITY_ID);
            if(StringUtils.isNotBlank(mobListEntityId)) {
                // The list control is looked up by a fixed key; when the form lacks it,
                // mobListEntityId is silently ignored.
                BillListAp billListAp = (BillListAp)formMeta.getItem("1DRUs1sCNW");
                if (billListAp != null) {
                    billListAp.setEntityId(mobListEntityId);
                }
            }
        }else{
            // A brand-new form gets the template entity, given the form's own id.
            entityMeta = template.getEntityMetadata();
            entityId = formMeta.getId();
            entityMeta.setId(entityId);
        }
        //todo 判断是否用开发者的应用id
        DynamicObject bizappObj = null;
        // Only industry and dbroute are loaded from the app record; dbroute becomes the root
        // entity's database route.
        if(StringUtils.isNotBlank(bizappid)) {
            bizappObj = BusinessDataServiceHelper.loadSingle(bizappid, "bos_devportal_bizapp", "industry,dbroute");
        }
        // Outside layout mode the entity takes the form's key and name, and a bizappid that is
        // blank, or for which loadSingle gives null, throws KDException before anything is bound.
        // In layout mode no app is required.
        if(!isLayout) {
            entityMeta.setKey(key);
            entityMeta.setName(name);
            entityMeta.getRootEntity().setKey(key);
            if (bizappObj != null) {
                String dbRoute = bizappObj.getString("dbroute");
                entityMeta.getRootEntity().setdbRoute(dbRoute);
            }else{
                    throw new KDException(BosErrorCode.bOS, String.format(ERROR_FORMAT,ResManager.loadKDString("bizappid为空",
                            "DesignerData_0", BOS_DESIGNER_PLUGIN, new Object[0])));
            }
        }

        // The app id is written to both metadata objects even in layout mode, where it may be
        // blank.
        formMeta.setBizappId(bizappid);
        entityMeta.setBizappId(bizappid);

        // The entity id is set after binding, so the form ends up pointing at the id computed
        // above.
        formMeta.bindEntityMetadata(entityMeta);
        formMeta.setEntityId(entityId);

        // Entity and form are stamped with the current ISV, or with "kingdee" when none is
        // reported.
        String currentIsv = ISVService.getISVInfo().getId();
        if(StringUtils.isBlank(currentIsv)){
            currentIsv = KINGDEE;
        }
        entityMeta.setIsv(currentIsv);
        formMeta.setIsv(currentIsv);

        // enabled is optional; when present it must be a Boolean and is applied to both form and
        // entity.
        Boolean enabled = (Boolean)parameters.get("enabled");
        if(Objects.nonNull(enabled)){
            formMeta.setEnabled(enabled);
            entityMeta.setEnabled(enabled);
        }
        // The result is the design-time map in localeId, ready for the designer to edit and send
        // back to save.
        return formMeta.buildDesignMeta(this.localeId);
	}

	/**
	 * Copies a saved form into a new one: the source form and its entity are read from design-time
	 * metadata, given a fresh shared id and the requested model type, key, name and parent id, and
	 * returned as a design map. Name parsing matches createBlankModel.
	 */
	private Map<String, Object> copyMeta(Map<String, Object> parameters) {
        String modelType = (String) parameters.get(MODEL_TYPE);
        String key = (String) parameters.get("id");
        Object objName = parameters.get("name");
        LocaleString name = null;
        if (objName instanceof LocaleString) {
            name = (LocaleString) objName;
        } else if (objName instanceof OrmLocaleValue) {
            Map<String, String> localNameMap = new HashMap<>(16);
            for (String loId : ((OrmLocaleValue) objName).keySet()) {
                localNameMap.put(loId, ((OrmLocaleValue) objName).get(loId));
            }
            name = LocaleString.fromMap(localNameMap);
        } else {
            name = new LocaleString(localeId, (String) objName);
        }

        String srcFormId = (String) parameters.get("srcFormId");
        String bizappid = (String) parameters.get(BIZ_APPID);
        String parentId = (String) parameters.get("parentId");

        // The copy starts from design-time metadata, unlike the runtime reads createBlankModel
        // uses for non-extension parents.
        FormMetadata formMeta = (FormMetadata) MetadataDao.readMeta(srcFormId, MetaCategory.Form);
        // Only a form whose id equals its entity id, that is a form owning its entity, can be
        // copied; any other throws KDException before anything changes.
        if(!StringUtils.equals(formMeta.getId(), formMeta.getEntityId())){
            throw new KDException(BosErrorCode.bOS, String.format(ERROR_FORMAT,ResManager.loadKDString("该类型单据不支持复制",
                    "DesignerData_89", BOS_DESIGNER_PLUGIN, new Object[0])));
        }
        formMeta.setId(DBServiceHelper.genStringId());
        formMeta.setModelType(modelType);
        // parentId is stored as given, possibly null; unlike createBlankModel no inherit path or
        // inherit flags are set.
        formMeta.setParentId(parentId);
        formMeta.setKey(key);
        formMeta.setName(name);

        String entityId = formMeta.getEntityId();
        // The entity is read from the source and re-identified with the new form id, so the copy
        // does not share the source's entity.
        EntityMetadata entityMeta = (EntityMetadata)MetadataDao.readMeta(entityId, MetaCategory.Entity);
        entityMeta.setId(formMeta.getId());
        entityMeta.setModelType(modelType);
        entityMeta.getRootEntity().setTemplate(false);
        // Bill entities start with every default page slot empty, as in createBlankModel.
        if (entityMeta.getRootEntity() instanceof BillEntity) {
            ((BillEntity)entityMeta.getRootEntity()).setDefaultPageSetting("{\"mblist\":\"\",\"pclist\":\"\",\"pcbill\":\"\",\"mbbill\":\"\"}");
        }
        entityId = formMeta.getId();

        //继承表单设置移动列表类型及多视图类型列表实体Id
        String mobListEntityId = (String) parameters.get(MOB_LIST_ENTITY_ID);
        if (StringUtils.isNotBlank(mobListEntityId)) {
            BillListAp billListAp = (BillListAp) formMeta.getItem("1DRUs1sCNW");
            if (billListAp != null) {
                billListAp.setEntityId(mobListEntityId);
            }
        }

        //todo 判断是否用开发者的应用id
        DynamicObject bizappObj = null;
        if (StringUtils.isNotBlank(bizappid)) {
            bizappObj = BusinessDataServiceHelper.loadSingle(bizappid, "bos_devportal_bizapp", "industry,dbroute");
        }
        entityMeta.setKey(key);
        entityMeta.setName(name);
        entityMeta.getRootEntity().setKey(key);

        // A copy always needs an app: a blank bizappid, or one for which loadSingle gives null,
        // throws KDException.
        if (bizappObj != null) {
            String dbRoute = bizappObj.getString("dbroute");
            entityMeta.getRootEntity().setdbRoute(dbRoute);
        } else {
            throw new KDException(BosErrorCode.bOS, String.format(ERROR_FORMAT, ResManager.loadKDString("bizappid为空",
                    "DesignerData_0", BOS_DESIGNER_PLUGIN, new Object[0])));
        }

        formMeta.setBizappId(bizappid);
        entityMeta.setBizappId(bizappid);

        formMeta.bindEntityMetadata(entityMeta);
        formMeta.setEntityId(entityId);

        String currentIsv = ISVService.getISVInfo().getId();
        if (StringUtils.isBlank(currentIsv)) {
            currentIsv = KINGDEE;
        }
        entityMeta.setIsv(currentIsv);
        formMeta.setIsv(currentIsv);

        // Like createBlankModel, the result is built in localeId; the caller saves it separately.
        return formMeta.buildDesignMeta(this.localeId);
    }

    /**
     * Builds a layout form for an entity or a parent form. PC layouts without a parent start from
     * the entity's default layout, layouts with a parent start from the parent's default layout,
     * and the rest from the bill template; the entity is then read or created and both are
     * returned as a design map.
     */
    public Map<String, Object> createOriginalLayout(Map<String, Object> parameters) {
        String modelType = (String) parameters.get(MODEL_TYPE);
        String key = (String) parameters.get("id");
        Object objName = parameters.get("name");
        // Only the text "true", in any case, turns on runtime reads of default layouts; null or
        // other values read design-time layouts.
        boolean isRuntime = Boolean.parseBoolean(String.valueOf(parameters.get("isRuntime")));
        LocaleString name = null;
        if (objName instanceof LocaleString){
            name = (LocaleString) objName;
        } else if (objName instanceof OrmLocaleValue){
            Map<String,String> localNameMap = new HashMap<>(16);
            for (String loId : ((OrmLocaleValue) objName).keySet()){
                localNameMap.put(loId, ((OrmLocaleValue) objName).get(loId));
            }
            name = LocaleString.fromMap(localNameMap);
        } else {
            name = new LocaleString(localeId, (String)objName);
        }

        String parentId = (String) parameters.get("parentId");
        Object layoutObj = parameters.get("islayout");
        String bizappid = (String) parameters.get(BIZ_APPID);
        String devType = (String) parameters.get("devType");
        devType = StringUtils.isBlank(devType) ? "0" : devType;

        boolean isLayout = false;
        // isPc starts true and is cleared for mobile models, which then never load a default
        // layout in the parentless branch.
        boolean isPc = true;
        if (layoutObj != null) {
            isLayout = (Boolean) layoutObj;
        }

        // 手机列表父ID及是否布局修正
        if (StringUtils.isBlank(parentId)) {
            if ("MobileListModel".equals(modelType)) {
                parentId = "766c473d000001ac";
                isLayout = false;
                isPc = false;
            } else if ("ReportFormModel".equals(modelType)) {
                parentId = "1b760aa100003bac";
            } else if("MobileFormModel".equals(modelType) || "MobileBillFormModel".equals(modelType)) {
                isPc = false;
            }
        }

        String entityId = (String) parameters.get(ENTITY_ID);

        NoCodeBillTemplateEx template = new NoCodeBillTemplateEx();
        FormMetadata formMeta = null;
        if (StringUtils.isBlank(parentId)) {
            // A PC layout without a parent begins from the entity's default layout; when
            // readDefaultLayout gives null, the template form is used instead.
            if (isLayout && isPc) {
                formMeta = (FormMetadata)MetadataDao.readDefaultLayout(entityId, isRuntime);
            }
            if(formMeta == null){
                formMeta = template.getFormMetadata();
            } else {
                // Order matters here: parentId and inheritPath are taken from the loaded layout's
                // own id before setId replaces it. For example, inheritPath "A" and id "B" give
                // parentId "B", inheritPath "A,B" (a blank inheritPath gives "B"), and then a fresh id.
                String id = DBServiceHelper.genStringId();
                formMeta.setParentId(formMeta.getId());
                formMeta.setInheritPath(StringUtils.isBlank(formMeta.getInheritPath()) ? formMeta.getId() : formMeta.getInheritPath() + "," + formMeta.getId());
                formMeta.setId(id);
                formMeta.setModelType(modelType);
                formMeta.setDevType(devType);
            }
        } else {
            // With a parent, the parent's default layout is the base, read from the store chosen
            // by isRuntime; the id, inherit path and master id rules match createBlankModel.
            formMeta = (FormMetadata)MetadataDao.readDefaultLayout(parentId, isRuntime);
            formMeta.setId(DBServiceHelper.genStringId());
            String inheritPath = formMeta.getInheritPath();
            formMeta.setModelType(modelType);
            formMeta.setParentId(parentId);
            //拓展基于原始开发的要记录masterId,开发态不支持拓展开发拓展的情况
            if("2".equals(devType) && !"2".equals(formMeta.getDevType())) {
                formMeta.setMasterId(parentId);
            }
            formMeta.setDevType(devType);
            //拼接父Path
            if (!StringUtils.isEmpty(parentId)) {
                if (StringUtils.isBlank(inheritPath)) {
                    inheritPath = parentId;
                } else {
                    inheritPath = inheritPath + ',' + parentId;
                }
                formMeta.setInheritPath(inheritPath);
                setInheritFlag(formMeta.getItems());
            }
        }

        formMeta.setKey(key);
        formMeta.setName(new LocaleString(localeId, name));

        EntityMetadata entityMeta;
        if (StringUtils.isNotBlank(entityId)) {
            // Layout mode reads runtime entities and every other mode design-time entities,
            // regardless of devType.
            entityMeta = isLayout ? (EntityMetadata)MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity) :  (EntityMetadata)MetadataDao.readMeta(entityId, MetaCategory.Entity);
        }else if(StringUtils.isNotBlank(parentId)) {
            entityMeta = isLayout ? (EntityMetadata)MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity) :  (EntityMetadata)MetadataDao.readMeta(formMeta.getEntityId(), MetaCategory.Entity);
            entityMeta.setParentId(parentId);
            entityMeta.setId(formMeta.getId());
            entityMeta.setModelType(modelType);
            entityMeta.getRootEntity().setTemplate(false);
            setInheritFlag(entityMeta.getItems());
            entityId = formMeta.getId();

            //继承表单设置移动列表类型及多视图类型列表实体Id
            String mobListEntityId = (String) parameters.get(MOB_LIST_ENTITY_ID);
            if(StringUtils.isNotBlank(mobListEntityId)) {
                BillListAp billListAp = (BillListAp)formMeta.getItem("1DRUs1sCNW");
                if (billListAp != null) {
                    billListAp.setEntityId(mobListEntityId);
                }
            }
        }else{
            entityMeta = template.getEntityMetadata();
            entityId = formMeta.getId();
            entityMeta.setId(entityId);
        }

        // Outside layout mode the entity takes key and name and a non-blank bizappid is required;
        // its dbroute becomes the root entity's route. A blank id throws KDException.
        if(!isLayout) {
            entityMeta.setKey(key);
            entityMeta.setName(new LocaleString(localeId, name));
            entityMeta.getRootEntity().setKey(key);

            if (StringUtils.isNotBlank(bizappid)) {

                DynamicObject bizapp = BusinessDataServiceHelper.loadSingle(bizappid, "bos_devportal_bizapp", "dbroute");
                String dbRoute = bizapp.getString("dbroute");
                entityMeta.getRootEntity().setdbRoute(dbRoute);
            }else{
                throw new KDException(BosErrorCode.bOS, String.format(ERROR_FORMAT,ResManager.loadKDString("bizappid为空",
                        "DesignerData_0", BOS_DESIGNER_PLUGIN, new Object[0])));
            }
        }
        formMeta.setBizappId(bizappid);
        entityMeta.setBizappId(bizappid);

        formMeta.bindEntityMetadata(entityMeta);
        formMeta.setEntityId(entityId);

        String currentIsv = ISVService.getISVInfo().getId();
        if(StringUtils.isBlank(currentIsv)){
            currentIsv = KINGDEE;
        }
        // Only the form is stamped with the ISV here; the entity keeps the ISV it was read or
        // created with.
        formMeta.setIsv(currentIsv);

        return formMeta.buildDesignMeta(this.localeId);
    }

    /**
     * System property that switches off the '_mob' suffix check in checkNumber(FormMetadata). It
     * is declared before the static block further down, which reads it while the class
     * initializes.
     */
    private static String ignoreCheckNumberProperty = "designer.save.ignorechecknumber";

    /**
     * Warns when a sub-entry is shown on the form but its parent entry has no control there. Entry
     * controls are grouped by entry key, and sub-entry controls also by their parent entry's key;
     * each sub-entry control whose parent key has no control gets one level-1 error, which the
     * save turns into warning text.
     */
    private void checkParentEntryAp(FormMetadata formMetadata, EntityMetadata entityMetadata) {
        Map<String, List<EntryAp>> subEntryMap = new HashMap<>();
        Map<String, List<EntryAp>> allEntryApMap = new HashMap<>(10);
        for (ControlAp<?> ctl : formMetadata.getItems()) {
            if (ctl instanceof EntryAp) {
                EntryAp entryAp = (EntryAp) ctl;
                EntryEntity entry = entityMetadata.getEntryById(entryAp.getEntryId());
                // Entry controls whose entry id matches no entity are ignored by both groupings.
                if (entry == null)
                    continue;
                List<EntryAp> entryApList = allEntryApMap.get(entry.getKey());
                if (entryApList == null) {
                    entryApList = new ArrayList<>(2);
                    allEntryApMap.put(entry.getKey(), entryApList);
                }
                entryApList.add((EntryAp) ctl);
                // Sub-entry controls are grouped under the parent entry's key only when that
                // parent entry exists in the entity.
                if (entry instanceof SubEntryEntity) {
                    String parentEntityId = ((SubEntryEntity) entry).getParentId();
                    EntryEntity entity = entityMetadata.getEntryById(parentEntityId);
                    if (entity != null) {
                        List<EntryAp> subList = subEntryMap.get(entity.getKey());
                        if (subList == null) {
                            subList = new ArrayList<>();
                            subEntryMap.put(entity.getKey(), subList);
                        }
                        subList.add(entryAp);
                    }
                }
            }
        }

        // A parent entry counts as shown if any entry control is bound to it; otherwise every
        // sub-entry control under it is reported by its display name.
        for (Map.Entry<String, List<EntryAp>> ent : subEntryMap.entrySet()) {
            String parentEntryKey = ent.getKey();
            if (allEntryApMap.get(parentEntryKey) != null)
                continue;
            for (EntryAp subAp : ent.getValue()) {
                addBuildError(1, subAp.getName().getLocaleValue(), MessageFormat.format(ResManager.loadKDString("请添加子单据体{0}对应的父单据体，以确保数据的正常录入及展示", "DesignerData_83", "bos-designer-plugin"), subAp.getName().getLocaleValue()), entityMetadata);
            }
        }
    }

    /**
     * Walks the container tree. Each field control's owning entity must match currentEntryKey,
     * ignoring case. A field whose owner resolves to null is not checked.
     */
    private void validateControlMapping(ContainerAp<?> entryAp, String currentEntryKey, FormMetadata formMetadata, EntityMetadata entityMetadata, BiFunction<EntityItem<?>, EntityMetadata, Entity<?, ?>> getParentFunc) {
        for (ControlAp<?> ctl : entryAp.getItems()) {
            if (ctl instanceof FieldAp) {
                Entity<?, ?> entry = getParentFunc.apply(((FieldAp) ctl).getField(), entityMetadata);
                if (entry != null) {
                    if (!StringUtils.equalsIgnoreCase(entry.getKey(), currentEntryKey)) {
                        addBuildError(2, ctl.getName().getLocaleValue(), MessageFormat.format(ResManager.loadKDString("“{0}”{1}的控制字段不在符合要求的实体上", "DesignerData_86", "bos-designer-plugin"), ctl.getName().getLocaleValue(), ctl.getKey()), entityMetadata);
                    }
                }
            } else if (ctl instanceof EntryAp) {
                // An entry control without a bound entity is reported and its children are not
                // walked; a bound one is walked with its own entry key as the expected owner of
                // the fields inside it.
                if (((EntryAp) ctl).getEntry() == null) {
                    addBuildError(2, ctl.getName().getLocaleValue(), MessageFormat.format(ResManager.loadKDString("“{0}”{1}未绑定实体", "DesignerData_84", "bos-designer-plugin"), ctl.getName().getLocaleValue(), ctl.getKey()), entityMetadata);
                    continue;
                }
                validateControlMapping((ContainerAp<?>) ctl, ((EntryAp) ctl).getEntry().getKey(), formMetadata, entityMetadata, getParentFunc);
            }
        }
    }

    /**
     * 校验实体元素绑定的控制字段，是否在当前实体或所有上层实体上。
     */
    private void validateEntityItemMapping(Entity<?, ?> entity, EntityMetadata entityMetadata, BiFunction<EntityItem<?>, EntityMetadata, Entity<?, ?>> getParentFunc) {
        // Keys compare case-insensitively; the stored values only mark presence.
        Map<String, String> acceptedEntityKeys = new CaseInsensitiveMap(3);
        Map<EntityItem<?>, Field<?>> controlFields = new LinkedHashMap<>(10);
        // The root entity is always accepted, so a header field may control fields on any entry.
        acceptedEntityKeys.put(entityMetadata.getRootEntity().getKey(), entityMetadata.getRootEntity().getKey());

        // 收集当前实体及所有父实体到acceptedEntityKeys中
        if (entity instanceof EntryEntity) {
            acceptedEntityKeys.put(entity.getKey(), entity.getKey());
            // The parent chain is climbed with getParentFunc until it returns null; for a
            // sub-entry S under entry E the accepted keys are the root, E and S.
            for (Entity<?, ?> p = getParentFunc.apply(entity, entityMetadata); p != null; p = getParentFunc.apply(p, entityMetadata)) {
                acceptedEntityKeys.put(p.getKey(), p.getKey());
            }
        }
        // 收集当前实体的控制字段
        List<EntityItem<?>> items = entity.getItems();
        for (EntityItem<?> item : items) {
            if (item instanceof BasedataPropField) {
                Field<?> controlField = ((Field<?>) item).getControlField();
                if (controlField == null)
                    continue;
                controlFields.put(item, controlField);
            } else if (item instanceof EntryEntity) {
                // 递归检查子实体
                validateEntityItemMapping((Entity<?, ?>) item, entityMetadata, getParentFunc);
            }
        }
        // 检查控制字段的实体是否在当前实体或上层实体上
        for (Map.Entry<EntityItem<?>, Field<?>> it : controlFields.entrySet()) {
            // Only BasedataPropField items with a control field are collected above, so every
            // entry reaching this loop runs both checks below.
            Entity<?, ?> entry = getParentFunc.apply(it.getValue(), entityMetadata);
            boolean isBasePropField = it.getKey() instanceof BasedataPropField;
            Entity<?, ?> basePropEntry = null;
            if (isBasePropField) {
                // 如果是基础资料属性字段，获取该字段所在的实体
                basePropEntry = getParentFunc.apply(it.getKey(), entityMetadata);
            }

            // A control field whose owner cannot be resolved, or lies outside the accepted keys,
            // gets a level-2 error and the second check is skipped for it.
            if (entry == null || acceptedEntityKeys.get(entry.getKey()) == null) {
                // 控制字段不在当前实体或上层实体上
                addBuildError(2, it.getValue().getName().getLocaleValue(), MessageFormat.format(ResManager.loadKDString("“{0}”{1}的控制字段不在当前实体或上层实体上", "DesignerData_85", "bos-designer-plugin"), it.getKey().getName().getLocaleValue(), it.getKey().getKey()), entityMetadata);
                continue;
            }

            // The property field and the base-data field it follows must sit on the same entity,
            // compared ignoring case; a property field with no resolvable owner also fails.
            if (isBasePropField && (basePropEntry == null || !StringUtils.equalsIgnoreCase(entry.getKey(), basePropEntry.getKey()))) {
                // 绑定的基础资料属性字段不在当前实体上
                addBuildError(2, it.getValue().getName().getLocaleValue(), MessageFormat.format(ResManager.loadKDString("基础资料属性字段“{0}”{1}的绑定的基础资料字段不在当前实体上", "DesignerData_87", "bos-designer-plugin"), it.getKey().getName().getLocaleValue(), it.getKey().getKey()), entityMetadata);
            }
        }
    }

    /**
     * Marks every given element as inherited, so later saves can tell which parts came from the
     * parent form.
     */
    private void setInheritFlag(List<? extends AbstractElement> els) {
        for (AbstractElement el : els) {
            el.setInherit(true);
        }
    }

    /**
     * check if number is exists;
     */
    public boolean checkNumber(String number) {
        // True means the number is already taken; checkForm reports a clash only when the root key
        // also differs from the number stored for that entity.
        return MetadataDao.checkNumber(number);
    }

    /**
     * 获取对象的主数据id
     */
    public static String getMasterId(String id) {
        return MetadataDao.getMasterId(id);
    }

    /**
     * 获取对象的编码
     */
    public static String getNumberById(String id) {
        return MetadataDao.getNumberById(id);
    }

    /**
     * 获取绑定实体的编码
     */
    public static String getEntityNumberById(String id) {
        return MetadataDao.getEntityNumberById(id);
    }

    /**
     * check if name is exists;
     */
    public boolean checkName(String name) {
        return MetadataDao.checkName(name);
    }

    /**
     * Full, non-draft save with no previous content, so the old metadata equals the new one:
     * generated table and field names can only come from the content itself, and no controls count
     * as newly added.
     */
    public Map<String, Object> save(Map<String, Object> content) {
        return saveDesignMetadata(content, false, false);
    }

    /**
     * Passing oldContent lets the save keep attachment table names, reuse old table and column
     * names, compute type-change flags, and find controls added since the old version for role
     * permission hiding.
     */
    public Map<String, Object> save(Map<String, Object> content, Map<String, Object> oldContent, boolean fromPreview) {
        return saveDesignMetadata(content, oldContent, false, fromPreview, false);
    }

    /**
     * 低代码表单定义保存接口
     */
    public Map<String, Object> save(Map<String, Object> content, boolean isDraft, boolean fromPreview) {
        return saveDesignMetadata(content, isDraft, fromPreview);
    }

    /**
     * 生成包含FormMetadata的模板
     */
    public FormMetadata generateTemplateMeta(Map<String, Object> content, String id) {
        // The content is converted as a NoCodeModel, and id is stamped on form, form key, entity,
        // entity key, root entity key and the form's entity id, so the template stands alone under
        // one id.
        FormMetadata formMeta = (FormMetadata) convertTo(content, "NoCodeModel");
        formMeta.setId(id);
        formMeta.setKey(id);
        EntityMetadata entityMeta = formMeta.getEntityMetadata();
        entityMeta.setId(id);

        // Reflection reaches getNoCodeDefValue on any item class that declares it. Items without
        // that method, or whose default is not JSON with a text value, throw inside the try; the
        // exception is only logged and that item is left as it was.
        entityMeta.getItems().forEach(i -> {
            try {
                Method method = i.getClass().getMethod("getNoCodeDefValue");
                String def = (String) method.invoke(i);
                JSONObject json = JSON.parseObject(def);
                // A default whose value text contains "查找" is cleared to an empty string before
                // the template is returned.
                if (json.getString("value").contains("查找")) {
                    Method m = i.getClass().getMethod("setNoCodeDefValue", String.class);
                    m.setAccessible(true);
                    m.invoke(i, "");
                }
            } catch (Exception e) {
                log.warn(e);
            }
        });

        entityMeta.setKey(id);
        entityMeta.getRootEntity().setKey(id);
        formMeta.setEntityId(id);
        return formMeta;
    }

    /**
     * 根据设计器json数据转换得到AbstractDesignMeta的列表并返回
     */
    public List<AbstractDesignMeta> getDesignerMeatadata(Map<String, Object> content) {
        Map<String, Object> formMeta = (Map) content.get("formmeta");
        String modelType = (String) formMeta.get("ModelType");
        AbstractMetadata metadata = convertTo(content, modelType);
        MetadataWriter writer = new MetadataWriter(metadata.getModelType());
        if (metadata instanceof FormMetadata) {
            EntityMetadata entityMetadata = ((FormMetadata) metadata).getEntityMetadata();
            FormMetadata formMetadata = (FormMetadata) metadata;
            // A form that does not own its entity (its id differs from its entity id) yields only
            // its own design meta; a form that owns its entity yields form and entity.
            if (!(formMetadata.getId().equals(formMetadata.getEntityId()))) {
                return writer.convertToDesignMeta(new AbstractMetadata[]{metadata});
            }
            return writer.convertToDesignMeta(new AbstractMetadata[]{metadata, entityMetadata});
        }
        return writer.convertToDesignMeta(new AbstractMetadata[]{metadata});
    }

    /**
     * 根据设计器json数据转换得到Meatadata json结构
     */
    public Map<String, Object> getMeatadata(Map<String, Object> content, String lang) {
        // Converts designer JSON by its ModelType and builds it straight back into a design map in
        // lang, without checks or saving.
        Map<String, Object> formMeta = (Map) content.get("formmeta");
        String modelType = (String) formMeta.get("ModelType");
        AbstractMetadata metadata = convertTo(content, modelType);
        return metadata.buildDesignMeta(lang);
    }

    /**
     * Public entry without old content; content is always checked and written, never only fixed
     * up.
     */
    public Map<String, Object> saveDesignMetadata(Map<String, Object> content, boolean isDraft,
                                                  boolean fromPreview) {
        return saveDesignMetadata(content, null, isDraft, fromPreview, false);
    }

	/**
	 * Entity id to table name, supplied through setTableNameMap. genTableName and fixupRefBillType
	 * consult it before generating a new name, so a caller that wants fixed names must set it
	 * before saving; it is per-instance state read on every save.
	 */
	private Map<String, String> tableNameMap = new HashMap<>();

	/**
	 * Central save. It fixes up the raw content, converts it, runs checks and writes form and
	 * entity in one transaction, returning the writer's result map or a map with success false and
	 * errors. In fix-up mode it skips the number, URL and error gates and the write, and returns
	 * the fixed metadata as a design map in the request language. content is changed in place:
	 * setting keys and template flags are removed and, on success, entitymeta is replaced with the
	 * saved entity.
	 */
	protected Map<String, Object> saveDesignMetadata(Map<String, Object> content, Map<String, Object> oldContent,
			boolean isDraft, boolean fromPreview, boolean onlyFixupContent) {
		@SuppressWarnings("unchecked")
		Map<String, Object> formMeta = (Map<String, Object>) content.get("formmeta");
		String modelType = (String) formMeta.get("ModelType");
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> items = (List<Map<String, Object>>) formMeta.get("Items");

		Map<String, Object> result = new HashMap<>(10);

		// The DtsExcludeSyncContext stays open for the whole save and is closed on every return
		// path by try-with-resources.
		try (DtsExcludeSyncContext context = DtsExcludeSyncContext.create()) {
			// Index fixing, attachment table names and permission items all edit the raw maps, so
			// they must run before convertTo reads those maps.
			fixupFormMetaItemsIndex(items, null);

			setUpAttachmentTableName(content, oldContent);

			fixupPermItems(content);

			// Without old content the new metadata doubles as the old one, so every old-versus-new
			// comparison below sees no change and reuse lookups find the new values.
			AbstractMetadata metadata = convertTo(content, modelType);
			AbstractMetadata oldMetadata = metadata;
			if (oldContent != null) {
				oldMetadata = convertTo(oldContent, modelType);
			}
			Set<String> newlyFields = null;

			FormMetadata formMetadata = metadata instanceof FormMetadata ? (FormMetadata) metadata : null;
			EntityMetadata entityMetadata = formMetadata == null ? null : formMetadata.getEntityMetadata();
			boolean success = false;
			Boolean isTemplate = false;
			// TX.required joins a running transaction or opens one; markRollback on failure undoes
			// the writes made inside it.
			try (TXHandle h = TX.required()) {
				try {
					List<String> warnInfo = new ArrayList<String>();
					String currentIsv = ISVService.getISVInfo().getId();
					if (StringUtils.isBlank(currentIsv)) {
						currentIsv = "kingdee";
					}
					String metadataIsv = metadata.getIsv();
					// 当前开发商为金蝶且元数据未设置开发商时，使用当前开发商
					if ("kingdee".equalsIgnoreCase(currentIsv)
							&& StringUtils.isBlank(metadataIsv)) {
						metadata.setIsv(currentIsv);
					}

					FormAp rootAp = formMetadata == null ? null : formMetadata.getRootAp();
					if (metadata instanceof FormMetadata) {
						if (!onlyFixupContent) {
							// The '_mob' and URL checks each stop the save at their first problem,
							// returning the form's build errors before any settings are moved off
							// content.
							if (!checkNumber((FormMetadata) metadata)) {
								result.put("success", false);
								result.put("errors", metadata.getBuildErrors());
								return result;
							}
							if (!checkUrl((FormMetadata) metadata)) {
								result.put("success", false);
								result.put("errors", metadata.getBuildErrors());
								return result;
							}
						}
						Map<String, Object> designSysSetting = new HashMap<>(2);
						// Design, system and bill-number settings travel as separate top-level
						// keys; on a no-code bill root each present one is stored as JSON on the
						// root control and then removed from content. For other roots
						// designSysSetting stays an empty map.
						if (rootAp instanceof NoCodeBillFormAp) {
							Map<String, Object> designSetting = (Map<String, Object>) content.get("setting");
							if (designSetting != null) {
								((NoCodeBillFormAp) rootAp).setSetting(SerializationUtils.toJsonString(designSetting));
								content.remove("setting");
							}
							designSysSetting = (Map<String, Object>) content.get("sysSetting");
							if (designSysSetting != null) {
								((NoCodeBillFormAp) rootAp).setSysSetting(SerializationUtils.toJsonString(designSysSetting));
								content.remove("sysSetting");
							}
							Map<String, Object> billNoSetting = (Map<String, Object>) content.get("billNoSetting");
							if(billNoSetting != null) {
								((NoCodeBillFormAp) rootAp).setBillNoSetting(SerializationUtils.toJsonString(billNoSetting));
								content.remove("billNoSetting");
							}
						}

						EntityMetadata oldEntityMetadata = ((FormMetadata) oldMetadata).getEntityMetadata();

						// Orphaned reference tables and fields are dropped before fixupRefBillType
						// links the remaining pairs, so the link step only sees complete pairs.
						fixupRefField((FormMetadata) metadata);

						fixupRefBillType(entityMetadata, tableNameMap);

						// Content marked template, fromTemplate or saveAsTemplate skips the
						// required-property checks; the fromTemplate and template flags are
						// removed from content either way.
						boolean template = (Boolean) content.getOrDefault("template", false);
						Boolean fromTemplate = (Boolean) content.getOrDefault("fromTemplate", false);
						if (fromTemplate) {
							content.remove("fromTemplate");
						}
						isTemplate = (Boolean) content.getOrDefault("saveAsTemplate", false);
						if (!template && !fromTemplate && !isTemplate) {
							checkRequiredProperty(entityMetadata, metadata, isDraft, content, onlyFixupContent);
						}
						content.remove("template");
						// Errors recorded on the form metadata so far, such as missing required
						// properties, end a full save here regardless of level.
						if (!onlyFixupContent && CollectionUtils.isNotEmpty(metadata.getBuildErrors())) {
							result.put("success", false);
							result.put("errors", metadata.getBuildErrors());
							return result;
						}

						if (entityMetadata != null) {

							// The entity takes the form's ISV sign so both are written under the
							// same signature.
							entityMetadata.setIsvSign(metadata.getIsvSign());
							
							// Drafts skip every structural check and all name generation; table
							// and column names are only filled in by a full save.
							if (!isDraft) {
								checkFormName((FormMetadata) metadata);
								checkEntityId(metadata);
								checkFieldKey(metadata);
								checkEmptyFieldId(metadata, entityMetadata, new ArrayList<>());

								if (rootAp instanceof BillFormAp) {
									FormMetadata listMeta = ((BillFormAp) rootAp).getListMeta();
									checkEmptyFieldId(listMeta, entityMetadata, new ArrayList<>());
								}

								// Table names are settled first because checkForm,
								// checkRepeatFieldName and the later write all read them; system
								// fields are handled before the bill-number step so the
								// bill-number field can be found.
								fixupEntry(entityMetadata, oldEntityMetadata);

								SYS_FIELD_HANDLER.handleSysFields(entityMetadata, oldEntityMetadata, rootAp);

								// With bill numbering switched on, the prefix and random-count
								// settings are checked, copied onto the bill-number field, and
								// business control plus the code-rule form and operation plugins
								// are added to the form.
								if (SYS_FIELD_HANDLER.enableBillNo(designSysSetting)) {
									checkRequiredProperty_BillNoField(metadata,
											SYS_FIELD_HANDLER.getBillNoField(entityMetadata.getItems()));
									updateBillNoFieldSetting(entityMetadata, rootAp);
									//启用编码字段时，开启业务控制并添加编码规则插件
									CodeRuleServiceUtils.setBusinessControl((FormMetadata) metadata, true);
									CodeRuleServiceUtils.addCodeRulePlugin((FormMetadata) metadata);
									CodeRuleServiceUtils.addCodeRuleOpPlugin((FormMetadata) metadata);
								}

								genFieldName(entityMetadata, oldEntityMetadata);
								
								// These checks record build errors on the entity instead of
								// throwing, so one save reports all of them together.
								checkForm(entityMetadata, oldEntityMetadata, modelType);
								checkRepeatFieldName(entityMetadata);
								checkParentEntryAp((FormMetadata) metadata, entityMetadata);
								checkControlStrategyConstraint(entityMetadata);	
								// Operation validators and plugins are rebuilt on every full save.
								sureOperationValidationsSetting(entityMetadata);
							}
							// If any entity error is above level 1, only the level-2 errors are
							// returned and the save stops; if all are level 1 they become warning
							// text and the save continues. For example one level-1 and one level-2
							// error return only the level-2 one.
							if (!onlyFixupContent && !entityMetadata.getBuildErrors().isEmpty()) {
								if (!entityMetadata.getBuildErrors().stream().allMatch(item -> item.getLevel() == 1)) {
									List<ErrorInfo> errors = entityMetadata.getBuildErrors().stream()
											.filter(item -> item.getLevel() == 2).collect(Collectors.toList());
									result.put("success", false);
									result.put("errors", errors);
									return result;
								} else {
									entityMetadata.getBuildErrors().stream().forEach(item -> warnInfo.add(item.getError()));
								}
							}
						}
						// Saving as a template marks the root entity and needs platform management
						// rights; an exception whose message contains "权限不足" is rethrown, and any
						// other becomes a level-2 form error that ends the save.
						if (isTemplate) {
							((FormMetadata) metadata).getEntityMetadata().getRootEntity().setTemplate(true);
							try {
								NoCodePermHelper.verifyPlatManage();
							} catch (Exception ex) {
								if (ex.getMessage().contains("权限不足")) {
									throw ex;
								}
								ErrorInfo info = new ErrorInfo();
								info.setError(ex.getMessage());
								info.setLevel(2);
								info.setType("formmeta");
								metadata.addError(info);
								result.put("success", false);
								result.put("errors", metadata.getBuildErrors());
								return result;
							}
						}
						// Type-change flags are computed only for ordinary saves, comparing each
						// field with the old entity.
						if (!isTemplate && !fromTemplate && entityMetadata != null) {
							setFieldTypeFlag(entityMetadata, oldEntityMetadata);
						}

						if (!onlyFixupContent) {
							try {
								MetadataWriter writer = new MetadataWriter(modelType);
								// A form that does not own its entity writes only itself; a form
								// that owns it writes form and entity together.
								if (!formMetadata.getId().equals(formMetadata.getEntityId())) {
									result = writer.save(isDraft, metadata);
								} else {
									result = writer.save(isDraft, metadata, entityMetadata);
								}
							} catch (Exception e) {
								// A writer failure rolls back the transaction and returns its
								// message wrapped in a single ErrorInfo.
								log.warn(e);
								h.markRollback();
								result.put("success", false);
								List<ErrorInfo> errors = new ArrayList<>();
								ErrorInfo errInfo = new ErrorInfo();
								errInfo.setError(e.getMessage());
								errors.add(errInfo);
								result.put("errors", errors);
								return result;
							}
						}
					} else if (!onlyFixupContent) {
						MetadataWriter writer = new MetadataWriter(modelType);
						result = writer.save(isDraft, metadata);
					}
					// Fix-up mode returns before cache clearing and before any template, code-rule
					// or permission follow-up.
					if (onlyFixupContent) {
						return metadata.buildDesignMeta(RequestContext.get().getLang().toString());
					}
					// The list schema and list item caches are cleared after the write, and
					// sub-form runtime caches are handed to the pool, all while the transaction is
					// still open.
					clearListSchemaConfigCache(metadata);

					clearListItemConfig(metadata);

					clearSubRuntimeMeta(metadata);

					// Warnings keep the writer's success flag, add the form id and a warning
					// marker, and append the warning texts, joined by spaces, to the writer's
					// message.
					if (!warnInfo.isEmpty()) {
						result.put("id", metadata.getId());
						result.put("warning", true);
						result.put("message", result.get("message") + String.join(" ", warnInfo));
					}
					// success is unboxed from the writer's map, which must hold a Boolean under
					// that key.
					success = (Boolean) result.get("success");
					if(success && Objects.nonNull(entityMetadata)) {
						// On success content's entitymeta is replaced by the saved entity
						// serialized as NoCodeModel in localeId, so the template saved below
						// carries the filled-in table and column names.
						content.put("entitymeta", serializeToMap(entityMetadata, "NoCodeModel", localeId));
						// New control keys are computed while both metadata objects are still at
						// hand; they are acted on only after the transaction.
						newlyFields = getNewlyFields(oldMetadata,metadata);
					} 
				} catch (Exception e) {
					log.warn(e);
					h.markRollback();
					result.put("success", false);
					result.put("errors", e.getMessage());
					return result;
				}
			}
			// Template follow-up runs after the transaction has closed, so a failure here cannot
			// undo the saved form; it only changes the returned result to failure.
			if (isTemplate) {
				try {
					@SuppressWarnings("unchecked")
					Map<String, Object> config = (Map<String, Object>) content.get("templateConfig");
					// templateConfig must be present; its sourceId names the form whose rules are
					// cloned onto the id in content before the template itself is stored.
					String src = (String) config.get("sourceId");
					String formid = (String) content.get("id");
					RuleServiceHelper.cloneRules(src, formid);
					NoCodeTemplateUtil.saveFormTemplate(content);
				} catch (Exception ex) {
					if (StringUtils.contains(ex.getMessage(), "权限不足")) {
						throw ex;
					}
					ErrorInfo info = new ErrorInfo();
					info.setError(ex.getMessage());
					info.setLevel(2);
					info.setType("formmeta");
					metadata.addError(info);
					result.put("success", false);
					result.put("errors", metadata.getBuildErrors());
					return result;
				}
				content.remove("saveAsTemplate");
				content.remove("templateConfig");
			}
			// Code rules are saved whenever the entity has a bill-number field, whether or not
			// numbering was switched on in this save.
			if (entityMetadata != null && SYS_FIELD_HANDLER.existBillNoField(entityMetadata.getItems())) {
				CodeRuleService.create().saveCodeRule(formMetadata);
			}
			// New controls are hidden from custom roles only after a successful save that had old
			// content to compare against.
			if(newlyFields!=null && !newlyFields.isEmpty() && success) {
				reclaimNewFields(metadata.getBizappId(), metadata.getId(),newlyFields);
			}
			return result;
		}
	}

	/**
	 * Runs the save pipeline in fix-up mode: raw-content fixes, conversion and the non-draft
	 * fix-ups run, errors do not stop it and nothing is written, and the fixed design map is
	 * returned. Attachment names are still synchronized, because that runs in its own transaction.
	 */
	public Map<String, Object> fixupContent(Map<String, Object> content, Map<String, Object> oldContent) {

		return saveDesignMetadata(content, oldContent, false, false, true);
	}

	/**
	 * 自定义角色已对查看、编辑、新增权限隐藏部分字段时，新增字段同样隐藏
	 */
	private void reclaimNewFields(String appid, String formId, Set<String> newFields) {
		Set<String> newly = null;
		List<Role> roles = NoCodePermissionServiceHelper.getRoleByAppId(appid);
		HashSet<String> pSet = Sets.newHashSet(FuncPermItemEnum.view.getId(), FuncPermItemEnum.edit.getId(),
				FuncPermItemEnum.input.getId());
		for (Role role : roles) {
			RolePerm r = NoCodePermissionServiceHelper.getRolePerm(role.getId());
			AppUseTypeEnum type = r.getAppUseType();
			// Only roles of custom use type are touched, and only where they hold permissions for
			// this form.
			if (AppUseTypeEnum.CUSTOM.equals(type)) {
				Map<String, EntityPerm> map = r.getEntityNumberPermMap();
				if (map.containsKey(formId)) {
					EntityPerm perm = map.get(formId);
					boolean flag = false;
					// For view, edit and input, a permission item that already hides at least one
					// property also hides every new control key; an item hiding nothing is left
					// unchanged.
					for (String p : pSet) {
						PermItem item = perm.getPermItemMap().get(p);
						if (item != null) {
							Set<String> hides = item.getNoPermProperties();
							if (!hides.isEmpty()) {
								// newly is simply newFields; an empty set ends the whole method at
								// the first item that would need it.
								if (newly == null) {
									newly = newFields;
									if (newly.isEmpty()) {
										return;
									}
								}
								hides.addAll(newly);
								flag = true;
							}
						}
					}
					// Each changed role is saved once, after all three permission items have been
					// handled.
					if (flag) {
						NoCodePermissionServiceHelper.saveRolePerm(r);
					}
				}
			}
		}
	}

	
	/**
	 * Keys of form controls present in the new metadata but not the old; both must be
	 * FormMetadata. Without old content both arguments are the same object, so the result is
	 * empty. set2 is a fresh set, so removeAll leaves the metadata untouched.
	 */
	private Set<String> getNewlyFields(AbstractMetadata oldMetadata,AbstractMetadata metadata){
		List<ControlAp<?>> items1 = ((FormMetadata)oldMetadata).getItems();
		List<ControlAp<?>> items2 = ((FormMetadata)metadata).getItems();
		Set<String> set1 = items1.stream().map(AbstractElement::getKey).collect(Collectors.toSet());
		Set<String> set2 = items2.stream().map(AbstractElement::getKey).collect(Collectors.toSet());
		set2.removeAll(set1);
		return set2;
	}
	
	/**
	 * Removes the cached list item configuration stored under "nocode:listItemConfig:" followed by
	 * the form id.
	 */
	private void clearListItemConfig(AbstractMetadata metadata) {
		String id = metadata.getId();
		String cacheKey = String.format("nocode:listItemConfig:%s", id);
		NoCodeCacheService.getInstance().remove(cacheKey);
	}
	
	/**
	 * Removes the list schema cache entry whose key NoCodeCacheHelper builds from "list/schema"
	 * and the form id.
	 */
	private void clearListSchemaConfigCache(
			AbstractMetadata formMeta) {
		String id = formMeta.getId();
		String listSchemaKey =  NoCodeCacheHelper.getCacheKey("list/schema", id);
		NoCodeCacheService.getInstance().remove(listSchemaKey);
	}

    /**
     * 补齐权限项，兼容未补齐的场景。
     */
    private void fixupPermItems(Map<String, Object> content) {
        // entitymeta and its Items must exist and hold at least one item; the first item receives
        // the permission list.
        Map<String, Object> em = (Map<String, Object>) content.get("entitymeta");
        List<Map<String, Object>> entityItems = (List<Map<String, Object>>) em.get("Items");
        Map<String, Object> item = entityItems.get(0);
        // Thirteen fixed permission items with indexes "0" to "12" are added only when the key is
        // absent; an existing list, even an empty one, is kept as it is.
        if (!item.containsKey("PermissionItems")) {
            // 强制填充标准权限项
            ArrayList<Map<String, Object>> permissions = new ArrayList<>();
            Map<String, Object> map1 = new HashMap<>();
            map1.put("ItemId", "1JBQ8FS1/MM1");
            map1.put("Index", "0");
            map1.put("_Type_", "PermissionItem");
            permissions.add(map1);

            Map<String, Object> map2 = new HashMap<>();
            map2.put("ItemId", "1G2FW/G3YIL8");
            map2.put("Index", "1");
            map2.put("_Type_", "PermissionItem");
            permissions.add(map2);

            Map<String, Object> map3 = new HashMap<>();
            map3.put("ItemId", "4730fc9e000000ac");
            map3.put("Index", "2");
            map3.put("_Type_", "PermissionItem");
            permissions.add(map3);

            Map<String, Object> map4 = new HashMap<>();
            map4.put("ItemId", "12MM+OWI/D0Y");
            map4.put("Index", "3");
            map4.put("_Type_", "PermissionItem");
            permissions.add(map4);

            Map<String, Object> map5 = new HashMap<>();
            map5.put("ItemId", "1G25ZATTQPQ=");
            map5.put("Index", "4");
            map5.put("_Type_", "PermissionItem");
            permissions.add(map5);

            Map<String, Object> map6 = new HashMap<>();
            map6.put("ItemId", "0AQ3YJ2LET+U");
            map6.put("Index", "5");
            map6.put("_Type_", "PermissionItem");
            permissions.add(map6);

            Map<String, Object> map7 = new HashMap<>();
            map7.put("ItemId", "4715e1f1000000ac");
            map7.put("Index", "6");
            map7.put("_Type_", "PermissionItem");
            permissions.add(map7);

            Map<String, Object> map8 = new HashMap<>();
            map8.put("ItemId", "34INQBN6=C66");
            map8.put("Index", "7");
            map8.put("_Type_", "PermissionItem");
            permissions.add(map8);

            Map<String, Object> map9 = new HashMap<>();
            map9.put("ItemId", "34INREXU/KK9");
            map9.put("Index", "8");
            map9.put("_Type_", "PermissionItem");
            permissions.add(map9);

            Map<String, Object> map10 = new HashMap<>();
            map10.put("ItemId", "34INT71K2CEW");
            map10.put("Index", "9");
            map10.put("_Type_", "PermissionItem");
            permissions.add(map10);

            Map<String, Object> map11 = new HashMap<>();
            map11.put("ItemId", "34INU=A+O6A=");
            map11.put("Index", "10");
            map11.put("_Type_", "PermissionItem");
            permissions.add(map11);

            Map<String, Object> map12 = new HashMap<>();
            map12.put("ItemId", "34IO+CERTMX+");
            map12.put("Index", "11");
            map12.put("_Type_", "PermissionItem");
            permissions.add(map12);

            Map<String, Object> map13 = new HashMap<>();
            map13.put("ItemId", "34IO/M+ROL2N");
            map13.put("Index", "12");
            map13.put("_Type_", "PermissionItem");
            permissions.add(map13);

            item.put("PermissionItems", permissions);
        }
    }

    /**
     * 变更数据库时设置字段类型变更标识
     *
     * @param entityMetadata    实体元数据
     * @param oldEntityMetadata 旧的实体元数据
     */
    private void setFieldTypeFlag(EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata) {
        List<EntityItem<?>> entityItems = entityMetadata.getItems().stream()
                .filter(Field.class::isInstance).collect(Collectors.toList());

        for (EntityItem<?> entityItem : entityItems) {
            Field<?> field = (Field<?>) entityItem;
            String id = entityItem.getId();
            // Fields are matched with the old entity by id, not key, so a field whose key was
            // renamed still compares with its previous version; a field with no old counterpart is
            // skipped.
            Field<?> oldField = (Field<?>) oldEntityMetadata.getItemById(id);
            // 没有旧字段时跳过
            if (Objects.isNull(oldField)) {
                continue;
            }
            // 类型是否改变：0-未改变，1-改变
            String typeFlag = "0";
            // 精度是否改变：0-未改变，1-改变
            String precisionFlag = "0";
            // 是否允许为空是否改变：0-未改变，1-改变
            String isNullFlag = "0";
            // 默认值是否改变：0-未改变，1-改变
            String defaultFlag = "0";
            // Only fields that support type change get flags. modifyFlag holds four digits in the
            // order type, precision, nullability, default; for example a text field made longer
            // whose null setting also changed gets "0110".
            if (field instanceof IFieldTypeChangeSupport) {
                boolean isChanged = false;
                if (field.getFieldDBType() != oldField.getFieldDBType()) {
                    typeFlag = "1";
                    isChanged = true;
                }
                // Precision counts as changed only when the length grows or, for two decimal
                // fields, precision or scale differs in either direction; a shorter length alone
                // leaves the digit at 0.
                if (field.getFieldLen() > oldField.getFieldLen() || isDecimalFieldChanged(field, oldField)) {
                    precisionFlag = "1";
                    isChanged = true;
                }
                if (field.isEnableNull() != oldField.isEnableNull()) {
                    isNullFlag = "1";
                    isChanged = true;
                }
                if (field.getDBDefValue() != oldField.getDBDefValue()) {
                    defaultFlag = "1";
                    isChanged = true;
                }
                ((IFieldTypeChangeSupport) field).setFieldTypeChanged(isChanged);
                ((IFieldTypeChangeSupport) field).setModifyFlag(typeFlag + precisionFlag + isNullFlag + defaultFlag);
            }
        }
    }

    private boolean isDecimalFieldChanged(Field<?> field, Field<?> oldField) {
        // 两个字段都是DecimalField时才比较精度和小数位
        if (field instanceof DecimalField && oldField instanceof DecimalField) {
            DecimalField decimalField = (DecimalField) field;
            DecimalField oldDecimalField = (DecimalField) oldField;
            return decimalField.getPrecision() != oldDecimalField.getPrecision()
                    || decimalField.getScale() != oldDecimalField.getScale();
        }
        // 任一字段为非DecimalField类型，直接返回false
        return false;
    }

    /**
     * 为附件字段设置动态表名
     */
    private void setUpAttachmentTableName(Map<String, Object> content, Map<String, Object> old) {
        Map<String, Object> em = (Map<String, Object>) content.get("entitymeta");
        List<Map<String, Object>> entityItems = (List<Map<String, Object>>) em.get("Items");
        for (Map<String, Object> entityItem : entityItems) {
            // Only raw items typed NoCodeAttachmentUploadField are handled; every other item is
            // left as it is.
            if (!entityItem.containsKey("_Type_")
                    || !entityItem.get("_Type_").equals("NoCodeAttachmentUploadField")
            ) {
                continue;
            }
            // Attachment names are synchronized before the table name is settled, in a transaction
            // of their own, so they stay updated even if the later save fails.
            updateFileName(entityItem);
            // With old content, an item missing TableName takes the one stored on the old item
            // with the same Id, so an existing attachment table keeps its name across saves.
            if (old != null && !entityItem.containsKey("TableName")) {
                Map<String, Object> oem = (Map<String, Object>) old.get("entitymeta");
                List<Map<String, Object>> oitems = (List<Map<String, Object>>) oem.get("Items");
                for (Map<String, Object> oitem : oitems) {
                    if (oitem.get("Id").equals(entityItem.get("Id")) && oitem.containsKey("TableName")) {
                        entityItem.put("TableName", oitem.get("TableName"));
                        break;
                    }
                }
            }
            // 自动填充表名
            if (!entityItem.containsKey("TableName")) {
                // Otherwise a new table name is made from "t_up_" and a URL-friendly generated id.
                String id = FormMetaUtil.genIdUrlFriendly();
                entityItem.put("TableName", String.format("%s%s", "t_up_", id));
            }

        }
    }

    /**
     * 同步更新bd_attachment表中对应附件的名称
     */
    private static void updateFileName(Map<String, Object> entityItem) {
        // requiresNew opens a separate transaction; any failure marks it for rollback and is
        // rethrown to the caller, which aborts the save before conversion.
        try (TXHandle tx = TX.requiresNew("setUpAttachmentTableName_updateFileName")) {
            try {
                String uploadDefValue = (String) entityItem.get("UploadDefValue");
                if (StringUtils.isNotBlank(uploadDefValue)) {
                    List<Map<String, Object>> attachments = SerializationUtils.fromJsonStringToList(uploadDefValue, Map.class);
                    // Maps each uid to the name stored in UploadDefValue; duplicate uids or a null
                    // name make toMap throw, which rolls back this transaction.
                    Map<String, String> uid2Name = attachments.stream().collect(Collectors.toMap(attachment -> (String) attachment.get("uid"), attachment -> (String) attachment.get("name")));
                    QFilter filter = new QFilter("uid", "in", uid2Name.keySet());
                    String selects = String.join(",", "id", "uid", "name");
                    DynamicObject[] dys = BusinessDataServiceHelper.load("bd_attachment", selects, filter.toArray());
                    // 更新附件名称
                    Arrays.stream(dys).forEach(dyn -> {
                        String uid = dyn.getString("uid");
                        String name = dyn.getString("name");
                        // Only rows whose stored name differs are changed, but every loaded row is
                        // passed to save.
                        if (!Objects.equals(name, uid2Name.get(uid))) {
                            dyn.set("name", uid2Name.get(uid));
                        }
                    });
                    SaveServiceHelper.save(dys);
                }
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Copies the bill-number preview, prefix, date and time flags and random count from the root's
     * JSON setting onto the bill-number field; nothing happens without a no-code bill root, a
     * non-empty setting or a bill-number field.
     */
    private void updateBillNoFieldSetting(EntityMetadata entityMetadata, FormAp rootAp) {
        if (!(rootAp instanceof NoCodeBillFormAp)) {
            return;
        }
        String billNoSetting = ((NoCodeBillFormAp) rootAp).getBillNoSetting();
        if (StringUtils.isEmpty(billNoSetting)) {
            return;
        }
        Map<String, Object> billNoSettingMap = SerializationUtils.fromJsonString(billNoSetting, Map.class);
        NoCodeBillNoField billNoField = SYS_FIELD_HANDLER.getBillNoField(entityMetadata.getItems());
        if (Objects.isNull(billNoField)) {
            return;
        }
        billNoField.setBillNoPreview((String) billNoSettingMap.get("billNoPreview"));
        String billNoPrefix = (String) billNoSettingMap.get("billNoPrefix");
        // billNoRandomNum must be present as an Integer in the JSON; a missing value makes the
        // unboxing throw.
        int billNoRandomNum = (Integer) billNoSettingMap.get("billNoRandomNum");
        billNoField.setBillNoPrefix(billNoPrefix);
        billNoField.setBillNoYMD((Boolean) billNoSettingMap.get("billNoYMD"));
        billNoField.setBillNoHMS((Boolean) billNoSettingMap.get("billNoHMS"));
        billNoField.setBillNoRandomNum(billNoRandomNum);
    }

    /**
     * Records level-2 ErrorInfo entries on metadata for missing or inconsistent properties and
     * never throws for a failed check. Names are checked on every save; reference, attachment,
     * image and select fields are checked only when not a draft; then group, rich-text, graphic
     * and business-button controls are checked against content.
     */
    @SuppressWarnings("unchecked")
    private void checkRequiredProperty(EntityMetadata entityMetadata, AbstractMetadata metadata,
                                       boolean isDraft, Map<String, Object> content, boolean onlyFixupContent) {
        for (EntityItem<?> item : entityMetadata.getItems()) {
            // The bill entity itself is exempt from every check in this loop.
            if (item instanceof NoCodeBillEntity) {
                continue;
            }
            // 检查名称
            if (Objects.isNull(item.getName()) || StringUtils.isEmpty(item.getName().getLocaleValue())) {
                String name = item.getName() == null ? item.getKey() : item.getName().getLocaleValue();
                String errMsg = ResManager.loadKDString("名称不能为空", "NAME_NOT_EMPTY", "nocode_system",
                        new Object[]{name});
                metadata.addError(getErrorInfo(item.getId(), "Name", errMsg));
            }
            if (!isDraft && item instanceof INoCodeRefBillField) {
                INoCodeRefBillField refBillField = (INoCodeRefBillField) item;
                checkRequiredProperty_RefBillField(metadata, refBillField, onlyFixupContent);
            }
            if (!isDraft && item instanceof NoCodeAttachmentUploadField) {
                NoCodeAttachmentUploadField uploadField = (NoCodeAttachmentUploadField) item;
                String type = uploadField.getAttachmentFileType();
                if (StringUtils.isEmpty(type)) {
                    String errMsg = ResManager.loadKDString("上传文件类型不能为空", "ATT_FILE_TYPE_NOT_EMPTY", "nocode_system");
                    metadata.addError(getErrorInfo(item.getId(), "AttachmentFileType", errMsg));
                }
            }
            if (!isDraft && item instanceof NoCodeImageUploadField) {
                NoCodeImageUploadField uploadField = (NoCodeImageUploadField) item;
                String type = uploadField.getImageFileType();
                if (StringUtils.isEmpty(type)) {
                    String errMsg = ResManager.loadKDString("上传图片类型不能为空", "ATT_IMAGE_TYPE_NOT_EMPTY", "nocode_system");
                    metadata.addError(getErrorInfo(item.getId(), "ImageFileType", errMsg));
                }
            }
            if (!isDraft && item instanceof NoCodeSelectItemField) {
                NoCodeSelectItemField selectItemField = (NoCodeSelectItemField) item;
                checkRequiredProperty_SelectedItemField(metadata, selectItemField);
            }
        }
        FormMetadata formMetadata = (FormMetadata) metadata;
        formMetadata.getItems()
                .stream()
                .filter(this::isControl)
                .forEach(e -> checkControlRequiredProperty(metadata, e, content));
    }

    /**
     * Checks that a fixed default on a multi-select reference field picks between the range's min
     * and max entries; single-select fields and computed defaults are not checked.
     */
    private void checkRequiredProperty_RefBillField_DefaultValue(AbstractMetadata metadata, INoCodeRefBillField refBillField) {
        String fieldId = refBillField.getId();
        // 默认值属性设置了最小和最大-----多选字段
        if (!(refBillField instanceof NoCodeMulRefBillField)) {
            return;
        }
        NoCodeMulRefBillField noCodeMulRefBillField = (NoCodeMulRefBillField) refBillField;
        String noCodeDefValue = noCodeMulRefBillField.getNoCodeDefValue();
        int multi = noCodeMulRefBillField.getMulti();
        if (StringUtils.isBlank(noCodeDefValue) || multi == 0) {
            // 默认值未设置或是单选类型，返回
            return;
        }
        Map<String, Object> valueMap = SerializationUtils.fromJsonString(noCodeDefValue, Map.class);
        Integer valueType = (Integer) valueMap.get("valueType");
        if (Objects.isNull(valueType) || valueType != 0) {
            // 默认值不是固定值，不校验
            return;
        }
        String value = (String) valueMap.get("value");
        NoCodeDataRangeField dataRange = noCodeMulRefBillField.getDataRange();
        // A missing range is reported by the data-range check.
        if (StringUtils.isBlank(value) || isRangeUnset(dataRange)) {
            return;
        }
        // Entries are counted by commas, and split drops trailing empty parts, so "a,b," counts 2
        // and "a,,b" counts 3. With min 1 and max 2, "a,b,c" counts 3 and is reported. min and max
        // must be integer text, or parseInt throws.
        int minCount = Integer.parseInt(dataRange.getMin()),
                maxCount = Integer.parseInt(dataRange.getMax()),
                count = value.split(",").length;
        if (count >= minCount && count <= maxCount) {
            // 默认值设置和选择数量一致，则属性设置上正常
            return;
        }
        String errorMsg = String.format(ResManager.loadKDString("选择数量不能小于%1$s，不能大于%2$s",
                "NoCode_DefValue_Count_Out_Of_Range", "nocode_system"), minCount, maxCount);
        metadata.addError(getErrorInfo(fieldId, "NoCodeDefValue", errorMsg));

    }

    /**
     * 检查单据字段是否设置了显示内容
     */
    private void checkRequiredProperty_RefBillField_PropDisplay(AbstractMetadata metadata, INoCodeRefBillField refBillField) {
        // A blank display-property list is reported against PropsDisplay, keyed by the field id.
        String fieldId = refBillField.getId();
        String name = refBillField.getName() == null ? "" : refBillField.getName().getLocaleValue();
        String propsDisplay = refBillField.getPropsDisplay();
        if (StringUtils.isBlank(propsDisplay)) {
            String errorMsg = String.format(ResManager.loadKDString("请选择显示内容",
                    "NoCodeRefBillField_DISPLAY_PROP_IS_EMPTY", "nocode_system"), name);
            metadata.addError(getErrorInfo(fieldId, "PropsDisplay", errorMsg));
        }
    }

    /**
     * Selects the control kinds checkControlRequiredProperty handles: group containers, rich text,
     * graphic displays and business buttons.
     */
    private boolean isControl(ControlAp<?> controlAp) {
        return controlAp instanceof NoCodeGroupContainerAp
                || controlAp instanceof NoCodeRichTextFieldAp
                || controlAp instanceof NoCodeGraphicDisplayFieldAp
                || controlAp instanceof NoCodeBizButtonAp;
    }

    /**
     * 检查control必填属性
     */
    private void checkControlRequiredProperty(AbstractMetadata metadata, ControlAp<?> controlAp, Map<String, Object> content) {
        // 检查名称
        if (Objects.isNull(controlAp.getName()) || StringUtils.isEmpty(controlAp.getName().getLocaleValue())) {
            String errMsg = ResManager.loadKDString("名称不能为空", "NAME_NOT_EMPTY", "nocode_system");
            metadata.addError(getErrorInfo(controlAp.getId(), "Name", errMsg));
        }
        // 检查业务按钮
        if (controlAp instanceof NoCodeBizButtonAp) {
            NoCodeBizButtonAp ap = (NoCodeBizButtonAp) controlAp;
            // Operation type "2" opens an input form, which must be set and still match the
            // metadata it refers to; type "1" runs a process, which must be set and still be bound
            // to this form's entity. Other types get only the name check.
            if ("2".equals(ap.getOperationType())) {
                // 打开录入表单
                if (StringUtils.isBlank(ap.getInputForm())) {
                    // 录入表单是空
                    String errMsg = ResManager.loadKDString("录入表单记录不能为空",
                            "INPUT_FORM_NOT_EMPTY", "nocode_system");
                    metadata.addError(getErrorInfo(controlAp.getId(), "InputForm", errMsg));
                } else {
                    checkInputForm(ap, metadata, content);
                }
                // 检查触发的流程
                String trigger = ap.getTriggerProcessAfterInput();
                // The after-input trigger is JSON with enable and value; only an enabled trigger
                // with a non-empty value must appear among the current form's processes.
                if (StringUtils.isNotEmpty(trigger)) {
                    JSONObject json = JSON.parseObject(trigger);
                    boolean enable = json.getBooleanValue("enable");
                    if (enable && json.containsKey("value")) {
                        String value = json.get("value").toString();
                        if (StringUtils.isNotEmpty(value) &&
                                !checkProcess(value, getCurrentFormId(content))) {
                            String errMsg = ResManager.loadKDString("触发的流程已失效",
                                    "TRIGGER_PROCESS_INVALID", "nocode_system");
                            metadata.addError(getErrorInfo(controlAp.getId(), "TriggerProcessAfterInput", errMsg));
                        }
                    }
                }
            } else if ("1".equals(ap.getOperationType())) {
                // 运行触发的流程
                // 检查触发的流程
                if (Objects.isNull(ap.getTriggerProcess())) {
                    // 未配置流程
                    String errMsg = ResManager.loadKDString("触发流程不能为空",
                            "TRIGGER_PROCESS_NOT_EMPTY", "nocode_system");
                    metadata.addError(getErrorInfo(controlAp.getId(), "TriggerProcess", errMsg));
                    return;
                }
                String process = ap.getTriggerProcess();
                if (!checkProcess(process, getCurrentFormId(content))) {
                    String errMsg = ResManager.loadKDString("触发的流程已失效",
                            "TRIGGER_PROCESS_INVALID", "nocode_system");
                    metadata.addError(getErrorInfo(controlAp.getId(), "TriggerProcess", errMsg));
                }
            }
        }
        // 检查默认高度
        if (controlAp instanceof NoCodeGraphicDisplayFieldAp || controlAp instanceof NoCodeRichTextFieldAp) {
            // 获取默认高度
            String defaultHeight = null;
            if (controlAp instanceof NoCodeGraphicDisplayFieldAp) {
                defaultHeight = ((NoCodeGraphicDisplayFieldAp) controlAp).getDefaultHeight();
            } else if (controlAp instanceof NoCodeRichTextFieldAp) {
                defaultHeight = ((NoCodeRichTextFieldAp) controlAp).getDefaultHeight();
            }
            // 判空
            if (StringUtils.isEmpty(defaultHeight)) {
                String errMsg = ResManager.loadKDString("默认高度不能为空",
                        "DEFAULT_HEIGHT_NOT_EMPTY", "nocode_system");
                metadata.addError(getErrorInfo(controlAp.getId(), "DefaultHeight", errMsg));
                return;
            }
            // 判断值正确
            try {
                // The default height must parse as a positive integer: "0", "-5" and "12px" are
                // all reported as invalid, and the parse failure is logged.
                int height = Integer.parseInt(defaultHeight);
                if (height <= 0) {
                    throw new KDBizException("默认高度不合法");
                }
            } catch (Exception e) {
                log.warn(e);
                String errMsg = ResManager.loadKDString("默认高度不合法",
                        "DEFAULT_HEIGHT_INVALID", "nocode_system");
                metadata.addError(getErrorInfo(controlAp.getId(), "DefaultHeight", errMsg));
            }
        }
    }

    /**
     * The Id of the first entitymeta item is used as the form's entity id when looking up
     * processes; entitymeta must hold at least one item.
     */
    private String getCurrentFormId(Map<String, Object> content) {
        Map<String, Object> em = (Map<String, Object>) content.get("entitymeta");
        List<Map<String, Object>> entityItems = (List<Map<String, Object>>) em.get("Items");
        Map<String, Object> item = entityItems.get(0);
        return item.get("Id").toString();
    }

    /**
     * True only when process is one of the non-empty ids returned for the entity; a form with no
     * processes rejects every id.
     */
    private boolean checkProcess(String process, String entityId) {
        List<Map<String, Object>> ret = NoCodeWorkflowServiceUtil.getProcessesByEntityNumber(entityId);
        Set<String> processes = ret.stream().map(m -> m.getOrDefault("id", "").toString()).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
        return processes.contains(process);
    }

    /**
     * inputForm is a dotted path, a text containing '$' meaning this form, or a plain form id. A
     * path "X.B[f1]" needs f1 on this form to be a top-level single-select reference to B, and B's
     * metadata to exist; "X.B[f1].C[f2]" further needs f2 on B to reference C. The first segment
     * is not checked.
     */
    private void checkInputForm(NoCodeBizButtonAp ap, AbstractMetadata metadata, Map<String, Object> content) {
        String inputForm = ap.getInputForm();
        Map<String, Object> target = null;
        if (inputForm.contains(".")) {
            String[] split = inputForm.split("\\.");
            // A dotted path must have two or three segments; anything else is reported as invalid.
            if (split.length > 3 || split.length < 2) {
                metadata.addError(getErrorInfo(ap.getId(), "InputForm", "invalid input form"));
                return;
            }
            String pace1 = split[1];
            String field1 = pace1.substring(pace1.indexOf('[') + 1, pace1.indexOf(']'));
            String id2 = pace1.substring(0, pace1.indexOf('['));
            Optional<Map<String, Object>> f1 = getRefEntityItem(content, field1);
            if (!f1.isPresent() || !f1.get().getOrDefault("BillEntityId", "").equals(id2)) {
                metadata.addError(getErrorInfo(ap.getId(), "InputForm", "关联的表单元数据已发生变更"));
                return;
            }
            Map<String, Object> meta = MetadataDao.loadDesignerMetadata(id2);
            target = meta;
            if (meta == null) {
                metadata.addError(getErrorInfo(ap.getId(), "InputForm", "关联的表单元数据已发生变更"));
                return;
            }
            if (split.length == 3) {
                String pace2 = split[2];
                String field2 = pace2.substring(pace2.indexOf('[') + 1, pace2.indexOf(']'));
                String id3 = pace2.substring(0, pace2.indexOf('['));
                Optional<Map<String, Object>> f2 = getRefEntityItem(meta, field2);
                Map<String, Object> meta3 = MetadataDao.loadDesignerMetadata(id3);
                target = meta3;
                if (!f2.isPresent() || !f2.get().getOrDefault("BillEntityId", "").equals(id3) || meta3 == null) {
                    metadata.addError(getErrorInfo(ap.getId(), "InputForm", "关联的表单元数据已发生变更"));
                    return;
                }
            }
        } else if (inputForm.contains("$")) {
            target = content;
        } else {
            Map<String, Object> meta = MetadataDao.loadDesignerMetadata(inputForm);
            if (meta == null) {
                metadata.addError(getErrorInfo(ap.getId(), "InputForm", "关联的表单元数据已发生变更"));
                return;
            }
            target = meta;
        }

        // Every fieldName in the input content's value array must be a Key among the target form's
        // entity items; the range suffixes are stripped first, so "d1_startdate" is checked as
        // "d1". Content that fails to parse is reported as a format error.
        String inputContent = ap.getInputContent();
        if (StringUtils.isNotEmpty(inputContent)) {
            try {
                JSONArray array = JSON.parseObject(inputContent).getJSONArray("value");
                Set<String> fields = array.stream().map(s -> ((JSONObject) s).getString("fieldName")).map(f -> {
                    if (f.endsWith("_enddate")) {
                        return f.replace("_enddate", "");
                    } else if (f.endsWith("_startdate")) {
                        return f.replace("_startdate", "");
                    } else {
                        return f;
                    }
                }).collect(Collectors.toSet());
                List<Map<String, Object>> items = (List<Map<String, Object>>) ((Map) target.get("entitymeta")).get("Items");
                Set<String> itemKeys = items.stream().map(m -> m.get("Key").toString()).collect(Collectors.toSet());
                boolean all = itemKeys.containsAll(fields);
                if (!all) {
                    metadata.addError(getErrorInfo(ap.getId(), "InputContent", "录入内容中的一些字段可能被删除,请检查"));
                }
            } catch (Exception e) {
                metadata.addError(getErrorInfo(ap.getId(), "InputContent", "数据格式不合法"));
            }
        }
    }

    /**
     * Finds a top-level single-select reference field by key in a designer map: items whose parent
     * is a NoCodeEntryEntity are excluded, the type must be NoCodeRefBillField or
     * NoCodeMulRefBillField, and Multi must be absent or the string "0".
     */
    private static Optional<Map<String, Object>> getRefEntityItem(Map<String, Object> content, String field) {
        Map<String, Object> entityMeta = (Map<String, Object>) content.get("entitymeta");
        List<Map<String, Object>> items = (List<Map<String, Object>>) entityMeta.get("Items");
        Set<Object> tables = items.stream()
                .filter(i -> i.get("_Type_").equals("NoCodeEntryEntity"))
                .map(i -> i.get("Id"))
                .collect(Collectors.toSet());
        return items.stream()
                .filter(i -> !i.containsKey("ParentId") || !tables.contains(i.get("ParentId")))
                .filter(i -> i.get("_Type_").equals("NoCodeRefBillField") || i.get("_Type_").equals("NoCodeMulRefBillField"))
                .filter(i -> i.getOrDefault("Multi", "0").equals("0"))
                .filter(i -> i.get("Key").equals(field))
                .findFirst();
    }

    /**
     * The prefix must be non-blank and letters A to Z only, so "SO" passes and "SO1" fails; the
     * random digit count must be 4 to 10 inclusive. Errors are keyed by the bill-number field's
     * key, so that field must exist whenever a setting is stored.
     */
    private void checkRequiredProperty_BillNoField(AbstractMetadata metadata, NoCodeBillNoField billNoField) {
        FormAp rootAp = ((FormMetadata) metadata).getRootAp();
        if(rootAp instanceof NoCodeBillFormAp){
            String billNoSetting = ((NoCodeBillFormAp)rootAp).getBillNoSetting();
            if (StringUtils.isEmpty(billNoSetting)) {
                return;
            }
            Map<String, Object> billNoSettingMap = SerializationUtils.fromJsonString(billNoSetting, Map.class);
            String billNoPrefix = (String) billNoSettingMap.get("billNoPrefix");
            int billNoRandomNum = (Integer) billNoSettingMap.get("billNoRandomNum");
            if (StringUtils.isBlank(billNoPrefix)) {
                metadata.addError(this.getErrorInfo(billNoField.getKey(), "BillNoPrefix", ResManager.loadKDString("编号前缀不能为空", "SysFieldHandler_billNo_Prefix", "BOS_NOCODE")));
            } else if (!billNoPrefix.matches("^[a-zA-Z]+$")) {
                metadata.addError(this.getErrorInfo(billNoField.getKey(), "BillNoPrefix", ResManager.loadKDString("编号前缀只能输入字母", "SysFieldHandler_billNo_Prefix_1", "BOS_NOCODE")));
            }

            if (billNoRandomNum < 4 || billNoRandomNum > 10) {
                metadata.addError(this.getErrorInfo(billNoField.getKey(), "BillNoRandomNum", ResManager.loadKDString("编号随机数不在4到10的范围内", "SysFieldHandler_billNo_RandomNum", "BOS_NOCODE")));
            }
        }
    }

    /**
     * Runs the entity id, display, default value and range checks in that order; in fix-up mode
     * none of them run.
     */
    private void checkRequiredProperty_RefBillField(AbstractMetadata metadata, INoCodeRefBillField refBillField, boolean onlyFixupContent) {

        if (onlyFixupContent) {
            return;
        }
        this.checkRequiredProperty_RefBillField_BillEntityIdEx(metadata, refBillField);
        this.checkRequiredProperty_RefBillField_PropDisplay(metadata, refBillField);
        this.checkRequiredProperty_RefBillField_DefaultValue(metadata, refBillField);
        this.checkRequiredProperty_RefBillField_DataRange(metadata, refBillField);
    }

    /**
     * Multi-select reference fields need both ends of their data range; single references are not
     * checked here.
     */
    private void checkRequiredProperty_RefBillField_DataRange(AbstractMetadata metadata, INoCodeRefBillField refBillField) {

        if (!(refBillField instanceof NoCodeMulRefBillField)) {
            return;
        }
        NoCodeMulRefBillField mulRefBillField = (NoCodeMulRefBillField) refBillField;
        NoCodeDataRangeField dataRange = mulRefBillField.getDataRange();
        if (isRangeUnset(dataRange)) {
            String errorMsg = ResManager.loadKDString("不能为空", "NoCodeRefBillField_BillEntityId_Is_Null", "nocode_system");
            String fieldId = refBillField.getId();
            // For table display ("2") the error is attached to the reference table's id instead of
            // the field's.
            if ("2".equals(mulRefBillField.getShowType())) {
                fieldId = mulRefBillField.getRefTableId();
            }
            metadata.addError(this.getErrorInfo(fieldId, "DataRange", errorMsg));
        }
    }

    /**
     * Both entity ids must be set. Otherwise the referenced entity, mapped to its real id by
     * NcEntityTypeUtil, must still exist and the user must hold view permission on it; table-style
     * multi references stop after the null check.
     */
    private void checkRequiredProperty_RefBillField_BillEntityIdEx(AbstractMetadata metadata, INoCodeRefBillField refBillField) {

        String fieldId = refBillField.getId();
        if (Objects.isNull(refBillField.getBillEntityId()) || Objects.isNull(refBillField.getBillEntityIdEx())) {
            String errorMsg = ResManager.loadKDString("不能为空", "NoCodeRefBillField_BillEntityId_Is_Null", "nocode_system");
            metadata.addError(this.getErrorInfo(fieldId, "BillEntityIdEx", errorMsg));
        } else {
            String refid = refBillField.getBillEntityId();
            if (refBillField instanceof NoCodeMulRefBillField) {
                NoCodeMulRefBillField mulRefBillField = (NoCodeMulRefBillField) refBillField;
                if ("2".equals(mulRefBillField.getShowType())) {
                    return;
                }
            }
            refid = NcEntityTypeUtil.getRealBillEntityId(refid);
            AbstractMetadata refMeta = MetadataDao.readMeta(refid, MetaCategory.Entity);
            if (refMeta == null) {
                String errorMsg = ResManager.loadKDString("已被删除", "NoCodeRefBillField_BillEntityId_Is_InValid", "nocode_system");
                metadata.addError(this.getErrorInfo(fieldId, "BillEntityIdEx", errorMsg));
                return;
            }
            boolean check = NoCodePermHelper.checkFuncPermInNoCode(FuncPermItemEnum.view, refid);
            if (!check) {
                String errorMsg = ResManager.loadKDString("权限不足", "NoCodeRefBillField_BillEntityId_Is_UnPermited", "nocode_system");
                metadata.addError(this.getErrorInfo(fieldId, "BillEntityIdEx", errorMsg));
            }
        }
    }

    /**
     * Checks the default-value count first, then that the range is set.
     */
    private void checkRequiredProperty_SelectedItemField(AbstractMetadata metadata, NoCodeSelectItemField selectItemField) {

        this.checkRequiredProperty_SelectedItemField_DefaultValue(metadata, selectItemField);
        this.checkRequiredProperty_SelectedItemField_DataRange(metadata, selectItemField);
    }

    private void checkRequiredProperty_SelectedItemField_DataRange(AbstractMetadata metadata, NoCodeSelectItemField selectItemField) {

        NoCodeDataRangeField dataRange = selectItemField.getDataRange();
        if (isRangeUnset(dataRange)) {
            String errorMsg = ResManager.loadKDString("不能为空", "NoCodeRefBillField_BillEntityId_Is_Null", "nocode_system");
            metadata.addError(this.getErrorInfo(selectItemField.getId(), "DataRange", errorMsg));
        }
    }

    /**
     * Reports an empty custom option list, keyed by the field key rather than its id.
     */
    private void checkRequiredProperty_SelectedItemField_CustomContent(AbstractMetadata metadata, NoCodeSelectItemField selectItemField) {

        String fieldKey = selectItemField.getKey();
        String name = selectItemField.getName() == null ? fieldKey : selectItemField.getName().getLocaleValue();
        List<SelectItem> customContent = selectItemField.getCustomContent().getOps();
        if (CollectionUtils.isEmpty(customContent)) {
            String errorMsg = String.format(ResManager.loadKDString("“%s”中的属性“自定义选项”不能为空", "NoCodeSelectItemField_CustomContent_Is_Empty", "nocode_system"), name);
            metadata.addError(this.getErrorInfo(fieldKey, "CustomContent", errorMsg));
        }
    }

    /**
     * Same rule as for multi references: a fixed default (valueType 0) on a select field whose
     * type is not 0 must hold between min and max comma-separated values, with the same counting
     * as above.
     */
    private void checkRequiredProperty_SelectedItemField_DefaultValue(AbstractMetadata metadata, NoCodeSelectItemField selectItemField) {

        String fieldId = selectItemField.getId();
        String noCodeDefValue = selectItemField.getNoCodeDefValue();
        int multi = selectItemField.getSelectItemType();
        if (StringUtils.isBlank(noCodeDefValue) || multi == 0) {
            return;
        }
        Map<String, Object> valueMap = SerializationUtils.fromJsonString(noCodeDefValue, Map.class);
        Integer valueType = (Integer) valueMap.get("valueType");
        if (Objects.isNull(valueType) || valueType != 0) {
            return;
        }
        String value = (String) valueMap.get("value");
        NoCodeDataRangeField dataRange = selectItemField.getDataRange();
        // A missing range is reported by the data-range check.
        if (StringUtils.isBlank(value) || isRangeUnset(dataRange)) {
            return;
        }
        int minCount = Integer.parseInt(dataRange.getMin());
        int maxCount = Integer.parseInt(dataRange.getMax());
        int count = value.split(",").length;
        if (count < minCount || count > maxCount) {
            String errorMsg = String.format(ResManager.loadKDString("选择数量不能小于%1$s，不能大于%2$s", "NoCode_DefValue_Count_Out_Of_Range", "nocode_system"), minCount, maxCount);
            metadata.addError(this.getErrorInfo(fieldId, "NoCodeDefValue", errorMsg));
        }
    }

    /**
     * A data range without a min or a max is unset: the range checks report it, and the default-value
     * count checks skip it.
     */
    private static boolean isRangeUnset(NoCodeDataRangeField dataRange) {
        return Objects.isNull(dataRange) || StringUtils.isEmpty(dataRange.getMin()) || StringUtils.isEmpty(dataRange.getMax());
    }

    /**
     * Every property error built here is level 2 with type "error", so saveDesignMetadata treats
     * it as blocking.
     */
    private ErrorInfo getErrorInfo(String itemId, String propertyName, String errorMsg) {

        ErrorInfo info = new ErrorInfo();
        info.setItemId(itemId);
        info.setPropertyName(propertyName);
        info.setType("error");
        info.setLevel(2);
        info.setError(errorMsg);
        return info;
    }

    /**
     * Renumbers the raw designer items' Index by list order within each parent. Called with a null
     * parentId it numbers all top-level items 0, 1, 2 and then renumbers the children of every
     * parent that has any; for example top items A and B with C and D under A get 0, 1 and 0, 1. A
     * parent is renumbered once per child, with the same result each time, and parent ids match
     * ignoring case.
     */
    private void fixupFormMetaItemsIndex(List<Map<String, Object>> items, String parentId) {
        if (StringUtils.isBlank(parentId)) {
            List<Map<String, Object>> tops = items.stream().filter(i -> StringUtils.isBlank((String) i.get("ParentId"))).collect(Collectors.toList());
            int idx = 0;
            for (Map<String, Object> top : tops) {
                top.put("Index", idx++);
            }
            List<Map<String, Object>> hasParents = items.stream().filter(i -> StringUtils.isNotBlank((String) i.get("ParentId"))).collect(Collectors.toList());
            for (Map<String, Object> hasParent : hasParents) {
                String pId = (String) hasParent.get("ParentId");
                this.fixupFormMetaItemsIndex(items, pId);
            }
        } else {
            List<Map<String, Object>> childs = items.stream().filter(i -> parentId.equalsIgnoreCase((String) i.get("ParentId"))).collect(Collectors.toList());
            int idx = 0;
            for (Map<String, Object> child : childs) {
                child.put("Index", idx++);
            }
        }
    }

    /**
     * Returns false at the first hyperlink whose URL fails UrlUtil.checkUrl, after adding one
     * level-2 error naming it; links after that one are not checked.
     */
    private boolean checkUrl(FormMetadata metadata) {

        for (ControlAp<?> item : metadata.getItems()) {
            if (item instanceof HyperlinkAp) {
                String url = ((HyperlinkAp) item).getLinkUrl();

                if (!UrlUtil.checkUrl(url)) {

                    ErrorInfo info = new ErrorInfo();
                    info.setItemId(item.getId());
                    info.setPropertyName("LinkUrl");
                    info.setType("formmeta");
                    info.setLevel(2);
                    String name = item.getName() == null ? item.getKey() : item.getName().getLocaleValue();
                    info.setError(String.format(ResManager.loadKDString("超链接:%s 的链接地址格式不合法，请重新输入",
                            "DesignerData_78", "bos-designer-plugin"), name));
                    metadata.addError(info);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A null or blank form name is a level-2 error, recorded on the entity metadata under the
     * property Name.
     */
    private void checkFormName(FormMetadata metadata) {
        LocaleString name = metadata.getName();
        if (null == name || StringUtils.isBlank(name.getLocaleValue())) {
            addBuildError(2, "Name", "页面名称不能为空", metadata.getEntityMetadata());
        }
    }

    /**
     * When the bill entity's main table is sharded, fields stored in a sharding or indexed column
     * may not be removed, re-keyed or moved to another column. The first violation adds one
     * level-2 error and ends the check; without a main table or an enabled config nothing is
     * checked.
     */
    private void checkInShardingOrIndicesField(EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata) {
        String mainTableName = "";
        List<Entity<?, ?>> entitys = entityMetadata.getEntitys();
        for (Entity<?, ?> entity : entitys) {
            if (entity instanceof BillEntity) {
                mainTableName = entity.getTableName();
                break;
            }
        }
        if (StringUtils.isEmpty(mainTableName)) {
            return;
        }

        ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(mainTableName);

        if (config == null || !config.isEnabled()) {
            return;
        }
        // walk up child-table configs to the root config
        while (config instanceof ChildrenTableConfig) {
            config = ((ChildrenTableConfig) config).getParent();
        }

        Set<String> shardingSet = new HashSet<>(6);
        shardingSet.addAll(Arrays.asList(config.getShardingFields()));
        shardingSet.addAll(config.getOptions().getIndexNameSet());

        Set<String> keySet = new HashSet<>(shardingSet.size());
        // Protected keys are found on the old entity by column name, so the rule protects what is
        // already stored.
        List<EntityItem<?>> items = oldEntityMetadata.getItems();
        items.forEach((item) -> {
            if (item instanceof Field) {
                String fieldName = ((Field) item).getFieldName();
                if (shardingSet.contains(fieldName)) {
                    keySet.add(item.getKey());
                }
            }
        });
        Iterator<String> it = keySet.iterator();
        while (it.hasNext()) {
            String key = it.next();
            Field<?> fieldByKey = entityMetadata.getFieldByKey(key);
            // A protected key missing from the new entity is reported as changed or deleted.
            if (fieldByKey == null) {
                addBuildError(2, "FieldKey", ResManager.loadKDString("{0}做为分片属性或分片快速索引，标识不能修改和删除", "DesignerData_56", "bos-designer-plugin", key), entityMetadata);
                return;
            }
        }

        Iterator<String> it1 = keySet.iterator();
        while (it1.hasNext()) {
            String key = it1.next();
            Field<?> oldFieldByKey = oldEntityMetadata.getFieldByKey(key);
            String oldId = oldFieldByKey.getId();
            String fieldName = oldFieldByKey.getFieldName();

            // The old field's id must still carry the same key, and that field must keep the same
            // column name.
            EntityItem<?> itemById = entityMetadata.getItemById(oldId);
            String newFieldKey = itemById == null ? null : itemById.getKey();
            if (!key.equals(newFieldKey)) {
                addBuildError(2, "FieldKey", ResManager.loadKDString("{0}做为分片属性或分片快速索引，标识不能修改", "DesignerData_57", "bos-designer-plugin", key), entityMetadata);
                return;
            }
            Field<?> fieldByKey = entityMetadata.getFieldByKey(newFieldKey);
            if (!fieldName.equals(fieldByKey.getFieldName())) {
                addBuildError(2, "FieldKey", ResManager.loadKDString("{0}做为分片属性或分片快速索引，字段名不能修改", "DesignerData_58", "bos-designer-plugin", key), entityMetadata);
                return;
            }
        }

    }

    /**
     * 元数据类型枚举
     */
    enum MetaType {
        /**
         * 表单
         */
        Form(1),
        /**
         * 列表
         */
        List(2),
        /**
         * 移动表单
         */
        MobForm(3),
        /**
         * 移动列表
         */
        MobList(4);

        /**
         * Numeric code of each kind; checkNumberConstraint uses the kind to decide whether date
         * and time range sub-keys are checked.
         */
        private short nCode;

        MetaType(int index) {
            this.nCode = (short)index;
        }

        public short getValue() {
            return this.nCode;
        }
    }

    /**
     * 表名命名约束检查：表名不能以"_u"结尾
     */
    private void checkControlStrategyConstraint(EntityMetadata entityMetadata){
        // Only multi-basedata fields and entities have their table names tested; other fields are
        // skipped. The test trims and ignores case, so "t_x_U " is rejected.
        List<EntityItem<?>> entityItems = entityMetadata.getItems();
        for(EntityItem<?> item : entityItems) {
            String tableName = null;
            if(item instanceof Field) {
                if(item instanceof MulBasedataField) {
                    tableName = ((MulBasedataField) item).getTableName();
                }
            } else if(item instanceof Entity) {
                tableName = ((Entity<?, ?>) item).getTableName();
            }
            if(tableName == null) {
                continue;
            }
            if(StringUtils.isNotBlank(tableName) && StringUtils.endsWithIgnoreCase(tableName.trim(),"_u")) {
                String msg = ResManager.loadKDString("由于管控策略限制表名 %s 不能以 _u 结尾","DesignerData_46", "bos-designer-plugin");
                msg = String.format(msg, tableName);
                addBuildError(2, "TableName", msg, entityMetadata);
            }
        }
    }

    /**
     * 标识/表名不能以数字开头约束检查
     * @param formMeta
     * @param entityMeta
     * @param type 元数据类型描述（如列表、移动表单等）
     * @param metaType
     */
    private void checkNumberConstraint(FormMetadata formMeta, EntityMetadata entityMeta, LocaleString type,MetaType metaType){
        //主页面
        if(null == formMeta) {
            return;
        }
        // The current ISV id decides below whether a digit-leading control key is an error or only
        // a warning.
        String isv = ISVService.getISVInfo().getId();
        List<ControlAp<?>> controlAps = formMeta.getItems();
        BillFormAp billFormAp = null;
        for (ControlAp<?> controlAp : controlAps) {
            if (controlAp instanceof BillFormAp) {
                billFormAp = (BillFormAp)controlAp;
            }
            String fieldKey = controlAp.getKey();
            // Form, bill, list and mobile root controls are skipped; the last bill root seen
            // supplies the list and mobile metadata checked recursively at the end.
            if(judgeControlApType(controlAp)){
                continue;
            }
            if(!startWithNumber(fieldKey)){
                continue;
            }
            // A digit-leading key is a level-2 error unless the ISV id also starts with a digit
            // and the key starts with that ISV id, ignoring case, which only warns at level 1. For
            // example ISV "1abc" with key "1abcfield" warns, while key "2x" fails.
            if(!startWithNumber(isv) || !StringUtils.startsWithIgnoreCase(fieldKey, isv)){
                //控件:%s 标识:%s 的标识:%s 不能以[0-9]数字开头
                String tpl = ResManager.loadKDString("控件:%s 标识:%s 的标识:%s 不能以[0-9]数字开头","DesignerData_42","bos-designer-plugin");
                String msg = type.getLocaleValue() + String.format(tpl,controlAp.getName(),controlAp.getKey(),fieldKey);
                addBuildError(2, "FieldKey", msg, entityMeta);
            }
            else{
                String tpl = ResManager.loadKDString("控件:%s 的标识:%s 以[0-9]数字开头可能会造成 oql，algo 取数异常，请留意","DesignerData_47","bos-designer-plugin");
                String msg = type.getLocaleValue() + String.format(tpl,controlAp.getName(),controlAp.getKey(),fieldKey);
                addBuildError(1, "FieldKey", msg, entityMeta);
            }
        }

        //实体
        if(null == entityMeta) {
            return;
        }
        // Entity items are checked on every call, recursive ones included, each time with that
        // call's type label in front of the message.
        List<EntityItem<?>> entityItems = entityMeta.getItems();
        for (EntityItem<?> item : entityItems) {
            StringBuilder msgList = new StringBuilder();
            if (item instanceof Field) {
                String field = ((Field<?>) item).getFieldName();
                if(startWithNumber(field)){
                    // 实体:%s 标识:%s 的字段名:%s 不能以[0-9]数字开头
                    String tpl = ResManager.loadKDString("实体:%s 标识:%s 的字段名:%s 不能以[0-9]数字开头","DesignerData_43","bos-designer-plugin");
                    //getName可能为空
                    LocaleString nameLocale = item.getName();
                    String name = nameLocale == null ? "" : nameLocale.getLocaleValue();
                    String msg = type.getLocaleValue() + String.format(tpl, name, item.getKey(), field);
                    msgList.append(msg).append("，");
                }
                // Start and end sub-keys and sub-columns of date and time ranges are checked only
                // for the main form kind.
                if (item instanceof DateRangeField && metaType == MetaType.Form) {
                    // 日期范围:%s 的标识:%s 不能以[0-9]数字开头
                    DateRangeField field1 = (DateRangeField) item;
                    LocaleString nameLocale = item.getName();
                    String name = nameLocale == null ? "" : nameLocale.getLocaleValue();
                    if(startWithNumber(field1.getStartDateFieldKey())) {
                        String msg = type.getLocaleValue() + String.format(ResManager.loadKDString("“日期范围”:“%s”的“开始标识”:%s不能以[0-9]数字开头",
                                "DesignerData_48", "bos-metadata"), name, field1.getStartDateFieldKey());
                        msgList.append(msg).append("，");
                    }
                    //日期范围:%s 的实体字段:%s 不能以[0-9]数字开头
                    if(startWithNumber(field1.getStartDateFieldName())) {
                        String msg = type.getLocaleValue() + String.format(ResManager.loadKDString("“日期范围”:“%s”的“开始字段名”:%s不能以[0-9]数字开头",
                                "DesignerData_49", "bos-metadata"), name, field1.getStartDateFieldName());
                        msgList.append(msg).append("，");
                    }
                    //日期范围:%s 的标识:%s 不能以[0-9]数字开头
                    if(startWithNumber(field1.getEndDateFieldKey())) {
                        String msg = type.getLocaleValue() + String.format(ResManager.loadKDString("“日期范围”:“%s”的“结束标识”:%s不能以[0-9]数字开头",
                                "DesignerData_50", "bos-metadata"), name, field1.getEndDateFieldKey());
                        msgList.append(msg).append("，");
                    }
                    //日期范围:%s 的实体字段:%s 不能以[0-9]数字开头
                    if(startWithNumber(field1.getEndDateFieldName())) {
                        String msg = type.getLocaleValue() + String.format(ResManager.loadKDString("“日期范围”:“%s”的“结束字段名”:%s不能以[0-9]数字开头",
                                "DesignerData_51", "bos-metadata"), name, field1.getEndDateFieldName());
                        msgList.append(msg).append("，");
                    }
                }
                if (item instanceof TimeRangeField && metaType == MetaType.Form) {
                    // 时间范围:%s 的标识:%s 不能以[0-9]数字开头
                    TimeRangeField field1 = (TimeRangeField) item;
                    LocaleString nameLocale = item.getName();
                    String name = nameLocale == null ? "" : nameLocale.getLocaleValue();
                    if(startWithNumber(field1.getStartDateFieldKey())) {
                        String msg = type.getLocaleValue() + String.format(ResManager.loadKDString("“时间范围”:“%s”的“开始标识”:%s不能以[0-9]数字开头",
                                "DesignerData_52", "bos-metadata"), name, field1.getStartDateFieldKey());
                        msgList.append(msg).append("，");
                    }
                    //时间范围:%s 的实体字段:%s 不能以[0-9]数字开头
                    if(startWithNumber(field1.getStartDateFieldName())) {
                        String msg = type.getLocaleValue() + String.format(ResManager.loadKDString("“时间范围”:“%s”的“开始字段名”:%s不能以[0-9]数字开头",
                                "DesignerData_53", "bos-metadata"), name, field1.getStartDateFieldName());
                        msgList.append(msg).append("，");
                    }
                    //时间范围:%s 的标识:%s 不能以[0-9]数字开头
                    if(startWithNumber(field1.getEndDateFieldKey())) {
                        String msg = type.getLocaleValue() + String.format(ResManager.loadKDString("“时间范围”:“%s”的“结束标识”:%s不能以[0-9]数字开头",
                                "DesignerData_54", "bos-metadata"), name, field1.getEndDateFieldKey());
                        msgList.append(msg).append("，");
                    }
                    //时间范围:%s 的实体字段:%s 不能以[0-9]数字开头
                    if(startWithNumber(field1.getEndDateFieldName())) {
                        String msg = type.getLocaleValue() + String.format(ResManager.loadKDString("“时间范围”:“%s”的“结束字段名”:%s不能以[0-9]数字开头",
                                "DesignerData_55", "bos-metadata"), name, field1.getEndDateFieldName());
                        msgList.append(msg).append("，");
                    }
                }
                if (item instanceof MulBasedataField) {
                    String tableName = ((MulBasedataField) item).getTableName();
                    if(startWithNumber(tableName)){
                        //多选基础资料:%s 标识:%s 的表名:%s 不能以[0-9]数字开头
                        String tpl = ResManager.loadKDString("“多选基础资料”:“%s”标识:%s的表名:%s 不能以[0-9]数字开头",
                                "DesignerData_44", "bos-designer-plugin");
                        //getName可能为空
                        LocaleString nameLocale = item.getName();
                        String name = nameLocale == null ? "" : nameLocale.getLocaleValue();
                        String msg = type.getLocaleValue() + String.format(tpl, name, item.getKey(), tableName);
                        msgList.append(msg).append("，");
                    }
                }
            }
            if (item instanceof Entity) {
                //实体:%s 标识:%s 的表名:%s 不能以[0-9]数字开头
                String tableName = ((Entity<?, ?>) item).getTableName();
                if(startWithNumber(tableName)){
                    String tpl = ResManager.loadKDString("实体:%s 标识:%s 的表名:%s 不能以[0-9]数字开头","DesignerData_45","bos-designer-plugin");
                    //getName可能为空
                    LocaleString nameLocale = item.getName();
                    String name = nameLocale == null ? "" : nameLocale.getLocaleValue();
                    String msg = type.getLocaleValue() + String.format(tpl, name, item.getKey(), tableName);
                    msgList.append(msg).append("，");
                }
            }
            // All problems for one item become a single level-2 message, with the final separator
            // turned into a full stop.
            if (msgList == null || msgList.length() == 0) continue;
            if (msgList.charAt(msgList.length() - 1) == '，') {
                msgList.setCharAt(msgList.length() - 1, '。');
            }
            addBuildError(2, "FieldKey", msgList.toString(), entityMeta);
        }

        // The bill root's list, mobile form and mobile list metadata are checked the same way; a
        // null one returns at once.
        FormMetadata listMeta = null == billFormAp? null : billFormAp.getListMeta();
        checkNumberConstraint(listMeta,entityMeta,ResManager.getLocaleString("列表","MetaIsvCheck_1","bos-designer-plugin"),MetaType.List);
        FormMetadata mobMeta = null == billFormAp? null : billFormAp.getMobMeta();
        checkNumberConstraint(mobMeta,entityMeta,ResManager.getLocaleString("移动表单","MetaIsvCheck_2","bos-designer-plugin"),MetaType.MobForm);
        FormMetadata mobListMeta = null == billFormAp? null : billFormAp.getMobListMeta();
        checkNumberConstraint(mobListMeta,entityMeta,ResManager.getLocaleString("移动列表","MetaIsvCheck_3","bos-designer-plugin"),MetaType.MobList);
    }

    /**
     * Root controls of forms, bills, lists and mobile pages, whose keys are exempt from the digit
     * rule.
     */
    private boolean judgeControlApType(ControlAp<?> controlAp) {
        return controlAp instanceof FormAp || controlAp instanceof BillFormAp || controlAp instanceof BillListAp||
                controlAp instanceof MobileFormAp || controlAp instanceof MobileListAp;
    }

    /**
     * The '_mob' suffix check runs unless the system property set ignoreCheckNumber.
     */
    private boolean isCheckNumber() {
        return !ignoreCheckNumber;
    }

    /**
     * A root key ending in "_mob", ignoring case, is rejected with one level-2 error, for example
     * "order_MOB"; the error carries the form id and the property Key.
     */
    private boolean checkNumber(FormMetadata metadata) {
        String key = metadata.getRootAp().getKey();
        if (key.toLowerCase(Locale.ENGLISH).endsWith("_mob") && isCheckNumber()) {
            ErrorInfo info = new ErrorInfo();
            info.setItemId(metadata.getId());
            info.setPropertyName("Key");
            info.setType("formmeta");
            info.setLevel(2);
            info.setError(ResManager.loadKDString("表单标识不能用'_mob'做为后缀", "DesignerData_39", "bos-designer-plugin"));
            metadata.addError(info);
            return false;
        }
        return true;
    }

    /**
     * 异步清除元数据生成的子运行时对象缓存
     * @param formMeta
     */
    private void clearSubRuntimeMeta(AbstractMetadata formMeta){
        List<String> formIds = new ArrayList<>();
        // An extension (devType "2") clears the master form's sub-runtime caches and, on this
        // thread, its own extension cache; any other form clears its own id.
        if("2".equals(formMeta.getDevType())) {//同时清除主元数据
            formIds.add(formMeta.getMasterId());
            if(StringUtils.isNotBlank(formMeta.getId())){
                MetadataDao.clearExtendCache(Collections.singletonList(formMeta.getId()));
            }
        }else {
            formIds.add(formMeta.getId());
        }
        // The current request context is captured here and installed on the pool thread by the
        // runnable before any clearing.
        es.execute(new ClearSubRuntimeMetaRunnable(RequestContext.get(),formIds));
    }

    /**
     * The converter comes from getMetadataConverter, so modelType must not be null.
     */
    public AbstractMetadata convertTo(Map<String, Object> content, String modelType) {
        return this.getMetadataConverter(modelType).convertTo(content);
    }

    /**
     * Serializes with inherit flags written and default values left out, using the given language
     * for localized texts.
     */
    public Map<String, Object> serializeToMap(AbstractMetadata metadata, String modelType, String localeId) {
        MetadataSerializer serializer = new MetadataSerializer(modelType);
        DomainModelBinder binder = (DomainModelBinder) serializer.getBinder();
        binder.setLCId(localeId);
        binder.setWriteInheritFlag(true);
        binder.setSerializeDefaultValue(false);
        return serializer.serializeToMap(metadata);
    }

    /**
     * Each field or entry control must match an entity item by its own id or by the field or entry
     * id it binds. Report lists, flat fields, fields with a blank field id and all other control
     * kinds are skipped, and only the first unmatched control is reported.
     */
    protected void checkEntityId (AbstractMetadata metadata) {
        if (metadata instanceof FormMetadata) {
            EntityMetadata entityMetadata = ((FormMetadata)metadata).getEntityMetadata();
            List<EntityItem<?>> entityItems = entityMetadata.getItems();
            List<String> entityIdList = entityItems.stream().map(item -> item.getId()).collect(Collectors.toList());
            List<ControlAp<?>> aps = ((FormMetadata)metadata).getItems();
            for (ControlAp<?> ap : aps) {
                boolean entityExist = false;
                if (ap instanceof ReportListAp || ap instanceof FlatFieldAp) {
                    continue;
                } else if (ap instanceof FieldAp) {
                    if (StringUtils.isBlank(((FieldAp)ap).getFieldId())) {
                        continue;
                    }
                    if (entityIdList.contains(ap.getId()) || entityIdList.contains(((FieldAp)ap).getFieldId())) {
                        entityExist = true;
                    }
                } else if (ap instanceof EntryAp) {
                    if (entityIdList.contains(ap.getId()) || entityIdList.contains(((EntryAp)ap).getEntryId())) {
                        entityExist = true;
                    }
                } else {
                    continue;
                }
                if (!entityExist) {
                    addBuildError(2, "FieldKey", ResManager.loadKDString("实体名为 ","DesignerData_6", "bos-designer-plugin")
                            + ap.getName().toString() + ResManager.loadKDString(" 对应的ID：","DesignerData_7", "bos-designer-plugin")
                            + ap.getId() + ResManager.loadKDString("不存在","DesignerData_8", "bos-designer-plugin"), entityMetadata);
                    return;
                }
            }
        }
    }

    /**
     * 检查是否修改【加密存储】属性
     * <说明>
     * 如果已经有数据,不允许修改加密存储属性。
     * 可通过-Didecheck.encryptfieldchange=false配置跳过
     * <参数>
     * entityMetadata : 正在保存的实体元数据
     * oldEntityMetadata : 原实体元数据
     */
    private void checkEncryptField(EntityMetadata entityMetadata, final EntityMetadata oldEntityMetadata){
        // 按配置跳过校验
        String checkRule= System.getProperty("idecheck.encryptfieldchange","true");
        if(StringUtils.equals("false", checkRule)){
            return;
        }
        if(entityMetadata == null)
            return;
        // Without a database route and a root table name nothing is stored yet, so no field is
        // checked.
        if(StringUtils.isBlank(entityMetadata.getDBRouteKey()) && StringUtils.isBlank(entityMetadata.getRootEntity().getTableName()))
            return;
        for(Entity<?,?> entity : entityMetadata.getEntitys()){
            //校验该表的表单字段
            checkEncryptFieldInEntry(entity,entityMetadata,oldEntityMetadata);
        }
    }
    /**
     * Collects this entity's fields whose encrypt flag changed; if the table exists and holds at
     * least one row, each such field that already has a column gets a level-2 error.
     */
    private void checkEncryptFieldInEntry(Entity<?,?> entity, EntityMetadata entityMetadata, final EntityMetadata oldEntityMetadata){

        String dbrouteKey = entityMetadata.getDBRouteKey();

        List<Field<?>> cols = new ArrayList<Field<?>>(16);

        for(EntityItem<?> item : entity.getItems()){
            checkEncryptFieldSingle(oldEntityMetadata, cols, item);
        }
        if(cols.isEmpty())
            return;

        //获取表结构
        DbMetadataTable table = AlterTableUtil.getTableSchema(dbrouteKey, entity.getTableName(), false);

        if (table == null || table.getColumns().isEmpty())
            return;//无表，为新字段

        //执行校验
        String sql = String.format("select top 1 %s from %s ;", table.getColumns().get(0).getName(),entity.getTableName());

        // Reading one row of the first column is enough to know whether the table holds data.
        boolean existData = DB.query(new DBRoute(dbrouteKey), sql, null, new ResultSetHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws SQLException {
                if(rs.next()) {
                    return true;
                }
                return false;
            }
        });

        if(!existData) {
            return;
        }

        for(Field<?> field : cols){
            //检查加密存储属性
            handleEncryptErrMsg(entityMetadata, table, field);
        }
    }

    private void handleEncryptErrMsg(final EntityMetadata entityMetadata, final DbMetadataTable table, final Field<?> field) {
        DbMetadataColumn value = null;
        // A field without a column in the table is new and may change its encrypt flag freely.
        boolean existedColumn = table.getColumns().TryGetValue(field.getFieldName(), new RefObject(value));
        if(!existedColumn)
            return; //新添加的字段
        //字段：不允许在数据表已有数据的情况下，修改【加密存储】属性
        String msg = MessageFormat.format(
                ResManager.loadKDString("\"{0}\"字段：不允许在数据表已有数据的情况下，修改【加密存储】属性","DesignerData_73", "bos-designer-plugin"), field.getName().toString());
        this.addBuildError(2, "FieldKey", msg, entityMetadata);
    }

    /**
     * Only fields with a non-blank column name are considered.
     */
    private void checkEncryptFieldSingle(final EntityMetadata oldEntityMetadata, final List<Field<?>> cols, EntityItem<?> item) {
        if (item != null && Field.class.isAssignableFrom(item.getClass())) {
            Field<?> f = (Field<?>) item;
            if (StringUtils.isBlank(f.getFieldName()))
                return;
            //校验是否修改加密属性
            if (this.isFieldEncryptChanged(f, oldEntityMetadata)) {
                cols.add((Field<?>) item);
            }
        }
    }

    /**
     * 字段【加密存储】属性是否修改
     * @param currentField
     * @param oldEntityMetadata
     * @return
     */
    private boolean isFieldEncryptChanged(final Field<?> currentField, final EntityMetadata oldEntityMetadata){
        if(oldEntityMetadata == null){
            return false;
        }
        Field<?> oldfield = oldEntityMetadata.getFieldByKey(currentField.getKey());
        if (oldfield == null){
            return false;
        }
        // True when the old and new encrypt flags differ; a field with no old counterpart by key
        // counts as unchanged.
        return !oldfield.isEncrypt() == currentField.isEncrypt();
    }

    /**
     * key 字段不能以数字开头
     */
    protected boolean startWithNumber(String key)
    {
        // Blank or null keys never count; otherwise the trimmed key's first character is compared
        // with the ten digits.
        if (StringUtils.isBlank(key))
        {
            return false;
        }
        return StringUtils.startsWithAny(key.trim(), NUMBERS);
    }

    /**
     * 处理entity
     * 
     * @param metadata
     * @param oldEntityMetadata
     */
    private void fixupEntry(EntityMetadata metadata, EntityMetadata oldEntityMetadata)
    {
        // Table names are settled for every entity, the root included, and each entry's required
        // flag is then derived from its fields.
        List<Entity<?, ?>> entitys = metadata.getEntitys();
        if (!entitys.isEmpty())
        {
            for (Entity<?, ?> entity : entitys)
            {
                // fix tablename
                genTableName(entity, oldEntityMetadata);
                if (entity instanceof EntryEntity)
                {
                    setEntryMustInput((EntryEntity)entity, metadata);
                }
            }
        }
    }

    /**
     * Replaces the map rather than merging into it; it must be set before save for genTableName
     * and fixupRefBillType to use the caller's names.
     */
    public void setTableNameMap(Map<String, String> tableNameMap)
    {
        this.tableNameMap = tableNameMap;
    }

    /**
     * Read from the system property at class load and refreshed whenever ConfigurationUtil reports
     * a change; only "true", ignoring case, turns the check off.
     */
    private static boolean ignoreCheckNumber = false;

    static
    {
        ignoreCheckNumber = Boolean.parseBoolean(System.getProperty(ignoreCheckNumberProperty));
        // The listener re-reads the system property rather than using newValue.
        ConfigurationUtil.observeChange(ignoreCheckNumberProperty, (key, newValue) -> {
            ignoreCheckNumber = Boolean.parseBoolean(System.getProperty(ignoreCheckNumberProperty));
        });
    }

    /**
     * 保存时名称规则校验
     */
    protected void checkFieldKey(AbstractMetadata metadata)
    {
        // Control keys must be unique across the form, compared case-sensitively; form roots and
        // list columns are skipped. A duplicate is a level-2 error and is not added again, while a
        // key ending in "_id" in any case only warns at level 1.
        if (metadata instanceof FormMetadata)
        {
            FormMetadata formMetadata = (FormMetadata)metadata;
            List<ControlAp<?>> controlAps = formMetadata.getItems();
            Set<String> fieldKeys = new HashSet<>();
            for (ControlAp<?> ap : controlAps)
            {
                if (ap instanceof FormAp || ap instanceof ListColumnAp)
                {
                    continue;
                }
                String fieldKey = ap.getKey();
                if (fieldKeys.contains(fieldKey))
                {
                    this.addBuildError(2, "FieldKey",
                        ap.getKey() + ResManager.loadKDString(" 标识重复", "DesignerData_11", "bos-designer-plugin", new Object[0]),
                        formMetadata.getEntityMetadata());
                    continue;
                }
                if (StringUtils.endsWithIgnoreCase(ap.getKey(), "_id"))
                {
                    this.addBuildError(1, "FieldKey",
                        String.format(ResManager.loadKDString("请注意 %s 以特殊字符“_id”结尾", "DesignerData_40",
                            "bos-designer-plugin", new Object[0]), ap.getKey()),
                        formMetadata.getEntityMetadata());
                }
                fieldKeys.add(ap.getKey());
            }
        }
    }

    /**
     * Reference tables never keep a table name. Otherwise a set name is kept, and a blank one is
     * filled from the old entry with the same id, then from tableNameMap, then with a new "t_nc_"
     * name. Only entries are looked up in the old metadata, so a root entity without a name goes
     * to the map or a new name.
     */
    private void genTableName(Entity<?, ?> entity, EntityMetadata oldEntityMetadata)
    {
        if (entity instanceof NoCodeRefBillTable)
        {
            entity.setTableName(null);
            return;
        }

        if (StringUtils.isNotBlank(entity.getTableName()))
        {
            return;
        }
        String tableName;
        EntryEntity oldEntity = oldEntityMetadata.getEntryById(entity.getId());
        if (oldEntity != null && StringUtils.isNotBlank(oldEntity.getTableName()))
        {
            tableName = oldEntity.getTableName();
        }
        else if (tableNameMap.containsKey(entity.getId()))
        {
            tableName = tableNameMap.get(entity.getId());
        }
        else
        {
            tableName = String.format("%s%s", "t_nc_", FormMetaUtil.genIdUrlFriendly());
        }
        entity.setTableName(tableName);
    }

    /**
     * Removes reference tables whose reference field is gone and multi-reference fields whose
     * reference table is gone, together with their controls matched by key. Keys must be unique in
     * both lists, or toMap throws IllegalStateException.
     */
    private void fixupRefField(FormMetadata formMeta)
    {
        EntityMetadata entityMetadata = formMeta.getEntityMetadata();
        List<EntityItem<?>> items = entityMetadata.getItems();
        Map<String, EntityItem<?>> key2Item =
            items.stream().collect(Collectors.toMap(AbstractElement::getKey, Function.identity()));
        List<ControlAp<?>> controlAps = formMeta.getItems();
        Map<String, ControlAp<?>> key2Ap =
            controlAps.stream().collect(Collectors.toMap(AbstractElement::getKey, Function.identity()));
        // The loop walks the key map, so removing from items during it does not disturb the
        // iteration.
        for (Map.Entry<String, EntityItem<?>> item : key2Item.entrySet())
        {
            EntityItem<?> value = item.getValue();
            // 引用单据无数据，包括实体和控件
            if (value instanceof NoCodeRefBillTable)
            {
                NoCodeRefBillTable refBillTable = (NoCodeRefBillTable)value;
                if (entityMetadata.getItemById(refBillTable.getRefBillId()) == null)
                {
                    items.remove(value);
                    ControlAp<?> ap = key2Ap.get(item.getKey());
                    controlAps.remove(ap);
                }
            }
            // 单据引用字段无数据，包括实体和控件
            if (value instanceof NoCodeMulRefBillField)
            {
                NoCodeMulRefBillField refBillField = (NoCodeMulRefBillField)value;
                if (entityMetadata.getItemById(refBillField.getRefTableId()) == null)
                {
                    items.remove(value);
                    ControlAp<?> ap = key2Ap.get(item.getKey());
                    controlAps.remove(ap);
                }
            }
        }
    }

    /**
     * Links each reference table with its multi-reference field: the field learns the table key,
     * the table learns the field key and the app id, and an inner-to-outer table with source form
     * "1" becomes "2". The item named by getRefBillId must be a NoCodeMulRefBillField or the cast
     * throws.
     */
    private void fixupRefBillType(EntityMetadata entityMetadata, Map<String, String> tableNames)
    {
        List<Entity<?, ?>> entities = entityMetadata.getEntitys();
        for (Entity<?, ?> entity : entities)
        {
            // 获取引用表
            if (entity instanceof NoCodeRefBillTable)
            {
                NoCodeRefBillTable refBillTable = (NoCodeRefBillTable)entity;
                // 兜底处理数据缺失的情况
                if (entityMetadata.getItemById(refBillTable.getRefBillId()) == null)
                {
                    continue;
                }
                NoCodeMulRefBillField refBillField =
                    (NoCodeMulRefBillField)entityMetadata.getItemById(refBillTable.getRefBillId());
                refBillField.setRefTableKey(refBillTable.getKey());
                if (refBillTable.isInner2Outer() && "1".equals(refBillTable.getSourceForm()))
                {
                    refBillTable.setSourceForm("2");
                }
                refBillTable.setRefBillKey(refBillField.getKey());
                refBillTable.setAppId(entityMetadata.getBizappId());
                if (tableNames == null || tableNames.isEmpty())
                {
                    continue;
                }
                // 字段未设置单据实体时同时设置字段和引用表，否则只设置引用表
                String tableName = tableNames.get(refBillTable.getId());
                if (StringUtils.isBlank(tableName))
                {
                    continue;
                }
                if (StringUtils.isBlank(refBillField.getBillEntityId()))
                {
                    String formId = tableName.replace("t_nc_", "");
                    refBillField.setBillEntityId(formId);
                    refBillField.setBillEntityIdEx(formId);
                    refBillTable.setBillEntityIdEx(formId);
                }
                else
                {
                    refBillTable.setBillEntityIdEx(refBillField.getBillEntityId());
                }
                // A blank display list on the field is filled from the table's.
                if (StringUtils.isBlank(refBillField.getPropsDisplay()))
                {
                    refBillField.setPropsDisplay(refBillTable.getPropsDisplay());
                }
            }
        }
    }

    /**
     * The entry is marked required when any field whose parent id equals the entry's id, ignoring
     * case, is must-input; fields of nested sub-entries do not count.
     */
    private void setEntryMustInput(EntryEntity entity, EntityMetadata entityMetadata)
    {
        boolean hasMustInputField = entityMetadata.getItems().stream().anyMatch(f -> entity.getId().equalsIgnoreCase(f.getParentId())
            && f instanceof Field && ((Field)f).isMustInput());
        entity.setEntryMustInput(hasMustInputField);

    }

    /**
     * Fills blank column names: the old field with the same key supplies its name, or a new name
     * is made from "f" and a generated id. Names already set are never changed, and date ranges
     * fill their start and end names separately.
     */
    private void genFieldName(EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata)
    {
        List<EntityItem<?>> entityList = entityMetadata.getItems();
        for (EntityItem<?> field : entityList)
        {
            if (!(field instanceof Field))
            {
                continue;
            }

            if (field instanceof DateRangeField)
            {
                DateRangeField drField = (DateRangeField)field;
                genFieldNameToDateRangeField(drField, oldEntityMetadata);
                continue;
            }

            if (StringUtils.isBlank(((Field)field).getFieldName()))
            {
                Field<?> oldField = oldEntityMetadata.getFieldByKey(field.getKey());
                String fieldName;
                if (oldField != null && StringUtils.isNotBlank(oldField.getFieldName()))
                {
                    fieldName = oldField.getFieldName();
                }
                else
                {
                    fieldName = String.format("%s%s", "f", FormMetaUtil.genIdUrlFriendly());
                }
                ((Field)field).setFieldName(fieldName);
            }
        }
    }

    /**
     * Start and end names are filled independently from the old date range with the same key, else
     * generated; an old field of another type supplies nothing.
     */
    private void genFieldNameToDateRangeField(DateRangeField dateRangeField, EntityMetadata oldEntityMetadata)
    {
        Field<?> oldField = oldEntityMetadata.getFieldByKey(dateRangeField.getKey());
        if (StringUtils.isBlank(dateRangeField.getStartDateFieldName()))
        {
            String fieldNameStart = "";
            if (oldField instanceof DateRangeField)
            {
                DateRangeField oldDateRangeField = (DateRangeField)oldField;
                if (StringUtils.isNotBlank(oldDateRangeField.getStartDateFieldName()))
                {
                    fieldNameStart = oldDateRangeField.getStartDateFieldName();
                }
            }
            if (StringUtils.isBlank(fieldNameStart))
            {
                fieldNameStart = String.format("%s%s", "f", FormMetaUtil.genIdUrlFriendly());
            }
            dateRangeField.setStartDateFieldName(fieldNameStart);
        }
        if (StringUtils.isBlank(dateRangeField.getEndDateFieldName()))
        {
            String fieldNameEnd = "";
            if (oldField instanceof DateRangeField)
            {
                DateRangeField oldDateRangeField = (DateRangeField)oldField;
                if (StringUtils.isNotBlank(oldDateRangeField.getEndDateFieldName()))
                {
                    fieldNameEnd = oldDateRangeField.getEndDateFieldName();
                }
            }
            if (StringUtils.isBlank(fieldNameEnd))
            {
                fieldNameEnd = String.format("%s%s", "f", FormMetaUtil.genIdUrlFriendly());
            }
            dateRangeField.setEndDateFieldName(fieldNameEnd);
        }
    }

    /**
     * 未设置路由且根实体无表名时不检查重复字段名
     * 
     * @param entityMetadata
     */
    private void checkRepeatFieldName(EntityMetadata entityMetadata)
    {
        if (StringUtils.isBlank(entityMetadata.getDBRouteKey())
            && StringUtils.isBlank(entityMetadata.getRootEntity().getTableName()))
        {
            return;
        }
        // Names are compared per entity, case-sensitively, across plain columns and the start,
        // end, longitude, latitude and address sub-columns; reference tables are skipped. The
        // first clash in an entity adds one level-2 error and stops that entity's scan.
        for (Entity<?, ?> entity : entityMetadata.getEntitys())
        {
            if (entity instanceof NoCodeRefBillTable)
            {
                continue;
            }
            Map<String, Object> map = new HashMap<>(16);
            for (EntityItem<?> item : entity.getItems())
            {
                if (item instanceof Field)
                {
                    String key = ((Field)item).getFieldName();
                    // 若已存在key相同的字段
                    if (StringUtils.isNotBlank(key) && map.containsKey(key))
                    {
                        Field<?> field = (Field<?>)map.get(key);
                        addRepeatFieldNameErrMsg(entityMetadata, entity, (Field<?>)item, field);
                        break;
                    }
                    // The item is stored even under a blank name, but blank names are never
                    // compared.
                    map.put(key, item);

                    // 若是日期字段，再检查开始，结束字段
                    if (item instanceof DateRangeField)
                    {
                        DateRangeField rangeField = (DateRangeField)item;
                        String startName = rangeField.getStartDateFieldName();
                        String endName = rangeField.getEndDateFieldName();

                        // 若开始字段已存在key相同的字段
                        if (StringUtils.isNotBlank(startName) && map.containsKey(startName))
                        {
                            Field<?> field = (Field<?>)map.get(startName);
                            String rangeTip = getRepeatFieldMessage(startName, rangeField, true);
                            String existFieldTip = getRepeatFieldMessage(startName, field, false);
                            /* 重复的字段名：（{0}）“{1}”，“{2}” */
                            String errmsg = MessageFormat.format(ResManager.loadKDString("重复的字段名：（{0}）“{1}”，“{2}”",
                                "DesignerData_77", "bos-designer-plugin", new Object[0]), entity.getName().toString(),
                                rangeTip, existFieldTip);
                            addBuildError(2, item.getKey(), errmsg, entityMetadata);
                            break;
                        }
                        // A range whose start and end names are equal clashes with itself at the
                        // end check.
                        map.put(startName, item);

                        // 若结束字段已存在key相同的字段
                        if (StringUtils.isNotBlank(endName) && map.containsKey(endName))
                        {
                            Field<?> field = (Field<?>)map.get(endName);
                            String rangeTip = getRepeatFieldMessage(endName, rangeField, true);
                            String existFieldTip = getRepeatFieldMessage(endName, field, false);
                            /* 重复的字段名：（{0}）“{1}”，“{2}” */
                            String errmsg = MessageFormat.format(ResManager.loadKDString("重复的字段名：（{0}）“{1}”，“{2}”",
                                "DesignerData_77", "bos-designer-plugin", new Object[0]), entity.getName().toString(),
                                rangeTip, existFieldTip);
                            addBuildError(2, item.getKey(), errmsg, entityMetadata);
                            break;
                        }
                        map.put(endName, item);
                    }

                    // 若是时间字段，再检查开始，结束字段
                    if (item instanceof TimeRangeField)
                    {
                        TimeRangeField rangeField = (TimeRangeField)item;
                        String startName = rangeField.getStartDateFieldName();
                        String endName = rangeField.getEndDateFieldName();

                        // 若开始字段已存在key相同的字段
                        if (StringUtils.isNotBlank(startName) && map.containsKey(startName))
                        {
                            Field<?> field = (Field<?>)map.get(startName);
                            String rangeTip = getRepeatFieldMessage(startName, rangeField, true);
                            String existFieldTip = getRepeatFieldMessage(startName, field, false);
                            /* 重复的字段名：（{0}）“{1}”，“{2}” */
                            String errmsg = MessageFormat.format(ResManager.loadKDString("重复的字段名：（{0}）“{1}”，“{2}”",
                                "DesignerData_77", "bos-designer-plugin", new Object[0]), entity.getName().toString(),
                                rangeTip, existFieldTip);
                            addBuildError(2, item.getKey(), errmsg, entityMetadata);
                            break;
                        }
                        map.put(startName, item);

                        // 若结束字段已存在key相同的字段
                        if (StringUtils.isNotBlank(endName) && map.containsKey(endName))
                        {
                            Field<?> field = (Field<?>)map.get(endName);
                            String rangeTip = getRepeatFieldMessage(endName, rangeField, true);
                            String existFieldTip = getRepeatFieldMessage(endName, field, false);
                            /* 重复的字段名：（{0}）“{1}”，“{2}” */
                            String errmsg = MessageFormat.format(ResManager.loadKDString("重复的字段名：（{0}）“{1}”，“{2}”",
                                "DesignerData_77", "bos-designer-plugin", new Object[0]), entity.getName().toString(),
                                rangeTip, existFieldTip);
                            addBuildError(2, item.getKey(), errmsg, entityMetadata);
                            break;
                        }
                        map.put(endName, item);
                    }

                    // 若是代表位置字段，再检查经度、纬度、详细地址字段
                    if (item instanceof GeoPointField)
                    {
                        GeoPointField geoPointField = (GeoPointField)item;
                        String fieldKey = geoPointField.getLongitudeFieldName();
                        if (StringUtils.isNotBlank(fieldKey) && map.containsKey(fieldKey))
                        {
                            addGeoRepeatFieldNameErrMsg(entityMetadata, entity, item, fieldKey, "经度字段名", map);
                            break;
                        }
                        map.put(fieldKey, item);

                        fieldKey = geoPointField.getLatitudeFieldName();
                        if (StringUtils.isNotBlank(fieldKey) && map.containsKey(fieldKey))
                        {
                            addGeoRepeatFieldNameErrMsg(entityMetadata, entity, item, fieldKey, "纬度字段名", map);
                            break;
                        }
                        map.put(fieldKey, item);

                        fieldKey = geoPointField.getAddressFieldName();
                        if (StringUtils.isNotBlank(fieldKey) && map.containsKey(fieldKey))
                        {
                            addGeoRepeatFieldNameErrMsg(entityMetadata, entity, item, fieldKey, "详细地址字段名", map);
                            break;
                        }
                        map.put(fieldKey, item);
                    }

                }
            }
        }
    }

    /**
     * 提示信息：重复的字段名：（实体名称）字段名(字段名标识)，已存在字段名(已存在字段名标识)
     * 
     * @param entityMetadata 实体元数据
     * @param entity 所属实体
     * @param item 新字段
     * @param existField 已存在字段
     */
    private void addRepeatFieldNameErrMsg(EntityMetadata entityMetadata, Entity<?, ?> entity, Field<?> item,
        Field<?> existField)
    {
        String msg = String.format(
            ResManager.loadKDString("重复的字段名：（%s）%s(%s)，%s(%s)", "DesignerData_67", "bos-designer-plugin", new Object[0]),
            entity.getName().toString(), item.getName().toString(), item.getKey(), existField.getName().toString(),
            existField.getKey());
        addBuildError(2, item.getKey(), msg, entityMetadata);
    }

    /**
     * 若是代表位置字段
     * 提示信息：重复的字段名：（实体名称）字段名.(经度/纬度/详细地址)字段名(字段名标识)，已存在字段名(已存在字段名标识)
     * 
     * @param entityMetadata 实体元数据
     * @param entity 所属实体
     * @param item 新字段
     * @param fieldKey 新字段的字段key
     * @param fieldName 新字段的子字段名称
     * @param map 已存在字段
     */
    private void addGeoRepeatFieldNameErrMsg(EntityMetadata entityMetadata, Entity<?, ?> entity, EntityItem<?> item,
        String fieldKey, String fieldName, Map<String, Object> map)
    {
        // When the existing owner is also a location field, its label names the sub-column it
        // used, unless that sub-column is the same kind as the new one; for example a new latitude
        // name equal to an existing longitude name is labelled with the longitude sub-column.
        Field<?> existField = (Field<?>)map.get(fieldKey);
        String existFieldName = existField.getName().toString();
        String f = "%s.%s";
        if (existField instanceof GeoPointField)
        {
            GeoPointField geoPointField = (GeoPointField)existField;
            if (fieldKey.equals(geoPointField.getLongitudeFieldName()) && !("经度字段名".equals(fieldName)))
            {
                existFieldName = String.format(f, geoPointField.getName(), "经度字段名");
            }
            if (fieldKey.equals(geoPointField.getLatitudeFieldName()) && !("纬度字段名".equals(fieldName)))
            {
                existFieldName = String.format(f, geoPointField.getName(), "纬度字段名");
            }
            if (fieldKey.equals(geoPointField.getAddressFieldName()) && !("详细地址字段名".equals(fieldName)))
            {
                existFieldName = String.format(f, geoPointField.getName(), "详细地址字段名");
            }
        }
        String errorMsg = String.format(
            ResManager.loadKDString("重复的字段名：（%s）%s(%s)，%s(%s)", "DesignerData_67", "bos-designer-plugin", new Object[0]),
            entity.getName().toString(), String.format(f, item.getName().toString(), fieldName), item.getKey(),
            existFieldName, existField.getKey());
        addBuildError(2, item.getKey(), errorMsg, entityMetadata);
    }

    /**
     * 获取重复字段名提示文案
     */
    private String getRepeatFieldMessage(String existKey, Field<?> field, boolean startField)
    {
        // 若是日期字段
        String repeatTip = null;
        // For range fields, equal start and end names pick the side from startField; otherwise the
        // start side is named when its name matches existKey ignoring case, else the end side. For
        // example start "fa", end "fb" and existKey "FA" name the start key. Other fields show
        // name and column.
        if (field instanceof DateRangeField)
        {
            DateRangeField dateRangeField = (DateRangeField)field;
            String startDateFieldKey = dateRangeField.getStartDateFieldName();
            String endDateFieldKey = dateRangeField.getEndDateFieldName();
            boolean fieldSame = StringUtils.equalsIgnoreCase(startDateFieldKey, endDateFieldKey);
            if (fieldSame && startField || (!fieldSame && StringUtils.equalsIgnoreCase(startDateFieldKey, existKey)))
            {
                repeatTip = String.format("%s.%s（%s）", dateRangeField.getName(), "开始日期字段",
                    dateRangeField.getStartDateFieldKey());
            }
            else
            {
                repeatTip = String.format("%s.%s（%s）", dateRangeField.getName(), "结束日期字段",
                    dateRangeField.getEndDateFieldKey());
            }
        }
        // 若是时间字段
        else if (field instanceof TimeRangeField)
        {
            TimeRangeField timeRangeField = (TimeRangeField)field;
            String startDateFieldKey = timeRangeField.getStartDateFieldName();
            String endDateFieldKey = timeRangeField.getEndDateFieldName();
            boolean fieldSame = StringUtils.equalsIgnoreCase(startDateFieldKey, endDateFieldKey);
            if (fieldSame && startField || (!fieldSame && StringUtils.equalsIgnoreCase(startDateFieldKey, existKey)))
            {
                repeatTip = String.format("%s.%s（%s）", timeRangeField.getName(), "开始字段名",
                    timeRangeField.getStartDateFieldKey());
            }
            else
            {
                repeatTip = String.format("%s.%s（%s）", timeRangeField.getName(), "结束字段名",
                    timeRangeField.getEndDateFieldKey());
            }
        }
        // 若是其他字段
        else
        {
            repeatTip = String.format("%s（%s）", field.getName().getLocaleValue(), field.getFieldName());
        }
        return repeatTip;
    }

    private void checkDecimalScale(DecimalField field, EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata)
    {
        // Scale must stay below precision; precision 10 with scale 10 is reported against Scale as
        // a level-2 error on the entity.
        if (field.getScale() >= field.getPrecision())
        {
            String errorMsg = "小数位数大于等于最大长度";
            entityMetadata.addError(getErrorInfo(field.getId(), "Scale", errorMsg));
        }
        Field<?> oldField = oldEntityMetadata.getFieldByKey(field.getKey());
        if (!(oldField instanceof DecimalField))
        {
            return;
        }
        int oldScale = oldField instanceof AmountField ? ((AmountField)oldField).getScaleByPrecisionType()
            : ((DecimalField)oldField).getScale();
        int newScale = field instanceof AmountField ? ((AmountField)field).getScaleByPrecisionType() : field.getScale();
    }

	/**
	 * 读取新旧字段的最大长度
	 * 
	 * @param field
	 * @param entityMetadata
	 * @param oldEntityMetadata
	 */
	private void checkFieldLengthChange(Field field, EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata) {
		Field oldField = oldEntityMetadata.getFieldByKey(field.getKey());
		if (oldField == null) {
			return;
		}
		int oldLength = 0;
		int newLength = 0;
		if (field instanceof TextField) {
			newLength = ((TextField) field).getMaxLength();
		} else if (field instanceof ComboField) {
			newLength = ((ComboField) field).getMaxLength();
		}

		if (oldField instanceof TextField) {
			oldLength = ((TextField) oldField).getMaxLength();
		} else if (oldField instanceof ComboField) {
			oldLength = ((ComboField) oldField).getMaxLength();
		}
	}

	/**
	 * 基础资料类型字段未关联任何基础资料的错误提示
	 * 
	 * @param entityMetadata
	 */
	private void checkItemClassType(EntityMetadata entityMetadata) { // 获取所有字段
		// Each item-class type field must list at least one item type; an empty list is a level-2
		// error naming the field.
		List<EntityItem<?>> entityList = entityMetadata.getItems();
		for (EntityItem<?> entity : entityList) {
			if (entity instanceof ItemClassTypeField) {
				ItemClassTypeField itemClassTypeField = (ItemClassTypeField) entity;
				if (itemClassTypeField.getItemTypes().isEmpty()) {
					addBuildError(2, "BaseEntityId", String.format(
							ResManager.loadKDString("%s没有关联任何基础资料", "ItemClassTypeField_1", "bos-metadata"),
							itemClassTypeField.getName()), entityMetadata);
				}
			}
		}
	}

	/**
	 * An assistant field without an assistant type id is a level-2 error naming the field.
	 */
	private void checkAssistantField(AssistantField field, EntityMetadata entityMetadata) {
		if (field.getAsstTypeId() == null) {
			addBuildError(2, "asstTypeId", String.format(
					ResManager.loadKDString("“%s”关联的“辅助资料类型”不能为空", "AssistantField_0", "bos_formmeta"),
					field.getName()), entityMetadata);
		}
	}

	/**
	 * 分组字段未分组报错
	 */
	private void checkGroupField(EntityMetadata entityMetadata) {
		// isTemplate comes from the last MainEntity seen so far, so a group field listed before
		// its main entity is checked as a non-template; only group fields based on bos_group need
		// a group table.
		List<EntityItem<?>> entityList = entityMetadata.getItems();
		boolean isTemplate = false;
		for (EntityItem<?> entity : entityList) {
			if (entity instanceof MainEntity) {
				isTemplate = ((MainEntity) entity).isTemplate();
			} else if (entity instanceof GroupField) {
				GroupField groupField = (GroupField) entity;
				// Looks up the base entity's number for each group field, one metadata read per
				// field.
				String baseEntityNumber = MetadataDao.getEntityNumberById(groupField.getBaseEntityId());
				if ("bos_group".equalsIgnoreCase(baseEntityNumber) && !isTemplate
						&& StringUtils.isBlank(groupField.getGroupTableName())) {
					addBuildError(2, "GroupTableName",
							String.format(
									ResManager.loadKDString("请选择分组", "GroupField_0", "bos-metadata"),
									new Object[0]),
							entityMetadata);
				}
			}
		}
	}
	/**
	 * 表单模型的字段检查
	 * 
	 * @param entityMetadata 表单实体
	 * @param oldEntityMetadata 原表单实体
	 * @param modelType 模型类型
	 */
	private void checkForm(EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata, String modelType) {
		// 获取所有字段
		List<EntityItem<?>> entityList = entityMetadata.getItems();
		List<String> emptyEntryTables = new ArrayList<>();
		// Entry table clashes are tracked only for bill and base form models that are not
		// templates; the root entity's table is always tracked.
		boolean isNeedCheckTable = isNeedCheckTable(entityMetadata, modelType);
		// Case-insensitive, so "T_A" and "t_a" clash.
		Map<String, String> allTables = new CaseInsensitiveMap();
		Set<String> entryTables = new HashSet<>(10);
		for (EntityItem<?> entity : entityList) {
			if (entity instanceof BillEntity) {
				// 主数据实体：以下校验
				String number = getEntityNumberById(entity.getId()); // 1、序时簿标识
				String pkFieldName = ((BillEntity) entity).getPkFieldName();
				String tableName = ((BillEntity) entity).getTableName(); // 主SQL表名
				String key = entity.getKey();
				// The root key is rejected only when it differs from the number stored for this
				// entity and is already taken; an unchanged key is not rechecked.
				if (key != null && !key.equals(number)) {
					if (checkNumber(key)) {
						addBuildError(2, "Key", ResManager.loadKDString("表单标识已存在", "DesignerData_4", "bos-designer-plugin"),
								entityMetadata);
					}
				}
				// BaseFormModel requires a BaseEntity root; a missing name field only warns at
				// level 1, a missing number field fails at level 2.
				if ("BaseFormModel".equals(modelType)) {
					BaseEntity baseEntity = (BaseEntity) entity;
					if (StringUtils.isEmpty(baseEntity.getNameFieldId())) {
						addBuildError(1, "NameFieldId", ResManager.loadKDString("基础资料名称字段不能为空", "DesignerData_17", "bos-designer-plugin"), entityMetadata);
					}
					if (StringUtils.isEmpty(baseEntity.getNumberFieldId())) {
						addBuildError(2, "numberFieldId", ResManager.loadKDString("基础资料编码字段不能为空", "DesignerData_18", "bos-designer-plugin"), entityMetadata);
					}
				}
				checkRepeatTable(allTables, tableName, entity, entityMetadata);
				// The root must have a key and well-formed table and primary key names; a blank
				// table only warns.
				checkFormResult(pkFieldName, tableName, key, true, entityMetadata);
			} else if (entity instanceof SubEntryEntity) {
				// 子单据体：1、检查表名是否重复
				if (entityMetadata.getEntryById(((SubEntryEntity) entity).getParentId()) == null) {
					addBuildError(2, entity.getName() == null ? "" : entity.getName().getLocaleValue(),
							ResManager.loadKDString("子单据体的父单据体不能为空", "DesignerData_19", "bos-designer-plugin"), entityMetadata);
				}
				// SubEntryEntity is tested before EntryEntity because it is one; sub-entries get
				// the parent and table checks but no checkFormResult.
				String entrytableName = ((EntryEntity) entity).getTableName();
				if (isNeedCheckTable) {
					checkRepeatTable(allTables, entrytableName, entity, entityMetadata);
					if (StringUtils.isBlank(entrytableName)) {
						emptyEntryTables.add(((EntryEntity) entity).getName().getLocaleValue());
					} else {
						entryTables.add(entrytableName);
					}
				}
			} else if (entity instanceof EntryEntity) {
				// 单据体：1、单据体字段不能与系统保留字段重复
				String entryPkFieldName = ((EntryEntity) entity).getEntryPkFieldName();
				String entrytableName = ((EntryEntity) entity).getTableName();
				if (isNeedCheckTable) {
					checkRepeatTable(allTables, entrytableName, entity, entityMetadata);
					if (StringUtils.isBlank(entrytableName)) {
						emptyEntryTables.add(((EntryEntity) entity).getName().getLocaleValue());
					} else {
						entryTables.add(entrytableName);
					}
				}
				// Entries are checked with the fixed key "entrykey", so only their table and
				// primary key formats can fail, and a blank entry table is not reported here.
				checkFormResult(entryPkFieldName, entrytableName, "entrykey", false, entityMetadata);
			} else if (entity instanceof IAttachmentCountField) {
				// 附件数字段：1、字段名不能为空
				if (StringUtils.isBlank(((IAttachmentCountField) entity).getFieldName())) {
					addBuildError(2, entity.getName().getLocaleValue(),
							ResManager.loadKDString("附件数的字段名不能为空", "DesignerData_20", "bos-designer-plugin"), entityMetadata);
				}
			} else if (entity instanceof DecimalField) {
				checkDecimalDefValueAndScope((DecimalField) entity, entityMetadata);
				checkDecimalScale((DecimalField) entity, entityMetadata, oldEntityMetadata);
			} else if (entity instanceof TextField) {
				checkTextDefValueLengthAndMaxMin((TextField) entity, entityMetadata);
				checkFieldLengthChange((TextField) entity, entityMetadata, oldEntityMetadata);
			} else if (entity instanceof ComboField) {
				checkFieldLengthChange((ComboField) entity, entityMetadata, oldEntityMetadata);
			} else if (entity instanceof DateTimeField) {
				checkDateTimeDefValue((DateTimeField) entity, entityMetadata);
			} else if (entity instanceof BasedataField) {
				// 基础资料：1、检查权限属性分录行与根实体权限控制对象是否衔接
				checkPermissionDimension((BasedataField) entity, entityMetadata);
				if (entity instanceof AssistantField) {
					checkAssistantField((AssistantField) entity, entityMetadata);
				}
			} else if (entity instanceof MulBasedataField) {
				// 1、序时簿-附件管理的表名不能为空
				MulBasedataField mulBasedataField = (MulBasedataField) entity;
				boolean isNeedCheckTableName = true;
				// Attachment fields on mobile, dynamic and report forms, and any multi-basedata
				// field on parameter or report forms, may lack a table; otherwise a blank table is
				// a level-1 warning.
				if ((mulBasedataField instanceof IAttachmentField) &&
						("MobileFormModel".equalsIgnoreCase(modelType) || "DynamicFormModel".equalsIgnoreCase(modelType)||"ReportFormModel".equalsIgnoreCase(modelType))) {
					isNeedCheckTableName = false;
				}
				if ("ParameterFormModel_application".equals(modelType) || "ParameterFormModel_public".equals(modelType)||"ReportFormModel".equalsIgnoreCase(modelType)) {
					isNeedCheckTableName = false;
				}
				if (isNeedCheckTableName && StringUtils.isBlank(mulBasedataField.getTableName())) {
					addBuildError(1, "TableName", ResManager.loadKDString("请注意", "DesignerData_31", "bos-designer-plugin")
									+ mulBasedataField.getName().getLocaleValue()
									+ ResManager.loadKDString("表名为空", "DesignerData_32", "bos-designer-plugin"),
							entityMetadata);
				}
			}
		}
		// Blank entry tables produce one combined warning listing their names, joined by "、".
		if (!emptyEntryTables.isEmpty()) {
			addBuildError(1, null, ResManager.loadKDString("请注意：", "DesignerData_21", "bos-designer-plugin")
							+ String.join("、", emptyEntryTables)
							+ ResManager.loadKDString("表名为空", "DesignerData_22", "bos-designer-plugin"), entityMetadata);
		}
		// Entry tables are also compared with the main tables of other entities in the metadata
		// database; a match only warns, and a failing query is logged and ignored.
		if (!entryTables.isEmpty()) {
			try {
				SqlBuilder sqlbuilder = new SqlBuilder();
				sqlbuilder.append(
						"select top 1 fid from t_meta_mainentityinfo where fid != ?",
						new Object[] { new SqlParameter(":fid", Types.VARCHAR, entityMetadata.getId()) });
				sqlbuilder
						.append(" and ")
						.appendIn("ftablename",
								entryTables.toArray(new String[entryTables.size()]));
				boolean exist = DB.query(DBRoute.meta, sqlbuilder, rs -> {
					if (rs.next()) {
						return Boolean.TRUE;
					}
					return Boolean.FALSE;
				});
				if (exist) {
					addBuildError(1, "TableName",
							ResManager.loadKDString("请注意存在单据体表名和其它单据主表冲突",
									"DesignerData_88",
									"bos-designer-plugin"),
							entityMetadata);
				}
			} catch (Exception e) {
				log.warn(e);
			}
		}
	}
	/**
	 * 是否需要检查表名
	 * 根据模型类型和模板确定是否无需检查
	 * @param entityMetadata
	 * @param modelType
	 * @return
	 */
	private boolean isNeedCheckTable(EntityMetadata entityMetadata, String modelType) {
		if (!"BillFormModel".equals(modelType) && !"BaseFormModel".equals(modelType)) {
			return false;
		}
		//模板：不检查
		if (entityMetadata.getRootEntity().isTemplate()) {
			return false;
		}
		return true;
	}

	private void checkDateTimeDefValue(DateTimeField field, EntityMetadata meta) {
		// The design default is evaluated with no model or row context; a null result, or no
		// bounds at all, skips the check.
		FieldDefValue defValueDesign = field.buildDesignDefValue();
		Date minDate = field.getDesignMinDate();
		Date maxDate = field.getDesignMaxDate();

		if (defValueDesign == null || (minDate == null && maxDate == null)) {
			return;
		}
		DefaultValueCalculator calculator = new DefaultValueCalculator();
		Object def = calculator.getValue2(null, null, null, defValueDesign);
		if (def == null) {
			return;
		}
		Date defDate = (Date) ConvertUtils.convert(def, Date.class);
		// Bounds are inclusive: a default equal to min or max passes, and a missing bound always
		// passes its side.
		boolean left = (minDate == null) ? true : (defDate.getTime() >= minDate.getTime());
		boolean right = (maxDate == null) ? true : (defDate.getTime() <= maxDate.getTime());
		if (!left || !right) {
			// A violation is recorded twice, once as a build error naming the field and once
			// against DefValue.
			addBuildError(2, field.getName().toString(),
					MessageFormat.format(ResManager.loadKDString("“{0}”字段：字段“缺省值”超出“可选范围”",
							"DesignerData_74", "bos-designer-plugin"), field.getName().toString()), meta);
			String errMsg = "超出“可选范围”";
			meta.addError(getErrorInfo(field.getId(), "DefValue", errMsg));
		}

	}

	/**
	 * 表名重复检查
	 * 
	 * @param tables 已校验通过的表名
	 * @param tableName 待校验表名
	 * @param entity 表单实体
	 * @param entityMetadata 表单元数据
	 */
	private void checkRepeatTable(Map<String, String> tables, String tableName, EntityItem<?> entity,
			EntityMetadata entityMetadata) {
		if (StringUtils.isBlank(tableName)) {
			return;
		}

		// The first entity using a name records its display name; a later one clashes only if that
		// stored name is non-blank, so an unnamed first entity never triggers the error.
		if (tables.containsKey(tableName) && StringUtils.isNotBlank(tables.get(tableName))) {
			String sError = tables.get(tableName) + ResManager.loadKDString("和", "DesignerData_23", "bos-designer-plugin")
							+ (entity.getName() == null ? "" : entity.getName().getLocaleValue())
							+ ResManager.loadKDString("表名不能相同", "DesignerData_24", "bos-designer-plugin");
			addBuildError(2, "Table", sError, entityMetadata);
		} else {
			tables.put(tableName, entity.getName() == null ? "" : entity.getName().getLocaleValue());
		}
	}

	/**
	 * 字段权限属性分录行检查
	 * 
	 * @param basedataField 基础资料字段
	 * @param entityMetadata 表单元数据
	 */
	private void checkPermissionDimension(BasedataField basedataField, EntityMetadata entityMetadata) {

		// Forms without a permission dimension and org fields are exempt, as are fields without a
		// base entity.
		if (null == entityMetadata.getRootEntity().getPermissionDimension()) {
			return;
		}

		if (basedataField instanceof OrgField) {
			return;
		}

		String fieldData = entityMetadata.getRootEntity().getPermissionDimension().getDataDimension();
		String fieldName = entityMetadata.getRootEntity().getPermissionDimension().getDataDimensionField();
		if (fieldData == null || fieldName == null || basedataField.getBaseEntityId() == null) {
			return;
		}

		// 存在当前基础资料字段与数据权限控制字段相同，但是关联的基础资料不相同，进行提示
		if (!StringUtils.equals(basedataField.getKey(), fieldName)
				|| StringUtils.equals(basedataField.getBaseEntityId(), fieldData)) {
			return;
		}

		// Reached only when this field is the permission control field but points at a different
		// base entity than the dimension.
		addBuildError(2, fieldName,
				fieldName + ResManager.loadKDString("与权限控制中的权限控制主字段关联不符", "DesignerData_25",
						"bos-designer-plugin"),
				entityMetadata);
	}

	/**
	 * 文本字段缺省值的校验：长度不能大于最大长度
	 * 
	 * @param entity 文本字段
	 * @param entityMetadata 表单元数据
	 */
	private void checkTextDefValueLengthAndMaxMin(TextField entity, EntityMetadata entityMetadata) {
		// The default length is counted in chars: a default exactly as long as the maximum passes,
		// one char more is reported against DefValue.
		String defVal = entity.getDefValue();
		int maxLen = entity.getMaxLength();
		if ((defVal == null) || ("".equals(defVal))) {
			return;
		}
		int len = defVal.length();
		if (len > maxLen) {
			String errMsg = "长度必须小于“最大长度”";
			entityMetadata.addError(getErrorInfo(entity.getId(), "DefValue", errMsg));
		}
	}

	/**
	 * 数字字段缺省值和数据范围校验：缺省值范围校验，数据范围值校验
	 * 
	 * @param decimalfield 数字字段
	 * @param entityMetadata 表单元数据
	 */
	private void checkDecimalDefValueAndScope(DecimalField decimalfield, EntityMetadata entityMetadata) {
		BigDecimal defVal = decimalfield.getDefValue();
		if (StringUtils.isBlank(defVal)) {
			return;
		}

		// Integer digits are compared as precision minus scale: default 12345.6 has 5, and a field
		// with precision 6 and scale 2 allows 4, so it is reported and the range checks are
		// skipped. Amount fields take precision and scale from their precision type.
		int precision = decimalfield.getPrecision();
		int scale = decimalfield.getScale();
		if (decimalfield instanceof AmountField) {
			precision = ((AmountField) decimalfield).getPrecisionByPrecisionType();
			scale = ((AmountField) decimalfield).getScaleByPrecisionType();
		}

		// 缺省值精度位数超出规定范围进行提示
		if (defVal.precision() - defVal.scale() > precision - scale) {
			String errMsg = MessageFormat.format("超出精度范围（{0},{1}）", new Object[] { Integer.valueOf(precision), Integer.valueOf(scale) });
			entityMetadata.addError(getErrorInfo(decimalfield.getId(), "DefValue", errMsg));
			return;
		}

		String min = null;
		String max = null;
		// No-code decimal fields take min and max from their data range with both ends inclusive;
		// other decimals use their data scope and treat "(" and ")" marks as exclusive ends.
		if (decimalfield instanceof NoCodeDecimalField) {
			NoCodeDataRangeField range = ((NoCodeDecimalField) decimalfield).getDataRange();
			if (range != null) {
				min = range.getMin();
				max = range.getMax();
			}
		} else {
			min = decimalfield.getMinDataScope();
			max = decimalfield.getMaxDataScope();
		}
		boolean isMinExclude = false;
		boolean isMaxExclude = false;
		if (decimalfield instanceof NoCodeDecimalField) {
			isMinExclude = false;
			isMaxExclude = false;
		} else {
			isMinExclude = "(".equals(decimalfield.getMinDataScopeMark());
			isMaxExclude = ")".equals(decimalfield.getMaxDataScopeMark());
		}
		boolean isBlankMin = StringUtils.isBlank(min);
		boolean isBlankMax = StringUtils.isBlank(max);
		// With no range at all, only integer fields get a further digit check, against the field's
		// own precision and scale.
		if (isBlankMin && isBlankMax) {
			// 最大值和最小值范围定义为空，只做整型提示。
			if (decimalfield instanceof IntegerField) {
				if (defVal.precision() - defVal.scale() > decimalfield.getPrecision() - decimalfield.getScale()) {
					String errMsg = "超出数值范围";
					entityMetadata.addError(getErrorInfo(decimalfield.getId(), "DefValue", errMsg));
				}
			}
			return;
		}
		// min and max must be numeric text, or the BigDecimal constructor throws.
		boolean validScope = true;
		if (!isBlankMin) {
			BigDecimal minVal = new BigDecimal(min);
			validScope = validScope(decimalfield, minVal, entityMetadata);
			if (validScope) {
				// A min above max is reported on DataRange and the min-side default check is
				// skipped.
				if (!isBlankMax && minVal.compareTo(new BigDecimal(max)) > 0) {
					String errMsg = "最小值大于最大值";
					entityMetadata.addError(getErrorInfo(decimalfield.getId(), "DataRange", errMsg));
				} else {
					// 缺省值小于数值范围中的最小值
					if (isMinExclude) {
						if (defVal.compareTo(minVal) <= 0) {
							String errMsg = "小于“数值范围”的最小值";
							entityMetadata.addError(getErrorInfo(decimalfield.getId(), "DefValue", errMsg));
						}
					} else {
						if (defVal.compareTo(minVal) < 0) {
							String errMsg = "小于“数值范围”的最小值";
							entityMetadata.addError(getErrorInfo(decimalfield.getId(), "DefValue", errMsg));
						}
					}
				}
			}
		}
		if (!isBlankMax) {
			// The max-side default check runs only when the min was valid for the field type and
			// the max is valid too; validScope reports its own failures.
			BigDecimal maxVal = new BigDecimal(max);
			// 缺省值大于数值范围中的最大值
			if (validScope && validScope(decimalfield, maxVal, entityMetadata) && (isMaxExclude
					? defVal.compareTo(maxVal) >= 0 : defVal.compareTo(maxVal) > 0)) {
				String errMsg = "大于“数值范围”的最大值";
				entityMetadata.addError(getErrorInfo(decimalfield.getId(), "DefValue", errMsg));
			}
		}
	}

    /**
     * Integer and big-integer fields need the bound strictly inside their Java type's range, so
     * for an IntegerField 2147483647 itself is rejected; other decimals always pass. Failures are
     * reported on DataRange.
     */
    private boolean validScope(DecimalField decimalfield, BigDecimal val, EntityMetadata entityMetadata) {
        BigDecimal[] scope = new BigDecimal[2];
        DecimalFormat df = new DecimalFormat("#");
        if (decimalfield instanceof BigIntField) {
            scope[0] = new BigDecimal(Long.MIN_VALUE);
            scope[1] = new BigDecimal(Long.MAX_VALUE);
        } else if (decimalfield instanceof IntegerField) {
            scope[0] = new BigDecimal(Integer.MIN_VALUE);
            scope[1] = new BigDecimal(Integer.MAX_VALUE);
        } else {
            return true;
        }
        boolean valid = scope[0].compareTo(val) < 0 && scope[1].compareTo(val) > 0;
        if (!valid) {
            String errMsg = String.format("数值范围必须位于%s ~ %s之间", df.format(scope[0]), df.format(scope[1]));
            entityMetadata.addError(getErrorInfo(decimalfield.getId(), "DataRange", errMsg));
        }
        return valid;
    }

    /**
     * Build errors carry the entity metadata's id as item id; level 1 later becomes warning text,
     * while level 2 stops a full save.
     */
    protected void addBuildError(int level, String propertyName, String error, EntityMetadata entityMetadata) {
        ErrorInfo info = new ErrorInfo();

        info.setItemId(entityMetadata.getId());
        info.setPropertyName(propertyName);
        info.setType("error");
        info.setLevel(level);
        info.setError(error);

        entityMetadata.addError(info);
    }

    /**
     * Table, primary key and key must match [a-z0-9A-Z_]+, and table and primary key are limited
     * to 25 characters. A blank table warns only when checkEmpty, a badly formed primary key only
     * warns, and every other violation is level 2.
     */
    private void checkFormResult(String pkFieldName, String tableName, String key, boolean checkEmpty,
            EntityMetadata entityMetadata) {
        String regex = "[a-z0-9A-Z_]+";
        if (StringUtils.isBlank(tableName)) {
            if (checkEmpty) {
                addBuildError(1, "TableName", ResManager.loadKDString("请注意", "DesignerData_31",
                        "bos-designer-plugin") + entityMetadata.getRootEntity().getName().getLocaleValue()
                        + ResManager.loadKDString("表名为空", "DesignerData_32", "bos-designer-plugin"),
                        entityMetadata);
            }
        } else {
            if (tableName.length() > 25) {
                addBuildError(2, "TableName",
                        ResManager.loadKDString("表名长度不能大于25", "DesignerData_33", "bos-designer-plugin"),
                        entityMetadata);
            }
            if (!Pattern.matches(regex, tableName)) {
                addBuildError(2, "TableName", ResManager.loadKDString("表名必须由字母、数字或下划线组成",
                        "DesignerData_34", "bos-designer-plugin"), entityMetadata);
            }
        }
        if (StringUtils.isNotBlank(pkFieldName)) {
            if (pkFieldName.length() > 25) {
                addBuildError(2, "PkFieldName",
                        ResManager.loadKDString("主键长度不能大于25", "DesignerData_35", "bos-designer-plugin"),
                        entityMetadata);
            }
            if (!Pattern.matches(regex, pkFieldName)) {
                addBuildError(1, "PkFieldName", ResManager.loadKDString("主键必须由字母、数字或下划线组成",
                        "DesignerData_36", "bos-designer-plugin"), entityMetadata);
            }
        }
        if (StringUtils.isEmpty(key)) {
            addBuildError(2, "Key", ResManager.loadKDString("标示不能为空", "DesignerData_37",
                    "bos-designer-plugin"), entityMetadata);
        } else if (!Pattern.matches(regex, key)) {
            addBuildError(2, "Key", ResManager.loadKDString("标识必须由字母、数字或下划线组成",
                    "DesignerData_38", "bos-designer-plugin"), entityMetadata);
        }
    }

    /**
     * Checks a form and, through each bill root, its mobile list and mobile form metadata, sharing
     * cardEntryApList so card entries found at any level count for mobile tables. Unmapped list
     * columns and fields are errors, while required mobile filters without a default only warn.
     */
    private void checkEmptyFieldId(AbstractMetadata metadata, EntityMetadata entityMetadata,
            List<CardEntryAp> cardEntryApList) {
        if (metadata instanceof FormMetadata) {
            FormMetadata formMetadata = (FormMetadata) metadata;
            List<ControlAp<?>> controlAps = formMetadata.getItems();
            List<MobTableAp> dataSourceMobTableList = new ArrayList<>();
            List<MobTableColumnAp> mobTableColumnApList = new ArrayList<>();

            // Card entries are collected before the main pass so every mobile table on this level
            // is compared with all of them.
            for (ControlAp<?> ap : controlAps) {
                if (ap instanceof CardEntryAp) {
                    cardEntryApList.add((CardEntryAp) ap);
                }
            }

            for (ControlAp<?> ap : controlAps) {
                if (ap instanceof BillFormAp) {
                    checkEmptyFieldId(((BillFormAp) ap).getMobListMeta(), entityMetadata, cardEntryApList);
                    checkEmptyFieldId(((BillFormAp) ap).getMobMeta(), entityMetadata, cardEntryApList);
                }
                if (ap instanceof ListColumnAp && StringUtils.isBlank(((ListColumnAp) ap).getListFieldId())) {
                    addBuildError(2, "ListFieldId", String.format(
                            ResManager.loadKDString("请设置 %s %s 的字段映射\r\n",
                                    "DesignerData_41", "bos-designer-plugin"),
                            ap.getKey(), ap.getName()),
                            entityMetadata);
                }

                if (ap instanceof FieldAp) {
                    if (StringUtils.isBlank(((FieldAp) ap).getFieldId())) {
                        addBuildError(2, "FieldId", String.format(
                                ResManager.loadKDString("请设置 %s %s 的字段映射\r\n",
                                        "DesignerData_41", "bos-designer-plugin"),
                                ap.getKey(), ap.getName()), entityMetadata);
                    }
                }
                if (ap instanceof MobTableAp) {
                    dataSourceMobTableList.add((MobTableAp) ap);
                }
                if (ap instanceof MobTableColumnAp) {
                    mobTableColumnApList.add((MobTableColumnAp) ap);
                }

                if (ap instanceof MobCommonFilterColumnAp || ap instanceof MobCommonDateFilterColumnAp
                        || ap instanceof MobCommonBaseDataFilterColumnAp
                        || ap instanceof MobCommonCheckBoxFilterColumnAp) {
                    CommonFilterColumnAp filterColumnAp = (CommonFilterColumnAp) ap;
                    if (filterColumnAp.isMustInput() && StringUtils.isBlank(filterColumnAp.getDefValue())) {
                        addBuildError(1, "FieldId",
                                String.format(
                                        ResManager.loadKDString("%s(%s)字段设置了必录但是没有设置默认值",
                                                "DesignerData_76", "bos-designer-plugin"),
                                        filterColumnAp.getFieldName(), ap.getName()),
                                entityMetadata);
                    }
                }
            }

            for (MobTableAp mobTableAp : dataSourceMobTableList) {
                Map<String, Object> mobTableDataSource = mobTableAp.getMobTableDataSource();
                // An entry-table mobile table must have a data source; tables of other types
                // without one are skipped.
                if (StringUtils.equals("entryTable", mobTableAp.getMobTableType()) && mobTableDataSource == null) {
                    addBuildError(2, "MobTableField", String.format(
                            ResManager.loadKDString("请设置%s(%s)数据源", "MobTableDesignerData_2",
                                    "bos-designer-plugin"),
                            mobTableAp.getName(), mobTableAp.getKey()), entityMetadata);
                    continue;
                }

                if (mobTableDataSource != null) {
                    boolean isNotCardEntryMapping = true;
                    // A table mapped to a card entry key is an error, and its columns are then not
                    // checked for mapping.
                    for (CardEntryAp cardEntryAp : cardEntryApList) {
                        if (cardEntryAp.getKey().equals(mobTableAp.getMobTableDataSource().get("Key"))) {
                            addBuildError(2, "MobTableField", String.format(
                                    ResManager.loadKDString("%s(%s)暂不支持映射卡片分录",
                                            "MobTableDesignerData_1", "bos-designer-plugin"),
                                    mobTableAp.getName(), mobTableAp.getKey()), entityMetadata);
                            isNotCardEntryMapping = false;
                        }
                    }

                    // Only columns whose parent is this mobile table are checked for a missing
                    // mapping.
                    for (MobTableColumnAp ap : mobTableColumnApList) {
                        if (isNotCardEntryMapping && StringUtils.equals(mobTableAp.getId(), ap.getParentId())
                                && StringUtils.isBlank(ap.getMobTableField())) {
                            addBuildError(2, "MobTableField", String.format(
                                    ResManager.loadKDString("请设置 %s %s 的字段映射",
                                            "DesignerData_41", "bos-designer-plugin"),
                                    ap.getKey(), ap.getName()), entityMetadata);
                        }
                    }
                }
            }
        }
    }

    private void checkDataDimension(EntityMetadata entityMetadata) {
        // When the root controls data by organization and names a main org that exists as an item,
        // the data dimension is pointed at that org's id and key; otherwise nothing changes.
        if (null == entityMetadata || null == entityMetadata.getRootEntity()) {
            return;
        }
        String mainOrgId = entityMetadata.getRootEntity().getMainOrg();
        if (StringUtils.isBlank(mainOrgId)) {
            return;
        }
        EntityItem<?> item = entityMetadata.getItemById(mainOrgId);
        PermissionDimension permissionDimension = entityMetadata.getRootEntity().getPermissionDimension();
        if (null == item || null == permissionDimension) {
            return;
        }
        String controlType = permissionDimension.getDimension();
        if (StringUtils.isNotBlank(controlType) && "DIM_ORG".equalsIgnoreCase(controlType)) {
            String dataDimension = permissionDimension.getDataDimension();

            String mainOrgField = item.getKey();

            if (!mainOrgId.equals(dataDimension)) {
                permissionDimension.setDataDimension(mainOrgId);
                permissionDimension.setDataDimensionField(mainOrgField);
                entityMetadata.getRootEntity().setPermissionDimension(permissionDimension);
            }
        }

    }

    /**
     * 确认操作插件设置与校验设置
     */
    private void sureOperationValidationsSetting(EntityMetadata entityMetadata) {

        List<EntityItem<?>> items = entityMetadata.getItems();
        // Only the first MainEntity is used; without one no operation is touched.
        Optional<EntityItem<?>> first = items.stream().filter(x -> x instanceof MainEntity).findFirst();
        if (first.isPresent()) {
            MainEntity mainEntity = (MainEntity)first.get();
            List<Operation> operations = mainEntity.getOperations();

            // delete, new and copy are added if missing before the loop, so they also receive the
            // operation plugin.
            sureOperationExist(operations, "delete");
            sureOperationExist(operations, "new");
            sureOperationExist(operations, "copy");

            // save and saveandnew each end with exactly one new dynamic field validator under a
            // fresh id, whatever they had before; every operation ends with the no-code operation
            // plugin.
            for (Operation operation : operations) {
                List<Validation> validations = operation.getValidations();
                // 清理已存在的校验
                validations.clear();

                // 为保存操作添加校验规则
                if ("save".equalsIgnoreCase(operation.getOperationType())
                        || "saveandnew".equalsIgnoreCase(operation.getOperationType())) {
                    DynamicValidation dynamicValidation = new DynamicValidation();
                    dynamicValidation.setRunClass("kd.bos.nocode.ext.operation.validate.NoCodeFieldValidator");
                    dynamicValidation.setRuleType("DynamicValidate");
                    dynamicValidation.setId(Uuid16.create().toString());
                    String desc =
                        ResManager.loadKDString("无代码字段校验", "NoCodeDesignerData_field_validation", "bos-nocode-core");
                    dynamicValidation.setDescription(new LocaleString(desc));
                    dynamicValidation.setEnabled(true);
                    operation.getValidations().add(dynamicValidation);
                }
                // 为所有操作添加插件
                sureOperationPluginSetting(operation);
            }

        }
    }

    /**
     * Adds the no-code operation plugin unless one with that class name, ignoring case, is already
     * present, so repeated saves do not add duplicates.
     */
    private void sureOperationPluginSetting(Operation operation) {
        boolean exist = operation.getPlugins().stream()
            .anyMatch(p -> p.getClassName().equalsIgnoreCase("kd.bos.nocode.operate.NoCodeOpPlugin"));

        if (!exist) {
            Plugin ncOpPlugin = new Plugin();
            ncOpPlugin.setClassName("kd.bos.nocode.operate.NoCodeOpPlugin");
            ncOpPlugin.setDescription("无代码操作插件(所有操作)");
            ncOpPlugin.setEnabled(true);
            operation.getPlugins().add(ncOpPlugin);
        }
    }

    /**
     * Adds a bare operation under a new id when none has the key, ignoring case; only delete, new
     * and copy are recognized, and any other key does nothing.
     */
    private void sureOperationExist(List<Operation> operations, String operationKey) {
        Optional<Operation> first = operations.stream().filter(o -> o.getKey().equalsIgnoreCase(operationKey))
            .findFirst();
        if (!first.isPresent()) {
            if (operationKey.equalsIgnoreCase("delete")) {
                Operation del = new Operation();
                String id = Uuid16.create().toString();
                del.setId(id);
                del.setName(new LocaleString("删除"));
                del.setKey("delete");
                del.setOperationType("delete");
                operations.add(del);
            } else if (operationKey.equalsIgnoreCase("new")) {
                Operation newOper = new Operation();
                String id = Uuid16.create().toString();
                newOper.setId(id);
                newOper.setName(new LocaleString("新增"));
                newOper.setKey("new");
                newOper.setOperationType("new");
                operations.add(newOper);
            } else if (operationKey.equalsIgnoreCase("copy")) {
                Operation newOper = new Operation();
                String id = Uuid16.create().toString();
                newOper.setId(id);
                newOper.setName(new LocaleString("复制"));
                newOper.setKey("copy");
                newOper.setOperationType("copy");
                operations.add(newOper);
            }
        }
    }

    /**
     * Adds at most one regex validation per kind (email, url, id card) to the operation, each
     * listing every no-code text field of that kind by key and ignoring blank values.
     */
    private void sureOperationValidationsSetting_TextField(EntityMetadata entityMetadata, Operation operation) {

        List<EntityItem<?>> items = entityMetadata.getItems();

        // 查找所有的邮箱字段
        List<EntityItem<?>> emailFields = items.stream()
            .filter(f -> f instanceof NoCodeTextField && ((NoCodeTextField)f).isEMail())
            .collect(Collectors.toList());
        if (emailFields.size() > 0) {
            RegexValidation emailRegValid = new RegexValidation();
            emailRegValid.setValidateType("email");
            emailRegValid.setRuleType("RegexValidate");
            emailRegValid.setIgnoreBlank(true);
            emailRegValid.setId(Uuid16.create().toString());
            String desc =
                ResManager.loadKDString("邮箱格式校验", "NoCodeDesignerData_email_validation", "bos-nocode-core");
            emailRegValid.setDescription(new LocaleString(desc));
            emailRegValid.setEnabled(true);

            for (EntityItem<?> emailField : emailFields) {
                emailRegValid.getFields().add(new FieldId(emailField.getKey()));
            }
            operation.getValidations().add(emailRegValid);
        }

        // 查找所有的url字段
        List<EntityItem<?>> urlFields = items.stream()
            .filter(f -> f instanceof NoCodeTextField && ((NoCodeTextField)f).isUrl())
            .collect(Collectors.toList());
        if (urlFields.size() > 0) {
            RegexValidation urlRegValid = new RegexValidation();
            urlRegValid.setValidateType("url");
            urlRegValid.setRuleType("RegexValidate");
            urlRegValid.setIgnoreBlank(true);
            urlRegValid.setId(Uuid16.create().toString());
            String desc =
                ResManager.loadKDString("网址格式校验", "NoCodeDesignerData_url_validation", "bos-nocode-core");
            urlRegValid.setDescription(new LocaleString(desc));
            urlRegValid.setEnabled(true);

            for (EntityItem<?> urlField : urlFields) {
                urlRegValid.getFields().add(new FieldId(urlField.getKey()));
            }
            operation.getValidations().add(urlRegValid);
        }

        // 查找所有的身份证字段
        List<EntityItem<?>> idcardFields = items.stream()
            .filter(f -> f instanceof NoCodeTextField && ((NoCodeTextField)f).isIdCard())
            .collect(Collectors.toList());
        if (idcardFields.size() > 0) {
            RegexValidation idRegValid = new RegexValidation();
            idRegValid.setValidateType("idcard");
            idRegValid.setRuleType("RegexValidate");
            idRegValid.setIgnoreBlank(true);
            idRegValid.setId(Uuid16.create().toString());
            String desc =
                ResManager.loadKDString("身份证格式验证", "NoCodeDesignerData_id_validation", "bos-nocode-core");
            idRegValid.setDescription(new LocaleString(desc));
            idRegValid.setEnabled(true);

            for (EntityItem<?> idField : idcardFields) {
                idRegValid.getFields().add(new FieldId(idField.getKey()));
            }
            operation.getValidations().add(idRegValid);
        }
    }

    /**
     * Does nothing when the form is already enabled; otherwise enables the form and entity rows
     * sharing formId, makes this form's app menus visible, and saves all three. Both rows and the
     * app must exist.
     */
    public void enableForm(String appId, String formId) {
        DynamicObject formMeta =
            BusinessDataServiceHelper.loadSingle("bos_formmeta", new QFilter("id", "=", formId).toArray());
        if (formMeta.getBoolean("enabled")) {
            return;
        }
        DynamicObject entityMeta =
            BusinessDataServiceHelper.loadSingle("bos_entitymeta", new QFilter("id", "=", formId).toArray());
        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(appId, false);
        formMeta.set("enabled", Boolean.TRUE);
        entityMeta.set("enabled", Boolean.TRUE);

        // Menus are matched to the form id ignoring case.
        appMetadata.getAppMenus().stream().filter(e -> e.getFormId().equalsIgnoreCase(formId))
            .forEach(e -> e.setVisible(Boolean.TRUE.toString()));

        SaveServiceHelper.update(formMeta);
        SaveServiceHelper.update(entityMeta);
        AppMetaServiceHelper.save(appMetadata);

    }

    /**
     * Runs on the es pool after a save: it installs a copy of the saving request's context, then
     * clears and rebuilds sub-form runtime metadata; any failure is only logged at debug level, so
     * the save's result is unaffected.
     */
    public class ClearSubRuntimeMetaRunnable implements Runnable {

        private final Log logger = LogFactory.getLog(ClearSubRuntimeMetaRunnable.class);
        private List<String> formIds;
        private RequestContext ctx;

        public ClearSubRuntimeMetaRunnable(RequestContext ctx, List<String> formIds) {
            this.formIds = formIds;
            this.ctx = ctx;
        }

        @Override
        public void run() {

            logger.debug("保存元数据完成，开始清除子单据的运行时缓存，并重建");
            RequestContext.copyAndSet(ctx);

            try {
                MetadataDao.clearSubRuntimeMeta(formIds);
            } catch (Exception e) {
                String stack = ExceptionUtils.getExceptionStackTraceMessage(e);
                logger.debug("保存元数据已成功，但是重建子单据运行时出现了一些异常，ERR:" + stack);
            }

        }
    }

	/**
	 * 在单据模型字段末尾新增字段
	 * 
	 * @param fields key-entityField,value-formField
	 */
	public String addFields2Root(String formId, Map<Field<?>, FieldAp> fields) {
		return addFields2Root(formId, fields, AddFieldToRootModeEnum.APPEND);
	}

	/**
	 * 在单据模型字段开始增加字段
	 */
	public String addFields2RootPrepend(String formId, Map<Field<?>, FieldAp> fields) {
		return addFields2Root(formId, fields, AddFieldToRootModeEnum.PREPEND);
	}

	/**
	 * Loads the form's design metadata in the request language, attaches each field and its
	 * control under the root entity, inserts them with the mode's consumers, and saves without old
	 * content. Returns null on success, otherwise the joined error texts.
	 */
	private String addFields2Root(String formId, Map<Field<?>, FieldAp> fields, AddFieldToRootModeEnum addFieldToRootModeEnum) {
		//加载设计态的插件元数据,需要的属性是item
		String modelType = "NoCodeModel";
		String localeId = RequestContext.get().getLang().toString();
		Map<String, Object> designerMetadata = MetadataDao.loadDesignerMetadata(formId, localeId);
		FormMetadata formMeta = (FormMetadata) convertTo(designerMetadata, modelType);
		EntityMetadata entityMetadata = formMeta.getEntityMetadata();
		String rootId = entityMetadata.getRootEntity().getId();

		int newFieldNum = fields.size();
		List<Field<?>> newFields = new ArrayList<>(newFieldNum);
		List<FieldAp> newFieldAps = new ArrayList<>(newFieldNum);
		for (Map.Entry<Field<?>, FieldAp> entry : fields.entrySet()) {
			Field<?> field = entry.getKey();
			FieldAp fieldAp = entry.getValue();
			String fieldId = field.getId();
			// Field and control share one id, generated when the field has none, and both are
			// parented to the root entity.
			if (StringUtils.isBlank(fieldId)) {
				fieldId = Uuid16.create().toString();
			}
			field.setId(fieldId);
			field.setParentId(rootId);
			newFields.add(field);
			//并且将字段属性和form绑定
			fieldAp.setId(fieldId);
			fieldAp.setField(field);
			fieldAp.setFieldId(fieldId);
			fieldAp.setParentId(rootId);
			newFieldAps.add(fieldAp);
		}
		// The mode supplies where the new fields and controls go in each list.
		addFieldToRootModeEnum.getEntityMetaItemsConsumer().accept(entityMetadata.getItems(), newFields);
		addFieldToRootModeEnum.getFormMetaConsumer().accept(formMeta.getItems(), newFieldAps);

		Map<String, Object> content = formMeta.buildDesignMeta(localeId);
		Map<String, Object> result = save(content);
		// The result must hold a Boolean success; on failure its errors must be a list of
		// ErrorInfo.
		boolean success = (boolean) result.get("success");
		if (!success) {
			List<ErrorInfo> errorList = (List<ErrorInfo>) result.get("errors");
			return buildErrMsg(errorList);
		}
		return null;
	}

	/**
	 * 删除作废字段并新增字段
	 * @param formId
	 * @param fields key-entityField,value-formField
	 * @return msg
	 */
	public String deleteAndAddFields2Root(String formId, Map<Field<?>, FieldAp> fields) {
		//加载设计态的插件元数据,需要的属性是item
		String modelType = "NoCodeModel";
		String localeId = RequestContext.get().getLang().toString();

		Map<String, Object> designerMetadata = MetadataDao.loadDesignerMetadata(formId, localeId);
		FormMetadata formMeta = (FormMetadata) convertTo(designerMetadata, modelType);
		EntityMetadata entityMetadata = formMeta.getEntityMetadata();

		List<EntityItem<?>> items = entityMetadata.getItems();
		Map<String, EntityItem<?>> key2Item = items.stream().collect(Collectors.toMap(AbstractElement::getKey, Function.identity()));

		List<ControlAp<?>> controlAps = formMeta.getItems();
		Map<String, ControlAp<?>> key2Ap = controlAps.stream().collect(Collectors.toMap(AbstractElement::getKey, Function.identity()));

		String rootId = entityMetadata.getRootEntity().getId();

		//先删除一部分字段
		for (Map.Entry<String, EntityItem<?>> entry : key2Item.entrySet()) {
			EntityItem<?> entityItem = entry.getValue();
			// Every item except creator, create-date, modifier and modify-date fields and the bill
			// entity is removed with its control of the same key; the removed items stay reachable
			// through key2Item and key2Ap.
			if (!(entityItem instanceof NoCodeCreateDateField)
					&& !(entityItem instanceof NoCodeCreatorField)
					&& !(entityItem instanceof NoCodeModifyDateField)
					&& !(entityItem instanceof NoCodeModifierField)
					&& !(entityItem instanceof NoCodeBillEntity)
			)
			{
				ControlAp<?> controlAp = key2Ap.get(entry.getKey());
				items.remove(entityItem);
				controlAps.remove(controlAp);
			}
		}

		for (Map.Entry<Field<?>, FieldAp> entry : fields.entrySet()) {
			Field<?> field = entry.getKey();
			FieldAp fieldAp = entry.getValue();
			EntityItem<?> entityItem = key2Item.get(field.getKey());
			ControlAp<?> controlAp = key2Ap.get(fieldAp.getKey());
			String fieldId = field.getId();
			if (StringUtils.isBlank(fieldId)) {
				fieldId = Uuid16.create().toString();
			}
			field.setId(fieldId);
			field.setParentId(rootId);
			//并且将字段属性和form绑定
			fieldAp.setId(fieldId);
			fieldAp.setField(field);
			fieldAp.setFieldId(fieldId);
			fieldAp.setParentId(rootId);

			// A key not on the form adds the new field and control. For an existing key the new
			// field wins only when its column name is non-blank and equal to the old one's (the
			// start column for date ranges); otherwise the old item and control are put back.
			// Either way they go to the end of the lists.
			if (Objects.isNull(entityItem)) {
				items.add(field);
				controlAps.add(fieldAp);

			} else {
				String fieldName = field.getFieldName();
				String oldFieldName = ((Field<?>) entityItem).getFieldName();
				if (field instanceof NoCodeDateRangeField) {
					NoCodeDateRangeField rangeField = (NoCodeDateRangeField) field;
					fieldName = rangeField.getStartDateFieldName();
					NoCodeDateRangeField oldRangeField = (NoCodeDateRangeField) entityItem;
					oldFieldName = oldRangeField.getStartDateFieldName();
				}
				if (!StringUtils.isBlank(fieldName) && fieldName.equals(oldFieldName)) {
					//判断字段名是否为空
				if (StringUtils.isBlank(oldFieldName)) {
					throw new KDBizException("字段名不能为空");
				}
					//字段名相同的，使用新字段
					items.add(field);
					controlAps.add(fieldAp);
				} else {
					items.add(entityItem);
					controlAps.add(controlAp);
				}
			}
		}

		Map<String, Object> content = formMeta.buildDesignMeta(localeId);
		// Saves with the loaded metadata as old content, so column and table names can be reused
		// and new controls detected.
		Map<String, Object> result = save(content, designerMetadata, false);
		boolean success = (boolean) result.get("success");
		if (!success) {
			List<ErrorInfo> errorList = (List<ErrorInfo>) result.get("errors");
			return buildErrMsg(errorList);
		}
		return null;
	}

	/**
	 * 更新字段
	 * @param formId
	 * @param fields key-entityField,value-formField
	 * @return msg
	 */
	public String updateFieldItem(String formId, Map<Field<?>, FieldAp> fields, String formName) {
		//加载设计态的插件元数据,需要的属性是item
		String modelType = "NoCodeModel";
		String localeId = RequestContext.get().getLang().toString();

		Map<String, Object> designerMetadata = MetadataDao.loadDesignerMetadata(formId, localeId);
		FormMetadata formMeta = (FormMetadata) convertTo(designerMetadata, modelType);
		EntityMetadata entityMetadata = formMeta.getEntityMetadata();

		// The form and its entity both take the validated form name.
		formName = FormMetaUtil.getValidFormName(formName);
		formMeta.setName(new LocaleString(formName));
		entityMetadata.setName(new LocaleString(formName));

		String rootId = entityMetadata.getRootEntity().getId();

		//将表单里每个要更新的字段更新进去
		List<EntityItem<?>> items = entityMetadata.getItems();
		Map<String, EntityItem<?>> key2Item = items.stream().collect(Collectors.toMap(AbstractElement::getKey, Function.identity()));

		// Incoming fields replace items with the same key or are added; a replacement is removed
		// and re-added at the end. Controls are not changed by this method.
		for (Map.Entry<Field<?>, FieldAp> entry : fields.entrySet()) {
			Field<?> field = entry.getKey();
			String key = field.getKey();
			EntityItem<?> entityItem = key2Item.get(key);

			String fieldId = field.getId();
			if (StringUtils.isBlank(fieldId)) {
				fieldId = Uuid16.create().toString();
			}
			field.setId(fieldId);
			field.setParentId(rootId);

			if (Objects.isNull(entityItem)) {
				items.add(field);
			} else {
				items.remove(entityItem);
				items.add(field);
			}
		}
		// Saved without old content; the app menu is renamed only after the save succeeds.
		Map<String, Object> content = formMeta.buildDesignMeta(localeId);
		Map<String, Object> result = save(content);
		boolean success = (boolean) result.get("success");
		if (!success) {
			List<ErrorInfo> errorList = (List<ErrorInfo>) result.get("errors");
			return buildErrMsg(errorList);
		}
		//同步菜单
		AppMenuService.create().updateMenuName(entityMetadata.getOriginAppNumber(), formId, formName);
		return null;
	}

	/**
	 * 更新字段
	 * @param formId
	 * @param fieldInfos 字段的删除或名称修改
	 * @return msg
	 */
	@SuppressWarnings("unchecked")
	public String updateOrDel(String formId, Map<String, Object> fieldInfos) {
		//加载设计态的插件元数据,需要的属性是item
		log.debug("本次要调整的字段为:"+fieldInfos+"FormId为:" + formId);
		String modelType = "NoCodeModel";
		String localeId = RequestContext.get().getLang().toString();

		Map<String, Object> designerMetadata = MetadataDao.loadDesignerMetadata(formId, localeId);
		FormMetadata formMeta = (FormMetadata) convertTo(designerMetadata, modelType);
		EntityMetadata entityMetadata = formMeta.getEntityMetadata();

		List<EntityItem<?>> items = entityMetadata.getItems();
		Map<String, EntityItem<?>> key2Item = items.stream().collect(Collectors.toMap(AbstractElement::getKey, Function.identity()));

		List<ControlAp<?>> controlAps = formMeta.getItems();
		Map<String, ControlAp<?>> key2Ap = controlAps.stream().collect(Collectors.toMap(AbstractElement::getKey, Function.identity()));

		//记录要删除的分录id
		List<String> parentIds  = new ArrayList<>(10);

		// Each entry maps a field key to a map whose status is "delete" or "edit"; other statuses
		// are ignored.
		for (Map.Entry<String, Object> entry : fieldInfos.entrySet()) {
			String key = entry.getKey();
			Map<String, Object> fieldInfo = (Map<String, Object>) entry.getValue();
			EntityItem<?> entityItem = key2Item.get(key);
			ControlAp<?> controlAp = key2Ap.get(key);

			String operateType = (String) fieldInfo.get("status");
			if ("delete".equals(operateType)){
				//关联的表格分录一并删除
				if (entityItem instanceof NoCodeMulRefBillField && "2".equals(((NoCodeMulRefBillField) entityItem).getShowType())){
					// Deleting a table-style multi-reference field also removes its reference
					// table and that table's control, recording the table id so its child items go
					// too; the table key must resolve, or getId throws.
					String tableKey = ((NoCodeMulRefBillField) entityItem).getRefTableKey();
					EntityItem<?> tableItem = key2Item.get(tableKey);
					ControlAp<?> tableAp = key2Ap.get(tableKey);
					items.remove(tableItem);
					parentIds.add(tableItem.getId());
					if (tableAp != null){
						controlAps.remove(tableAp);
					}
				}
				items.remove(entityItem);
				if (controlAps != null && controlAp != null){
					controlAps.remove(controlAp);
				}
			}else if ("edit".equals(operateType)){
				// edit sets the title as the name of both the item and the control of that key,
				// where each exists.
				String name = (String) fieldInfo.get("title");
				if (entityItem != null) {
					entityItem.setName(new LocaleString(name));
				}
				if (controlAp != null) {
					controlAp.setName(new LocaleString(name));
				}
			}
		}

		//遍历所有的实体，如果该实体的父id在父数组里，则删除该实体
		for (Map.Entry<String, EntityItem<?>> entry : key2Item.entrySet()) {
			// Children of removed tables are found through key2Item, which still holds every
			// original item.
			if (parentIds.contains(entry.getValue().getParentId())){
				items.remove(entry.getValue());
				ControlAp<?> childAp = key2Ap.get(entry.getKey());
				controlAps.remove(childAp);
			}
		}

		Map<String, Object> content = formMeta.buildDesignMeta(localeId);
		Map<String, Object> result = save(content);
		boolean success = (boolean) result.get("success");
		if (!success) {
			List<ErrorInfo> errorList = (List<ErrorInfo>) result.get("errors");
			return buildErrMsg(errorList);
		}
		return null;
	}

	/**
	 * 更新字段
	 * @param formId
	 * @param fields key-entityField,value-formField
	 * @param deleteKeys 要删除的字段的key
	 * @return msg
	 */
	@SuppressWarnings("unchecked")
	public String updateFieldItem(String formId, Map<Field<?>, FieldAp> fields, List<String> deleteKeys, List<Map<String,String>> editKeys){
		//加载设计态的插件元数据,需要的属性是item
		log.debug("updateFieldItem本次要调整的字段为:"+fields+"FormId为:"+formId+"要删除的字段为："+deleteKeys);
		String modelType = "NoCodeModel";
		String localeId = RequestContext.get().getLang().toString();

		Map<String, Object> designerMetadata = MetadataDao.loadDesignerMetadata(formId, localeId);
		FormMetadata formMeta = (FormMetadata) convertTo(designerMetadata, modelType);
		EntityMetadata entityMetadata = formMeta.getEntityMetadata();
		String rootId = entityMetadata.getRootEntity().getId();
		List<EntityItem<?>> items = entityMetadata.getItems();
		Map<String, EntityItem<?>> key2Item = items.stream().collect(Collectors.toMap(AbstractElement::getKey, Function.identity()));

		List<ControlAp<?>> controlAps = formMeta.getItems();
		Map<String, ControlAp<?>> key2Ap = controlAps.stream().collect(Collectors.toMap(AbstractElement::getKey, Function.identity()));

		// An existing item is replaced in place, keeping its position and parent, only when the
		// column name (the start column for date ranges) is non-blank and equal; on a mismatch the
		// old item stays and the new field is dropped. The control is replaced by the same test.
		for (Map.Entry<Field<?>, FieldAp> entry : fields.entrySet()) {
			Field<?> field = entry.getKey();
			String key = field.getKey();
			EntityItem<?> entityItem = key2Item.get(key);
			ControlAp<?> controlAp = key2Ap.get(key);
			FieldAp  fieldAp = entry.getValue();
			String fieldId = field.getId();
			if (StringUtils.isBlank(fieldId)) {
				fieldId = Uuid16.create().toString();
			}
			field.setId(fieldId);
			field.setParentId(rootId);
			//并且将字段属性和form绑定
			fieldAp.setId(fieldId);
			fieldAp.setField(field);
			fieldAp.setFieldId(fieldId);
			fieldAp.setParentId(rootId);
			if (Objects.isNull(entityItem)) {
				items.add(field);
				//新增的字段标记为状态4
				NoCodeFieldAp noCodeFieldAp = (NoCodeFieldAp) fieldAp;
				noCodeFieldAp.setStatus(FieldStatusEnum.NEW.getCode());
				controlAps.add(noCodeFieldAp);

			} else {
				// The position is looked up so the replacement keeps the old item's place in the
				// list.
				int index = items.indexOf(entityItem);
				if (index != -1){
					String fieldName = field.getFieldName();
					String oldFieldName = ((Field<?>) entityItem).getFieldName();
					if (field instanceof NoCodeDateRangeField) {
						NoCodeDateRangeField rangeField = (NoCodeDateRangeField) field;
						fieldName = rangeField.getStartDateFieldName();
						NoCodeDateRangeField oldRangeField = (NoCodeDateRangeField) entityItem;
						oldFieldName = oldRangeField.getStartDateFieldName();
					}
					if (!StringUtils.isBlank(fieldName) && fieldName.equals(oldFieldName)) {
						//字段标识相同的，替换已修改的
						//判断字段名是否为空
						if (StringUtils.isBlank(oldFieldName)) {
							throw new KDBizException("字段名不能为空");
						}
						field.setParentId(entityItem.getParentId());
						items.remove(index);
						items.add(index, field);
					}
				}

				int index1 = controlAps.indexOf(controlAp);
				if (index1 != -1){
					String fieldName = field.getFieldName();
					String oldFieldName = ((Field<?>) entityItem).getFieldName();
					if (field instanceof NoCodeDateRangeField) {
						NoCodeDateRangeField rangeField = (NoCodeDateRangeField) field;
						fieldName = rangeField.getStartDateFieldName();
						NoCodeDateRangeField oldRangeField = (NoCodeDateRangeField) entityItem;
						oldFieldName = oldRangeField.getStartDateFieldName();
					}
					if (!StringUtils.isBlank(fieldName) && fieldName.equals(oldFieldName)) {
						//字段标识相同的，替换已修改的
						fieldAp.setParentId(controlAp.getParentId());
						controlAps.remove(index1);
						controlAps.add(index1, fieldAp);
					}
				}
			}
		}

		//删除想要删除的字段
		if (!deleteKeys.isEmpty()){
			// Deletion follows the same table and child rules as updateOrDel, but a missing key's
			// control removal is not guarded.
			log.debug("本次操作删除的字段是"+ deleteKeys);
			//记录要删除的分录id
			List<String> parentIds  = new ArrayList<>(10);
			for (String key : deleteKeys) {
				EntityItem<?> entityItem = key2Item.get(key);
				if (entityItem instanceof NoCodeMulRefBillField && "2".equals(((NoCodeMulRefBillField) entityItem).getShowType())){
					String tableKey = ((NoCodeMulRefBillField) entityItem).getRefTableKey();
					EntityItem<?> tableItem = key2Item.get(tableKey);
					ControlAp<?> tableAp = key2Ap.get(tableKey);
					items.remove(tableItem);
					parentIds.add(tableItem.getId());
					if (tableAp != null){
						controlAps.remove(tableAp);
					}
				}
				items.remove(entityItem);
				ControlAp<?> controlAp = key2Ap.get(key);
				controlAps.remove(controlAp);
			}
			//遍历所有的实体，如果该实体的父id在父数组里，则删除该实体
			for (Map.Entry<String, EntityItem<?>> entry : key2Item.entrySet()) {
				if (parentIds.contains(entry.getValue().getParentId())){
					items.remove(entry.getValue());
					ControlAp<?> childAp = key2Ap.get(entry.getKey());
					controlAps.remove(childAp);
				}
			}
		}

		// editKeys entries give fieldKey and fieldCaption; the caption becomes the name of both
		// item and control.
		if (!editKeys.isEmpty()){
			for (Map<String, String> field : editKeys) {
				String key = field.get("fieldKey");
				EntityItem<?> entityItem = key2Item.get(key);
				ControlAp<?> controlAp = key2Ap.get(key);
				String name = field.get("fieldCaption");
				if (entityItem != null) {
					entityItem.setName(new LocaleString(name));
				}
				if (controlAp != null) {
					controlAp.setName(new LocaleString(name));
				}
			}
		}

		Map<String, Object> content = formMeta.buildDesignMeta(localeId);
		// Rule-related properties are restored from the loaded metadata before saving, so field
		// updates cannot change them.
		resetRuleProps(content, designerMetadata);
		Map<String, Object> result = save(content, designerMetadata, false);
		boolean success = (boolean) result.get("success");
		if (!success) {
			List<ErrorInfo> errorList = (List<ErrorInfo>) result.get("errors");
			return buildErrMsg(errorList);
		}
		return null;
	}

	/**
	 * Form items and entity items are reset separately, each by matching keys with the old
	 * content.
	 */
	private void resetRuleProps(Map<String, Object> content, Map<String, Object> oldContent) {
		resetFormMeta(content, oldContent, "formmeta");
		resetFormMeta(content, oldContent, "entitymeta");
	}

	/**
	 * 重置formmeta和entitymeta属性
	 */
	private void resetFormMeta(Map<String, Object> content, Map<String, Object> oldContent, String type) {
		// Old items are matched by Key, and duplicate keys in the old list make toMap throw. Form
		// items restore required, status and visibility; entity items restore their default values
		// and required flag.
		List<Map<String, Object>> list = (ArrayList<Map<String, Object>>) ((Map<String, Object>) content.get(type)).get("Items");
		List<Map<String, Object>> oldList = (ArrayList<Map<String, Object>>)((Map<String, Object>) oldContent.get(type)).get("Items");
		Map<String, Map<String, Object>> map = oldList.stream().collect(Collectors.toMap(item -> (String) item.get("Key"), Function.identity()));
		for (Map<String, Object> item : list) {
			if ("formmeta".equals(type)){
				resetProp(item, map, "FieldRequired");
				resetProp(item, map, "Status");
				resetProp(item, map, "Visibility");
			} else {
				resetProp(item, map, "NoCodeDefValue");
				resetProp(item, map, "UploadDefValue");
				resetProp(item, map, "PictureDefValue");
				resetProp(item, map, "DateRangeDefValue");
				resetProp(item, map, "FieldRequired");
			}
		}
	}

	/**
	 * 重置具体的属性
	 */
	private void resetProp(Map<String, Object> item, Map<String, Map<String, Object>> map, String propName){
		// An item without an old counterpart loses the property, except Status, which a new
		// control keeps. With a counterpart the old value is copied, or the property is removed if
		// the old item lacked it; for example an old NoCodeDefValue of "x" overwrites the new one.
		Map<String, Object> oldItem = map.get(item.get("Key"));
		if (oldItem == null) {
			if ("Status".equals(propName)){ //如果是状态字段，就不要删除
				return;
			} else {
				item.remove(propName);
				return;
			}
		}

		if (oldItem.containsKey(propName)) {
			item.put(propName, oldItem.get(propName));
		} else {
			item.remove(propName);
		}
	}

	/**
	 * Joins error texts with no separator and turns every full-width full stop except one in the
	 * last position into a full-width comma; "A。" and "B。" give "A，B。".
	 */
	private String buildErrMsg(List<ErrorInfo> errorList) {
		List<String> list = new ArrayList<>(10);
		for (ErrorInfo error : errorList) {
			list.add(error.getError());
		}
		StringBuilder str = new StringBuilder();
		for (String c : list) {
			str.append(c);
		}
		for (int i = 0; i < str.length() - 1; i++) {
			if (str.charAt(i) == '。') {
				str.setCharAt(i, '，');
			}
		}
		return str.toString();
	}

}
