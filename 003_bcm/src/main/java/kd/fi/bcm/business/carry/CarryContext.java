/*
 * Carries the dimension parameters of one carry-forward run. Model, entity, scene, year, period
 * and currency are held as id/number pairs, and orgs, accounts and change types as sets of
 * numbers. Callers build it through a constructor, may replace single dimensions through setters,
 * and call isAvailable to decide whether the context can be used. The account set is lazy: if none
 * was supplied, getAccounts queries the model's account tree once and caches the result in the
 * same field.
 */
package kd.fi.bcm.business.carry;

import java.util.HashSet;
import java.util.Set;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 
 * description:结转上下文
 */
public class CarryContext {

    /**维度参数**/
    private Pair<Long, String> model;
    private Pair<Long, String> entity;
    private Pair<Long, String> scene;
    private Pair<Long, String> year;
    private Pair<Long, String> period;
    private Pair<Long, String> currency;
    private Set<String> changetypes;
    /**
     * There is no setter for orgs, so it is non-null only when passed to one of the two
     * nine-argument constructors. Contexts built through the other constructors therefore fail
     * isAvailable.
     */
    private Set<String> orgs;
    /**
     * Null means the set has not been supplied yet, and getAccounts fills it on the first call.
     * setAccounts(null) makes the next getAccounts call query again.
     */
    private Set<String> accounts;


    public CarryContext(Pair<Long, String> model, Pair<Long, String> entity, Pair<Long, String> scene, Pair<Long, String> year, Pair<Long, String> period, Pair<Long, String> currency){
        this(model,entity,scene,year,period,currency,null);
    }

    public CarryContext(Pair<Long, String> model, Pair<Long, String> entity, Pair<Long, String> scene, Pair<Long, String> year, Pair<Long, String> period, Pair<Long, String> currency,Set<String> accounts){
        this.model = model;
        this.entity = entity;
        this.scene = scene;
        this.year = year;
        this.period = period;
        this.currency = currency;
        this.accounts = accounts;
    }

    public CarryContext(Pair<Long, String> model, Pair<Long, String> entity, Pair<Long, String> scene, Pair<Long, String> year, Pair<Long, String> period, Pair<Long, String> currency, Set<String> orgs,Set<String> accounts,Set<String> changetypes) {
        this.model = model;
        this.entity = entity;
        this.scene = scene;
        this.year = year;
        this.period = period;
        this.currency = currency;
        this.orgs = orgs;
        this.accounts = accounts;
        this.changetypes = changetypes;
    }
    /**
     * Takes dimension numbers only. Each one is wrapped in a Pair with a null id, so reading p1 of
     * entity, scene, year, period or currency gives null. The model keeps its id, which
     * getAccounts needs.
     */
    public CarryContext(Pair<Long, String> model, String entity, String scene, String year,String period,String currency, Set<String> orgs,Set<String> accounts,Set<String> changetypes) {
        this.model = model;
        this.entity = Pair.onePair(null,entity);
        this.scene = Pair.onePair(null,scene);
        this.year = Pair.onePair(null,year);
        this.period = Pair.onePair(null,period);
        this.currency = Pair.onePair(null,currency);
        this.orgs = orgs;
        this.accounts = accounts;
        this.changetypes = changetypes;
    }


    public Set<String> getOrgs() {
        return orgs;
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    public Pair<Long, String> getEntity() {
        return entity;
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

    public void setModel(Pair<Long, String> model) {
        this.model = model;
    }

    public void setEntity(Pair<Long, String> entity) {
        this.entity = entity;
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

    /**
     * Queries bcm_accountmembertree for the number of every member of model.p1 whose accounttype
     * is not the exchange-rate type. An empty result still leaves a non-null empty set, so later
     * calls do not query again. model must be non-null whenever accounts is null.
     */
    public Set<String> getAccounts() {
        if (accounts == null){
            accounts = new HashSet<>();
            QFBuilder qb = new QFBuilder();
            qb.add("accounttype","!=", AccountTypeEnum.EXCHANGERATE.index);
            qb.add("model","=",model.p1);
            QueryServiceHelper.queryDataSet(getClass().getName() + ".getAccounts",
                    "bcm_accountmembertree","number", qb.toArray(),null).forEach(c -> accounts.add(c.getString("number")));
        }
        return accounts;
    }

    public void setAccounts(Set<String> accounts) {
        this.accounts = accounts;
    }

    public Set<String> getChangetypes() {
        return changetypes;
    }

    public void setChangetypes(Set<String> changetypes) {
        this.changetypes = changetypes;
    }

    /**
     * 
     * description:上下文数据检查是否可用
     */
    public boolean isAvailable(){
        // Reads the field rather than calling getAccounts. A context whose accounts were never
        // supplied or loaded therefore reports false here, even though getAccounts would fill
        // them.
        if (accounts == null || accounts.isEmpty()){
            return false;
        }
        if (orgs == null || orgs.isEmpty()){
            return false;
        }
        return true;
    }
}
