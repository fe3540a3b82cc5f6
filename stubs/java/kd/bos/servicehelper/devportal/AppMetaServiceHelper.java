// Stand-in for the host platform's app metadata service: an app's metadata is kept as JSON
// (bos_devportal_appmeta) beside its bos_devportal_bizapp row, which a save writes too.
package kd.bos.servicehelper.devportal;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AppMetaServiceHelper {

    /** The app's metadata, or null when none was saved. */
    public static AppMetadata loadAppMetadataById(String appId) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_appmeta");
        return row == null ? null : JSON.parseObject(row.getString("data"), AppMetadata.class);
    }

    /** As loadAppMetadataById(appId); the flag (whether extensions are merged in) has nothing to merge here. */
    public static AppMetadata loadAppMetadataById(String appId, boolean merge) {
        return loadAppMetadataById(appId);
    }

    /** Saves the metadata and the app's row; answers {"success": true, "id": app id}. */
    public static Map<String, Object> save(AppMetadata app) {
        try (TXHandle tx = TX.required()) {
            try {
                DynamicObject meta = BusinessDataServiceHelper.loadSingle(app.getId(), "bos_devportal_appmeta");
                if (meta == null) {
                    meta = BusinessDataServiceHelper.newDynamicObject("bos_devportal_appmeta");
                    meta.set("id", app.getId());
                }
                meta.set("data", JSON.toJSONString(app));
                DynamicObject bizApp = BusinessDataServiceHelper.loadSingle(app.getId(), "bos_devportal_bizapp");
                if (bizApp == null) {
                    bizApp = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
                    bizApp.set("id", app.getId());
                }
                bizApp.set("number", app.getNumber());
                bizApp.set("name", app.getName());
                bizApp.set("description", app.getDescription());
                bizApp.set("version", app.getVersion());
                bizApp.set("dbroute", app.getDbRoute());
                bizApp.set("isv", app.getIsv());
                bizApp.set("industry", app.getIndustry());
                bizApp.set("bizcloud_id", app.getBizCloudId());
                SaveServiceHelper.save(new DynamicObject[]{meta, bizApp});
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        result.put("id", app.getId());
        return result;
    }
}
