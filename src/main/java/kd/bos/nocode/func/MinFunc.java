/*
 * Computes a minimum in one of two ways. calc with a bill, property and reference value takes the
 * minimum of propKey over the rows returned by getData. The array form takes the minimum of
 * literal arguments through KDNumber.min.
 */
package kd.bos.nocode.func;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.formula.excel.KDNumber;

public class MinFunc extends AggregateFuncBase {

    public MinFunc(){
        super();
    }

    public MinFunc(ExpressionContext expContext) {
        this.expContext = expContext;
    }

    /**
     * Returns a new instance bound to the given context instead of reusing this one.
     */
    public BOSUDFunction getInstance(ExpressionContext expContext) {
        return new MinFunc(expContext);
    }

    public ExpressionContext getExpContext() {
        return this.expContext;
    }

    public void setExpContext(ExpressionContext expContext) {
        this.expContext = expContext;
    }

    @Override
    public String getName() {
        return AggregateFuncEnum.min.getCode();
    }

    @Override
    protected Object calc(String billEntityId,String propKey,String mulRefBillValue){
        // Both data sets are closed by try-with-resources, even when the aggregation throws.
        try (DataSet dataSet = getData(billEntityId, propKey, mulRefBillValue);) {
            // Grouping by null folds every row into a single group, so at most one result row
            // carries the minimum.
            try (DataSet finish = dataSet.groupBy(null).min(propKey).finish();) {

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
     * Unwraps a single nested array argument, so min({4,2}) equals min(4,2) equals 2; no
     * arguments give null.
     */
    @Override
    protected Object calc(Object[] params){
        if(params == null || params.length == 0) {
			return null;
		}
        if (params[0] instanceof Object[]) {
			return KDNumber.min((Object[]) params[0]);
		} else {
			return KDNumber.min(params);
		}
    }
}
