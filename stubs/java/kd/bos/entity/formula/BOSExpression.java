// Stand-in for the host platform: a parsed formula with the variable and function names it uses.
package kd.bos.entity.formula;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.formula.FormulaEngine;

public class BOSExpression {
    private final String expression;
    private final Set<String> vars = new LinkedHashSet<>();
    private final Set<String> funcs = new LinkedHashSet<>();

    public BOSExpression(String expression) {
        this.expression = expression;
        if (expression != null) {
            FormulaEngine.collectNames(expression, vars, funcs);
        }
    }

    public String getExpression() {
        return expression;
    }

    /** The text the engine runs: here the expression as written. */
    public String getExpr() {
        return expression;
    }

    public Set<String> getVars() {
        return vars;
    }

    public String[] getFuncs() {
        return funcs.toArray(new String[0]);
    }
}
