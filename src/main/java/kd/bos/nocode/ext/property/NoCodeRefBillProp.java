package kd.bos.nocode.ext.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.RefBillProp;
import kd.bos.nocode.property.INoCodeRefBillProp;

/**
 * 无代码引用单据字段属性：值为被引用表单的一条记录，列中存其 id
 */
public class NoCodeRefBillProp extends RefBillProp implements INoCodeRefBillProp, NoCodeProp {

    private String propsDisplay;

    @Override
    public String getPropsDisplay() {
        return propsDisplay;
    }

    public void setPropsDisplay(String propsDisplay) {
        this.propsDisplay = propsDisplay;
    }

    /** The referenced form's type, looked up when first needed. */
    @Override
    public DynamicObjectType getComplexType() {
        DynamicObjectType type = super.getComplexType();
        // The type is looked up once and stored with setComplexType, so later calls get it from
        // super. It stays null while no bill entity id is set.
        if (type == null && getBillEntityId() != null) {
            type = EntityMetadataCache.getDataEntityType(getBillEntityId());
            setComplexType(type);
        }
        return type;
    }

    /** The referenced record's id. */
    @Override
    public Object formatDefValue(Object value) {
        return value;
    }

    /** A single reference is shown by itself, with no table listing it. */
    @Override
    public String getRefTableKey() {
        return null;
    }

    /** The referenced bill's runtime type. */
    public MainEntityType getBillEntityType() {
        // The cast is unchecked: it throws ClassCastException when the type is not a
        // MainEntityType, and gives null when no type is found.
        return (MainEntityType) getComplexType();
    }
}
