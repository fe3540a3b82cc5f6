// Stand-in for the host platform's query filter: "property op value", joined with and / or. Properties
// are entity property names (a dotted name goes through a reference or an entry); the ORM stand-in
// turns it into SQL with parameters.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class QFilter implements Serializable {

    private final String property;
    private final String cp;
    private final Object value;
    private final boolean expressValue;
    private final List<QFilter> nests = new ArrayList<>();
    private final List<Boolean> nestIsAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, false);
    }

    /** With expressValue the value is a property name (or SQL text) compared with, not a value. */
    public QFilter(String property, String cp, Object value, boolean expressValue) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
        this.expressValue = expressValue;
    }

    /** Values containing the text (callers match one key inside a comma-separated key list). */
    public static QFilter like(String property, String value) {
        return new QFilter(property, "like", "%" + value + "%");
    }

    public QFilter and(QFilter filter) {
        nests.add(filter);
        nestIsAnd.add(Boolean.TRUE);
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(filter);
        nestIsAnd.add(Boolean.FALSE);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public boolean isExpressValue() {
        return expressValue;
    }

    /** The filters joined to this one, in order. */
    public List<QFilter> getNests() {
        return nests;
    }

    /** For each joined filter: true for and, false for or. */
    public List<Boolean> getNestIsAnd() {
        return nestIsAnd;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof QFilter)) {
            return false;
        }
        QFilter f = (QFilter) o;
        return expressValue == f.expressValue && Objects.equals(property, f.property) && cp.equals(f.cp)
                && Objects.equals(value, f.value) && nests.equals(f.nests) && nestIsAnd.equals(f.nestIsAnd);
    }

    @Override
    public int hashCode() {
        return Objects.hash(property, cp, value, nests);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp).append(' ').append(value instanceof String ? "'" + value + "'" : value);
        for (int i = 0; i < nests.size(); i++) {
            sb.append(nestIsAnd.get(i) ? " AND (" : " OR (").append(nests.get(i)).append(')');
        }
        return sb.toString();
    }
}
