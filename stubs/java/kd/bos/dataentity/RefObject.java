// Stand-in for the host platform's out-parameter holder; nothing here reads what it would hold.
package kd.bos.dataentity;

public class RefObject<T> {

    public RefObject(T value) {
    }
}
