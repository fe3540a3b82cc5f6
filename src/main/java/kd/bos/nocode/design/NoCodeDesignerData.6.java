package kd.bos.nocode.design;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.isv.ISVService;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.AlterTableUtil;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.MobileFormAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.FlatFieldAp;
import kd.bos.metadata.list.BillListAp;
import kd.bos.metadata.list.MobileListAp;
import kd.bos.metadata.report.ReportListAp;
import kd.bos.threads.ThreadPools;

public class NoCodeDesignerData {

    /**
     * A single pool shared by all instances, used for the asynchronous clearing of sub runtime
     * metadata caches.
     */
    protected static ExecutorService es = ThreadPools.newCachedExecutorService("NoCode-DesignerData-Thread",3,6);

    /**
     * 元数据类型枚举
     */
    enum MetaType {
        /**
         * 表单
         */
        Form((short)1),
        /**
         * 列表
         */
        List((short)2),
        /**
         * 移动表单
         */
        MobForm((short)3),
        /**
         * 移动列表
         */
        MobList((short)4);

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
        List<EntityItem<?>> entityItems = entityMetadata.getItems();
        for(EntityItem<?> item : entityItems) {
            String tableName = null;
            if(item instanceof Field) {
                if(item instanceof MulBasedataField) {
                    tableName = ((MulBasedataField) item).getTableName();
                }
            } else if(item instanceof Entity) {
                tableName = ((Entity<?, ?>) item).getTableName();;
            }
            // Plain fields carry no table of their own and keep a null name, so only multi-select
            // basedata fields and entities are checked.
            if(tableName == null) {
                continue;
            }
            // Trimming and ignoring case means "t_demo_U " is rejected as well. Blank names pass.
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
        String isv = ISVService.getISVInfo().getId();
        List<ControlAp<?>> controlAps = formMeta.getItems();
        BillFormAp billFormAp = null;
        for (ControlAp<?> controlAp : controlAps) {
            // The BillFormAp is captured before the root-type skip below, so its own key is never
            // checked but it still drives the list and mobile checks at the end. If several are
            // present, the last one wins.
            if (controlAp instanceof BillFormAp) {
                billFormAp = (BillFormAp)controlAp;
            }
            String fieldKey = controlAp.getKey();
            // Root page controls are skipped, since their keys are the form or list numbers rather
            // than field keys.
            if(judgeControlApType(controlAp)){
                continue;
            }
            if(!startWithNumber(fieldKey)){
                continue;
            }
            // A key starting with a digit is rejected at level 2 unless the ISV id itself starts
            // with a digit and the key starts with that id. In that case it is only reported at
            // level 1, as a note about possible oql and algo query trouble.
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
        List<EntityItem<?>> entityItems = entityMeta.getItems();
        for (EntityItem<?> aap : entityItems) {
            // A fresh builder per item keeps one error per item instead of one per failed rule.
            StringBuilder msgList = new StringBuilder();
            if (aap instanceof Field) {
                String field = ((Field<?>) aap).getFieldName();
                if(startWithNumber(field)){
                    // 实体:%s 标识:%s 的字段名:%s 不能以[0-9]数字开头
                    String tpl = ResManager.loadKDString("实体:%s 标识:%s 的字段名:%s 不能以[0-9]数字开头","DesignerData_43","bos-designer-plugin");
                    //getName可能为空
                    LocaleString nameLocale = aap.getName();
                    // The name may be null, in which case an empty string goes into the message.
                    String name = nameLocale == null ? "" : nameLocale.getLocaleValue();
                    String msg = type.getLocaleValue() + String.format(tpl, name, aap.getKey(), field);
                    msgList.append(msg).append("，");
                }
                if (aap instanceof DateRangeField && metaType == MetaType.Form) {
                    // 日期范围:%s 的标识:%s 不能以[0-9]数字开头
                    DateRangeField field1 = (DateRangeField) aap;
                    LocaleString nameLocale = aap.getName();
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
                if (aap instanceof TimeRangeField && metaType == MetaType.Form) {
                    // 时间范围:%s 的标识:%s 不能以[0-9]数字开头
                    TimeRangeField field1 = (TimeRangeField) aap;
                    LocaleString nameLocale = aap.getName();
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
                if (aap instanceof MulBasedataField) {
                    String tableName = ((MulBasedataField) aap).getTableName();
                    if(startWithNumber(tableName)){
                        //多选基础资料:%s 标识:%s 的表名:%s 不能以[0-9]数字开头
                        String tpl = ResManager.loadKDString("“多选基础资料”:“%s”标识:%s的表名:%s 不能以[0-9]数字开头",
                                "DesignerData_44", "bos-designer-plugin");
                        //getName可能为空
                        LocaleString nameLocale = aap.getName();
                        String name = nameLocale == null ? "" : nameLocale.getLocaleValue();
                        String msg = type.getLocaleValue() + String.format(tpl, name, aap.getKey(), tableName);
                        msgList.append(msg).append("，");
                    }
                }
            }
            if (aap instanceof Entity) {
                //实体:%s 标识:%s 的表名:%s 不能以[0-9]数字开头
                String tableName = ((kd.bos.metadata.entity.Entity<?, ?>) aap).getTableName();
                if(startWithNumber(tableName)){
                    String tpl = ResManager.loadKDString("实体:%s 标识:%s 的表名:%s 不能以[0-9]数字开头","DesignerData_45","bos-designer-plugin");
                    //getName可能为空
                    LocaleString nameLocale = aap.getName();
                    String name = nameLocale == null ? "" : nameLocale.getLocaleValue();
                    String msg = type.getLocaleValue() + String.format(tpl, name, aap.getKey(), tableName);
                    msgList.append(msg).append("，");
                }
            }
            if (msgList == null || msgList.length() == 0) continue;
            // All messages for one entity item are joined with full-width commas. The last comma
            // becomes a full-width period so each item yields a single level 2 error.
            if (msgList.charAt(msgList.length() - 1) == '，') {
                msgList.setCharAt(msgList.length() - 1, '。');
            }
            addBuildError(2, "FieldKey", msgList.toString(), entityMeta);
        }

        // These calls check the list, mobile form and mobile list pages against the same entity.
        // Without a BillFormAp all three get null and return at once. The date and time range
        // checks run only for MetaType.Form, so they are skipped in these calls.
        FormMetadata listMeta = null == billFormAp? null : billFormAp.getListMeta();
        checkNumberConstraint(listMeta,entityMeta,ResManager.getLocaleString("列表","MetaIsvCheck_1","bos-designer-plugin"),MetaType.List);
        FormMetadata mobMeta = null == billFormAp? null : billFormAp.getMobMeta();
        checkNumberConstraint(mobMeta,entityMeta,ResManager.getLocaleString("移动表单","MetaIsvCheck_2","bos-designer-plugin"),MetaType.MobForm);
        FormMetadata mobListMeta = null == billFormAp? null : billFormAp.getMobListMeta();
        checkNumberConstraint(mobListMeta,entityMeta,ResManager.getLocaleString("移动列表","MetaIsvCheck_3","bos-designer-plugin"),MetaType.MobList);
    }

    private boolean judgeControlApType(ControlAp<?> controlAp) {
        return controlAp instanceof FormAp || controlAp instanceof BillFormAp || controlAp instanceof BillListAp||
                controlAp instanceof MobileFormAp || controlAp instanceof MobileListAp;
    }

    private static String checkNumber = "designer.save.ignorechecknumber";

    private static boolean ignoreCheckNumber;


    private boolean isCheckNumber() {
        return !ignoreCheckNumber;
    }

    private boolean checkNumber(FormMetadata metadata) {
        String key = metadata.getRootAp().getKey();
        // Lower-casing with Locale.ENGLISH makes "_MOB" and "_Mob" match too, independent of the
        // server's default locale. The error is attached to this form metadata and false is
        // returned.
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
        // For devType "2" the master id is queued, and the extension cache for this id is cleared
        // right away on the calling thread. Otherwise only this id is queued.
        if("2".equals(formMeta.getDevType())) {//同时清除主元数据
            formIds.add(formMeta.getMasterId());
            if(StringUtils.isNotBlank(formMeta.getId())){
                MetadataDao.clearExtendCache(Collections.singletonList(formMeta.getId()));
            }
        }else {
            formIds.add(formMeta.getId());
        }
        // The request context is read here on the calling thread and passed to the task, which
        // runs later on the shared pool.
        es.execute(new ClearSubRuntimeMetaRunnable(RequestContext.get(),formIds));
    }

    public AbstractMetadata convertTo(Map<String, Object> content, String modelType) {
        return this.getMetadataConverter(modelType).convertTo(content);
    }

    public Map<String, Object> serializeToMap(AbstractMetadata metadata, String modelType, String localeId) {
        MetadataSerializer serializer = new MetadataSerializer(modelType);
        DomainModelBinder binder = (DomainModelBinder) serializer.getBinder();
        binder.setLCId(localeId);
        // Inherit flags are written and default values left out, so the map holds only values that
        // differ from defaults.
        binder.setWriteInheritFlag(true);
        binder.setSerializeDefaultValue(false);
        return serializer.serializeToMap(metadata);
    }

    protected void checkEntityId (AbstractMetadata metadata) {
        if (metadata instanceof FormMetadata) {
            EntityMetadata entityMetadata = ((FormMetadata)metadata).getEntityMetadata();
            List<EntityItem<?>> entityItems = entityMetadata.getItems();
            List<String> entityIdList = entityItems.stream().map(item -> item.getId()).collect(Collectors.toList());
            List<ControlAp<?>> aps = ((FormMetadata)metadata).getItems();
            for (ControlAp<?> ap : aps) {
                boolean entityExist = false;
                // Report list and flat field controls are skipped before the FieldAp branch, and
                // any other control type is ignored.
                if (ap instanceof ReportListAp || ap instanceof FlatFieldAp) {
                    continue;
                } else if (ap instanceof FieldAp) {
                    // Field controls with a blank field id are not bound to the entity and are
                    // skipped.
                    if (StringUtils.isBlank(((FieldAp)ap).getFieldId())) {
                        continue;
                    }
                    // A control counts as bound if either its own id or its field id is an entity
                    // item id.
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
                    // The check stops at the first control whose field or entry id is missing, so
                    // at most one such error is added per call.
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
        // Only the exact value "false" disables the check; the default and any other value keep it
        // on.
        if(StringUtils.equals("false", checkRule)){
            return;
        }
        if(entityMetadata == null)
            return;
        // With neither a route key nor a root table name there is no stored table to compare
        // against.
        if(StringUtils.isBlank(entityMetadata.getDBRouteKey()) && StringUtils.isBlank(entityMetadata.getRootEntity().getTableName()))
            return;
        for(kd.bos.metadata.entity.Entity<?,?> entity : entityMetadata.getEntitys()){
            //校验该表的表单字段
            checkEncryptFieldInEntry(entity,entityMetadata,oldEntityMetadata);
        }
    }
    private void checkEncryptFieldInEntry(kd.bos.metadata.entity.Entity<?,?> entity, EntityMetadata entityMetadata, final EntityMetadata oldEntityMetadata){

        String dbrouteKey = entityMetadata.getDBRouteKey();

        List<Field<?>> cols = new ArrayList<Field<?>>(16);

        for(EntityItem<?> ap : entity.getItems()){
            checkEncryptFieldSingle(oldEntityMetadata, cols, ap);
        }
        // Nothing changed its encrypt flag, so the schema lookup and the row query are avoided.
        if(cols.isEmpty())
            return;

        //获取表结构
        DbMetadataTable table = AlterTableUtil.getTableSchema(dbrouteKey, entity.getTableName(), false);

        // With no table or no columns yet, nothing is stored, and the change is allowed.
        if (table == null || table.getColumns().isEmpty())
            return;//无表，为新字段

        //执行校验
        String sql = String.format("select top 1 %s from %s ;", ((DbMetadataColumn) table.getColumns().get(0)).getName(),entity.getTableName());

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

        for(Field<?> ap : cols){
            //检查加密存储属性
            handleEncryptErrMsg(entityMetadata, table, ap);
        }
    }

    private void handleEncryptErrMsg(final EntityMetadata entityMetadata, final DbMetadataTable table, final Field<?> ap) {
        DbMetadataColumn value = null;
        // Only whether the column exists is used. A field with no column yet has nothing stored,
        // so its encrypt flag may change freely.
        boolean existedColumn = table.getColumns().TryGetValue(ap.getFieldName(), new RefObject(value));
        if(!existedColumn)
            return; //新添加的字段
        //字段：不允许在数据表已有数据的情况下，修改【加密存储】属性
        String msg = MessageFormat.format(
                ResManager.loadKDString("\"{0}\"字段：不允许在数据表已有数据的情况下，修改【加密存储】属性","DesignerData_73", "bos-designer-plugin"), ap.getName().toString());
        this.addBuildError(2, "FieldKey", msg, entityMetadata);
    }

    private void checkEncryptFieldSingle(final EntityMetadata oldEntityMetadata, final List<Field<?>> cols, EntityItem<?> ap) {
        // Null items are skipped. Only fields are considered, entities and other items are not.
        if (ap != null && Field.class.isAssignableFrom(ap.getClass())) {
            Field<?> f = (Field<?>) ap;
            // Fields without a column name are not stored in the table and cannot hold encrypted
            // data.
            if (StringUtils.isBlank(f.getFieldName()))
                return;
            //校验是否修改加密属性
            if (this.isFieldEncryptChanged(f, oldEntityMetadata)) {
                cols.add((Field<?>) ap);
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
        // Without old metadata there is nothing to compare, so no change is reported.
        if(oldEntityMetadata == null){
            return false;
        }
        Field<?> oldfield = oldEntityMetadata.getFieldByKey(currentField.getKey());
        // A field missing from the old metadata is new and counts as unchanged.
        if (oldfield == null){
            return false;
        }
        // The unary ! binds before ==, so this reads (!old) == current and is true exactly when
        // the two encrypt flags differ, in either direction.
        return !oldfield.isEncrypt() == currentField.isEncrypt();
    }
}
