// Stand-in of the host platform's API: loggers on java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    static {
        // One line a message on the console, without the stack trace of its exception.
        if (System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
            System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s: %5$s%n");
        }
    }

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        // The host shows warnings and errors; information and debug lines stay out of the way.
        logger.setLevel(Level.WARNING);
        return new Log() {
            @Override
            public void info(String message) {
                logger.info(message);
            }

            @Override
            public void info(String message, Throwable e) {
                logger.log(Level.INFO, message, e);
            }

            @Override
            public void info(String format, Object... args) {
                logger.info(String.format(format, args));
            }

            @Override
            public void warn(String message) {
                logger.warning(message);
            }

            @Override
            public void warn(String message, Throwable e) {
                logger.log(Level.WARNING, message, e);
            }

            @Override
            public void error(String message) {
                logger.severe(message);
            }

            @Override
            public void error(String message, Throwable e) {
                logger.log(Level.SEVERE, message, e);
            }

            @Override
            public void error(Throwable e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            }
        };
    }
}
