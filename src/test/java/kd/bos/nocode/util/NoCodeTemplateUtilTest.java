/*
 * Saves form and app templates through NoCodeTemplateUtil and checks the stored
 * bos_nocode_templateconfig rows, the org and user grants, the template check on apps and the use
 * counter. Helpers create a fresh app with one function packet, and a sub org under a given
 * parent. Names and ids are generated on each run, so repeated runs do not find each other's
 * templates by name.
 */
package kd.bos.nocode.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

class NoCodeTemplateUtilTest {

    /**
     * The number is built from the generated id, so each app is unique; the packet gives the app a
     * unit.
     */
    private static String saveApp() {
        AppMetadata app = new AppMetadata();
        app.setId(DBServiceHelper.genStringId());
        app.setNumber("nc_app_" + app.getId());
        app.setName(new LocaleString("应用"));
        AppFunctionPacketElement unit = new AppFunctionPacketElement();
        unit.setId(DBServiceHelper.genStringId());
        app.getAppFunctionPackets().add(unit);
        AppMetaServiceHelper.save(app);
        return app.getId();
    }

    /**
     * Only id and parent_id are set, with a globally generated long id.
     */
    private static DynamicObject subOrg(long parent) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("id", DBServiceHelper.genGlobalLongId());
        org.set("parent_id", parent);
        SaveServiceHelper.save(new DynamicObject[]{org});
        return org;
    }

    /**
     * Templates are looked up by name, which is why every test builds a unique one.
     */
    private static DynamicObject template(String name) {
        return BusinessDataServiceHelper.loadSingle("bos_nocode_templateconfig", new QFilter("name", "=", name).toArray());
    }

    /**
     * A grant entry is a map with just the granted id.
     */
    private static Map<String, Object> grant(String id) {
        return Collections.singletonMap("id", id);
    }

    /** Form and app templates are saved with their grants and found by user, org and app. */
    @Test
    void saveAndListTemplates() {
        long root = OrgUnitServiceHelper.getRootOrgId();
        DynamicObject subOrg = subOrg(root);

        String appId = saveApp();
        String formId = DBServiceHelper.genStringId();
        String formTplName = "表单模板" + formId;
        Map<String, Object> config = new HashMap<>();
        config.put("name", formTplName);
        config.put("desc", "说明");
        config.put("domains", Arrays.asList("d1", "d2"));
        // The form template is granted to the current user and to the new sub org.
        config.put("users", Collections.singletonList(grant(String.valueOf(RequestContext.get().getCurrUserId()))));
        config.put("orgs", Collections.singletonList(grant(subOrg.getString("id"))));
        Map<String, Object> content = new HashMap<>();
        content.put("bizappid", appId);
        content.put("id", formId);
        content.put("templateConfig", config);
        // The form's app id and id sit at the top of the content, and the template settings under
        // templateConfig.
        NoCodeTemplateUtil.saveFormTemplate(content);

        DynamicObject formTpl = template(formTplName);
        assertEquals(NoCodeTemplateUtil.TYPE_FORM, formTpl.getString("type"));
        assertEquals(formId, formTpl.getString("formid"));
        assertEquals(2, formTpl.getDynamicObjectCollection("domains").size());
        // The org stored on the template is the root org's name, not that of the granted sub org.
        assertEquals(BusinessDataServiceHelper.loadSingle(root, "bos_org").getString("name"), formTpl.getString("org"));
        // Saving a form template also links the form to its app through a
        // bos_devportal_unitrelform row.
        DynamicObject rel = BusinessDataServiceHelper.loadSingle("bos_devportal_unitrelform",
                new QFilter("form", "=", formId).toArray());
        assertEquals(appId, rel.getString("bizapp_id"));
        assertTrue(NoCodeTemplateUtil.exist(formTplName, NoCodeTemplateUtil.TYPE_FORM));
        // exist checks the name together with the type, so the form template is not found as an
        // app template.
        assertFalse(NoCodeTemplateUtil.exist(formTplName, NoCodeTemplateUtil.TYPE_APP));

        String templateApp = saveApp();
        String appTplName = "应用模板" + templateApp;
        Map<String, Object> appConfig = new HashMap<>();
        appConfig.put("name", appTplName);
        appConfig.put("appid", templateApp);
        appConfig.put("orgs", Collections.singletonList(grant(String.valueOf(root))));
        NoCodeTemplateUtil.saveAppTemplate(appConfig);
        long appTplId = template(appTplName).getLong("id");

        // Both calls add into the same set: after the user lookup only the user-granted form
        // template is there, and after the org lookup the root-granted app template joins it.
        Set<Long> ids = new HashSet<>();
        NoCodeTemplateUtil.getUserTemplates(ids);
        assertTrue(ids.contains(formTpl.getLong("id")));
        assertFalse(ids.contains(appTplId));
        NoCodeTemplateUtil.getOrgTemplates(ids);
        assertTrue(ids.contains(appTplId));

        assertTrue(NoCodeTemplateUtil.isTemplate(templateApp));
        assertFalse(NoCodeTemplateUtil.isTemplate(appId));
        // The app number is given app ids here; templateCheck throws RestApiException for a
        // template app and returns quietly for an ordinary one.
        RestApiParam param = new RestApiParam(null);
        param.setAppNumber(templateApp);
        assertThrows(RestApiException.class, () -> NoCodeTemplateUtil.templateCheck(param));
        param.setAppNumber(appId);
        NoCodeTemplateUtil.templateCheck(param);
    }

    /** A granted sub org's template does not reach its parent org; a use adds one to the count. */
    @Test
    void orgGrantsAndUseTimes() {
        DynamicObject subOrg = subOrg(OrgUnitServiceHelper.getRootOrgId());
        String name = "下级模板" + subOrg.getString("id");
        Map<String, Object> config = new HashMap<>();
        config.put("name", name);
        config.put("appid", saveApp());
        config.put("orgs", Collections.singletonList(grant(subOrg.getString("id"))));
        NoCodeTemplateUtil.saveAppTemplate(config);
        DynamicObject tpl = template(name);
        Set<Long> ids = new HashSet<>();
        NoCodeTemplateUtil.getOrgTemplates(ids);
        assertFalse(ids.contains(tpl.getLong("id")));

        // A new template starts at 0 uses; each addUseTimes call adds 1.
        assertEquals(0, tpl.getInt("frequency"));
        NoCodeTemplateUtil.addUseTimes(tpl.getString("id"));
        assertEquals(1, template(name).getInt("frequency"));
        // An id that is not a number changes no count and raises nothing.
        NoCodeTemplateUtil.addUseTimes("not a number");
        assertEquals(1, template(name).getInt("frequency"));
    }
}
