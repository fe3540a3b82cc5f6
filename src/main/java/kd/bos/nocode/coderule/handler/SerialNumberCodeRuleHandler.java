/*
 * Appends a sequence-type entry to a code-rule entry list when the field's digit count is
 * positive. The entry's length is that count. Its other attributes are fixed literals: step and
 * initial are "1", and the split sign is turned off.
 */
package kd.bos.nocode.coderule.handler;

import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeBillNoField;

public class SerialNumberCodeRuleHandler implements CodeRuleHandler {

    @Override
    public boolean support(NoCodeBillNoField billNoField) {
        // A zero or negative count adds nothing; a count of 4 yields one entry with length 4.
        return billNoField.getBillNoRandomNum() > 0;
    }

    @Override
    public void handle(NoCodeBillNoField billNoField, DynamicObjectCollection entryList) {
        DynamicObject dynamicObject = new DynamicObject(entryList.getDynamicObjectType());
        dynamicObject.set("seq", entryList.size());
        dynamicObject.set("attributetype", CodeRuleEntryTypeEnum.TYPE_SEQ.getTypeStr());
        dynamicObject.set("format", "");
        dynamicObject.set("attusingmode", "");
        // Unlike the other two handlers, length here is the field's int value instead of the
        // string "8".
        dynamicObject.set("length", billNoField.getBillNoRandomNum());
        dynamicObject.set("step", "1");
        dynamicObject.set("initial", "1");
        dynamicObject.set("valueatribute", "");
        dynamicObject.set("addchar", "");
        dynamicObject.set("addstyle", "1");
        dynamicObject.set("cutstyle", "1");
        dynamicObject.set("issortitem", false);
        dynamicObject.set("isvisable", true);
        dynamicObject.set("issplitsign", Boolean.FALSE);
        dynamicObject.set("splitsignentry", null);
        entryList.add(dynamicObject);
    }
}
