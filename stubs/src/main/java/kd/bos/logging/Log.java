// Stand-in of the host platform's API: a logger.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void info(String message, Throwable e);

    void info(String format, Object... args);

    void warn(String message);

    void warn(String message, Throwable e);

    void error(String message);

    void error(String message, Throwable e);

    void error(Throwable e);
}
