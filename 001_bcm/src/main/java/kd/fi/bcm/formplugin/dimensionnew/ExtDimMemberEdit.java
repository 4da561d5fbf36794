/*
 * Drives the edit form for extension-dimension tree members in bcm_structofextend. The captions
 * mark level 2 rows as business-group members and level 3 rows as field members, which are mapped
 * to data columns named textextN, numextN or dateextN. Toolbar clicks send a save to one of two
 * paths. The insert path validates the member, picks a free column for its data type, and in one
 * transaction writes the tree row, a bcm_membofextend companion row, preset shared members and
 * permission rows. The edit path updates the member together with its shared copies. State needed
 * across requests, such as the first saved id, the enum combo index map and cached custom-property
 * picks, is kept in the page cache. A correction action moves a field member whose column prefix
 * does not fit its data type to a fitting column, converting stored values when the old column was
 * a text column.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.ExtDimensionHelper;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.mq.consumer.MQMessagePublisherServiceHelper;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

/**
 * 拓展维成员编辑页面
 */
public class ExtDimMemberEdit extends DimensionMemberBaseEdit implements BeforeF7SelectListener {

    /**
     * Logger written only when a save inside a transaction fails, just before that transaction is
     * marked for rollback and the error is rethrown as a KDBizException.
     */
    private static Log LOG = LogFactory.getLog(ExtDimMemberEdit.class);
    /**
     * Column-name prefixes for mapped fields. extDimDataCheck appends a 1-based slot number, so
     * the third free text slot becomes textext3, and the correction flow uses startsWith on these
     * prefixes to find which family a member's current column belongs to.
     */
    private static final String textPrefix = "textext";
    private static final String numPrefix = "numext";
    private static final String datePrefix = "dateext";
    private static final String DATATYPE = "datatype";
    /**
     * Page-cache key for the serialized map from combo index to enum item id, so the map survives
     * between requests that each rebuild this plugin's fields.
     */
    private static final String INDEXTOIDS = "indexToIds";
    private static final String MEMBERKEY = "memberid";
    protected static final String ISEXTDIM = "isExtDim";
    /**
     * Combo index ("1".."n") to enum item id. Only getValueItemIdMap fills it, by deserializing
     * the cached copy, so every reader calls that method first.
     */
    private Map<String, Long> indexToIds;
    /**
     * Family selectors passed to extDimDataCheck. Each one decides which data-type codes count
     * against one capacity (numeric, text or date) and which prefix the chosen column gets.
     */
    private static final String EXTFIELD_NUM = "ExtField_Num";
    private static final String EXTFIELD_TEXT = "ExtField_Text";
    private static final String EXTFIELD_DATE = "ExtField_Date";
    /**
     * A code must start with an ASCII letter or digit and continue with letters, digits or
     * underscores. formatYes uses matches(), so the whole code must fit: "A_01" passes, while "_A"
     * and "A-1" fail.
     */
    private static Pattern pattern = Pattern.compile("^[a-zA-Z0-9][a-zA-Z0-9_]*");


    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        // The item key picks the action; any key not handled below goes to the base class.
        String key = evt.getItemKey();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // Model id from the show parameters, used for the add-level permission check and for the
        // cache-clear message after the first insert.
        Long modelId = LongUtil.toLong(getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        if ("bar_save".equals(key)) {
            // In add mode the first save inserts and caches the new id under newID. Later clicks
            // on the same page find that key and switch to the edit path, so a second insert of
            // the same member never happens.
            if ("ADDNEW".equals(getView().getFormShowParameter().getStatus().toString())) {
                // 新增时若尚未保存过，则保存成员并调整控件状态
                if (StringUtils.isEmpty(getPageCache().get("newID"))) {
                    // Null means validation or a capacity check failed. Nothing is cached then, so
                    // the next click tries the insert again.
                    DynamicObject dynamicObject = saveNewMemberData();
                    if (dynamicObject != null) {
                        getPageCache().put("newID", dynamicObject.get("id").toString());
                        adjustViewControlStatus(dynamicObject);
                        // Member trees of this model are cached elsewhere, so a clear message for
                        // bcm_structofextend is published once the new row exists.
                        MQMessagePublisherServiceHelper.publishClearDimMemberCache(MemberReader.findModelNumberById(modelId), "bcm_structofextend");
                    }
                } else {
                    // 已保存过，点击保存则以编辑情况保存
                    getView().getFormShowParameter().setCustomParam("id", getPageCache().get("newID"));
                    // saveEditMemberData reads the id custom parameter, which was just pointed at
                    // the saved row, so it loads and updates that row.
                    saveEditMemberData();
                }
            } else if ("EDIT".equals(formShowParameter.getStatus().toString())) {
                saveEditMemberData();
            }

        } else if ("baritemaddlevel".equals(key)) {
            // Adding a level is checked against the member-tree function permission for the
            // current user before anything else happens.
            Long userId = LongUtil.toLong(RequestContext.get().getCurrUserId());
            String bizAppId = getBizAppId();

            BcmFunPermissionHelper.checkPerm(key, "bcm_dimensionmembertree", modelId, userId, bizAppId);
            // With unsaved edits the user is asked to confirm, and the answer comes back through
            // the chengepage callback. Otherwise the new page opens at once, and openNewPage
            // closes this one.
            if (getModel().getDataChanged() && !getModel().getDataEntity().getLastDirty().isEmpty()) {
                this.getView().showConfirm(ResManager.loadKDString("数据已经改变，是否跳转至新页面？",
                        "DimensionMemberBaseEdit_7", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("chengepage", this));
            } else {
                openNewPage(key);
            }
        } else if ("bar_close".equals(key)) {
            // 关闭页面，清除缓存信息
            getPageCache().remove("newID");
            this.getView().close();
        } else if ("addusergroup".equals(key)) {
            // These buttons open the selectors of the multi-select user and user-group fields.
            // closedCallBack handles the results under the action ids baseuser and baseusergroup.
            MulBasedataEdit userGroup = (MulBasedataEdit) this.getControl("baseusergroup");
            userGroup.click();
        } else if ("adduser".equals(key)) {
            MulBasedataEdit user = (MulBasedataEdit) this.getControl("baseuser");
            user.click();
        } else if ("datatypecorrect".equals(key)) {
            // The button is only visible when the model parameter isOpenExtDtCorrect is on; see
            // afterBindData.
            dataTypeCorrectOfMappingError();
        } else {
            super.itemClick(evt);
        }
    }

    /*
     *修改控件状态
     *   */
    private void adjustViewControlStatus(DynamicObject dynamicObject) {
        // Run after the first successful insert, so the fields that fix a member's place and
        // storage can no longer be edited on this page. Level 2 locks parent, storage, data type
        // and group type. Level 3 locks number, storage, parent and group type, and also the enum
        // value when the data type is "6".
        int level = dynamicObject.getInt("level");
        String datatype = dynamicObject.getString("datatype");
        if (level == 2) {
            getView().setEnable(false, new String[]{"parentname", "storagetype", "datatype", "grouptype"});
        }
        if (level == 3) {
            getView().setEnable(false, new String[]{"number", "storagetype", "parentname", "grouptype"});

            if ("6".equals(datatype)) {
                getView().setEnable(false, new String[]{"value"});
            }
        }
    }


    /**
     * 扩展维保存
     *
     * @return dy;
     */
    private DynamicObject[] saveInExtDimMemb() {
        // Each tree member gets a companion bcm_membofextend row. saveNewMemberData writes its id
        // into the tree row's member field. Name, number and simple name are copied from the form,
        // dimension and model come from the show parameters, and status C and enable 1 are fixed.
        DynamicObject extDimMemb = BusinessDataServiceHelper.newDynamicObject("bcm_membofextend");
        extDimMemb.set("name", getModel().getValue("name"));
        extDimMemb.set("number", getModel().getValue("number"));
        extDimMemb.set("simplename", getModel().getValue("simplename"));
        extDimMemb.set("dimension", Long.parseLong((String) getView().getFormShowParameter().getCustomParam("dimensionID")));
        extDimMemb.set("model", getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        extDimMemb.set("creator", currUserId);
        extDimMemb.set("createtime", date);
        extDimMemb.set("modifier", currUserId);
        extDimMemb.set("modifytime", date);
        extDimMemb.set("status", "C");
        extDimMemb.set("enable", "1");
        // The caller uses element 0 of the returned array as the saved companion row.
        return SaveServiceHelper.save(new DynamicObject[]{extDimMemb});
    }

    @Override
    protected String getTreeModelType() {
        // Tree entity this form edits, handed to the base class.
        return "bcm_structofextend";
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The show parameters carry the context (dimension, model, level, parent). In edit mode
        // they also carry every current field value, which this method copies into the model
        // instead of reading the row again.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String level = (String) formShowParameter.getCustomParam("level");
        String parName = getParentName(formShowParameter);
        // The ids go into the page cache because later requests read them from there: saves, the
        // capacity checks in extDimDataCheck, and afterBindData.
        getPageCache().put(dimensionKey, (String) formShowParameter.getCustomParam("dimensionID"));
        getPageCache().put(MEMBERKEY, (String) formShowParameter.getCustomParam("id"));
        getPageCache().put("KEY_MODEL_ID", (String) formShowParameter.getCustomParam("KEY_MODEL_ID"));
        getModel().setValue("dimension", formShowParameter.getCustomParam("dimensionID"));
        getModel().setValue("model", formShowParameter.getCustomParam("KEY_MODEL_ID"));
        getModel().setValue("id", formShowParameter.getCustomParam("id"));
        getModel().setValue("member", formShowParameter.getCustomParam("member"));
        getView().setVisible(Boolean.FALSE, new String[]{"range"});
        // In add mode the level sets the defaults. Level 2 is a label-storage text member with
        // exchange, rate and value hidden and add-level disabled. Level 3 is a storage member
        // whose group type comes from the parameter and whose data type stays editable.
        if ("ADDNEW".equals(getView().getFormShowParameter().getStatus().toString())) {
            // 二级成员
            if (level.equals("2")) {
                getView().setVisible(false, new String[]{"exchange", "entryrate", "value"});
                getView().setEnable(false, new String[]{"datatype", "storagetype", "parentname", "baritemaddlevel", "isaccountoffset"});
                getModel().setValue("parentname", parName);
                getModel().setValue("storagetype", StorageTypeEnum.LABEL.getOIndex());
                getModel().setValue("datatype", DataTypeEnum.TXT.getOIndex());
            }

            // 三级成员
            if (level.equals("3")) {
                getView().setVisible(false, new String[]{"isparticipmerge", "isaccountoffset", "grouptype", "value"});
                getView().setEnable(false, new String[]{"storagetype", "parentname", "baritemaddlevel"});
                getModel().setValue("parentname", parName);
                getModel().setValue("storagetype", StorageTypeEnum.STORAGE.getOIndex());
                getModel().setValue("grouptype", formShowParameter.getCustomParam("grouptype"));

            }
            //初始化自定义属性树形图
            searchProperty();
            refreshMembers();
        }

        // 编辑时回填成员信息并设置控件状态
        if ("EDIT".equals(getView().getFormShowParameter().getStatus().toString())) {

            // In edit mode the form shows what the opener passed, so the parameters must match the
            // stored row.
            getModel().setValue("name", formShowParameter.getCustomParam("name"));
            getModel().setValue("number", formShowParameter.getCustomParam("number"));
            getModel().setValue("simplename", formShowParameter.getCustomParam("simplename"));
            getModel().setValue("description", formShowParameter.getCustomParam("description"));
            getModel().setValue("datatype", formShowParameter.getCustomParam("datatype"));
            getModel().setValue("storagetype", formShowParameter.getCustomParam("storagetype"));
            //parentname
            getModel().setValue("parentname", parName);

            // For level 2 group members, group type, storage and data type are fixed. Account
            // offset stays editable only while merge participation is on, the same rule
            // propertyChanged applies when isparticipmerge changes.
            if (level.equals("2")) {
                Boolean isparticipmerge = (Boolean) formShowParameter.getCustomParam("isparticipmerge");
                getModel().setValue("grouptype", formShowParameter.getCustomParam("grouptype"));
                getModel().setValue("isparticipmerge", formShowParameter.getCustomParam("isparticipmerge"));
                getModel().setValue("isaccountoffset", formShowParameter.getCustomParam("isaccountoffset"));
                getView().setVisible(true, new String[]{"isparticipmerge", "isaccountoffset", "grouptype"});
                getView().setVisible(false, new String[]{"exchange", "entryrate", "fieldmapped", "value"});
                getView().setEnable(false, new String[]{"parentname", "storagetype", "datatype", "grouptype"});

                if (!isparticipmerge) {
                    getView().setEnable(false, new String[]{"isaccountoffset"});
                }
            }

            // For level 3 field members, the mapped column and rate are shown, and the group type
            // is loaded only to keep it read-only.
            if (level.equals("3")) {
                getModel().setValue("entryrate", formShowParameter.getCustomParam("entryrate"));
                getModel().setValue("fieldmapped", formShowParameter.getCustomParam("fieldmapped"));
                getModel().setValue("enumitem", formShowParameter.getCustomParam("enumitem"));
                getModel().setValue("grouptype", formShowParameter.getCustomParam("grouptype"));

                getView().setVisible(true, new String[]{"exchange", "entryrate", "fieldmapped"});
                // 拓展维属性赋值
                if ("6".equals(formShowParameter.getCustomParam("datatype"))) {
                    // Enum-typed members ("6") first get the combo filled from the dimension's
                    // enum items, then setValueItem maps the stored enum id back to a combo index.
                    // The order matters because setValueItem reads the index map that
                    // initEnumValueCtrl caches.
                    initEnumValueCtrl();
                    setValueItem((Long) getView().getFormShowParameter().getCustomParam("value"));
                    getView().setVisible(false, new String[]{"isparticipmerge", "isaccountoffset", "grouptype"});
                    getView().setEnable(false, new String[]{"storagetype", "parentname", "grouptype"});
                } else {
                    getView().setVisible(false, new String[]{"isparticipmerge", "isaccountoffset", "grouptype", "value"});
                    getView().setEnable(false, new String[]{"storagetype", "parentname", "grouptype", "value"});
                }
                // The preset members INTR_000 and INTR_001 keep a fixed data type and value.
                // savePreSharedMembers copies these same members into new type-2 groups.
                String number = (String) formShowParameter.getCustomParam("number");
                if (("INTR_000").equals(number) || ("INTR_001").equals(number)) {
                    getView().setEnable(false, new String[]{"datatype", "value"});
                }
                String exchange = (String) formShowParameter.getCustomParam("exchange");
                Object memberDataType = formShowParameter.getCustomParam("datatype");
                // Exchange is disabled and blanked for text, date and proportion types. Every
                // other type enables it and restores the value passed in.
                if (DataTypeEnum.TXT.getOIndex().equals(memberDataType) || DataTypeEnum.DATETP.getOIndex().equals(memberDataType) || DataTypeEnum.PROPORTION.getOIndex().equals(memberDataType)) {
                    getView().setEnable(false, new String[]{"exchange"});
                    getModel().setValue("exchange", "");
                } else {
                    getView().setEnable(true, new String[]{"exchange"});
                    getModel().setValue("exchange", exchange);
                }
            }
            initDproperty();
            // Permission rows are loaded after number and storage type are in the model, because
            // setMemberPers reads both.
            setMemberPers();
            // A shared member is a copy of a storage member, so its basic-info panel is read-only.
            if (StorageTypeEnum.SHARE.getOIndex().equals(formShowParameter.getCustomParam("storagetype"))) {
                getView().setEnable(false, new String[]{"fs_baseinfo"});
            }
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 判断系统参数是否启用矫正
        Long modelId = Long.parseLong(getPageCache().get("KEY_MODEL_ID"));
        // The model id comes from the page cache, where afterCreateNewData put it. The correction
        // button stays visible only when the model's isOpenExtDtCorrect parameter is true.
        if (!ConfigServiceHelper.getBoolParam(modelId, "isOpenExtDtCorrect")) {
            this.getView().setVisible(false, new String[]{"datatypecorrect"});
        }
    }

    /**
     * 查询父成员名称
     *
     * @param formShowParameter
     * @return parname
     */
    private String getParentName(FormShowParameter formShowParameter) {
        // Returns the parent's display name, or "" when no parent parameter was passed.
        Object parent = formShowParameter.getCustomParam("parent");
        if (parent != null) {
            QFilter qFilter = new QFilter("id", "=", parent);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_structofextend", "name,number", new QFilter[]{qFilter});
            return dynamicObject.getString("name");
        }
        return "";
    }

    /**
     * @param dataFieldArray dataTypeNUM
     * @param extDimMemb     extDimMemb
     * @param type           type
     * @param maxNum         maxNum
     * @return 是否存在空闲字段
     */
    private boolean extDimDataCheck(List<String> dataFieldArray, DynamicObject extDimMemb, String type, int maxNum) {
        // Counts the level 3 siblings under the same parent, model and dimension whose data type
        // is in this family, and adds the enum-typed siblings whose enum item has such a type. It
        // returns false once that total reaches maxNum. Otherwise it writes a free column name
        // into extDimMemb's fieldmapped and returns true.
        QFilter qf = new QFilter("level", "=", 3);
        qf.and(new QFilter("model", "=", Long.valueOf(getPageCache().get("KEY_MODEL_ID"))));
        qf.and(new QFilter("dimension", "=", Long.valueOf(getPageCache().get(dimensionKey))));
        Long parentId = 0L;
        // 新增且成员未保存时，parent 中存的是父成员 id
        if ("ADDNEW".equals(getView().getFormShowParameter().getStatus().toString()) && 0L == extDimMemb.getLong("id")) {
            // Before the first insert, parent holds the raw id set by saveNewMemberData. On a
            // loaded row it is a reference, read through parent.id.
            parentId = extDimMemb.getLong("parent");
        } else {
            parentId = extDimMemb.getLong("parent.id");
        }
        qf.and(new QFilter("parent", "=", parentId));
        List<String> dataTypeEnums = new ArrayList<>(16);
        // Families: text counts only TXT; numeric counts currency, non-currency, proportion and
        // default; date counts only DATETP. Any other type leaves the list empty.
        switch (type) {
            case EXTFIELD_TEXT:
                dataTypeEnums.add(DataTypeEnum.TXT.getOIndex());
                break;
            case EXTFIELD_NUM:
                dataTypeEnums.addAll(Arrays.asList(DataTypeEnum.CURRENCY.getOIndex(), DataTypeEnum.UNCURRENCY.getOIndex(), DataTypeEnum.PROPORTION.getOIndex(), DataTypeEnum.DEFAULT.getOIndex()));
                break;
            case EXTFIELD_DATE:
                dataTypeEnums.add(DataTypeEnum.DATETP.getOIndex());
                break;
            default:
                break;
        }
        qf.and(new QFilter("datatype", "in", dataTypeEnums));
        DynamicObjectCollection results = QueryServiceHelper.query("bcm_structofextend", "fieldmapped", qf.toArray());

        // 计算“数据类型”为枚举，辅助数据类型对应的字段个数
        DynamicObjectCollection dynamicObjects = calcEnumDatatypeAmount(parentId, dataTypeEnums);

        // Both result sets add their fieldmapped values, so a column held by an enum member counts
        // as taken just like one held by a plain member.
        List<String> fieldmapped = results.stream().map(x -> (String) x.get("fieldmapped")).collect(Collectors.toList());
        int sum = results.size();
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            sum += dynamicObjects.size();
            fieldmapped.addAll(dynamicObjects.stream().map(x -> (String) x.get("fieldmapped")).collect(Collectors.toList()));
        }
        // For example, with maxNum 10 and 7 plain plus 3 enum siblings, sum is 10 and the check
        // fails before any column is chosen.
        if (sum >= maxNum) {
            return false;
        }
        if (EXTFIELD_TEXT.equals(type)) {
            // Slots are scanned from 1 upward and the first one whose name is absent from
            // fieldmapped is taken, so freed gaps are reused. If slots 1 and 2 are used and slot 3
            // is free, the member gets textext3.
            for (int i = 1; i <= dataFieldArray.size(); i++) {
                if (!fieldmapped.contains(dataFieldArray.get(i - 1))) {
                    extDimMemb.set("fieldmapped", textPrefix + i);
                    return true;
                }
            }
            return true;
        } else if (EXTFIELD_NUM.equals(type)) {
            // The same first-free-slot scan as the text branch, using the numext prefix.
            for (int i = 1; i <= dataFieldArray.size(); i++) {
                if (!fieldmapped.contains(dataFieldArray.get(i - 1))) {
                    extDimMemb.set("fieldmapped", numPrefix + i);
                    return true;
                }
            }
            return true;
        } else {
            // The same scan again for dateext. Here the loop breaks instead of returning, and the
            // method returns true at the end either way.
            for (int i = 1; i <= dataFieldArray.size(); i++) {
                if (!fieldmapped.contains(dataFieldArray.get(i - 1))) {
                    extDimMemb.set("fieldmapped", datePrefix + i);
                    break;
                }
            }
            return true;
        }
    }

    /**
     * 计算“数据类型”为枚举，辅助数据类型对应的字段个数
     *
     * @param parentId
     * @param dataTypeEnums
     * @return DynamicObjectCollection<枚举辅助>
     */
    private DynamicObjectCollection calcEnumDatatypeAmount(Long parentId, List<String> dataTypeEnums) {
        // Removes "0" from the caller's list in place. The caller's own data-type query has
        // already run, so only this enum-item query sees the shorter list. It matches enum-typed
        // ("6") members under the same parent whose enum item's data type is in the list.
        if (dataTypeEnums.contains("0")) {
            dataTypeEnums.remove("0");
        }
        QFilter qf = new QFilter("parent", "=", parentId);
        qf.and(new QFilter(DATATYPE, "=", "6"));
        qf.and(new QFilter("enumitem.datatype", "in", dataTypeEnums));
        return QueryServiceHelper.query("bcm_structofextend", "fieldmapped", qf.toArray());
    }

    /**
     * 保存成员前，对编号和名称的校验
     *
     * @param modelId
     * @param isCheckNum
     * @return
     */
    private String checkMember(String modelId, boolean isCheckNum) {
        // Returns null when the data is valid, otherwise the message to show. Number checks run
        // only when isCheckNum is true. The insert path passes true and the edit path passes
        // false, because the edit path never writes the number.
        if (isCheckNum) {
            String number = (String) getModel().getValue("number");
            if (number == null || "".equals(number)) {
                return ResManager.loadKDString("请输入编码", "ExtDimEditPlugin_18", "fi-bcm-formplugin");
            }
            if (!formatYes(number)) {
                return ResManager.loadKDString("编码不可包含半角数字、半角字母和下划线以外的字符，不可以下划线开头，请修改后重试。",
                        "ExtDimEditPlugin_33", "fi-bcm-formplugin");
            }
            // 成员编码在一个模型下唯一
            QFilter qf = new QFilter("model", "=", Long.valueOf(modelId));
            // The code must be unique within the model across both extension members and
            // dimensions, so a member code can't reuse a dimension code either.
            qf.and(new QFilter("number", "=", number));
            if (QueryServiceHelper.exists("bcm_structofextend", new QFilter[]{qf})
                    || QueryServiceHelper.exists("bcm_dimension", new QFilter[]{qf})) {
                return ResManager.loadKDString("编码重复", "ExtDimEditPlugin_19", "fi-bcm-formplugin");
            }
        }
        // The name is multilingual, and only the value for the current locale is checked.
        OrmLocaleValue name = (OrmLocaleValue) getModel().getValue("name");
        if (StringUtils.isEmpty(name.getLocaleValue())) {
            return ResManager.loadKDString("请输入名称", "ExtDimEditPlugin_20", "fi-bcm-formplugin");
        }
        return null;
    }


    @Override
    @SuppressWarnings("unchecked")
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String property = e.getProperty().getName();
        // 成员数据类型
        String value = (String) getModel().getValue(DATATYPE);
        // The data type is read from the model after the change, so value already holds the newly
        // chosen type.
        if (DATATYPE.equals(property)) {
            // Choosing enum ("6") builds the value combo from this dimension's enum items. Entries
            // are numbered "1".."n" in query order, the index-to-id map is cached, and the first
            // item is selected.
            if ("6".equals(value)) {
                String dimensionId = (String) getView().getFormShowParameter().getCustomParam("dimensionID");
                QFilter filter = new QFilter("dimension", "=", ConvertUtil.convertStrToLong(dimensionId));
                QFilter[] filters = {filter};
                DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_enumitem", "id,name", filters);
                Map<String, Long> indexToIds = new HashMap<String, Long>();// 下拉序号到枚举 id 的映射
                // With no enum items, the change is undone by writing the old value back. That
                // write runs this handler again with the old type, so resetdatatype is put in the
                // page cache before it.
                if (dcs == null || dcs.size() <= 0) {
                    getView().showTipNotification(ResManager.loadKDString("当前维度不存在任何枚举，请先维护枚举。", "ExtDimEditPlugin_32", "fi-bcm-formplugin"), 3000);
                    //数据类型改回
                    ChangeData[] dataArray = e.getChangeSet();
                    for (ChangeData changeData : dataArray) {
                        getPageCache().put("resetdatatype", "true");
                        getModel().setValue(DATATYPE, changeData.getOldValue());
                    }
                    return;
                }
                int i = 1;
                ComboEdit comboEdit = (ComboEdit) this.getControl("value");
                List<ComboItem> items = new ArrayList<ComboItem>();
                for (DynamicObject dynamicObject : dcs) {
                    String name = dynamicObject.get("name").toString();
                    items.add(new ComboItem(new LocaleString(name), String.valueOf(i)));
                    indexToIds.put(String.valueOf(i), dynamicObject.getLong("id"));
                    i++;
                }
                comboEdit.setComboItems(items);
                getPageCache().put(INDEXTOIDS, ObjectSerialUtil.toByteSerialized(indexToIds));

                getView().setEnable(Boolean.TRUE, new String[]{"value"});
                getView().setVisible(Boolean.TRUE, new String[]{"value"});
                // The map just cached is read back into the field, so indexToIds.get("1") returns
                // the first enum item's id.
                getValueItemIdMap();
                getModel().setValue("enumitem", this.indexToIds.get("1"));
                getModel().setValue("value", "1");
            } else {
                // Any other type clears the enum choice and locks the combo. The two writes sit
                // between beginInit and endInit, so they are applied as initialisation rather than
                // as user edits.
                getModel().beginInit();
                getModel().setValue("value", "");
                getModel().setValue("enumitem", "");
                getModel().endInit();
                getView().setEnable(Boolean.FALSE, new String[]{"value"});
            }
        } else if ("value".equals(property)) {
            // A combo pick is mapped through the cached map to an enum item id. That item's own
            // data type is then looked up and passed to setExchangeStyle.
            if (getModel().getValue("value") != null) {
                getValueItemIdMap();
                getModel().setValue("enumitem", this.indexToIds.get(getModel().getValue("value")));
                Long id = this.indexToIds.get(getModel().getValue("value"));

                getModel().setValue("enumitem", id);
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_enumitem", DATATYPE,
                        new QFilter[]{new QFilter("id", "=", id)});
                String datatype = dynamicObject.getString(DATATYPE);
                setExchangeStyle(datatype, false);
            }
        } else if ("isparticipmerge".equals(property)) {
            // Turning merge participation off also clears and locks account offset. Turning it on
            // only unlocks it and leaves the value as it was.
            Boolean isparticipmerge = (Boolean) getModel().getValue("isparticipmerge");
            if (!isparticipmerge) {
                getModel().setValue("isaccountoffset", false);
                getView().setEnable(false, new String[]{"isaccountoffset"});
            } else {
                getView().setEnable(true, new String[]{"isaccountoffset"});
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Picks from the user and user-group selectors go into the permission entry, tagged with
        // the entity they came from.
        String actionId = evt.getActionId();
        switch (actionId) {
            case "baseuser":
                setData2Entry(evt.getReturnData(), "bos_user");
                break;
            case "baseusergroup":
                setData2Entry(evt.getReturnData(), "bos_usergroup");
                break;
            default:
                break;
        }
    }


    /**
     * 获取枚举成员映射值id
     */
    private void getValueItemIdMap() {
        // Leaves the field as it is when nothing is cached. After propertyChanged or
        // initEnumValueCtrl has run, the cache holds the map for the current combo.
        if (getPageCache().get(INDEXTOIDS) != null) {
            indexToIds = (Map<String, Long>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(INDEXTOIDS));
        }
    }

    /**
     * 设置成员序号
     *
     * @param extDimMemb
     */
    private void setSeqValue(DynamicObject extDimMemb) {
        // The next sequence number is one above the highest dseq in the whole model, not just
        // under the parent. Existing values 3, 7 and 5 give 8, and a model with no members gives 0
        // because max starts at -1.
        QFilter qFilter = new QFilter("model", "=", Long.valueOf(extDimMemb.getLong("model")));
        DynamicObjectCollection seqs = QueryServiceHelper.query("bcm_structofextend", "dseq", new QFilter[]{qFilter});
        int max = -1;
        for (DynamicObject dynamicObject : seqs) {
            int seq = dynamicObject.getInt("dseq");
            max = max > seq ? max : seq;
        }
        AtomicInteger at = new AtomicInteger(max);
        at.getAndIncrement();
        extDimMemb.set("dseq", at.get());
    }

    /**
     * 获取自定义属性
     */
    private void searchProperty() {
        // 初始化树选择成员
        String dimensionID = getPageCache().get(dimensionKey);
        // Builds a flat tree of this dimension's custom properties under a root node. It focuses
        // the first one and records its id under definedpropertyKey, which is safe because the
        // list is known to be non-empty here.
        DynamicObjectCollection dcs = getproperty(dimensionID);
        if (dcs != null && dcs.size() > 0) {
            TreeView tree = (TreeView) this.getView().getControl("treeviewap");
            TreeNode root = new TreeNode();
            root.setId("root");
            for (DynamicObject task : dcs) {
                TreeNode definedpropertyNode = new TreeNode();
                definedpropertyNode.setId(task.getString("id"));
                definedpropertyNode.setText((String) task.get("name"));
                definedpropertyNode.setData(task);
                root.addChild(definedpropertyNode);
            }
            tree.addNode(root);
            tree.expand("root");
            tree.focusNode(root.getChildren().get(0));
            getPageCache().put(definedpropertyKey, root.getChildren().get(0).getId());

            Label label = (Label) this.getControl("labelap");
            label.setText("");
            //查看是否有保存的字段页面元素，同步刷新标签
            if (getPageCache().get("rowidList") != null) {
                // rowidList is a JSON list of maps with text and rowid keys. Only the text values
                // are joined here, each followed by a semicolon, giving for example "A;B;".
                List<Map<String, String>> rowidList = SerializationUtils.fromJsonString(getPageCache().get("rowidList"), List.class);
                if (rowidList != null) {
                    StringBuilder sb = new StringBuilder();
                    for (Map<String, String> maplist : rowidList) {
                        sb.append(maplist.get("text")).append(';');
                    }
                    label.setText(sb.toString());
                }
            }
        } else {
            // With no custom properties the tree stays empty and the label asks the user to
            // maintain properties first.
            Label label = (Label) this.getControl("labelap");
            label.setText(ResManager
                    .loadKDString("当前维度不存在任何自定义属性，请先维护自定义属性", "DimensionMemberBaseEdit_0", "fi-bcm-formplugin"));
        }
    }

    private void setMemberPers() {
        // 获取模型id
        long modelid = Long.parseLong((String) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        // 获取维度id
        long dimensionId = Long.parseLong((String) getView().getFormShowParameter().getCustomParam("dimensionID"));
        // Reads every bcm_memberperm row of this model and dimension and keeps those whose range
        // covers the current member. It then lists them in the entry and locks each row whose
        // range differs from RangeEnum.VALUE_10.
        Object number = getModel().getDataEntity().get("number");
        String fields = "range,member,id"; // 要查询的字段
        List<Object> permissionIdList = new ArrayList<>();

        QFilter modelFilter = new QFilter("model", "=", modelid);
        QFilter dimensionFilter = new QFilter("dimension.id", "=", dimensionId);
        DynamicObjectCollection dynamicObjectCollection =
                QueryServiceHelper.query("bcm_memberperm", fields, new QFilter[]{modelFilter, dimensionFilter});
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            //遍历范围
            List<Object> allIds = new ArrayList<>();
            // Each permission row names an anchor member and a range code. MembRangeItem expands
            // the two into the ids of all members covered, which are collected in allIds.
            Long dataMemberid = dynamicObject.getLong("member");
            Long permissionId = dynamicObject.getLong("id");
            Object rangeValue = dynamicObject.get("range");
            // 按权限范围取出涵盖的成员
            if (dataMemberid != null) {
                new MembRangeItem("bcm_structofextend", dataMemberid, String.valueOf(number),
                        RangeEnum.getRangeByVal(Integer.parseInt(rangeValue.toString())), false, Long.valueOf(modelid))
                        .matchItems(v -> allIds.add(v.id));
            }
            Object currentmemberId;
            // A shared member is matched through the member it copies, so it shows the permissions
            // that cover its source.
            if (StorageTypeEnum.SHARE.index.equals(getModel().getDataEntity().getString("storagetype"))) {
                currentmemberId = getModel().getDataEntity().getLong("copyfrom.id");
            } else {
                currentmemberId = Long.parseLong((String) getView().getFormShowParameter().getCustomParam("id"));
            }
            if (allIds.contains(currentmemberId)) {
                permissionIdList.add(permissionId);
            }
        }
        // A second query reloads only the matched rows, with the fields the entry displays.
        String selectFields = "usertype,users,username,range,permission";
        QFilter filter = new QFilter("id", "in", permissionIdList);
        DynamicObjectCollection permDoc = QueryServiceHelper.query("bcm_memberperm", selectFields, new QFilter[]{filter});
        List<Integer> rowList = new ArrayList<>();
        for (DynamicObject dd : permDoc) {
            // createNewEntryRow returns the index of the new row, which the following setValue
            // calls use.
            int rowIndex = getModel().createNewEntryRow("disentry");
            getModel().setValue("type", dd.getString("usertype"), rowIndex);
            getModel().setValue("users", dd.getString("users"), rowIndex);
            getModel().setValue("range", dd.getString("range"), rowIndex);
            getModel().setValue("permission", dd.getString("permission"), rowIndex);
            if (RangeEnum.VALUE_10.getValue() != dd.getInt("range")) {
                rowList.add(rowIndex);
            }
        }

        Label permtip = (Label) this.getControl("permtip");
        // The tip is set only when this layout contains the permtip label, while row locking and
        // grey background apply whenever a row was collected.
        if (!rowList.isEmpty()) {
            if (permtip != null) {
                permtip.setText(ResManager.loadKDString("只有权限范围是仅自己的权限可以被修改", "DimensionMemberBaseEdit_21", "fi-bcm-formplugin"));
            }
            // 锁定权限范围不是仅自己的行，设置背景色
            EntryGrid eg = this.getControl("disentry");
            int[] array = rowList.stream().mapToInt(Integer::valueOf).toArray();
            eg.setRowLock(true, array);
            eg.setRowBackcolor("#F1F1F1", array);
        }
    }

    /**
     * 展示新界面
     *
     * @param key
     */
    private void openNewPage(String key) {
        // Copies every property of the current data entity into a map and passes it to the new
        // page Base64-serialized as the map parameter. It then opens the same form in add mode in
        // a main tab and closes this page.
        DataEntityPropertyCollection procol = getModel().getDataEntityType().getProperties();
        DynamicObject dot = getModel().getDataEntity();
        Map<String, Object> teMap = new HashMap<String, Object>(procol.size());
        for (int i = 0; i < procol.size(); i++) {
            teMap.put(procol.get(i).getName(), dot.get(procol.get(i).getName()));
        }
        String dimensionid = (String) getView().getFormShowParameter().getCustomParam("dimensionID");
        String selectFields = "name,number,model";
        QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionid));
        QFilter[] filters = {fdimenId};
        // When the dimension id matches no bcm_dimension_ext row, nothing opens and this page
        // stays.
        DynamicObject dcs = QueryServiceHelper.queryOne("bcm_dimension_ext", selectFields, filters);
        if (dcs != null) {
            String dimensionName = dcs.getString("name");
            String entityId = "bcm_structofextend";
            String modelId = dcs.getString("model");
            // The current member is found by number within its model and dimension. The id is
            // empty when that number has not been saved yet.
            QFilter numberQf = new QFilter("number", "=", getModel().getValue("number"));
            QFilter modelQf = new QFilter("model", "=", LongUtil.toLong(modelId));
            QFilter qFilterDimId = new QFilter("dimension", "=", LongUtil.toLong(dimensionid));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityId, "id", new QFilter[]{modelQf, qFilterDimId, numberQf});
            String id = dynamicObject != null ? dynamicObject.getString("id") : "";
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId(entityId);
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCustomParam("id", id);
            showParameter.setCustomParam("dimensionName", dimensionName);
            showParameter.setCustomParam("entityId", entityId);
            showParameter.setCustomParam("nodeId", getView().getFormShowParameter().getCustomParam("nodeId"));
            showParameter.setCustomParam("KEY_MODEL_ID", modelId);
            showParameter.setCustomParam("actionName", key);
            showParameter.setCustomParam("dimensionID", dimensionid);
            showParameter.setCustomParam("lastNumber", getPageCache().get("lastNumber"));
            showParameter.setCustomParam("map", SerializationUtils.serializeToBase64(teMap));
            showParameter.setCustomParam(ISEXTDIM, Boolean.TRUE.toString());
            showParameter.setCustomParam("parent", getView().getFormShowParameter().getCustomParam("parent"));
            //查询出当前状态的值
            selectFields = "level,number,issysmember,grouptype,parent.grouptype";
            fdimenId = new QFilter("id", "=", LongUtil.toLong(id));
            filters = new QFilter[]{fdimenId};
            // The new page gets its level and group type from the current member: a level 2 member
            // passes its own group type, a level 3 member passes its parent's.
            dcs = QueryServiceHelper.queryOne(entityId, selectFields, filters);
            if (dcs != null) {
                int level = dcs.getInt("level");
                if (2 == level) {
                    showParameter.setCustomParam("grouptype", dcs.getString("grouptype"));
                    showParameter.setCaption(ResManager.loadKDString("拓展维业务分组成员", "ExtDimEditPlugin_16", "fi-bcm-formplugin"));
                } else if (3 == level) {
                    showParameter.setCustomParam("grouptype", dcs.getString("parent.grouptype"));
                    showParameter.setCaption(ResManager.loadKDString("拓展维字段成员", "ExtDimEditPlugin_17", "fi-bcm-formplugin"));
                }
                showParameter.setCustomParam("level", String.valueOf(level));
            }
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.getOpenStyle().setTargetKey("_submaintab_");
            // The new tab opens before this page closes, so the serialized snapshot already sits
            // in its parameters.
            getView().showForm(showParameter);
            getView().close();
        }
    }

    /**
     * 设置成员映射值对应值
     *
     * @param value
     */
    private void setValueItem(long value) {
        // 拓展维属性赋值
        if (value != 0) {
            // Maps a stored enum item id back to its combo index by scanning the cached map. With
            // {"1"→101, "2"→205}, the id 205 selects "2". A value of 0 means no enum item and
            // leaves the combo disabled.
            initEnumValueCtrl();
            getValueItemIdMap();
            for (Map.Entry<String, Long> entry : indexToIds.entrySet()) {
                if (value == entry.getValue()) {
                    getModel().setValue("value", entry.getKey());
                }
            }
        } else {
            getView().setEnable(Boolean.FALSE, new String[]{"value"});
        }
    }

    /**
     * 初始化拓展属性成员枚举选择器
     */
    private void initEnumValueCtrl() {
        getView().setEnable(Boolean.TRUE, new String[]{"value"});
        getView().setVisible(Boolean.TRUE, new String[]{"value"});
        String dimensionId = (String) getView().getFormShowParameter().getCustomParam("dimensionID");
        QFilter filter = new QFilter("dimension", "=", LongUtil.toLong(dimensionId));
        QFilter[] filters = {filter};
        // Numbers entries "1".."n" in query order, the same as propertyChanged, and makes the
        // combo mandatory. The map is cached even when it is empty, replacing any older one.
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_enumitem", "id,name", filters);
        Map<String, Long> indexToIds = new HashMap<String, Long>();// 下拉序号到枚举 id 的映射
        if (dcs != null && dcs.size() > 0) {
            int i = 1;
            ComboEdit comboEdit = (ComboEdit) this.getControl("value");
            comboEdit.setMustInput(true);
            List<ComboItem> items = new ArrayList<ComboItem>();
            for (DynamicObject dy : dcs) {
                String name = dy.get("name").toString();
                items.add(new ComboItem(new LocaleString(name), String.valueOf(i)));
                indexToIds.put(String.valueOf(i), dy.getLong("id"));
                i++;
            }
            comboEdit.setComboItems(items);
        }
        getPageCache().put(INDEXTOIDS, ObjectSerialUtil.toByteSerialized(indexToIds));
    }

    /**
     * 保存新增成员
     */
    private DynamicObject saveNewMemberData() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String modelId = (String) formShowParameter.getCustomParam("KEY_MODEL_ID");
        // Full validation, including code format and uniqueness. A message ends the insert with
        // null before anything is written.
        String message = checkMember(modelId, true);
        if (StringUtils.isNotEmpty(message)) {
            getView().showTipNotification(message);
            return null;
        }
        int level = Integer.parseInt((String) formShowParameter.getCustomParam("level"));
        DynamicObject extDimMemb = BusinessDataServiceHelper.newDynamicObject("bcm_structofextend");
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new java.util.Date();
        extDimMemb.set("name", getModel().getValue("name"));
        extDimMemb.set("number", getModel().getValue("number"));
        // The long number is the parent's long number plus "!" and this code, so parent EXT!G1 and
        // code F01 give EXT!G1!F01. If the parent can't be loaded, setLongNumber throws.
        setLongNumber((Long) formShowParameter.getCustomParam("parent"), extDimMemb, (String) getModel().getValue("number"));
        extDimMemb.set("level", level);
        extDimMemb.set("simplename", getModel().getValue("simplename"));
        extDimMemb.set("parent", formShowParameter.getCustomParam("parent"));
        extDimMemb.set("description", getModel().getValue("description"));
        extDimMemb.set("model", Long.valueOf(modelId));
        extDimMemb.set("issysmember", 0);
        // The form value is a basedata object, so its id is stored, or 0 when no enum item is
        // chosen.
        Object enumitem = getModel().getValue("enumitem");
        if (enumitem != null && !"".equals(enumitem)) {
            extDimMemb.set("enumitem", ((DynamicObject) enumitem).getLong("id"));
        } else {
            extDimMemb.set("enumitem", 0L);
        }
        extDimMemb.set("dimension", Long.parseLong((String) getView().getFormShowParameter().getCustomParam("dimensionID")));
        extDimMemb.set("creator", currUserId);
        extDimMemb.set("createtime", date);
        extDimMemb.set("modifier", currUserId);
        extDimMemb.set("modifytime", date);
        extDimMemb.set("status", "C");
        extDimMemb.set("enable", "1");
        extDimMemb.set("isleaf", "1");
        setSeqValue(extDimMemb);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bcm_structofextend");
        //加载父节点，用于更新其叶子状态
        DynamicObject dynamicObject = BusinessDataReader.loadSingle(extDimMemb.getString("parent"), dataEntityType);
        Object grouptype = null;
        // When the page was opened from add-level, openNewPage passed the group type as a
        // parameter. Otherwise it comes from the form.
        if ("baritemaddlevel".equals(formShowParameter.getCustomParam("actionName"))) {
            grouptype = formShowParameter.getCustomParam("grouptype");
        } else {
            grouptype = getModel().getValue("grouptype");
        }
        // Level 2 stores the group type and merge flags with label storage. Level 3 stores
        // exchange and rate with storage type and marks the parent as non-leaf; that parent save
        // runs here, before the transaction below.
        if (level == 2) {
            extDimMemb.set("grouptype", grouptype);
            extDimMemb.set("storagetype", StorageTypeEnum.LABEL.getOIndex());
            extDimMemb.set("isparticipmerge", getModel().getValue("isparticipmerge"));
            extDimMemb.set("isaccountoffset", getModel().getValue("isaccountoffset"));
        } else if (level == 3) {
            extDimMemb.set("storagetype", StorageTypeEnum.STORAGE.getOIndex());
            extDimMemb.set("exchange", getModel().getValue("exchange"));
            extDimMemb.set("entryrate", getModel().getValue("entryrate"));
            changeIsLeafStatus(dynamicObject);
        }

        // For the capacity check, enum type "6" is replaced by its enum item's data type, so an
        // enum over numbers uses a numeric column. The row itself still stores the form's value.
        String datatype = (String) getModel().getValue(DATATYPE);
        if ("6".equals(datatype)) {
            QFilter qFilter = new QFilter("id", "=", extDimMemb.get("enumitem"));
            datatype = QueryServiceHelper.queryOne("bcm_enumitem", DATATYPE, new QFilter[]{qFilter}).getString(DATATYPE);
        }
        boolean flag = false;
        if (level == 3) {
            // 分组类型不为 3 时才检查字段上限和预映射字段
            if (!"3".equals(grouptype)) {
                // The limits come from the parent's group type: p1 numeric, p2 text, p3 date. The
                // zero arguments are replaced by the returned tuple.
                Integer numMax = 0;
                Integer textMax = 0;
                Integer dateMax = 0;
                Tuple<Integer, Integer, Integer> tuple = ExtDimensionHelper.getTypeDataByGroupType(numMax, textMax, dateMax, dynamicObject.getString("grouptype"));
                numMax = tuple.p1;
                textMax = tuple.p2;
                dateMax = tuple.p3;

                // Dispatches on the resolved type to the matching family. A type in none of the
                // families leaves flag false, so the insert stops with the limit message.
                if (datatype.equals(DataTypeEnum.TXT.getOIndex())) {
                    flag = extDimDataCheck(ExtDataServiceHelper.getSQLFieldArray(textPrefix, textMax), extDimMemb,
                            EXTFIELD_TEXT, textMax);
                } else if (datatype.equals(DataTypeEnum.CURRENCY.getOIndex()) || datatype.equals(DataTypeEnum.UNCURRENCY.getOIndex())
                        || datatype.equals(DataTypeEnum.PROPORTION.getOIndex()) || datatype.equals(DataTypeEnum.DEFAULT.getOIndex())) {
                    flag = extDimDataCheck(ExtDataServiceHelper.getSQLFieldArray(numPrefix, numMax), extDimMemb,
                            EXTFIELD_NUM, numMax);
                } else if (datatype.equals(DataTypeEnum.DATETP.getOIndex())) {
                    flag = extDimDataCheck(ExtDataServiceHelper.getSQLFieldArray(datePrefix, dateMax), extDimMemb,
                            EXTFIELD_DATE, dateMax);
                }
                if (!flag) {
                    getView().showTipNotification(
                            ResManager.loadKDString("该数据类型字段成员已达到上限", "ExtDimEditPlugin_9", "fi-bcm-formplugin"));
                    return null;
                }
                // 检查预映射字段是否真实存在
                if (!ExtDimensionHelper.checkIsExistOfField(extDimMemb.getString("fieldmapped"), dynamicObject.getString("grouptype"))) {
                    // The column checked here is the one extDimDataCheck has just written into
                    // fieldmapped.
                    getView().showTipNotification(
                            ResManager.loadKDString("预映射字段在对应数据表中不存在。", "ExtDimEditPlugin_205", "fi-bcm-formplugin"));
                    return null;
                }
            } else {
                // Members whose group type is "3" take no column, so fieldmapped is blank and no
                // limit applies.
                extDimMemb.set("fieldmapped", "");
            }
            extDimMemb.set("datatype", getModel().getValue(DATATYPE));
        } else if (level == 2) {
            extDimMemb.set("datatype", getModel().getValue(DATATYPE));
        }
        //同一事务对所做更新进行回滚
        try (TXHandle tx = TX.required()) {
            try {
                // The companion row is saved first so its id can go into member before the tree
                // row is saved. Any exception in this block marks the whole transaction for
                // rollback and is rethrown as KDBizException.
                DynamicObject[] dynamicObjects = saveInExtDimMemb();
                extDimMemb.set("member", Long.valueOf(dynamicObjects[0].getLong("id")));
                // 保存维度属性枚举值
                addValueOfCustomProperty();
                // 其他页面元素正常保存
                for (int i = 1; i < 11; i++) {
                    // Custom-property values dpropertyid1 to dpropertyid10, just put into the
                    // model by addValueOfCustomProperty, are copied onto the new row.
                    extDimMemb.set("dpropertyid" + i, getModel().getValue("dpropertyid" + i));
                }
                DynamicObject[] results = SaveServiceHelper.save(new DynamicObject[]{extDimMemb});

                //分组类型为 2 的二级成员，同时生成预置共享成员
                if ("2".equals(extDimMemb.getString("grouptype")) && level == 2) {
                    // Runs only for a new level 2 group of type 2, inside the same transaction, so
                    // the shared preset members roll back with the group.
                    savePreSharedMembers(extDimMemb);
                }
                // Marking the form clean keeps add-level from asking whether to leave unsaved
                // changes.
                getModel().setDataChanged(false);
                // 保存成员的权限范围配置
                saveMemberPermData(extDimMemb);
                // Add-level becomes usable now that the member exists; afterCreateNewData disabled
                // it for new members.
                getView().setEnable(true, new String[]{"baritemaddlevel"});
                getView().showSuccessNotification(
                        ResManager.loadKDString("保存成功", "ExtDimEditPlugin_11", "fi-bcm-formplugin"));

                // Returns the saved tree row, whose id itemClick caches under newID.
                return results[0];
            } catch (Exception e) {
                LOG.error("ext_preset_dim_save, error:" + e.getMessage(), e);
                tx.markRollback();
                throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode("Failed to save data: " + e.getMessage()));
            }
        }
    }

    /**
     * 为预置成员在当前分组下新建共享成员并保存
     *
     * @param extDimMemb
     */
    private void savePreSharedMembers(DynamicObject extDimMemb) {
        // Loads the model's storage members INTR_000 and INTR_001, ordered by number. For each one
        // it creates a new companion row and a shared tree row under the new group that points
        // back to it through copyfrom. If no preset members exist, nothing is created.
        QFilter qf = new QFilter("model", "=", extDimMemb.getLong("model"));
        qf.and("number", "in", Arrays.asList("INTR_000", "INTR_001"));
        qf.and("storagetype", "=", StorageTypeEnum.STORAGE.getOIndex());

        String selectedFields = "id,number,longnumber,name,parent,copyfrom,storagetype,level,simplename,description,model,"
                + "storagetype,fieldmapped,issysmember,enumitem,dimension,exchange,entryrate,datatype,creator,createtime,"
                + "modifier,modifytime,status,enable,isleaf,dseq";
        DynamicObject[] storageMems = BusinessDataServiceHelper.load("bcm_structofextend", selectedFields,
                qf.toArray(), "number");
        if (storageMems.length == 0) {
            return;
        }
        // Both arrays have two slots, one per preset code, filled by the loop index.
        DynamicObject[] dys = new DynamicObject[2];
        DynamicObject[] dyTrees = new DynamicObject[2];
        for (int i = 0; i < storageMems.length; i++) {
            // 保存扩展维预置实体成员
            long currUserId = RequestContext.get().getCurrUserId();
            java.util.Date date = new java.util.Date();
            DynamicObject storageMem = storageMems[i];
            DynamicObject shareMem = BusinessDataServiceHelper.newDynamicObject("bcm_membofextend");
            shareMem.set("id", GlobalIdUtil.genGlobalLongId());
            shareMem.set("name", storageMem.get("name"));
            shareMem.set("number", storageMem.getString("number"));
            shareMem.set("simplename", storageMem.get("simplename"));
            shareMem.set("dimension", storageMem.get("dimension"));
            shareMem.set("model", storageMem.get("model"));
            shareMem.set("model", storageMem.get("model"));
            shareMem.set("creator", currUserId);
            shareMem.set("createtime", date);
            shareMem.set("modifier", currUserId);
            shareMem.set("modifytime", date);
            shareMem.set("status", "C");
            shareMem.set("enable", "1");
            dys[i] = shareMem;

            // 保存扩展维预置共享成员
            DynamicObject shareMemTree = BusinessDataServiceHelper.newDynamicObject("bcm_structofextend");
            shareMemTree.set("id", GlobalIdUtil.genGlobalLongId());
            shareMemTree.set("number", storageMem.getString("number"));
            shareMemTree.set("name", storageMem.get("name"));
            // The long number is the group's long number plus "!" and the preset code, and the
            // group becomes the parent.
            shareMemTree.set("longnumber", extDimMemb.getString("longnumber") + '!' + storageMem.getString("number"));
            shareMemTree.set("parent", extDimMemb.getLong("id"));

            shareMemTree.set("copyfrom", storageMem.getLong("id"));
            shareMemTree.set("storagetype", StorageTypeEnum.SHARE.getOIndex());
            shareMemTree.set("level", storageMem.get("level"));
            shareMemTree.set("simplename", storageMem.get("simplename"));
            shareMemTree.set("description", storageMem.get("description"));
            // On a loaded row, model is a reference object, so its id is stored.
            shareMemTree.set("model", ((DynamicObject) storageMem.get("model")).getLong("id"));
            shareMemTree.set("enumitem", storageMem.get("enumitem"));
            shareMemTree.set("dimension", storageMem.get("dimension"));
            shareMemTree.set("exchange", storageMem.get("exchange"));
            shareMemTree.set("entryrate", storageMem.get("entryrate"));
            shareMemTree.set(DATATYPE, storageMem.get(DATATYPE));
            // Shared rows take text columns by position: the first member loaded gets textext1 and
            // the second gets textext2.
            shareMemTree.set("fieldmapped", textPrefix + (i + 1));
            setSeqValue(shareMemTree);

            shareMemTree.set("issysmember", "0");
            shareMemTree.set("creator", currUserId);
            shareMemTree.set("createtime", date);
            shareMemTree.set("modifier", currUserId);
            shareMemTree.set("modifytime", date);
            shareMemTree.set("status", "C");
            shareMemTree.set("enable", "1");
            shareMemTree.set("isleaf", "1");
            dyTrees[i] = shareMemTree;
        }
        // Companion rows are saved first. Each tree row is then linked to the saved one with the
        // same number and saved as well.
        DynamicObject[] dyMems = SaveServiceHelper.save(dys);
        for (DynamicObject dyMem : dyMems) {
            for (DynamicObject dyTree : dyTrees) {
                if (dyMem.getString("number").equals(dyTree.getString("number"))) {
                    dyTree.set("member", Long.valueOf(dyMem.getLong("id")));
                }
            }
        }
        SaveServiceHelper.save(dyTrees);
    }

    /**
     * 保存数据
     */
    @SuppressWarnings("unchecked")
    private void saveEditMemberData() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long modelId = Long.parseLong((String) formShowParameter.getCustomParam("KEY_MODEL_ID"));
        Long id = Long.parseLong((String) formShowParameter.getCustomParam("id"));
        // 校验名称，不通过则无法保存
        String message = checkMember(String.valueOf(modelId), false);
        if (StringUtils.isNotEmpty(message)) {
            getView().showTipNotification(message);
            return;
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bcm_structofextend");
        DynamicObject load = BusinessDataServiceHelper.loadSingle(id, dataEntityType);
        DynamicObject[] allMemTrees = null;
        // 如果是三级成员，则查询出其共享数据进行一并更新
        if ("3".equals(load.getString("level"))) {
            // For a level 3 member, every row whose copyfrom is this id is a shared copy and gets
            // the same updates. The edited member sits at index 0, so two copies give an array of
            // three.
            DynamicObjectCollection shareMems = QueryServiceHelper.query("bcm_structofextend", "id",
                    new QFilter[]{new QFilter("copyfrom", "=", id)});
            Set<Long> copyIds = shareMems.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
            DynamicObject[] copyMems = BusinessDataServiceHelper.load(copyIds.toArray(), dataEntityType);
            allMemTrees = new DynamicObject[copyMems.length + 1];
            copyArrays(copyMems, allMemTrees);
            allMemTrees[0] = load;
        } else {
            // 如果二级成员，则直接更新一条数据
            allMemTrees = new DynamicObject[]{load};
        }

        //查询父成员的分组类型
        DynamicObject parent = BusinessDataReader.loadSingle(load.getLong("parent.id"), dataEntityType);

        // Level comes from the show parameters and decides which level-specific fields are written
        // to every row.
        String level = (String) formShowParameter.getCustomParam("level");
        // 数据类型方面的保存
        String datatype = (String) getModel().getValue(DATATYPE);

        String modelShowNumber = MemberReader.findModelSNumberById(modelId);
        long currUserId = RequestContext.get().getCurrUserId();
        java.util.Date date = new java.util.Date();
        // The enum id is kept only when the form type is "6". Any other type stores 0, which
        // clears the link.
        Object enumitem = getModel().getValue("enumitem");
        Long enumitemId = 0L;
        if (enumitem != null && !"".equals(enumitem) && "6".equals(datatype)) {
            enumitemId = ((DynamicObject) enumitem).getLong("id");
        }
        for (DynamicObject memTree : allMemTrees) {
            memTree.set("name", getModel().getValue("name"));
            memTree.set("simplename", getModel().getValue("simplename"));
            memTree.set("description", getModel().getValue("description"));
            if ("2".equals(level)) {
                memTree.set("isparticipmerge", getModel().getValue("isparticipmerge"));
                memTree.set("isaccountoffset", getModel().getValue("isaccountoffset"));
            } else if ("3".equals(level)) {
                memTree.set("exchange", getModel().getValue("exchange"));
                memTree.set("entryrate", getModel().getValue("entryrate"));
            }
            // The group type is the edited member's parent's, and it is used for each shared copy
            // too.
            String grouptype = parent.getString("grouptype");

            // 数据类型有变动时
            if (!datatype.equals(memTree.getString(DATATYPE)) || (("6".equals(datatype)
                    &&"6".equals(memTree.getString(DATATYPE))) && enumitem!=null &&
                    !((DynamicObject) enumitem).getString(DATATYPE).equals(memTree.getString("enumitem.datatype")))) {
                // The type counts as changed when the code differs, or when both are enum ("6")
                // and the chosen item's type differs from the stored one. Group types 1 and 2 look
                // for ext data of this member id, and group type 3 looks by number. A hit returns
                // before the save, so no row is written.
                if (Arrays.asList("1", "2").contains(grouptype)) {
                    if (ExtDataServiceHelper.isExistDataOfExt(modelShowNumber,
                            Collections.singletonList(Long.valueOf((String) formShowParameter.getCustomParam("id"))),
                            parent)) {
                        getView().showTipNotification(
                                ResManager.loadKDString("该字段成员或其共享成员已有数据，不能修改数据类型。", "ExtDimEditPlugin_72", "fi-bcm-formplugin"));
                        return;
                    }
                } else if ("3".equals(grouptype)) {
                    if (ExtDataServiceHelper.isExistDataOfInvestExtMem(modelShowNumber, "",
                            Collections.singletonList(load.getString("number")))) {
                        getView().showTipNotification(
                                ResManager.loadKDString("该字段成员或其共享成员已有数据，不能修改数据类型。", "ExtDimEditPlugin_72", "fi-bcm-formplugin"));
                        return;
                    }
                }
                // 成员更新，可能会存在数据类型的更改
                if (!updateDatetypeOrEnum(memTree, datatype, level, enumitemId)) {
                    // A failed column reassignment also returns before the save, leaving the
                    // member and every copy unchanged.
                    return;
                }
            }
            // The enum link, modifier and time are written whether or not the type changed.
            memTree.set("enumitem", enumitemId);
            memTree.set("modifier", currUserId);
            memTree.set("modifytime", date);
            // 维度属性枚举值更新
            addValueOfCustomProperty();
            // 其他页面元素正常保存
            for (int i = 1; i < 11; i++) {
                // Custom-property values are copied onto the member and onto each shared copy.
                memTree.set("dpropertyid" + i, getModel().getValue("dpropertyid" + i));
            }
        }
        // One save covers the member and all its shared copies, after which the cache-clear
        // message is published.
        SaveServiceHelper.save(allMemTrees);
        getModel().setDataChanged(false);
        getView().showSuccessNotification(ResManager.loadKDString("保存成功", "ExtDimEditPlugin_11", "fi-bcm-formplugin"));
        // 更新缓存
        MQMessagePublisherServiceHelper.publishClearDimMemberCache(MemberReader.findModelNumberById(modelId), "bcm_structofextend");
    }

    /**
     * 数组处理
     *
     * @param copyMems
     * @param allMemTrees
     */
    private void copyArrays(DynamicObject[] copyMems, DynamicObject[] allMemTrees) {
        // Shifts the copies up by one, leaving slot 0 for the edited member.
        for (int i = 0; i < copyMems.length; i++) {
            allMemTrees[i + 1] = copyMems[i];
        }
    }

    /**
     * 更新数据类型或枚举
     *
     * @param load
     * @param datatype
     * @param level
     * @param enumitemId
     */
    private boolean updateDatetypeOrEnum(DynamicObject load, String datatype, String level, Long enumitemId) {
        // Enum type "6" is resolved to its item's type before checking. Only level 3 rows change
        // here; level 2 returns true untouched. A row under a group type other than 3 whose type
        // moves to another family gets a new column from extDimDataCheck, and a shared copy is
        // checked against its own parent group.
        if ("6".equals(datatype)) {
            QFilter qFilter = new QFilter("id", "=", enumitemId);
            datatype = QueryServiceHelper.queryOne("bcm_enumitem", DATATYPE, new QFilter[]{qFilter}).getString(DATATYPE);
        }
        boolean flag = false;
        if ("3".equals(level)) {
            // The group type is read from this row's own parent, which differs between the member
            // and its shared copies.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_structofextend", "grouptype", new QFilter("id", "=", load.getLong("parent.id")).toArray());
            String grouptype = dynamicObject.getString("grouptype");

            Integer numMax = 0;
            Integer textMax = 0;
            Integer dateMax = 0;
            Tuple<Integer, Integer, Integer> tuple = ExtDimensionHelper.getTypeDataByGroupType(numMax, textMax, dateMax, grouptype);
            numMax = tuple.p1;
            textMax = tuple.p2;
            dateMax = tuple.p3;

            // A change within the same family, or a group type of "3", keeps the current column
            // and only writes the new type in the else branch.
            if (!"3".equals(grouptype) && judgeIsChangeType(load, datatype)) {
                if (datatype.equals(DataTypeEnum.TXT.getOIndex())) {
                    flag = extDimDataCheck(ExtDataServiceHelper.getSQLFieldArray(textPrefix, textMax), load,
                            EXTFIELD_TEXT, textMax);
                } else if (datatype.equals(DataTypeEnum.CURRENCY.getOIndex()) || datatype.equals(DataTypeEnum.UNCURRENCY.getOIndex())
                        || datatype.equals(DataTypeEnum.PROPORTION.getOIndex()) || datatype.equals(DataTypeEnum.DEFAULT.getOIndex())) {
                    flag = extDimDataCheck(ExtDataServiceHelper.getSQLFieldArray(numPrefix, numMax), load,
                            EXTFIELD_NUM, numMax);
                } else if (datatype.equals(DataTypeEnum.DATETP.getOIndex())) {
                    flag = extDimDataCheck(ExtDataServiceHelper.getSQLFieldArray(datePrefix, dateMax), load,
                            EXTFIELD_DATE, dateMax);
                }
                if (!flag) {
                    getView().showTipNotification(
                            ResManager.loadKDString("当前业务分组或共享成员的业务分组中，该数据类型字段成员已达到上限", "ExtDimEditPlugin_207", "fi-bcm-formplugin"));
                    return false;
                }
                // 检查预映射字段是否真实存在
                if (!ExtDimensionHelper.checkIsExistOfField(load.getString("fieldmapped"), dynamicObject.getString("grouptype"))) {
                    getView().showTipNotification(
                            ResManager.loadKDString("预映射字段在对应数据表中不存在。", "ExtDimEditPlugin_205", "fi-bcm-formplugin"));
                    return false;
                }
                // The stored type is the form value, so an enum member keeps "6" while its column
                // was picked for the enum item's type.
                load.set(DATATYPE, getModel().getValue(DATATYPE));
                return true;
            } else {
                load.set(DATATYPE, getModel().getValue(DATATYPE));
                return true;
            }

        }
        return true;
    }


    /**
     * 判断数据类型是否已更改
     *
     * @return
     */
    private boolean judgeIsChangeType(DynamicObject load, String datatype) {
        // 三个集合，文本型，数字型，日期型
        List<String> textList = Collections.singletonList("3");
        // Reports whether the type moves across families: text {"3"}, numeric {"0","1","2","5"},
        // date {"4"}. "1" to "2" stays numeric and returns false, while "1" to "3" returns true,
        // as does any code outside all three sets.
        List<String> numList = Arrays.asList("0", "1", "2", "5");
        List<String> dateList = Collections.singletonList("4");
        String dt = load.getString("datatype");
        // An enum-typed row is judged by its current enum item's data type rather than by "6".
        if ("6".equals(dt)) {
            QFilter qFilter = new QFilter("id", "=", ((DynamicObject) load.get("enumitem")).getLong("id"));
            dt = QueryServiceHelper.queryOne("bcm_enumitem", DATATYPE, new QFilter[]{qFilter}).getString(DATATYPE);
        }
        boolean result;
        if ((textList.contains(dt) && textList.contains(datatype))) {
            result = false;
        } else if ((numList.contains(dt) && numList.contains(datatype))) {
            result = false;
        } else if ((dateList.contains(dt) && dateList.contains(datatype))) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }


    /**
     * 保存成员权限范围配置
     *
     * @param dyTree
     */
    private void saveMemberPermData(DynamicObject dyTree) {
        // Existing records for the member are deleted first, so afterwards the saved set matches
        // the entry rows. An empty entry leaves the member with no records.
        DynamicObjectCollection entryDoc = (DynamicObjectCollection) getModel().getValue("disentry");
        //保存权限数据前，先清除遗留数据
        QFilter filter = new QFilter("member", "=", dyTree.getPkValue());
        DeleteServiceHelper.delete("bcm_memberperm", new QFilter[]{filter});
        if (entryDoc.size() == 0) {
            return;
        }
        // One record a row, as setMemberPers reads them back for this member.
        List<DynamicObject> perms = new ArrayList<>(entryDoc.size());
        for (DynamicObject row : entryDoc) {
            // The row's type is used as the entity name for looking up the display name. When no
            // row matches, username is stored as null.
            DynamicObject user = QueryServiceHelper.queryOne(row.getString("type"), "name", new QFilter[]{new QFilter("id", "=", LongUtil.toLong(row.get("users")))});
            DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("bcm_memberperm");
            perm.set("usertype", row.getString("type"));
            perm.set("users", LongUtil.toLong(row.get("users")));
            perm.set("username", user == null ? null : user.getString("name"));
            // Model, dimension, member id and name come from the saved tree row. Range and
            // permission are copied from the entry row as they are.
            perm.set("model", dyTree.get("model"));
            perm.set("dimension", dyTree.get("dimension"));
            perm.set("membertype", "bcm_structofextend");
            perm.set("member", dyTree.getPkValue());
            perm.set("membername", dyTree.getString("name"));
            perm.set("iscustomprop", 0);
            perm.set("range", row.get("range"));
            perm.set("permission", row.get("permission"));
            perms.add(perm);
        }
        SaveServiceHelper.save(perms.toArray(new DynamicObject[0]));
    }


    /**
     * Applies the custom-property picks cached under rowidList to the model. Each rowid is
     * "value,field", so "123,dpropertyid2" sets dpropertyid2 to "123". Then every name in ss that
     * was not set this way is cleared to null, because set.add returns true only for names not
     * added in the first loop.
     */
    private void addValueOfCustomProperty() {
        // 遍历rowidList，获取 行标识,字段名值。最后设值
        if (getPageCache().get("rowidList") != null) {
            List<Map<String, String>> rowidList = SerializationUtils.fromJsonString(getPageCache().get("rowidList"), List.class);
            if (rowidList != null) {
                Set<String> set = new HashSet<String>(rowidList.size());
                for (Map<String, String> map : rowidList) {
                    String[] rowid = map.get("rowid").split(",");
                    getModel().setValue(rowid[1], rowid[0]);
                    set.add(rowid[1]);
                }
                for (String s : ss) {
                    boolean notAssigned = set.add(s);
                    if (notAssigned) {
                        getModel().setValue(s, null);
                    }
                }
            }
        }
    }

    /**
     * 更新父节点是否叶子
     *
     * @param dynamicObject
     */
    private void changeIsLeafStatus(DynamicObject dynamicObject) {
        // Only a parent still flagged as a leaf is written, so adding a second field member under
        // it does not save the parent again.
        if (dynamicObject.getBoolean("isleaf")) {
            dynamicObject.set("isleaf", "0");
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }
    }

    /**
     * 设置长编码
     *
     * @param parentId
     * @param extDimMemb
     * @param number
     */
    private void setLongNumber(Long parentId, DynamicObject extDimMemb, String number) {
        // Used only for new members; the parent must already exist because its long number is the
        // prefix.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bcm_structofextend");
        DynamicObject dynamicObject = BusinessDataReader.loadSingle(parentId, dataEntityType);
        if (dynamicObject != null) {
            extDimMemb.set("longnumber", dynamicObject.getString("longnumber") + '!' + number);
            return;
        }
        throw new KDBizException(ResManager.loadKDString("设置长编码出错", "ExtDimEditPlugin_67", "fi-bcm-formplugin"));
    }

    /**
     * 编码只能包含字母/数字/下划线, 仅支持 "[a-zA-Z0-9][a-zA-Z0-9_]*"
     *
     * @param number
     * @return
     */
    private boolean formatYes(String number) {
        // matches() requires the whole code to fit the pattern, not just a leading part.
        Matcher matcher = pattern.matcher(number);
        if (!matcher.matches()) {
            return false;
        }
        // 不可包含".."，不可以"."开头
        if (number.contains("..") || number.startsWith(".")) {
            return false;
        }
        return true;
    }

    /**
     * 检查当前字段成员的预映射字段与数据类型是否匹配，不匹配时重新分配字段并迁移数据。
     */
    private void dataTypeCorrectOfMappingError() {
        // Corrects a field member whose column family no longer fits its data type. Members under
        // group type "3" have no column, so nothing is done for them.
        Long id = (Long) getModel().getValue("id");
        Long pId = (Long) getView().getFormShowParameter().getCustomParam("parent");
        Long modelId = Long.valueOf(getPageCache().get("KEY_MODEL_ID"));
        String modelNumber = MemberReader.findModelSNumberById(modelId);
        QFilter qfGroup = new QFilter("id", "=", pId);
        DynamicObject groupDy = QueryServiceHelper.queryOne("bcm_structofextend", "id, number, grouptype", qfGroup.toArray());
        String grouptype = groupDy.getString("grouptype");
        if ("3".equals(grouptype)) {
            return;
        }

        QFilter qf = new QFilter("id", "=", id);
        DynamicObject extMem = BusinessDataServiceHelper.loadSingle("bcm_structofextend", "id, datatype, fieldmapped, enumitem, parent", qf.toArray());
        String fieldmapped = extMem.getString("fieldmapped");

        // If another member in the same group maps the same column, correction stops with a
        // message instead of moving shared data.
        QFilter qf1 = new QFilter("parent", "=", pId);
        qf1.and("fieldmapped", "=", fieldmapped);
        DynamicObject[] sameMppedMems = BusinessDataServiceHelper.load("bcm_structofextend",
                "id, datatype, fieldmapped, enumitem.datatype, parent", qf1.toArray());
        if (sameMppedMems.length > 1) {
            getView().showTipNotification(ResManager.loadKDString("成员映射重复，无法矫正。", "ExtDimMemberEdit_04", "fi-bcm-formplugin"));
            return;
        }

        // An enum member is judged by its enum item's data type.
        String datatype = extMem.getString("datatype");
        if ("6".equals(datatype)) {
            datatype = extMem.getString("enumitem.datatype");
        }

        // 三个集合，文本型，数字型，日期型
        List<String> textList = Collections.singletonList("3");
        List<String> numList = Arrays.asList("0", "1", "2", "5");
        List<String> dateList = Collections.singletonList("4");

        boolean ifText = textList.contains(datatype);
        boolean ifNum = numList.contains(datatype);
        boolean ifDate = dateList.contains(datatype);

        // For numeric or date types sitting in a text column, judgeAndSetValue first writes a new
        // column into extMem's fieldmapped while the local fieldmapped keeps the old name. Each
        // data row's text value is then converted into the new column and the old one is blanked,
        // and all of it is saved together.
        if ((ifNum || ifDate) && fieldmapped.startsWith(textPrefix)) {
            // 数据字段矫正：数据复制
            String msg = judgeAndSetValue(extMem, grouptype);
            if (StringUtils.isNotEmpty(msg)) {
                this.getView().showErrorNotification(msg);
                return;
            }

            String newFieldMapped = extMem.getString("fieldmapped");
            // 查询现有数据
            DynamicObject[] extDatas = ExtDataServiceHelper.queryDataOfMem(modelNumber, fieldmapped, groupDy, newFieldMapped);
            if (extDatas != null && extDatas.length > 0) {
                // 数据复制
                for (DynamicObject extData : extDatas) {
                    if (ifNum) {
                        // Numeric values are trimmed and parsed as BigDecimal, so " 12.50 "
                        // becomes 12.50. Null or blank text leaves the new column unset.
                        String data = extData.getString(fieldmapped);
                        if (data != null && !data.trim().isEmpty()) {
                            extData.set(newFieldMapped, new BigDecimal(data.trim()));
                        }
                    } else {
                        try {
                            // Date values try three parsers in turn, each after the previous one
                            // throws ParseException. The finally block writes whatever date was
                            // obtained, and an error from the last parser is rethrown as
                            // KDBizException.
                            String dateStr = extData.getString(fieldmapped);
                            if (dateStr != null) {
                                Date date = null;
                                try {
                                    date = DateTimeUtils.parseStrDate(dateStr);
                                } catch (ParseException ex) {
                                    try {
                                        date = DateTimeUtils.parseStrDate2(dateStr);
                                    } catch (ParseException ex2) {
                                        date = DateTimeUtils.parseStrDate3(dateStr);
                                    }
                                } finally {
                                    extData.set(newFieldMapped, date);
                                }
                            }
                        } catch (Exception e) {
                            throw new KDBizException(e, new ErrorCode("", ""), e.getMessage());
                        }
                    }
                    // 清空原字段
                    extData.set(fieldmapped, "");
                }
                // 保存成员、数据
                saveMemAndData(extMem, extDatas);
            } else {
                // 保存成员
                saveMemAndData(extMem, null);
            }
            getView().showSuccessNotification(ResManager.loadKDString("矫正成功。", "ExtDimMemberEdit_01", "fi-bcm-formplugin"));
            return;
        }
        // For text or date types in a numeric column, or text or numeric types in a date column,
        // only a new column is assigned. Existing values are not copied in this branch.
        if ((ifText || ifDate) && fieldmapped.startsWith(numPrefix) ||
                (ifText || ifNum) && fieldmapped.startsWith(datePrefix)) {
            // 字段分配
            String msg = judgeAndSetValue(extMem, grouptype);
            if (StringUtils.isNotEmpty(msg)) {
                this.getView().showErrorNotification(msg);
                return;
            }

            // 保存成员
            saveMemAndData(extMem, null);
            getView().showSuccessNotification(ResManager.loadKDString("矫正成功。", "ExtDimMemberEdit_01", "fi-bcm-formplugin"));
            return;
        }
        // Reached when the column prefix already fits the type family.
        getView().showTipNotification(ResManager.loadKDString("数据类型正确，不需要矫正。", "ExtDimMemberEdit_03", "fi-bcm-formplugin"));
    }

    /**
     * Saves the member and, when given, its data rows in one named transaction, so a failure rolls
     * back both before the error is rethrown. A null extDatas saves only the member.
     */
    private void saveMemAndData(DynamicObject extMem, DynamicObject[] extDatas) {
        // 事务
        try (TXHandle tx = TX.required("saveMemAndData")) {
            try {
                // 保存成员
                SaveServiceHelper.save(new DynamicObject[]{extMem});
                if (extDatas != null) {
                    SaveServiceHelper.save(extDatas);
                }
            } catch (Exception e) {
                tx.markRollback();
                LOG.error(e.getMessage(), e);
                throw new KDBizException(e, new ErrorCode("", ""), e.getMessage());
            }
        }
    }

    /**
     * 按数据类型分配空闲字段，并检查预映射字段是否存在。
     *
     * @param dy
     * @param grouptype
     * @return
     */
    private String judgeAndSetValue(DynamicObject dy, String grouptype) {
        // Returns "" on success and a message otherwise; callers test the result with isNotEmpty.
        // As a side effect, extDimDataCheck writes the chosen column into dy's fieldmapped.
        String datatype = dy.getString("datatype");
        if ("6".equals(datatype)) {
            datatype = dy.getString("enumitem.datatype");
        }

        boolean flag = false;
        Integer numMax = 0;
        Integer textMax = 0;
        Integer dateMax = 0;
        // The limits come from the group type passed in, which the correction flow reads from the
        // member's parent group.
        Tuple<Integer, Integer, Integer> tuple = ExtDimensionHelper.getTypeDataByGroupType(numMax, textMax, dateMax, grouptype);
        numMax = tuple.p1;
        textMax = tuple.p2;
        dateMax = tuple.p3;

        if (datatype.equals(DataTypeEnum.TXT.getOIndex())) {
            flag = extDimDataCheck(ExtDataServiceHelper.getSQLFieldArray(textPrefix, textMax), dy,
                    EXTFIELD_TEXT, textMax);
        } else if (datatype.equals(DataTypeEnum.CURRENCY.getOIndex()) || datatype.equals(DataTypeEnum.UNCURRENCY.getOIndex())
                || datatype.equals(DataTypeEnum.PROPORTION.getOIndex()) || datatype.equals(DataTypeEnum.DEFAULT.getOIndex())) {
            flag = extDimDataCheck(ExtDataServiceHelper.getSQLFieldArray(numPrefix, numMax), dy,
                    EXTFIELD_NUM, numMax);
        } else if (datatype.equals(DataTypeEnum.DATETP.getOIndex())) {
            flag = extDimDataCheck(ExtDataServiceHelper.getSQLFieldArray(datePrefix, dateMax), dy,
                    EXTFIELD_DATE, dateMax);
        }
        // A type outside the three families leaves flag false and produces the limit message.
        if (!flag) {
            return ResManager.loadKDString("该数据类型字段成员已达到上限", "ExtDimEditPlugin_9", "fi-bcm-formplugin");
        }
        // 检查预映射字段是否真实存在
        if (!ExtDimensionHelper.checkIsExistOfField(dy.getString("fieldmapped"), grouptype)) {
            return ResManager.loadKDString("预映射字段在对应数据表中不存在。", "ExtDimEditPlugin_205", "fi-bcm-formplugin");
        }
        return "";
    }

}
