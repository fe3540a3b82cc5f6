/*
 * Utilities that prepare a form's metadata for code-rule numbering. They switch the main entity's
 * business-control code-number flag, register the code-rule form plugin on the root node, and
 * attach the code-rule operation plugin to the main entity's save and save-and-new operations. The
 * main entity is the first MainEntity among the entity metadata items, and when there is none the
 * entity-level methods do nothing. Both plugin methods first look for the class name, ignoring
 * case, so repeated calls add no duplicates.
 */
package kd.bos.nocode.coderule.utils;

import java.util.List;
import java.util.Optional;

import kd.bos.metadata.Plugin;
import kd.bos.metadata.entity.BusinessControl;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.coderule.impl.CodeRuleServiceImpl;

import org.jetbrains.annotations.NotNull;

/**
 * Abstract with a private constructor, so it can be neither instantiated nor usefully subclassed;
 * every member is static.
 */
public abstract class CodeRuleServiceUtils {
    private CodeRuleServiceUtils() {
    }

    public static void setBusinessControl(FormMetadata formMetadata, boolean value) {
        getMainEntity(formMetadata).ifPresent(mainEntity -> {
            BusinessControl businessControl = mainEntity.getBusinessControl();
            businessControl.setCodeNumber(value);
        });
    }

    public static void addCodeRulePlugin(FormMetadata formMetadata) {
        FormAp rootAp = formMetadata.getRootAp();
        // The class name is compared ignoring case, so a plugin registered with different casing
        // already counts as present.
        boolean exists = rootAp.getPlugins().stream().anyMatch(e -> e.getClassName().equalsIgnoreCase(CodeRuleServiceImpl.CODERULE_PLUGIN_CLASSNAME));
        if (!exists) {
            rootAp.getPlugins().add(getPlugin(CodeRuleServiceImpl.CODERULE_PLUGIN_CLASSNAME));
        }
    }

    public static void addCodeRuleOpPlugin(FormMetadata formMetadata) {
        getMainEntity(formMetadata).ifPresent(mainEntity -> {
            List<Operation> operations = mainEntity.getOperations();
            for (Operation operation : operations) {
                // Only operations whose type matches save or save-and-new, ignoring case, get the
                // operation plugin; every other operation is left unchanged.
                if (CodeRuleServiceImpl.OPERATION_TYPE_SAVE.equalsIgnoreCase(operation.getOperationType()) || CodeRuleServiceImpl.OPERATION_TYPE_SAVE_AND_NEW.equalsIgnoreCase(operation.getOperationType())) {
                    boolean exists = operation.getPlugins().stream().anyMatch(e -> e.getClassName().equalsIgnoreCase(CodeRuleServiceImpl.CODERULE_OP_PLUGIN_CLASSNAME));
                    if (!exists) {
                        operation.getPlugins().add(getPlugin(CodeRuleServiceImpl.CODERULE_OP_PLUGIN_CLASSNAME));
                    }
                }
            }
        });
    }

    @NotNull
    public static Optional<MainEntity> getMainEntity(FormMetadata formMetadata) {
        // Items are scanned in list order and the first MainEntity wins; an empty Optional lets
        // the callers above skip silently.
        List<EntityItem<?>> items = formMetadata.getEntityMetadata().getItems();
        return items.stream().filter(MainEntity.class::isInstance).map(MainEntity.class::cast).findFirst();
    }

    /**
     * Builds a fresh, enabled plugin descriptor on each call, so two plugin lists never share one
     * instance.
     */
    public static Plugin getPlugin(String className) {
        Plugin plugin = new Plugin();
        plugin.setClassName(className);
        plugin.setEnabled(true);
        return plugin;
    }
}
