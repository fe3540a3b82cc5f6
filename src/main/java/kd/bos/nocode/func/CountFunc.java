/*
 * Count aggregate. The query path counts the property over the referenced rows and returns a Long,
 * and the in-memory path returns how many pieces it was given.
 */
package kd.bos.nocode.func;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;

public class CountFunc extends AggregateFuncBase
{
	public CountFunc()
	{
	}

	public CountFunc(ExpressionContext expContext)
	{
		this.expContext = expContext;
	}

	@Override
	public BOSUDFunction getInstance(ExpressionContext expressionContext)
	{
		return new CountFunc(expressionContext);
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
		return AggregateFuncEnum.count.getCode();
	}

	@Override
	protected Object calc(String disBillEntityId, String disPropKey, String mulRefBillValue)
	{
		try (DataSet dataSet = getData(disBillEntityId, disPropKey, mulRefBillValue))
		{
			// groupBy(null) makes one group over all rows, so the first row carries the count.
			try (DataSet finish = dataSet.groupBy(null).count(disPropKey).finish())
			{
				while (finish.hasNext())
				{
					Row row = finish.next();
					return row.getLong(disPropKey);
				}
			}
		}
		return null;
	}

	/**
	 * Skips the numeric-field check of the base class, so properties of any type can be counted.
	 */
	@Override
	protected String checkPropKey(String disBillEntityId, String disPropKey)
	{
		return null;
	}

	@Override
	public Object calc(Object[] objs)
	{
		// No values counts as 0; otherwise the count is the array length, e.g. "a,b,c" from the
		// base class gives 3.
		if (objs == null)
		{
			return 0;
		}

		return objs.length;
	}
}
