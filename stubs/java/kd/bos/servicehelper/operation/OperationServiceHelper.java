// Stand-in for the host platform's operation service: runs a status operation on records of an entity.
// A record's bill status is its field "billstatus" (A saved, B submitted, C audited), its use status the
// field "enable" (1 enabled, 0 disabled); the entity's type gets them when it has none, and an empty
// value counts as A / 1. submit A->B, unsubmit B->A, audit B->C, unaudit C->A, enable 0->1, disable 1->0;
// a record in another status fails with the operation's message and keeps its status.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {

    private static final String PROJECT = "bos-servicehelper";

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        // {field, status before, status after, message of a record in another status}
        String[] rule;
        switch (operationKey.toLowerCase()) {
            case "submit":
                rule = new String[]{"billstatus", "A", "B", ResManager.loadKDString("只有暂存的单据才能提交", "OperationServiceHelper_0", PROJECT)};
                break;
            case "unsubmit":
                rule = new String[]{"billstatus", "B", "A", ResManager.loadKDString("只有已提交的单据才能撤销", "OperationServiceHelper_1", PROJECT)};
                break;
            case "audit":
                rule = new String[]{"billstatus", "B", "C", ResManager.loadKDString("只有已提交的单据才能审核", "OperationServiceHelper_2", PROJECT)};
                break;
            case "unaudit":
                rule = new String[]{"billstatus", "C", "A", ResManager.loadKDString("只有已审核的单据才能反审核", "OperationServiceHelper_3", PROJECT)};
                break;
            case "enable":
                rule = new String[]{"enable", "0", "1", ResManager.loadKDString("数据已是启用状态", "OperationServiceHelper_4", PROJECT)};
                break;
            case "disable":
                rule = new String[]{"enable", "1", "0", ResManager.loadKDString("数据已是禁用状态", "OperationServiceHelper_5", PROJECT)};
                break;
            default:
                throw new KDBizException(ResManager.loadKDString("操作“{0}”不存在", "OperationServiceHelper_6", PROJECT, operationKey));
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        statusField(type, "billstatus", "A", ResManager.loadKDString("单据状态", "OperationServiceHelper_7", PROJECT));
        statusField(type, "enable", "1", ResManager.loadKDString("使用状态", "OperationServiceHelper_8", PROJECT));
        OperationResult result = new OperationResult();
        for (DynamicObject record : BusinessDataServiceHelper.load(pks, type)) {
            String status = record.getString(rule[0]);
            String current = status == null || status.isEmpty() ? ("enable".equals(rule[0]) ? "1" : "A") : status;
            if (rule[1].equals(current)) {
                record.set(rule[0], rule[2]);
                SaveServiceHelper.save(new DynamicObject[]{record});
                result.getSuccessPkIds().add(record.getPkValue());
            } else {
                result.addErrorInfo(new OperateErrorInfo(operationKey, ErrorLevel.Error, record.getPkValue(), null, rule[3]));
            }
        }
        return result;
    }

    /** The status field of the type (column "f" + name), registered when the type has none. */
    private static synchronized void statusField(MainEntityType type, String name, String defaultValue, String displayName) {
        if (type.getProperty(name) == null) {
            DynamicSimpleProperty p = new DynamicSimpleProperty(name, String.class, defaultValue);
            p.setAlias("f" + name);
            p.setDisplayName(new LocaleString(displayName));
            type.registerProperty(p);
        }
    }
}
