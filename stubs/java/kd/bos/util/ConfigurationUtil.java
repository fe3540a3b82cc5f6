// Stand-in for the host platform's configuration: settings are system properties, which nothing here
// changes at run time, so an observer of a key is never told of a change.
package kd.bos.util;

public class ConfigurationUtil {

    /** Told of a setting's new value. */
    @FunctionalInterface
    public interface ConfigurationChangeListener {
        void onChange(String key, Object newValue);
    }

    public static void observeChange(String key, ConfigurationChangeListener listener) {
        // no setting changes at run time: nothing to tell the listener
    }
}
