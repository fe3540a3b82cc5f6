// Stand-in for the host platform's location field: longitude, latitude and address columns.
package kd.bos.metadata.entity.commonfield;

public class GeoPointField extends Field<Object> {
    private String longitudeFieldName;
    private String latitudeFieldName;
    private String addressFieldName;

    public String getLongitudeFieldName() { return longitudeFieldName; }
    public void setLongitudeFieldName(String longitudeFieldName) { this.longitudeFieldName = longitudeFieldName; }
    public String getLatitudeFieldName() { return latitudeFieldName; }
    public void setLatitudeFieldName(String latitudeFieldName) { this.latitudeFieldName = latitudeFieldName; }
    public String getAddressFieldName() { return addressFieldName; }
    public void setAddressFieldName(String addressFieldName) { this.addressFieldName = addressFieldName; }
}
