// Stand-in for the host platform's root entity of a bill: primary key column and default page setting.
package kd.bos.metadata.entity;

public class BillEntity extends MainEntity {
    private String pkFieldName = "fid";
    private String defaultPageSetting;

    public String getPkFieldName() { return pkFieldName; }
    public void setPkFieldName(String pkFieldName) { this.pkFieldName = pkFieldName; }
    public String getDefaultPageSetting() { return defaultPageSetting; }
    public void setDefaultPageSetting(String defaultPageSetting) { this.defaultPageSetting = defaultPageSetting; }
}
