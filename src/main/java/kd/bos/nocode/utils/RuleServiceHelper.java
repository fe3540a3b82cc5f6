/*
 * Copies form rules (bos_nocode_rule) from one form to another. Each rule of the source form is
 * loaded, copied property by property into a new object, given a fresh global id and the target
 * form id, and all copies are saved in one batch.
 */
package kd.bos.nocode.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 无代码表单规则（bos_nocode_rule）工具
 */
public class RuleServiceHelper {

    private static final String RULE = "bos_nocode_rule";

    /** Copies every rule of the source form to the target form, each copy with a new id. */
    public static void cloneRules(String sourceFormId, String targetFormId) {
        // The query is filtered on formid, so only the source form's rules load, with just the
        // listed fields. An unknown source id gives an empty array.
        DynamicObject[] rules = BusinessDataServiceHelper.load(RULE,
                "id,formid,expression,depfldkeys,trueaction,ruletype,affectfldkeys",
                new QFilter[]{new QFilter("formid", "=", sourceFormId)});
        List<DynamicObject> copies = new ArrayList<>(rules.length);
        for (DynamicObject rule : rules) {
            DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(RULE);
            for (IDataEntityProperty p : rule.getDataEntityType().getProperties()) {
                // The primary-key property is skipped so the copy never shares the source row's
                // id. The id is set explicitly afterwards anyway.
                if (!(p instanceof ISimpleProperty && ((ISimpleProperty) p).isPrimaryKey())) {
                    copy.set(p.getName(), rule.get(p.getName()));
                }
            }
            copy.set("id", DBServiceHelper.genGlobalLongId());
            copy.set("formid", targetFormId);
            copies.add(copy);
        }
        // When the source form has no rules, nothing is saved.
        if (!copies.isEmpty()) {
            SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
        }
    }
}
