/*
 * Builds an Excel-style comparison from the arguments and evaluates it with FormulaEngine; the
 * result is true when any left value satisfies the operator against the right value.
 */
package kd.bos.nocode.func;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.formula.FormulaEngine;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("unchecked")
public class AttachmentFieldSizeFunc implements BOSUDFunction
{
	ExpressionContext expContext;

	public AttachmentFieldSizeFunc(ExpressionContext expContext)
	{
		this.expContext = expContext;
	}

	@Override
	public BOSUDFunction getInstance(ExpressionContext expressionContext)
	{
		return new AttachmentFieldSizeFunc(expressionContext);
	}

	@Override
	public String getName()
	{
		return AggregateFuncEnum.attachmentFieldSizeFunc.getCode();
	}

	@Override
	public Object call(Object... params)
	{
		// Needs three String arguments; blank values become null so they print as the word null in
		// the expression.
		String leftValueStr = getValidValue((String) params[0]);

		String operator = (String) params[1];

		String rightValue = getValidValue((String) params[2]);

		String expression;
		if(StringUtils.isBlank(leftValueStr) && StringUtils.isBlank(rightValue)) {
			expression = String.format("null %s null", operator);
		} else if(StringUtils.isNotBlank(leftValueStr)){
			// Each left value gets its own comparison, OR-joined: "10,20", ">", "15" gives " (10 >
			// 15) or (20 > 15) ".
			expression = Arrays.stream(leftValueStr.split(","))
					.map(v -> String.format(" (%s %s %s) ", v, operator, rightValue))
					.collect(Collectors.joining("or"));
		} else {
			// Only the right side is present here, so the left prints as null.
			expression = String.format(" (%s %s %s) ", leftValueStr, operator, rightValue);
		}

		return FormulaEngine.execExcelFormula(expression);
	}

	private String getValidValue(String value) {
		return StringUtils.isBlank(value) ? null : value;
	}

}
