/*
 * Lists the function codes returned by the getName methods of the formula functions, each paired
 * with a display label.
 */
package kd.bos.nocode.func;

public enum AggregateFuncEnum
{
	sum("sum", "求和"),
	max("max", "最大"),
	min("min", "最小"),
	average("average", "平均"),
	count("count", "计数"),
	containsAll("containsAll", "包含"),
	notAllContains("notAllContains", "不包含"),
	disp("disp", "显示值"),
	attachmentFieldSizeFunc("attachmentFieldSizeFunc", "附件大小比较"),
	attachmentFieldTypeFunc("attachmentFieldTypeFunc", "附件类型比较"),
	attachmentFieldEnumEqFunc("attachmentFieldEnumEqFunc", "附件等于存在值比较"),
	pictureFieldNameLikeFunc("pictureFieldNameLikeFunc", "图片字段名称模糊匹配比较");
	private final String code;
	private final String name;

	AggregateFuncEnum(String code, String name)
	{
		this.code = code;
		this.name = name;
	}

	public String getCode()
	{
		return code;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * 从code中获取
	 *
	 * @param code
	 *            code
	 * @return enum
	 */
	public static AggregateFuncEnum getByCode(String code)
	{
		// Matches code case-insensitively; an unknown or null code falls back to sum rather than
		// failing.
		AggregateFuncEnum[] enums = AggregateFuncEnum.values();
		for (AggregateFuncEnum value : enums)
		{
			if (value.getCode().equalsIgnoreCase(code))
			{
				return value;
			}
		}
		return sum;
	}
}
