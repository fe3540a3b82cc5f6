// Stand-in for the host platform's log factory: hands on to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            public void debug(String msg) { logger.log(Level.FINE, msg); }
            public void debug(String msg, Throwable t) { logger.log(Level.FINE, msg, t); }
            public void warn(Throwable t) { logger.log(Level.WARNING, t.getMessage(), t); }
            public void debug(String format, Object... args) {
                if (logger.isLoggable(Level.FINE)) {
                    String msg = format;
                    for (Object arg : args) {
                        msg = msg.replaceFirst("\\{}", Matcher.quoteReplacement(String.valueOf(arg)));
                    }
                    logger.log(Level.FINE, msg);
                }
            }
        };
    }
}
