// Stand-in for the host platform's logging API.
package kd.bos.logging;

public interface Log {
    void debug(String msg);

    void debug(String msg, Throwable t);

    void warn(Throwable t);

    /**
     * Each "{}" in the message is replaced by the next argument.
     */
    void debug(String format, Object... args);
}
