/*
 * Form view for no-code bills that adds checks and follow-up work to the standard bill view. It
 * registers no-code default-value and rule services and builds its own model. Before updating the
 * view it caches each control's status from design metadata, and it merges several operation
 * messages into one prompt. invokeOperation runs a chain of gates before delegating to the base
 * view. After a save that returns a primary key, it starts workflow processes on pool threads,
 * chosen from a user-input node cached by an enclosing bill container or else from a trigger mode
 * based on the show parameter's status.
 */
package kd.bos.nocode.mvc;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDefValueProvider;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.rule.RuleContainer;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.converter.FormMetadataConverter;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.nocode.NoCodeBillShowParameter;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.constant.FieldStatusEnum;
import kd.bos.nocode.ext.defvalue.NoCodeFormDefValueProvider;
import kd.bos.nocode.ext.metadata.form.NoCodeBillFormAp;
import kd.bos.nocode.ext.metadata.form.control.NoCodeFieldAp;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeUserInput;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
import kd.bos.nocode.rule.NoCodeFormRuleContainer;
import kd.bos.nocode.util.FieldRequiredValidateUtil;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * 无代码单据的BillView
 *
 */
public class NoCodeBillView extends BillView {
    /**
     * Used to log reflection failures and exceptions thrown by background workflow triggers.
     */
    private static final Log logger = LogFactory.getLog(NoCodeBillView.class);

    /**
     * Passed as the third argument of ResManager.loadKDString when loading the failure title for
     * message boxes.
     */
    private static final String BOS_FORM_METADATA = "bos-form-metadata";
    /** 删除 */
    private final static String OPERATOR_KEY_DELETE = "delete";

    public NoCodeBillView() {
        super();
    }

    @Override
    protected void initiService() {
        super.initiService();

        // Added after the base services are set up; both no-code implementations receive this view
        // as their constructor argument.
        this.addService(IDefValueProvider.class, new NoCodeFormDefValueProvider(this));
        this.addService(RuleContainer.class, new NoCodeFormRuleContainer(this));
    }

    /**
     * The model is built without an app id or permission item, through the three-argument
     * constructor.
     */
    @Override
    protected FormDataModel createDataModel() {
        // NoCodeBillView的BillModel
        return new NoCodeBillModel(getEntityId(), getPageId(), this.services);
    }

    /**
     * 从设计期元数据中取出各控件的Status属性，如果为空，默认为1，<br/>
     * 写入到map, 同时放入缓存。<br/>
     * 缓存中已有对应的值时，不再重新读取。
     */
    @Override
    public void updateView() {
        // 增加缓存，表格行对应的字段属性
        String statusStr = getPageCache().get("currentStatus");
        // A non-blank cached map means the statuses were already read for this page, so the design
        // metadata is not loaded again.
        if (StringUtils.isNotBlank(statusStr)) {
            super.updateView();
            return;
        }

        Map<String, Integer> currentStatus = new HashMap<>(16);
        // The metadata is loaded for the real bill entity id derived from the view's entity id, in
        // the current request language.
        String id = NcEntityTypeUtil.getRealBillEntityId(getEntityId());
        Map<String, Object> designerMetadata = MetadataDao.loadDesignerMetadata(id, RequestContext.get().getLang().toString());
        @SuppressWarnings("deprecation")
        FormMetadataConverter converter = new FormMetadataConverter();
        FormMetadata metadata = (FormMetadata) converter.convertTo(designerMetadata);
        List<ControlAp<?>> controlAps = metadata.getItems();
        for (ControlAp<?> ap : controlAps) {
            // The bill form control itself is left out of the status map.
            if (ap instanceof NoCodeBillFormAp) {
                continue;
            }

            String status = "";
            if (ap instanceof NoCodeFieldAp) {
                status = ((NoCodeFieldAp) ap).getStatus();
            } else {
                // Other controls read "Status" from their custom properties and fall back to the
                // NORMAL code when it is absent.
                status = ap.getCustomProperties().get("Status") == null ? FieldStatusEnum.NORMAL.getCode() : (String) ap.getCustomProperties().get("Status");
            }
            // Every status must parse as an int; an empty or non-numeric value throws
            // NumberFormatException and stops updateView before the base update runs.
            currentStatus.put(ap.getKey(), Integer.parseInt(status));
        }

        // An empty map is not cached, so a form whose only item is the bill form control reloads
        // the metadata on every call.
        if (!currentStatus.isEmpty()) {
            this.getPageCache().put("currentStatus", SerializationUtils.toJsonString(currentStatus));
        }

        super.updateView();
    }

