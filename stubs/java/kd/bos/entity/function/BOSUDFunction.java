// Stand-in for the host platform: a formula function that is bound to an expression context.
package kd.bos.entity.function;

import kd.bos.entity.formula.ExpressionContext;
import kd.bos.formula.excel.UDFunction;

public interface BOSUDFunction extends UDFunction {
    /** A new instance of the function that reads from the given context. */
    BOSUDFunction getInstance(ExpressionContext expContext);
}
