// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.entity.format;

public class DateFormatObject {
    private final String dateFormat;
    private final String timeZone;
    private final String locale;

    public DateFormatObject(String dateFormat, String timeZone, String locale) {
        this.dateFormat = dateFormat;
        this.timeZone = timeZone;
        this.locale = locale;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public String getLocale() {
        return locale;
    }
}
