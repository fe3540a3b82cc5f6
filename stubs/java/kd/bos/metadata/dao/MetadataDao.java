// Stand-in for the host platform's metadata store: each form and each entity metadata is one row of
// t_meta_formdesign / t_meta_entitydesign in H2 (through kd.bos.db.DB), its designer JSON in fdata;
// t_meta_mainentityinfo lists each entity's main table. A host entity (HostEntityTypes) reads as entity
// metadata of its root entity alone.
package kd.bos.metadata.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.HostEntityTypes;
import kd.bos.entity.MainEntityType;
import kd.bos.lang.Lang;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.converter.DesignJson;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {
    public static final String FORM_TABLE = "t_meta_formdesign";
    public static final String ENTITY_TABLE = "t_meta_entitydesign";
    private static final String COLUMNS = "(fid varchar(36) primary key, fnumber varchar(100), fname varchar(255),"
            + " fmodeltype varchar(50), fbizappid varchar(36), fentityid varchar(36), fparentid varchar(36),"
            + " fmasterid varchar(36), fdevtype varchar(10), fisv varchar(50), fenabled boolean default true, fdata clob)";
    private static volatile String tablesUrl;

    /** Creates the metadata tables once per database, on a connection of its own (outside any transaction). */
    public static void ensureTables() {
        String url = DB.getUrl();
        if (url.equals(tablesUrl)) {
            return;
        }
        synchronized (MetadataDao.class) {
            try (Connection con = DB.newConnection(); Statement st = con.createStatement()) {
                st.execute("create table if not exists " + FORM_TABLE + COLUMNS);
                st.execute("create table if not exists " + ENTITY_TABLE + COLUMNS);
                st.execute("create table if not exists t_meta_mainentityinfo (fid varchar(36) primary key,"
                        + " fnumber varchar(100), ftablename varchar(100))");
            } catch (Exception e) {
                throw new DB.DBException(e);
            }
            tablesUrl = url;
        }
    }

    private static String table(MetaCategory category) {
        return category == MetaCategory.Form ? FORM_TABLE : ENTITY_TABLE;
    }

    /** One column of the metadata's row, or null when there is no row. */
    private static String column(MetaCategory category, String id, String column) {
        ensureTables();
        return DB.query(DBRoute.meta, "select " + column + " from " + table(category) + " where fid = ?",
                new Object[]{id}, rs -> rs.next() ? rs.getString(1) : null);
    }

    private static boolean exists(String where, Object value) {
        ensureTables();
        return DB.query(DBRoute.meta, "select top 1 fid from " + FORM_TABLE + " where " + where,
                new Object[]{value}, rs -> rs.next());
    }

    /**
     * The stored designer map ("formmeta" or "entitymeta") of the metadata, in plain maps and lists, with
     * "Enabled" as its row says; or null.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> readDesignMap(String id, MetaCategory category) {
        if (id == null) {
            return null;
        }
        ensureTables();
        return DB.query(DBRoute.meta, "select fdata, fenabled from " + table(category) + " where fid = ?",
                new Object[]{id}, rs -> {
                    if (!rs.next() || rs.getString(1) == null) {
                        return null;
                    }
                    Map<String, Object> map = (Map<String, Object>) plain(JSON.parse(rs.getString(1)));
                    map.put("Enabled", rs.getBoolean(2));
                    return map;
                });
    }

    /** The parsed JSON as plain LinkedHashMaps and ArrayLists, as the designer content is built. */
    @SuppressWarnings("unchecked")
    private static Object plain(Object json) {
        if (json instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<String, Object>) json).forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        if (json instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<Object>) json).forEach(v -> list.add(plain(v)));
            return list;
        }
        return json;
    }

    /** The saved metadata (a FormMetadata, not yet bound, or an EntityMetadata), or null. */
    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        Map<String, Object> map = readDesignMap(id, category);
        if (map == null) {
            return category == MetaCategory.Entity ? hostEntity(id) : null;
        }
        String lc = Lang.get().toString();
        if (category == MetaCategory.Form) {
            return DesignJson.metaFromMap(map, FormMetadata.class, ControlAp.class, lc);
        }
        EntityMetadata entity = DesignJson.metaFromMap(map, EntityMetadata.class, EntityItem.class, lc);
        entity.createIndex(true);
        return entity;
    }

    /** The metadata of a host entity (id and number its name, a root entity on its table), or null. */
    private static EntityMetadata hostEntity(String name) {
        MainEntityType type = HostEntityTypes.get(name);
        if (type == null) {
            return null;
        }
        MainEntity root = new MainEntity();
        root.setId(name);
        root.setKey(name);
        root.setTableName(type.getAlias());
        EntityMetadata meta = new EntityMetadata();
        meta.getItems().add(root);
        meta.setId(name);
        meta.setKey(name);
        meta.setName(type.getDisplayName());
        meta.createIndex(true);
        return meta;
    }

    /** The metadata the runtime uses; the stand-in keeps every metadata whole, so it is the saved one. */
    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        return readMeta(id, category);
    }

    /** The form layout of the entity (the form with that id, else the first form on that entity), or null. */
    public static AbstractMetadata readDefaultLayout(String entityId, boolean isRuntime) {
        if (entityId == null) {
            return null;
        }
        AbstractMetadata form = readMeta(entityId, MetaCategory.Form);
        if (form == null) {
            String id = DB.query(DBRoute.meta, "select top 1 fid from " + FORM_TABLE + " where fentityid = ? order by fid",
                    new Object[]{entityId}, rs -> rs.next() ? rs.getString(1) : null);
            form = id == null ? null : readMeta(id, MetaCategory.Form);
        }
        return form;
    }

    /** The designer content ("formmeta", "entitymeta", id, key, bizappid) of a saved form, or null. */
    public static Map<String, Object> loadDesignerMetadata(String id) {
        return loadDesignerMetadata(id, Lang.get().toString());
    }

    public static Map<String, Object> loadDesignerMetadata(String id, String localeId) {
        Map<String, Object> form = readDesignMap(id, MetaCategory.Form);
        if (form == null) {
            return null;
        }
        Map<String, Object> content = new HashMap<>();
        content.put("formmeta", form);
        String entityId = (String) form.get("EntityId");
        Map<String, Object> entity = readDesignMap(entityId == null ? id : entityId, MetaCategory.Entity);
        if (entity != null) {
            content.put("entitymeta", entity);
        }
        content.put("id", id);
        content.put("key", form.get("Key"));
        content.put("bizappid", form.get("BizappId"));
        return content;
    }

    /** True when a form with this number is saved, or a host entity has it. */
    public static boolean checkNumber(String number) {
        return exists("fnumber = ?", number) || HostEntityTypes.get(number) != null;
    }

    /** True when a form with this name is saved. */
    public static boolean checkName(String name) {
        return exists("fname = ?", name);
    }

    /** The id of the metadata an extension extends; an original is its own master. */
    public static String getMasterId(String id) {
        return column(MetaCategory.Form, id, "coalesce(fmasterid, fid)");
    }

    public static String getNumberById(String id) {
        return column(MetaCategory.Form, id, "fnumber");
    }

    public static String getEntityNumberById(String id) {
        return column(MetaCategory.Entity, id, "fnumber");
    }

    public static String getAppIdByFormId(String formId) {
        return column(MetaCategory.Form, formId, "fbizappid");
    }

    /** The id of the form or entity saved with this number (or this id), or null. */
    public static String getIdByNumber(String number, MetaCategory category) {
        ensureTables();
        return DB.query(DBRoute.meta, "select fid from " + table(category) + " where fnumber = ? or fid = ?",
                new Object[]{number, number}, rs -> rs.next() ? rs.getString(1) : null);
    }

    /** Writes (replaces) the row of a metadata. */
    public static void save(AbstractMetadata meta, MetaCategory category, String entityId) {
        ensureTables();
        Map<String, Object> data = DesignJson.metaToMap(meta, Lang.get().toString(), true, true);
        String name = meta.getName() == null ? null : meta.getName().getLocaleValue();
        DB.update(DBRoute.meta, "delete from " + table(category) + " where fid = ?", new Object[]{meta.getId()});
        DB.update(DBRoute.meta, "insert into " + table(category) + " (fid, fnumber, fname, fmodeltype, fbizappid,"
                + " fentityid, fparentid, fmasterid, fdevtype, fisv, fenabled, fdata) values (?,?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{meta.getId(), meta.getKey(), name, meta.getModelType(), meta.getBizappId(), entityId,
                        meta.getParentId(), meta.getMasterId(), meta.getDevType(), meta.getIsv(), meta.isEnabled(),
                        JSON.toJSONString(data)});
        if (meta instanceof EntityMetadata && ((EntityMetadata) meta).getRootEntity() != null) {
            DB.update(DBRoute.meta, "delete from t_meta_mainentityinfo where fid = ?", new Object[]{meta.getId()});
            DB.update(DBRoute.meta, "insert into t_meta_mainentityinfo (fid, fnumber, ftablename) values (?,?,?)",
                    new Object[]{meta.getId(), meta.getKey(), ((EntityMetadata) meta).getRootEntity().getTableName()});
        }
        clearSubRuntimeMeta(Collections.singletonList(meta.getId()));
    }

    /** Drops the cached runtime types of the extensions of these forms. */
    public static void clearExtendCache(List<String> ids) {
        clearSubRuntimeMeta(ids);
    }

    /** Drops the cached runtime types of these forms (and their numbers); they are built again when asked. */
    public static void clearSubRuntimeMeta(List<String> ids) {
        List<String> names = new ArrayList<>(ids);
        for (String id : ids) {
            String number = getEntityNumberById(id);
            if (number != null) {
                names.add(number);
            }
        }
        EntityMetadataCache.remove(names);
    }

    /**
     * The host's own forms the REST API addresses by number (bos_nocode_filterconfig: the filter items of a
     * form's list), in every database as the host installs them: a form row whose id and number are the
     * form's number, written once on a connection of its own.
     */
    static {
        ensureTables();
        try (Connection con = DB.newConnection(); PreparedStatement ps = con.prepareStatement("insert into "
                + FORM_TABLE + " (fid, fnumber, fmodeltype, fbizappid, fdata) select ?, ?, 'DynamicFormModel', 'nocode_sys', ?"
                + " where not exists (select 1 from " + FORM_TABLE + " where fid = ?)")) {
            for (String number : new String[]{"bos_nocode_filterconfig"}) {
                ps.setString(1, number);
                ps.setString(2, number);
                ps.setString(3, "{\"Id\":\"" + number + "\",\"Key\":\"" + number + "\",\"Items\":[]}");
                ps.setString(4, number);
                ps.executeUpdate();
            }
        } catch (Exception e) {
            throw new DB.DBException(e);
        }
    }
}
