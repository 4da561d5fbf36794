// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.entity.format;

public class FormatObject {
    private DateFormatObject dateFormat;
    private TimeFormatObject timeFormat;

    public DateFormatObject getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(DateFormatObject dateFormat) {
        this.dateFormat = dateFormat;
    }

    public TimeFormatObject getTimeFormat() {
        return timeFormat;
    }

    public void setTimeFormat(TimeFormatObject timeFormat) {
        this.timeFormat = timeFormat;
    }
}
