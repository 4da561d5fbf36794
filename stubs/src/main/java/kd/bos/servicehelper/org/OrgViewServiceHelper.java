// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgViewServiceHelper {
    public static List<Map<String, String>> getOrgViewByFilter(Object[] numbers) {
        List<Map<String, String>> out = new ArrayList<>();
        QFilter f = new QFilter("number", "in", Arrays.asList(numbers));
        for (DynamicObject o : QueryServiceHelper.query("bos_org", "id,number,name", new QFilter[] {f})) {
            Map<String, String> m = new HashMap<>();
            m.put("id", o.getString("id"));
            m.put("number", o.getString("number"));
            m.put("name", o.getString("name"));
            out.add(m);
        }
        return out;
    }
}
