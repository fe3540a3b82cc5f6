package kd.bos.nocode.design;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.entity.validation.DynamicValidation;
import kd.bos.metadata.entity.validation.RegexValidation;
import kd.bos.metadata.entity.validation.Validation;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.filter.CommonFilterColumnAp;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.cardentry.CardEntryAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.mcontrol.MobCommonBaseDataFilterColumnAp;
import kd.bos.metadata.form.mcontrol.MobCommonCheckBoxFilterColumnAp;
import kd.bos.metadata.form.mcontrol.MobCommonDateFilterColumnAp;
import kd.bos.metadata.form.mcontrol.MobCommonFilterColumnAp;
import kd.bos.metadata.form.mcontrol.mobtable.MobTableAp;
import kd.bos.metadata.form.mcontrol.mobtable.tablecolumn.MobTableColumnAp;
import kd.bos.metadata.form.rule.FieldId;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.metadata.perm.PermissionDimension;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeTextField;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;

public class NoCodeDesignerData {

    /**
     * Only BigIntField and IntegerField are bounded here; any other DecimalField passes without a
     * check. An error is recorded on entityMetadata as well as returned as false.
     */
    private boolean validScope(DecimalField decimalfield, BigDecimal val, EntityMetadata entityMetadata) {
        BigDecimal[] scope = new BigDecimal[2];
        // The "#" pattern prints the bounds as whole numbers, for example 2147483647 rather than
        // 2.147483647E9.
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
        // Both bounds are exclusive, so a value equal to Long.MIN_VALUE, Long.MAX_VALUE,
        // Integer.MIN_VALUE or Integer.MAX_VALUE is reported as out of range.
        boolean valid = scope[0].compareTo(val) < 0 && scope[1].compareTo(val) > 0;
        if (!valid) {
            String errMsg = String.format("数值范围必须位于%s ~ %s之间", df.format(scope[0]), df.format(scope[1]));
            entityMetadata.addError(getErrorInfo(decimalfield.getId(), "DataRange", errMsg));
        }
        return valid;
    }

