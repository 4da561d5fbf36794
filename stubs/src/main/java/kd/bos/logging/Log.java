// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.logging;

public interface Log {
    boolean isDebugEnabled();
    void debug(String msg);
    void debug(String msg, Object... args);
    void info(String msg);
    void info(String msg, Object... args);
    void info(String msg, Throwable t);
    void warn(String msg);
    void warn(String msg, Object... args);
    void warn(String msg, Throwable t);
    void warn(Throwable t);
    void error(String msg);
    void error(String msg, Object... args);
    void error(String msg, Throwable t);
    void error(Throwable t);
}
