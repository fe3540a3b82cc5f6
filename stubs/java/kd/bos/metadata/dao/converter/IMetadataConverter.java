// Stand-in for the host platform's converter from designer JSON to metadata.
package kd.bos.metadata.dao.converter;

import java.util.Map;

import kd.bos.metadata.AbstractMetadata;

public interface IMetadataConverter {
    AbstractMetadata convertTo(Map<String, Object> content);
}
