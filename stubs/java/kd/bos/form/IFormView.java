// Stand-in for the host platform's form view: an opened form with its show parameter, data model,
// services, page cache and parent view; it runs operations and sends actions to the client.
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {
    String getPageId();

    String getFormId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    Object getService(Class<?> type);

    IPageCache getPageCache();

    IFormView getParentView();

    void updateView();

    void updateView(String key);

    OperationResult invokeOperation(String operationKey, OperateOption option);

    void showMessage(String title, String message, MessageTypes type);

    void showErrorNotification(String message);

    void showTipNotification(String message, int delay);

    void showSuccessNotification(String message, int delay);
}
