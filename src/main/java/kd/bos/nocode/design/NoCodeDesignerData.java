package kd.bos.nocode.design;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.converter.FormMetadataConverter;
import kd.bos.metadata.dao.converter.IMetadataConverter;
import kd.bos.metadata.dao.converter.PrintMetadataConverter;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.list.BillListAp;
import kd.bos.nocode.ext.INoCodeTemplateEx;
import kd.bos.nocode.ext.NoCodeBillTemplateEx;
import kd.bos.nocode.ext.NoCodePageTemplateEx;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * Builds design-time metadata maps for no-code forms: blank models, copies of existing forms, and
 * layouts. Each public entry returns formMeta.buildDesignMeta in localeId.
 */
public class NoCodeDesignerData {

    public static final	String TYPE = "_Type_";
    public static final String PERMISSION_ITEM = "PermissionItem";
    public static final String BILL_ENTITY_ID_EX = "BillEntityIdEx";
    public static final String ITEM_ID = "ItemId";
    public static final String DEF_VALUE = "DefValue";
    public static final String IS_COPY = "isCopy";
    /**
     * Names passed as plain strings are stored under this locale, and the design metadata is built
     * in it.
     */
    private String localeId = "zh_CN";

    private static final String UPDATE_SQL ="update %s set  fbizappid = ? where fformid = ?";
    private static final String TABLENAME = "t_meta_bizunitrelform";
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
    protected static ExecutorService es = ThreadPools.newCachedExecutorService("NoCode-DesignerData-Thread", 3, 6);
    private static final Log log = LogFactory.getLog(NoCodeDesignerData.class);
    private static final SysFieldHandler SYS_FIELD_HANDLER = SysFieldHandler.create();
    private static final String KINGDEE = "kingdee";


    /**
     * Only "PrintModel" selects the print converter; every other value gets the form converter. A
     * null modeType throws NullPointerException.
     */
    private IMetadataConverter getMetadataConverter(String modeType) {
        if (modeType.equals("PrintModel"))
        {
            return new PrintMetadataConverter();
        } else {
            return new FormMetadataConverter();
        }
    }

