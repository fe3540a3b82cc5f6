// Stand-in for the host platform's format validation (email, url, id card) of some fields.
package kd.bos.metadata.entity.validation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.form.rule.FieldId;

public class RegexValidation extends Validation {
    private String validateType;
    private boolean ignoreBlank;
    private List<FieldId> fields = new ArrayList<>();

    public String getValidateType() { return validateType; }
    public void setValidateType(String validateType) { this.validateType = validateType; }
    public boolean isIgnoreBlank() { return ignoreBlank; }
    public void setIgnoreBlank(boolean ignoreBlank) { this.ignoreBlank = ignoreBlank; }
    public List<FieldId> getFields() { return fields; }
    public void setFields(List<FieldId> fields) { this.fields = fields; }
}
