// Stand-in for the host platform's field default value: the value text a field is given when a record
// is created.
package kd.bos.entity.property;

public class FieldDefValue {

    private final String defValue;

    public FieldDefValue(String defValue) {
        this.defValue = defValue;
    }

    public String getDefValue() {
        return defValue;
    }
}
