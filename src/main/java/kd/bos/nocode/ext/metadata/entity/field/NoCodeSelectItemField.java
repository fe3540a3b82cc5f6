/*
 * Describes an option field whose options come from the designer's custom content. getItems turns
 * each option into a combo item, and createDynamicProperty puts those items on a new
 * NoCodeComboProp. The field also keeps a value range, a default setting and the column-change
 * flags of IFieldTypeChangeSupport.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.nocode.ext.property.NoCodeComboProp;

/**
 * 无代码选项字段：自定义选项，单选（selectItemType 0）或多选（值以逗号分隔）
 */
public class NoCodeSelectItemField extends ComboField implements IFieldTypeChangeSupport {

    /**
     * Starts as an empty option list, which getItems relies on, because it reads customContent and
     * its ops without null checks.
     */
    private CustomContent customContent = new CustomContent();
    private int selectItemType;
    private NoCodeDataRangeField dataRange;
    private String noCodeDefValue;
    private boolean fieldTypeChanged;
    private String modifyFlag;

    public CustomContent getCustomContent() {
        return customContent;
    }

    public void setCustomContent(CustomContent customContent) {
        this.customContent = customContent;
    }

    public int getSelectItemType() {
        return selectItemType;
    }

    public void setSelectItemType(int selectItemType) {
        this.selectItemType = selectItemType;
    }

    /**
     * Any selectItemType other than 0 is multi; for example, 0 is single, while 1 or 2 is multi.
     */
    public boolean isMulti() {
        return selectItemType != 0;
    }

    public NoCodeDataRangeField getDataRange() {
        return dataRange;
    }

    public void setDataRange(NoCodeDataRangeField dataRange) {
        this.dataRange = dataRange;
    }

    public String getNoCodeDefValue() {
        return noCodeDefValue;
    }

    public void setNoCodeDefValue(String noCodeDefValue) {
        this.noCodeDefValue = noCodeDefValue;
    }

    public boolean isFieldTypeChanged() {
        return fieldTypeChanged;
    }

    @Override
    public void setFieldTypeChanged(boolean fieldTypeChanged) {
        this.fieldTypeChanged = fieldTypeChanged;
    }

    public String getModifyFlag() {
        return modifyFlag;
    }

    @Override
    public void setModifyFlag(String modifyFlag) {
        this.modifyFlag = modifyFlag;
    }

    /** The options as combo items. */
    @Override
    public List<ValueMapItem> getItems() {
        // Builds a new list on each call in option order, wrapping each label as a LocaleString,
        // so changes to the returned list do not reach customContent.
        List<ValueMapItem> items = new ArrayList<>();
        for (SelectItem op : customContent.getOps()) {
            ValueMapItem item = new ValueMapItem();
            item.setValue(op.getValue());
            item.setName(new LocaleString(op.getLabel()));
            items.add(item);
        }
        return items;
    }

    @Override
    public DynamicProperty createDynamicProperty() {
        NoCodeComboProp prop = new NoCodeComboProp();
        // The options are copied when the property is built, so options changed later do not reach
        // a property that already exists.
        prop.getComboItems().addAll(getItems());
        return prop;
    }

    /** The options set in the designer. */
    public static class CustomContent {
        private List<SelectItem> ops = new ArrayList<>();

        public List<SelectItem> getOps() {
            return ops;
        }

        public void setOps(List<SelectItem> ops) {
            this.ops = ops;
        }
    }
}
