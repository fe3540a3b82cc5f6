package kd.bos.nocode.ext.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;
import kd.bos.nocode.ext.constant.ValueMapItemVO;

/**
 * 选项工具：运行时或设计时的选项转成发给客户端的选项
 */
public class ComboItemUtils {

    /** The items of a runtime combo property, as value and current text. */
    public static List<ValueMapItemVO> buildComboItemsVO(List<ValueMapItem> items) {
        List<ValueMapItemVO> list = new ArrayList<>();
        // Null items give an empty list, never null.
        if (items != null) {
            for (ValueMapItem item : items) {
                // An item with no name keeps a null text rather than failing.
                list.add(new ValueMapItemVO(item.getValue(), item.getName() == null ? null : item.getName().getLocaleValue()));
            }
        }
        return list;
    }

    /** The items of a combo field of the metadata. */
    public static List<ValueMapItemVO> buildComboItemsVOByComboItems(List<ValueMapItem> comboItems) {
        // The same conversion as buildComboItemsVO.
        return buildComboItemsVO(comboItems);
    }
}