    /*
     * 重写提示框的方法，结果多于一条时合并提示
     */
    @Override
    public void showOperationResult(OperationResult operationResult, String operateName) {
        List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
        // Counts messages plus saved keys. One error and one saved pk gives 2, so the merged
        // prompt is used; a single item goes to the base display.
        int size = (errorInfos.size() + operationResult.getSuccessPkIds().size());
        if (size > 1) {
            showOperationResult_Multi(operationResult, operateName);
        } else {
            super.showOperationResult(operationResult, operateName);
        }
    }

    private void showOperationResult_Multi(OperationResult operationResult, String operateName) {
        List<IOperateInfo> errorOrValidateInfos = operationResult.getAllErrorOrValidateInfo();
        // With detailed infos present, their non-blank messages are joined with newlines into one
        // text; only OperateErrorInfo entries are checked for an error level.
        if (!errorOrValidateInfos.isEmpty()) {
            StringBuilder sbErrors = new StringBuilder();
            boolean bHasError = false;
            for (IOperateInfo errorOrValidateInfo : errorOrValidateInfos) {
                if (errorOrValidateInfo instanceof OperateErrorInfo) {
                    OperateErrorInfo errorInfo = (OperateErrorInfo) errorOrValidateInfo;

                    // Only the exact Error level sets the flag, which picks an error notification
                    // over a tip.
                    if (errorInfo.getLevel() == ErrorLevel.Error) {
                        bHasError = true;
                    }

                    if (StringUtils.isNotBlank(errorInfo.getMessage())) {
                        if (sbErrors.length() > 0) {
                            sbErrors.append("\n");//换行
                        }

                        sbErrors.append(errorInfo.getMessage());
                    }
                } else if (StringUtils.isNotBlank(errorOrValidateInfo.getMessage())) {
                    if (sbErrors.length() > 0) {
                        sbErrors.append("\n");//换行
                    }
                    sbErrors.append(errorOrValidateInfo.getMessage());
                }
            }

            // A joined text longer than 40 characters in a modal form goes to a message box titled
            // with the failure text. Otherwise it is a notification: error if flagged, else a
            // five-second tip.
            if (sbErrors.length() > 40 && getFormShowParameter().getOpenStyle().getShowType() == ShowType.Modal) {
                showMessage(ResManager.loadKDString("操作失败", "AbstractFormView_0", BOS_FORM_METADATA),
                        sbErrors.toString(), MessageTypes.Default);
            } else {
                if (bHasError) {
                    showErrorNotification(sbErrors.toString());
                } else {
                    showTipNotification(sbErrors.toString(), 5000);
                }
            }
        } else {
            // Without detailed infos, a failed result shows its summary message under the same
            // 40-character and modal rule. A null message counts as empty for the length test.
            if (!operationResult.isSuccess()) {
                String msg = operationResult.getMessage() == null ? "" : operationResult.getMessage();
                if (msg.length() > 40 && getFormShowParameter().getOpenStyle().getShowType() == ShowType.Modal) {
                    showMessage(ResManager.loadKDString("操作失败", "AbstractFormView_0", BOS_FORM_METADATA),
                            operationResult.getMessage(), MessageTypes.Default);
                } else {
                    showErrorNotification(operationResult.getMessage());
                }
            } else {
                // A successful result with no infos shows its own message as a five-second success
                // notification.
                showSuccessNotification(operationResult.getMessage(), 5000);
            }
        }
    }

