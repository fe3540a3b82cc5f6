// Stand-in for the host platform's data permission dimension of an entity.
package kd.bos.metadata.perm;

public class PermissionDimension {
    private String dimension;
    private String dataDimension;
    private String dataDimensionField;

    public String getDimension() { return dimension; }
    public void setDimension(String dimension) { this.dimension = dimension; }
    public String getDataDimension() { return dataDimension; }
    public void setDataDimension(String dataDimension) { this.dataDimension = dataDimension; }
    public String getDataDimensionField() { return dataDimensionField; }
    public void setDataDimensionField(String dataDimensionField) { this.dataDimensionField = dataDimensionField; }
}
