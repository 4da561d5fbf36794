/*
 * Holds the parameters of one entity-scheme integration run as (id, number) pairs: model, scene,
 * year, period and currency. It also keeps a list of organization-scheme pairs, rate currencies, a
 * schedule flag and a free-form parameter map. Each pair setter comes in two forms, one building
 * the pair from id and number, one taking a ready pair. The getters hand back the live lists, so
 * callers' changes show up here.
 */
package kd.fi.bcm.business.integrationnew.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.bcm.common.Pair;

/**
 * @Title: IntegrateEntity
 * @Description:  集成实体体系需要用到的参数
 */
public class IntegrateEntity implements Serializable {
    private Pair<Long, String> model;
    private Pair<Long, String> scene;
    private Pair<Long, String> year;
    private Pair<Long, String> period;
    private Pair<Long, String> currency;
    /**
     * Defaults to false, so unboxing getIsFromSchedule does not throw unless null is set.
     */
    private Boolean isFromSchedule = false;
    private List<Pair<Long, String>> currency4Rate = new ArrayList<>();

    /**
     * Values are untyped, and getCustomParam casts to whatever type the caller assigns, so a
     * mismatch surfaces as ClassCastException at the caller. Serializing the entity needs every
     * stored value to be serializable.
     */
    private Map<String, Object> customParams = new HashMap<>();

    public void addOrgSchemePair(Long orgId, String orgNum, Long schemeId, String schemeNum) {
        // Each call appends, duplicates included. The nested shape ((orgId, orgNum), (schemeId,
        // schemeNum)) is what getOrgs and getSchemes read.
        orgSchemePairs.add(Pair.onePair(Pair.onePair(orgId, orgNum), Pair.onePair(schemeId, schemeNum)));
    }

    public void setOrgSchemePairs(List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairs) {
        this.orgSchemePairs = orgSchemePairs;
    }

    public List<Pair<Pair<Long, String>, Pair<Long, String>>> getOrgSchemePairs() {
        return orgSchemePairs;
    }

    public void addRateOrgSchemeCurrencyPair(Long currencyId, String currencyNum) {
        currency4Rate.add(Pair.onePair(currencyId, currencyNum));
    }

    public List<Pair<Long, String>> getCurrency4Rate() {
        return currency4Rate;
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    public void setModel(Long id, String number) {
        this.model = Pair.onePair(id, number);
    }

    public Pair<Long, String> getScene() {
        return scene;
    }

    public void setScene(Long id, String number) {
        this.scene = Pair.onePair(id, number);
    }

    public Pair<Long, String> getYear() {
        return year;
    }

    public void setYear(Long id, String number) {
        this.year = Pair.onePair(id, number);
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public void setPeriod(Long id, String number) {
        this.period = Pair.onePair(id, number);
    }

    public Pair<Long, String> getCurrency() {
        return currency;
    }

    public void setCurrency(Long id, String number) {
        this.currency = Pair.onePair(id, number);
    }

    public Set<Long> getOrgs() {
        // Duplicates collapse into a set, e.g. pairs (org 1, scheme 7) and (org 1, scheme 8) give
        // orgs {1} and schemes {7, 8}. An empty list gives an empty set.
        return orgSchemePairs.stream().map(x -> x.p1.p1).collect(Collectors.toSet());
    }

    public Set<Long> getSchemes() {
        return orgSchemePairs.stream().map(x -> x.p2.p1).collect(Collectors.toSet());
    }

    public void setScene(Pair<Long, String> scene) {
        this.scene = scene;
    }

    public void setYear(Pair<Long, String> year) {
        this.year = year;
    }

    public void setPeriod(Pair<Long, String> period) {
        this.period = period;
    }

    public void setCurrency(Pair<Long, String> currency) {
        this.currency = currency;
    }

    public Boolean getIsFromSchedule() {
        return isFromSchedule;
    }

    public void setIsFromSchedule(Boolean isFromSchedule) {
        this.isFromSchedule = isFromSchedule;
    }

    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public <T> void putCustomParam(String key, T val) {
        customParams.put(key, val);
    }

    private List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairs = new ArrayList<>();

    public void setModel(Pair<Long, String> model) {
        this.model = model;
    }
}
