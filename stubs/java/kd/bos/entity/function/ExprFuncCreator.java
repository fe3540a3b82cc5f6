// Stand-in for the host platform: makes the functions a formula calls, each bound to the context.
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.formula.ExpressionContext;

public class ExprFuncCreator {

    /** Names the library does not hold are left out; the engine then reports the unknown call. */
    public static BOSUDFunction[] createUDFunctions(String[] funcs, FunctionManage funcLib, ExpressionContext expContext) {
        List<BOSUDFunction> list = new ArrayList<>();
        for (String name : funcs) {
            BOSUDFunction func = funcLib.getFunc(name);
            if (func != null) {
                list.add(func.getInstance(expContext));
            }
        }
        return list.toArray(new BOSUDFunction[0]);
    }
}
