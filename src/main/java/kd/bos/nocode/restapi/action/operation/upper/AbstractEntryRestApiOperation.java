/*
 * Base for REST operations that act on one form. On construction it resolves the request's form id
 * to its entity type's operation set, which subclasses read from the operations field. A fixed
 * list of form ids is exempt from this lookup and leaves operations null. Any other id must name
 * an existing form, or construction fails. hasOp and isSysFormId give subclasses further checks on
 * the same form id.
 */
package kd.bos.nocode.restapi.action.operation.upper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.Operations;
import kd.bos.form.FormMetadataCache;
import kd.bos.nocode.ext.util.FormMetadataUtils;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.sys.SysServiceFormId;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.CollectionUtil;
import kd.bos.nocode.utils.NcEntityTypeUtil;

public abstract class AbstractEntryRestApiOperation<T> extends AbstractRestApiOperation<T> {
    protected Operations operations;

    /**
     * Form ids for which initOperations returns null instead of reading metadata. The list is
     * filled in the constructor before initOperations runs.
     */
    protected final List<String> notHandleFormIds = new ArrayList<>(3);

    protected AbstractEntryRestApiOperation(RestApiRequest<Map<String, Object>> request) {
        super(request);
        notHandleFormIds.add("common");
        notHandleFormIds.add("image");
        notHandleFormIds.add("attachment");
        notHandleFormIds.add("role");
        notHandleFormIds.add("rule");
        notHandleFormIds.add("form_auth");
        notHandleFormIds.add("wfmodel");
        notHandleFormIds.add("wf_center");
        notHandleFormIds.add("wf_manage");
        notHandleFormIds.add("print");
        notHandleFormIds.add("admin");
        notHandleFormIds.add("plat");
        // This must come after the adds above. The list field is only created once the superclass
        // constructor has returned, and it stays empty until those adds.
        operations = initOperations();
    }

    private Operations initOperations() {
        if (notHandleFormIds.contains(getFormId())) {
            // 特殊标识类型表单
            return null;
        } else {
            // Maps the form id to the real bill entity number, then to its entity type id, and
            // returns that type's operations. An unknown form raises RestApiException.
            String entityNumber = NcEntityTypeUtil.getRealBillEntityNumber(getFormId());
            if (!FormMetadataUtils.existByFormNumber(entityNumber)) {
                throw new RestApiException("表单不存在");
            }
            String entityTypeId = FormMetadataCache.getFormConfig(entityNumber).getEntityTypeId();
            return EntityMetadataCache.getDataEntityOperations(entityTypeId);
        }
    }


    protected boolean hasOp(String op) {
        // True only when the metadata returns a non-empty operate map for this form id and
        // operation key.
        Map<String, Object> mapOp = EntityMetadataCache.getDataEntityOperate(getFormId(), op);
        return !CollectionUtil.isEmpty(mapOp);
    }

    protected String getFormId() {
        return request.getFormId();
    }

    protected boolean isSysFormId() {
        SysServiceFormId parsedFormId = SysServiceFormId.parse(request.getFormId());
        return parsedFormId != SysServiceFormId.NONE;
    }
}
