/*
 * Exercises a runtime bill view of the NOTE form. The forms are saved once before all tests, and
 * every test starts with no NOTE records. Each test opens views through RuntimeForms.open, drives
 * the model and invokeOperation, then reads the notifications the view sent through
 * RuntimeForms.actions. saveNote is the shared step that fills title and memo and then saves. The
 * last test writes workflow model rows straight into the meta database, polls for the process
 * instances the saves start, and removes those rows before asserting.
 */
package kd.bos.nocode.mvc;

import static kd.bos.nocode.rule.RuntimeForms.NOTE;
import static kd.bos.nocode.rule.RuntimeForms.actions;
import static kd.bos.nocode.rule.RuntimeForms.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.id.ID;
import kd.bos.nocode.rule.RuntimeForms;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;

/**
 * What a host sees when it runs operations on a NoCodeBillView (form rt_note: title and memo
 * required, at most 2 records).
 */
class NoCodeBillViewTest {

    /**
     * Runs once for the class, so the runtime forms exist before any view is opened.
     */
    @BeforeAll
    static void forms() {
        RuntimeForms.save();
    }

    @BeforeEach
    void noNotes() {
        // An empty QFilter array selects every NOTE record; clearing them keeps the two-record
        // limit from counting records left by other tests.
        DeleteServiceHelper.delete(NOTE, new QFilter[0]);
    }

    /**
     * Sets both fields on the view's model before saving, so a null title or memo leaves that
     * field empty; returns the save's result instead of throwing, so callers assert on isSuccess.
     */
    private static OperationResult saveNote(NoCodeBillView view, String title, String memo) {
        view.getModel().setValue("title", title);
        view.getModel().setValue("memo", memo);
        return view.invokeOperation("save", OperateOption.create());
    }

    @Test
    void saveChecksRequiredFieldsThenTheRecordCount() {
        NoCodeBillView view = open(NOTE, null);
        assertFalse(saveNote(view, null, null).isSuccess());
        // The same view is reused: after the first failed save, setting the title leaves only the
        // memo missing, which is the second notification expected below.
        assertFalse(saveNote(view, "a", null).isSuccess());
        // Two messages are merged into one notification.
        assertEquals(Arrays.asList("“标题”为必填项。\n“备注”为必填项。", "“备注”为必填项。"), actions(view, "showErrorNotification"));

        // The first successful save comes from the view whose earlier saves failed; with the next
        // line it reaches the limit of two records.
        assertTrue(saveNote(view, "a", "b").isSuccess());
        assertTrue(saveNote(open(NOTE, null), "c", "d").isSuccess());
        NoCodeBillView third = open(NOTE, null);
        // Both fields are filled, so this third save is refused by the record count, not by the
        // required check.
        assertFalse(saveNote(third, "e", "f").isSuccess());
        assertEquals(Arrays.asList("该表单最多只能保存2条记录"), actions(third, "showErrorNotification"));
    }

    /** Also: a new record gets the fields' default values. */
    @Test
    void operationMessages() {
        NoCodeBillView view = open(NOTE, null);
        assertEquals("todo", view.getModel().getValue("tag"));
        OperationResult saved = saveNote(view, "a", "b");
        // next runs on the view that just saved; its success message is the one asserted on view
        // below.
        assertTrue(view.invokeOperation("next", OperateOption.create()).isSuccess());
        // The primary key of the saved note, used to open it again for editing.
        Object pk = saved.getSuccessPkIds().get(0);

        NoCodeBillView edit = open(NOTE, pk);
        assertEquals("a", edit.getModel().getValue("title"));
        saveNote(edit, "a2", "b");
        // Saving and deleting on the edit view each add one success notification to that view,
        // separate from view's.
        edit.invokeOperation("delete", OperateOption.create());
        assertEquals(Arrays.asList("提交成功"), actions(view, "showSuccessNotification"));
        assertEquals(Arrays.asList("保存成功", "删除成功"), actions(edit, "showSuccessNotification"));
    }

    @Test
    void saveTriggersTheFormsProcesses() throws InterruptedException {
        // Two fresh ids for workflow models, one per trigger mode, so the started instances can be
        // told apart by model id.
        long onNew = ID.genLongId();
        long onEdit = ID.genLongId();
        // Its result is discarded; the call is made before the models below exist.
        NoCodeWorkflowServiceHelper.getProcessesByEntityNumber(NOTE);
        // Registers one model triggered by submitting a new NOTE and one by submitting an edit.
        DB.update(DBRoute.meta, "insert into t_wf_nocode_model (fid, fentitynumber, ftriggermode) values (?, ?, 'newsubmit'), "
                + "(?, ?, 'editsubmit')", new Object[]{onNew, NOTE, onEdit, NOTE});
        // Creating the note should start the newsubmit process; the edit on the next line should
        // start the editsubmit one.
        Object pk = saveNote(open(NOTE, null), "a", "b").getSuccessPkIds().get(0);
        saveNote(open(NOTE, pk), "a", "c");
        // The processes start on threads of their own.
        List<String> started = new ArrayList<>();
        // Polls up to 50 times, 100 ms apart (about 5 seconds at most), and stops early once both
        // instances are found.
        for (int i = 0; i < 50 && started.size() < 2; i++) {
            Thread.sleep(100);
            // Each instance row becomes modelId:triggerMode, ordered by model id, so the list can
            // be compared with a fixed expectation.
            started = DB.query(DBRoute.meta, "select fmodelid, ftriggermode from t_wf_nocode_instance where fbusinesskey = ? order by fmodelid",
                    new Object[]{String.valueOf(pk)}, rs -> {
                        List<String> rows = new ArrayList<>();
                        while (rs.next()) {
                            rows.add(rs.getLong(1) + ":" + rs.getString(2));
                        }
                        return rows;
                    });
        }
        // The models are removed before the assertion, so a failing assertion still leaves no NOTE
        // trigger behind for later tests.
        DB.update(DBRoute.meta, "delete from t_wf_nocode_model where fentitynumber = ?", new Object[]{NOTE});
        assertEquals(Arrays.asList(onNew + ":newsubmit", onEdit + ":editsubmit"), started);
    }
}
