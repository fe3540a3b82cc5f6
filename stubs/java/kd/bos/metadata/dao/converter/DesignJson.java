// Stand-in for the host platform's designer JSON binding: a map's "_Type_" names the bean class (host
// metadata or own NoCode* classes), its other keys go to the bean's setters (any case); back again,
// every getter that has a setter gives a key. Plain reflection.
package kd.bos.metadata.dao.converter;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;

public final class DesignJson {
    public static final String TYPE = "_Type_";

    /** Packages searched for a "_Type_" name, host metadata first, then the own NoCode metadata. */
    private static final String[] PACKAGES = {"kd.bos.metadata", "kd.bos.metadata.entity",
            "kd.bos.metadata.entity.commonfield", "kd.bos.metadata.entity.businessfield",
            "kd.bos.metadata.entity.operation", "kd.bos.metadata.entity.validation", "kd.bos.metadata.form",
            "kd.bos.metadata.form.control", "kd.bos.metadata.form.cardentry", "kd.bos.metadata.form.mcontrol",
            "kd.bos.metadata.form.mcontrol.mobtable", "kd.bos.metadata.form.mcontrol.mobtable.tablecolumn",
            "kd.bos.metadata.form.rule", "kd.bos.metadata.list", "kd.bos.metadata.report", "kd.bos.metadata.perm",
            "kd.bos.metadata.filter", "kd.bos.nocode.ext.metadata.entity", "kd.bos.nocode.ext.metadata.entity.field",
            "kd.bos.nocode.ext.metadata.form", "kd.bos.nocode.ext.metadata.form.control",
            "kd.bos.nocode.ext.metadata.form.container"};

    private static final Map<String, Class<?>> TYPES = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Map<String, Method>> SETTERS = new ConcurrentHashMap<>();

    /** The class a "_Type_" names, or null when none of the metadata packages has it. */
    public static Class<?> resolve(String type) {
        if (type == null) {
            return null;
        }
        Class<?> found = TYPES.computeIfAbsent(type, t -> {
            for (String p : PACKAGES) {
                try {
                    return Class.forName(p + "." + t);
                } catch (ClassNotFoundException e) {
                    // next package
                }
            }
            return Void.class;
        });
        return found == Void.class ? null : found;
    }

    /** Setters of a class by lower-case property name. */
    public static Map<String, Method> setters(Class<?> cls) {
        return SETTERS.computeIfAbsent(cls, c -> {
            Map<String, Method> m = new HashMap<>();
            for (Method method : c.getMethods()) {
                if (method.getName().startsWith("set") && method.getName().length() > 3
                        && method.getParameterCount() == 1 && !Modifier.isStatic(method.getModifiers())) {
                    m.putIfAbsent(method.getName().substring(3).toLowerCase(), method);
                }
            }
            return m;
        });
    }

