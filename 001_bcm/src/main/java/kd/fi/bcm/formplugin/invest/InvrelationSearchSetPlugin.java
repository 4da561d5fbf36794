/*
 * Backs a settings form for investment-relation search within one model. On open or on a model
 * change it fills several parts from helpers and stored data: header checkboxes, a relation-type
 * entry, a controlling-org peek entry, a share-case mapping entry and a change-type sort entry.
 * The save button validates these and writes them back. Every load and save is keyed by the model
 * field through getModelId, and the peek entry is also keyed by the cslscheme field, so that field
 * must be filled before loadCtrlOrgSetting runs. The dirty flag is cleared after each reload and
 * each save, so beforeClosed only asks for confirmation after user edits.
 */
package kd.fi.bcm.formplugin.invest;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.helper.InvRelationSetHelper;
import kd.fi.bcm.business.invest.helper.InvRelationTypeHelper;
import kd.fi.bcm.business.invest.helper.InvShareCaseSetHelper;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.business.invest.model.CtrlHoldingCompanyScheme;
import kd.fi.bcm.business.invest.model.CtrlOrgPeekPool;
import kd.fi.bcm.business.invest.model.InvShareCaseSet;
import kd.fi.bcm.business.invest.service.InvShareCaseF7Com;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

public class InvrelationSearchSetPlugin extends AbstractBaseListPlugin {
    /**
     * Change-type numbers that loadChangeTypeSortSetting leaves out of the sort entry;
     * Arrays.asList gives a fixed-size list, so it cannot be added to or removed from.
     */
    public static List<String> noIntroduceInvType =Arrays.asList(
            OrgBizChangeTypeEnum.unchangedControlIncre.getValue(),OrgBizChangeTypeEnum.unchangedControlBuy.getValue(),OrgBizChangeTypeEnum.unchangedControlManage.getValue(),
            OrgBizChangeTypeEnum.unchangedControlDecre.getValue(),OrgBizChangeTypeEnum.unchangedControlChange.getValue(),
            OrgBizChangeTypeEnum.sameControlParentDisposal.getValue(),OrgBizChangeTypeEnum.sameControlParentNewlyAdded.getValue());
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String MODEL = "model";
    private static final String SHARE_CASE_SET_ENTITY = "sharecaseset";
    private static final String RELATION_DEFINE = "relationdefine";
    /**
     * Dimension fields whose F7 pickers are limited to leaf members in initialize; only the
     * scenario field is listed.
     */
    private static final List<String> dimKeys = Lists.newArrayList("scenario");
    private static final String SHARE_CASE = "sharecase";
    private static final String SCENARIO = "scenario";
    /**
     * Fields copied one by one from each InvShareCaseSet into the share-case entry row of the same
     * index; the stored keys and the entry field keys must match.
     */
    private static final String[] BILL_FIELD = new String[]{SCENARIO, SHARE_CASE, "creator", "createdate"};
    /**
     * Created in initialize and used in registerListener, so initialize must have run before
     * listeners are registered.
     */
    private InvShareCaseF7Com invShareCaseF7Com;

