/*
 * Computes a sum in one of two ways. calc with a bill, property and reference value sums propKey
 * over the rows returned by getData. The array form adds literal arguments through KDNumber.sum.
 */
package kd.bos.nocode.func;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.formula.excel.KDNumber;

public class SumFunc extends AggregateFuncBase {

    public SumFunc(){
        super();
    }

    public SumFunc(ExpressionContext expContext) {
        this.expContext = expContext;
    }

    /**
     * Returns a new instance bound to the given context instead of reusing this one.
     */
    public BOSUDFunction getInstance(ExpressionContext expContext) {
        return new SumFunc(expContext);
    }

    public ExpressionContext getExpContext() {
        return this.expContext;
    }

    public void setExpContext(ExpressionContext expContext) {
        this.expContext = expContext;
    }

    @Override
    public String getName() {
        return AggregateFuncEnum.sum.getCode();
    }

    @Override
    protected Object calc(String billEntityId,String propKey,String mulRefBillValue) {
        // Both data sets are closed by try-with-resources, even when the aggregation throws.
        try (DataSet dataSet = getData(billEntityId, propKey, mulRefBillValue);) {
            // Grouping by null folds every row into a single group, so at most one result row
            // carries the total.
            try (DataSet finish = dataSet.groupBy(null).sum(propKey).finish();) {

                if (finish.hasNext()) {
                    Row next = finish.next();
                    return next.getBigDecimal(propKey);
                }
                // No result row, for example when there is no data, gives null rather than zero.
                return null;
            }
        }
    }
    /**
     * A single nested array argument is unwrapped, so sum({1,2}) and sum(1,2) both give 3; no
     * arguments give null.
     */
    @Override
    public Object calc(Object[] params) {
        if(params == null || params.length == 0) {
			return null;
		}
        if (params[0] instanceof Object[]) {
			return KDNumber.sum((Object[]) params[0]);
		} else {
			return KDNumber.sum(params);
		}
    }
}
