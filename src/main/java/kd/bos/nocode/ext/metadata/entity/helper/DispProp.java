/*
 * A mutable bean with no logic of its own, so every field is read and written through a plain
 * getter and setter, with no checks or copies. Lists passed to the setters are kept by reference,
 * so later changes by the caller show through. Numbers start at 0, flags at false and references
 * at null until set.
 */
package kd.bos.nocode.ext.metadata.entity.helper;

import java.util.List;

import kd.bos.nocode.ext.constant.ValueMapItemVO;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDataRangeField;
import kd.bos.nocode.ext.pojo.NoCodeFilterField;

/**
 * 列表显示的一个字段：标识、名称、类型及客户端显示它所需的设置
 */
public class DispProp {

    /**
     * The getter and setter keep this spelling, so the bean property is named properyKey and any
     * serialized form uses that name.
     */
    private String properyKey;
    private String propertyCaption;
    private String type;
    /**
     * Choices for a combo-type field as value and text pairs, the same item type that
     * ComboItemUtils builds; null until set.
     */
    private List<ValueMapItemVO> items;
    private boolean multi;
    /**
     * Same name and type as IDateFormatSupport.getFormatType, though this class does not implement
     * that interface.
     */
    private String formatType;
    private String entityId;
    private String displayProp;
    /**
     * Sub-fields the list can filter on, each given by number, name and type.
     */
    private List<NoCodeFilterField> filterFields;
    /**
     * Precision and scale are plain ints, so an unset value reads as 0 rather than as missing.
     */
    private int precision;
    private int scale;
    private NoCodeDataRangeField dataRange;
    /**
     * A status code kept as text, the same type NoCodeFieldAp uses for its own status.
     */
    private String status;
    /**
     * An int that reads as 0 when never set, with nothing here marking it as unset.
     */
    private int maxLength;
    /**
     * A plain flag that reads false until set.
     */
    private boolean innerTable;

    public String getProperyKey() {
        return properyKey;
    }

    public void setProperyKey(String properyKey) {
        this.properyKey = properyKey;
    }

    public String getPropertyCaption() {
        return propertyCaption;
    }

    public void setPropertyCaption(String propertyCaption) {
        this.propertyCaption = propertyCaption;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<ValueMapItemVO> getItems() {
        return items;
    }

    public void setItems(List<ValueMapItemVO> items) {
        this.items = items;
    }

    public boolean isMulti() {
        return multi;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public String getFormatType() {
        return formatType;
    }

    public void setFormatType(String formatType) {
        this.formatType = formatType;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public List<NoCodeFilterField> getFilterFields() {
        return filterFields;
    }

    public void setFilterFields(List<NoCodeFilterField> filterFields) {
        this.filterFields = filterFields;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public NoCodeDataRangeField getDataRange() {
        return dataRange;
    }

    public void setDataRange(NoCodeDataRangeField dataRange) {
        this.dataRange = dataRange;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public boolean isInnerTable() {
        return innerTable;
    }

    public void setInnerTable(boolean innerTable) {
        this.innerTable = innerTable;
    }
}
