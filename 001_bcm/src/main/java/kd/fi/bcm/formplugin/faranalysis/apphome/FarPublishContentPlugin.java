/*
 * Lets a user pick either a "my analysis" record or a module-repository record under a chosen DM
 * model and bind it to the card passed in through the form's "card" custom parameter. Clicking a
 * content kind records it in the page cache under "contenttype", switches to the content tab and
 * filters and shows the matching list. Changing "dmmodel" later re-filters whichever list that
 * cached kind points to. Confirm reads the cached kind, writes a "far_moduleandcard" link row if
 * none exists yet, returns the ids to the parent view and closes this one. Each path checks
 * permissions first: on opening, on confirm and on entering a list.
 */
package kd.fi.bcm.formplugin.faranalysis.apphome;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.faranalysis.enums.CardType;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.formplugin.AbstractBaseDMListPlugin;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.disclosure.module.ModuleServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 发布到卡片 选出具体的模型库
 */
public class FarPublishContentPlugin extends AbstractBaseDMListPlugin {
    /**
     * Key of the module-repository list; only this list gets the package-data listener that
     * rewrites "applytype" for display.
     */
    private static final String BILLLISTAP = "billlistap";
    /**
     * Key of the "my analysis" list, shown instead of the module list when that content kind is
     * chosen.
     */
    private static final String MYANALYSISBILLLIST = "myanalysisbilllist";

    /**
     * Control and tab keys; BEFORESTEP, CONFIRM and the six analysis keys are the click sources
     * handled in click().
     */
    private static final String BEFORESTEP = "beforestep";
    private static final String CONFIRM = "confirm";
    private static final String MYANALYSIS = "myanalysis";
    private static final String MYANALYSISIMG = "myanalysisimg";
    private static final String MODULEANALYSIS = "moduleanalysis";
    private static final String MODULEANALYSISIMG = "moduleanalysisimg";
    private static final String THEMEANALYSIS = "themeanalysis";
    private static final String THEMEANALYSISIMG = "themeanalysisimg";
    private static final String CARD = "card";
    private static final String CARDTYPE = "cardtype";
    private static final String MODULEREPOSITORY = "modulerepository";
    /**
     * Tab keys of the two wizard steps inside TABAP: choosing the content kind, then choosing the
     * record.
     */
    private static final String HOMETYPE = "hometype";
    private static final String PUBLISHCONTENT = "publishcontent";
    private static final String TABAP = "tabap";

    private static final String APPLYTYPE = "applytype";
    /**
     * Lower bound for the module list's "applytype" filter, compared with QCP.large_equals.
     */
    private static final String ANALYSISTYPE = "16";
    /**
     * Page-cache key holding the chosen content kind (MYANALYSIS or MODULEANALYSIS); it stays
     * unset until a content kind is clicked.
     */
    private static final String CONTENTTYPE = "contenttype";
    /**
     * Application id passed to every permission check in this class.
     */
    private static final String FARAPPID = "2K++OWYYMS5J";
    //发布组件权限
    private static final String CONFIRMITEMID = "0=KX5+QVF5+R";


    /**
     * The only cached content kinds that confirm accepts; THEMEANALYSIS is not in it, so confirm
     * only shows a tip in that case.
     */
    private static final List<String> CONFIRMLIST = Lists.newArrayList(MYANALYSIS,MODULEANALYSIS);

