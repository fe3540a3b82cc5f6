// Stand-in for the host platform's business control switches of a main entity.
package kd.bos.metadata.entity;

public class BusinessControl {
    private boolean codeNumber;

    public boolean isCodeNumber() { return codeNumber; }
    public void setCodeNumber(boolean codeNumber) { this.codeNumber = codeNumber; }
}
