// Stand-in for the host platform's form converter: designer content ("formmeta", "entitymeta") to a
// FormMetadata bound to its EntityMetadata, through DesignJson.
package kd.bos.metadata.dao.converter;

import java.util.Map;

import kd.bos.lang.Lang;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;

public class FormMetadataConverter implements IMetadataConverter {

    @Override
    @SuppressWarnings("unchecked")
    public AbstractMetadata convertTo(Map<String, Object> content) {
        String localeId = Lang.get().toString();
        FormMetadata form = DesignJson.metaFromMap((Map<String, Object>) content.get("formmeta"), FormMetadata.class,
                ControlAp.class, localeId);
        Map<String, Object> entity = (Map<String, Object>) content.get("entitymeta");
        if (entity != null) {
            EntityMetadata entityMeta = DesignJson.metaFromMap(entity, EntityMetadata.class, EntityItem.class, localeId);
            entityMeta.createIndex(true);
            form.bindEntityMetadata(entityMeta);
        }
        return form;
    }
}
