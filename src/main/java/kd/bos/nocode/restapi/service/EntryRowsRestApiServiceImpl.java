/*
 * Edits entry rows of stored records through two entry points that share one loop. For each data
 * row the record is loaded by its primary key value, and every other key must name an entry
 * property whose value is a list. The rows are then appended from maps, or removed by id, in
 * memory. Problems are collected as error strings on that row's result item rather than thrown.
 * Each record is saved on its own, and only when its item ended with no errors.
 */
package kd.bos.nocode.restapi.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.nocode.restapi.api.AppendEntryRowsRestApiService;
import kd.bos.nocode.restapi.api.DeleteEntryRowsRestApiService;
import kd.bos.nocode.restapi.api.params.RestApiAppendEntryRowsParam;
import kd.bos.nocode.restapi.api.params.RestApiDeleteEntryRowsParam;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterItemData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.core.util.DynamicObjectUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Entry rows of existing records. Each row of "data" names a record by "id" and, under an entry's
 * name, the rows to append ({field: value} each) or the ids of the rows to delete (or {"id": ...}
 * each). One result item per data row, in order: the record's id, and its errors (no such record,
 * entry or row, a value the entry cannot take), in which case that record is left as it was.
 */
public class EntryRowsRestApiServiceImpl implements AppendEntryRowsRestApiService, DeleteEntryRowsRestApiService {

    private static final String PROJECT = RestApiServiceUtil.PROJECT;

    @Override
    public RestApiServiceData<RestApiSaveResult> execute(RestApiAppendEntryRowsParam param) {
        // append=true: each list under an entry is turned into new rows, which are added at the
        // end.
        return RestApiServiceData.ofTrue(change(param, param.getDataList(), true));
    }

    @Override
    public RestApiServiceData<Object> execute(RestApiDeleteEntryRowsParam param) {
        return RestApiServiceData.ofTrue(change(param, param.getDataList(), false));
    }

    @SuppressWarnings("unchecked")
    private RestApiSaveResult change(RestApiParam param, List<Map<String, Object>> dataList, boolean append) {
        // Only an empty or missing list stops the whole call; everything after this is reported
        // per data row.
        if (dataList == null || dataList.isEmpty()) {
            throw new RestApiException(ResManager.loadKDString("请求参数 data 数据为空", "EntryRowsRestApiServiceImpl_0", PROJECT));
        }
        MainEntityType type = RestApiServiceUtil.getEntityType(param.getFormId());
        String pkName = type.getPrimaryKey().getName();
        RestApiSaveResult result = new RestApiSaveResult();
        for (int i = 0; i < dataList.size(); i++) {
            Map<String, Object> data = dataList.get(i);
            // The id is read under the primary key's exact name; a row without it gets a not-found
            // item and is skipped.
            Object id = data.get(pkName);
            DynamicObject record = id == null ? null : BusinessDataServiceHelper.loadSingle(RestApiServiceUtil.toPkValue(id, type), type);
            // billIndex counts from 1: the first data row is index 1.
            RestBaseFilterItemData item = RestApiServiceUtil.item(i + 1, id, record == null ? RestApiServiceUtil.notFound(id) : null);
            result.getResult().add(item);
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                DynamicProperty p = type.getProperty(entry.getKey());
                // A missing record already carries its error, so its entries are not examined; the
                // key column itself is not an entry.
                if (record == null || pkName.equalsIgnoreCase(entry.getKey())) {
                    continue;
                }
                // Refused unless the key is a collection property whose items are entry rows and
                // the value is an array; for example, an entry given as an object fails here.
                if (!(p instanceof DynamicCollectionProperty) || !(((DynamicCollectionProperty) p).getItemType() instanceof EntryType)
                        || !(entry.getValue() instanceof List)) {
                    item.getErrors().add(String.format(ResManager.loadKDString("分录 %s 不存在", "EntryRowsRestApiServiceImpl_2", PROJECT), entry.getKey()));
                    continue;
                }
                DynamicObjectCollection rows = record.getDynamicObjectCollection(p.getName());
                List<Object> given = (List<Object>) entry.getValue();
                // Any runtime failure while building or removing rows becomes an error on this
                // item instead of stopping the other data rows.
                try {
                    if (append) {
                        rows.addAll(DynamicObjectUtil.deserializeFromMap((List<Map<String, Object>>) (List<?>) given, rows.getDynamicObjectType()));
                    } else {
                        deleteRows(rows, given, p.getName(), item.getErrors());
                    }
                } catch (RuntimeException e) {
                    item.getErrors().add(String.format(ResManager.loadKDString("分录 %s 的数据不正确", "EntryRowsRestApiServiceImpl_3", PROJECT), entry.getKey()));
                }
            }
            // When a later entry fails, changes made by earlier entries stay only in memory,
            // because the record is then not saved.
            item.setBillStatus(item.getErrors().isEmpty());
            if (item.isBillStatus()) {
                SaveServiceHelper.save(new DynamicObject[]{record});
            }
        }
        return result;
    }

    /**
     * Collects the matching rows first and removes them all at once. Each id that is not found
     * adds an error, but the rows that were found are still removed in memory.
     */
    private void deleteRows(DynamicObjectCollection rows, List<Object> given, String entry, List<String> errors) {
        List<DynamicObject> found = new ArrayList<>(given.size());
        for (Object rowId : given) {
            // An id may be given bare or as {"id": ...}.
            Object key = rowId instanceof Map ? ((Map<?, ?>) rowId).get("id") : rowId;
            // Compares text forms, so a number 12 in the request matches a row key 12 held as a
            // Long or as "12"; the first match wins.
            DynamicObject row = rows.stream().filter(r -> String.valueOf(r.getPkValue()).equals(String.valueOf(key))).findFirst().orElse(null);
            if (row == null) {
                errors.add(String.format(ResManager.loadKDString("分录 %s 中没有 id 为 %s 的行", "EntryRowsRestApiServiceImpl_4", PROJECT), entry, key));
            } else {
                found.add(row);
            }
        }
        rows.removeAll(found);
    }
}
