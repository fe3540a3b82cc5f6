/*
 * Compares comma-separated values as quoted text through FormulaEngine and is true when any left
 * value matches the right side under the operator. "in" and "ni" test membership in the right-hand
 * list.
 */
package kd.bos.nocode.func;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.formula.FormulaEngine;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("unchecked")
public class AttachmentFieldTypeFunc implements BOSUDFunction
{
	ExpressionContext expContext;

	public AttachmentFieldTypeFunc(ExpressionContext expContext)
	{
		this.expContext = expContext;
	}

	@Override
	public BOSUDFunction getInstance(ExpressionContext expressionContext)
	{
		return new AttachmentFieldTypeFunc(expressionContext);
	}

	@Override
	public String getName()
	{
		return AggregateFuncEnum.attachmentFieldTypeFunc.getCode();
	}

	@Override
	public Object call(Object... params)
	{
		String leftValueStr = getValidValue((String) params[0]);

		String operator = (String) params[1];

		String rightValue = getValidValue((String) params[2]);

		String newRightValue;
		// Quotes each right piece for the set operators: "pdf,doc" becomes "'pdf','doc'".
		if(StringUtils.isNotBlank(rightValue)) {
			newRightValue = Arrays.stream(rightValue.split(","))
					.map(e -> String.format("'%s'", e))
					.collect(Collectors.joining(","));
		} else {
			// 错误的值
			newRightValue = "()";
		}

		String expression;
		// With both sides blank, "in" is true and "ni" false without evaluating; other operators
		// compare null with null.
		if(StringUtils.isBlank(leftValueStr) && StringUtils.isBlank(rightValue)) {
			if(operator.equalsIgnoreCase("in")) {
				return true;
			} else if (operator.equalsIgnoreCase("ni")) {
				return false;
			}
			expression = String.format("null %s null", operator);
		} else if(StringUtils.isNotBlank(leftValueStr)){
			expression = Arrays.stream(leftValueStr.split(","))
					.map(v -> {
						if(StringUtils.isNotBlank(rightValue)) {
							// For example left "pdf,png", "in", right "pdf,doc" yields " ('pdf' in
							// ('pdf','doc')) or ('png' in ('pdf','doc')) ".
							if(operator.equalsIgnoreCase("in") || operator.equalsIgnoreCase("ni")) {
								return String.format(" ('%s' %s (%s)) ", v, operator, newRightValue);
							} else {
								return String.format(" ('%s' %s '%s') ", v, operator, rightValue);
							}
						} else {
							// Right side blank: "in" can never match and "ni" always does,
							// expressed as constant comparisons; other operators compare against
							// null.
							if(operator.equalsIgnoreCase("in")) {
								return " (1 != 1) ";
							} else if (operator.equalsIgnoreCase("ni")) {
								return " (1 = 1) ";
							}
							return String.format(" ('%s' %s null) ", v, operator);
						}
					})
					.collect(Collectors.joining("or"));
		} else {
			// Left blank and right present: null is tested against the right value or list.
			if(operator.equalsIgnoreCase("in") || operator.equalsIgnoreCase("ni")) {
				expression = String.format(" (null %s (%s)) ", operator, newRightValue);
			} else {
				expression = String.format(" (null %s '%s') ", operator, rightValue);
			}

		}

		return FormulaEngine.execExcelFormula(expression);
	}

	private String getValidValue(String value) {
		return StringUtils.isBlank(value) ? null : value;
	}

}
