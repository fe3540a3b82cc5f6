// Stand-in for the host platform's validation run by a validator class.
package kd.bos.metadata.entity.validation;

public class DynamicValidation extends Validation {
    private String runClass;

    public String getRunClass() { return runClass; }
    public void setRunClass(String runClass) { this.runClass = runClass; }
}
