package kd.bos.nocode.utils;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;

/**
 * 无代码工作流工具
 */
public class NoCodeWorkflowServiceUtil {

    /** The processes bound to the form: one map per process, its id under "id". */
    public static List<Map<String, Object>> getProcessesByEntityNumber(String entityNumber) {
        // The entity number is passed through as given; nothing here checks it for blank or null.
        return NoCodeWorkflowServiceHelper.getProcessesByEntityNumber(entityNumber);
    }
}
