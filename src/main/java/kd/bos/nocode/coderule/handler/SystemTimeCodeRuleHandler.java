/*
 * Appends a system-time entry to a code-rule entry list when the field asks for a date, a time or
 * both. The pattern stored in format is chosen from those two flags. The entry's seq is the list
 * size before the append, and its remaining attributes are the same fixed values the other
 * handlers use.
 */
package kd.bos.nocode.coderule.handler;

import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeBillNoField;

public class SystemTimeCodeRuleHandler implements CodeRuleHandler {

    @Override
    public boolean support(NoCodeBillNoField billNoField) {
        // handle depends on this check, because getFormat throws for a field with neither flag
        // set.
        return billNoField.isBillNoYMD() || billNoField.isBillNoHMS();
    }

    @Override
    public void handle(NoCodeBillNoField billNoField, DynamicObjectCollection entryList) {
        DynamicObject dynamicObject = new DynamicObject(entryList.getDynamicObjectType());
        dynamicObject.set("seq", entryList.size());
        dynamicObject.set("attributetype", CodeRuleEntryTypeEnum.TYPE_SYSTEM_TIME_FIELD.getTypeStr());
        dynamicObject.set("format", getFormat(billNoField));
        dynamicObject.set("attusingmode", "");
        // The same fixed "8" the prefix handler uses, set whichever pattern is chosen.
        dynamicObject.set("length", "8");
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

    /**
     * Both flags give the 14-character pattern "yyyyMMddHHmmss", date only gives "yyyyMMdd", and
     * time only gives "HHmmss". With neither flag it throws a KDBizException saying no date or
     * time was ticked.
     */
    private String getFormat(NoCodeBillNoField billNoField) {
        if (billNoField.isBillNoYMD() && billNoField.isBillNoHMS()) {
            return "yyyyMMddHHmmss";
        } else if (billNoField.isBillNoYMD()) {
            return "yyyyMMdd";
        } else if (billNoField.isBillNoHMS()) {
            return "HHmmss";
        } else {
            throw new KDBizException("未勾选日期时间");
        }
    }
}
