// Stand-in for the host platform's business exception: a message for the user.
package kd.bos.exception;

public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(new ErrorCode("bos.biz", message));
    }
}
