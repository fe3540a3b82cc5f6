// Stand-in for the host platform: a formula function library, functions by name (any case).
package kd.bos.entity.function;

import java.util.Map;
import java.util.TreeMap;

public class FunctionManage {
    private final Map<String, BOSUDFunction> funcs = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public void addFunc(String name, BOSUDFunction func) {
        funcs.put(name, func);
    }

    public BOSUDFunction getFunc(String name) {
        return funcs.get(name);
    }
}
