package kd.bos.nocode.express;

import java.util.HashMap;
import java.util.Map;

/**
 * The variable values of a no-code expression outside a form (a workflow or notification), by
 * variable name.
 */
public class NoCodeExpCtx {
    private final Map<String, Object> varValues = new HashMap<>();

    public NoCodeExpCtx(Map<String, Object> varValues) {
        // Copies the entries, so later changes to the caller's map are not seen; a null map
        // throws.
        this.varValues.putAll(varValues);
    }

    /** The value of the variable, or null when it has none. */
    public Object getVarValue(String key) {
        return varValues.get(key);
    }
}
