// Stand-in for the host platform's web-side dispatcher: calls a service of the host's own service
// factory (kd.bos.service) through the host dispatcher.
package kd.bos.web;

public class DispatchServiceHelper {

    private static final String BOS_FACTORY_PACKAGE = "kd.bos.service";

    public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... args) {
        return kd.bos.servicehelper.DispatchServiceHelper.invokeService(BOS_FACTORY_PACKAGE, appId, serviceName,
                methodName, args);
    }
}