    /**
     * Cancels opening the form with a message when the current user fails the view-permission
     * check on "far_publishcardcontent".
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        //查看权限
        boolean hasViewPermission = PermissionServiceHelper.checkPermission(Long.valueOf(getUserId()),
                FARAPPID, "far_publishcardcontent",
                "47150e89000000ac");
        if (!hasViewPermission) {
            e.setCancelMessage(ResManager.loadKDString("您没有当前卡片的查看权限", "FarCardApphomePlugin_2", "fi-bcm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }

    }

    /**
     * Wires the model F7 filter, the display rewrite of module rows, and click handling for the
     * step buttons and both image and text keys of each content kind.
     */
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit basedataEdit = getControl(getModelSign());
        if (Objects.nonNull(basedataEdit)) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
        BillList billList = getView().getControl(BILLLISTAP);
        billList.addBeforePackageDataListener(this::setCatalogText);
        addClickListeners(BEFORESTEP, CONFIRM, MYANALYSISIMG, THEMEANALYSISIMG, MODULEANALYSISIMG, MYANALYSIS,THEMEANALYSIS,MODULEANALYSIS);


    }

    /**
     * Narrows the model F7 picker to the control's own QFilters plus ModelUtil's publish-model
     * filters; an absent filter list is replaced with an empty one so the append cannot hit null.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals(getModelSign())
                && StringUtils.isNotEmpty(getModelSign()) && Objects.nonNull(this.getControl(getModelSign()))) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilterList = this.<BasedataEdit>getControl(getModelSign()).getQFilters();
            if (Objects.isNull(qFilterList)) {
                qFilterList = Lists.newArrayListWithExpectedSize(16);
            }
            qFilterList.addAll(ModelUtil.getFarPubModelFilter(this.getView()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    /**
     * Defaults the model to the inherited DM model id and hides both lists, so neither shows until
     * a content kind is clicked.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Long dmModelId = getDMModelId();
        getModel().setValue("dmmodel", dmModelId);
        getView().setVisible(false, MYANALYSISBILLLIST, BILLLISTAP);

    }

    @Override
    public String getModelSign() {
        return "dmmodel";
    }

    /**
     * An empty model resolves to id 0, so the cache load still runs; the module and my-analysis
     * branches act only when that load returns a model.
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey().toLowerCase();
        DynamicObject dmModel = (DynamicObject) getModel().getValue("dmmodel");
        Long dmModelId = 0L;
        if (Objects.nonNull(dmModel)) {
            dmModelId = dmModel.getLong("id");
        }
        DynamicObject dmmodel = BusinessDataServiceHelper.loadSingleFromCache(dmModelId, "fidm_model");
        switch (key) {
            case BEFORESTEP:
                goToBeforeStep(key);
                break;
            // Saving needs a separate permission item from viewing; without it the user only gets
            // a tip and nothing is written.
            case CONFIRM:
                boolean hasViewPermission = PermissionServiceHelper.checkPermission(Long.valueOf(getUserId()),
                        FARAPPID, "far_publishcardcontent",
                        CONFIRMITEMID);
                if (hasViewPermission) {
                    chooseSelectModule();
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请先配置发布首页卡片保存权限", "FarPublishContentPlugin_4", "fi-bcm-formplugin", new Object[0]));
                }
                break;
            case MODULEANALYSISIMG:
            case MODULEANALYSIS:
                // Permission is checked against the model referenced by the DM model ("model.id"),
                // not the DM model id itself, before the tab is switched.
                if (Objects.nonNull(dmmodel)){
                    Long modeId = dmmodel.getLong("model.id");
                    doCheckPermission("fidm_modulerepositorylist", "47150e89000000ac",
                            modeId, FARAPPID);
                    goToModuleAnalysis(key, dmModelId);
                }
                break;
            case MYANALYSISIMG:
            case MYANALYSIS:
                if (Objects.nonNull(dmmodel)){
                    Long modeId = dmmodel.getLong("model.id");
                    doCheckPermission("far_myanalysislist", "47150e89000000ac",
                            modeId, FARAPPID);
                    goToMyAnalysis(key, dmModelId);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns to the content-kind tab; the list filters and the cached content kind are left as
     * they are.
     */
    private void goToBeforeStep(String key) {
        Tab tab = this.getView().getControl(TABAP);
        if (BEFORESTEP.equals(key)) {
            tab.activeTab(HOMETYPE);
        }
    }

    /**
     * Applies the filter before showing the list, and caches the kind so confirm, setFilter and
     * propertyChanged know which list is active.
     */
    private void goToMyAnalysis(String key, Long dmModelId) {
        Tab tab = this.getView().getControl(TABAP);
        if (MYANALYSISIMG.equals(key) || MYANALYSIS.equals(key)) {
            tab.activeTab(PUBLISHCONTENT);
            setMyAnalysisListFilter(dmModelId);
            getPageCache().put(CONTENTTYPE, MYANALYSIS);
            getView().setVisible(false, BILLLISTAP);
            getView().setVisible(true, MYANALYSISBILLLIST);
        }
    }


    /**
     * Same flow as goToMyAnalysis but for the module list, with visibility swapped the other way.
     */
    private void goToModuleAnalysis(String key, Long dmModelId) {
        Tab tab = this.getView().getControl(TABAP);
        if (MODULEANALYSISIMG.equals(key) ||MODULEANALYSIS.equals(key) ) {
            tab.activeTab(PUBLISHCONTENT);
            setModuleListFilter(dmModelId);
            getPageCache().put(CONTENTTYPE, MODULEANALYSIS);
            getView().setVisible(true, BILLLISTAP);
            getView().setVisible(false, MYANALYSISBILLLIST);
        }
    }

    /**
     * When the my-analysis kind is cached and a model is set, replaces the list's custom filters
     * with a single equality on "model".
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String contentType = getPageCache().get(CONTENTTYPE);
        if (MYANALYSIS.equals(contentType)) {
            DynamicObject dmModel = (DynamicObject) getModel().getValue("dmmodel");
            if (Objects.nonNull(dmModel)) {
                Long dmModelId = dmModel.getLong("id");
                QFilter filter = new QFilter("model", QCP.equals, dmModelId);
                e.setCustomQFilters(Collections.singletonList(filter));
            }
        }
    }

    /**
     * An id of 0 means no model is set, so the list is left untouched. Ids under key "1" of the
     * permission map are excluded; with no such ids only the model filter applies.
     */
    private void setMyAnalysisListFilter(Long dmModelId) {
        if (dmModelId != 0L) {
            FilterParameter filterParameter = new FilterParameter();
            QFilter filter = new QFilter("model", QCP.equals, dmModelId);
            List<Long> list = PermClassEntityHelper.getFARPermissionMap("far_myanalysis",dmModelId,RequestContext.get().getCurrUserId()).get("1");
            if (CollectionUtils.isNotEmpty(list)){
                filter.and(new QFilter("id","not in",list));
            }
            filterParameter.setFilter(filter);
            BillList billList = getView().getControl(MYANALYSISBILLLIST);
            billList.setFilterParameter(filterParameter);
            // Selection is cleared so a row chosen under the previous model cannot be confirmed
            // against the new one.
            billList.clearSelection();
            billList.refresh();
        }
    }


    /**
     * Filters the module list by model, minus the excluded ids from both permission sources, and
     * keeps only rows whose "applytype" is at least ANALYSISTYPE.
     */
    private void setModuleListFilter(Long dmModelId) {
        if (dmModelId != 0L) {
            FilterParameter filterParameter = new FilterParameter();
            QFilter filter = new QFilter("model", QCP.equals, dmModelId);
            Set<Long> noPermIds = Sets.newHashSetWithExpectedSize(16);
            addNoPermIds(dmModelId, noPermIds);
            if (CollectionUtils.isNotEmpty(noPermIds)) {
                filter.and(new QFilter("id","not in",noPermIds));
            }
            QFilter applyTypeFilter = new QFilter(APPLYTYPE, QCP.large_equals, ANALYSISTYPE);
            filterParameter.setFilter(filter.and(applyTypeFilter));
            BillList billList = getView().getControl(BILLLISTAP);
            billList.setFilterParameter(filterParameter);
            billList.clearSelection();
            billList.refresh();
        }
    }

    /**
     * Merges the ids under key "1" from both the FAR and FIDM permission maps into the caller's
     * set; the set drops ids present in both.
     */
    private void addNoPermIds(Long dmModelId, Set<Long> noPermIds) {
        List<Long> far = PermClassEntityHelper.getFARPermissionMap("fidm_modulerepository",dmModelId,RequestContext.get().getCurrUserId()).get("1");
        if (CollectionUtils.isNotEmpty(far)){
            noPermIds.addAll(far);
        }
        List<Long> fidm = PermClassEntityHelper.getFIDMPermissionMap("fidm_modulerepository",dmModelId,RequestContext.get().getCurrUserId()).get("1");
        if (CollectionUtils.isNotEmpty(fidm)){
            noPermIds.addAll(fidm);
        }
    }

    /**
     * Routes confirm to the list matching the cached kind; if no kind was picked, or THEMEANALYSIS
     * was, the user is told to choose one first.
     */
    private void chooseSelectModule() {
        String contentType = getPageCache().get(CONTENTTYPE);
        if(!CONFIRMLIST.contains(contentType)){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择发布到组件库配置", "FarPublishContentPlugin_1", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        DynamicObject dmModel = (DynamicObject) getModel().getValue("dmmodel");
        // With no model the id passed on is 0, which still ends up in the map returned to the
        // parent.
        Long dmModelId = 0L;
        if (Objects.nonNull(dmModel)) {
            dmModelId = dmModel.getLong("id");
        }
        if (MYANALYSIS.equals(contentType)) {
            returnMyAnalysisInfo(dmModelId);
        }
        else if (MODULEANALYSIS.equals(contentType)) {
            returnModuleListInfo(dmModelId);
        }
    }

    /**
     * Re-filters the active list when "dmmodel" changes. It does nothing when the key is
     * unchanged, the model was cleared or no content kind has been chosen yet.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if ("dmmodel".equals(propertyName)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            if (newValue != null && oldValue != null && newValue.getPkValue().equals(oldValue.getPkValue())) {
                return;
            }
            if (Objects.isNull(newValue)) {
                return;
            }
            String contentType = getPageCache().get(CONTENTTYPE);
            if (Objects.isNull(contentType)) {
                return;
            }
            // The primary key is cast directly to Long, so the model entity's key must be a Long.
            Long newDmModelId = (Long) newValue.getPkValue();
            if (MYANALYSIS.equals(contentType)) {
                setMyAnalysisListFilter(newDmModelId);
            } else if (MODULEANALYSIS.equals(contentType)) {
                setModuleListFilter(newDmModelId);
            }
        }
    }


    /**
     * Only the first selected row is used, even if several are selected.
     */
    private void returnModuleListInfo(Long dmModeId) {
        BillList billList = this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows == null || selectedRows.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择卡片需要绑定的组件数据","FarPublishContentPlugin_2", "fi-bcm-formplugin", new Object[0]));
            return ;
        }
        ListSelectedRow listSelectedRow = selectedRows.get(0);
        Long moduleId = (Long) listSelectedRow.getPrimaryKeyValue();
        // The card id comes from the caller through the "card" custom parameter.
        Long cardId = (Long) getView().getFormShowParameter().getCustomParam(CARD);

        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("far_moduleandcard");

        // 查询表中是否已存在匹配记录
        QFilter cardQFilter = new QFilter(CARD, QCP.equals, cardId);
        QFilter moduleFilter = new QFilter(MODULEREPOSITORY,QCP.equals,moduleId);
        QFilter[] filters = {cardQFilter, moduleFilter};
        // The existence check keeps a second identical card/module link from being saved; the ids
        // are still returned to the parent when the link already exists.
        boolean exists = QueryServiceHelper.exists("far_moduleandcard", filters);
        if (!exists){
            dynamicObject.set(MODULEREPOSITORY, moduleId);
            dynamicObject.set(CARD, cardId);
            dynamicObject.set("creator", RequestContext.get().getCurrUserId());
            dynamicObject.set("createdate", TimeServiceHelper.now());
            dynamicObject.set(CARDTYPE,CardType.MODULE.getType());
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }
        // The parent gets the module id under the module card-type code, plus "dmmodel" and
        // "cardid".
        Map<String, Long> returnMap = Maps.newHashMapWithExpectedSize(1);
        returnMap.put(CardType.MODULE.getType(), moduleId);
        returnMap.put("dmmodel", dmModeId);
        returnMap.put("cardid", cardId);
        this.getView().returnDataToParent(returnMap);
        getView().close();

    }


    /**
     * Mirrors returnModuleListInfo, but stores the id in the "myanalysis" field and uses the
     * MYANALYSIS card type, both in the saved row and as the return key.
     */
    private void returnMyAnalysisInfo(Long dmModeId) {
        BillList billList = this.getView().getControl(MYANALYSISBILLLIST);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows == null || selectedRows.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择卡片需要绑定的分析数据","FarPublishContentPlugin_3", "fi-bcm-formplugin", new Object[0]));
            return ;
        }
        ListSelectedRow listSelectedRow = selectedRows.get(0);
        Long myAnalysisId = (Long) listSelectedRow.getPrimaryKeyValue();
        Long cardId = (Long) getView().getFormShowParameter().getCustomParam(CARD);

        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("far_moduleandcard");

        // 查询表中是否已存在匹配记录
        QFilter cardQFilter = new QFilter(CARD, QCP.equals, cardId);
        QFilter moduleFilter = new QFilter(MYANALYSIS,QCP.equals,myAnalysisId);
        QFilter[] filters = {cardQFilter, moduleFilter};
        boolean exists = QueryServiceHelper.exists("far_moduleandcard", filters);
        if (!exists){
            dynamicObject.set(MYANALYSIS, myAnalysisId);
            dynamicObject.set(CARD, cardId);
            dynamicObject.set("creator", RequestContext.get().getCurrUserId());
            dynamicObject.set("createdate", TimeServiceHelper.now());
            dynamicObject.set(CARDTYPE,CardType.MYANALYSIS.getType());
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }
        Map<String, Long> returnMap = Maps.newHashMapWithExpectedSize(1);
        returnMap.put(CardType.MYANALYSIS.getType(), myAnalysisId);
        returnMap.put("dmmodel", dmModeId);
        returnMap.put("cardid", cardId);
        this.getView().returnDataToParent(returnMap);
        getView().close();

    }


    /**
     * Before each page of the module list renders, swaps each row's stored "applytype" code for
     * the text from ModuleServiceHelper. Only the displayed page data changes; the saved records
     * stay as they are.
     */
    private void setCatalogText(BeforePackageDataEvent e) {
        for (DynamicObject object : e.getPageData()) {
            object.set(APPLYTYPE, ModuleServiceHelper.getDisplayApplyType(object.getString(APPLYTYPE)));
        }
    }
}
