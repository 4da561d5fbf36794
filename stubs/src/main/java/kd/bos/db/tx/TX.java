// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.db.tx;

public class TX {
    public static TXHandle required(String name) {
        return new TXHandle(name);
    }

    public static TXHandle required() {
        return required(null);
    }

    public static TXHandle requiresNew(String name) {
        return new TXHandle(name, true);
    }

    public static TXHandle requiresNew() {
        return requiresNew(null);
    }
}
