/*
 * Average aggregate. The query path averages the property over the referenced rows, and the
 * in-memory path averages the given numbers with KDNumber.avg.
 */
package kd.bos.nocode.func;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.formula.excel.KDNumber;

public class AvgFunc extends AggregateFuncBase
{
	public AvgFunc()
	{
	}

	public AvgFunc(ExpressionContext expContext)
	{
		this.expContext = expContext;
	}

	@Override
	public BOSUDFunction getInstance(ExpressionContext expressionContext)
	{
		return new AvgFunc(expressionContext);
	}

	public ExpressionContext getExpContext()
	{
		return this.expContext;
	}

	public void setExpContext(ExpressionContext expContext)
	{
		this.expContext = expContext;
	}

	@Override
	public String getName()
	{
		return AggregateFuncEnum.average.getCode();
	}

	@Override
	protected Object calc(String disBillEntityId, String disPropKey, String mulRefBillValue)
	{
		try (DataSet dataSet = getData(disBillEntityId, disPropKey, mulRefBillValue))
		{
			// groupBy(null) treats all rows as one group, so the first row holds the overall
			// average; returning inside the loop still closes both data sets.
			try (DataSet finish = dataSet.groupBy(null).avg(disPropKey).finish())
			{
				while (finish.hasNext())
				{
					Row row = finish.next();
					return row.getBigDecimal(disPropKey);
				}
			}
		}
		// Reached only when the grouped set has no row.
		return null;
	}

	@Override
	public Object calc(Object[] objs)
	{
		if (objs == null)
		{
			return null;
		}
		// A single nested array, as passed through varargs, is averaged in place of the outer
		// array.
		if (objs[0] instanceof Object[])
		{
			return KDNumber.avg((Object[]) objs[0]);
		}
		return KDNumber.avg(objs);
	}
}
