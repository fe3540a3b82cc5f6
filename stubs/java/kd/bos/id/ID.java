// Stand-in for the host platform's id generator: unique, increasing long ids, from the clock
// (milliseconds times 1024) so that ids of a later run stay above those of an earlier one.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

    private static final AtomicLong LAST = new AtomicLong();

    public static long genLongId() {
        long fromClock = System.currentTimeMillis() << 10;
        return LAST.updateAndGet(last -> Math.max(last + 1, fromClock));
    }

    /** A new id as text (its digits). */
    public static String genStringId() {
        return String.valueOf(genLongId());
    }
}
