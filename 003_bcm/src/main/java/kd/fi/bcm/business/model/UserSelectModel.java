/*
 * A mutable holder for one saved selection. The model, dimension members and form are kept as
 * strings, the application as an enum, the flags as primitive booleans, extra settings in a
 * free-form map, and the selection's rows as UserSelectEntryModel objects. Nothing is validated,
 * defaulted or copied: setters store what they are given and getters return it. Unlike the
 * investment models, it is not serializable.
 */
package kd.fi.bcm.business.model;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * A user's saved selection of model and dimension members on a form (bcm_userselect).
 */
public class UserSelectModel {

    /**
     * Every value from id to version is held as text; nothing here converts or checks it.
     */
    private String id;
    private String model;
    private String dmmodel;
    private String org;
    private String currency;
    private String modifier;
    private String period;
    private String scene;
    private String year;
    private String version;
    private ApplicationTypeEnum application;
    /**
     * The four booleans are primitives, so they read false until set and are never null.
     */
    private boolean onlyModel;
    private String formid;
    private String cslScheme;
    /**
     * Read through isSummury() and written through setIsSummury(); any caller or mapper must use
     * these names as they stand.
     */
    private boolean isSummury;
    private boolean adjustListType;
    private boolean SPConfig;
    /**
     * Values are untyped, so readers cast what they take out. The map is null until setConfig is
     * called.
     */
    private Map<String, Object> config;
    /**
     * Null until set rather than an empty list, so callers that iterate it must check it first.
     */
    private List<UserSelectEntryModel> userSelectEntryModel;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getDmmodel() {
        return dmmodel;
    }

    public void setDmmodel(String dmmodel) {
        this.dmmodel = dmmodel;
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getModifier() {
        return modifier;
    }

    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public ApplicationTypeEnum getApplication() {
        return application;
    }

    public void setApplication(ApplicationTypeEnum application) {
        this.application = application;
    }

    public boolean isOnlyModel() {
        return onlyModel;
    }

    public void setOnlyModel(boolean onlyModel) {
        this.onlyModel = onlyModel;
    }

    public String getFormid() {
        return formid;
    }

    public void setFormid(String formid) {
        this.formid = formid;
    }

    public String getCslScheme() {
        return cslScheme;
    }

    public void setCslScheme(String cslScheme) {
        this.cslScheme = cslScheme;
    }

    public boolean isSummury() {
        return isSummury;
    }

    public void setIsSummury(boolean isSummury) {
        this.isSummury = isSummury;
    }

    public boolean isAdjustListType() {
        return adjustListType;
    }

    public void setAdjustListType(boolean adjustListType) {
        this.adjustListType = adjustListType;
    }

    public boolean isSPConfig() {
        return SPConfig;
    }

    public void setSPConfig(boolean SPConfig) {
        this.SPConfig = SPConfig;
    }

    public Map<String, Object> getConfig() {
        return config;
    }

    public void setConfig(Map<String, Object> config) {
        this.config = config;
    }

    public List<UserSelectEntryModel> getUserSelectEntryModel() {
        return userSelectEntryModel;
    }

    /**
     * Stores the list itself, so later changes to it are seen through the getter.
     */
    public void setUserSelectEntryModel(List<UserSelectEntryModel> userSelectEntryModel) {
        this.userSelectEntryModel = userSelectEntryModel;
    }
}
