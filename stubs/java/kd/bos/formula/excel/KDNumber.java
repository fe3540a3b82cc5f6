// Stand-in for the host platform: number helpers of the formula engine (decimal conversion and
// the sum / avg / min / max of a value list, nulls skipped).
package kd.bos.formula.excel;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;

public class KDNumber {

    /** A Number or a numeric string as a decimal; null for null, blank or non-numeric values. */
    public static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && ((String) value).trim().matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?")) {
            return new BigDecimal(((String) value).trim());
        }
        return null;
    }

    public static BigDecimal sum(Object... values) {
        BigDecimal total = BigDecimal.ZERO;
        for (BigDecimal d : decimals(values)) {
            total = total.add(d);
        }
        return total;
    }

    public static BigDecimal avg(Object... values) {
        List<BigDecimal> list = decimals(values);
        return list.isEmpty() ? null : sum(list.toArray()).divide(BigDecimal.valueOf(list.size()), MathContext.DECIMAL64);
    }

    public static BigDecimal max(Object... values) {
        return decimals(values).stream().max(BigDecimal::compareTo).orElse(null);
    }

    public static BigDecimal min(Object... values) {
        return decimals(values).stream().min(BigDecimal::compareTo).orElse(null);
    }

    private static List<BigDecimal> decimals(Object[] values) {
        List<BigDecimal> list = new ArrayList<>();
        for (Object value : values) {
            if (value == null) {
                continue;
            }
            BigDecimal d = toDecimal(value);
            if (d == null) {
                throw new NumberFormatException("Not a number: " + value);
            }
            list.add(d);
        }
        return list;
    }
}
