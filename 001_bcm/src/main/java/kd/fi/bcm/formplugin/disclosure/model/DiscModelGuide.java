/*
 * Runs a three-tab wizard that creates a fidm_model record from a model picked in one of two bill
 * lists. Step one sets MODELFROM and EXISTMODEL, and EXISTMODEL decides which list is visible and
 * which permission filter setFilter adds. On Next, processNext handles the current tab and next
 * then moves the tab. On step two the selected row goes through saveDMModel, which creates or
 * reuses the fidm_model record and hands it to saveModel. Reaching the last tab prompts to close
 * the form.
 */
package kd.fi.bcm.formplugin.disclosure.model;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.disclosure.enums.DisModelTypeEnum;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.Permission.UserTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseDMListPlugin;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.disclosure.module.ModuleServiceHelper;

public class DiscModelGuide extends AbstractBaseDMListPlugin implements ClickListener, IConfirmCallBack {
    private static final String TAB_KEY = "guidecontent";
    private static final String REPORTTYPE = "ReportType";
    /**
     * Keys of the three wizard tab pages, in the order processNext handles them.
     */
    private static final String STEP1 = "tabpageap";
    private static final String STEP2 = "tabpageap1";
    private static final String STEP3 = "tabpageap2";
    private static final String NEXT = "btnnext";
    private static final String PRE = "btnprev";
    private static final String MODELFROM = "modelfrom";
    private static final String EXISTMODEL = "existmodel";
    /**
     * RPTBILLSTAP is the list used when EXISTMODEL is the EB type and BCMBILLSTAP the one used
     * otherwise (see getActiveBillstap); refreshBillList shows one and hides the other.
     */
    private static final String BCMBILLSTAP = "billlistap1";
    private static final String RPTBILLSTAP = "billlistap2";
    /**
     * Panels whose visibility step two toggles according to MODELFROM.
     */
    private static final String EASYPAGE = "flexpanelap22";
    private static final String INFOPAGE = "flexpanelap3";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(MODELFROM, EXISTMODEL, NEXT, PRE);
        BillList bcmbillList = getView().getControl(BCMBILLSTAP);
        // Both lists share setFilter, so the filter follows the current EXISTMODEL value rather
        // than the list that raised the event.
        bcmbillList.addSetFilterListener(this::setFilter);
        BillList epmbillList = getView().getControl(RPTBILLSTAP);
        epmbillList.addSetFilterListener(this::setFilter);
        // Paging a list re-runs refreshBillList for that same list, which keeps it visible, hides
        // the other and clears its selection.
        bcmbillList.addPagerClickListener(pagerClickEvent ->
                refreshBillList(BCMBILLSTAP, RPTBILLSTAP));
        epmbillList.addPagerClickListener(pagerClickEvent ->
                refreshBillList(RPTBILLSTAP, BCMBILLSTAP));
    }

    /**
     * Returns the key of the active tab page, which processNext compares against STEP1 to STEP3.
     */
    private String getCurrentTab() {
        Tab tab = getView().getControl(TAB_KEY);
        return tab.getCurrentTab();
    }

    @Override
    public void click(EventObject evt) {

        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case NEXT:
                // The current step is processed before moving on, so a step that fails (no model
                // chosen) keeps the wizard where it is.
                this.processNext();
                this.next();
                break;
            case PRE:
                this.previous();
                break;
        }
    }

    private void processNext() {
        switch (getCurrentTab()) {
            case STEP1:
                // MODELFROM "1" (the existing-model path) refreshes and shows the list that
                // matches the chosen EXISTMODEL before step two opens.
                if ("1".equals(getModel().getValue(MODELFROM))) {
                    getView().setVisible(false, new String[]{RPTBILLSTAP});
                    getView().setVisible(true, new String[]{BCMBILLSTAP});
                    if (DisModelTypeEnum.EB.getType().equals(getModel().getValue(EXISTMODEL))) {
                        this.refreshBillList(RPTBILLSTAP, BCMBILLSTAP);
                    } else {
                        this.refreshBillList(BCMBILLSTAP, RPTBILLSTAP);
                    }
                }
                // For the FIDM app the budgetmodel control is hidden when leaving step one.
                if (Objects.equals(getView().getFormShowParameter().getAppId(), ApplicationTypeEnum.FIDM.appnum)) {
                    getView().setVisible(Boolean.FALSE, new String[]{"budgetmodel"});
                }
                break;
            case STEP2:
                BillList billList = getActiveBillstap();
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // Throwing here stops click before next runs, so the wizard stays on step two
                // until a row is chosen.
                if (selectedRows.size() == 0) {
                    throw new KDBizException(ResManager.loadKDString("请选择体系。", "DiscModelGuide_1", "fi-bcm-formplugin",
                            new Object[0]));
                }
                // Only the first selected row is used; its id, shownumber and name are loaded from
                // whichever entity the active list shows.
                DynamicObject sourceobj = BusinessDataServiceHelper.loadSingle(selectedRows.getPrimaryKeyValues()[0], billList.getEntityType().getName(), "id,shownumber,name");
                this.saveDMModel(sourceobj);
                // MODELFROM "1" shows INFOPAGE and hides EASYPAGE; any other value does the
                // reverse.
                if ("1".equals(getModel().getValue(MODELFROM))) {
                    getView().setVisible(Boolean.FALSE, new String[]{EASYPAGE});
                    getView().setVisible(Boolean.TRUE, new String[]{INFOPAGE});
                } else {
                    getView().setVisible(Boolean.TRUE, new String[]{EASYPAGE});
                    getView().setVisible(Boolean.FALSE, new String[]{INFOPAGE});
                }
                break;
            // The last step needs no processing; next handles it by asking whether to exit.
            case STEP3:
        }
    }

    /**
     * 作为体系创建入口需要同步生成一个管理员权限
     *
     * @param model 被创建的model
     */
    public void saveModel(DynamicObject model, boolean needInitModule) {
        // The model record, its permission record and, when asked, the two catalog roots are saved
        // inside one required transaction. Any failure marks the transaction for rollback, logs
        // the cause and rethrows as a generic creation error.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{model});
                saveModelAdmin(model.getLong("id"));
                // 创建根节点
                if(needInitModule) {
                    // Adds one catalog root under the model id for each of the values "1" and "2".
                    ModuleServiceHelper.addCatalogRoot(model.getLong("id"),"1");
                    ModuleServiceHelper.addCatalogRoot(model.getLong("id"),"2");
                }
            } catch (Exception e) {
                tx.markRollback();
                log.error("create model failed : " + e.getMessage(), e);
                throw new KDBizException(ResManager.loadKDString("创建体系失败。", "DiscModelGuide_6",
                        "fi-bcm-formplugin", new Object[0]));
            }
        }
        // The current user gets an app-specific admin permission after the transaction block, and
        // only for the FIDM or FAR app; any other app id gets none.
        String appId = getView().getFormShowParameter().getAppId();
        if (ApplicationTypeEnum.FIDM.getAppnum().equals(appId)) {
            BcmFunPermissionHelper.addFidmAdminPermission(model.getLong("id"), RequestContext.get().getCurrUserId());
        }
        if (ApplicationTypeEnum.FAR.getAppnum().equals(appId)) {
            BcmFunPermissionHelper.addFarAdminPermission(model.getLong("id"), RequestContext.get().getCurrUserId());
        }
    }

    /**
     * 创建体系同步创建管理员权限
     *
     * @param id 被创建的体系id
     */
    private void saveModelAdmin(Long id) {
        // Builds one bcm_modelperm record for the new model, stamped with the current app id and
        // holding a single USER entry (seq 1) for the current user. The user name comes from the
        // cached bos_user row, or from the request context if that row is not found.
        RequestContext context = RequestContext.get();
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "id,number,name",
                new QFilter("id", "=", context.getCurrUserId()).toArray());
        DynamicObject modelPerm = BusinessDataServiceHelper.newDynamicObject("bcm_modelperm");
        modelPerm.set("id", DBServiceHelper.genGlobalLongId());
        modelPerm.set("fidmmodel", id);
        modelPerm.set("createtime", TimeServiceHelper.now());
        modelPerm.set("modifytime", TimeServiceHelper.now());
        modelPerm.set("creator", context.getCurrUserId());
        modelPerm.set("modifier", context.getCurrUserId());
        modelPerm.set("username", user != null ? user.get("name") : context.getUserName());
        String appid = getView().getFormShowParameter().getAppId();
        modelPerm.set("app", appid);
        DynamicObjectCollection permEntrys = modelPerm.getDynamicObjectCollection("modelpermentry");
        DynamicObject permEntryItem = new DynamicObject(permEntrys.getDynamicObjectType());
        permEntryItem.set("id", DBServiceHelper.genGlobalLongId());
        permEntryItem.set("seq", 1);
        permEntryItem.set("etype", UserTypeEnum.USER.getName());
        permEntryItem.set("eusers", context.getCurrUserId());
        permEntrys.add(permEntryItem);
        SaveServiceHelper.save(new DynamicObject[]{modelPerm});
    }

    /**
     * Refreshes the list keyed activebill1, clears its selection and makes it the only visible
     * list of the pair; the argument order alone decides which one shows.
     */
    private void refreshBillList(String activebill1, String noshowbill1) {
        BillList activebillList = getView().getControl(activebill1);
        activebillList.addSetFilterListener(this::setFilter);
        activebillList.getRealCount();
        activebillList.refresh();
        activebillList.clearSelection();
        getView().setVisible(Boolean.TRUE, new String[]{activebill1});
        getView().setVisible(Boolean.FALSE, new String[]{noshowbill1});
    }

    /**
     * 根据体系类型获取选体系预览列表
     */
    private BillList getActiveBillstap() {
        // EXISTMODEL equal to the EB type selects RPTBILLSTAP; any other value, null included,
        // selects BCMBILLSTAP.
        String modelType = (String) getModel().getValue(EXISTMODEL);
        if (DisModelTypeEnum.EB.getType().equals(modelType)) {
            return getView().getControl(RPTBILLSTAP);
        } else {
            return getView().getControl(BCMBILLSTAP);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first entry of the change set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (key) {
            case MODELFROM:
                TabPage tab = getControl(STEP2);
                // The step-two tab caption follows MODELFROM: "1" gives the existing-model title,
                // and any other value gives the simple-model title and also shows RPTBILLSTAP.
                if ("1".equals(newValue)) {
                    tab.setText(new LocaleString(ResManager.loadKDString("已有模型", "DiscModelGuide_3", "fi-bcm-formplugin",
                            new Object[0])));
                } else {
                    tab.setText(new LocaleString(ResManager.loadKDString("简易模型", "DiscModelGuide_4", "fi-bcm-formplugin",
                            new Object[0])));

                    getView().setVisible(Boolean.FALSE, new String[]{BCMBILLSTAP});
                    getView().setVisible(Boolean.TRUE, new String[]{RPTBILLSTAP});

                }
                break;
            case EXISTMODEL:
                // Both branches set the same visibility first, but refreshBillList then overrides
                // it. EB ends with RPTBILLSTAP shown and any other type ends with BCMBILLSTAP
                // shown, each with its selection cleared.
                if (DisModelTypeEnum.EB.getType().equals(newValue)) {
                    getView().setVisible(Boolean.FALSE, new String[]{RPTBILLSTAP});
                    getView().setVisible(Boolean.TRUE, new String[]{BCMBILLSTAP});
                    this.refreshBillList(RPTBILLSTAP, BCMBILLSTAP);
                } else {
                    getView().setVisible(Boolean.FALSE, new String[]{RPTBILLSTAP});
                    getView().setVisible(Boolean.TRUE, new String[]{BCMBILLSTAP});
                    this.refreshBillList(BCMBILLSTAP, RPTBILLSTAP);
                }
                break;
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The filter depends only on EXISTMODEL: EB gets the epm permission filter, RPT gets the
        // RPT permission filter plus a reporttype exclusion, and any other value, null included,
        // gets the CM permission filter.
        if (DisModelTypeEnum.EB.getType().equals(getModel().getValue(EXISTMODEL))) {
            this.changeEBFilter(e);
        } else if (DisModelTypeEnum.RPT.getType().equals(getModel().getValue(EXISTMODEL))) {
            this.changeRPTFilter(e);
        } else {
            this.changeCMFilter(e);
        }
    }


    private QFilter getAppFilter() {
        ApplicationTypeEnum app = ModelUtil.queryApp(this.getView());
        if (app == ApplicationTypeEnum.FAR) {
            return new QFilter("apptype", "in", Lists.newArrayList("3", "2"));
        } else {
            return new QFilter("apptype", "in", Lists.newArrayList("3", "1"));
        }
    }

    /**
     * 同步生成体系
     *
     * @param source 被同步基础体系类型
     */
    private void saveDMModel(DynamicObject source) {
        // Example: opened from FAR, apptype is "2". A shownumber with no fidm_model yet gets a new
        // record that reuses the source id, with status "1" and apptype "2"; from any other app it
        // gets status "0" and apptype "1".
        String number = source.getString("shownumber");
        ApplicationTypeEnum app = ModelUtil.queryApp(this.getView());
        String apptype = app == ApplicationTypeEnum.FAR ? "2" : "1";
        QFilter qf = new QFilter("number", "=", number);
        // The existing fidm_model is looked up by number with every field of the entity loaded, so
        // the whole record can be saved back if it is reused.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("fidm_model", String.join(",", EntityMetadataCache.getDataEntityType("fidm_model").getAllFields().keySet()), qf.toArray());
        if (Objects.isNull(obj)) {
            DynamicObject dmmodel = BusinessDataServiceHelper.newDynamicObject("fidm_model");
            dmmodel.set("id", source.getLong("id"));
            dmmodel.set("number", number);
            dmmodel.set("name", source.getString("name"));
            dmmodel.set("creator", getUserId());
            dmmodel.set("createtime", TimeServiceHelper.now());
            dmmodel.set("status", "0");
            if (Objects.equals(app, ApplicationTypeEnum.FAR)) {
                dmmodel.set("status", "1");
            }
            dmmodel.set("modeltype", getModel().getValue(EXISTMODEL));
            // modelsourcetype names the source entity (epm_model for EB, bcm_model otherwise), and
            // model keeps the source id in both cases.
            if (DisModelTypeEnum.EB.getType().equals(dmmodel.getString("modeltype"))) {
                dmmodel.set("modelsourcetype", "epm_model");
                dmmodel.set("model", source.getLong("id"));
            } else {
                dmmodel.set("modelsourcetype", "bcm_model");
                dmmodel.set("model", source.getLong("id"));
            }
            dmmodel.set("apptype", apptype);
            this.saveModel(dmmodel, true);
        } else {
            // A record already at "3", or already created by this app, is rejected. Example: an
            // existing record with apptype "1" opened from FAR ("2") is switched to "3" and saved
            // again, while apptype "2" opened from FAR throws.
            if (Objects.equals(obj.getString("apptype"), "3") || Objects.equals(apptype, obj.getString("apptype"))) {
                throw new KDBizException(ResManager.loadKDString("您选择的体系已经存在分析体系，同一个体系只能关联生成一个分析体系。", "DiscModelGuide_2",
                        "fi-bcm-formplugin",
                        new Object[0]));
            }
            obj.set("apptype", "3");
            this.saveModel(obj, true);
        }
    }

    private void changeCMFilter(SetFilterEvent e) {
        // Adds a permission filter on id for the CM application, based on bcm_modelperm_manager.
        e.getQFilters().add(MemberPermHelper.getModelPermFilter("id", "bcm_modelperm_manager", ApplicationTypeEnum.CM));
    }

    private void changeRPTFilter(SetFilterEvent e) {
        e.getQFilters().add(MemberPermHelper.getModelPermFilter("id", "bcm_modelperm_manager", ApplicationTypeEnum.RPT));
        // RPT lists also drop rows whose reporttype equals the CM index.
        e.getQFilters().add(new QFilter("reporttype", "!=", ApplicationTypeEnum.CM.index));
    }

    private void changeEBFilter(SetFilterEvent e) {
        e.getQFilters().add(MemberPermHelper.getModelPermFilter("id", "epm_modelperm", ApplicationTypeEnum.BGMD));
    }

    /**
     * 下一步
     */
    private void next() {
        // On the last tab, asks for exit confirmation instead of moving. MODELFROM "2" on step one
        // is refused with a not-supported message. Otherwise the tab after the current one is
        // activated.
        Tab tab = (Tab) getView().getControl(TAB_KEY);
        String currentTab = tab.getCurrentTab();
        for (int i = 0; i < tab.getItems().size(); i++) {
            // This compares against the last item, not item i, so on the last tab it fires on the
            // first pass.
            if (currentTab.equals(tab.getItems().get(tab.getItems().size() - 1).getKey())) {
                getView().showConfirm(ResManager.loadKDString("向导已完成，是否退出本页?", "DiscModelGuide_8", "fi-bcm-formplugin",
                        new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("exitGuideCallBack"));
                break;
            }
            // This runs on each pass before the match is found, so choosing "2" can never leave
            // step one.
            if (STEP1.equals(currentTab) && "2".equals(getModel().getValue(MODELFROM))) {
                throw new KDBizException(ResManager.loadKDString("该功能目前不支持，敬请期待。", "DiscModelGuide_5", "fi-bcm-formplugin",
                        new Object[0]));
            }
            Control control = tab.getItems().get(i);
            if (control.getKey().equals(currentTab)) {
                tab.activeTab(tab.getItems().get(i + 1).getKey());
                break;
            }
        }
    }

    /**
     * 上一步
     */
    private void previous() {
        // Moves back one tab and does nothing on the first tab.
        Tab tab = (Tab) getView().getControl(TAB_KEY);
        String currentTab = tab.getCurrentTab();
        for (int i = 0; i < tab.getItems().size(); i++) {
            if (currentTab.equals(tab.getItems().get(0).getKey())) {
                break;
            }
            Control control = tab.getItems().get(i);
            if (control.getKey().equals(currentTab)) {
                // i is at least 1 here, because the first-tab case breaks out above.
                tab.activeTab(tab.getItems().get(i - 1).getKey());
                break;
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Only a Yes answer to the exit prompt raised by next closes the wizard.
        if ("exitGuideCallBack".equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())) {
            this.getView().close();
        }
    }

}
