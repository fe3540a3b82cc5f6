// Stand-in for the host platform's data set: rows read one by one, and group-by with the aggregates
// sum, avg, min, max and count (count counts non-null values; no input rows give no group).
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.Values;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataSet implements Iterator<Row>, AutoCloseable {

    private final List<String> fields;
    private final List<Object[]> rows;
    private int next;

    public DataSet(List<String> fields, List<Object[]> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    /** The rows of a plain query. */
    public DataSet(DynamicObjectCollection rows) {
        this.fields = new ArrayList<>();
        for (IDataEntityProperty p : rows.getDynamicObjectType().getProperties()) {
            fields.add(p.getName());
        }
        this.rows = new ArrayList<>();
        for (DynamicObject row : rows) {
            Object[] v = new Object[fields.size()];
            for (int i = 0; i < v.length; i++) {
                v[i] = row.get(i);
            }
            this.rows.add(v);
        }
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return new Row(fields, rows.get(next++));
    }

    /** Groups by the fields (none or null: one group of all rows). */
    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(groupFields == null ? new String[0] : groupFields);
    }

    @Override
    public void close() {
        // rows are held in memory
    }

    private int index(String field) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).equalsIgnoreCase(field)) {
                return i;
            }
        }
        throw new IllegalArgumentException("no field " + field + " in " + fields);
    }

    /** A group-by with its aggregates, made into a DataSet by finish(). */
    public class GroupbyDataSet {
        private final String[] groupFields;
        private final List<String[]> aggregates = new ArrayList<>();

        GroupbyDataSet(String[] groupFields) {
            this.groupFields = groupFields;
        }

        public GroupbyDataSet sum(String field) {
            return agg("sum", field);
        }

        public GroupbyDataSet avg(String field) {
            return agg("avg", field);
        }

        public GroupbyDataSet min(String field) {
            return agg("min", field);
        }

        public GroupbyDataSet max(String field) {
            return agg("max", field);
        }

        public GroupbyDataSet count(String field) {
            return agg("count", field);
        }

        private GroupbyDataSet agg(String kind, String field) {
            aggregates.add(new String[]{kind, field});
            return this;
        }

        public DataSet finish() {
            Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
            for (Object[] row : rows) {
                List<Object> key = new ArrayList<>();
                for (String g : groupFields) {
                    key.add(row[index(g)]);
                }
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
            }
            List<String> outFields = new ArrayList<>(Arrays.asList(groupFields));
            for (String[] a : aggregates) {
                outFields.add(a[1]);
            }
            List<Object[]> out = new ArrayList<>();
            for (Map.Entry<List<Object>, List<Object[]>> g : groups.entrySet()) {
                List<Object> r = new ArrayList<>(g.getKey());
                for (String[] a : aggregates) {
                    r.add(aggregate(a[0], index(a[1]), g.getValue()));
                }
                out.add(r.toArray());
            }
            return new DataSet(outFields, out);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private Object aggregate(String kind, int col, List<Object[]> group) {
            long count = 0;
            BigDecimal sum = BigDecimal.ZERO;
            Comparable best = null;
            for (Object[] row : group) {
                Object v = row[col];
                if (v == null) {
                    continue;
                }
                count++;
                if ("sum".equals(kind) || "avg".equals(kind)) {
                    sum = sum.add(Values.toDecimal(v));
                } else if ("min".equals(kind) || "max".equals(kind)) {
                    Comparable c = v instanceof Number ? Values.toDecimal(v) : (Comparable) v;
                    int cmp = best == null ? 0 : c.compareTo(best);
                    if (best == null || ("min".equals(kind) ? cmp < 0 : cmp > 0)) {
                        best = c;
                    }
                }
            }
            switch (kind) {
                case "count":
                    return count;
                case "sum":
                    return count == 0 ? null : sum;
                case "avg":
                    return count == 0 ? null : sum.divide(BigDecimal.valueOf(count), 10, RoundingMode.HALF_UP).stripTrailingZeros();
                default:
                    return best;
            }
        }
    }
}
