/*
 * Base form plugin for editing a dimension member. When a new member is opened from the dimension
 * page, afterCreateNewData fills in its model, dimension, parent and level from the show
 * parameters. Subclasses call the helpers to enable and filter the associated storage member F7,
 * to cache defined property values, to switch the exchange field by data type, and to add
 * permission rows. All state lives in the form model, the view and the page cache, which are
 * reached through the inherited getModel, getView and getPageCache.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * Base of the member edit forms: defined properties, associated storage member, exchange field
 * and member permission rows.
 */
public abstract class DimensionMemberBaseEdit extends AbstractBaseFormPlugin implements BeforeF7SelectListener {

    protected static final String dimensionKey = "dimensionKey";
    protected static final String definedpropertyKey = "definedpropertyKey";
    /** Member fields holding defined property values. */
    protected static final List<String> ss = Arrays.asList("dpropertyid1", "dpropertyid2", "dpropertyid3", "dpropertyid4", "dpropertyid5",
            "dpropertyid6", "dpropertyid7", "dpropertyid8", "dpropertyid9", "dpropertyid10");
    /**
     * Key of the associated storage member control. The same key is used to enable it and to look
     * it up as a BasedataEdit.
     */
    private static final String ASSO = "assostoremem";

    /** Entity of the member tree, e.g. bcm_audittrialmembertree. */
    protected abstract String getTreeModelType();

    /** Entity of the member, by default the tree entity without "tree". */
    protected String getModelType() {
        // The last four characters are cut only when the name ends in "tree". For example,
        // "bcm_audittrialmembertree" becomes "bcm_audittrialmember", and any other name is
        // returned unchanged.
        String tree = getTreeModelType();
        return tree.endsWith("tree") ? tree.substring(0, tree.length() - 4) : tree;
    }

    /**
     * A new member, opened from the dimension page (DimensionDisplayList: opType "new", the selected
     * member "id", "level" of the new member, "actionName" baritemaddsub for a child or
     * baritemaddlevel for a sibling), takes its model, dimension, parent and level from there.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs the parent plugin's defaults first, so the values set below override them.
        super.afterCreateNewData(e);
        FormShowParameter show = getView().getFormShowParameter();
        Object level = show.getCustomParam("level");
        // Editing an existing member, or a new one opened without a level, keeps the defaults
        // untouched.
        if (!"new".equals(show.getCustomParam("opType")) || level == null) {
            return;
        }
        // For an added child, the selected member itself is the parent. For an added sibling, the
        // selected member's parent is read from the tree entity. For example, with id 100,
        // "baritemaddsub" gives parent 100, and "baritemaddlevel" gives whatever parent member 100
        // has.
        Long selected = LongUtil.toLong(show.getCustomParam("id"));
        Long parent = "baritemaddsub".equals(show.getCustomParam("actionName")) ? selected
                : QueryServiceHelper.queryOne(getTreeModelType(), "parent", new QFilter[]{new QFilter("id", "=", selected)}).getLong("parent");
        getModel().setValue("model", LongUtil.toLong(show.getCustomParam("KEY_MODEL_ID")));
        getModel().setValue("dimension", LongUtil.toLong(show.getCustomParam("dimensionId")));
        getModel().setValue("parent", parent);
        // The level arrives as an arbitrary object and is parsed from its text. Text that is not
        // an integer throws NumberFormatException.
        getModel().setValue("level", Integer.parseInt(level.toString()));
    }

    /**
     * Does nothing here, so subclasses that register this listener override only the F7 filtering
     * they need.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
    }

    /** Only a parent member may store its data on an associated member. */
    protected void setEnableOfAsso() {
        // Boolean.TRUE.equals treats a null isleaf as not a leaf, so the control stays enabled
        // until the member is known to be a leaf.
        getView().setEnable(!Boolean.TRUE.equals(getModel().getValue("isleaf")), ASSO);
    }