    @Override
    protected FormOperate getOperation(String operationKey) {
        // Delete is forced to default confirmation with a source-name parameter, and save gets
        // custom success text. Delete is matched on the operation's own key, while save is matched
        // on the requested key.
        FormOperate operation = super.getOperation(operationKey);

        // 删除操作使用默认确认方式
        if (OPERATOR_KEY_DELETE.equalsIgnoreCase(operation.getOperateKey())) {
            operation.setConfirmTypes(ConfirmTypes.Default);
            operation.getParameter().put("sourceName", "MessageCallBackType");
        }

        if ("save".equalsIgnoreCase(operationKey)) {
            setSaveSuccessMsg(operation);
        }
        return operation;
    }

    private void setSaveSuccessMsg(FormOperate operation) {
        // successMsg is looked up by reflection on the operation's runtime class. If no such field
        // exists the operation keeps its own text; an access failure is only logged.
        Field successMsgField = ReflectionUtils.findField(operation.getClass(), "successMsg");
        if (successMsgField != null) {
            successMsgField.setAccessible(true);
            try {
                // EDIT status sets "保存成功"; any other status sets "提交成功".
                if (OperationStatus.EDIT == getStatus()) {
                    successMsgField.set(operation, new LocaleString("保存成功"));
                } else {
                    successMsgField.set(operation, new LocaleString("提交成功"));
                }
            } catch (IllegalAccessException e) {
                logger.warn(e);
            }
        }
    }

    /**
     * 复写invokeOperation，加上权限校验
     */
    @Override
    public OperationResult invokeOperation(String operationKey, OperateOption option) {
        // "next" never reaches the base operation; it returns a successful result at once without
        // showing anything.
        if ("next".equalsIgnoreCase(operationKey)) {
            OperationResult result = new OperationResult();
            result.setSuccess(true);
            return result;
        }

        // 必录与必录授权校验
        FieldRequiredValidateUtil fieldRequiredValidateUtil = new FieldRequiredValidateUtil(this, operationKey.toLowerCase());
        Tuple<Boolean, OperationResult> tuple = fieldRequiredValidateUtil.doValidate(option);
        // item1 false means validation failed; item2 holds the messages, shown under the
        // validator's operation name and returned unchanged.
        if (!tuple.item1) {
            showOperationResult(tuple.item2, fieldRequiredValidateUtil.getOpName());
            return tuple.item2;
        }

        boolean isSaving = "save".equalsIgnoreCase(operationKey) || "saveandnew".equalsIgnoreCase(operationKey);
        if (isSaving) {
            // The record-count check gets the form id and 1. Any non-blank text returned becomes a
            // FatalError info in a failed result.
            String sError = NcEntityTypeUtil.checkRecordCount(this.getFormId(), 1);
            if (StringUtils.isNotBlank(sError)) {
                OperationResult result = new OperationResult();
                result.setSuccess(false);
                result.addErrorInfo(new ValidationErrorInfo("",null, 0,  0,  "001",  getOperation(operationKey).getOperateName().toString(), sError, ErrorLevel.FatalError));
                showOperationResult(result, operationKey);
                return result;
            }
        }

        // 校验引用表单的新增权限
        boolean check = checkRefTableInputFunc(operationKey);
        // A permission failure returns a failed result with no error info; the reason reaches the
        // user only as a notification.
        if (!check) {
            showErrorNotification("权限不足");
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            return result;
        }

        boolean checkRefTable = this.checkRefTableData(operationKey);
        // The returned result carries one FatalError validation info with the single-record
        // message, shown before returning.
        if (!checkRefTable) {
            OperationResult result = new OperationResult();
            result.addErrorInfo(new ValidationErrorInfo("",null, 0,  0,  "001",  getOperation(operationKey).getOperateName().toString(), "单条模式下最多只能添加一条记录！", ErrorLevel.FatalError));
            showOperationResult(result, operationKey);
            return result;
        }

        // 保存时忽略规则
        if ("save".equals(operationKey)) {
            getFormShowParameter().setCustomParam("ignoreRules", "true");
        }
        OperationResult result = super.invokeOperation(operationKey, option);

        //保存后可进行流程触发
        if (isSaving) {
            // Workflow triggering happens after the base operation, and the same result object is
            // returned.
            invokeOperation_save(result, option);
        }

        return result;
    }

