// Stand-in for the host platform's data-set row: values by field name (any case).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.Values;

public class Row {

    private final List<String> fields;
    private final Object[] values;

    Row(List<String> fields, Object[] values) {
        this.fields = fields;
        this.values = values;
    }

    public Object get(String field) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).equalsIgnoreCase(field)) {
                return values[i];
            }
        }
        throw new IllegalArgumentException("no field " + field + " in " + fields);
    }

    public Long getLong(String field) {
        return Values.toLong(get(field));
    }

    public BigDecimal getBigDecimal(String field) {
        return Values.toDecimal(get(field));
    }
}
