package kd.bos.nocode.restapi.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterItemData;
import kd.bos.nocode.restapi.api.sys.SysServiceFormId;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.core.util.DynamicObjectUtil;
import kd.bos.nocode.restapi.service.sys.SysFormRestApiService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The save: each row of "data" without an id makes a new record, a row with an id updates the
 * fields it names on that record. One result item per row, in order: its id when saved, its errors
 * (an unknown field, a value the field cannot take, an id no record has) when not; the rows
 * without errors are saved. System forms go to their own service.
 */
public class SaveRestApiServiceImpl implements SaveRestApiService {

    private static final String PROJECT = RestApiServiceUtil.PROJECT;

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {
        // System forms are saved by their own service, and its result is cast to this one's type.
        if (SysServiceFormId.parse(param.getFormId()) != SysServiceFormId.NONE) {
            return (RestApiServiceData) SysFormRestApiService.save(param);
        }
        MainEntityType type = RestApiServiceUtil.getEntityType(param.getFormId());
        List<Map<String, Object>> dataList = param.getDataList();
        // An absent or empty data list refuses the whole request.
        if (dataList == null || dataList.isEmpty()) {
            throw new RestApiException(ResManager.loadKDString("请求参数 data 数据为空", "SaveRestApiServiceImpl_0", PROJECT));
        }
        RestApiSaveResult result = new RestApiSaveResult();
        List<DynamicObject> records = new ArrayList<>(dataList.size());
        List<RestBaseFilterItemData> savedItems = new ArrayList<>(dataList.size());
        for (int i = 0; i < dataList.size(); i++) {
            RestBaseFilterItemData item = new RestBaseFilterItemData();
            // Result items number the rows from 1.
            item.setBillIndex(i + 1);
            List<String> errors = new ArrayList<>(0);
            DynamicObject record = toRecord(dataList.get(i), type, errors);
            item.setErrors(errors);
            item.setBillStatus(errors.isEmpty());
            // A row with any error is left out of the save entirely, its valid fields included.
            if (errors.isEmpty()) {
                records.add(record);
                savedItems.add(item);
            }
            result.getResult().add(item);
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        // records and savedItems grow together, so after the save the id of record i belongs to
        // item i.
        for (int i = 0; i < records.size(); i++) {
            savedItems.get(i).setId(records.get(i).getPkValue());
        }
        return RestApiServiceData.ofTrue(result);
    }

    /** The record the row makes or updates, its fields set; what is wrong goes to errors. */
    private DynamicObject toRecord(Map<String, Object> row, MainEntityType type, List<String> errors) {
        String pkName = type.getPrimaryKey().getName();
        Object id = row.get(pkName);
        DynamicObject record;
        // A missing or blank id makes a new record.
        if (id == null || StringUtils.isBlank(id.toString())) {
            record = new DynamicObject(type);
        } else {
            try {
                record = BusinessDataServiceHelper.loadSingle(RestApiServiceUtil.toPkValue(id, type), type);
            } catch (RestApiException e) {
                errors.add(e.getMessage());
                return null;
            }
            if (record == null) {
                errors.add(String.format(ResManager.loadKDString("id 为 %s 的记录不存在", "SaveRestApiServiceImpl_1", PROJECT), id));
                return null;
            }
        }
        for (Map.Entry<String, Object> field : row.entrySet()) {
            String key = field.getKey();
            // The id is not a field to set, and any case of its name is skipped.
            if (pkName.equalsIgnoreCase(key)) {
                continue;
            }
            // Every unknown field is reported, not only the first.
            if (!record.containsProperty(key)) {
                errors.add(String.format(ResManager.loadKDString("字段 %s 不存在", "SaveRestApiServiceImpl_2", PROJECT), key));
                continue;
            }
            // With no property found by that name, the raw value is set by key without conversion.
            DynamicProperty p = type.getProperty(key);
            try {
                // One field at a time through the serializer, so a value it cannot take names its field.
                Object value = p == null ? field.getValue() : DynamicObjectUtil.deserializeFromMap(
                        Collections.singletonList(Collections.singletonMap(key, field.getValue())), type).get(0).get(p);
                record.set(p == null ? key : p.getName(), value);
            } catch (RuntimeException e) {
                errors.add(String.format(ResManager.loadKDString("字段 %s 的值 %s 不正确", "SaveRestApiServiceImpl_3", PROJECT),
                        key, field.getValue()));
            }
        }
        return record;
    }
}
