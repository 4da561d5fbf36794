// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.entity.format;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class FormatFactory {
    public static IFormat get(FormatTypes type) {
        return fo -> {
            DateFormatObject d = fo.getDateFormat();
            TimeFormatObject t = fo.getTimeFormat();
            String pattern = d == null || d.getDateFormat() == null ? "yyyy-MM-dd" : d.getDateFormat();
            if (type == FormatTypes.Time) {
                pattern += " " + (t == null || t.getTimeFormat() == null ? "HH:mm:ss" : t.getTimeFormat());
            }
            SimpleDateFormat f = new SimpleDateFormat(pattern);
            String zone = t != null && t.getTimeZone() != null ? t.getTimeZone() : d != null ? d.getTimeZone() : null;
            if (zone != null) {
                f.setTimeZone(TimeZone.getTimeZone(zone));
            }
            return f;
        };
    }
}
