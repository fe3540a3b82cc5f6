/*
 * Two strategies for placing newly added fields into an entity's item list, and their field
 * controls into a form's control list. Callers take the consumer from the chosen constant and
 * apply it to the target list and the new elements. APPEND adds them at the end. PREPEND inserts
 * them at index 1, so the element at index 0 keeps its position.
 */
package kd.bos.nocode.design;

import java.util.List;
import java.util.function.BiConsumer;

import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.FieldAp;

public enum AddFieldToRootModeEnum {

    /**
     * 拼到后面
     */
    APPEND {
        @Override
        BiConsumer<List<EntityItem<?>>,List<Field<?>>> getEntityMetaItemsConsumer() {
            return List::addAll;
        }

        @Override
        BiConsumer<List<ControlAp<?>>,List<FieldAp>> getFormMetaConsumer() {
            return List::addAll;
        }
    },

    /**
     * 拼到前面
     */
    PREPEND {
        @Override
        BiConsumer<List<EntityItem<?>>,List<Field<?>>> getEntityMetaItemsConsumer() {
            // Index 1 rather than 0: for example, [r, a] plus [x, y] gives [r, x, y, a]. The
            // target list must already hold at least one element, or addAll throws
            // IndexOutOfBoundsException.
            return (items,field)-> items.addAll(1,field);
        }

        @Override
        BiConsumer<List<ControlAp<?>>,List<FieldAp>> getFormMetaConsumer() {
            return (items,field)->items.addAll(1,field);
        }
    };




    /**
     * 实体meta consumer
     */
    abstract BiConsumer<List<EntityItem<?>> , List<Field<?>>> getEntityMetaItemsConsumer();

    /**
     * 页面meta consumer
     */
    abstract BiConsumer<List<ControlAp<?>>,List<FieldAp>> getFormMetaConsumer();
}