    /** A bean of the map's "_Type_" (else of the given class) with the map's values set. */
    @SuppressWarnings("unchecked")
    public static <T> T toBean(Map<String, Object> map, Class<T> defaultType, String localeId) {
        Class<?> cls = resolve((String) map.get(TYPE));
        if (cls == null || (defaultType != null && !defaultType.isAssignableFrom(cls))) {
            cls = defaultType;
        }
        if (cls == null) {
            throw new IllegalArgumentException("Unknown metadata type: " + map.get(TYPE));
        }
        try {
            Object bean = cls.getConstructor().newInstance();
            fill(bean, map, localeId, AbstractMetadata.class.isAssignableFrom(cls) ? "Items" : TYPE);
            return (T) bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + cls.getName(), e);
        }
    }

    /** Sets each key of the map (but "_Type_" and the skipped keys) through the bean's setter. */
    public static void fill(Object bean, Map<String, Object> map, String localeId, String... skip) {
        Map<String, Method> setters = setters(bean.getClass());
        outer:
        for (Map.Entry<String, Object> e : map.entrySet()) {
            String k = e.getKey();
            for (String s : skip) {
                if (s.equals(k)) {
                    continue outer;
                }
            }
            if (TYPE.equals(k)) {
                continue;
            }
            Method setter = setters.get(k.toLowerCase());
            if (setter == null) {
                if (bean instanceof AbstractElement) {
                    ((AbstractElement) bean).getCustomProperties().put(k, e.getValue());
                }
                continue;
            }
            Object v = convert(e.getValue(), setter.getParameterTypes()[0], setter.getGenericParameterTypes()[0], localeId);
            if (v == null && setter.getParameterTypes()[0].isPrimitive()) {
                continue;
            }
            try {
                setter.invoke(bean, v);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalArgumentException("Cannot set " + k + " of " + bean.getClass().getSimpleName(), ex);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Object convert(Object v, Class<?> cls, Type type, String localeId) {
        if (v == null) {
            return null;
        }
        if (cls.isInstance(v) && !(v instanceof Collection) && !(v instanceof Map && !Map.class.isAssignableFrom(cls))) {
            return v;
        }
        if (cls == LocaleString.class) {
            if (v instanceof Map) {
                return LocaleString.fromMap((Map<String, String>) v);
            }
            return new LocaleString(localeId, String.valueOf(v));
        }
        if (cls == String.class) {
            return v instanceof Map || v instanceof Collection ? JSON.toJSONString(v) : String.valueOf(v);
        }
        if (List.class.isAssignableFrom(cls) && v instanceof Collection) {
            Type item = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
            Class<?> itemCls = item instanceof Class ? (Class<?>) item
                    : item instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) item).getRawType() : Object.class;
            List<Object> list = new ArrayList<>();
            for (Object o : (Collection<Object>) v) {
                list.add(convert(o, itemCls, item, localeId));
            }
            return list;
        }
        if (v instanceof Map && !Map.class.isAssignableFrom(cls) && !cls.getName().startsWith("java.")) {
            return toBean((Map<String, Object>) v, cls == Object.class ? null : (Class<Object>) cls, localeId);
        }
        if (v instanceof String && ((String) v).isEmpty() && cls != String.class) {
            return null;
        }
        return TypeUtils.cast(v, cls, ParserConfig.getGlobalInstance());
    }

    /**
     * The designer map of a bean: "_Type_", the kept keys, then each getter that has a setter (null
     * values, nested elements and metadata left out; default values too when asked).
     */
    public static Map<String, Object> toMap(Object bean, String localeId, boolean writeDefaults, boolean writeInherit) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(TYPE, bean.getClass().getSimpleName());
        if (bean instanceof AbstractElement) {
            map.putAll(((AbstractElement) bean).getCustomProperties());
        }
        Object defaults = null;
        if (!writeDefaults) {
            try {
                defaults = bean.getClass().getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                defaults = null;
            }
        }
        Map<String, Method> setters = setters(bean.getClass());
        for (Method getter : bean.getClass().getMethods()) {
            String n = getter.getName();
            String prop = n.startsWith("get") ? n.substring(3) : n.startsWith("is") ? n.substring(2) : null;
            if (prop == null || prop.isEmpty() || getter.getParameterCount() != 0 || Modifier.isStatic(getter.getModifiers())
                    || !setters.containsKey(prop.toLowerCase()) || ("Inherit".equals(prop) && !writeInherit)) {
                continue;
            }
            try {
                Object v = getter.invoke(bean);
                if (v == null || v instanceof AbstractElement || v instanceof AbstractMetadata
                        || (defaults != null && !(v instanceof Collection) && Objects.equals(v, getter.invoke(defaults)))
                        || (v instanceof Collection && ((Collection<?>) v).stream().anyMatch(AbstractElement.class::isInstance))) {
                    continue;
                }
                if (v instanceof Collection && ((Collection<?>) v).isEmpty() && defaults != null) {
                    continue;
                }
                map.put(Character.toUpperCase(prop.charAt(0)) + prop.substring(1), toValue(v, localeId, writeDefaults));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot read " + prop + " of " + bean.getClass().getSimpleName(), e);
            }
        }
        return map;
    }

    private static Object toValue(Object v, String localeId, boolean writeDefaults) {
        if (v instanceof LocaleString) {
            String s = ((LocaleString) v).getItem(localeId);
            return s != null ? s : ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                list.add(toValue(o, localeId, writeDefaults));
            }
            return list;
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v.getClass().getName().startsWith("kd.bos.")) {
            return toMap(v, localeId, writeDefaults, false);
        }
        return v;
    }

    /** The designer map of a metadata: its header values and "Items", one map per element. */
    public static Map<String, Object> metaToMap(AbstractMetadata meta, String localeId, boolean writeDefaults, boolean writeInherit) {
        Map<String, Object> map = toMap(meta, localeId, writeDefaults, writeInherit);
        List<Object> items = new ArrayList<>();
        for (AbstractElement item : meta.getItems()) {
            items.add(toMap(item, localeId, writeDefaults, writeInherit));
        }
        map.put("Items", items);
        return map;
    }

    /** A metadata from its designer map: header values through setters, then one element per item. */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractMetadata> T metaFromMap(Map<String, Object> map, Class<T> defaultType,
            Class<? extends AbstractElement> itemType, String localeId) {
        T meta = toBean(map, defaultType, localeId);
        List<Map<String, Object>> items = (List<Map<String, Object>>) map.get("Items");
        if (items != null) {
            List<AbstractElement> target = (List<AbstractElement>) meta.getItems();
            for (Map<String, Object> item : items) {
                target.add(toBean(item, (Class<AbstractElement>) itemType, localeId));
            }
        }
        return meta;
    }
}
