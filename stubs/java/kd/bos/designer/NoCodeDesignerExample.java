// Example playing the host form designer (not host code the project calls): reads a designer content
// file, asks NoCodeDesignerData for a blank bill model, puts the file's controls, fields and settings into
// it, saves it, adds the form to its app's menu and prints the result map. Run: mvn -q compile exec:java -Dexec.args=samples/sales-order.json
package kd.bos.designer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

public class NoCodeDesignerExample {

    public static void main(String[] args) throws Exception {
        String file = args.length > 0 ? args[0] : "samples/sales-order.json";
        Map<String, Object> sample = JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)),
                StandardCharsets.UTF_8));
        Map<String, Object> result = createAndSave(sample);
        System.out.println(JSON.toJSONString(result, true));
    }

    /**
     * What the designer does for a new bill: "model" holds the createBlankModel parameters (id, name,
     * modelType, bizappid; the app is created when missing), "formmeta" / "entitymeta" the items to add,
     * and "setting", "sysSetting", "billNoSetting" go into the content as they are. Returns save's map.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> createAndSave(Map<String, Object> sample) {
        Map<String, Object> model = new HashMap<>((Map<String, Object>) sample.get("model"));
        ensureApp((String) model.get("bizappid"));
        NoCodeDesignerData designer = new NoCodeDesignerData();
        Map<String, Object> content = designer.createBlankModel(model);
        String formId = (String) content.get("id");
        for (String part : new String[]{"formmeta", "entitymeta"}) {
            Map<String, Object> given = (Map<String, Object>) sample.get(part);
            List<Map<String, Object>> items = (List<Map<String, Object>>) ((Map<String, Object>) content.get(part)).get("Items");
            for (Map<String, Object> item : (List<Map<String, Object>>) given.get("Items")) {
                Map<String, Object> copy = new HashMap<>(item);
                copy.putIfAbsent("ParentId", formId);
                items.add(copy);
            }
        }
        for (String key : new String[]{"setting", "sysSetting", "billNoSetting"}) {
            if (sample.containsKey(key)) {
                content.put(key, sample.get(key));
            }
        }
        Map<String, Object> result = designer.save(content);
        if (Boolean.TRUE.equals(result.get("success")) && model.get("bizappid") != null) {
            addMenu((String) model.get("bizappid"), formId, (String) model.get("name"),
                    !Boolean.FALSE.equals(model.get("enabled")));
        }
        return result;
    }

    /** The host's app (its record and metadata) the new form belongs to, created with route "nocode" when missing. */
    private static void ensureApp(String appId) {
        if (appId == null || AppMetaServiceHelper.loadAppMetadataById(appId) != null) {
            return;
        }
        AppMetadata app = new AppMetadata();
        app.setId(appId);
        app.setNumber(appId);
        app.setName(new LocaleString(appId));
        app.setDbRoute("nocode");
        AppMetaServiceHelper.save(app);
    }

    /** The app's menu entry that opens the new form, shown when the form is enabled. */
    private static void addMenu(String appId, String formId, String name, boolean visible) {
        AppMetadata app = AppMetaServiceHelper.loadAppMetadataById(appId);
        AppMenuElement menu = new AppMenuElement();
        menu.setId(DBServiceHelper.genStringId());
        menu.setFormId(formId);
        menu.setName(new LocaleString(name));
        menu.setVisible(String.valueOf(visible));
        app.getAppMenus().add(menu);
        AppMetaServiceHelper.save(app);
    }
}
