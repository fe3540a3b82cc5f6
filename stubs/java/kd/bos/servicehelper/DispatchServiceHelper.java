// Stand-in for the host platform's service dispatcher: finds <factoryPackage>.ServiceFactory, gets the
// service by name from its static getService(String) and calls the named method by reflection.
package kd.bos.servicehelper;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class DispatchServiceHelper {

    /**
     * appId names the host app that would run the service; in one process every app is this one.
     */
    public static Object invokeService(String factoryPackage, String appId, String serviceName, String methodName,
            Object... args) {
        Object[] params = args == null ? new Object[0] : args;
        try {
            Class<?> factory = Class.forName(factoryPackage + ".ServiceFactory");
            Object service = factory.getMethod("getService", String.class).invoke(null, serviceName);
            Method method = findMethod(service.getClass(), methodName, params);
            if (method == null) {
                throw new KDException(BosErrorCode.bOS, "no method " + methodName + " with " + params.length
                        + " arguments in service " + serviceName);
            }
            method.setAccessible(true);
            return method.invoke(service, params);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new KDException(cause, BosErrorCode.bOS, cause.getMessage());
        } catch (ReflectiveOperationException e) {
            throw new KDException(e, BosErrorCode.bOS, e.getMessage());
        }
    }

    /**
     * The public method with this name whose parameters take the arguments; a bridge method only
     * when nothing else fits.
     */
    private static Method findMethod(Class<?> type, String name, Object[] args) {
        Method found = null;
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && accepts(m.getParameterTypes(), args) && (found == null || found.isBridge())) {
                found = m;
            }
        }
        return found;
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> type = MethodType.methodType(types[i]).wrap().returnType();
            if (args[i] == null ? types[i].isPrimitive() : !type.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
