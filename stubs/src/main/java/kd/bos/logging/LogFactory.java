// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> c) { return getLog(c.getName()); }

    /**
     * In this stub debug and info output is always dropped and warn and error print to standard
     * error, unlike the platform logger, which passes records to its configured logging backend.
     */
    public static Log getLog(final String name) {
        return new Log() {
            public boolean isDebugEnabled() { return false; }
            public void debug(String msg) { }
            public void debug(String msg, Object... args) { }
            public void info(String msg) { }
            public void info(String msg, Object... args) { }
            public void info(String msg, Throwable t) { }
            public void warn(String msg) { print("WARN", msg, null); }
            public void warn(String msg, Object... args) { print("WARN", format(msg, args), last(args)); }
            public void warn(String msg, Throwable t) { print("WARN", msg, t); }
            public void warn(Throwable t) { print("WARN", String.valueOf(t), t); }
            public void error(String msg) { print("ERROR", msg, null); }
            public void error(String msg, Object... args) { print("ERROR", format(msg, args), last(args)); }
            public void error(String msg, Throwable t) { print("ERROR", msg, t); }
            public void error(Throwable t) { print("ERROR", String.valueOf(t), t); }

            private void print(String level, String msg, Throwable t) {
                System.err.println(level + " " + name + ": " + msg);
                if (t != null) t.printStackTrace();
            }
        };
    }

    static String format(String msg, Object... args) {
        if (msg == null || args == null) return msg;
        StringBuilder sb = new StringBuilder();
        int from = 0, i = 0, at;
        while (i < args.length && (at = msg.indexOf("{}", from)) >= 0) {
            sb.append(msg, from, at).append(args[i++]);
            from = at + 2;
        }
        return sb.append(msg.substring(from)).toString();
    }

    static Throwable last(Object... args) {
        return args != null && args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
    }
}
