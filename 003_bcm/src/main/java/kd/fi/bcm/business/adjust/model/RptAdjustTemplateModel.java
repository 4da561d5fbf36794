/*
 * Holds a report adjustment template as a keyed map of values, with typed getters and setters over
 * that map, loaded from a bcm_papertemplate record. loadDynaObj2Model copies the header fields and
 * turns reference fields into their ids. It then builds the catalog and template type, and fills
 * the common and spread dimension entry lists with entries that point back at this model. The
 * business type must be set before the process is derived, and the model id and group must be set
 * before the template scene is looked up. getCommDimension and getSpreadDimension later read the
 * loaded entries back as plain dimension lists.
 */
package kd.fi.bcm.business.adjust.model;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateCatalog;
import kd.fi.bcm.business.papertemplate.PaperTemplateHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateService;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustTemplateControlEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;

public class RptAdjustTemplateModel extends AdjustModel {

    private static final long serialVersionUID = 1L;

    public RptAdjustTemplateModel() {
        this.setDataEntityNumber("bcm_papertemplate");
    }

    /**
     * Returns 0 when no id has been stored yet, so an unsaved template reads as id 0 rather than
     * failing on the cast.
     */
    public long getId() {
        if (this.get("id") == null) {
            return 0l;
        }
        return (long)this.get("id");
    }

    public PaperTemplateCatalog getTemplateCatalog() {
        return (PaperTemplateCatalog)this.get("templatecatalog");
    }


    public void setTemplateCatalog(PaperTemplateCatalog catalog) {
        this.put("templatecatalog", catalog);
    }

    public void setTemplateType(String templateType) {
        this.put("templatetype", templateType);
    }

    public String getTemplateType() {
        return (String)this.get("templatetype");
    }

    public void setJournaltype(int journaltype) {
        this.put(AdjustTemplateControlEnum.JOURNAL_TYPE.getNumber(), journaltype);
    }

    /**
     * Reads the value stored under the journal type control key; the cast unboxes it, so a value
     * must have been set first, as loadDynaObj2Model does.
     */
    public int getJournaltype() {
        return (int)this.get(AdjustTemplateControlEnum.JOURNAL_TYPE.getNumber());
    }

    public void setBussnesstype(String bussnesstype) {
        this.put(AdjustTemplateControlEnum.BUSSINESS_TYPE.getNumber(), bussnesstype);
    }

    public String getBussnesstype() {
        return (String)this.get(AdjustTemplateControlEnum.BUSSINESS_TYPE.getNumber());
    }

    public String getData() {
        return (String)this.get("data");
    }


    public void setData(String data) {
        this.put("data", data);
    }

    public String getSpreadJson() {
        return (String)this.get("spreadjson");
    }


    public void setSpreadJson(String spreadJson) {
        this.put("spreadjson", spreadJson);
    }

    public int getBalancetype() {
        return (int)this.get(AdjustTemplateControlEnum.BALANCE_TYPE.getNumber());
    }

    public void setBalancetype(int balanceType) {
        this.put(AdjustTemplateControlEnum.BALANCE_TYPE.getNumber(), balanceType);
    }

    public String getLinkCreateType() {
        return (String)this.get(AdjustTemplateControlEnum.LINK_CREATE_TYPE.getNumber());
    }

    public void setLinkCreateType(String linkcreatetype) {
        this.put(AdjustTemplateControlEnum.LINK_CREATE_TYPE.getNumber(), linkcreatetype);
    }

    public void setGroup(long group) {
        this.put("group", group);
    }

    /**
     * Creates a group id on first read when none is stored and keeps it, so every later call
     * returns that same generated id.
     */
    public long getGroup() {
        if (this.get("group") == null) {
            this.setGroup(DBServiceHelper.genGlobalLongId());
        }

        return (long)this.get("group");
    }

    public Map<String, Object> getTmplScene() {
        return (Map) this.get("tmplscene");
    }

    public void setTmplScene(Map<String, Object> tmplSceneMap) {
        this.put("tmplscene", tmplSceneMap);
    }