    @Override
    public void initialize() {
        super.initialize();
        // Hides the panel flexpanelap2 when BlackListUtils reports the CMOther feature.
        if (BlackListUtils.hasFeatureInCm("CMOther")) {
            this.getView().setVisible(false, new String[]{"flexpanelap2"});
        }
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
        invShareCaseF7Com = new InvShareCaseF7Com(getView());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model id comes from the user's selection; when it is empty none of the entries are
        // loaded, but the view log below is still written.
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), MODEL);
        if (StringUtils.isNotEmpty(modelId)) {
            this.getModel().setValue(MODEL, modelId);
            fillRelationSearchParam(Long.parseLong(modelId));
            // initCslschemeValue runs before loadCtrlOrgSetting because that method reads
            // cslscheme_id and leaves the peek entry empty when it is null.
            initCslschemeValue(this.getModelId() + "", false);
            loadCtrlOrgSetting();
            loadChangeTypeSortSetting();
            loadInvShareCaseSetting();
        }
        writeLog(ResManager.loadKDString("\u67e5\u770b", "InvrelationSearchSetPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]), ResManager.loadKDString("\u67e5\u770b\u6210\u529f", "InvrelationSearchSetPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
    }

    private void loadChangeTypeSortSetting() {
        // Clears the entry first, so reloading after a model change doesn't stack rows from the
        // previous model.
        this.getModel().deleteEntryData("changetypesortset");
        Map<String, ChangeTypeModel> changeTypeModelMap = InvestServiceHelper.getInvChangetypeModel(getModelId());
        // An AtomicInteger serves as a row counter the lambda can change, since a plain local int
        // used inside a lambda must be effectively final.
        AtomicInteger row = new AtomicInteger(0);
        changeTypeModelMap.forEach((number,changeModel)->{
            // The filter tests changeModel.number(), not the map key; a change type that is
            // filtered out still gets saved by saveChangeTypeSortParam, keeping the dseq it
            // already had.
            if (!noIntroduceInvType.contains(changeModel.number())) {
                this.getModel().insertEntryRow("changetypesortset", row.get());
                this.getModel().setValue("number", number, row.get());
                this.getModel().setValue("name", changeModel.name(), row.get());
                this.getModel().setValue("isdefault", changeModel.isdefault(), row.get());
                row.incrementAndGet();
            }
        });
    }

    private void loadInvShareCaseSetting() {
        this.getModel().deleteEntryData(SHARE_CASE_SET_ENTITY);
        long modelId = getModelId();
        List<InvShareCaseSet> invShareCaseSets = InvShareCaseSetHelper.queryBy(modelId);
        // Rows are inserted at the list index, so the entry order follows the order returned by
        // InvShareCaseSetHelper.queryBy.
        for (int i = 0; i < invShareCaseSets.size(); i++) {
            InvShareCaseSet dys = invShareCaseSets.get(i);
            this.getModel().insertEntryRow(SHARE_CASE_SET_ENTITY, i);
            for (String field : BILL_FIELD) {
                this.getModel().setValue(field, dys.get(field), i);
            }
        }
    }

    private void loadCtrlOrgSetting() {
        this.getModel().deleteEntryData("ctrlpeeksetting");
        Long cslId = (Long) this.getModel().getValue("cslscheme_id");
        // A missing consolidation scheme leaves the peek entry empty after the clear above.
        if (cslId == null) {
            return;
        }
        CtrlHoldingCompanyScheme ctrlHoldingCompanyScheme = new CtrlHoldingCompanyScheme(getModelId(), cslId);
        Map<String, CtrlOrgPeekPool> ctrl2MergePoolMap = ctrlHoldingCompanyScheme.getCtrlPeekConfigSetting();

        AtomicInteger row = new AtomicInteger(0);
        // Flattens the nested maps into one row per pair of control org and merge org. For
        // example, two control orgs with 2 and 1 merge orgs fill rows 0, 1 and 2.
        ctrl2MergePoolMap.forEach((ctrlorg,peekPool)->{
            peekPool.getNum2peekMap().forEach((mergeNum,isPeek)->{
                this.getModel().insertEntryRow("ctrlpeeksetting", row.get());
                this.getModel().setValue("ctrlorg", ctrlorg, row.get());
                this.getModel().setValue("mergeorg", mergeNum, row.get());
                this.getModel().setValue("ispeek", isPeek, row.get());
                row.incrementAndGet();
            });
        });
    }

    private void fillRelationSearchParam(Long modelId) {
        InvRelationSetHelper.consumeBy(modelId, invParams -> {
            // When no parameters are stored, every checkbox is set to false and accuracy is set to
            // "2".
            boolean isEmpty = invParams == null;
            IDataModel iDataModel = this.getModel();
            iDataModel.setValue("directeown", !isEmpty && invParams.getBoolean("directeown"));
            iDataModel.setValue("indireownsum", !isEmpty && invParams.getBoolean("indireownsum"));
            iDataModel.setValue("indireownmul", !isEmpty && invParams.getBoolean("indireownmul"));
            iDataModel.setValue("inshareeown", !isEmpty && invParams.getBoolean("inshareeown"));
            iDataModel.setValue("intrashareeown", !isEmpty && invParams.getBoolean("intrashareeown"));
            iDataModel.setValue("showinvalidentity", !isEmpty && invParams.getBoolean("showinvalidentity"));
            iDataModel.setValue("supportruleexc", !isEmpty && invParams.getBoolean("supportruleexc"));
            iDataModel.setValue("includesameparent", !isEmpty && invParams.getBoolean("includesameparent"));
            iDataModel.setValue("totalscore", !isEmpty && invParams.getBoolean("totalscore"));
            // && binds tighter than ?:, so the stored accuracy is trimmed and used only when
            // parameters exist and accuracy is non-null; otherwise it defaults to "2".
            iDataModel.setValue("accuracy", !isEmpty && invParams.getString("accuracy") != null ? invParams.getString("accuracy").trim() : "2");
        });
        loadRelationDefine();
    }

    private void loadRelationDefine() {
        this.getModel().deleteEntryData(RELATION_DEFINE);
        // Each row is inserted at the index the helper passes in, not at an index counted here.
        InvRelationTypeHelper.consumeStaticRelationsType(getModelId(), (givenNumber, givenName, givenUse, givenIndex) -> {
            String number = givenNumber;
            ILocaleString name = givenName;
            Boolean isUse = givenUse;
            Integer i = givenIndex;
            this.getModel().insertEntryRow(RELATION_DEFINE, i);
            this.getModel().setValue("typenumber", number,i);
            this.getModel().setValue("typename", name,i);
            this.getModel().setValue("status", isUse,i);
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        BasedataEdit cslscheme = (BasedataEdit) this.getControl("cslscheme");
        if (cslscheme != null)
            cslscheme.addBeforeF7SelectListener(this);
        // Registers the share-case F7 filter with the model id held when listeners are registered.
        invShareCaseF7Com.registerModelFilter(getModelId());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Only btn_save is handled here; other toolbar items are left to the base class.
        switch (key) {
            case "btn_save":
                actionSave();
                break;
            default :break;
        }
    }

    private void actionSave() {
        final long model = getModelId();
        // A model id of 0 means no model is chosen, so nothing is validated or saved.
        if (model == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("\u4f53\u7cfb\u4e0d\u80fd\u4e3a\u7a7a", "InvrelationSearchSetPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        IDataModel iDataModel = this.getModel();
        Boolean directeown = (Boolean) iDataModel.getValue("directeown");
        Boolean indireownsum = (Boolean) iDataModel.getValue("indireownsum");
        Boolean indireownmul = (Boolean) iDataModel.getValue("indireownmul");
        Boolean inshareeown = (Boolean) iDataModel.getValue("inshareeown");
        Boolean intrashareeown = (Boolean) iDataModel.getValue("intrashareeown");
        Boolean showinvalidentity = (Boolean) iDataModel.getValue("showinvalidentity");
        Boolean supportruleexc = (Boolean) iDataModel.getValue("supportruleexc");
        Boolean includesameparent = (Boolean) iDataModel.getValue("includesameparent");
        // An empty accuracy falls back to "2", the same default used when loading.
        String accuracy = StringUtils.isNotEmpty((String) iDataModel.getValue("accuracy")) ? (String) iDataModel.getValue("accuracy") : "2";
        Boolean totalscore = (Boolean)iDataModel.getValue("totalscore");
        DynamicObjectCollection relationDefine = this.getModel().getDataEntity(true).getDynamicObjectCollection(RELATION_DEFINE);
        Map<String, Pair<OrmLocaleValue, Boolean>> relationDefineMap = new HashMap<>(32);
        boolean haveCheck = false;
        // Collects custom relation-type rows as number to (name, enabled) pairs. The first enabled
        // row with a blank localized name stops the save before anything is written.
        for (DynamicObject dynamicObject : relationDefine) {
            String number = dynamicObject.getString("typenumber");
            OrmLocaleValue typename = (OrmLocaleValue) dynamicObject.get("typename");
            boolean check = dynamicObject.getBoolean("status");
            if (check && StringUtils.isBlank(typename.getLocaleValue())) {
                this.getView().showErrorNotification(ResManager.loadKDString("\u542f\u7528\u81ea\u5b9a\u4e49\u6301\u80a1\u7c7b\u578b\u8bf7\u586b\u5199\u540d\u79f0\u3002", "InvrelationSearchSetPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
                return;
            }
            relationDefineMap.put(number, Pair.onePair(typename, check));
            haveCheck = haveCheck || check;
        }
        // At least one of the five built-in relation checkboxes or one enabled custom type must be
        // on; showinvalidentity, supportruleexc, includesameparent and totalscore don't count
        // toward this rule.
        if (!directeown && !indireownsum && !indireownmul && !inshareeown && !intrashareeown&&!haveCheck) {
            this.getView().showTipNotification(ResManager.loadKDString("\u4e0d\u5141\u8bb8\u5168\u7a7a\uff0c\u81f3\u5c11\u9700\u52fe\u90091\u9879", "InvrelationSearchSetPlugin_7", FI_BCM_FORMPLUGIN, new Object[0]));
            writeLog(ResManager.loadKDString("\u4fdd\u5b58", "InvrelationSearchSetPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]), ResManager.loadKDString("\u4fdd\u5b58\u5931\u8d25", "InvrelationSearchSetPlugin_8", FI_BCM_FORMPLUGIN, new Object[0]));
        } else {
            // All writes below share one PlatUtil.executeWithTXNew call. An exception such as the
            // one thrown by checkShareCase leaves the lambda before the success notice and before
            // the dirty flag is cleared.
            PlatUtil.executeWithTXNew(tx -> {
                // The five built-in types are looked up by their InvRelaTypeEnum type keys. The
                // custom rows then overwrite name and status by type number, so a custom row with
                // a built-in number would replace the checkbox status set just above.
                InvRelationTypeHelper.updateStaticRelationsType(model,(givenMap)->{
                    Map number2Dy = (Map) givenMap;
                    ((DynamicObject)number2Dy.get(InvRelaTypeEnum.DirectRelaType.getType())).set("status",directeown);
                    ((DynamicObject)number2Dy.get(InvRelaTypeEnum.INDirectRelaType.getType())).set("status",indireownsum);
                    ((DynamicObject)number2Dy.get(InvRelaTypeEnum.MultiRelaType.getType())).set("status",indireownmul);
                    ((DynamicObject)number2Dy.get(InvRelaTypeEnum.SameLevelRelaType.getType())).set("status",inshareeown);
                    ((DynamicObject)number2Dy.get(InvRelaTypeEnum.MinRelaType.getType())).set("status",intrashareeown);

                    relationDefineMap.forEach((k,v)->{
                        DynamicObject dynamicObject = ((DynamicObject)number2Dy.get(k));
                        dynamicObject.set("name", v.p1);
                        dynamicObject.set("status", v.p2);
                    });
                });
                InvRelationSetHelper.doSave(model, () -> {
                    // saveParamData takes only the eight checkbox flags; totalscore and accuracy
                    // are set on the returned object afterwards, before doSave stores it.
                    DynamicObject invParam = InvRelationSetHelper.saveParamData(getModelId(), directeown, indireownsum, indireownmul, inshareeown, intrashareeown, showinvalidentity, supportruleexc,includesameparent);
                    invParam.set("totalscore", totalscore);
                    invParam.set("accuracy", accuracy);
                    return invParam;
                });

                // The order matters: checkShareCase runs inside saveInvShareCaseSetting and can
                // throw, which skips saveChangeTypeSortParam and the steps after it.
                saveRelationPeekParam();

                saveInvShareCaseSetting();
                saveChangeTypeSortParam();

                getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002", "InvrelationSearchSetPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]));

                // Clearing the dirty flag keeps beforeClosed from asking for confirmation right
                // after a save.
                this.getModel().setDataChanged(false);
            });
            // This save log runs after the transaction call returns, outside the lambda.
            writeLog(ResManager.loadKDString("\u4fdd\u5b58", "InvrelationSearchSetPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]), ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002", "InvrelationSearchSetPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]));
        }

    }

    private void saveChangeTypeSortParam() {
        Map<String,DynamicObject> resultMap=new HashMap<>(16);
        // Loads the enabled change types of model 0 and of the current model, sorted by model
        // descending, so the current model's rows come first in the array.
        DynamicObject[] invChangeTypes = BusinessDataServiceHelper.load("bcm_invchangetype",
                String.join(",", EntityMetadataCache.getDataEntityType("bcm_invchangetype").getAllFields().keySet()),
                new QFBuilder("model", "in", new Long[]{0L, getModelId()}).and("enable", "=", "1").toArray(), "model desc");
        for (DynamicObject invChangeType : invChangeTypes) {
            // computeIfAbsent keeps the first row for each number. A row from the current model
            // therefore wins over a model-0 row with the same number, and each kept row is copied
            // with the model set to the current one.
            resultMap.computeIfAbsent(invChangeType.getString("number"), number->{
                DynamicObject copyDy = AdjustOperationHelper.copyDynamicObject(invChangeType, false);
                // The original id is kept when the loaded model reference is a DynamicObject;
                // otherwise a new global id is generated.
                copyDy.set("id", invChangeType.get("model") instanceof DynamicObject? invChangeType.getLong("id"): GlobalIdUtil.genGlobalLongId());
                copyDy.set("model", getModelId());
                copyDy.set("creator_id", RequestContext.get().getCurrUserId());
                return copyDy;
            });
        }
        // dseq follows the row order of the sort entry
        DynamicObjectCollection setting = this.getModel().getDataEntity(true).getDynamicObjectCollection("changetypesortset");
        // dseq is the 1-based row position. For example, entry rows [B, A] give B dseq 1 and A
        // dseq 2; numbers not found in resultMap are skipped.
        for (int i = 0; i < setting.size(); i++) {
            DynamicObject invChangeType = resultMap.get(setting.get(i).getString("number"));
            if (invChangeType != null) {
                invChangeType.set("dseq", i+1);
            }
        }
        // Every change type of the current model is deleted before the merged set is saved, so
        // kept ids are written again without clashing with existing rows.
        DeleteServiceHelper.delete("bcm_invchangetype", new QFBuilder("model","=",getModelId()).toArray());
        SaveServiceHelper.save(resultMap.values().toArray(new DynamicObject[0]));
        InvestServiceHelper.clearInvChangetypeSettingCache(getModelId());
    }

    private void saveInvShareCaseSetting() {
        DynamicObjectCollection setting = this.getModel().getDataEntity(true).getDynamicObjectCollection(SHARE_CASE_SET_ENTITY);
        // An empty entry skips the check but is still passed to saveBatch.
        if(!setting.isEmpty()) {
            checkShareCase(setting);
        }
        InvShareCaseSetHelper.saveBatch(setting, getModelId());
    }

    private void checkShareCase(DynamicObjectCollection dynamicObjects) {
        for (Iterator<DynamicObject> iterator = dynamicObjects.iterator(); iterator.hasNext();) {
            DynamicObject next = iterator.next();
            Object scenario = next.get(SCENARIO);
            Object shareCase = next.get(SHARE_CASE);
            // A row missing either scenario or share case throws KDBizException, which stops the
            // rest of actionSave.
            if (Objects.isNull(scenario) || Objects.isNull(shareCase)){
                throw new KDBizException(ResManager.loadKDString("\u80a1\u6743\u65b9\u6848\u6620\u5c04\u5fc5\u5f55\u6821\u9a8c\u4e0d\u901a\u8fc7\u3002","InvrelationSearchSetPlugin_15", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    private void saveRelationPeekParam() {
        Long cslId = (Long) this.getModel().getValue("cslscheme_id");
        // No scheme, or scheme id 0, means there is nothing to key the peek settings by.
        if (cslId == null || cslId == 0) {
            return;
        }
        DynamicObjectCollection configsettings = this.getModel().getDataEntity(true).getDynamicObjectCollection("ctrlpeeksetting");
        // With an empty entry the method returns before the delete, so the rows already stored for
        // this model and scheme stay unchanged.
        if (configsettings.isEmpty()) {
            return;
        }
        List<DynamicObject> toAddNewList = new ArrayList<>(configsettings.size());
        // Builds new bcm_ctrlorgsetting objects instead of updating stored ones; the old rows are
        // replaced below.
        for (DynamicObject config : configsettings) {
            DynamicObject ctrlConfig = BusinessDataServiceHelper.newDynamicObject("bcm_ctrlorgsetting");
            ctrlConfig.set("model", getModelId());
            ctrlConfig.set("cslscheme", cslId);
            ctrlConfig.set("ctrlorg", config.get("ctrlorg"));
            ctrlConfig.set("mergeorg", config.get("mergeorg"));
            ctrlConfig.set("ispeek", config.get("ispeek"));
            toAddNewList.add(ctrlConfig);
        }

        // Deletes by model and scheme, then inserts, inside its own executeWithTXNew call, so the
        // stored rows for this pair match the entry.
        PlatUtil.executeWithTXNew(tx -> {
            QFBuilder ctrlOrgQb = new QFBuilder("model","=",getModelId());
            ctrlOrgQb.add("cslscheme", "=", cslId);

            DeleteServiceHelper.delete("bcm_ctrlorgsetting", ctrlOrgQb.toArray());
            if (toAddNewList.size() > 0) {
                SaveServiceHelper.save(toAddNewList.toArray(new DynamicObject[0]));
            }
        });

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        final Object resultObj = messageBoxClosedEvent.getResult();
        // Handles the answer to the unsaved-data prompt shown by beforeClosed; the callback id
        // "beforeClosed" links the two.
        if ("beforeClosed".equals(callBackId)) {
            if (MessageBoxResult.Yes == resultObj) {
                // The dirty flag is cleared before close so that beforeClosed doesn't cancel the
                // close again.
                this.getModel().setDataChanged(false);
                this.getView().close();
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        if (MODEL.equals(fieldKey)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            // Stores the chosen model id as the user's bcm_invrelation_set setting, clearing the
            // old value first, then reloads every part of the form for the new model.
            if (newValue != null) {
                String modelId = newValue.getString("id");
                UserConfigServiceHelper.clearSetting(Long.parseLong(RequestContext.get().getUserId()), "bcm_invrelation_set");
                UserConfigServiceHelper.setSetting(Long.parseLong(RequestContext.get().getUserId()), "bcm_invrelation_set", newValue.getString("id"));
                // As in afterCreateNewData, the scheme is set before loadCtrlOrgSetting reads
                // cslscheme_id.
                initCslschemeValue(this.getModelId() + "", false);
                fillRelationSearchParam(Long.valueOf(modelId));
                loadCtrlOrgSetting();
                loadInvShareCaseSetting();
                loadChangeTypeSortSetting();
                // The reloads set many values; clearing the flag keeps them from counting as
                // unsaved edits.
                getModel().setDataChanged(false);
            } else {
                // Clearing the model is undone by writing back the previous value, so the form
                // always keeps a model.
                this.getModel().setValue(MODEL, oldValue);
            }
        } else if ("cslscheme".equals(fieldKey)) {
            // Changing the consolidation scheme reloads only the peek entry.
            loadCtrlOrgSetting();
        } else if(SCENARIO.equals(fieldKey)) {
            DynamicObjectCollection dynamicObjects = this.getModel().getDataEntity(true).getDynamicObjectCollection(SHARE_CASE_SET_ENTITY);
            Set<Long> scenarioIds = new HashSet<>(dynamicObjects.size());
            // Checks every share-case row for a scenario used twice. For example, with rows S1 and
            // S2, changing row 2 to S1 makes the second add of S1 fail, so row 2 goes back to S2
            // and an error naming S1 is shown.
            for (DynamicObject dynamicObject : dynamicObjects) {
                DynamicObject dyn = dynamicObject.getDynamicObject(SCENARIO);
                if(dyn != null && !scenarioIds.add(dyn.getLong("id"))) {
                    this.getModel().setValue(SCENARIO, oldValue, e.getChangeSet()[0].getRowIndex());
                    String msg = ResManager.loadKDString("%1$s\u5df2\u914d\u7f6e\u3002", "InvrelationSearchSetPlugin_14", FI_BCM_FORMPLUGIN, new Object[0]);
                    this.getView().showErrorNotification(String.format(msg, dyn.getString("name")));
                    return;
                }
            }
        }
    }

    @Override
    public long getModelId() {
        // Reads the model reference id and unboxes it; actionSave treats 0 as no model.
        return (Long) this.getModel().getValue("model_id");
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        boolean ischanged = this.getModel().getDataChanged();
        // When there are unsaved changes, cancels the close and asks for confirmation;
        // confirmCallBack closes the form when the answer is Yes.
        if (ischanged) {
            e.setCancel(true);
            String msg = ResManager.loadKDString("\u6709\u672a\u4fdd\u5b58\u7684\u6570\u636e\uff0c\u662f\u5426\u7ee7\u7eed\u9000\u51fa\u64cd\u4f5c\uff1f", "InvrelationSearchSetPlugin_13", FI_BCM_FORMPLUGIN, new Object[0]);
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("beforeClosed", this));
        }
    }

}
