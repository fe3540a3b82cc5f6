// Stand-in for the host platform's configuration: settings are system properties; a listener observing
// a key is told when setProperty changes it.
package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfigurationUtil {

    /** Told of a setting's new value. */
    @FunctionalInterface
    public interface ConfigurationChangeListener {
        void onChange(String key, Object newValue);
    }

    private static final Map<String, List<ConfigurationChangeListener>> LISTENERS = new ConcurrentHashMap<>();

    public static void observeChange(String key, ConfigurationChangeListener listener) {
        LISTENERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /** Sets the setting and tells its observers. */
    public static void setProperty(String key, String value) {
        System.setProperty(key, value);
        for (ConfigurationChangeListener listener : LISTENERS.getOrDefault(key, new CopyOnWriteArrayList<>())) {
            listener.onChange(key, value);
        }
    }
}
