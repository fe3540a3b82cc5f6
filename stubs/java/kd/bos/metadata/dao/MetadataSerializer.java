// Stand-in for the host platform's metadata serializer: a metadata to its designer map, as its binder
// says (language, inherit flags, default values).
package kd.bos.metadata.dao;

import java.util.Map;

import kd.bos.lang.Lang;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.converter.DesignJson;
import kd.bos.metadata.domainmodel.DomainModelBinder;

public class MetadataSerializer {
    private final DomainModelBinder binder = new DomainModelBinder();

    /** The model type makes no difference to the designer map. */
    public MetadataSerializer(String modelType) {
    }

    public DomainModelBinder getBinder() { return binder; }

    public Map<String, Object> serializeToMap(AbstractMetadata metadata) {
        String lc = binder.getLCId() == null ? Lang.get().toString() : binder.getLCId();
        return DesignJson.metaToMap(metadata, lc, binder.isSerializeDefaultValue(), binder.isWriteInheritFlag());
    }
}
