// Stand-in for the host platform's own service factory (package kd.bos.service), which the host
// dispatcher asks for a service by name: here only MetadataService.
package kd.bos.service;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class ServiceFactory {

    private static final MetadataServiceImpl METADATA_SERVICE = new MetadataServiceImpl();

    public static Object getService(String serviceName) {
        if ("MetadataService".equals(serviceName)) {
            return METADATA_SERVICE;
        }
        throw new KDException(BosErrorCode.bOS, "service not found: " + serviceName);
    }
}
