// Stand-in for the host platform's default-value calculator: turns a field's default text into its
// value: "now" or "today" the current time, a date text its date, any other text as it is.
package kd.bos.entity.datamodel;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Values;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.FieldDefValue;

public class DefaultValueCalculator {

    /** The model, property and record would give context to a computed default; a text needs none. */
    public Object getValue2(IDataModel model, IDataEntityProperty property, DynamicObject dataEntity, FieldDefValue defValue) {
        if (defValue == null || StringUtils.isBlank(defValue.getDefValue())) {
            return null;
        }
        String text = defValue.getDefValue().trim();
        if ("now".equalsIgnoreCase(text) || "today".equalsIgnoreCase(text)) {
            return new Date();
        }
        if (text.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
            return Values.toDate(text);
        }
        return text;
    }
}
