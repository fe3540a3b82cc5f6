// Stand-in for the host platform's form operation: a key, a name, parameters and the confirmation it
// asks for; create picks the operation class by key: save, saveandnew, delete, and newentry_<entry>
// (a new row in the named entry).
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.operate.formop.Delete;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.operate.formop.Save;

public abstract class FormOperate {
    private String operateKey;
    private LocaleString operateName;
    private ConfirmTypes confirmTypes = ConfirmTypes.None;
    private final Map<String, Object> parameter = new HashMap<>();
    private IFormView view;
    /** The message of a successful run; none gives the operation name and "成功". */
    protected LocaleString successMsg;

    public static FormOperate create(String operationKey, IFormView view) {
        String key = operationKey.toLowerCase();
        FormOperate operate;
        String name;
        if ("save".equals(key) || "saveandnew".equals(key)) {
            operate = new Save();
            name = "save".equals(key) ? ResManager.loadKDString("保存", "FormOperate_0", "bos-form-business")
                    : ResManager.loadKDString("保存并新增", "FormOperate_1", "bos-form-business");
        } else if ("delete".equals(key)) {
            operate = new Delete();
            name = ResManager.loadKDString("删除", "FormOperate_2", "bos-form-business");
        } else if (key.startsWith("newentry_")) {
            operate = new NewEntry();
            operate.parameter.put("entryId", operationKey.substring("newentry_".length()));
            name = ResManager.loadKDString("新增分录", "FormOperate_3", "bos-form-business");
        } else {
            throw new KDBizException(ResManager.loadKDString("操作“{0}”不存在", "FormOperate_4", "bos-form-business", operationKey));
        }
        operate.operateKey = operationKey;
        operate.operateName = new LocaleString(name);
        operate.view = view;
        return operate;
    }

    public OperationResult invokeOperation(OperateOption option) {
        OperationResult result = new OperationResult();
        execute(result, option);
        if (result.isSuccess() && result.getMessage() == null) {
            result.setMessage(successMsg == null ? operateName + ResManager.loadKDString("成功", "FormOperate_5", "bos-form-business")
                    : successMsg.toString());
        }
        return result;
    }

    protected abstract void execute(OperationResult result, OperateOption option);

    public String getOperateKey() {
        return operateKey;
    }

    public LocaleString getOperateName() {
        return operateName;
    }

    public void setConfirmTypes(ConfirmTypes confirmTypes) {
        this.confirmTypes = confirmTypes;
    }

    public Map<String, Object> getParameter() {
        return parameter;
    }

    public IFormView getView() {
        return view;
    }
}
