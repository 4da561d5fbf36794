/*
 * Holds an adjustment template as a keyed property map inherited from DynaEntityObject, with typed
 * getters and setters that read and write fixed keys. loadDynaObj2Model fills the map from a
 * stored DynamicObject row. It copies the scalar fields, reduces the model, creator and modifier
 * references to their ids, and turns the two child entry collections into CommDimensionEntry and
 * SpreadDimensionEntry lists. getCommDimension and getSpreadDimension then project those lists to
 * their dimensions in entry order. The two entity-number overrides name the entity types of those
 * child entries.
 */
package kd.fi.bcm.business.adjust.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.template.model.DynaEntityObject;

public class AdjustTemplateModel extends DynaEntityObject {

    private static final long serialVersionUID = 1L;

    private static final String MODEL = "model";

    private static final String OWNER_ORG = "ownerorg";
    private static final String ORG_SCOPE = "orgscope";
    private static final String STATUS = "status";
    private static final String JOURNAL_TYPE = "journaltype";
    private static final String BUSINESS_TYPE = "bussnesstype";
    private static final String SPREAD_DIM = "spreaddim";

    private static final String MODIFIER = "modifier";
    private static final String DESCRIPTION = "description";
    private static final String SPREAD_JSON = "spreadjson";


    private static final String CREATE_TIME = "createTime";

    private static final String MODIFY_TIME = "modifytime";

    private static final String CREATOR = "creator";

    private static final String COMMEMB_ENTRY = "commembentry";

    private static final String SPREAD_MEMBER_ENTRY = "spreadmembentry";



    /**
     * Seeds both entry keys with empty lists so the get and add entry methods work on a fresh
     * model that was never loaded. The entity number ties the map to the bcm_adjusttemplate type,
     * which the child entry names below are built from.
     */
    public AdjustTemplateModel() {
        super();
        put(COMMEMB_ENTRY, new ArrayList(10));
        put(SPREAD_MEMBER_ENTRY, new ArrayList(10));
        setDataEntityNumber("bcm_adjusttemplate");
    }

    public void setModelId(long modelId) {
        put(MODEL, modelId);
    }


    public long getModelId() {
        // The cast to primitive long unboxes the stored value, so reading before setModelId or a
        // load throws NullPointerException; the other long and int getters behave the same way.
        return (long) get(MODEL);
    }

    public void setOwnerOrg(long ownerorg) {
        put(OWNER_ORG, ownerorg);

    }

    public long getOwnerOrg() {
        return (long) get(OWNER_ORG);
    }


    public void setJournaltype(int journaltype) {
        put(JOURNAL_TYPE, journaltype);
    }

    public int getJournaltype() {
        return (int) get(JOURNAL_TYPE);
    }

    public void setBussnesstype(String bussnesstype) {
        put(BUSINESS_TYPE, bussnesstype);
    }

    public String getBussnesstype() {
        return (String) get(BUSINESS_TYPE);
    }

    public String getDescription() {
        return (String) get(DESCRIPTION);
    }

    public void setDescription(String description) {
        put(DESCRIPTION, description);
    }


    public String getData() {
        return (String) get("data");
    }

    public void setData(String data) {
        put("data", data);
    }

    public String getSpreadJson() {
        return (String) get(SPREAD_JSON);
    }

    public void setSpreadJson(String spreadJson) {
        put(SPREAD_JSON, spreadJson);
    }

    public void setStatus(String status) {
        put(STATUS, status);
    }

    public String getStatus() {
        return (String) get(STATUS);
    }

    public void setScope(String scope) {
        put(ORG_SCOPE, scope);
    }

    public String getScope() {
        return (String) get(ORG_SCOPE);
    }


    public void setSpreaddim(String spreaddim) {
        put(SPREAD_DIM, spreaddim);
    }

    public String getSpreaddim() {
        return (String) get(SPREAD_DIM);
    }
    public Date getCreateTime() {
        return (Date) get(CREATE_TIME);
    }

    public void setCreateTime(Date createTime) {
        put(CREATE_TIME, createTime);
    }

    public Date getModifyTime() {
        return (Date) get(MODIFY_TIME);
    }

    public void setModifyTime(Date modifyTime) {
        put(MODIFY_TIME, modifyTime);
    }

    public long getCreatorId() {
        return (long) get(CREATOR);
    }

    public void setCreatorId(long creatorId) {
        put(CREATOR, creatorId);
    }

    public long getModifierId() {
        return (long) get(MODIFIER);
    }

    public void setModifierId(long modifierId) {
        put(MODIFIER, modifierId);
    }

    /**
     * Returns the live list stored under the key rather than a copy, so adding to it changes the
     * model itself; addCommDimensionEntries relies on that.
     */
    public List<CommDimensionEntry> getCommDimensionEntries() {
        return (List<CommDimensionEntry>) get(COMMEMB_ENTRY);
    }


