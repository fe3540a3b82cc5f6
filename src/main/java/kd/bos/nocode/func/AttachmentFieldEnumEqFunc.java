/*
 * Formula function that is true when any comma-separated value of the first argument also appears
 * in the comma-separated second argument.
 */
package kd.bos.nocode.func;

import com.cronutils.utils.StringUtils;
import com.google.common.base.Splitter;

import java.util.Arrays;
import java.util.List;

import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.plugin.support.util.ObjectUtils;

public class AttachmentFieldEnumEqFunc implements BOSUDFunction
{
	ExpressionContext expContext;
	
	public AttachmentFieldEnumEqFunc(ExpressionContext expContext) {
		this.expContext = expContext;
	}
	
	@Override
	public BOSUDFunction getInstance(ExpressionContext expressionContext)
	{
		return new AttachmentFieldEnumEqFunc(expressionContext);
	}

	@Override
	public String getName()
	{
		return AggregateFuncEnum.attachmentFieldEnumEqFunc.getCode();
	}

	@Override
	public Object call(Object... params)
	{
		// Exactly two arguments are required; anything else, or an empty side, gives false.
		if(ObjectUtils.isEmpty(params) || (params.length != 2)) {
			return false;
		}
		
		// Both arguments must be Strings, or the casts throw ClassCastException.
		String leftValueStr = (String) params[0];
		String rightValueStr = (String) params[1];
		if(StringUtils.isEmpty(rightValueStr)) {
			return false;
		}
		
		if(StringUtils.isEmpty(leftValueStr)) {
			return false;
		}
		
		// Pieces are compared exactly, without trimming: left "a,b" and right "b,c" give true,
		// while "a, b" against "b" gives false.
		List<String> rightValues = Splitter.on(",").splitToList(rightValueStr);
		
		return Arrays.stream(leftValueStr.split(","))
				.anyMatch(rightValues::contains);

	}

}
