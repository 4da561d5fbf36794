/*
 * Turns a semicolon-separated list of member numbers into a result map shaped {comassist:
 * {dimNumber: [numbers]}}.
 */
package kd.fi.bcm.business.integrationnew.util;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GLBosOrgProviderImpl implements GLBosOrgProviderService {
    @Override
    public Map<String, Object> getOrg(Map<String, Object> params) {
        String formId = (String) params.get("formId");
        String dimNumber = (String) params.get("dimNumber");
        String memberNumberStr = (String) params.get("memberNumberStr");
        Map<String, Object> result = new HashMap<>(4);
        // Example: "A;B;" gives [A, B], because String.split drops trailing empty strings. A
        // missing memberNumberStr throws NullPointerException here.
        String[] splitNumbers = memberNumberStr.split(";");
        Map<String, List<String>> comassist = new HashMap<>();
        comassist.put(dimNumber, Lists.newArrayList(splitNumbers));
        result.put("comassist", comassist);
        return result;
    }
}