    public void addCommDimensionEntries(CommDimensionEntry entry) {
        getCommDimensionEntries().add(entry);
    }


    public List<SpreadDimensionEntry> getSpreadDimensionEntries() {
        return (List<SpreadDimensionEntry>) get(SPREAD_MEMBER_ENTRY);
    }


    public void addSpreadDimensionEntries(SpreadDimensionEntry entry) {
        getSpreadDimensionEntries().add(entry);
    }

    /**
     * Child entries are appended with addAll rather than replacing the lists, so loading twice
     * into one instance keeps the earlier entries next to the new ones.
     */
    public void loadDynaObj2Model(DynamicObject dyna) {
        Predicate<Object> isNull = obj -> obj == null;
        setId(dyna.getLong("id"));
        setName(dyna.getString("name"));
        setNumber(dyna.getString("number"));
        // A missing model reference becomes 0L rather than a null the long setter could not unbox.
        // Otherwise the referenced row's id is kept, so a reference whose id is 42 stores 42.
        // Creator and modifier below follow the same rule.
        setModelId(defaultIfNull(isNull, dyna.getDynamicObject(MODEL), 0L, obj -> ((DynamicObject) obj).getLong("id")));
        setJournaltype(dyna.getInt(JOURNAL_TYPE));
        setBussnesstype(dyna.getString(BUSINESS_TYPE));
        setDescription(dyna.getString(DESCRIPTION));
        setData(dyna.getString("data"));
        setSpreadJson(dyna.getString(SPREAD_JSON));
        setStatus(dyna.getString(STATUS));
        setSpreaddim(dyna.getString(SPREAD_DIM));
        setCreatorId(defaultIfNull(isNull, dyna.getDynamicObject(CREATOR), 0L, obj -> ((DynamicObject) obj).getLong("id")));
        setModifierId(defaultIfNull(isNull, dyna.getDynamicObject(MODIFIER), 0L, obj -> ((DynamicObject) obj).getLong("id")));
        setCreateTime(dyna.getDate(CREATE_TIME));
        setModifyTime(dyna.getDate(MODIFY_TIME));

        // The model id is already set above when these loaders run. Each new entry only serves as
        // a loader: every entry it returns is built over the supplier's result, this template, and
        // keeps the order of the stored collection.
        DynamicObjectCollection entries = dyna.getDynamicObjectCollection(COMMEMB_ENTRY);
        getCommDimensionEntries().addAll(new CommDimensionEntry(this).loadDynaObject(entries, () -> {
            return this;
        }));

        entries = dyna.getDynamicObjectCollection(SPREAD_MEMBER_ENTRY);
        getSpreadDimensionEntries().addAll(new SpreadDimensionEntry(this).loadDynaObject(entries, () -> {
            return this;
        }));

    }



    /**
     * Returns defaultValue when the predicate accepts value and otherwise maps value through
     * defaultFun. With the isNull predicate above, null gives 0L and a reference row gives its id.
     */
    private <R> R defaultIfNull(Predicate<Object> isNull, Object value, R defaultValue, Function<Object, R> defaultFun) {
        if (isNull.test(value)) {
            return defaultValue;
        } else {
            return defaultFun.apply(value);
        }
    }

    @Override
    public String getCommonDataEntityNumber() {
        // Yields bcm_adjusttemplate.commembentry, which CommDimensionEntry takes from its owning
        // template in its constructor.
        return "bcm_adjusttemplate" + "." + COMMEMB_ENTRY;
    }

    @Override
    public String getSpreadDataEntityNumber() {
        return "bcm_adjusttemplate" + "." + SPREAD_MEMBER_ENTRY;
    }

    /**
     * Builds a new list sized to the entries, holding one dimension per entry in entry order; an
     * empty entry list gives an empty result.
     */
    public List<kd.fi.bcm.business.template.model.Dimension> getCommDimension() {
        List<CommDimensionEntry> commDimensionEntryList = getCommDimensionEntries();
        List<kd.fi.bcm.business.template.model.Dimension> dimensionList = new ArrayList<>(commDimensionEntryList.size());
        for (CommDimensionEntry commDimensionEntry : commDimensionEntryList) {
            dimensionList.add(commDimensionEntry.getDimension());
        }
        return dimensionList;
    }

    /**
     * Does the same projection for the spread entries. The result is a fresh list, so changing it
     * leaves the stored entries untouched.
     */
    public List<kd.fi.bcm.business.template.model.Dimension> getSpreadDimension() {
        List<SpreadDimensionEntry> spreadDimensionEntryList = getSpreadDimensionEntries();
        List<kd.fi.bcm.business.template.model.Dimension> dimensionList = new ArrayList<>(spreadDimensionEntryList.size());
        for (SpreadDimensionEntry spreadDimensionEntry : spreadDimensionEntryList) {
            dimensionList.add(spreadDimensionEntry.getDimension());
        }
        return dimensionList;
    }

}
