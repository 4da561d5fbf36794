// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.trace;

public class TraceConfig {
    public static boolean isTypeEnable(String type) { return false; }
}
