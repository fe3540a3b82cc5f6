// Stand-in helper (host platform data layer): the runtime types of the host's own entities that the code
// loads and saves (code rules, object types, templates, apps, orgs, ...), each built when first asked for.
// Build a type with main()/entry() and the add* helpers below, or with DynamicObjectType.registerProperty
// directly.
package kd.bos.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.metadata.dao.MetadataDao;

public final class HostEntityTypes {

    private static final Map<String, Supplier<MainEntityType>> DEFINITIONS = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    static {
        define("bos_objecttype", () -> {
            MainEntityType t = main("bos_objecttype", "t_meta_objecttype", String.class);
            addField(t, "number", String.class);
            addLocale(t, "name");
            return t;
        });
        define("bos_coderule", () -> {
            MainEntityType t = main("bos_coderule", "t_cr_coderule", String.class);
            addField(t, "masterid", String.class);
            addRef(t, "bizobjectid", "bos_objecttype");
            addLocale(t, "name");
            for (String f : new String[]{"splitsign", "appmode", "ctrlmode", "status", "enable", "number"}) {
                addField(t, f, String.class);
            }
            addField(t, "creator", Long.class);
            addField(t, "modifier", Long.class);
            addField(t, "createtime", Date.class);
            addField(t, "modifytime", Date.class);
            for (String f : new String[]{"isaddview", "ismodifiable", "isunique", "isserialnumber", "isnonbreak"}) {
                addField(t, f, Boolean.class);
            }
            EntryType e = entry("ruleentry", "t_cr_coderuleentry");
            addField(e, "seq", Integer.class);
            for (String f : new String[]{"attributetype", "format", "attusingmode", "length", "step", "initial",
                    "valueatribute", "addchar", "addstyle", "cutstyle", "splitsignentry"}) {
                addField(e, f, String.class);
            }
            for (String f : new String[]{"issortitem", "isvisable", "issplitsign"}) {
                addField(e, f, Boolean.class);
            }
            t.registerProperty(new EntryProp("ruleentry", e));
            return t;
        });
        define("bos_nocode_templateconfig", () -> {
            MainEntityType t = main("bos_nocode_templateconfig", "t_nocode_template_config", Long.class);
            for (String f : new String[]{"sourceid", "appid", "formid", "type", "org", "name", "desc", "image", "icon", "tag"}) {
                addField(t, f, String.class);
            }
            addField(t, "createdate", Date.class);
            addField(t, "creator", Long.class);
            ((DynamicSimpleProperty) addField(t, "frequency", Integer.class)).setDefaultValue(0);
            addMulBasedata(t, "domains", "t_nocode_template_domain", "bos_nocode_domain");
            addMulBasedata(t, "trades", "t_nocode_template_trade", "bos_nocode_trade");
            return t;
        });
        for (String kind : new String[]{"domain", "trade"}) {
            define("bos_nocode_" + kind, () -> {
                MainEntityType t = main("bos_nocode_" + kind, "t_nocode_" + kind, String.class);
                addField(t, "number", String.class);
                addLocale(t, "name");
                return t;
            });
        }
        define("bos_nocode_tpl_user", () -> {
            MainEntityType t = main("bos_nocode_tpl_user", "t_nocode_template_user", Long.class);
            addField(t, "userid", Long.class);
            addField(t, "templateid", Long.class);
            return t;
        });
        define("bos_nocode_tpl_org", () -> {
            MainEntityType t = main("bos_nocode_tpl_org", "t_nocode_template_org", Long.class);
            addField(t, "orgid", Long.class);
            addField(t, "templateid", Long.class);
            return t;
        });
        define("bos_devportal_bizcloud", () -> {
            MainEntityType t = main("bos_devportal_bizcloud", "t_meta_bizcloud", String.class);
            addField(t, "number", String.class);
            addLocale(t, "name");
            return t;
        });
        define("bos_devportal_bizapp", () -> {
            MainEntityType t = main("bos_devportal_bizapp", "t_meta_bizapp", String.class);
            for (String f : new String[]{"number", "version", "dbroute", "usertype", "deploystatus", "mainformtype",
                    "isv", "industry"}) {
                addField(t, f, String.class);
            }
            addLocale(t, "name");
            addLocale(t, "description");
            addRef(t, "bizcloud", "bos_devportal_bizcloud");
            return t;
        });
        define("bos_devportal_appmeta", () -> {
            MainEntityType t = main("bos_devportal_appmeta", "t_meta_appmeta", String.class);
            addField(t, "data", String.class);
            return t;
        });
        define("bos_devportal_unitrelform", () -> {
            MainEntityType t = main("bos_devportal_unitrelform", "t_meta_unitrelform", Long.class);
            addRef(t, "bizapp", "bos_devportal_bizapp");
            addField(t, "bizunit", String.class);
            addField(t, "form", String.class);
            return t;
        });
        define("bos_org", () -> {
            MainEntityType t = main("bos_org", "t_org_org", Long.class);
            addField(t, "number", String.class);
            addLocale(t, "name");
            addRef(t, "parent", "bos_org");
            return t;
        });
        define("bos_nocode_rule", () -> {
            MainEntityType t = main("bos_nocode_rule", "t_nocode_rule", Long.class);
            for (String f : new String[]{"formid", "expression", "depfldkeys", "trueaction", "ruletype", "affectfldkeys"}) {
                addField(t, f, String.class);
            }
            return t;
        });
    }

