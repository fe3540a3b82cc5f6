/*
 * Runs one host operation, chosen by the key each nested subclass fixes, on the records a
 * request's filter and ids select. execute first checks that the request names records, then
 * queries their primary keys and reorders them to follow "ids". It calls the operation once per
 * key and collects one result item each. Ids that matched no key are then added by
 * RestApiServiceUtil.addMissing. The only state is the final operation key.
 */
package kd.bos.nocode.restapi.service;

import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.nocode.restapi.api.AuditRestApiService;
import kd.bos.nocode.restapi.api.BaseFilterRestApiService;
import kd.bos.nocode.restapi.api.DisableRestApiService;
import kd.bos.nocode.restapi.api.EnableRestApiService;
import kd.bos.nocode.restapi.api.SubmitRestApiService;
import kd.bos.nocode.restapi.api.UnAuditRestApiService;
import kd.bos.nocode.restapi.api.UnSubmitRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.params.RestApiAuditParam;
import kd.bos.nocode.restapi.api.params.RestApiSubmitParam;
import kd.bos.nocode.restapi.api.params.RestApiUnAuditParam;
import kd.bos.nocode.restapi.api.params.RestApiUnSubmitParam;
import kd.bos.nocode.restapi.api.params.RestBaseFilterParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterItemData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterResult;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * The status operations (submit, unsubmit, audit, unaudit, enable, disable) over the records the
 * request's filter and ids select, in list order (newest first), each through the host's operation.
 * One result item per record with its id and the operation's errors, numbered by its place in "ids"
 * (without ids: in that order, from 1); then one error item for each id no such record has. A
 * request naming no records, or whose records are not there, is refused. Each operation is a nested
 * class here.
 */
public abstract class StatusRestApiServiceImpl<P extends RestBaseFilterParam>
        implements BaseFilterRestApiService<P, RestBaseFilterResult> {

    private static final String PROJECT = RestApiServiceUtil.PROJECT;

    /**
     * The key of the host operation passed to OperationServiceHelper.executeOperate, for example
     * "audit".
     */
    private final String operationKey;

    protected StatusRestApiServiceImpl(String operationKey) {
        this.operationKey = operationKey;
    }

    @Override
    public RestApiServiceData<RestBaseFilterResult> execute(P param) {
        RestApiRequest<?> request = param.getRequest();
        List<String> ids = request.getIds();
        // A request with neither a filter nor ids is refused before any query runs.
        if (StringUtils.isBlank(request.getFilter()) && ids.isEmpty()) {
            throw new RestApiException(ResManager.loadKDString("请指定要操作的记录：filter 或 ids", "StatusRestApiServiceImpl_0", PROJECT));
        }
        MainEntityType type = RestApiServiceUtil.getEntityType(param.getFormId());
        List<Object> pks = RestApiServiceUtil.queryPkValues(type,
                RestApiServiceUtil.getFilters(request, ids, type), RestApiServiceUtil.getOrderBy(null, type));
        if (pks.isEmpty()) {
            throw new RestApiException(ResManager.loadKDString("没有符合条件的记录", "StatusRestApiServiceImpl_1", PROJECT));
        }
        // The ids converted to the form's primary-key type. indexOf below matches them against the
        // queried keys by equals, so both must be of the same type: a String "7" would not match a
        // Long 7.
        List<Object> asked = RestApiServiceUtil.toPkValues(ids, type);
        if (!asked.isEmpty()) {
            // A stable sort by position in ids. With ids 7,3 and keys queried as 3,7, the order
            // becomes 7,3. An id repeated in ids sorts and numbers by its first place.
            pks.sort(Comparator.comparingInt(asked::indexOf));
        }
        RestBaseFilterResult result = new RestBaseFilterResult();
        for (int i = 0; i < pks.size(); i++) {
            // One call per key, so each record gets its own OperationResult and its own messages.
            OperationResult done = OperationServiceHelper.executeOperate(operationKey, type.getName(),
                    new Object[]{pks.get(i)}, OperateOption.create());
            // Numbered by the id's place in ids: key 3 from ids 7,3 is item 2. Without ids, items
            // are numbered by position in query order.
            RestBaseFilterItemData item = RestApiServiceUtil.item(asked.isEmpty() ? i + 1 : asked.indexOf(pks.get(i)) + 1, pks.get(i), null);
            for (IOperateInfo info : done.getAllErrorOrValidateInfo()) {
                item.getErrors().add(info.getMessage());
            }
            // The status comes from the operation's success, whatever messages were collected.
            item.setBillStatus(done.isSuccess());
            result.getResult().add(item);
        }
        RestApiServiceUtil.addMissing(result.getResult(), asked, pks);
        return RestApiServiceData.ofTrue(result);
    }

    /**
     * Each subclass only fixes the operation key. Enable and Disable take the plain filter
     * parameter.
     */
    public static class Submit extends StatusRestApiServiceImpl<RestApiSubmitParam> implements SubmitRestApiService {
        public Submit() {
            super("submit");
        }
    }

    public static class UnSubmit extends StatusRestApiServiceImpl<RestApiUnSubmitParam> implements UnSubmitRestApiService {
        public UnSubmit() {
            super("unsubmit");
        }
    }

    public static class Audit extends StatusRestApiServiceImpl<RestApiAuditParam> implements AuditRestApiService {
        public Audit() {
            super("audit");
        }
    }

    public static class UnAudit extends StatusRestApiServiceImpl<RestApiUnAuditParam> implements UnAuditRestApiService {
        public UnAudit() {
            super("unaudit");
        }
    }

    public static class Enable extends StatusRestApiServiceImpl<RestBaseFilterParam> implements EnableRestApiService {
        public Enable() {
            super("enable");
        }
    }

    public static class Disable extends StatusRestApiServiceImpl<RestBaseFilterParam> implements DisableRestApiService {
        public Disable() {
            super("disable");
        }
    }
}
