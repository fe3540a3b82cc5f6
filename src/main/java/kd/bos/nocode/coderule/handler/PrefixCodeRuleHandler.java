/*
 * Appends a fixed-text entry carrying the field's prefix to a code-rule entry list, but only when
 * that prefix is not blank. The entry's seq is the list size before the append, so it follows any
 * entries already present.
 */
package kd.bos.nocode.coderule.handler;

import com.alibaba.nacos.common.utils.StringUtils;

import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeBillNoField;

public class PrefixCodeRuleHandler implements CodeRuleHandler {

    @Override
    public boolean support(NoCodeBillNoField billNoField) {
        // Blank means null, empty or whitespace only, so a prefix of "  " adds no entry.
        return StringUtils.isNotBlank(billNoField.getBillNoPrefix());
    }

    @Override
    public void handle(NoCodeBillNoField billNoField, DynamicObjectCollection entryList) {
        // The new row is built from the collection's own row type, so it has the properties that
        // the set calls below fill.
        DynamicObject dynamicObject = new DynamicObject(entryList.getDynamicObjectType());
        dynamicObject.set("seq", entryList.size());
        dynamicObject.set("attributetype", CodeRuleEntryTypeEnum.TYPE_FIX_TEXT.getTypeStr());
        dynamicObject.set("format", billNoField.getBillNoPrefix());
        dynamicObject.set("attusingmode", "1");
        dynamicObject.set("length", "8");
        dynamicObject.set("step", "1");
        dynamicObject.set("initial", "1");
        dynamicObject.set("valueatribute", "");
        dynamicObject.set("addchar", "");
        dynamicObject.set("addstyle", "1");
        dynamicObject.set("cutstyle", "1");
        dynamicObject.set("issortitem", false);
        dynamicObject.set("isvisable", true);
        entryList.add(dynamicObject);
    }
}
