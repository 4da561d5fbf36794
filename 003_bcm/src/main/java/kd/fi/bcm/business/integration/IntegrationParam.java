/*
 * Carries the choices for one integration run (model, scheme, scene, year, period, currency,
 * organisations and source system type) as pairs of a Long and a String, and can be serialized. It
 * can be built from typed values or from a loosely typed map. In that map each pair may come
 * either as a Pair or as a plain map with the keys p1 and p2. Only the source system type and the
 * custom map can change after construction.
 */
package kd.fi.bcm.business.integration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.Pair;

public class IntegrationParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Pair<Long, String> model;
    private Pair<Long, String> scheme;
    private Pair<Long, String> scene;
    private Pair<Long, String> year;
    private Pair<Long, String> period;
    private Pair<Long, String> currency;
    private List<Pair<Long, String>> orgs;
    private String srcsystype;
    private Map<String, Object> customParam;

    public IntegrationParam() {
    }

    public IntegrationParam(Pair<Long, String> model, Pair<Long, String> scheme,
                            Pair<Long, String> scene, Pair<Long, String> year,
                            Pair<Long, String> period,
                            Pair<Long, String> currency,
                            List<Pair<Long, String>> orgs,
                            String srcsystype) {
        this.model = model;
        this.scheme = scheme;
        this.scene = scene;
        this.year = year;
        this.period = period;
        this.currency = currency;
        this.orgs = orgs;
        this.srcsystype = srcsystype;
    }

    /**
     * Reads each named key, and a missing key or a value of another type leaves that field null.
     * The whole input map is also kept as customParam, including the keys already read.
     */
    public IntegrationParam(Map<String, Object> param) {
        this.model = getPair(param.get("model"));
        this.scheme = getPair(param.get("scheme"));
        this.scene = getPair(param.get("scene"));
        this.year = getPair(param.get("year"));
        this.period = getPair(param.get("period"));
        this.currency = getPair(param.get("currency"));
        this.srcsystype=param.get("srcsystype")!=null?param.get("srcsystype").toString():null;
        // orgs is filled only when the value is a List. If the first element is a Pair, the list
        // is reused as it is. Otherwise every element must be a map holding p1 and p2, or a
        // ClassCastException follows. An empty list gives a new empty list.
        if(param.get("orgs") instanceof List){
            List<Object> objects= (List<Object>) param.get("orgs");
            if(objects!=null && !objects.isEmpty() && objects.get(0) instanceof Pair){
                this.orgs= (List<Pair<Long, String>>) param.get("orgs");
            }else if(objects!=null){
                orgs=new ArrayList<>(objects.size());
                for(Object o:objects){
                    Map<String,Object> m = (Map<String, Object>) o;
                    orgs.add(Pair.onePair((Long)m.get("p1"),(String)m.get("p2")));
                }
            }
        }
        setCustomParam(param);
    }

    /**
     * Accepts a Pair, or a map with a Long p1 and a String p2: {p1=12, p2="ABC"} gives Pair(12,
     * "ABC"). A p1 stored as an Integer fails the cast.
     */
    private Pair<Long, String> getPair(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof Pair) {
            return (Pair<Long, String>) obj;
        } else if (obj instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) obj;
            return Pair.onePair((Long) m.get("p1"), (String) m.get("p2"));
        }
        return null;
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    public Pair<Long, String> getScheme() {
        return scheme;
    }

    public Pair<Long, String> getScene() {
        return scene;
    }

    public Pair<Long, String> getYear() {
        return year;
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public Pair<Long, String> getCurrency() {
        return currency;
    }

    public String getSrcsystype() {
        return srcsystype;
    }

    public void setSrcsystype(String srcsystype) {
        this.srcsystype=srcsystype;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    /**
     * Final, so the call from the map constructor cannot run a subclass override on an object that
     * is only partly built.
     */
    public final void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }


    public List<Pair<Long, String>> getOrgs() {
        return orgs;
    }
}
