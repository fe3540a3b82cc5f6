// Stand-in helper (host platform data layer): converts a held value to the type a getter or a column
// asks for.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public final class Values {

    public static Object convert(Object v, Class<?> type) {
        if (v == null || type == null || type == Object.class || type.isInstance(v)) {
            return v;
        }
        if (v instanceof DataEntityBase && !DataEntityBase.class.isAssignableFrom(type)) {
            v = ((DataEntityBase) v).getPkValue();
            if (v == null || type.isInstance(v)) {
                return v;
            }
        }
        if (type == String.class) {
            return toStr(v);
        } else if (type == Long.class || type == long.class) {
            return toLong(v);
        } else if (type == Integer.class || type == int.class) {
            Long l = toLong(v);
            return l == null ? null : l.intValue();
        } else if (type == Boolean.class || type == boolean.class) {
            return toBool(v);
        } else if (type == BigDecimal.class) {
            return toDecimal(v);
        } else if (Date.class.isAssignableFrom(type)) {
            Date d = toDate(v);
            return d == null || type == Date.class ? d : new Timestamp(d.getTime());
        } else if (type == LocaleString.class) {
            return toLocale(v);
        } else if (type == OrmLocaleValue.class) {
            OrmLocaleValue o = new OrmLocaleValue();
            LocaleString ls = toLocale(v);
            if (ls != null) {
                o.putAll(ls);
            }
            return o;
        }
        return v;
    }

    public static String toStr(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof DataEntityBase) {
            return toStr(((DataEntityBase) v).getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public static Long toLong(Object v) {
        if (v == null) {
            return null;
        } else if (v instanceof Number) {
            return ((Number) v).longValue();
        } else if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        } else if (v instanceof Date) {
            return ((Date) v).getTime();
        } else if (v instanceof DataEntityBase) {
            return toLong(((DataEntityBase) v).getPkValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s).longValue();
    }

    public static Boolean toBool(Object v) {
        if (v == null) {
            return null;
        } else if (v instanceof Boolean) {
            return (Boolean) v;
        } else if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return null;
        } else if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        } else if (v instanceof Number) {
            return new BigDecimal(v.toString());
        } else if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static Date toDate(Object v) {
        if (v == null) {
            return null;
        } else if (v instanceof Date) {
            return (Date) v;
        } else if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        if (s.matches("\\d{9,}")) {
            return new Date(Long.parseLong(s));
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String p : patterns) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(p);
                // no rolling over: 2026-02-30 is not a date
                format.setLenient(false);
                return format.parse(s);
            } catch (ParseException e) {
                // next pattern
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    @SuppressWarnings("unchecked")
    public static LocaleString toLocale(Object v) {
        if (v == null || v instanceof LocaleString) {
            return (LocaleString) v;
        } else if (v instanceof Map) {
            LocaleString ls = new LocaleString();
            ((Map<Object, Object>) v).forEach((k, x) -> ls.put(String.valueOf(k), x == null ? null : x.toString()));
            return ls;
        }
        return new LocaleString(v.toString());
    }
}
