/*
 * Tests AppMenuService.updateMenuName against app metadata saved with one menu per form id, all
 * named "旧名". The checks cover escaping of HTML characters in the new name, leaving other menus
 * and unknown form ids alone, and cutting names longer than 50 characters after escaping.
 */
package kd.bos.nocode.internalapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

class AppMenuServiceTest {

    /**
     * Each app and menu gets a generated id, and the app number is built from the id, so repeated
     * runs do not clash.
     */
    private static String saveApp(String... formIds) {
        AppMetadata app = new AppMetadata();
        app.setId(DBServiceHelper.genStringId());
        app.setNumber("nc_app_" + app.getId());
        app.setName(new LocaleString("应用"));
        for (String formId : formIds) {
            AppMenuElement menu = new AppMenuElement();
            menu.setId(DBServiceHelper.genStringId());
            menu.setFormId(formId);
            menu.setName(new LocaleString("旧名"));
            app.getAppMenus().add(menu);
        }
        AppMetaServiceHelper.save(app);
        return app.getId();
    }

    private static String menuName(String appId, int index) {
        return AppMetaServiceHelper.loadAppMetadataById(appId).getAppMenus().get(index).getName().getLocaleValue();
    }

    /** The form's menu gets the cleaned name; the other menus keep theirs. */
    @Test
    void updateMenuName() {
        String appId = saveApp("form1", "form2");
        // Only the menu of form2 changes, and the angle brackets are stored escaped.
        AppMenuService.create().updateMenuName(appId, "form2", "<b>客户</b>");
        assertEquals("旧名", menuName(appId, 0));
        assertEquals("&lt;b&gt;客户&lt;/b&gt;", menuName(appId, 1));

        // A form id with no menu changes nothing.
        AppMenuService.create().updateMenuName(appId, "form3", "无此菜单");
        assertEquals("旧名", menuName(appId, 0));
    }

    /** Past 50 characters (after cleaning) the name is cut to 47 plus "..."; 50 stay as they are. */
    @Test
    void longNameIsCut() {
        String appId = saveApp("form1");
        String fifty = "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十";
        AppMenuService.create().updateMenuName(appId, "form1", fifty);
        assertEquals(fifty, menuName(appId, 0));

        // Fifty-two characters exceed 50, so the first 47 are kept and "..." is added.
        AppMenuService.create().updateMenuName(appId, "form1", fifty + "多出");
        assertEquals(fifty.substring(0, 47) + "...", menuName(appId, 0));

        // 49 characters, but 52 once cleaned.
        AppMenuService.create().updateMenuName(appId, "form1", fifty.substring(0, 48) + "<");
        // The "<" becomes "&lt;", so 48 + 4 = 52 characters, and the cut keeps the first 47.
        assertEquals(fifty.substring(0, 47) + "...", menuName(appId, 0));
    }
}
