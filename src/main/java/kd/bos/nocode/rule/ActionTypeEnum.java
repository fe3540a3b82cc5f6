/*
 * Lists field action states, each tied to a string code from "1" to "6" that getValue returns.
 */
package kd.bos.nocode.rule;

/**
 * Action Type
 *
 */
public enum ActionTypeEnum {
    Normal("1"),

    Disabled("2"),

    Readonly("3"),

    Hidden("4"),

    MustInput("5"),
    NonMustInput("6");
    /** State */
    private String state;

    ActionTypeEnum(String state) {
        this.state = state;
    }

    public String getValue() {
        return state;
    }
}
