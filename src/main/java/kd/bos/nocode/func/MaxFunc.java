/*
 * Computes a maximum in one of two ways. calc with a bill, property and reference value takes the
 * maximum of propKey over the rows returned by getData. The array form takes the maximum of
 * literal arguments through KDNumber.max.
 */
package kd.bos.nocode.func;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.formula.excel.KDNumber;

public class MaxFunc extends AggregateFuncBase {

    public MaxFunc(){
        super();
    }

    public MaxFunc(ExpressionContext expContext) {
        this.expContext = expContext;
    }

    /**
     * Returns a new instance bound to the given context instead of reusing this one.
     */
    public BOSUDFunction getInstance(ExpressionContext expContext) {
        return new MaxFunc(expContext);
    }

    public ExpressionContext getExpContext() {
        return this.expContext;
    }

    public void setExpContext(ExpressionContext expContext) {
        this.expContext = expContext;
    }
    @Override
    public String getName() {
        return AggregateFuncEnum.max.getCode();
    }

    @Override
    protected Object calc(String billEntityId,String propKey,String mulRefBillValue){
        // Both data sets are closed by try-with-resources, even when the aggregation throws.
        try (DataSet dataSet = getData(billEntityId, propKey, mulRefBillValue);) {
            // Grouping by null folds every row into a single group, so at most one result row
            // carries the maximum.
            try (DataSet finish = dataSet.groupBy(null).max(propKey).finish();) {

                if (finish.hasNext()) {
                    Row row = finish.next();
                    return row.getBigDecimal(propKey);

                }
                // No result row, for example when there is no data, gives null rather than zero.
                return null;
            }
        }
    }
    
    /**
     * A single nested array argument is unwrapped so max({1,5,3}) and max(1,5,3) both give 5; no
     * arguments give null.
     */
    @Override
    protected Object calc(Object[] params){
        if(params == null || params.length == 0) {
			return null;
		}
        if (params[0] instanceof Object[]) {
			return KDNumber.max((Object[]) params[0]);
		} else {
			return KDNumber.max(params);
		}
    }
}
