/*
 * Drives a list page of disclosure templates for the current model: a catalog tree from the parent
 * class picks which templates the bill list shows, and toolbar buttons add, copy, enable, disable,
 * delete, preview, generate or edit them. Shared state lives in the page cache: the focused tree
 * node, the model id, a node permission flag and a per-template read-only flag, and
 * refrushBillList rebuilds the list filter from these each time. When the page is created, the
 * catalog root for the model is ensured before the list loads, and changing the model or the
 * include-children checkbox reloads the tree and the list. Destructive or multi-step actions go
 * through a confirm box or a modal form, and confirmCallBack and closedCallBack finish the work by
 * callback id and refresh the list.
 */
package kd.fi.bcm.formplugin.disclosure.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.disclosure.enums.DiscTemplateCatalogTypeEnum;
import kd.fi.bcm.business.disclosure.enums.DisclosureCopyEnum;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.disclosure.base.DisclosurePageJumpHelper;
import kd.fi.bcm.formplugin.disclosure.util.AppUtils;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * Title: 报告模板列表插件<br/>
 */
public class DiscTemplateListPlugin extends AbstractDiscTemplateTreePlugin {

    /**
     * Control key of the bill list; every method that reads the selection or reloads rows fetches
     * the list through it.
     */
    private static final String BILL_LIST_AP = "billlistap";
    /**
     * Page cache key holding the id of the focused catalog node; a null value means no node is
     * focused, which blocks bar_add and empties the list.
     */
    private static final String FOCUS_NODE_ID = "focusnodeid";
    /**
     * Field key of the checkbox that widens the list to templates in all descendant catalogs of
     * the focused node.
     */
    private static final String TREE_CHECK_BOX = "treecheckbox";
    private static final String TEMPLATE_CATALOG = "templatecatalog";
    private static final String CTL_MODEL = "modelbd";

