// Stand-in for the host platform's ORM, and the data layer under the service helpers: an entity type maps
// to its table (the type's alias; each stored property's alias is its column, the name when it has none;
// the primary key is the key column). Entry (collection) rows go to the item type's table with column fid
// holding the parent row's key. Tables and columns are created when first needed; QFilters become SQL
// with parameters; a dotted property goes through a reference (its table) or an entry (its rows).
package kd.bos.orm;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.entity.Values;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;

public class ORM {

    /** Column of an entry row that holds its parent row's key. */
    public static final String PARENT_COLUMN = "fid";

    private static final Set<String> ENSURED = ConcurrentHashMap.newKeySet();

    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(getType(entityName));
    }

    /** The runtime type of an entity by its name (host entities and saved forms). */
    public static DynamicObjectType getType(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    // ---------------------------------------------------------------- mapping

    public static String table(DynamicObjectType type) {
        String t = type.getAlias();
        return t == null || t.trim().isEmpty() ? type.getName() : t.trim();
    }

    public static String column(IDataEntityProperty p) {
        String c = p.getAlias();
        return c == null || c.trim().isEmpty() ? p.getName() : c.trim();
    }

    /** Whether the property has a column of its own. */
    public static boolean isStored(IDataEntityProperty p) {
        return !(p instanceof DynamicCollectionProperty) && !p.isDbIgnore();
    }

    static String q(String identifier) {
        return "\"" + identifier.toUpperCase() + "\"";
    }

    /** The Java type a property's column keeps. */
    static Class<?> columnClass(IDataEntityProperty p) {
        if (p instanceof DynamicComplexProperty) {
            DynamicObjectType ref = ((DynamicComplexProperty) p).getComplexType();
            return ref == null || ref.getPrimaryKey() == null ? String.class : columnClass(ref.getPrimaryKey());
        }
        Class<?> t = p.getPropertyType();
        if (t == null || Map.class.isAssignableFrom(t)) {
            return String.class;
        }
        if (t.isPrimitive()) {
            t = t == long.class ? Long.class : t == int.class ? Integer.class : t == boolean.class ? Boolean.class
                    : t == double.class ? BigDecimal.class : String.class;
        }
        return t;
    }

    private static String sqlType(Class<?> c) {
        if (c == Long.class) {
            return "BIGINT";
        } else if (c == Integer.class || c == Short.class) {
            return "INT";
        } else if (c == Boolean.class) {
            return "BOOLEAN";
        } else if (Number.class.isAssignableFrom(c)) {
            return "DECIMAL(38,10)";
        } else if (Date.class.isAssignableFrom(c)) {
            return "TIMESTAMP";
        } else if (c == byte[].class) {
            return "VARBINARY";
        }
        return "VARCHAR";
    }

    /** A value as its column keeps it. */
    static Object toColumnValue(IDataEntityProperty p, Object v) {
        if (v instanceof LocaleString || v instanceof OrmLocaleValue) {
            return v.toString();
        }
        if (v instanceof Map) {
            return Values.toLocale(v).toString();
        }
        Class<?> c = columnClass(p);
        Object r = Values.convert(v, c);
        if ("".equals(r) && c != String.class) {
            return null;
        }
        return r instanceof Date && !(r instanceof Timestamp) ? new Timestamp(((Date) r).getTime()) : r;
    }

    /** A column value as the property holds it. */
    static Object fromColumnValue(IDataEntityProperty p, Object v) {
        if (v instanceof Clob) {
            try {
                Clob clob = (Clob) v;
                v = clob.getSubString(1, (int) clob.length());
            } catch (Exception e) {
                throw new DB.DBException(e);
            }
        }
        Class<?> t = p.getPropertyType();
        if (t == OrmLocaleValue.class || t == LocaleString.class) {
            return v == null ? (t == OrmLocaleValue.class ? new OrmLocaleValue() : null) : Values.convert(v.toString(), t);
        }
        if (v instanceof BigDecimal) {
            // The column keeps 10 decimals; the value keeps only those it needs (30, 12.5).
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            v = d.scale() < 0 ? d.setScale(0) : d;
        }
        if (p instanceof DynamicComplexProperty || t == null || t == Object.class) {
            return v;
        }
        return Values.convert(v, t);
    }

    /** Creates the type's table and its columns (and its entries' tables) when they are missing. */
    public static void ensureTable(DynamicObjectType type, boolean entry) {
        String table = table(type);
        String key = DB.getUrl() + "|" + table.toUpperCase();
        Map<String, String> cols = new LinkedHashMap<>();
        ISimpleProperty pk = type.getPrimaryKey();
        if (pk != null) {
            cols.put(column(pk), sqlType(columnClass(pk)));
        }
        if (entry) {
            DynamicObjectType parent = type.getParent();
            Class<?> pc = parent == null || parent.getPrimaryKey() == null ? Long.class : columnClass(parent.getPrimaryKey());
            cols.putIfAbsent(PARENT_COLUMN, sqlType(pc));
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (isStored(p)) {
                cols.putIfAbsent(column(p), sqlType(columnClass(p)));
            }
        }
        List<String> missing = new ArrayList<>();
        for (String c : cols.keySet()) {
            if (!ENSURED.contains(key + "." + c.toUpperCase())) {
                missing.add(c);
            }
        }
        if (!missing.isEmpty()) {
            // Columns are looked up first, so that a table in use by an open transaction is altered
            // only when it really lacks a column.
            try (Connection con = DB.newConnection(); Statement st = con.createStatement()) {
                Set<String> existing = new HashSet<>();
                try (ResultSet rs = con.getMetaData().getColumns(null, null, table.toUpperCase(), null)) {
                    while (rs.next()) {
                        existing.add(rs.getString("COLUMN_NAME").toUpperCase());
                    }
                }
                if (existing.isEmpty()) {
                    String first = cols.keySet().iterator().next();
                    st.execute("CREATE TABLE IF NOT EXISTS " + q(table) + " (" + q(first) + " " + cols.get(first)
                            + (pk != null ? " PRIMARY KEY" : "") + ")");
                    existing.add(first.toUpperCase());
                }
                for (String c : missing) {
                    if (!existing.contains(c.toUpperCase())) {
                        st.execute("ALTER TABLE " + q(table) + " ADD COLUMN IF NOT EXISTS " + q(c) + " " + cols.get(c));
                    }
                    ENSURED.add(key + "." + c.toUpperCase());
                }
            } catch (Exception e) {
                throw new DB.DBException(e);
            }
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() != null) {
                ensureTable(((DynamicCollectionProperty) p).getItemType(), true);
            }
        }
    }

    // ---------------------------------------------------------------- load

    public DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        DynamicObject[] r = load(new Object[]{pk}, type);
        return r.length == 0 ? null : r[0];
    }

    public DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return load(type, new QFilter[]{new QFilter(type.getPrimaryKey().getName(), "in", Arrays.asList(pks))}, null, -1);
    }

    /** Whole records (entries included) that pass the filters, in the order asked, at most top (top < 0: all). */
    public DynamicObject[] load(DynamicObjectType type, QFilter[] filters, String orderBy, int top) {
        ensureTable(type, false);
        List<Object> params = new ArrayList<>();
        String where = where(type, "T0", filters, params);
        String sql = "SELECT " + (top >= 0 ? "TOP " + top + " " : "") + "* FROM " + q(table(type)) + " T0"
                + (where.isEmpty() ? "" : " WHERE " + where) + orderBy(type, "T0", orderBy);
        List<DynamicObject> rows = DB.withConnection(con -> read(con, type, sql, params.toArray(), null));
        DynamicObject[] result = rows.toArray(new DynamicObject[0]);
        loadEntries(type, result);
        return result;
    }

    /** Records of the type from the rows of the SQL; with links given, each row's parent key goes there. */
    private static List<DynamicObject> read(Connection con, DynamicObjectType type, String sql, Object[] params,
                                            List<Object> links) throws Exception {
        List<DynamicObject> rows = new ArrayList<>();
        try (PreparedStatement ps = DB.prepare(con, sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            Map<String, Integer> index = new HashMap<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                index.putIfAbsent(md.getColumnLabel(i).toUpperCase(), i);
            }
            while (rs.next()) {
                DynamicObject o = new DynamicObject(type);
                for (IDataEntityProperty p : type.getProperties()) {
                    Integer i = isStored(p) ? index.get(column(p).toUpperCase()) : null;
                    if (i != null) {
                        o.set(p, fromColumnValue(p, rs.getObject(i)));
                    }
                }
                if (links != null) {
                    links.add(rs.getObject(index.get(PARENT_COLUMN.toUpperCase())));
                }
                rows.add(o);
            }
        }
        return rows;
    }

    private void loadEntries(DynamicObjectType type, DynamicObject[] parents) {
        if (parents.length == 0) {
            return;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof DynamicCollectionProperty) || ((DynamicCollectionProperty) p).getItemType() == null) {
                continue;
            }
            DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
            ensureTable(item, true);
            Map<Object, DynamicObjectCollection> byParent = new LinkedHashMap<>();
            for (DynamicObject parent : parents) {
                DynamicObjectCollection c = ((DynamicCollectionProperty) p).createCollection(parent);
                parent.set(p, c);
                byParent.put(String.valueOf(parent.getPkValue()), c);
            }
            List<Object> keys = new ArrayList<>();
            StringBuilder in = new StringBuilder();
            for (DynamicObject parent : parents) {
                in.append(in.length() == 0 ? "?" : ", ?");
                keys.add(parent.getPkValue());
            }
            DynamicProperty seq = item.getProperty("seq");
            String sql = "SELECT * FROM " + q(table(item)) + " WHERE " + q(PARENT_COLUMN) + " IN (" + in + ") ORDER BY "
                    + (seq != null && isStored(seq) ? q(column(seq)) + ", " : "")
                    + (item.getPrimaryKey() != null ? q(column(item.getPrimaryKey())) : q(PARENT_COLUMN));
            List<Object> links = new ArrayList<>();
            List<DynamicObject> objs = DB.withConnection(con -> read(con, item, sql, keys.toArray(), links));
            List<DynamicObject> children = new ArrayList<>();
            for (int i = 0; i < objs.size(); i++) {
                DynamicObjectCollection c = byParent.get(String.valueOf(links.get(i)));
                if (c != null) {
                    c.add(objs.get(i));
                    children.add(objs.get(i));
                }
            }
            loadEntries(item, children.toArray(new DynamicObject[0]));
        }
    }

    // ---------------------------------------------------------------- save / delete

    /** Inserts new records (a key is generated when empty) and updates the others, entries included. */
    public Object[] save(DynamicObject[] objects) {
        Object[] keys = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            DynamicObjectType type = objects[i].getDynamicObjectType();
            ensureTable(type, false);
            keys[i] = saveRow(objects[i], type, null);
        }
        return keys;
    }

    private Object saveRow(DynamicObject o, DynamicObjectType type, Object parentKey) {
        ISimpleProperty pkProp = type.getPrimaryKey();
        Object pk = o.getPkValue();
        if (isEmptyKey(pk)) {
            Class<?> c = columnClass(pkProp);
            pk = c == String.class ? DBServiceHelper.genStringId() : DBServiceHelper.genGlobalLongId();
            o.set(pkProp, c == Integer.class ? ((Long) pk).intValue() : pk);
            pk = o.getPkValue();
        }
        Object key = toColumnValue(pkProp, pk);
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (isStored(p) && p != pkProp && !column(p).equalsIgnoreCase(PARENT_COLUMN)) {
                cols.add(column(p));
                Object v = p instanceof DynamicComplexProperty ? o.get(p.getName() + "_id") : o.get(p);
                vals.add(toColumnValue(p, v));
            }
        }
        if (parentKey != null) {
            cols.add(PARENT_COLUMN);
            vals.add(parentKey);
        }
        String table = q(table(type));
        DB.withConnection(con -> {
            boolean exists;
            try (PreparedStatement ps = DB.prepare(con, "SELECT COUNT(*) FROM " + table + " WHERE " + q(column(pkProp)) + " = ?",
                    new Object[]{key}); ResultSet rs = ps.executeQuery()) {
                rs.next();
                exists = rs.getLong(1) > 0;
            }
            StringBuilder sql = new StringBuilder();
            if (exists) {
                sql.append("UPDATE ").append(table).append(" SET ");
                for (int i = 0; i < cols.size(); i++) {
                    sql.append(i == 0 ? "" : ", ").append(q(cols.get(i))).append(" = ?");
                }
                sql.append(" WHERE ").append(q(column(pkProp))).append(" = ?");
            } else {
                sql.append("INSERT INTO ").append(table).append(" (").append(q(column(pkProp)));
                for (String c : cols) {
                    sql.append(", ").append(q(c));
                }
                sql.append(") VALUES (?");
                for (int i = 0; i < cols.size(); i++) {
                    sql.append(", ?");
                }
                sql.append(')');
            }
            List<Object> params = new ArrayList<>();
            if (!exists) {
                params.add(key);
            }
            params.addAll(vals);
            if (exists) {
                params.add(key);
            }
            if (exists && cols.isEmpty()) {
                return null;
            }
            try (PreparedStatement ps = DB.prepare(con, sql.toString(), params.toArray())) {
                ps.executeUpdate();
            }
            return null;
        });
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() != null) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
                deleteEntries(item, Arrays.asList(key));
                for (DynamicObject row : (DynamicObjectCollection) o.get(p)) {
                    saveRow(row, item, key);
                }
            }
        }
        return pk;
    }

    private static boolean isEmptyKey(Object pk) {
        return pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0L);
    }

    /** Deletes the entry rows (and theirs) of the given parent keys. */
    private void deleteEntries(DynamicObjectType item, List<Object> parentKeys) {
        if (parentKeys.isEmpty()) {
            return;
        }
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < parentKeys.size(); i++) {
            in.append(i == 0 ? "?" : ", ?");
        }
        String where = " WHERE " + q(PARENT_COLUMN) + " IN (" + in + ")";
        for (IDataEntityProperty p : item.getProperties()) {
            if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() != null
                    && item.getPrimaryKey() != null) {
                List<Object> keys = DB.query(null, "SELECT " + q(column(item.getPrimaryKey())) + " FROM " + q(table(item)) + where,
                        parentKeys.toArray(), rs -> {
                            List<Object> r = new ArrayList<>();
                            while (rs.next()) {
                                r.add(rs.getObject(1));
                            }
                            return r;
                        });
                deleteEntries(((DynamicCollectionProperty) p).getItemType(), keys);
            }
        }
        DB.update(null, "DELETE FROM " + q(table(item)) + where, parentKeys.toArray());
    }

    /** Deletes the records that pass the filters, with their entries; gives how many. */
    public int delete(DynamicObjectType type, QFilter[] filters) {
        ensureTable(type, false);
        List<Object> params = new ArrayList<>();
        String where = where(type, "T0", filters, params);
        String pkCol = q(column(type.getPrimaryKey()));
        List<Object> keys = DB.query(null, "SELECT " + pkCol + " FROM " + q(table(type)) + " T0"
                + (where.isEmpty() ? "" : " WHERE " + where), params.toArray(), rs -> {
                    List<Object> r = new ArrayList<>();
                    while (rs.next()) {
                        r.add(rs.getObject(1));
                    }
                    return r;
                });
        if (keys.isEmpty()) {
            return 0;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() != null) {
                deleteEntries(((DynamicCollectionProperty) p).getItemType(), keys);
            }
        }
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            in.append(i == 0 ? "?" : ", ?");
        }
        return DB.update(null, "DELETE FROM " + q(table(type)) + " WHERE " + pkCol + " IN (" + in + ")", keys.toArray());
    }

    // ---------------------------------------------------------------- plain queries

    public boolean exists(DynamicObjectType type, QFilter[] filters) {
        ensureTable(type, false);
        List<Object> params = new ArrayList<>();
        String where = where(type, "T0", filters, params);
        return DB.query(null, "SELECT TOP 1 1 FROM " + q(table(type)) + " T0" + (where.isEmpty() ? "" : " WHERE " + where),
                params.toArray(), ResultSet::next);
    }

    /**
     * Plain rows of the selected fields ("a, ref.b, entry.c as x"; null or "*" for every stored
     * field): each row is a DynamicObject of a type made of the selected names (or their "as" names).
     * A dotted field joins the referenced table or the entry table (one row per entry row).
     */
    public DynamicObjectCollection query(DynamicObjectType type, String selectFields, QFilter[] filters, String orderBy, int top) {
        ensureTable(type, false);
        List<String[]> fields = new ArrayList<>();
        if (selectFields == null || selectFields.trim().isEmpty() || selectFields.trim().equals("*")) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (isStored(p)) {
                    fields.add(new String[]{p.getName(), p.getName()});
                }
            }
        } else {
            for (String f : selectFields.split(",")) {
                String[] parts = f.trim().split("(?i)\\s+as\\s+");
                if (!parts[0].isEmpty()) {
                    fields.add(new String[]{parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
                }
            }
        }
        Joins joins = new Joins(type);
        DynamicObjectType rowType = new DynamicObjectType(type.getName());
        StringBuilder select = new StringBuilder();
        List<IDataEntityProperty> props = new ArrayList<>();
        for (String[] f : fields) {
            Object[] col = joins.column(f[0]);
            IDataEntityProperty p = (IDataEntityProperty) col[1];
            props.add(p);
            select.append(select.length() == 0 ? "" : ", ").append(col[0]);
            Class<?> c = p == null ? Object.class : p instanceof DynamicComplexProperty ? columnClass(p) : p.getPropertyType();
            DynamicSimpleProperty rp = new DynamicSimpleProperty(f[1], c, null);
            if (p != null && p == type.getPrimaryKey()) {
                rp.setPrimaryKey(true);
            }
            rowType.registerProperty(rp);
        }
        List<Object> params = new ArrayList<>();
        String where = where(type, "T0", filters, params);
        String order = joins.orderBy(orderBy);
        String sql = "SELECT " + (top >= 0 ? "TOP " + top + " " : "") + select + " FROM " + q(table(type)) + " T0"
                + joins.sql() + (where.isEmpty() ? "" : " WHERE " + where) + order;
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        DB.query(null, sql, params.toArray(), rs -> {
            while (rs.next()) {
                DynamicObject row = new DynamicObject(rowType);
                for (int i = 0; i < props.size(); i++) {
                    Object v = rs.getObject(i + 1);
                    row.set(rowType.getProperties().get(i), props.get(i) == null ? v : fromColumnValue(
                            props.get(i) instanceof DynamicComplexProperty ? rowType.getProperties().get(i) : props.get(i), v));
                }
                rows.add(row);
            }
            return null;
        });
        return rows;
    }

    /** The joined tables of a plain query, one per reference or entry reached by a dotted field. */
    private final class Joins {
        private final DynamicObjectType type;
        private final Map<String, Object[]> aliases = new LinkedHashMap<>();
        private final StringBuilder sql = new StringBuilder();

        Joins(DynamicObjectType type) {
            this.type = type;
        }

        /** {SQL column, property (null when the name is taken as a plain column)}. */
        Object[] column(String path) {
            String[] segs = path.split("\\.");
            DynamicObjectType t = type;
            String alias = "T0";
            String prefix = "";
            for (int i = 0; i < segs.length; i++) {
                String s = segs[i];
                DynamicProperty p = t.getProperty(s);
                if (p == null && s.toLowerCase().endsWith("_id") && t.getProperty(s.substring(0, s.length() - 3)) instanceof DynamicComplexProperty) {
                    p = t.getProperty(s.substring(0, s.length() - 3));
                }
                boolean last = i == segs.length - 1;
                if (p == null) {
                    return new Object[]{alias + "." + q(s), null};
                }
                if (last || (p instanceof DynamicComplexProperty && segs[i + 1].equalsIgnoreCase(pkName(p)))) {
                    if (p instanceof DynamicCollectionProperty) {
                        throw new IllegalArgumentException("entry " + p.getName() + " cannot be selected as a field");
                    }
                    return new Object[]{alias + "." + q(ORM.column(p)), p};
                }
                prefix = prefix + "." + s;
                Object[] j = aliases.get(prefix.toLowerCase());
                if (j == null) {
                    String a = "T" + (aliases.size() + 1);
                    if (p instanceof DynamicComplexProperty) {
                        DynamicObjectType ref = ((DynamicComplexProperty) p).getComplexType();
                        ensureTable(ref, false);
                        sql.append(" LEFT JOIN ").append(q(table(ref))).append(' ').append(a).append(" ON ").append(a).append('.')
                                .append(q(ORM.column(ref.getPrimaryKey()))).append(" = ").append(alias).append('.').append(q(ORM.column(p)));
                        j = new Object[]{a, ref};
                    } else if (p instanceof DynamicCollectionProperty) {
                        DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
                        sql.append(" LEFT JOIN ").append(q(table(item))).append(' ').append(a).append(" ON ").append(a).append('.')
                                .append(q(PARENT_COLUMN)).append(" = ").append(alias).append('.').append(q(ORM.column(t.getPrimaryKey())));
                        j = new Object[]{a, item};
                    } else {
                        return new Object[]{alias + "." + q(ORM.column(p)), p};
                    }
                    aliases.put(prefix.toLowerCase(), j);
                }
                alias = (String) j[0];
                t = (DynamicObjectType) j[1];
            }
            throw new IllegalArgumentException(path);
        }

        String orderBy(String orderBy) {
            if (orderBy == null || orderBy.trim().isEmpty()) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (String part : orderBy.split(",")) {
                String[] w = part.trim().split("\\s+");
                sb.append(sb.length() == 0 ? " ORDER BY " : ", ").append(column(w[0])[0]);
                if (w.length > 1) {
                    sb.append(w[1].equalsIgnoreCase("desc") ? " DESC" : " ASC");
                }
            }
            return sb.toString();
        }

        String sql() {
            return sql.toString();
        }
    }

    private static String pkName(DynamicProperty p) {
        DynamicObjectType ref = ((DynamicComplexProperty) p).getComplexType();
        return ref == null || ref.getPrimaryKey() == null ? "id" : ref.getPrimaryKey().getName();
    }

    private String orderBy(DynamicObjectType type, String alias, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            DynamicProperty p = type.getProperty(w[0]);
            sb.append(sb.length() == 0 ? " ORDER BY " : ", ").append(alias).append('.').append(q(p == null ? w[0] : column(p)));
            if (w.length > 1) {
                sb.append(w[1].equalsIgnoreCase("desc") ? " DESC" : " ASC");
            }
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- filters

    private int subqueries;

    /** The filters as one SQL condition (empty when none), their values added to params. */
    public String where(DynamicObjectType type, String alias, QFilter[] filters, List<Object> params) {
        StringBuilder sb = new StringBuilder();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    sb.append(sb.length() == 0 ? "" : " AND ").append(filter(type, alias, f, params));
                }
            }
        }
        return sb.toString();
    }

    private String filter(DynamicObjectType type, String alias, QFilter f, List<Object> params) {
        String s = condition(type, alias, f.getProperty(), f, params);
        for (int i = 0; i < f.getNests().size(); i++) {
            s = "(" + s + (f.getNestIsAnd().get(i) ? " AND " : " OR ") + filter(type, alias, f.getNests().get(i), params) + ")";
        }
        return s;
    }

    private String condition(DynamicObjectType type, String alias, String path, QFilter f, List<Object> params) {
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? null : path.substring(dot + 1);
        DynamicProperty p = type.getProperty(head);
        if (p == null && head.toLowerCase().endsWith("_id")
                && type.getProperty(head.substring(0, head.length() - 3)) instanceof DynamicComplexProperty) {
            p = type.getProperty(head.substring(0, head.length() - 3));
        }
        if (p == null || rest == null) {
            String col = alias + "." + q(p == null ? head : column(p));
            return compare(col, p, f, params);
        }
        String a = "S" + (++subqueries);
        if (p instanceof DynamicComplexProperty) {
            DynamicObjectType ref = ((DynamicComplexProperty) p).getComplexType();
            if (ref == null || rest.equalsIgnoreCase(pkName(p))) {
                return compare(alias + "." + q(column(p)), p, f, params);
            }
            ensureTable(ref, false);
            return alias + "." + q(column(p)) + " IN (SELECT " + a + "." + q(column(ref.getPrimaryKey())) + " FROM "
                    + q(table(ref)) + " " + a + " WHERE " + condition(ref, a, rest, f, params) + ")";
        } else if (p instanceof DynamicCollectionProperty) {
            DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
            ensureTable(item, true);
            return alias + "." + q(column(type.getPrimaryKey())) + " IN (SELECT " + a + "." + q(PARENT_COLUMN) + " FROM "
                    + q(table(item)) + " " + a + " WHERE " + condition(item, a, rest, f, params) + ")";
        }
        return compare(alias + "." + q(column(p)), p, f, params);
    }

    private static String compare(String col, IDataEntityProperty p, QFilter f, List<Object> params) {
        String cp = f.getCP();
        Object v = f.getValue();
        if (f.isExpressValue()) {
            return col + " " + sqlOp(cp) + " " + v;
        }
        switch (cp) {
            case "is null":
                return col + " IS NULL";
            case "is not null":
                return col + " IS NOT NULL";
            case "in":
            case "not in": {
                Collection<?> items = v instanceof Collection ? (Collection<?>) v
                        : v != null && v.getClass().isArray() ? arrayToList(v) : Arrays.asList(v);
                if (items.isEmpty()) {
                    return "in".equals(cp) ? "1 = 0" : "1 = 1";
                }
                StringBuilder sb = new StringBuilder(col).append("in".equals(cp) ? " IN (" : " NOT IN (");
                int i = 0;
                for (Object item : items) {
                    sb.append(i++ == 0 ? "?" : ", ?");
                    params.add(param(p, item));
                }
                return sb.append(')').toString();
            }
            case "like":
            case "not like":
                params.add(v == null ? null : v.toString());
                return col + ("like".equals(cp) ? " LIKE ?" : " NOT LIKE ?");
            case "ftlike":
                params.add("%" + v + "%");
                return col + " LIKE ?";
            default:
                if (v == null) {
                    return col + ("=".equals(cp) || "==".equals(cp) ? " IS NULL" : " IS NOT NULL");
                }
                params.add(param(p, v));
                return col + " " + sqlOp(cp) + " ?";
        }
    }

    private static String sqlOp(String cp) {
        switch (cp) {
            case "==":
                return "=";
            case "!=":
                return "<>";
            case "=": case "<>": case ">": case "<": case ">=": case "<=": case "like": case "not like": case "in": case "not in":
                return cp.toUpperCase();
            default:
                throw new IllegalArgumentException("unknown compare operator: " + cp);
        }
    }

    private static Object param(IDataEntityProperty p, Object v) {
        if (p == null) {
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        }
        try {
            return toColumnValue(p, v);
        } catch (RuntimeException e) {
            return v;
        }
    }

    private static List<Object> arrayToList(Object array) {
        List<Object> r = new ArrayList<>();
        for (int i = 0; i < Array.getLength(array); i++) {
            r.add(Array.get(array, i));
        }
        return r;
    }
}
