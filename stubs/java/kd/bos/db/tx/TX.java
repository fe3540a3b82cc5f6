// Stand-in for the host platform's transactions: a per-thread stack of transactions, each on its own
// H2 connection; required() joins the current one, requiresNew() always starts another.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

public class TX {

    private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle requiresNew() {
        try {
            Connection con = DB.newConnection();
            con.setAutoCommit(false);
            TXHandle h = new TXHandle(con, null);
            STACK.get().push(h);
            return h;
        } catch (SQLException e) {
            throw new DB.DBException(e);
        }
    }

    public static TXHandle required() {
        TXHandle cur = current();
        if (cur == null) {
            return requiresNew();
        }
        TXHandle h = new TXHandle(cur.getConnection(), cur);
        STACK.get().push(h);
        return h;
    }

    /** The innermost open transaction of this thread, or null. */
    public static TXHandle current() {
        return STACK.get().peek();
    }

    static void pop(TXHandle h) {
        STACK.get().remove(h);
    }

    /** A new transaction; the name only labels it. */
    public static TXHandle requiresNew(String name) {
        return requiresNew();
    }
}
