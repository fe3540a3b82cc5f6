// Stand-in for the host platform's no-code workflow service: process models bound to a form
// (table t_wf_nocode_model: id, form, trigger mode) are started for a saved bill by adding a process
// instance (table t_wf_nocode_instance: model, bill key, form, trigger mode).
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

public class NoCodeWorkflowServiceHelper {
    /** The trigger mode "on a new and on an edited bill". */
    private static final String BOTH = "newandeditsubmit";

    /**
     * Starts every model of the form whose trigger mode matches: the same mode, or either side is
     * the new-and-edit mode.
     */
    public static void tryTriggerProcessByTriggerMode(String entityNumber, String businessKey, String triggerMode) {
        createTables();
        List<Long> modelIds = DB.query(DBRoute.meta,
                "select fid from t_wf_nocode_model where fentitynumber = ? and (ftriggermode = ? or ftriggermode = ? or ? = ?)",
                new Object[]{entityNumber, triggerMode, BOTH, triggerMode, BOTH}, rs -> {
                    List<Long> ids = new ArrayList<>();
                    while (rs.next()) {
                        ids.add(rs.getLong(1));
                    }
                    return ids;
                });
        for (Long modelId : modelIds) {
            tryTriggerProcess(modelId, businessKey, triggerMode);
        }
    }

    /** The process models bound to the form: one map per model, its id under "id". */
    public static List<Map<String, Object>> getProcessesByEntityNumber(String entityNumber) {
        createTables();
        return DB.query(DBRoute.meta, "select fid from t_wf_nocode_model where fentitynumber = ?",
                new Object[]{entityNumber}, rs -> {
                    List<Map<String, Object>> models = new ArrayList<>();
                    while (rs.next()) {
                        Map<String, Object> model = new HashMap<>(2);
                        model.put("id", String.valueOf(rs.getLong(1)));
                        models.add(model);
                    }
                    return models;
                });
    }

    /** Starts the model for the bill when the model exists. */
    public static void tryTriggerProcess(Long modelId, String businessKey, String triggerMode) {
        createTables();
        DB.update(DBRoute.meta, "insert into t_wf_nocode_instance (fid, fmodelid, fbusinesskey, fentitynumber, ftriggermode) "
                + "select ?, fid, ?, fentitynumber, ? from t_wf_nocode_model where fid = ?",
                new Object[]{ID.genLongId(), businessKey, triggerMode, modelId});
    }

    private static void createTables() {
        DB.execute(DBRoute.meta, "create table if not exists t_wf_nocode_model (fid bigint primary key, "
                + "fentitynumber varchar(100), ftriggermode varchar(50))");
        DB.execute(DBRoute.meta, "create table if not exists t_wf_nocode_instance (fid bigint primary key, "
                + "fmodelid bigint, fbusinesskey varchar(50), fentitynumber varchar(100), ftriggermode varchar(50))");
    }
}
