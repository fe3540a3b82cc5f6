// Stand-in for the host platform's form view: an opened form with its show parameter, data model,
// services, page cache and parent view.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {
    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    Object getService(Class<?> type);

    IPageCache getPageCache();

    IFormView getParentView();

    /** Sends one field's or entry's value to the client. */
    void updateView(String key);
}
