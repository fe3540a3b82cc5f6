// Stand-in for the host platform's id service: long ids from the host's id generator (kd.bos.id.ID) and
// their text form.
package kd.bos.servicehelper;

import kd.bos.id.ID;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return ID.genLongId();
    }

    public static String genStringId() {
        return ID.genStringId();
    }
}