    /**
     * Binds the list to the entity from getBizEntityNumber and routes hyperlink clicks to
     * hyperLinkClick, which opens the template editor from the number column.
     */
    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        billList.setBillFormId(getBizEntityNumber());
        billList.addHyperClickListener(this::hyperLinkClick);
    }

    /**
     * Row clicks come back to listRowClick, which enables or disables the toolbar for the clicked
     * template.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        billList.addListRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The root catalog is added before super.afterCreateNewData runs, and only then is the
        // model field set and the list loaded.
        setBtnVisable();
        Long dmModelId = this.getDMModelId();
        this.addCatalogRoot(dmModelId);
        super.afterCreateNewData(e);
        this.getModel().setValue(CTL_MODEL,dmModelId);
        // The model id is cached as text; bar_add and buildOpenFormPageParams read it back with
        // Long.valueOf, so it must be set before those buttons are used.
        this.getPageCache().put("KEY_MODEL_ID",dmModelId.toString());
        this.refrushBillList();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Nothing reacts to field changes unless validator passes.
        if(!validator()){
            return;
        }
        String key = e.getProperty().getName();
        if (key.equals(TREE_CHECK_BOX)) {
            this.refrushBillList();
            return;
        } else if (key.equals(CTL_MODEL)) {
            // Only the first change-set entry is read; when old and new model share a primary key
            // nothing reloads, and if either side is null the reload goes ahead.
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            if(newValue != null && oldValue != null && newValue.getPkValue().equals(oldValue.getPkValue())){
                return;
            }
            // The cache and the root catalog are updated for the new model first; then all tree
            // nodes are removed before initTree so no node of the previous model remains.
            this.getPageCache().put("KEY_MODEL_ID", this.getDMModelId().toString());
            this.addCatalogRoot(this.getDMModelId());
            TreeView tree = this.getControl(TEMPLATE_CATALOG);
            tree.deleteAllNodes();
            this.initTree();
            this.refrushBillList();
        }
    }

    /**
     * 设置不同版本的按钮是否显示
     */
    private void setBtnVisable() {
        // The report application shows the generate-report button and hides publish; every other
        // application gets the opposite.
        if(AppUtils.isFidmReport(this.getBizAppId())){
            this.getView().setVisible(false,"bar_publish");
            this.getView().setVisible(true, "bar_generatereport");
        }else{
            this.getView().setVisible(true,"bar_publish");
            this.getView().setVisible(false, "bar_generatereport");
        }
    }

    /**
     * 根据模型加入模板分类根节点
     */
    private void addCatalogRoot(Long dmModelId) {
        // Looks for a catalog numbered "root" in this model under the catalog-type filter; if none
        // exists it saves a new leaf root named and typed from the enum chosen by the application
        // id, then refreshes the tree.
        QFilter mqFilter = new QFilter("model", "=", dmModelId);
        QFilter nqFilter = new QFilter("number", "=", "root");
        boolean exists = QueryServiceHelper.exists("fidm_tmplcatalog", new QFilter[] {mqFilter,nqFilter,this.getCatalogtypeQFilter()});
        if (!exists) {
            DiscTemplateCatalogTypeEnum catalogTypeEnum = DiscTemplateCatalogTypeEnum.getCatalogByAppId(this.getBizAppId());
            DynamicObject catalog = BusinessDataServiceHelper.newDynamicObject("fidm_tmplcatalog");
            catalog.set("model", dmModelId);
            catalog.set("number", "root");
            catalog.set("longnumber", "root");
            catalog.set("name", catalogTypeEnum.getLanguageName());
            catalog.set("isleaf", Boolean.TRUE);
            catalog.set("catalogtype", catalogTypeEnum.getType());
            SaveServiceHelper.save(catalog.getDynamicObjectType(), new Object[] {catalog});
            this.refrushTree();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if(!validator()){
            return;
        }
        String key = evt.getItemKey();
        // 工具栏按钮
        switch (key) {
            case "bar_add":
                // Adding needs a focused catalog; the new-template form receives the cached model
                // id and the focused catalog id as Longs.
                String catelogId = this.getPageCache().get(FOCUS_NODE_ID);
                if (catelogId == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择模板分类后再操作。", "DiscTemplateListPlugin_2", "fi-bcm-formplugin"));
                    return;
                }
                Map<String, Object> params = new HashMap<String,Object>();
                params.put("modelId", Long.valueOf(this.getPageCache().get("KEY_MODEL_ID")));
                params.put("templateCatalogId", Long.valueOf(this.getPageCache().get(FOCUS_NODE_ID)));
                String title = ResManager.loadKDString("新增模板", "DiscTemplateListPlugin_3", "fi-bcm-formplugin");
                // Applications other than the report application use a different caption.
                if(!AppUtils.isFidmReport(this.getBizAppId())){
                    title = ResManager.loadKDString("新增看板", "DiscTemplateListPlugin_25", "fi-bcm-formplugin");
                }
                // Closing this form lands in closedCallBack under the action id fidm_template.
                this.openFormPage("fidm_template", title, params);
                break;
            // 删除按钮
            case "bar_delete":
                // Only asks for confirmation; the actual deletion runs in doDeleteTemplate after a
                // Yes.
                deleteTemplate();
                break;
            case "bar_copy":
                copyTempalte();
                break;
            // 启用
            case "bar_enable":
                // Enabling goes straight to setStatus without a confirm box.
                this.setStatus(true);
                break;
            // 禁用
            case "bar_disable":
                // Only the first selected template is checked; a confirm appears only when it is
                // enabled, and its Yes calls setStatus(false).
                DynamicObject[] tempObjs = getSelectedTempDynaObjs(ResManager.loadKDString("请选择具体行。", "DiscTemplateListPlugin_4", "fi-bcm-formplugin"));
                if (tempObjs != null) {
                    if (tempObjs[0].getBoolean("status")) {
                        this.getView().showConfirm(String.format(ResManager.loadKDString("您正在禁用名称为“%s”的报告模板，禁用后模板将不能生成报告，是否继续？","DiscTemplateListPlugin_6","fi-bcm-formplugin"),tempObjs[0].getString("name")),MessageBoxOptions.OKCancel, 
                                new ConfirmCallBackListener("disableTempalte_comfirm", this));
                    } else {
                        this.getView().showTipNotification(
                            ResManager.loadKDString("该模板已经是禁用状态。", "DiscTemplateListPlugin_5", "fi-bcm-formplugin"));
                        return;
                    }
                }
                break;
            case "bar_preview":
                // Preview requires at least one chapter for the first selected template.
                String previewMsg = ResManager.loadKDString("请先进入模板编辑页面，新增章节后再进行预览。", "DiscTemplateListPlugin_19", "fi-bcm-formplugin");
                if(!this.checkHaveChapterIds(previewMsg)){
                    return;
                }
                Map<String, Object> preview = this.buildOpenFormPageParams();
                if (preview != null) {
                    this.openFormPage("fidm_report_preview", ResManager.loadKDString("预览", "DiscTemplateListPlugin_7", "fi-bcm-formplugin"), preview);
                }
                break;
            case "bar_generatereport":
                Map<String, Object> generatereport = this.buildOpenFormPageParams();
                if (generatereport != null) {
                    // Generating reloads only the status field; a disabled template gets a tip, an
                    // enabled one must also have a chapter before the generate form opens.
                    DynamicObject tmpl = BusinessDataServiceHelper.loadSingle(generatereport.get("templateId"), "fidm_template", "status");
                    if(tmpl.getBoolean("status")){
                        String generateMsg = ResManager.loadKDString("请先进入模板编辑页面，新增章节后再生成报告。", "DiscTemplateListPlugin_20", "fi-bcm-formplugin");
                        if(!this.checkHaveChapterIds(generateMsg)){
                            return;
                        }
                        this.openFormPage("fidm_report_generate", ResManager.loadKDString("生成报告", "DiscTemplateListPlugin_8", "fi-bcm-formplugin"), generatereport);
                    }else{
                        this.getView().showTipNotification(ResManager.loadKDString("该模板已禁用，请先启用。", "DiscTemplateListPlugin_9", "fi-bcm-formplugin"));
                    }
                }
                break;
            case "bar_refresh":
                // Refresh rebuilds the tree, then the permission cache for the focused node, then
                // the list, so the list filter sees the new tree state.
                this.refrushTree();
                this.refreshPermCache();
                this.refrushBillList();
                break;
            case "bar_baseinfo":
                this.modifyBaseInfo();
                break;
            default:
                break;
        }
    }
    
    /**
     * 点击控制按钮，通过快速编辑-修改模板的基本信息
     */
    private void modifyBaseInfo(){
        // Opens the first selected template in edit mode as a modal form; on close with return
        // data closedCallBack refreshes the list.
        Object[] selectedIds = this.getSelectedIds();
        if(selectedIds == null || selectedIds.length <= 0){
            return;
        }
        Object templateID = selectedIds[0];
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("fidm_template");
        param.setCaption(ResManager.loadKDString("基本信息", "DiscTemplateListPlugin_28", "fi-bcm-formplugin"));
        param.setPkId(templateID);
        param.setCustomParam("templateId", templateID);
        param.setStatus(OperationStatus.EDIT);
        param.setCloseCallBack(new CloseCallBack(this, "fidm_tmpl_modifyBaseInfo"));
        this.getView().showForm(param);
    }
    
    private void refreshPermCache(){
        // The cached readonlylist entry is dropped before the focused node is checked again.
        this.getPageCache().remove("readonlylist");
        String nodeId = this.getPageCache().get(FOCUS_NODE_ID);
        // A read-only focused node stores nodeperm "2" and disables the buttons; otherwise
        // nodeperm is "3". listRowClick skips its per-row logic while nodeperm is "2".
        if(!StringUtil.isEmptyString(nodeId) && isNodeReadOnly(nodeId)){
            this.getPageCache().put("nodeperm", "2");
            this.setButtonEnable(Boolean.FALSE, Boolean.TRUE);
        }else{
            this.getPageCache().put("nodeperm", "3");
            this.setButtonEnable(Boolean.TRUE, Boolean.TRUE);
        }
    }
    
    /**
     * 编辑 生成报告 预览前进行校验
     */
    private boolean checkHaveChapterIds(String msg){
        // Returns false quietly when nothing is selected, since getSelectedIds has already shown a
        // tip; otherwise true only when a fidm_chapter row points at the first selected template,
        // and shows msg if not.
        Object[] selectedIds = this.getSelectedIds();
        if(selectedIds == null || selectedIds.length <= 0){
            return false;
        }
        if(QueryServiceHelper.exists("fidm_chapter", new QFilter("template", QCP.equals, selectedIds[0]).toArray())){
            return true;
        }
        this.getView().showTipNotification(msg);
        return false;
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        // The first selected row decides the buttons: a read-only catalog gives (FALSE, TRUE) and
        // template flag "true"; else the per-template permission decides. The flag is later passed
        // to showTemplateEdit.
        if (billList.getSelectedRows().size() > 0 && !StringUtil.equals("2", this.getPageCache().get("nodeperm"))) {
            Object[] selectNodeIds = billList.getSelectedRows().getPrimaryKeyValues();
            // Stays 0 when the list returns no key values.
            Long selectNodeId = 0L;
            if (selectNodeIds != null) {
                selectNodeId = LongUtil.toLong(selectNodeIds[0]);
            }
            DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache(selectNodeId, "fidm_template");
            String cataLogId = template.getString("templatecatalog.id");
            boolean isCatalogOnlyRead = this.isNodeReadOnly(cataLogId);
            if (isCatalogOnlyRead) {
                this.setButtonEnable(Boolean.FALSE, Boolean.TRUE);
                this.getPageCache().put("template", "true");
            } else {
                String perm = PermClassEntityHelper.getSingleFIDMPermission("fidm_template", selectNodeId, this.getDMModelId(), this.getUserId(), "fidmmodel");
                // A read-only permission gives (FALSE, FALSE) with flag "true"; any other value
                // gives (TRUE, FALSE) with flag "false".
                if (PermEnum.READONLY.getValue() == Integer.parseInt(perm)) {
                    this.setButtonEnable(Boolean.FALSE, Boolean.FALSE);
                    this.getPageCache().put("template", "true");
                } else {
                    this.setButtonEnable(Boolean.TRUE, Boolean.FALSE);
                    this.getPageCache().put("template", "false");
                }
            }
        } else if (billList.getSelectedRows().size() == 0 && !StringUtil.equals("2", this.getPageCache().get("nodeperm"))) {
            // With the selection cleared and the node not read-only, buttons return to the enabled
            // state.
            this.setButtonEnable(Boolean.TRUE, Boolean.FALSE);
        }
    }

    private void copyTempalte() {
        DynamicObject[] tempObjs = getSelectedTempDynaObjs(ResManager.loadKDString("请选择具体行。", "DiscTemplateListPlugin_10", "fi-bcm-formplugin"));
        if (tempObjs != null) {
            // The copy gets "copy" appended to number and name, e.g. number T01 becomes T01copy.
            String newNumber = tempObjs[0].getString("number").concat("copy");
            String newName = tempObjs[0].getString("name").concat("copy");
            // 验证如果编码超过50位或者名称超过100位，无法复制，让用户先确认
            QFilter qf = new QFilter("model", QCP.equals, tempObjs[0].getLong("model.id"));
            qf.and("number", QCP.equals, newNumber);
            // A number over 50 characters, a name over 100, or a number already present asks for
            // confirmation; its Yes opens the fidm_data_copy form instead of copying directly.
            if (newNumber.length() > 50 || newName.length() > 100) {
                this.getView().showConfirm(ResManager.loadKDString("您复制生成的报告模板编码或名称超过制定长度无法保存，是否继续？", "DiscTemplateListPlugin_11", "fi-bcm-formplugin"), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("copyTempalte_comfirm", this));
            } else if (QueryServiceHelper.exists("fidm_template", qf.toArray())) {
                this.getView().showConfirm(ResManager.loadKDString("您复制生成的报告模板编码已存在，是否继续？", "DiscTemplateListPlugin_12", "fi-bcm-formplugin"), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("copyTempalte_comfirm", this));
            } else {
                // With no conflict the copy is made directly, then the list reloads.
                DiscTemplateUtil.copyTempalte(tempObjs[0], newNumber, newName);
                this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "DiscTemplateListPlugin_13", "fi-bcm-formplugin"));
                this.refrushBillList();
            }
        }
    }

    /**
     * Returns null when nothing is selected; type is always "generate", for preview as well as
     * generation.
     */
    private Map<String, Object> buildOpenFormPageParams() {
        Object[] selectedIds = this.getSelectedIds();
        if (selectedIds != null) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("modelId", Long.valueOf(this.getPageCache().get("KEY_MODEL_ID")));
            params.put("templateId", selectedIds[0]);
            params.put("type", "generate");
            return params;
        }
        return null;
    }

    private void deleteTemplate() {
        Object[] selectedIds = this.getSelectedIds();
        if (selectedIds != null) {
            // 生成过报告 禁止编辑 先删除报告再删除模板 预览生成的报告不用管
            QFilter qf = new QFilter("template", QCP.equals, selectedIds[0]);
            qf.and("ispreview", QCP.equals, "0");
            boolean existReport = QueryServiceHelper.exists("fidm_report", qf.toArray());
            if(existReport){// 如果已生成报告
                this.getView().showTipNotification(ResManager.loadKDString("该模板已经生成过报告，请先删除报告再进行删除。", "DiscTemplateListPlugin_14", "fi-bcm-formplugin"));
                return;
            }else{
                this.getView().showConfirm(ResManager.loadKDString("请确认是否删除？", "DiscTemplateListPlugin_15", "fi-bcm-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleteTemplate_comfirm", this));
            }
        }
    }

    /**
     * Works on the first selected template; only enabling an already enabled one is refused, then
     * status is written as "1" or "0", the array saved and the list reloaded.
     */
    private void setStatus(boolean status) {
        DynamicObject[] tempObjs = this.getSelectedTempDynaObjs(ResManager.loadKDString("请选择具体行。", "DiscTemplateListPlugin_10", "fi-bcm-formplugin"));
        if (tempObjs != null) {
            if (status && tempObjs[0].getBoolean("status")) {
                this.getView().showTipNotification(ResManager.loadKDString("该模板已经是启用状态。", "DiscTemplateListPlugin_16", "fi-bcm-formplugin"));
                return;
            } else {
                tempObjs[0].set("status", status ? "1" : "0");
                SaveServiceHelper.save(tempObjs);
                if (status) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "DiscTemplateListPlugin_17", "fi-bcm-formplugin"));
                } else {
                    this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "DiscTemplateListPlugin_24", "fi-bcm-formplugin"));
                }
                this.refrushBillList();
            }
        }

    }

    private void doDeleteTemplate() {
        // Selection is read again because this runs after the confirm box closes.
        Object[] selectedIds = this.getSelectedIds();
        if (selectedIds == null || selectedIds.length == 0) {
            return;
        }
        DynamicObject tempalte = QueryServiceHelper.queryOne("fidm_template", "id,number,status,name", new QFilter("id", QCP.equals, selectedIds[0]).toArray());
        if (tempalte == null) {
            return;
        }
        // Any status other than "0" blocks deletion with a tip.
        if (!"0".equals(tempalte.getString("status"))) {
            this.getView().showTipNotification(ResManager.loadKDString("当前模板已启用，请先禁用后再删除。", "DiscTemplateListPlugin_33", "fi-bcm-formplugin"));
            return;
        }
        // Deletion runs in this order: template, its permission-entity rows for this model, all
        // its reports, module repository rows linked from chapter entries, variables and datasets
        // by chapter id, and finally the chapters.
        QFilter filter = new QFilter("id", QCP.in, selectedIds[0]);
        DeleteServiceHelper.delete("fidm_template", filter.toArray());
        // 删除报表权限实体
        QFilter permFilter = new QFilter("entityid", "in", selectedIds[0]);
        permFilter.and("fidmmodel", QCP.equals, this.getDMModelId());
        DeleteServiceHelper.delete("bcm_permclass_entity", permFilter.toArray());
        // 如果存在预览报告也一起删除
        QFilter qf = new QFilter("template", QCP.equals, selectedIds[0]);
        DeleteServiceHelper.delete("fidm_report", qf.toArray());
        QFilter chapterfilter = new QFilter("template", QCP.equals, selectedIds[0]);
        DynamicObjectCollection chapters = QueryServiceHelper.query("fidm_chapter", "id", chapterfilter.toArray());
        // Chapter ids are gathered before anything chapter-related is deleted, because variables
        // and datasets are keyed by chapterid and the chapters are removed last.
        List<Long> chapterIds = new ArrayList<Long>(2);
        chapters.stream().forEach(m -> {
            chapterIds.add(m.getLong("id"));
        });
        for (Long chapterId : chapterIds) {
            //获取章节关联的模块库ID
            DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
            DynamicObjectCollection chapterModules = chapter.getDynamicObjectCollection("entryentity");
            // Entries without a module (id 0) are dropped and duplicates removed, e.g. ids 5, 0,
            // 5, 7 become 5, 7.
            List<Long> moduleIds = chapterModules.stream().map(e->e.getLong("module.id")).filter(e->!e.equals(0L)).distinct().collect(Collectors.toList());
            //删除关联模块库数据
            if (moduleIds.size() > 0) {
                DeleteServiceHelper.delete("fidm_modulerepository", new QFilter[] {new QFilter("id", QCP.in, moduleIds)});
            }
        }
        //删除变量、数据集、章节
        DeleteServiceHelper.delete("fidm_disc_variable", new QFilter("chapterid", QCP.in, chapterIds).toArray());
        DeleteServiceHelper.delete("fidm_dataset", new QFilter("chapterid", QCP.in, chapterIds).toArray());
        DeleteServiceHelper.delete("fidm_chapter", chapterfilter.toArray());
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DiscTemplateListPlugin_23", "fi-bcm-formplugin"));
        this.refrushBillList();
    }

    /**
     * Shows a tip and returns null when nothing is selected, so callers need only a null check;
     * callers use only the first key.
     */
    private Object[] getSelectedIds() {
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        if (billList.getSelectedRows().size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择具体行。", "DiscTemplateListPlugin_10", "fi-bcm-formplugin"));
            return null;
        }
        return billList.getSelectedRows().getPrimaryKeyValues();
    }

    private void openFormPage(String formId, String caption, Map<String, Object> params) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        // The class name is written into the caller's map before it becomes the form's custom
        // params.
        params.put("classname", DiscTemplateListPlugin.class.getName());
        formShowParameter.setCustomParams(params);
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(caption);
        // The close callback's action id is the form id, which closedCallBack uses to branch.
        CloseCallBack closeCallBack = new CloseCallBack(this, formId);
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // The template form returns the new template id as a Long, which opens its editor; the
        // list is refreshed whether or not an id came back.
        if (actionId.equals("fidm_template")) {
            if (returnData != null) {
                DisclosurePageJumpHelper.showTemplateEdit(this.getView(), this.getDMModelId(), (Long) returnData,this.getPageCache().get("template"));
            }
            this.refrushBillList();
        } else if (actionId.equals("fidm_report_preview") && returnData != null) {
            // The preview form returns a serialized string that is deserialized into the document
            // address before display.
            this.showPreviewDoc((String) deSerializedBytes((String) returnData));
        } else if (actionId.equals("fidm_data_copy") && returnData != null) {
            this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "DiscTemplateListPlugin_13", "fi-bcm-formplugin"));
            this.refrushBillList();
        } else if (actionId.equals("fidm_tmpl_modifyBaseInfo") && returnData != null) {
            this.refrushBillList();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        // The first three callbacks act only on Yes.
        if ("deleteTemplate_comfirm".equals(callBackId) && mbce.getResult().equals(MessageBoxResult.Yes)) {
            this.doDeleteTemplate();
        } else if ("copyTempalte_comfirm".equals(callBackId) && mbce.getResult().equals(MessageBoxResult.Yes)) {
            Object[] selectedIds = this.getSelectedIds();
            if (selectedIds != null && selectedIds.length > 0) {
                // The copy form gets the model id, the source template id and the template copy
                // type; its close callback reports success.
                Map<String, Object> params = new HashMap<String, Object>(2);
                params.put("dmmodelid", this.getDMModelId());
                params.put("copyId", LongUtil.toLong(selectedIds[0]));
                params.put("copyType", DisclosureCopyEnum.Template.getType());
                this.openFormPage("fidm_data_copy", ResManager.loadKDString("报告模板复制", "DiscTemplateListPlugin_30", "fi-bcm-formplugin"), params);
            }
        } else if ("disableTempalte_comfirm".equals(callBackId) && mbce.getResult().equals(MessageBoxResult.Yes)) {
            setStatus(false);
        } else if ("settingmodel".equals(callBackId)) {
            ListShowParameter lShowParameter = new ListShowParameter();
            lShowParameter.setBillFormId("fidm_model");
            Map<String, Object> parameter = new HashMap<String, Object>();
            lShowParameter.setCustomParams(parameter);
            lShowParameter.setCustomParam("billFormId", "fidm_model");
            lShowParameter.setCustomParam("ServiceAppId", this.getView().getFormShowParameter().getServiceAppId());
            lShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(lShowParameter);
            this.getView().invokeOperation("close");
        }

    }

    @Override
    protected void refrushBillList() {
        // Combines model, catalog and permission conditions, clears the selection before applying
        // them, and sorts by sequence then number.
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        QFilter filter = new QFilter("model", QCP.equals, getDMModelId());
        getCatalogqFilter(filter);
        this.addPermClassFilter(filter);
        billList.clearSelection();
        billList.setFilterParameter(new FilterParameter(filter, "sequence asc,number asc"));
        billList.refresh();
    }
    
    /**
     * Appends a not-in condition on id built from the id list returned under key "1" of the
     * permission map for this model and user.
     */
    private void addPermClassFilter(QFilter qFilter){
        List<Long> noPermIds = new ArrayList<>();
        noPermIds.addAll(PermClassEntityHelper.getFIDMPermissionMap("fidm_template", this.getDMModelId(), Long.valueOf(this.getUserId())).get("1"));
        qFilter.and(new QFilter("id","not in",noPermIds));
    }

    private void getCatalogqFilter(QFilter filter) {
        // Changes the passed filter in place, adding a catalog condition based on the focused
        // node.
        String nodeId = this.getPageCache().get(FOCUS_NODE_ID);
        if (nodeId != null) {
            QFilter qFilter1 = new QFilter(TEMPLATE_CATALOG, QCP.equals, LongUtil.toLong(nodeId));
            // The checkbox value is read as text and parsed with Boolean.parseBoolean.
            boolean isallchild = Boolean.parseBoolean(this.getModel().getValue(TREE_CHECK_BOX).toString());
            if (isallchild) {
                @SuppressWarnings("unchecked")
                List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils.fromJsonString(this.getPageCache().get("treelist"), List.class);
                List<String> list = new ArrayList<>(16);
                this.queryAllChildNodeList(nodeId, treeList, list);
                if (list.size() > 0) {
                    qFilter1.or(TEMPLATE_CATALOG, QCP.in, LongUtil.toLongList(list));
                }
            }
            filter.and(qFilter1);
        } else {
            // With no focused node the condition 1 not equal to 1 is added, so the list shows no
            // rows.
            filter.and(new QFilter("1", QCP.not_equals, 1));
        }
    }

    public void hyperLinkClick(HyperLinkClickEvent arg) {
        // 编号列的点击事件
        if (arg.getFieldName().equals("number")) {
            ListSelectedRow currentRow = ((BillListHyperLinkClickEvent) arg).getCurrentRow();
            // Opens the editor for the clicked row, passing the cached per-template read-only
            // flag.
            DisclosurePageJumpHelper.showTemplateEdit(this.getView(), this.getDMModelId(), (Long) currentRow.getPrimaryKeyValue(),this.getPageCache().get("template"));
        }
    }


    
    @Override
    public void checkPerm(String opkey) {
        // For the five listed operations, a cached categoryReadOnly entry brings up a tip;
        // super.checkPerm runs in every case.
        if ((opkey.equals("btn_addnew") || opkey.equals("btn_modify") || opkey.equals("btn_delete") || opkey.equals("btn_up") || opkey.equals("btn_down"))
            && this.getPageCache().get("categoryReadOnly") != null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前模板分类您仅有“只读”权限，不能进行此操作。","DiscTemplateListPlugin_18","fi-bcm-formplugin"));
        }
        super.checkPerm(opkey);
    }

    /**
     * 预览报告
     */
    private void showPreviewDoc(String docUrl) {
        // An empty address shows nothing; otherwise the caption defaults to the preview text and
        // is replaced by the template name when a selected template loads.
        if(StringUtil.isEmptyString(docUrl)){
            return;
        }
        String name = ResManager.loadKDString("预览", "DiscTemplateListPlugin_31", "fi-bcm-formplugin");
        Object[] selectedIds = this.getSelectedIds();
        if (selectedIds != null && selectedIds.length > 0) {
            DynamicObject templateDy = BusinessDataServiceHelper.loadSingleFromCache(selectedIds[0], "fidm_template", "id, name, number");
            if (templateDy != null) {
                name = templateDy.getString("name");
            }
        }
        DisclosurePageJumpHelper.showPreviewDoc(this.getView(), this.getDMModelId(), docUrl, name);
    }

    @Override
    public String getModelSign() {
        // Hands the model field key to the parent class.
        return CTL_MODEL;
    }
}