    /**
     * 引用关系触发新增行时，
     * 1、引用表单来源为"1"时，不校验；
     * 2、否则校验有没有添加记录的权限
     *
     * @param operationKey 当前表单操作
     * @return 校验有没有添加记录的权限
     */
    private boolean checkRefTableInputFunc(String operationKey) {
        // Both reference checks act only on NewEntry operations whose entryId names a
        // NoCodeRefBillTableProp; every other case passes.
        FormOperate operate = getOperation(operationKey);
        if (operate instanceof NewEntry) {
            String entryId = (String) operate.getParameter().get("entryId");
            IDataEntityProperty property = getModel().getProperty(entryId);
            if (property instanceof NoCodeRefBillTableProp) {
                NoCodeRefBillTableProp prop = (NoCodeRefBillTableProp) property;
                // Source form "1" skips the check; otherwise input permission on the referenced
                // bill entity decides.
                if ("1".equals(prop.getSourceForm())) {
                    return true;
                }
                return NoCodePermHelper.checkFuncPermInNoCode(FuncPermItemEnum.input, prop.getBillEntityIdEx());
            }
        }
        return true;
    }

    /**
     * 引用关系触发时，如果引用属性设置为非多条时，最多只能添加一条记录
     *
     * @param operationKey 当前触发的操作
     * @return true 标识通过，false标识不通过
     */
    private boolean checkRefTableData(String operationKey) {
        FormOperate operate = getOperation(operationKey);
        if (operate instanceof NewEntry) {
            String entryId = (String) operate.getParameter().get("entryId");

            IDataEntityProperty property = getModel().getProperty(entryId);
            if (property instanceof NoCodeRefBillTableProp) {
                NoCodeRefBillTableProp prop = (NoCodeRefBillTableProp) property;
                //多条
                if (prop.getMulti() == 1) {
                    return true;
                }

                int size = getModel().getEntryRowCount(entryId);
                //先添加一条则不让继续添加
                if (size >= 1) {
                    return false;
                }
            }
        }

        return true;
    }

    protected OperationResult invokeOperation_save(OperationResult result, OperateOption option) {
        // Null or empty success keys mean nothing was saved, so no process is started.
        if (result.getSuccessPkIds() == null || result.getSuccessPkIds().isEmpty()) {
            return result;
        }

        String formNumber = NcEntityTypeUtil.getRealBillEntityNumber(this.getFormId());
        // Only the first saved primary key is used, even if several were saved.
        Object billPk = result.getSuccessPkIds().get(0);

        triggerProcess(formNumber, billPk);

        return result;
    }

    private void triggerProcess(String entityNumber, Object billPk) {
        if (StringUtils.isBlank(entityNumber) || billPk == null) {
            return;
        }

        // 没有用户输入节点时，按触发方式触发流程
        NoCodeWfNodeUserInput userInputNode = getUserInputNode();
        if (userInputNode == null) {
            // The mode is computed on the calling thread from the show parameter, so the pool task
            // captures only the entity number, key and mode.
            String triggerMode = getTriggerMode();
            // Runs on a pool thread; any exception is only logged, so it cannot change the
            // returned save result.
            ThreadPools.executeOnce("nocode_triggerProcess", () -> {
                try {
                    NoCodeWorkflowServiceHelper.tryTriggerProcessByTriggerMode(entityNumber, billPk.toString(), triggerMode);
                } catch (Exception e) {
                    logger.warn(e);
                }
            });
        } else {
            triggerProcessFromUserInputNode(userInputNode, billPk);
        }


    }

