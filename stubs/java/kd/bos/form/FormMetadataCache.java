// Stand-in for the host platform's form configuration cache: read from the saved form metadata.
package kd.bos.form;

import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;

public class FormMetadataCache {

    /** The configuration of the saved form with this number (or id). */
    public static FormConfig getFormConfig(String formNumber) {
        String id = MetadataDao.getIdByNumber(formNumber, MetaCategory.Form);
        FormMetadata form = id == null ? null : (FormMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
        if (form == null) {
            throw new KDBizException("form not found: " + formNumber);
        }
        String entityNumber = MetadataDao.getEntityNumberById(form.getEntityId() == null ? id : form.getEntityId());
        return new FormConfig(entityNumber == null ? form.getKey() : entityNumber);
    }
}
