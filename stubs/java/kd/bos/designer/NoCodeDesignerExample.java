// Example playing the host form designer (not host code the project calls): reads a designer content
// file, asks NoCodeDesignerData for a blank bill model, puts the file's controls, fields and settings into
// it, saves it and prints the result map. Run: mvn -q compile exec:java -Dexec.args=samples/sales-order.json
package kd.bos.designer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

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
        return designer.save(content);
    }

    /** The host's app record the new form belongs to, created with route "nocode" when missing. */
    private static void ensureApp(String appId) {
        if (appId == null || BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp") != null) {
            return;
        }
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        app.set("id", appId);
        app.set("number", appId);
        app.set("dbroute", "nocode");
        SaveServiceHelper.save(new DynamicObject[]{app});
    }
}
