package kd.bos.nocode.servicehelper;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Calls a no-code service by name: the service comes from the ServiceFactory of the factory
 * package and the method is called by reflection. Without a method name, "execute" is called.
 */
public class DispatchApiServiceHelper {

    private static final String FACTORY_PACKAGE = "kd.bos.nocode.servicehelper";
    private static final String APP_ID = "nocode";
    private static final String EXECUTE = "execute";

    /**
     * Calls execute(args) of the service. A first argument that is a String is taken as the method
     * name by the overload below, so pass such arguments as an Object[].
     */
    public static Object invokeApiService(String serviceName, Object... args) {
        // The factory package and app id are fixed for all no-code services.
        return invokeApiService(FACTORY_PACKAGE, APP_ID, serviceName, EXECUTE, args);
    }

    /**
     * Java picks this overload whenever the second argument is a String. So ("NoCodeDebugService",
     * "exportMetaByApp", appId) calls exportMetaByApp(appId), not execute.
     */
    public static Object invokeApiService(String serviceName, String methodName, Object... args) {
        return invokeApiService(FACTORY_PACKAGE, APP_ID, serviceName, methodName, args);
    }

    public static Object invokeApiService(String factoryPackage, String appId, String serviceName, String methodName,
            Object... args) {
        // Every overload ends here.
        return DispatchServiceHelper.invokeService(factoryPackage, appId, serviceName, methodName, args);
    }
}
