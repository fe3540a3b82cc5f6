package kd.bos.nocode.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.id.ID;
import kd.bos.metadata.devportal.AppMetadata;

/**
 * 无代码表单元数据工具
 */
public class FormMetaUtil {

    /** A new id of lower-case letters and digits only, fit for table and column names. */
    public static String genIdUrlFriendly() {
        // Base 36 uses only 0-9 and a-z; e.g. 1295 gives "zz".
        return Long.toString(ID.genLongId(), 36);
    }

    /**
     * The form name as stored: trimmed, without the characters a name may not hold (< > " ' \ /),
     * at most 50 characters.
     */
    public static String getValidFormName(String formName) {
        // Null gives "". The characters are removed before trimming, so " <a/b> " gives "ab".
        String name = formName == null ? "" : formName.replaceAll("[<>\"'\\\\/]", "").trim();
        // Longer names keep their first 50 characters.
        return name.length() > 50 ? name.substring(0, 50) : name;
    }

    /**
     * The metadata of a new app from its bos_devportal_bizapp record: its id, number, name,
     * description and settings, and one function packet (business unit) named as the app.
     */
    public static AppMetadata createNewAppMeta(DynamicObject app) {
        AppMetadata meta = new AppMetadata();
        meta.setId(app.getString("id"));
        meta.setNumber(app.getString("number"));
        meta.setName(app.getLocaleString("name"));
        meta.setDescription(app.getLocaleString("description"));
        meta.setVersion(app.getString("version"));
        meta.setDbRoute(app.getString("dbroute"));
        meta.setIsv(app.getString("isv"));
        meta.setIndustry(app.getString("industry"));
        meta.setBizCloudId(app.getString("bizcloud_id"));
        AppFunctionPacketElement packet = new AppFunctionPacketElement();
        // The packet id comes from the same lowercase base-36 generator as other no-code ids.
        packet.setId(genIdUrlFriendly());
        // For example, app number "crm" gives packet number "crm_unit".
        packet.setNumber(meta.getNumber() + "_unit");
        packet.setName(meta.getName());
        meta.getAppFunctionPackets().add(packet);
        return meta;
    }
}
