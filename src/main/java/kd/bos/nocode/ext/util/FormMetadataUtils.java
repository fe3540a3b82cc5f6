package kd.bos.nocode.ext.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.ext.constant.FieldStatusEnum;
import kd.bos.nocode.ext.metadata.form.control.NoCodeFieldAp;
import kd.bos.nocode.utils.NcEntityTypeUtil;

/**
 * 表单元数据工具：字段控件的状态
 */
public class FormMetadataUtils {

    /** The entity items (designer maps) of the saved design behind the form (by id or number); none when there is none. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getEntityItems(String formId) {
        // The form id is first mapped through getRealBillEntityId. The design is loaded in the
        // current request's language.
        Map<String, Object> design = MetadataDao.loadDesignerMetadata(NcEntityTypeUtil.getRealBillEntityId(formId),
                RequestContext.get().getLang().toString());
        Map<String, Object> entityMeta = design == null ? null : (Map<String, Object>) design.get("entitymeta");
        // A missing design, a missing entitymeta or a missing Items key each give an empty list.
        // The unchecked casts assume the designer's map shapes.
        return entityMeta == null ? Collections.emptyList()
                : (List<Map<String, Object>>) entityMeta.getOrDefault("Items", Collections.emptyList());
    }

    /** True when a form with this number is saved. */
    public static boolean existByFormNumber(String formNumber) {
        return MetadataDao.checkNumber(formNumber);
    }

    /** The status of each field control of the form (by number or id), by field key. */
    public static Map<String, String> getFieldKey2Status(String formId) {
        Map<String, String> status = new HashMap<>();
        // A number or id that matches nothing gives an empty map, not an error.
        String id = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
        FormMetadata form = id == null ? null : (FormMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
        if (form != null) {
            // Only NoCodeFieldAp controls carry a status. When a key repeats, the last control
            // wins.
            for (ControlAp<?> ap : form.getItems()) {
                if (ap instanceof NoCodeFieldAp) {
                    status.put(ap.getKey(), ((NoCodeFieldAp) ap).getStatus());
                }
            }
        }
        return status;
    }

    /**
     * The keys of the form's hidden fields; with newAsHidden, fields just added (status "new") count as
     * hidden too.
     */
    public static List<String> getHideFields(String formId, boolean newAsHidden) {
        List<String> hidden = new ArrayList<>();
        // The statuses come from a HashMap, so the returned list has no set order.
        getFieldKey2Status(formId).forEach((key, status) -> {
            if (FieldStatusEnum.HIDDEN.getCode().equals(status) || (newAsHidden && FieldStatusEnum.NEW.getCode().equals(status))) {
                hidden.add(key);
            }
        });
        return hidden;
    }
}
