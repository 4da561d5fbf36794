// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form.spread;

public class LookUpDataArgs {
    private final int r;
    private final int c;
    private final String value;
    private String left = "%";
    private String right = "%";
    private int countStart = 1;
    private int countEnd = 20;

    public LookUpDataArgs(int r, int c, String value) {
        this.r = r;
        this.c = c;
        this.value = value;
    }

    public int getR() {
        return r;
    }

    public int getC() {
        return c;
    }

    public String getValue() {
        return value;
    }

    public String getLeft() {
        return left;
    }

    public String getRight() {
        return right;
    }

    public int getCountStart() {
        return countStart;
    }

    public void setCountEnd(int countEnd) {
        this.countEnd = countEnd;
    }

    public int getCountEnd() {
        return countEnd;
    }
}