    /**
     * Fills this model from a stored template record. The model, scenario, creator and modifier
     * references become their ids, or 0 when the reference is empty, through defaultIfNull. The
     * journal type is first set to the normal journal key and then replaced by the stored
     * journaltype value.
     */
    @Override
    public void loadDynaObj2Model(DynamicObject dyna) {
        Predicate<Object> p = t-> t == null;
        this.setId(dyna.getLong("id"));
        this.setName(dyna.getString("name"));
        this.setNumber(dyna.getString("number"));
        this.setModelId((long) defaultIfNull(p, dyna.getDynamicObject("model"), 0l, v -> ((DynamicObject) v).getLong("id")));
        this.setScenarioId((long)defaultIfNull(p, dyna.getDynamicObject("scenario"), 0l, v -> ((DynamicObject)v).getLong("id")));
        this.setJournaltype(Integer.parseInt(JournalTypeEnum.NORMAL.getKey()));
        this.setId(dyna.getLong("id"));
        this.setName(dyna.getString("name"));
        this.setNumber(dyna.getString("number"));
        this.setMultiplecurrency(dyna.getString("multiplecurrency"));
        this.setCvtBeforeCurrencyId(dyna.getLong("cvtbeforecurrency"));

        // The permission class is kept only as a JSON object with its id and number, and is left
        // unset when the record has none.
        DynamicObject permclass = dyna.getDynamicObject("permclass");
        if (permclass != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", permclass.getLong("id"));
            jsonObject.put("number", permclass.getString("number"));
            this.setPermClass(jsonObject);
        }

        this.setDescription(dyna.getString("description"));
        this.setStatus(dyna.getString("status"));
        this.setCreatorId((long)defaultIfNull(p, dyna.getDynamicObject("creator"), 0l, v -> ((DynamicObject)v).getLong("id")));
        this.setModifierId((long)defaultIfNull(p, dyna.getDynamicObject("modifier"), 0l, v -> ((DynamicObject)v).getLong("id")));
        this.setCreateTime(dyna.getDate("createTime"));
        this.setModifyTime(dyna.getDate("modifytime"));

        // Only the catalog id and name are copied, and the template type is derived from the
        // catalog long number, so both stay unset when there is no catalog.
        DynamicObject templatecatalog = dyna.getDynamicObject("templatecatalog");
        if (templatecatalog != null) {
            PaperTemplateCatalog catalog = new PaperTemplateCatalog();
            catalog.setId(templatecatalog.getLong("id"));
            catalog.setName(templatecatalog.getString("name"));
            String longnumber = templatecatalog.getString("longnumber");
            this.setTemplateType(PaperTemplateService.getTemplateTypeByLongnumber(longnumber));
            this.setTemplateCatalog(catalog);
        }

        this.setData(dyna.getString("data"));
        this.setSpreadJson(dyna.getString("spreadjson"));
        this.setBussnesstype(dyna.getString("bussnesstype"));
        this.setBalancetype(dyna.getInt("balancetype"));
        this.setLinkCreateType(dyna.getString("linkcreatetype"));
        this.setJournaltype(dyna.getInt("journaltype"));
        // The process number comes from the business type set just above, so this must follow
        // setBussnesstype; the enum is looked up by that stored name.
        this.setProcess(BusinessTypeEnum.searchByName(this.getBussnesstype()).getProcessNumber());

        // Each loaded entry gets this model as its parent through the supplier, and the loaded
        // rows are appended to the existing lists rather than replacing them.
        DynamicObjectCollection entries = dyna.getDynamicObjectCollection("commembentry");
        this.getCommDimensionEntries().addAll(new CommDimensionEntry(this).loadDynaObject(entries, () -> this));

        entries = dyna.getDynamicObjectCollection("spreadmembentry");
        this.getSpreadDimensionEntries().addAll(new SpreadDimensionEntry(this).loadDynaObject(entries, () -> this));

        // The group and model id must be set before the scene lookup, which searches the
        // report-adjust template scene for this model and group.
        this.setGroup(dyna.getLong("group"));
        this.setTmplScene(PaperTemplateHelper.findTmplScene4Setting(this.getModelId(), PaperTemplateTypeEnum.PRTADJUST, this.getGroup()));
    }

    /**
     * Returns defaultValue when p accepts v, otherwise maps v with f. With the null check used
     * above, a missing creator gives 0L and a present one gives its id.
     */
    private <R> R defaultIfNull(final Predicate<Object> p, Object v, R defaultValue, final Function<Object, R> f) {
        if (p.test(v)) {
            return defaultValue;
        }

        return f.apply(v);
    }

    @Override
    public String getCommonDataEntityNumber() {
        return "bcm_adjusttemplate.commembentry";
    }

    /**
     * SpreadDimensionEntry reads this name in its constructor as its own data entity number.
     */
    @Override
    public String getSpreadDataEntityNumber() {
        return "bcm_adjusttemplate.spreadmembentry";
    }

    /**
     * Collects the dimension of each common entry in entry order; an empty entry list gives an
     * empty list.
     */
    public List<Dimension> getCommDimension() {

        List<CommDimensionEntry> commDimensionEntryList = this.getCommDimensionEntries();
        List<Dimension> dimensionList = new ArrayList<>(commDimensionEntryList.size());
        for (CommDimensionEntry commDimensionEntry : commDimensionEntryList) {
            dimensionList.add(commDimensionEntry.getDimension());
        }

        return dimensionList;
    }

    /**
     * Same mapping as getCommDimension, applied to the spread entries.
     */
    public List<Dimension> getSpreadDimension() {

        List<SpreadDimensionEntry> spreadDimensionEntryList = this.getSpreadDimensionEntries();
        List<Dimension> dimensionList = new ArrayList<>(spreadDimensionEntryList.size());
        for (SpreadDimensionEntry spreadDimensionEntry : spreadDimensionEntryList) {
            dimensionList.add(spreadDimensionEntry.getDimension());
        }
        return dimensionList;
    }
}
