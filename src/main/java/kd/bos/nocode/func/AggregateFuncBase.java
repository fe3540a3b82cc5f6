/*
 * Evaluates an aggregate formula function over records of a referenced entity, or over a
 * comma-separated list held in a single argument. call works out the entity id, property key and
 * comma-joined primary keys. It takes them either from the variable map of a
 * NoCodeBOSExpressionContext or from positional arguments, then validates the property with
 * checkPropKey and hands off to the subclass's calc(String, String, String), which reads rows
 * through getData. With that context, no billEntityId variable and exactly one argument, the
 * values are instead aggregated in memory by calc(Object[]). Subclasses set expContext before call
 * runs.
 */
package kd.bos.nocode.func;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.plugin.support.util.ObjectUtils;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.expression.NoCodeBOSExpressionContext;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public abstract class AggregateFuncBase implements BOSUDFunction
{
	private static final Log LOG = LogFactory.getLog(AggregateFuncBase.class);

	/**
	 * Key passed to QueryServiceHelper.queryDataSet to name the query.
	 */
	private static final String algoKey = "AggregateFunc";

	protected ExpressionContext expContext;

	@Override
	public Object call(Object... objects)
	{
		String disBillEntityId;
		String disPropKey;
		String mulRefBillValue;
		if (this.expContext instanceof NoCodeBOSExpressionContext)
		{
			NoCodeBOSExpressionContext ctx = (NoCodeBOSExpressionContext) this.expContext;
			// In-memory path, taken only with exactly one argument: CountFunc and DispFunc receive
			// the raw pieces, the others receive BigDecimals.
			if (!ctx.getVarValMap().containsKey("billEntityId") && !ObjectUtils.isEmpty(objects)
					&& objects.length == 1)
			{
				if (objects[0] == null)
				{
					return calc(null);
				}
				// A lone space yields 1 for CountFunc and DispFunc, and calc(null) for the rest.
				if (" ".equals(objects[0]))
				{
					if (this instanceof CountFunc || this instanceof DispFunc)
					{
						return 1;
					}

					return calc(null);
				}
				// For example "1,,2.5" splits to "1", "" and "2.5"; the blank is dropped, giving
				// [1, 2.5]. A piece that is not a number throws NumberFormatException.
				String[] values = objects[0].toString().split(",");
				if (this instanceof CountFunc || this instanceof DispFunc)
				{
					return calc(values);
				}
				List<BigDecimal> list = new ArrayList<>(10);
				for (int i = 0; i < values.length; i++)
				{
					if (StringUtils.isNotBlank(values[i]))
					{
						list.add(new BigDecimal(values[i]));
					}
				}
				if (list.isEmpty())
				{
					return calc(null);
				}
				return calc(list.toArray(new BigDecimal[0]));
			}

			// Missing variables come back null and are rejected by the emptiness check below.
			disBillEntityId = ctx.getVarValMap().get("billEntityId");
			disPropKey = ctx.getVarValMap().get("propKey");
			mulRefBillValue = ctx.getVarValMap().get("mulRefBillValue");
		}
		else
		{
			// The positional form needs at least three arguments, the first two being non-empty
			// Strings.
			if (ObjectUtils.isEmpty(objects) || (objects.length < 3) || ObjectUtils.isEmpty(objects[0])
					|| ObjectUtils.isEmpty(objects[1]) || (!(objects[0] instanceof String))
					|| (!(objects[1] instanceof String)))
			{
				throw new KDBizException("公式错误");
			}
			disBillEntityId = (String) objects[0];
			disPropKey = (String) objects[1];
			StringBuilder sb = new StringBuilder();
			// Joins the non-null arguments from index 2 onward, e.g. 101, null, 102 gives
			// "101,102"; if all are null the result is empty.
			for (int i = 2; i < objects.length; i++)
			{
				if (objects[i] == null)
				{
					continue;
				}
				if (sb.length() > 0)
				{
					sb.append(",");
				}
				sb.append(objects[i].toString());
			}
			mulRefBillValue = sb.toString();
		}

		if (StringUtils.isEmpty(disBillEntityId) || StringUtils.isEmpty(disPropKey))
		{
			LOG.debug("函数传参有误：参数值不对");
			throw new KDBizException("公式错误");
		}

		// An entity id equal to the quoted literal "test" returns 0 before any metadata lookup.
		if (Objects.equals(disBillEntityId, "\"test\""))
		{
			return 0;
		}

		String propKeyArgError = checkPropKey(disBillEntityId, disPropKey);
		if (StringUtils.isNotBlank(propKeyArgError))
		{
			throw new KDBizException(propKeyArgError);
		}

		// No referenced keys means nothing to aggregate, so the overridable default is returned.
		if (StringUtils.isEmpty(mulRefBillValue))
		{
			return getValueWhenMulRefBillValueIsEmpty();
		}
		return calc(disBillEntityId, disPropKey, mulRefBillValue);
	}

	protected Object getValueWhenMulRefBillValueIsEmpty()
	{
		return 0;
	}

	/**
	 * Returns an error message when the entity or property cannot be found or the property is not
	 * a DecimalProp, and null when it passes.
	 */
	protected String checkPropKey(String refBillEntityId, String refPropKey)
	{
		MainEntityType dt = NcEntityTypeUtil.getDataEntityType(refBillEntityId);
		if (dt == null)
		{
			return "函数引用的表单不存在，确认是否已删除";
		}

		IDataEntityProperty property = dt.findProperty(refPropKey);
		if (property == null)
		{
			return "函数引用的属性不存在，确认是否已删除";
		}
		if (!(property instanceof DecimalProp))
		{
			return "函数引用的字段为非数值字段，不能运算";
		}
		return null;
	}

	/**
	 * Queries only the refPropKey column of rows whose id is among the keys converted to the
	 * entity's primary-key type.
	 */
	protected DataSet getData(String refBillEntityId, String refPropKey, String mulRefBillValue)
	{
		String refBillEntityNumber = NcEntityTypeUtil.getRealBillEntityNumber(refBillEntityId);
		MainEntityType dt = NcEntityTypeUtil.getDataEntityType(refBillEntityId);
		List<Object> pkIds = getPkIds(mulRefBillValue, dt);
		QFilter[] filters =
				{new QFilter("id", "in", pkIds)};

		return QueryServiceHelper.queryDataSet(algoKey, refBillEntityNumber, refPropKey, filters, null);
	}

	protected List<Object> getPkIds(String mulRefBillValue, MainEntityType dt)
	{
		// split drops trailing empty strings, so only an all-comma input such as ",," gives length
		// 0 and a null result.
		String[] split = mulRefBillValue.split(",");
		if (split.length < 1)
		{
			return null;
		}
		List<Object> pkids = new ArrayList<>(split.length);
		for (String s : split)
		{
			Object pkValue = NcEntityTypeUtil.convertPKValueType(dt, s);
			pkids.add(pkValue);
		}
		return pkids;
	}

	protected abstract Object calc(String disBillEntityId, String disPropKey, String mulRefBillValue);

	protected abstract Object calc(Object[] objs);

}
