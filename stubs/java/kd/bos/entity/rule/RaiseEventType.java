// Stand-in for the host platform's kinds of events that raise rules.
package kd.bos.entity.rule;

public enum RaiseEventType {
    Initialized, FieldChanged, ItemAdded, ItemReset
}
