/*
 * Each public method stands alone: it reads or rewrites platform metadata and returns its result
 * as JSON text or a file URL. Form and entity inputs go through id(), which turns a number or id
 * into a saved id or throws a business exception. The exports build one JSON document with appMeta
 * and upload it as it is or zipped. Import reverses this and accepts either form. Import and
 * fixupData both save through the designer and collect each form's outcome with saveDesign.
 * clearInvalidWfInfo deletes instance rows by SQL and may then reset the record's lock field,
 * while getJarInfo only reads files.
 */
package kd.bos.nocode.mservice.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.nocode.restapi.common.result.RestApiFile;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodeWorkflowServiceUtil;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 元数据调试服务：表单与实体的设计元数据、表单实体与分录的表、应用元数据导出到文件与从文件导入、
 * 按标记修复数据、清理单据失效的流程信息、类路径上的 jar 信息。表单与实体按编码或 id 指定。
 */
public class NoCodeDebugServiceImpl {

    /**
     * The resource project under which this class's messages are looked up.
     */
    private static final String PROJECT = "bos-nocode";

    /** The saved design map of the form. */
    public String getFormMetadata(String formId) {
        // An unknown number or id throws through id() before anything is read.
        return JSON.toJSONString(MetadataDao.readDesignMap(id(formId, MetaCategory.Form), MetaCategory.Form));
    }

    /** The saved design map of the entity. */
    public String getEntityMetadata(String entityId) {
        return JSON.toJSONString(MetadataDao.readDesignMap(id(entityId, MetaCategory.Entity), MetaCategory.Entity));
    }

    /** The tables of the form's entity: the main table first, then each entry's; each with its parent table and field columns. */
    public String getTableInfo(String formId) {
        // A flat list in which each entry names its parentTable, so nesting is recorded by
        // reference rather than by structure.
        List<Object> tables = new ArrayList<>();
        addTable(tables, NcEntityTypeUtil.getDataEntityType(formId), null);
        return JSON.toJSONString(tables);
    }