    /**
     * Records a build error against the entity metadata itself, so itemId is the metadata id and
     * not the id of a field.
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

    private void checkFormResult(String pkFieldName, String tableName, String key, boolean checkEmpty,
            EntityMetadata entityMetadata) {
        // The same pattern is used for the table name, the primary key and the key. It needs at
        // least one character, so an empty value never matches.
        String regex = "[a-z0-9A-Z_]+";
        // A blank table name is reported only when checkEmpty is set. The length and character
        // checks run only on a non-blank name.
        if (StringUtils.isBlank(tableName)) {
            if (checkEmpty) {
                addBuildError(1, "TableName", ResManager.loadKDString("请注意", "DesignerData_31",
                        "bos-designer-plugin") + entityMetadata.getRootEntity().getName().getLocaleValue()
                        + ResManager.loadKDString("表名为空", "DesignerData_32", "bos-designer-plugin"),
                        entityMetadata);
            }
        } else {
            // A name of 25 characters passes; 26 is reported.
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
        // A blank primary key name is allowed and skips both checks.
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
        }
        if (!Pattern.matches(regex, key)) {
            addBuildError(2, "Key", ResManager.loadKDString("标识必须由字母、数字或下划线组成",
                    "DesignerData_38", "bos-designer-plugin"), entityMetadata);
        }
    }

    /**
     * Reports unmapped controls on a form and on the mobile list and mobile form metadata nested
     * inside its BillFormAp. cardEntryApList is shared across the recursion and only grows.
     */
    private void checkEmptyFieldId(AbstractMetadata metadata, EntityMetadata entityMetadata,
            List<CardEntryAp> cardEntryApList) {
        if (metadata instanceof FormMetadata) {
            FormMetadata formMetadata = (FormMetadata) metadata;
            List<ControlAp<?>> controlAps = formMetadata.getItems();
            List<MobTableAp> dataSourceMobTableList = new ArrayList<>();
            List<MobTableColumnAp> mobTableColumnApList = new ArrayList<>();

            // Card entries are gathered before the second loop recurses into the mobile metadata,
            // so tables in the mobile forms can be matched against card entries of the parent form
            // as well as their own.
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
                // Tables and columns are only collected here. They are checked after the loop,
                // once every column of the form has been seen, whatever order the controls come
                // in.
                if (ap instanceof MobTableAp) {
                    dataSourceMobTableList.add((MobTableAp) ap);
                }
                if (ap instanceof MobTableColumnAp) {
                    mobTableColumnApList.add((MobTableColumnAp) ap);
                }

                // A mandatory mobile filter column must carry a default value. This is raised at
                // level 1, while a missing field mapping is raised at level 2.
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
                // An entry-type table without a data source is reported once. Its columns are then
                // skipped, because there is no source to map them to.
                if (StringUtils.equals("entryTable", mobTableAp.getMobTableType()) && mobTableDataSource == null) {
                    addBuildError(2, "MobTableField", String.format(
                            ResManager.loadKDString("请设置%s(%s)数据源", "MobTableDesignerData_2",
                                    "bos-designer-plugin"),
                            mobTableAp.getName(), mobTableAp.getKey()), entityMetadata);
                    continue;
                }

                if (mobTableDataSource != null) {
                    boolean isNotCardEntryMapping = true;
                    // A table whose data source key names a card entry is reported for each
                    // matching card entry. Its column mappings are then not checked.
                    for (CardEntryAp cardEntryAp : cardEntryApList) {
                        if (cardEntryAp.getKey().equals(mobTableAp.getMobTableDataSource().get("Key"))) {
                            addBuildError(2, "MobTableField", String.format(
                                    ResManager.loadKDString("%s(%s)暂不支持映射卡片分录",
                                            "MobTableDesignerData_1", "bos-designer-plugin"),
                                    mobTableAp.getName(), mobTableAp.getKey()), entityMetadata);
                            isNotCardEntryMapping = false;
                        }
                    }

                    for (MobTableColumnAp ap : mobTableColumnApList) {
                        // Only columns whose parent id is this table's id are checked against it.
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
        // Each missing piece (metadata, root entity, main org, the main org item, permission
        // dimension) ends the method silently without changing anything.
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
        String controllType = permissionDimension.getDimension();
        // The data dimension is realigned only when permissions are controlled by organisation. It
        // is then kept pointing at the main org field id and key.
        if (StringUtils.isNotBlank(controllType) && "DIM_ORG".equalsIgnoreCase(controllType)) {
            String dataDimension = permissionDimension.getDataDimension();

            String manOrgField = item.getKey();

            // The write happens only when the stored data dimension differs from the main org id,
            // so a second run changes nothing.
            if (!mainOrgId.equals(dataDimension)) {
                permissionDimension.setDataDimension(mainOrgId);
                permissionDimension.setDataDimensionField(manOrgField);
                entityMetadata.getRootEntity().setPermissionDimension(permissionDimension);
            }
        }

    }

    /**
     * 确认操作插件设置与校验设置
     */
    private void sureOperationValidationsSetting(EntityMetadata entityMetadata) {

        List<EntityItem<?>> items = entityMetadata.getItems();
        // Only the first MainEntity among the items is processed.
        Optional<EntityItem<?>> first = items.stream().filter(x -> x instanceof MainEntity).findFirst();
        if (first.isPresent()) {
            MainEntity mainEntity = (MainEntity)first.get();
            List<Operation> operations = mainEntity.getOperations();

            // The missing delete, new and copy operations are added before the loop, so they also
            // receive the plugin below.
            sureOperationExist(operations, "delete");
            sureOperationExist(operations, "new");
            sureOperationExist(operations, "copy");

            // Every operation's validations are replaced rather than merged. Running this twice
            // gives the same result, with one field validator on save and saveandnew.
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
                    // A new random id is generated on every run, so ids of these validations
                    // change each time the metadata is rebuilt.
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

    private void sureOperationPluginSetting(Operation operation) {
        // The plugin is matched by class name, ignoring case, so repeated runs add it only once
        // per operation.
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
     * Operations are matched by key, ignoring case. A key other than delete, new or copy is never
     * created here.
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
     * Each text field flag produces a single regex validation covering all fields with that flag.
     * A flag no field has adds nothing. Blank values skip the check.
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
     * Does nothing if the form is already enabled. Otherwise it enables the form and entity
     * metadata rows that share formId, and makes every app menu that opens this form visible.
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

        // Menus are matched by form id, ignoring case, and visibility is stored as the string
        // "true".
        appMetadata.getAppMenus().stream().filter(e -> e.getFormId().equalsIgnoreCase(formId))
            .forEach(e -> e.setVisible(Boolean.TRUE.toString()));

        // The form, the entity and then the app metadata are saved in separate calls.
        SaveServiceHelper.update(formMeta);
        SaveServiceHelper.update(entityMeta);
        AppMetaServiceHelper.save(appMetadata);

    }

    /**
     * The codes 1 to 4 are stored as short values.
     */
    enum MetaType {
        Form(1), List(2), MobForm(3), MobList(4);

        private short nCode;

        private MetaType(int code) {
            nCode = (short)code;
        }

        public short getValue() {
            return nCode;
        }
    }

    /**
     * An inner class, so each instance also holds the enclosing NoCodeDesignerData.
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
            // The captured request context is installed on the thread running this task before any
            // metadata call is made.
            RequestContext.copyAndSet(ctx);

            try {
                MetadataDao.clearSubRuntimeMeta(formIds);
            } catch (Exception e) {
                String stack = ExceptionUtils.getExceptionStackTraceMessage(e);
                logger.debug("保存元数据已成功，但是重建子单据运行时出现了一些异常，ERR:" + stack);
            }

        }
    }
}
