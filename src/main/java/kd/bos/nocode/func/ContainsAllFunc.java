/*
 * Formula function that is true when every comma-separated label of the second argument appears
 * among those of the first.
 */
package kd.bos.nocode.func;

import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.plugin.support.util.ObjectUtils;

public class ContainsAllFunc implements BOSUDFunction
{
	ExpressionContext expContext;

	public ContainsAllFunc(ExpressionContext expContext)
	{
		this.expContext = expContext;
	}

	@Override
	public BOSUDFunction getInstance(ExpressionContext expressionContext)
	{
		return new ContainsAllFunc(expressionContext);
	}

	@Override
	public String getName()
	{
		return AggregateFuncEnum.containsAll.getCode();
	}

	@Override
	public Object call(Object... params)
	{
		// Fewer than two arguments gives false.
		if (ObjectUtils.isEmpty(params) || params.length < 2)
		{
			return false;
		}
		// Two empty arguments count as containing; exactly one empty gives false.
		if (ObjectUtils.isEmpty(params[0]) && ObjectUtils.isEmpty(params[1]))
		{
			return true;
		}
		if (ObjectUtils.isEmpty(params[0]) || ObjectUtils.isEmpty(params[1]))
		{
			return false;
		}
		String mainStr = (String) params[0];
		String subStr = (String) params[1];
		// Order and duplicates do not matter, so "a,b,c" contains "c,a,a"; pieces are matched
		// exactly without trimming.
		Set<String> mainSet = convertStringToSet(mainStr);
		Set<String> subSet = convertStringToSet(subStr);
		return mainSet.containsAll(subSet);

	}

	/**
	 * label转成集合
	 */
	private Set<String> convertStringToSet(String inputString)
	{
		// split drops trailing empty pieces, so "a,,b," gives "a", "" and "b".
		Set<String> stringSet = new HashSet<>(10);
		// 使用逗号作为分隔符进行拆分
		String[] stringArray = inputString.split(",");
		for (String item : stringArray)
		{
			stringSet.add(item);
		}
		return stringSet;
	}
}
