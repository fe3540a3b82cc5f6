// Stand-in for the host platform: reads the values of a formula's variables from a context.
package kd.bos.entity.formula;

import java.util.HashMap;
import java.util.Map;

public class VarValueParser {

    /** Variables the context does not know are left out (the engine reads them as null). */
    public static Map<String, Object> getVarValues(BOSExpression expression, ExpressionContext context) {
        Map<String, Object> values = new HashMap<>();
        for (String var : expression.getVars()) {
            OutValue<Object> value = new OutValue<>();
            if (Boolean.TRUE.equals(context.tryGetValue(var, value))) {
                values.put(var, value.get());
            }
        }
        return values;
    }
}