    /** Limits the associated member F7 to stored leaf members below this member. */
    protected void addAssoBeforeF7SelectListenerNoDatatype(EventObject e) {
        BasedataEdit asso = (BasedataEdit) getControl(ASSO);
        // Forms without the associated member control register no listener.
        if (asso == null) {
            return;
        }
        // The filters are built each time the F7 opens, so they use the member's long number at
        // that moment, not at registration.
        asso.addBeforeF7SelectListener(event -> {
            List<QFilter> filters = event.getCustomQFilters();
            // Restricts candidates to the model passed to the form as KEY_MODEL_ID.
            filters.add(new QFilter("model", "=", Long.parseLong((String) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"))));
            // The pattern "longnumber!%" matches only strict descendants, never the member itself.
            // For example, "A!B" matches "A!B!C" but not "A!B" or "A!BC".
            filters.add(new QFilter("longnumber", "like", getModel().getValue("longnumber") + "!%"));
            filters.add(new QFilter("isleaf", "=", true));
            // Label and dynamic members store no data of their own, so they are excluded as
            // targets.
            filters.add(new QFilter("storagetype", "not in", Arrays.asList(StorageTypeEnum.LABEL.getOIndex(), StorageTypeEnum.DYNAMIC.getOIndex())));
        });
    }

    /** Defined properties of the dimension. */
    protected DynamicObjectCollection getproperty(String dimensionId) {
        // The dimension id arrives as text and is parsed with Long.valueOf. The properties are
        // returned sorted by number.
        return QueryServiceHelper.query("bcm_definedproperty", "id,number,name", new QFilter[]{new QFilter("dimension", "=", Long.valueOf(dimensionId))}, "number");
    }

    /** Puts the member's defined property values in the page cache ("rowidList": "value,field" and text). */
    protected void initDproperty() {
        List<Map<String, String>> rowidList = new ArrayList<>();
        // Only fields holding a referenced property object produce a row, so empty property fields
        // are skipped.
        for (String field : ss) {
            Object value = getModel().getValue(field);
            if (value instanceof DynamicObject) {
                Map<String, String> row = new HashMap<>(2);
                // The row id packs the property's primary key and its field, for example
                // "123,dpropertyid3".
                row.put("rowid", ((DynamicObject) value).getPkValue() + "," + field);
                row.put("text", ((DynamicObject) value).getString("name"));
                rowidList.add(row);
            }
        }
        // A member with no property values stores null under "rowidList" rather than an empty JSON
        // array.
        getPageCache().put("rowidList", rowidList.isEmpty() ? null : SerializationUtils.toJsonString(rowidList));
    }

    /** Reloads the form data from the stored member. */
    protected void refreshMembers() {
        getView().updateView();
    }

    /** Text, date and proportion members have no exchange type. */
    protected void setExchangeStyle(String datatype, boolean keepValue) {
        // The data type is compared with the stored index text of each DataTypeEnum constant.
        boolean noExchange = DataTypeEnum.TXT.getOIndex().equals(datatype) || DataTypeEnum.DATETP.getOIndex().equals(datatype)
                || DataTypeEnum.PROPORTION.getOIndex().equals(datatype);
        getView().setEnable(!noExchange, "exchange");
        // With keepValue true, an existing exchange value survives while the field is disabled.
        // With keepValue false, it is cleared.
        if (noExchange && !keepValue) {
            getModel().setValue("exchange", "");
        }
    }

    /** Adds a permission row, limited to the member itself, for each user or user group chosen. */
    protected void setData2Entry(Object returnData, String userType) {
        // A cancelled selection, or any other kind of returned data, adds no rows.
        if (!(returnData instanceof ListSelectedRowCollection)) {
            return;
        }
        for (ListSelectedRow row : (ListSelectedRowCollection) returnData) {
            // One new "disentry" row is made per selected row. Existing rows are not compared, so
            // choosing the same user twice gives two rows.
            int rowIndex = getModel().createNewEntryRow("disentry");
            getModel().setValue("type", userType, rowIndex);
            getModel().setValue("users", String.valueOf(row.getPrimaryKeyValue()), rowIndex);
            // The range is stored as the text of RangeEnum.VALUE_10's value.
            getModel().setValue("range", String.valueOf(RangeEnum.VALUE_10.getValue()), rowIndex);
        }
    }
}
