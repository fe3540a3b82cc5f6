/*
 * Turns a bill-number field's settings into ordered code-rule entries. It offers the field to each
 * registered handler and lets every handler that supports it append one entry. Registration order
 * (prefix, system time, serial number) fixes the segment order, because each handler sets seq from
 * the current list size.
 */
package kd.bos.nocode.coderule.handler;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeBillNoField;

public class CodeRuleHandlerChain {

    private static final List<CodeRuleHandler> CODE_RULE_HANDLER_LIST = new ArrayList<>(3);

    static {
        CODE_RULE_HANDLER_LIST.add(new PrefixCodeRuleHandler());
        CODE_RULE_HANDLER_LIST.add(new SystemTimeCodeRuleHandler());
        CODE_RULE_HANDLER_LIST.add(new SerialNumberCodeRuleHandler());
    }

    public void handle(NoCodeBillNoField billNoField, DynamicObjectCollection entry) {
        // The loop never stops early, so a field with a prefix, a date and a digit count gets seq
        // 0, 1 and 2 on an empty list; a field no handler supports leaves the list unchanged.
        for (CodeRuleHandler codeRuleHandler : CODE_RULE_HANDLER_LIST) {
            if (codeRuleHandler.support(billNoField)) {
                codeRuleHandler.handle(billNoField, entry);
            }
        }
    }

}
