// Stand-in for the host platform's app use type of a no-code role: all of the app, or customised per form.
package kd.bos.permission.nocode.model;

public enum AppUseTypeEnum {
    ALL,
    CUSTOM
}
