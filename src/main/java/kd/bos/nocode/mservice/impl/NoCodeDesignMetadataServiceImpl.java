/*
 * Builds the designer's domain model as JSON by scanning fixed element packages on the classpath.
 * classes lists the public, non-nested classes directly in a package, from both jar files and
 * class folders. typeOf turns each into its simple name plus the sorted property names taken from
 * DesignJson setters. getNoCodeDomainModel keeps only concrete AbstractElement subclasses and tags
 * each with its package category and direct superclass. When a target form number is given, it
 * adds that form's id, number and fields and may take its model type. Both helpers are
 * package-visible and also serve the workflow designer service.
 */
package kd.bos.nocode.mservice.impl;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.converter.DesignJson;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.FormMetadata;

/**
 * 设计器领域模型服务：无代码设计器可用的元素类型（实体、字段、表单、容器、控件）及各自可设的属性；
 * 给出目标表单时，再列出它的模型类型与字段。
 */
public class NoCodeDesignMetadataServiceImpl {

    private static final String ELEMENT_PACKAGE = "kd.bos.nocode.ext.metadata.";
    /**
     * Each category is appended to the prefix, so entity.field scans
     * kd.bos.nocode.ext.metadata.entity.field; the category text is also what each element
     * reports.
     */
    private static final String[] ELEMENT_PACKAGES = {"entity", "entity.field", "form", "form.container", "form.control"};

    /** {"modelType", "elements": [{type, category, base, properties}], "target": the target form's fields}. */
    public String getNoCodeDomainModel(String modelType, String targetFormId) {
        Map<String, Object> model = new LinkedHashMap<>();
        if (StringUtils.isNotBlank(targetFormId)) {
            // The target is looked up by number; a number with no id, or a null form, ends in a
            // KDBizException naming it.
            String id = MetadataDao.getIdByNumber(targetFormId, MetaCategory.Form);
            FormMetadata form = id == null ? null : (FormMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
            if (form == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("表单 %s 不存在", "NoCodeDesignMetadataServiceImpl_0",
                        "bos-nocode"), targetFormId));
            }
            // An explicit modelType wins; a blank one takes the form's.
            modelType = StringUtils.isBlank(modelType) ? form.getModelType() : modelType;
            List<Object> fields = new ArrayList<>();
            EntityMetadata entity = (EntityMetadata) MetadataDao.readMeta(form.getEntityId(), MetaCategory.Entity);
            // A form whose entity cannot be read still gets a target with an empty field list;
            // only Field items are listed, with type being the item's class simple name.
            for (EntityItem<?> item : entity == null ? Collections.<EntityItem<?>>emptyList() : entity.getItems()) {
                if (item instanceof Field) {
                    Map<String, Object> field = new LinkedHashMap<>();
                    field.put("key", item.getKey());
                    field.put("name", item.getName() == null ? null : item.getName().getLocaleValue());
                    field.put("type", item.getClass().getSimpleName());
                    fields.add(field);
                }
            }
            Map<String, Object> target = new LinkedHashMap<>();
            target.put("id", form.getId());
            target.put("number", form.getKey());
            target.put("fields", fields);
            model.put("target", target);
        }
        model.put("modelType", modelType);
        List<Object> elements = new ArrayList<>();
        for (String category : ELEMENT_PACKAGES) {
            for (Class<?> cls : classes(ELEMENT_PACKAGE + category)) {
                // Abstract classes and classes that are not AbstractElement subclasses are
                // dropped.
                if (AbstractElement.class.isAssignableFrom(cls) && !Modifier.isAbstract(cls.getModifiers())) {
                    Map<String, Object> element = typeOf(cls);
                    element.put("category", category);
                    // base is the direct superclass's simple name.
                    element.put("base", cls.getSuperclass().getSimpleName());
                    elements.add(element);
                }
            }
        }
        model.put("elements", elements);
        return JSON.toJSONString(model);
    }

    /** {"type": the class's designer type name, "properties": the designer keys it takes}. */
    static Map<String, Object> typeOf(Class<?> cls) {
        Map<String, Object> type = new LinkedHashMap<>();
        type.put("type", cls.getSimpleName());
        List<String> properties = new ArrayList<>();
        // Each setter name loses its first three characters, so setCaption would give Caption;
        // sorting makes the list independent of reflection order.
        DesignJson.setters(cls).values().forEach(m -> properties.add(m.getName().substring(3)));
        Collections.sort(properties);
        type.put("properties", properties);
        return type;
    }

    /** The public classes of a package (not its sub-packages), from class folders and jars, by name. */
    static List<Class<?>> classes(String packageName) {
        // Resource path of the package, e.g. kd/bos/nocode/ext/metadata/form.
        String path = packageName.replace('.', '/');
        // A sorted set merges names found in several jars or folders and gives a stable order by
        // name.
        TreeSet<String> names = new TreeSet<>();
        ClassLoader loader = NoCodeDesignMetadataServiceImpl.class.getClassLoader();
        try {
            Enumeration<URL> urls = loader.getResources(path);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                URLConnection con = url.openConnection();
                if (con instanceof JarURLConnection) {
                    // With caching off, getJarFile opens a JarFile owned by this call, so closing
                    // it here does not close one shared through the URL cache.
                    con.setUseCaches(false);
                    try (JarFile jar = ((JarURLConnection) con).getJarFile()) {
                        for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                            String name = e.nextElement().getName();
                            // Keeps only entries directly under the package, since a further slash
                            // after the prefix means a sub-package; the package's own directory
                            // entry gives an empty name that is dropped later.
                            if (name.startsWith(path + "/") && name.indexOf('/', path.length() + 1) < 0) {
                                names.add(name.substring(path.length() + 1));
                            }
                        }
                    }
                } else {
                    // A folder URL is listed by file name only; a null listing adds nothing.
                    String[] files = new File(url.toURI()).list();
                    Collections.addAll(names, files == null ? new String[0] : files);
                }
            }
            List<Class<?>> classes = new ArrayList<>();
            for (String name : names) {
                // Names with $ are nested or anonymous classes and are skipped; the last six
                // characters, .class, are cut to get the class name.
                if (name.endsWith(".class") && !name.contains("$")) {
                    // Loaded without initializing, so static blocks of scanned classes do not run
                    // here.
                    Class<?> cls = Class.forName(packageName + "." + name.substring(0, name.length() - 6), false, loader);
                    if (Modifier.isPublic(cls.getModifiers()) && !cls.isInterface()) {
                        classes.add(cls);
                    }
                }
            }
            return classes;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
