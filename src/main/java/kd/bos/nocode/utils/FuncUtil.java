package kd.bos.nocode.utils;

import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.FunctionManage;
import kd.bos.nocode.func.AvgFunc;
import kd.bos.nocode.func.CountFunc;
import kd.bos.nocode.func.DispFunc;
import kd.bos.nocode.func.MaxFunc;
import kd.bos.nocode.func.MinFunc;
import kd.bos.nocode.func.SumFunc;

/**
 * Formula functions of no-code forms.
 */
public class FuncUtil {

    /**
     * A new function library holding the aggregate functions under their AggregateFuncEnum names
     * (sum, average, count, max, min, disp); callers add their own functions to it.
     */
    public static FunctionManage getNoCodeFuncLib() {
        // A new library on every call, so functions one caller adds never reach another caller.
        FunctionManage funcLib = new FunctionManage();
        BOSUDFunction[] funcs = {new SumFunc(), new AvgFunc(), new CountFunc(), new MaxFunc(), new MinFunc(), new DispFunc()};
        for (BOSUDFunction func : funcs) {
            funcLib.addFunc(func.getName(), func);
        }
        return funcLib;
    }
}
