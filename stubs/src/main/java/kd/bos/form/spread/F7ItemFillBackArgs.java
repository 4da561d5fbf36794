// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form.spread;

public class F7ItemFillBackArgs {
    private final int r;
    private final int c;
    private final long id;
    private final String number;

    public F7ItemFillBackArgs(int r, int c, long id, String number) {
        this.r = r;
        this.c = c;
        this.id = id;
        this.number = number;
    }

    public int getR() {
        return r;
    }

    public int getC() {
        return c;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}
