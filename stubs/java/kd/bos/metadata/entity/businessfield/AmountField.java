// Stand-in for the host platform's amount field: a decimal whose precision type gives its digits (here
// the field's own precision and scale).
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.DecimalField;

public class AmountField extends DecimalField {
    public int getPrecisionByPrecisionType() { return getPrecision(); }

    public int getScaleByPrecisionType() { return getScale(); }
}