	public Map<String, Object> createBlankModel(Map<String, Object> parameters) {
        // The value must be a Boolean when present, otherwise the cast throws ClassCastException.
        boolean custom = (boolean) parameters.getOrDefault("custom", false);
        String modelType = (String) parameters.get(MODEL_TYPE);
        String key = (String) parameters.get("id");
        Object objName = parameters.get("name");
        LocaleString name = null;
        // A LocaleString is used as is, and an OrmLocaleValue is copied entry by entry. Anything
        // else is cast to String and stored under localeId, so a non-String value throws
        // ClassCastException.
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
        // A blank devType defaults to "0"; only "2" counts as an extension.
        devType = StringUtils.isBlank(devType) ? "0" : devType;
        boolean isExt = "2".equals(devType);
        // A Boolean is taken as is. Any other value counts as true only if its string form parses
        // as true, so null gives false.
        boolean isCopy = parameters.get(IS_COPY) instanceof Boolean ? (Boolean) parameters.get(IS_COPY)
                : Boolean.parseBoolean(String.valueOf(parameters.get(IS_COPY)));

        // The copy path ignores custom, islayout, devType and enabled.
        if (isCopy)
        {
            return copyMeta(parameters);
        }
        boolean isLayout = false;
        if (layoutObj != null) {
            // islayout must be a Boolean if present.
            isLayout = (Boolean) layoutObj;
        }

        // 手机列表父ID及是否布局修正
        if(StringUtils.isBlank(parentId)) {
            if ("MobileListModel".equals(modelType)) {
                // This only applies when the caller gives no parentId. Mobile lists get a fixed
                // parent and are forced to non-layout, so the entity key, name and dbroute below
                // are always set and bizappid becomes mandatory.
                parentId = "766c473d000001ac";
                isLayout = false;
            } else if ("ReportFormModel".equals(modelType)) {
                parentId = "1b760aa100003bac";
            }
        }

        INoCodeTemplateEx template;
        // The template is only consulted when no parentId is given, for the form, or when neither
        // entityId nor parentId is given, for the entity.
        if(custom) {
            template = new NoCodePageTemplateEx();
        } else {
            template = new NoCodeBillTemplateEx();
        }

        FormMetadata formMeta;
        if(StringUtils.isBlank(parentId)) {
            formMeta = template.getFormMetadata();
        } else {
            // Extensions read the parent through readMeta. Other dev types use readRuntimeMeta.
            // The same split is used for the entity reads below.
            if (isExt) {
                formMeta = (FormMetadata)MetadataDao.readMeta(parentId, MetaCategory.Form);
            } else {
                formMeta = (FormMetadata)MetadataDao.readRuntimeMeta(parentId, MetaCategory.Form);
            }
            // A new id makes the loaded parent a new form rather than the parent itself. The
            // parent's inheritPath is extended below, e.g. "P0,P1" with parent "P2" gives
            // "P0,P1,P2".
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
        formMeta.setName(name);

        String entityId = (String) parameters.get(ENTITY_ID);
        EntityMetadata entityMeta;
        //有entityId传入时,按entityId读取实体元数据
        if (StringUtils.isNotBlank(entityId)) {
            // With an explicit entityId, the entity keeps its own id and parent, and entityId
            // stays as passed.
            if(isLayout) {
                entityMeta = (EntityMetadata)MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
            } else {
                if (!isExt) {
                    entityMeta = (EntityMetadata)MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
                } else {
                    entityMeta = (EntityMetadata)MetadataDao.readMeta(entityId, MetaCategory.Entity);
                }
            }
            // The root entity must be a QueryEntity here, otherwise the cast throws. entityName is
            // only overridden when one is passed.
            if("QueryListModel".equals(modelType)){
                QueryEntity queryEntity = (QueryEntity) entityMeta.getRootEntity();
                if(parameters.get("entityName") != null ){
                    queryEntity.setEntityName(( String) parameters.get("entityName"));
                }
            }
        }else if(StringUtils.isNotBlank(parentId)) {
            if(isLayout) {
                entityMeta = (EntityMetadata)MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);
            } else {
                    if (!isExt) {
                        entityMeta = (EntityMetadata)MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);
                    } else {
                        entityMeta = (EntityMetadata)MetadataDao.readMeta(formMeta.getEntityId(), MetaCategory.Entity);
                    }
            }
            entityMeta.setParentId(parentId);
            // The entity is re-keyed to the new form id, so form and entity share one id. entityId
            // is reassigned to match for setEntityId below.
            entityMeta.setId(formMeta.getId());
            entityMeta.setModelType(modelType);
            entityMeta.getRootEntity().setTemplate(false);
            // Non-extension bill entities get a default page setting with all four page keys
            // empty.
            if (entityMeta.getRootEntity() instanceof BillEntity && !isExt) {
                ((BillEntity)entityMeta.getRootEntity()).setDefaultPageSetting("{\"mblist\":\"\",\"pclist\":\"\",\"pcbill\":\"\",\"mbbill\":\"\"}");
            }
            setInheritFlag(entityMeta.getItems());
            entityId = formMeta.getId();

            //继承表单设置移动列表类型及多视图类型列表实体Id
            String mobListEntityId = (String) parameters.get(MOB_LIST_ENTITY_ID);
            if(StringUtils.isNotBlank(mobListEntityId)) {
                // The list item is looked up by a fixed key, and its entity id is only changed
                // when the item exists.
                BillListAp billListAp = (BillListAp)formMeta.getItem("1DRUs1sCNW");
                if (billListAp != null) {
                    billListAp.setEntityId(mobListEntityId);
                }
            }
        }else{
            // A template entity is given the form's id, so form and entity share one id.
            entityMeta = template.getEntityMetadata();
            entityId = formMeta.getId();
            entityMeta.setId(entityId);
        }
        //todo 判断是否用开发者的应用id
        DynamicObject bizappObj = null;
        if(StringUtils.isNotBlank(bizappid)) {
            // loadSingle is only called for a non-blank id.
            bizappObj = BusinessDataServiceHelper.loadSingle(bizappid, "bos_devportal_bizapp", "industry,dbroute");
        }
        // Non-layout forms need a bizapp record to supply dbroute. A blank bizappid, or a
        // loadSingle that finds nothing, throws the "bizappid为空" error. Layout forms skip this and
        // keep the entity's key and name.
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

        // bizappid is copied even when null, which is possible only for layouts.
        formMeta.setBizappId(bizappid);
        entityMeta.setBizappId(bizappid);

