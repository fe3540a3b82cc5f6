/*
 * Tests how SysFieldHandler fits the system fields of a no-code bill into new entity metadata,
 * using the sysSetting flags of the root control and the metadata saved before. With a flag on,
 * the creator, modifier, date and bill number fields are added. With a flag off, the fields are
 * kept only if the earlier version already has them. A resubmitted field takes the stored column,
 * and duplicate system fields are refused.
 */
package kd.bos.nocode.design;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDException;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.nocode.ext.metadata.entity.NoCodeBillEntity;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeBillNoField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeCreatorField;
import kd.bos.nocode.ext.metadata.form.NoCodeBillFormAp;

class SysFieldHandlerTest {

    /**
     * Builds metadata with a NoCodeBillEntity root whose id is "form1", and parents each given
     * field to that root.
     */
    private static EntityMetadata entity(EntityItem<?>... fields) {
        EntityMetadata meta = new EntityMetadata();
        NoCodeBillEntity root = new NoCodeBillEntity();
        root.setId("form1");
        meta.getItems().add(root);
        meta.setId("form1");
        for (EntityItem<?> f : fields) {
            f.setParentId("form1");
            meta.getItems().add(f);
        }
        return meta;
    }

    /**
     * Writes the two sysSetting flags as JSON, for example
     * {"System_CategoryRecordInfo":true,"System_CategoryBillNo":false}.
     */
    private static NoCodeBillFormAp rootAp(boolean recordInfo, boolean billNo) {
        NoCodeBillFormAp ap = new NoCodeBillFormAp();
        ap.setSysSetting("{\"System_CategoryRecordInfo\":" + recordInfo + ",\"System_CategoryBillNo\":" + billNo + "}");
        return ap;
    }

    private static List<String> keys(EntityMetadata meta) {
        // Skips the root and sorts the keys, so the checks do not depend on where the handler
        // inserts fields.
        return meta.getItems().stream().skip(1).map(EntityItem::getKey).sorted().collect(Collectors.toList());
    }

    /** sysSetting adds the creator, modifier, dates and bill number; off removes them unless the old version had them. */
    @Test
    void handleSysFields() {
        SysFieldHandler handler = SysFieldHandler.create();
        EntityMetadata saved = entity();
        // The first argument is the metadata being saved and the second the stored version; with
        // both flags on, five system fields are added.
        handler.handleSysFields(saved, entity(), rootAp(true, true));
        assertEquals("[nocodebillnofield, nocodecreatedatefield, nocodecreatorfield, nocodemodifierfield, nocodemodifydatefield]",
                keys(saved).toString());

        // Switching both off keeps the fields the current version already has (their columns exist) ...
        EntityMetadata next = entity();
        handler.handleSysFields(next, saved, rootAp(false, false));
        assertEquals(keys(saved), keys(next));
        // The same bill number field object from the stored version is put into the new metadata.
        assertSame(handler.getBillNoField(saved.getItems()), handler.getBillNoField(next.getItems()));
        // ... and drops them from a form that never had them.
        EntityMetadata fresh = entity(new NoCodeCreatorField(), new NoCodeBillNoField());
        handler.handleSysFields(fresh, entity(), rootAp(false, false));
        assertTrue(keys(fresh).isEmpty());

        // On again, a resubmitted bill number field keeps the column of the current one.
        NoCodeBillNoField resubmitted = new NoCodeBillNoField();
        handler.getBillNoField(saved.getItems()).setFieldName("fbillno");
        EntityMetadata merged = entity(resubmitted);
        // Only the bill number flag is on, and the resubmitted field takes the column "fbillno" of
        // the stored one.
        handler.handleSysFields(merged, saved, rootAp(false, true));
        assertEquals("fbillno", resubmitted.getFieldName());

        // Two creator fields in the submitted metadata make the handler throw.
        assertThrows(KDException.class, () -> handler.handleSysFields(
                entity(new NoCodeCreatorField(), new NoCodeCreatorField()), entity(), rootAp(true, false)));
    }
}
