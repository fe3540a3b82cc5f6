/*
 * Looks up the display value of one property on the referenced records of a bill entity and
 * returns it in a form that depends on the expression context. calc turns the reference value into
 * primary keys through getPkIds, then queries the entity for those ids, selecting only propKey. A
 * NOTIFY context loads business objects and joins the formatted values into one comma-separated
 * string. Any other context gets a single value for one row or a list for several.
 * getExpressionCtxType reads the context type from the expContext this instance was built with.
 */
package kd.bos.nocode.func;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.expression.NoCodeExpressionContextAdapterEx;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 取对应字段值的文本值;单选时返回单个文本；多选时返回文本列表
 * disp({FUser},"name")
 */
public class DispFunc extends AggregateFuncBase {

   

    public DispFunc() {
        super();
    }

    public DispFunc(ExpressionContext expContext) {
        this.expContext = expContext;
    }

    /**
     * Each call builds a new instance bound to the given context, so the context type read later
     * belongs to that call.
     */
    public BOSUDFunction getInstance(ExpressionContext expContext) {
        return new DispFunc(expContext);
    }

    public ExpressionContext getExpContext() {
        return this.expContext;
    }

    public void setExpContext(ExpressionContext expContext) {
        this.expContext = expContext;
    }

    @Override
    public String getName() {
        return AggregateFuncEnum.disp.getCode();
    }

    @Override
    protected Object calc(String billEntityId, String propKey, String mulRefBillValue) {
        // A blank reference value stops here with null, before any entity metadata or database
        // lookup.
        if (StringUtils.isBlank(mulRefBillValue)) {
            return null;
        }
        String entityNumber = NcEntityTypeUtil.getRealBillEntityNumber(billEntityId);
        // The real entity number is used for the queries, while the main entity type is needed to
        // parse the keys; an unknown entity yields null instead of an exception.
        MainEntityType dt = NcEntityTypeUtil.getDataEntityTypeNotThrowException(billEntityId);
        if (dt == null) {
            return null;
        }
        List<Object> pkIds = getPkIds(mulRefBillValue, dt);
        if (pkIds == null) {
            return null;
        }
        // Restricts the query to the parsed primary keys; only propKey is selected and only
        // propKey is formatted.
        QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", pkIds)};
        WfConsts.ExpressionCtxType expressionCtxType = getExpressionCtxType();
        Set<String> selectSet = Sets.newHashSet(propKey);
        // In a NOTIFY context, formatted values are joined with commas and null values are
        // skipped. For example, rows formatted as "Ann", null and "Bob" give "Ann,Bob", and
        // all-null rows give an empty string rather than null.
        if (expressionCtxType == WfConsts.ExpressionCtxType.NOTIFY) {
            DynamicObject[] data = BusinessDataServiceHelper.load(entityNumber, propKey, qFilters, null);
            if (data == null || data.length == 0) {
                return null;
            }
            List<Map<String, Object>> formatList = PropertyHandleUtil.toMapListRoot2RefBill(entityNumber, "$", data, selectSet);
            StringBuilder sb = new StringBuilder();
            for (Map<String, Object> stringObjectMap : formatList) {
                Object val = stringObjectMap.get(propKey);
                if (val == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(val);
            }
            return sb.toString();
        } else {
            // Outside NOTIFY, a plain query is run and its rows are converted to an array so they
            // can share the formatter.
            DynamicObjectCollection data = QueryServiceHelper.query(entityNumber, propKey, qFilters, null);
            if (data == null || data.isEmpty()) {
                return null;
            }
            List<Map<String, Object>> formatList = PropertyHandleUtil.toMapListRoot(entityNumber, "$", data.toArray(new DynamicObject[0]), selectSet);
            // One row returns its bare value, while two or more return a list of values in the
            // formatter's row order.
            if (formatList.size() == 0) {
                return null;
            } else if (formatList.size() == 1) {
                return formatList.get(0).get(propKey);
            } else {
                //多个返回list
                return formatList.stream().map(f -> f.get(propKey)).collect(Collectors.toList());
            }
        }

    }

    @Override
    protected Object getValueWhenMulRefBillValueIsEmpty() {
        // Supplies an empty string instead of null as this function's value for an empty
        // reference.
        return "";
    }

    @Override
    protected String checkPropKey(String billEntityId, String propKey) {
        return null;
    }

    private WfConsts.ExpressionCtxType getExpressionCtxType() {
        // Only NoCodeExpressionContextAdapterEx carries a context type; any other context, or a
        // null one, falls back to DEFAULT.
        if (this.getExpContext() instanceof NoCodeExpressionContextAdapterEx) {
            return ((NoCodeExpressionContextAdapterEx) this.getExpContext()).getCtxType();
        }
        return WfConsts.ExpressionCtxType.DEFAULT;
    }

    @Override
    public Object calc(Object[] params) {
        // Returns the number of arguments, or 0 when the array is null.
        if(params==null){
            return 0;
        }
        return params.length;
    }
}
