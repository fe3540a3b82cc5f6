/*
 * Looks services up by name. getService maps the name to a class name through the SERVICES table
 * and throws a KDException for an unregistered name. Otherwise it returns one instance per class
 * from INSTANCES, created by reflection on first use. Instances are keyed by class name, so names
 * that point to the same class share one object. For example, AppendEntryRowsRestApiService and
 * DeleteEntryRowsRestApiService get the same EntryRowsRestApiServiceImpl.
 */
package kd.bos.nocode.servicehelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * The registry of the no-code services: a service name (for the REST services, the simple name of
 * the service interface) maps to its implementation class. Each service is made once and shared.
 */
public class ServiceFactory {

    /**
     * SERVICES is filled only in the static initializer and only read after that, which is why a
     * plain HashMap serves here.
     */
    private static final Map<String, String> SERVICES = new HashMap<>();
    /**
     * Concurrent first calls for the same class go through computeIfAbsent on a ConcurrentHashMap,
     * which runs newInstance at most once per key.
     */
    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();

    static {
        // One line per service: SERVICES.put(name, implementation class name).
        SERVICES.put("NoCodeDefValueCalculatorService", "kd.bos.nocode.mservice.impl.NoCodeDefValueCalculatorServiceImpl");
        SERVICES.put("NoCodeDebugService", "kd.bos.nocode.mservice.impl.NoCodeDebugServiceImpl");
        SERVICES.put("NoCodeQingService", "kd.bos.nocode.mservice.impl.NoCodeQingServiceImpl");
        SERVICES.put("NoCodeDesignMetadataService", "kd.bos.nocode.mservice.impl.NoCodeDesignMetadataServiceImpl");
        SERVICES.put("NoCodeWfDesignerService", "kd.bos.nocode.mservice.impl.NoCodeWfDesignerServiceImpl");
        SERVICES.put("QueryRestApiService", "kd.bos.nocode.restapi.service.QueryRestApiServiceImpl");
        SERVICES.put("TreeQueryRestApiService", "kd.bos.nocode.restapi.service.TreeQueryRestApiServiceImpl");
        SERVICES.put("SaveRestApiService", "kd.bos.nocode.restapi.service.SaveRestApiServiceImpl");
        SERVICES.put("DeleteRestApiService", "kd.bos.nocode.restapi.service.DeleteRestApiServiceImpl");
        SERVICES.put("BatchRestApiService", "kd.bos.nocode.restapi.service.BatchRestApiServiceImpl");
        // Nested classes use the binary "$" form that Class.forName expects.
        SERVICES.put("SubmitRestApiService", "kd.bos.nocode.restapi.service.StatusRestApiServiceImpl$Submit");
        SERVICES.put("UnSubmitRestApiService", "kd.bos.nocode.restapi.service.StatusRestApiServiceImpl$UnSubmit");
        SERVICES.put("AuditRestApiService", "kd.bos.nocode.restapi.service.StatusRestApiServiceImpl$Audit");
        SERVICES.put("UnAuditRestApiService", "kd.bos.nocode.restapi.service.StatusRestApiServiceImpl$UnAudit");
        SERVICES.put("EnableRestApiService", "kd.bos.nocode.restapi.service.StatusRestApiServiceImpl$Enable");
        SERVICES.put("DisableRestApiService", "kd.bos.nocode.restapi.service.StatusRestApiServiceImpl$Disable");
        SERVICES.put("AppendEntryRowsRestApiService", "kd.bos.nocode.restapi.service.EntryRowsRestApiServiceImpl");
        SERVICES.put("DeleteEntryRowsRestApiService", "kd.bos.nocode.restapi.service.EntryRowsRestApiServiceImpl");
        SERVICES.put("ImageRestApiService", "kd.bos.nocode.restapi.service.sys.AttachmentRestApiServiceImpl");
        SERVICES.put("PrintRestApiService", "kd.bos.nocode.restapi.service.PrintRestApiServiceImpl");
        SERVICES.put("NoCodeFilterService", "kd.bos.nocode.mservice.impl.NoCodeFilterServiceImpl");
    }

    public static Object getService(String serviceName) {
        String className = SERVICES.get(serviceName);
        if (className == null) {
            throw new KDException(BosErrorCode.bOS,
                    String.format(ResManager.loadKDString("服务 %s 未注册", "ServiceFactory_0", "bos-nocode"), serviceName));
        }
        // Instances are cached under the class name, not the service name.
        return INSTANCES.computeIfAbsent(className, ServiceFactory::newInstance);
    }

    private static Object newInstance(String className) {
        try {
            // Class.newInstance needs an accessible no-argument constructor.
            return Class.forName(className).newInstance();
        } catch (ReflectiveOperationException e) {
            // ReflectiveOperationException covers an unknown class, a failed instantiation and
            // denied access, and all are wrapped. When newInstance throws inside computeIfAbsent,
            // nothing is stored, so a later call tries again.
            throw new KDException(e, BosErrorCode.bOS, e.getMessage());
        }
    }
}
