// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.entity.format;

public class TimeFormatObject {
    private final String timeFormat;
    private final String am;
    private final String pm;
    private final String timeZone;

    public TimeFormatObject(String timeFormat, String am, String pm, String timeZone) {
        this.timeFormat = timeFormat;
        this.am = am;
        this.pm = pm;
        this.timeZone = timeZone;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public String getAm() {
        return am;
    }

    public String getPm() {
        return pm;
    }

    public String getTimeZone() {
        return timeZone;
    }
}
