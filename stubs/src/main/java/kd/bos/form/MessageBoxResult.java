// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form;

public enum MessageBoxResult {
    None(0), OK(1), Cancel(2), Yes(6), No(7);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static MessageBoxResult valueOf(int value) {
        for (MessageBoxResult r : values()) {
            if (r.value == value) {
                return r;
            }
        }
        return None;
    }
}