    /**
     * 获得用户输入节点（如果有的话）
     *
     * @return 返回用户输入节点
     */
    private NoCodeWfNodeUserInput getUserInputNode() {
        // The node is read as JSON from the page cache of the nearest bos_nocode_bill view at or
        // above this one; no container or a blank entry yields null.
        IFormView billContainerView = getBillContainer(this);
        if (billContainerView == null) {
            return null;
        }

        String noCodeWfNodeUserInputStr = billContainerView.getPageCache().get("NoCodeWfNodeUserInput");
        if (StringUtils.isNotBlank(noCodeWfNodeUserInputStr)) {
            return SerializationUtils.fromJsonString(noCodeWfNodeUserInputStr, NoCodeWfNodeUserInput.class);
        }

        return null;
    }

    private void triggerProcessFromUserInputNode(NoCodeWfNodeUserInput userInputNode, Object billPk) {
        if (userInputNode == null) {
            return;
        }

        if (StringUtils.isBlank(userInputNode.getTriggerProcess()) || billPk == null) {
            return;
        }

        // The node's trigger text holds comma-separated model ids, each parsed as a Long;
        // "101,102" launches two tasks. A non-numeric entry throws on the calling thread after
        // earlier ids are already scheduled.
        String[] procs = userInputNode.getTriggerProcess().split(",");
        for (String proc : procs) {
            Long modelId = Long.parseLong(proc);
            ThreadPools.executeOnce("nocode_triggerProcessFromUserInputNode", () -> {
                try {
                    // Each model id is triggered on its own pool task with the "bizOperate"
                    // source; failures are only logged.
                    NoCodeWorkflowServiceHelper.tryTriggerProcess(modelId, billPk.toString(), "bizOperate");
                } catch (Exception e) {
                    logger.warn(e);
                }
            });
        }
    }

    /**
     * 根据单据状态获取流程触发方式
     *
     * @return 触发方式编码
     */
    protected String getTriggerMode() {
        // The show parameter is cast, so a view opened with another parameter type throws
        // ClassCastException here.
        NoCodeBillShowParameter formShowParameter = (NoCodeBillShowParameter) this.getFormShowParameter();

        // EDIT maps to edit-submit and ADDNEW to new-submit; any other status maps to new-and-edit
        // submit.
        switch (formShowParameter.getNocodeBillStatus()) {
            case EDIT:
                return WfConsts.FireTypeEnum.EDITSUBMIT.getCode();
            case ADDNEW:
                return WfConsts.FireTypeEnum.NEWSUBMIT.getCode();
            default:
                return WfConsts.FireTypeEnum.NEWANDEDITSUBMIT.getCode();
        }
    }

    @Override
    public void setStatus(OperationStatus value) {
        super.setStatus(value);

        // Keeps the bill status in step with the operation status; anything other than EDIT or
        // ADDNEW becomes VIEW.
        switch (value) {
            case EDIT:
                this.setBillStatus(BillOperationStatus.EDIT);
                break;
            case ADDNEW:
                this.setBillStatus(BillOperationStatus.ADDNEW);
                break;
            default:
                this.setBillStatus(BillOperationStatus.VIEW);
        }
    }

    /**
     * 沿父视图向上查找无代码单据容器
     */
    private IFormView getBillContainer(IFormView view) {
        if (view == null) {
            return null;
        }

        // Matching is case-insensitive and starts at the given view itself; the search returns
        // null once a view has no parent.
        if ("bos_nocode_bill".equalsIgnoreCase(view.getEntityId())) {
            return view;
        }

        return getBillContainer(view.getParentView());
    }
}
