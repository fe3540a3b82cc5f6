// Stand-in for the host platform's error codes that the code names.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode bOS = new ErrorCode("bos", "%s");
    public static final ErrorCode apiIO = new ErrorCode("api.io", "%s");
}
