/*
 * Holds a range's two ends as strings. Equality and the hash compare both ends as text, so null
 * equals null, but "10" and "10.0" count as different ranges.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import java.util.Objects;

/**
 * 字段的取值范围：最小值、最大值（数字的数值范围，选项、多选引用的选择数量）
 */
public class NoCodeDataRangeField {

    private String min;
    private String max;

    public String getMin() {
        return min;
    }

    public void setMin(String min) {
        this.min = min;
    }

    public String getMax() {
        return max;
    }

    public void setMax(String max) {
        this.max = max;
    }

    /**
     * Any instance of this class or a subclass with equal ends is equal.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof NoCodeDataRangeField && Objects.equals(min, ((NoCodeDataRangeField) o).min)
                && Objects.equals(max, ((NoCodeDataRangeField) o).max);
    }

    @Override
    public int hashCode() {
        return Objects.hash(min, max);
    }
}
