// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.permission.cache.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;


public class FormHelper {
    public static Map<String, String> getAppIdByFormNum(Collection<String> formNums) {
        Map<String, String> map = new HashMap<>();
        for (String formNum : formNums) {
            // Every form number maps to null in this stub, not to the id of the app that owns the
            // form.
            map.put(formNum, null);
        }
        return map;
    }
}
