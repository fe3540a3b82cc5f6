// Stand-in for the host platform: where a formula reads the value of a variable.
package kd.bos.entity.formula;

public interface ExpressionContext {
    /** True when the context knows the key; the value is handed back in value. */
    Boolean tryGetValue(String key, OutValue<Object> value);
}
