// Stand-in for the host platform: a formula with the row model and active row it is computed on.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.function.FunctionManage;

public class ExpressionParameter {
    private final String expression;
    private final RowDataModel rowModel;
    private BOSExpression bosExpression;
    private DynamicObject activeRow;
    private int rowIndex;

    public ExpressionParameter(String expression, RowDataModel rowModel) {
        this.expression = expression;
        this.rowModel = rowModel;
    }

    public String getExpression() {
        return expression;
    }

    public BOSExpression getBOSExpression() {
        if (bosExpression == null) {
            bosExpression = new BOSExpression(expression);
        }
        return bosExpression;
    }

    public RowDataModel getRowModel() {
        return rowModel;
    }

    public DynamicObject getActiveRow() {
        return activeRow;
    }

    public void setActiveRow(DynamicObject activeRow) {
        this.activeRow = activeRow;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    /** The caller's own function library; none is set in this stand-in, so callers use their default. */
    public FunctionManage getFcunLib() {
        return null;
    }
}