    /** A registered type by name (any case), or null. */
    public static MainEntityType get(String name) {
        if (name == null) {
            return null;
        }
        String key = name.toLowerCase();
        MainEntityType t = TYPES.get(key);
        if (t == null && DEFINITIONS.containsKey(key)) {
            synchronized (HostEntityTypes.class) {
                t = TYPES.get(key);
                if (t == null) {
                    t = DEFINITIONS.get(key).get();
                    TYPES.put(key, t);
                }
            }
        }
        return t;
    }

    private static void define(String name, Supplier<MainEntityType> definition) {
        DEFINITIONS.put(name, definition);
    }

    /** A main entity type on the table, with primary key "id" (column fid) of the key class. */
    public static MainEntityType main(String name, String table, Class<?> keyClass) {
        MainEntityType t = new MainEntityType(name);
        t.setAlias(table);
        addKey(t, "id", "fid", keyClass);
        return t;
    }

    /** An entry type on the table, with primary key "id" (column fentryid, long). */
    public static EntryType entry(String name, String table) {
        EntryType t = new EntryType(name);
        t.setAlias(table);
        addKey(t, "id", "fentryid", Long.class);
        return t;
    }

    /**
     * A multi-select reference: rows in the table, each with key "pkid" (fpkid) and reference
     * "fbasedataid" (column fbasedataid) to the entity.
     */
    public static MulBasedataProp addMulBasedata(DynamicObjectType t, String name, String table, String refEntity) {
        EntryType item = mulBasedata(table, refEntity);
        MulBasedataProp p = new MulBasedataProp();
        p.setName(name);
        p.setItemType(item);
        t.registerProperty(p);
        return p;
    }

    /** A multi-select row type on the table: key "pkid" (fpkid) and reference "fbasedataid" to the entity. */
    public static EntryType mulBasedata(String table, String refEntity) {
        EntryType t = new EntryType(table);
        t.setAlias(table);
        addKey(t, "pkid", "fpkid", Long.class);
        addRef(t, "fbasedataid", refEntity).setAlias("fbasedataid");
        return t;
    }

    public static DynamicSimpleProperty addKey(DynamicObjectType t, String name, String column, Class<?> keyClass) {
        DynamicSimpleProperty pk = new DynamicSimpleProperty(name, keyClass, null);
        pk.setAlias(column);
        pk.setPrimaryKey(true);
        t.registerProperty(pk);
        return pk;
    }

    /** A field kept in column "f" + name. */
    public static DynamicProperty addField(DynamicObjectType t, String name, Class<?> valueClass) {
        DynamicSimpleProperty p = new DynamicSimpleProperty(name, valueClass,
                valueClass == Boolean.class ? Boolean.FALSE : valueClass == BigDecimal.class ? BigDecimal.ZERO : null);
        p.setAlias("f" + name);
        return t.registerProperty(p);
    }

    public static DynamicProperty addLocale(DynamicObjectType t, String name) {
        DynamicLocaleProperty p = new DynamicLocaleProperty(name);
        p.setAlias("f" + name);
        return t.registerProperty(p);
    }

    /** A reference to the entity (its type is looked up when first needed), kept in column "f" + name + "id". */
    public static DynamicProperty addRef(DynamicObjectType t, String name, String refEntity) {
        DynamicComplexProperty p = new DynamicComplexProperty(name, null) {
            @Override
            public DynamicObjectType getComplexType() {
                DynamicObjectType ct = super.getComplexType();
                if (ct == null) {
                    ct = EntityMetadataCache.getDataEntityType(refEntity);
                    setComplexType(ct);
                }
                return ct;
            }
        };
        p.setAlias("f" + name + "id");
        return t.registerProperty(p);
    }

    // Shared links of the no-code platform: a share id (the key) names a shared form.
    static {
        define("bos_nocode_share", () -> {
            MainEntityType t = main("bos_nocode_share", "t_nocode_share", String.class);
            addField(t, "formid", String.class);
            return t;
        });
    }

    /** Users: the creator and modifier fields of no-code forms refer to them. */
    static {
        define("bos_user", () -> {
            MainEntityType t = main("bos_user", "t_sec_user", Long.class);
            addField(t, "number", String.class);
            addLocale(t, "name");
            return t;
        });
    }

    /** The rows of saved form and entity metadata (the metadata store's tables), with their enabled flag. */
    static {
        define("bos_formmeta", () -> metadataRows("bos_formmeta", MetadataDao.FORM_TABLE));
        define("bos_entitymeta", () -> metadataRows("bos_entitymeta", MetadataDao.ENTITY_TABLE));
    }

    private static MainEntityType metadataRows(String name, String table) {
        MetadataDao.ensureTables();
        MainEntityType t = main(name, table, String.class);
        addField(t, "enabled", Boolean.class);
        return t;
    }
}