    /**
     * Walks depth-first and adds a table before its properties, so a parent always comes before
     * its entries. Example: a bill with entry E holding sub-entry S gives [bill, E, S], with E's
     * parentTable the bill's table and S's parentTable E's table.
     */
    private static void addTable(List<Object> tables, DynamicObjectType type, String parentTable) {
        Map<String, Object> table = new LinkedHashMap<>();
        Map<String, String> columns = new LinkedHashMap<>();
        table.put("entity", type.getName());
        table.put("table", ORM.table(type));
        table.put("parentTable", parentTable);
        table.put("columns", columns);
        tables.add(table);
        // Collection properties become tables of their own; among the rest, only stored properties
        // become columns, mapped from property name to column name.
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                addTable(tables, ((DynamicCollectionProperty) p).getItemType(), ORM.table(type));
            } else if (ORM.isStored(p)) {
                columns.put(p.getName(), ORM.column(p));
            }
        }
    }

    /** The app's exported metadata zipped into a file; its URL, or null when the app has nothing. */
    public String exportMetaByApp(String appId) {
        // Shares appMeta with the JSON export, so both carry the same content.
        byte[] meta = appMeta(appId);
        if (meta == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The try block closes the zip before out is read, which writes the archive's closing
        // directory; reading out inside the block would give an incomplete archive.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // Writes a single entry named after the app; importMetaByApp reads only the first
            // entry of an archive.
            zip.putNextEntry(new ZipEntry(appId + ".json"));
            zip.write(meta);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return FileService.upload(appId + ".zip", out.toByteArray());
    }

    /** The app's exported metadata in a JSON file; its URL, or null when the app has nothing. */
    public String exportJsonMetaByApp(String appId) {
        byte[] meta = appMeta(appId);
        return meta == null ? null : FileService.upload(appId + ".json", meta);
    }

    /** {"app": the app's metadata, "forms": [designer content of each form]}, or null when the app has neither. */
    private static byte[] appMeta(String appId) {
        AppMetadata app = AppMetaServiceHelper.loadAppMetadataById(appId);
        DynamicObject bizApp = BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp");
        // When no app metadata is saved but the bizapp record exists, a bare AppMetadata is built
        // from that record's id, number and route.
        if (app == null && bizApp != null) {
            app = new AppMetadata();
            app.setId(appId);
            app.setNumber(bizApp.getString("number"));
            app.setDbRoute(bizApp.getString("dbroute"));
        }
        List<Object> forms = new ArrayList<>();
        // The forms are the rows of the form table whose fbizappid equals appId, in number order.
        for (String id : formIds("fbizappid = ?", appId)) {
            forms.add(MetadataDao.loadDesignerMetadata(id));
        }
        // An app that is null but has forms still exports; import then finds no app value and
        // saves only the forms.
        if (app == null && forms.isEmpty()) {
            return null;
        }
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("app", app);
        meta.put("forms", forms);
        // UTF-8 here matches the decoding in importMetaByApp.
        return JSON.toJSONString(meta).getBytes(StandardCharsets.UTF_8);
    }

    /** Saves the app and each form of an exported file (zip or JSON) through the designer; each form's result by number. */
    public String importMetaByApp(RestApiFile file) {
        byte[] data = file.getFileData();
        // A zip archive starts with the bytes "PK"; anything else is taken to be the JSON itself.
        if (data.length > 1 && data[0] == 'P' && data[1] == 'K') {
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
                // Only the first entry is read. With no entry, the loop ends at once and data
                // becomes empty.
                zip.getNextEntry();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = zip.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                data = out.toByteArray();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        JSONObject meta = JSON.parseObject(new String(data, StandardCharsets.UTF_8));
        // Without a forms array the file is refused with a business error before anything is
        // saved.
        if (meta == null || meta.getJSONArray("forms") == null) {
            throw new KDBizException(ResManager.loadKDString("文件不是导出的应用元数据", "NoCodeDebugServiceImpl_0", PROJECT));
        }
        // The app is saved first, then each form in file order.
        if (meta.get("app") != null) {
            AppMetaServiceHelper.save(meta.getObject("app", AppMetadata.class));
        }
        Map<String, Object> results = new LinkedHashMap<>();
        // Each element must be a JSON object. A save that reports failure is recorded and the loop
        // goes on.
        for (Object form : meta.getJSONArray("forms")) {
            saveDesign(results, (JSONObject) form);
        }
        return JSON.toJSONString(results);
    }

    /**
     * Saves again, through the designer, each form the tag names (an app id: its forms; or a form's
     * number or id), so that what the save pipeline sets up is set up anew; each form's result by number.
     */
    public String fixupData(String tag) {
        Map<String, Object> results = new LinkedHashMap<>();
        // One query matches the tag as app id, number or form id, with rows ordered by number.
        for (String id : formIds("fbizappid = ? or fnumber = ? or fid = ?", tag, tag, tag)) {
            saveDesign(results, MetadataDao.loadDesignerMetadata(id));
        }
        return JSON.toJSONString(results);
    }

    /** true, or the save's errors. */
    private static void saveDesign(Map<String, Object> results, Map<String, Object> content) {
        Map<String, Object> result = new NoCodeDesignerData().save(content);
        // A missing or non-TRUE success flag records the errors value, which may be null. Results
        // are keyed by the content's key, so a repeated key keeps only the later result.
        results.put((String) content.get("key"), Boolean.TRUE.equals(result.get("success")) ? Boolean.TRUE : result.get("errors"));
    }

    private static List<String> formIds(String where, Object... params) {
        // Makes sure the metadata tables exist before the raw query.
        MetadataDao.ensureTables();
        // Only the where text is joined into the SQL; the callers pass fixed conditions with ?
        // placeholders and the values as params.
        return DB.query(DBRoute.meta, "select fid from " + MetadataDao.FORM_TABLE + " where " + where + " order by fnumber",
                params, rs -> {
                    List<String> ids = new ArrayList<>();
                    while (rs.next()) {
                        ids.add(rs.getString(1));
                    }
                    return ids;
                });
    }

    /**
     * Clears the flow info of a record that no flow stands behind: its process instances whose model
     * is gone (all of them when the record is gone) and then, when none is left, its flow lock.
     */
    public String clearInvalidWfInfo(String entityNumber, String pkId) {
        MainEntityType type = NcEntityTypeUtil.getDataEntityType(entityNumber);
        String number = type.getName();
        DynamicObject record = BusinessDataServiceHelper.loadSingle(
                type.getPrimaryKey().getPropertyType() == Long.class ? Long.valueOf(pkId) : pkId, number);
        // The models still defined for this entity; instances of these are kept and only instances
        // of other models are removed.
        List<Map<String, Object>> models = NoCodeWorkflowServiceUtil.getProcessesByEntityNumber(number);
        List<Object> params = new ArrayList<>(Arrays.asList(number, pkId));
        String sql = "delete from t_wf_nocode_instance where fentitynumber = ? and fbusinesskey = ?";
        // When the record is gone or no models are left, every instance of the record is deleted.
        // Example: models 5 and 9 add "fmodelid not in (?,?)", with params [number, pkId, 5, 9].
        if (record != null && !models.isEmpty()) {
            sql += " and fmodelid not in (" + String.join(",", Collections.nCopies(models.size(), "?")) + ")";
            // Model ids arrive as text and are bound as Long, so a non-numeric id throws.
            models.forEach(m -> params.add(Long.valueOf((String) m.get("id"))));
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("cleared", DB.update(DBRoute.meta, sql, params.toArray()));
        // Unlocks only when the record exists, its type has the lock field and no instance row
        // remains after the delete. Because of short-circuiting, the query runs only when the
        // first two conditions hold.
        boolean unlock = record != null && type.getProperty(WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY) != null
                && !DB.query(DBRoute.meta, "select top 1 fid from t_wf_nocode_instance where fentitynumber = ? and fbusinesskey = ?",
                        new Object[]{number, pkId}, rs -> rs.next());
        if (unlock) {
            record.set(WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY, null);
            SaveServiceHelper.save(new DynamicObject[]{record});
        }
        result.put("unlocked", unlock);
        return JSON.toJSONString(result);
    }

    /** The jars on the class path whose file name holds jarname (all when blank): path, size, time and manifest. */
    public String getJarInfo(String jarname) {
        // Starts from the JVM class path and then adds each URLClassLoader's entries up the parent
        // chain. The linked set drops duplicates and keeps the order in which paths were first
        // seen.
        Set<String> paths = new LinkedHashSet<>(Arrays.asList(System.getProperty("java.class.path").split(File.pathSeparator)));
        for (ClassLoader cl = getClass().getClassLoader(); cl != null; cl = cl.getParent()) {
            for (URL url : cl instanceof URLClassLoader ? ((URLClassLoader) cl).getURLs() : new URL[0]) {
                try {
                    paths.add(new File(url.toURI()).getPath());
                } catch (URISyntaxException | IllegalArgumentException e) {
                    // not a local file
                }
            }
        }
        List<Object> jars = new ArrayList<>();
        for (String path : paths) {
            File file = new File(path);
            // Keeps only existing .jar files whose name contains jarname, compared with case; a
            // blank jarname keeps every jar.
            if (!file.isFile() || !file.getName().endsWith(".jar") || (StringUtils.isNotBlank(jarname) && !file.getName().contains(jarname))) {
                continue;
            }
            Map<String, Object> jar = new LinkedHashMap<>();
            jar.put("name", file.getName());
            jar.put("path", file.getPath());
            jar.put("size", file.length());
            jar.put("lastModified", new Date(file.lastModified()));
            // A jar that cannot be opened is still listed, with the error message in place of a
            // manifest.
            try (JarFile jarFile = new JarFile(file)) {
                Manifest manifest = jarFile.getManifest();
                Map<String, String> attributes = new LinkedHashMap<>();
                if (manifest != null) {
                    // Only the main attributes are copied; the sections for single entries are
                    // left out.
                    manifest.getMainAttributes().forEach((k, v) -> attributes.put(k.toString(), v.toString()));
                }
                jar.put("manifest", attributes);
            } catch (IOException e) {
                jar.put("error", e.getMessage());
            }
            jars.add(jar);
        }
        return JSON.toJSONString(jars);
    }

    /** The id of the saved metadata with this number or id. */
    private static String id(String numberOrId, MetaCategory category) {
        String id = MetadataDao.getIdByNumber(numberOrId, category);
        // A failed lookup becomes a business error that names the value given.
        if (id == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("元数据 %s 不存在", "NoCodeDebugServiceImpl_1", PROJECT), numberOrId));
        }
        return id;
    }
}