        formMeta.bindEntityMetadata(entityMeta);
        formMeta.setEntityId(entityId);

        // A blank ISV id falls back to "kingdee", and form and entity get the same value.
        String currentIsv = ISVService.getISVInfo().getId();
        if(StringUtils.isBlank(currentIsv)){
            currentIsv = KINGDEE;
        }
        entityMeta.setIsv(currentIsv);
        formMeta.setIsv(currentIsv);

        // enabled is applied only when passed, and must then be a Boolean.
        Boolean enabled = (Boolean)parameters.get("enabled");
        if(Objects.nonNull(enabled)){
            formMeta.setEnabled(enabled);
            entityMeta.setEnabled(enabled);
        }
        return formMeta.buildDesignMeta(this.localeId);
	}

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

        FormMetadata formMeta = (FormMetadata) MetadataDao.readMeta(srcFormId, MetaCategory.Form);
        // Only forms whose id equals their entity id can be copied. Other forms throw before any
        // id is generated or anything is read further.
        if(!StringUtils.equals(formMeta.getId(), formMeta.getEntityId())){
            throw new KDException(BosErrorCode.bOS, String.format(ERROR_FORMAT,ResManager.loadKDString("该类型单据不支持复制",
                    "DesignerData_89", BOS_DESIGNER_PLUGIN, new Object[0])));
        }
        // The source's devType and inheritPath are kept. parentId comes from the parameters and
        // may be null.
        formMeta.setId(DBServiceHelper.genStringId());
        formMeta.setModelType(modelType);
        formMeta.setParentId(parentId);
        formMeta.setKey(key);
        formMeta.setName(name);

        String entityId = formMeta.getEntityId();
        EntityMetadata entityMeta = (EntityMetadata)MetadataDao.readMeta(entityId, MetaCategory.Entity);
        // The entity takes the new form id, so the copy keeps the same-id rule checked above.
        // entityId is then reassigned to that id for setEntityId.
        entityMeta.setId(formMeta.getId());
        entityMeta.setModelType(modelType);
        entityMeta.getRootEntity().setTemplate(false);
        // Unlike createBlankModel, every bill entity gets the empty default page setting here,
        // with no extension check.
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

        // A copy always needs a resolvable bizappid, regardless of layout, because the entity
        // always gets a new key and dbroute.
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

        return formMeta.buildDesignMeta(this.localeId);
    }

    public Map<String, Object> createOriginalLayout(Map<String, Object> parameters) {
        String modelType = (String) parameters.get(MODEL_TYPE);
        String key = (String) parameters.get("id");
        Object objName = parameters.get("name");
        // Parsed from the string form, so a missing value gives false.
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
        // isPc is false only for mobile list, mobile form and mobile bill models, and it is only
        // evaluated when no parentId was passed.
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
            // A default layout is looked up only for PC layouts with no parent. If none is found,
            // the bill template's form is used unchanged.
            if (isLayout && isPc) {
                formMeta = (FormMetadata)MetadataDao.readDefaultLayout(entityId, isRuntime);
            }
            if(formMeta == null){
                formMeta = template.getFormMetadata();
            } else {
                // Order matters here: parentId and inheritPath are taken from the loaded layout's
                // own id before setId replaces it. For example, inheritPath "A" and id "B" give
                // parentId "B", inheritPath "A,B", and then a fresh id.
                String id = DBServiceHelper.genStringId();
                formMeta.setParentId(formMeta.getId());
                formMeta.setInheritPath(formMeta.getInheritPath() + "," + formMeta.getId());
                formMeta.setId(id);
                formMeta.setModelType(modelType);
                formMeta.setDevType(devType);
            }
        } else {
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
            // Unlike createBlankModel, devType plays no part here. Layouts read runtime entity
            // metadata and everything else reads through readMeta.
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

        if(!isLayout) {
            entityMeta.setKey(key);
            entityMeta.setName(new LocaleString(localeId, name));
            entityMeta.getRootEntity().setKey(key);

            if (StringUtils.isNotBlank(bizappid)) {

                // Only dbroute is loaded here; a blank bizappid on a non-layout throws below.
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
        // Only the form gets the ISV here; the entity metadata keeps whatever ISV it was read
        // with.
        formMeta.setIsv(currentIsv);

        return formMeta.buildDesignMeta(this.localeId);
    }

}
