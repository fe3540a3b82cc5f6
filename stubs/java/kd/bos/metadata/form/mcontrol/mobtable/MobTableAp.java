// Stand-in for the host platform's mobile table control and its data source.
package kd.bos.metadata.form.mcontrol.mobtable;

import java.util.Map;

import kd.bos.metadata.form.ContainerAp;

public class MobTableAp extends ContainerAp<Object> {
    private Map<String, Object> mobTableDataSource;
    private String mobTableType;

    public Map<String, Object> getMobTableDataSource() { return mobTableDataSource; }
    public void setMobTableDataSource(Map<String, Object> mobTableDataSource) { this.mobTableDataSource = mobTableDataSource; }
    public String getMobTableType() { return mobTableType; }
    public void setMobTableType(String mobTableType) { this.mobTableType = mobTableType; }
}
