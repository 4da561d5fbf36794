// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgViewServiceHelper {
    /**
     * The org view rows the filters select (on the rows' "org" reference, e.g. org.number), as {id, number, name} of their
     * org. The stand-in keeps no org view: the filters go to the orgs (bos_org) without their "org." prefix.
     */
    public static List<Map<String, String>> getOrgViewByFilter(QFilter[] filters) {
        QFilter[] onOrg = new QFilter[filters.length];
        for (int i = 0; i < filters.length; i++) {
            onOrg[i] = filters[i].copy();
            onOrg[i].__setProperty(filters[i].getProperty().replaceFirst("^org\\.", ""));
        }
        List<Map<String, String>> out = new ArrayList<>();
        for (DynamicObject o : QueryServiceHelper.query("bos_org", "id,number,name", onOrg)) {
            Map<String, String> m = new HashMap<>();
            m.put("id", o.getString("id"));
            m.put("number", o.getString("number"));
            m.put("name", o.getString("name"));
            out.add(m);
        }
        return out;
    }
}
