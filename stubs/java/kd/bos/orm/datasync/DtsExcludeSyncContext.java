// Stand-in for the host platform's scope in which saved data is not sent to the data-sync service; this
// stand-in has no such service, so the scope only opens and closes.
package kd.bos.orm.datasync;

public class DtsExcludeSyncContext implements AutoCloseable {

    public static DtsExcludeSyncContext create() {
        return new DtsExcludeSyncContext();
    }

    @Override
    public void close() {
        // nothing was held
    }
}
