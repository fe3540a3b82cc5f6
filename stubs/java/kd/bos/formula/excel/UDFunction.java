// Stand-in for the host platform: a user-defined function the formula engine calls by name.
package kd.bos.formula.excel;

public interface UDFunction {
    String getName();

    Object call(Object... params);
}
