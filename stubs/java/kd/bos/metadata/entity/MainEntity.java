// Stand-in for the host platform's root entity of a form: table route, operations, business control,
// permission dimension and main org.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.perm.PermissionDimension;

public class MainEntity extends Entity<Object, Object> {
    private boolean template;
    private String dbRoute;
    private String mainOrg;
    private List<Operation> operations = new ArrayList<>();
    private BusinessControl businessControl = new BusinessControl();
    private PermissionDimension permissionDimension;

    public boolean isTemplate() { return template; }
    public void setTemplate(boolean template) { this.template = template; }
    public String getdbRoute() { return dbRoute; }
    public void setdbRoute(String dbRoute) { this.dbRoute = dbRoute; }
    public String getMainOrg() { return mainOrg; }
    public void setMainOrg(String mainOrg) { this.mainOrg = mainOrg; }
    public List<Operation> getOperations() { return operations; }
    public void setOperations(List<Operation> operations) { this.operations = operations; }
    public BusinessControl getBusinessControl() { return businessControl; }
    public void setBusinessControl(BusinessControl businessControl) { this.businessControl = businessControl; }
    public PermissionDimension getPermissionDimension() { return permissionDimension; }
    public void setPermissionDimension(PermissionDimension permissionDimension) { this.permissionDimension = permissionDimension; }

    /** A new, empty runtime type of this kind of entity. */
    public MainEntityType createEntityType() { return new MainEntityType(); }
}
