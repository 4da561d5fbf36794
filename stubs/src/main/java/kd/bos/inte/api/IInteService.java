// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.inte.api;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import kd.bos.dataentity.entity.DynamicObject;

public interface IInteService {
    DynamicObject getUserTimezone(Long userId);
    Map<String, Object> getUserFormat(Long userId);

    /** Every user has the system time zone and one fixed date and time format. */
    class Local implements IInteService {
        public DynamicObject getUserTimezone(Long userId) {
            DynamicObject tz = new DynamicObject();
            tz.set("number", TimeZone.getDefault().getID());
            return tz;
        }

        public Map<String, Object> getUserFormat(Long userId) {
            Map<String, Object> time = new HashMap<>();
            time.put("timeFormat", "HH:mm:ss");
            time.put("am", "AM");
            time.put("pm", "PM");
            Map<String, Object> fmt = new HashMap<>();
            fmt.put("dateFormat", "yyyy-MM-dd");
            fmt.put("timeFormat", time);
            return fmt;
        }
    }
}
