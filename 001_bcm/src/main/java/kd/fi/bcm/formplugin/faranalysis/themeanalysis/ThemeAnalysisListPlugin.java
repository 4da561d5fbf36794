/*
 * Shows a card-style list of theme analysis records for the current model. The model id and any
 * search text live in the page cache under "dmmodelid" and SEARCH_LIST_TEMP. refreshBill rebuilds
 * the list filter from those entries whenever the model, the search box or a saved form changes.
 * Toolbar items and buttons lead to add (a modal form), copy, delete, edit layout and preview;
 * edit layout and preview open or reactivate main-window tabs whose page ids are built from the
 * record id. Deletion is two-step: actionDelete validates the selection and asks for confirmation,
 * and confirmCallBack does the delete. Row clicks look up the user's permission on the clicked
 * record, cache it for the layout tab, and enable or disable delete and copy.
 */
package kd.fi.bcm.formplugin.faranalysis.themeanalysis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseDMListPlugin;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * @class:ThemeAnalysisListPlugin
 * @desc:主题分析列表插件
 **/
public class ThemeAnalysisListPlugin extends AbstractBaseDMListPlugin implements HyperLinkClickListener {

    /**
     * Serves as both the list's model field name and the column used in every list filter built by
     * setBillListFilter.
     */
    public static final String disc_model = "model";
    public static final String BILLLISTAP = "billlistap";
    /**
     * Links the confirmation shown in actionDelete to the delete branch in confirmCallBack; both
     * must use this same id.
     */
    public static final String callbackid_del_confirm = "callbackid_del_confirm";
    /**
     * Page cache key for the search box text; when the key is absent, setBillListFilter adds no
     * number/name condition.
     */
    public static final String SEARCH_LIST_TEMP = "search_list_temp";
    public static final String BTN_COPY = "btn_copy";
    public static final String BTN_EDIT = "btn_edit";
    public static final String BTN_EDIT_ITEM = "btn_edit_item";
    public static final String BTN_ADDNEW = "btn_addnew";
    public static final String BTN_DELETE = "btn_delete";
    public static final String BTN_REFRESH= "btn_refresh";
    public static final String BTN_PREVIEW = "btn_preview";
    /**
     * Custom parameter key, with ADDNEW or EDIT as its value, passed to the far_themeanalysis form
     * by openThemeAnalysis.
     */
    public static final String OPERATION = "operation";
    public static final String ADDNEW = "addnew";
    public static final String EDIT = "edit";
    private static final String BILL_LIST_AP = "billlistap";
    // 权限类型
    private static final String ANISISPERM = "anisisperm";

    @Override
    public void initialize() {
        super.initialize();
    }


    /**
     * 注册事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Hyperlink clicks on a list row reach hyperLinkClick, which opens the preview tab for the
        // focused row.
        BillList billList = this.getControl(BILLLISTAP);
        billList.addHyperClickListener(this);
        // 列表行单击事件
        billList.addListRowClickListener(this);
        // 给按钮添加点击事件
        this.addClickListeners(BTN_PREVIEW, BTN_COPY, BTN_EDIT);
        // 给查询输入框注册回车事件
        Search search = this.getControl("searchap");
        // Pressing Enter in the search box stores or clears the text and reloads the list at once.
        search.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                // Null or empty text removes the cache entry so the list returns to showing every
                // permitted record of the model; e.g. entering "abc" instead later filters number
                // or name by %abc%.
                if (event.getText() != null && !"".equals(event.getText())) {
                    getPageCache().put(SEARCH_LIST_TEMP, event.getText());
                } else {
                    getPageCache().remove(SEARCH_LIST_TEMP);
                }
                refreshBill();
            }
        });
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // Sets the default model when a new list page is created, then loads the first page of
        // data.
        super.afterCreateNewData(e);
        //设置体系业务字段默认值
        Long modelId = getUserSelect();
        // A null or zero model id counts as no model chosen; "dmmodelid" then stays unset and
        // setBillListFilter returns its empty-result filter.
        if (null != modelId && !modelId.equals(0L)) {
            this.getModel().setValue(disc_model, modelId);
            // Stored as a string because setBillListFilter, openThemeAnalysis and propertyChanged
            // read the model from the page cache, not from the model field.
            getPageCache().put("dmmodelid", modelId.toString());
        }
        BillList billList = this.getControl(BILLLISTAP);
        // 设置列表展示为卡片效果
        billList.setDefaultView("cardview");
        billList.addHyperClickListener(this);
        // Needed so the card view is filtered by the default model from the start.
        refreshBill();
    }


    /**
     * 列表数据超链接click事件
     *
     * @param hyperLinkClickEvent
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        BillList list = (BillList) hyperLinkClickEvent.getSource();
        // Uses the focused row rather than the selection; the preview opens for the row whose link
        // was clicked.
        Object pkId = list.getFocusRowPkId();
        openThemeAnalysisView(pkId.toString());
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only the delete confirmation is handled here; other callback ids fall through to the
        // parent handling done above.
        switch (callBackId) {
            case callbackid_del_confirm:
                // Any answer other than Yes leaves the data untouched.
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    BillList billList = this.getControl(BILLLISTAP);
                    Set<Object> ids = new HashSet<>(10);
                    // Collects the primary keys of every selected row, though actionDelete only
                    // lets the confirmation appear when exactly one row is selected.
                    billList.getSelectedRows().forEach(e -> ids.add(e.getPrimaryKeyValue()));
                    QFilter filter = new QFilter("id", "in", ids);
                    // Deletes directly by id filter. refreshBill then reloads the list and clears
                    // the selection so the removed row cannot stay selected.
                    BusinessDataWriter.delete("far_themeanalysis", new QFilter[]{filter});
                    refreshBill();
                    getView().showSuccessNotification(ResManager.loadKDString("\u5220\u9664\u6210\u529f\u3002", "ThemeAnalysisListPlugin_0", "fi-bcm-formplugin", new Object[0]));
                }
                break;
        }
    }

    /**
     * 按钮功能
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Every toolbar action requires a model; a null or zero id shows a tip and stops before
        // any action runs.
        Long modelId = getDMModelId();
        if (null == modelId || modelId.equals(0L)) {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u4f53\u7cfb", "AbstractBaseFormPlugin_5", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String key = evt.getItemKey();
        switch (key) {
            case BTN_ADDNEW:
                // Passing null puts openThemeAnalysis in add mode.
                openThemeAnalysis(null);
                break;
            case BTN_DELETE:
                actionDelete();
                break;
            case BTN_REFRESH:
                refreshBill();
                break;
            case BTN_COPY:
                copyNewThemeAnalysis();
                break;
            case BTN_EDIT_ITEM:
                actionLayout();
            default:
                break;
        }
    }

    /**
     * 按钮事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Applies the same model guard as itemClick to the plain buttons registered in
        // registerListener.
        Long modelId = getDMModelId();
        if (null == modelId || modelId.equals(0L)) {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u4f53\u7cfb", "AbstractBaseFormPlugin_5", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // Plain buttons are told apart by their control key, unlike toolbar items, which use the
        // item key.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case BTN_COPY:
                copyNewThemeAnalysis();
                break;
            case BTN_PREVIEW:
                BillList billList = this.getControl(BILLLISTAP);
                //聚焦选中行数据id
                Object pkId = billList.getFocusRowPkId();
                // With no focused row, preview does nothing and shows no message.
                if (pkId == null) {
                    break;
                }
                openThemeAnalysisView(pkId.toString());
                break;
            case BTN_EDIT:
                actionLayout();
            default:
                break;
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // The action id matches the CloseCallBack set in openThemeAnalysis, so only that modal
        // form's closing is handled.
        switch (actionId) {
            case "far_themeanalysis":
                // Non-null return data is taken as a saved record; closing without returning data
                // shows nothing and keeps the list as it is.
                if (Objects.nonNull(returnData)) {
                    getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002", "ThemeAnalysisListPlugin_1", "fi-bcm-formplugin", new Object[0]));
                    refreshBill();
                }
                break;
        }
    }

    /**
     * 删除方法
     */
    private void actionDelete() {
        BillList billList = this.getControl(BILLLISTAP);
        // Exactly one selected row is required; zero or several rows lead to the
        // ThemeAnalysisListPlugin_2 tip.
        if (null != billList.getSelectedRows() && billList.getSelectedRows().size() == 1) {
            // The record is reloaded so that a row already deleted elsewhere is reported with tip
            // ThemeAnalysisListPlugin_3 instead of going to confirmation.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(billList.getSelectedRows().get(0).getPrimaryKeyValue(), "far_themeanalysis");
            if (dynamicObject == null) {
                getView().showTipNotification(ResManager.loadKDString("\u6240\u9009\u6570\u636e\u5df2\u5220\u9664\uff0c\u8bf7\u5237\u65b0\u5217\u8868\u6570\u636e\u540e\u518d\u64cd\u4f5c\u3002", "ThemeAnalysisListPlugin_3", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // 获取主页面
            IFormView mainPageView = this.getView().getMainView();
            // 找到已打开的子页面 ID+标识
            String themeAnalysisId = dynamicObject.getString("id");
            // These page ids must match the formats built in openThemeAnalysisLayout and
            // openThemeAnalysisView, or an open tab will go undetected. For id 100 and main page
            // id P they are "100far_themeanalysislayout" and "100far_themeanalysisviewP".
            String layoutPageId = themeAnalysisId + "far_themeanalysislayout";
            String viewPageId = themeAnalysisId + "far_themeanalysisview" + mainPageView.getPageId();
            IFormView themeAnalysisOpenLayout = mainPageView.getView(layoutPageId);
            IFormView themeAnalysisOpenView = mainPageView.getView(viewPageId);
            // Deletion is refused while either the layout tab or the preview tab of this record is
            // open; the tip names the record by its number.
            if (Objects.nonNull(themeAnalysisOpenLayout) || Objects.nonNull(themeAnalysisOpenView)) {
                getView().showTipNotification(String.format(ResManager.loadKDString("\u5f53\u524d\u770b\u677f\u5df2\u5728\u5176\u4ed6\u9875\u7b7e\u4e2d\u6253\u5f00\uff0c\u8bf7\u5148\u5173\u95ed\u4e3b\u9898\u770b\u677f\u3010%s\u3011\u9875\u7b7e\u3002", "ThemeAnalysisListPlugin_13", "fi-bcm-formplugin", new Object[0]),
                        dynamicObject.getString("number")));
            } else {
                // Only asks for confirmation; the delete itself runs in confirmCallBack under
                // callbackid_del_confirm.
                getView().showConfirm(String.format(ResManager.loadKDString("\u60a8\u6b63\u5728\u5220\u9664\u7f16\u7801\u4e3a\u201c%1$s\u201d\uff0c\u540d\u79f0\u4e3a\u201c%2$s\u201d\u7684\u4e3b\u9898\u5206\u6790\uff0c\u662f\u5426\u7ee7\u7eed\uff1f", "ThemeAnalysisListPlugin_4", "fi-bcm-formplugin", new Object[0]),
                        dynamicObject.getString("number"), dynamicObject.getString("name")), MessageBoxOptions.YesNo, new ConfirmCallBackListener(callbackid_del_confirm, this));
            }
        } else {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u6761\u8981\u5220\u9664\u7684\u6570\u636e\u3002", "ThemeAnalysisListPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 编辑
     */
    private void actionLayout() {
        BillList billList = this.getControl(BILLLISTAP);
        // Uses the same one-row rule and reload check as actionDelete, but opens the layout tab
        // instead of deleting.
        if (null != billList.getSelectedRows() && billList.getSelectedRows().size() == 1) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(billList.getSelectedRows().get(0).getPrimaryKeyValue(), "far_themeanalysis");
            if(dynamicObject == null){
                getView().showTipNotification(ResManager.loadKDString("\u6240\u9009\u6570\u636e\u5df2\u5220\u9664\uff0c\u8bf7\u5237\u65b0\u5217\u8868\u6570\u636e\u540e\u518d\u64cd\u4f5c\u3002", "ThemeAnalysisListPlugin_3", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            openThemeAnalysisLayout(dynamicObject.getString("id"));
        } else {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u6761\u9700\u8981\u7f16\u8f91\u7684\u6570\u636e\u3002", "ThemeAnalysisListPlugin_9", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 刷新列表
     */
    private void refreshBill() {
        BillList billList = this.getControl(BILLLISTAP);
        // The filter is rebuilt from the page cache each time, so model, search text and
        // permission exclusions always reflect the current state.
        FilterParameter fp = new FilterParameter();
        fp.setFilter(setBillListFilter());
        billList.setFilterParameter(fp);
        // Clearing the selection keeps stale selected ids from driving later delete, copy or edit
        // actions.
        billList.clearSelection();
        billList.refresh();
    }


    /**
     * 设置过滤条件
     *
     * @return
     */
    private QFilter setBillListFilter() {
        // 未选体系时不返回任何数据
        if (getPageCache().get("dmmodelid") == null) {
            return new QFilter(disc_model, "=", -1);
        }
        // The cache holds the id as a string; e.g. "123" is parsed back to 123L for the model
        // condition.
        Long modelId = Long.valueOf(getPageCache().get("dmmodelid"));
        QFilter filter = new QFilter(disc_model, "=", modelId);
        if (getPageCache().get(SEARCH_LIST_TEMP) != null) {
            String searchStr = getPageCache().get(SEARCH_LIST_TEMP);
            // The search text matches either number or name, and this OR group is ANDed with the
            // model condition; e.g. "sales" gives model = id AND (number like %sales% OR name like
            // %sales%).
            QFilter filter1 = new QFilter("number", "like", "%" + searchStr + "%");
            filter1.or("name", "like", "%" + searchStr + "%");
            filter.and(filter1);
        }
        // 排除当前用户无权限的数据id
        List<Long> noPermIds = getNoPermIds(modelId);
        // Removes the records that getNoPermIds returns for this model and user, applied after the
        // model and search conditions.
        filter.and("id", "not in", noPermIds);
        return filter;
    }

    /**
     * 打开主题分析窗口
     *
     * @param id
     */
    private void openThemeAnalysis(String id) {
        // Builds the form parameters from a map; pkId is null in add mode.
        Map<String, Object> openParameter = new HashMap<>(16);
        openParameter.put("formId", "far_themeanalysis");
        openParameter.put("pkId", id);
        // Checks for a model in the cache before the form is created, and shows error
        // ThemeAnalysisListPlugin_5 when none is set.
        if (getPageCache().get("dmmodelid") == null) {
            getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u8fdb\u5165\u4f53\u7cfb\u7ba1\u7406\u9875\u9762\u8bbe\u7f6e\u5f53\u524d\u5e94\u7528\u4f53\u7cfb\uff01", "ThemeAnalysisListPlugin_5", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
        // The modal form receives the model id as the cached string.
        formShowParameter.setCustomParam("dmmodelid", getPageCache().get("dmmodelid"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // A null id selects the add caption and ADDNEW; any other id selects the edit caption and
        // EDIT.
        if (id == null) {
            formShowParameter.setCustomParam(OPERATION, ADDNEW);
            formShowParameter.setCaption(ResManager.loadKDString("\u4e3b\u9898\u65b0\u589e", "ThemeAnalysisListPlugin_6", "fi-bcm-formplugin", new Object[0]));
        } else {
            formShowParameter.setCustomParam(OPERATION, EDIT);
            formShowParameter.setCaption(ResManager.loadKDString("\u4e3b\u9898\u7f16\u8f91", "ThemeAnalysisListPlugin_7", "fi-bcm-formplugin", new Object[0]));
        }
        // The "far_themeanalysis" action id is what closedCallBack matches to show the save notice
        // and refresh.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "far_themeanalysis"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 以页签方式打开主题分析展示页面
     *
     * @param themeAnalysisId
     */
    private void openThemeAnalysisView(String themeAnalysisId) {
        // 获取主页面视图
        IFormView mainPageView = this.getView().getMainView();
        // 获取父页面视图
        IFormView parentView = this.getView().getParentView();
        // 页签的页面id格式：主题分析id+标识+主页面PageId
        String pageId = themeAnalysisId + "far_themeanalysisview" + mainPageView.getPageId();
        // A new tab is built only when the main view holds no tab with this page id; otherwise the
        // existing tab is reactivated.
        if (mainPageView == null || mainPageView.getView(pageId) == null) {
            // 页签不存在
            Map<String, Object> customParams = new HashMap<>(8);
            // Reads only id, name and number through the cache; these fill the custom parameters
            // and the tab caption.
            DynamicObject templateDy = BusinessDataServiceHelper.loadSingleFromCache(
                    LongUtil.toLong(themeAnalysisId), "far_themeanalysis", "id, name, number");
            customParams.put("themeAnalysisId", templateDy.get("id"));
            customParams.put("number", templateDy.getString("number"));
            customParams.put("fileName", templateDy.getString("name"));
            customParams.put("appId", getBizAppId());
            customParams.put("dmmodelid", getDMModelId());
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("far_themeanalysisview");
            formShowParameter.setCustomParams(customParams);
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCaption(templateDy.getString("name"));
            // 页签标识
            formShowParameter.setPageId(pageId);
            // The tab is opened through the parent view; without a parent view nothing opens and
            // no message is shown.
            if (parentView != null) {
                parentView.showForm(formShowParameter);
                // 激活
                getView().sendFormAction(parentView);
            }
        } else {
            // 页签已经打开显示过
            IFormView childFormView = mainPageView.getView(pageId);
            // Reuses the open tab, so repeated previews of one record never create duplicate tabs.
            childFormView.activate();
            // 相当于给父页面发消息，让其激活相应的子页面
            getView().sendFormAction(childFormView);
        }
    }

    /**
     * 以页签方式打开布局页面
     *
     * @param themeAnalysisId
     */
    private void openThemeAnalysisLayout(String themeAnalysisId) {
        // 获取主页面视图
        IFormView mainPageView = this.getView().getMainView();
        // 获取父页面视图
        IFormView parentView = this.getView().getParentView();
        // 页签的页面id格式：主题分析id+标识
        String pageId = themeAnalysisId + "far_themeanalysislayout";
        if (mainPageView == null || mainPageView.getView(pageId) == null) {
            // 页签不存在
            Map<String, Object> customParams = new HashMap<>(8);
            DynamicObject templateDy = BusinessDataServiceHelper.loadSingleFromCache(
                    LongUtil.toLong(themeAnalysisId), "far_themeanalysis", "id, name, number");
            // The caption is the record name put into the ThemeAnalysisListPlugin_11 format, which
            // keeps the layout tab apart from the preview tab of the same record.
            String caption = String.format(ResManager.loadKDString("%s-\u5e03\u5c40", "ThemeAnalysisListPlugin_11", "fi-bcm-formplugin", new Object[0]),
                    templateDy.getString("name"));
            customParams.put("themeAnalysisId", templateDy.get("id"));
            customParams.put("number", templateDy.getString("number"));
            customParams.put("fileName", templateDy.getString("name"));
            customParams.put("appId", getBizAppId());
            // Passes the permission cached by the last listRowClick; if no row has been clicked
            // yet, the value is null.
            customParams.put("perm", getPageCache().get(ANISISPERM));
            customParams.put("dmmodelid", getDMModelId());
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("far_themeanalysislayout");
            formShowParameter.setCustomParams(customParams);
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCaption(caption);
            // 页签标识
            formShowParameter.setPageId(pageId);
            if (parentView != null) {
                parentView.showForm(formShowParameter);
                // 激活
                getView().sendFormAction(parentView);
            }
        } else {
            // 页签已经打开显示过
            IFormView childFormView = mainPageView.getView(pageId);
            // Activates the layout tab that is already open instead of opening a second one.
            childFormView.activate();
            // 相当于给父页面发消息，让其激活相应的子页面
            getView().sendFormAction(childFormView);
        }
    }

    /**
     * 业务模型切换
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String keyName = e.getProperty().getName();
        // Only a change of the model field resets the cached model and reloads the list.
        if (disc_model.equals(keyName)) {
            if (e.getChangeSet()[0].getNewValue() == null) {
                return;
            }
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                // Replaces the cached model id so that later filters and form openings use the
                // newly chosen model.
                getPageCache().put("dmmodelid", newValue.getString("id"));
            }
            refreshBill();
        }
    }


    /**
     * 列表复制新增
     */
    private void copyNewThemeAnalysis() {
        BillList billList = this.getControl(BILLLISTAP);
        ListSelectedRowCollection dys = billList.getSelectedRows();
        Object[] primaryKeyValues = dys.getPrimaryKeyValues();
        // An empty selection shows tip ThemeAnalysisListPlugin_8 and copies nothing.
        if (primaryKeyValues.length <= 0) {
            getView().showTipNotification(ResManager.loadKDString("\u5148\u9009\u4e2d\u9762\u677f\u540e\u8fdb\u884c\u590d\u5236\u64cd\u4f5c\u3002", "ThemeAnalysisListPlugin_8", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // Checks whether the number the copy would get already exists in the model, using only the
        // first selected row. The tip shows that number with "_copy" appended twice; e.g. "T01"
        // shows "T01_copy".
        if (ThemeAnalysisServiceHelper.isExistNumberThemeAnalysis(getDMModelId(), dys.get(0).getNumber())) {
            String tips = String.format(ResManager.loadKDString("\u590d\u5236\u5931\u8d25\uff0c\u590d\u5236\u540e\u7684\u4e3b\u9898\u5206\u6790\u7f16\u7801\u4e0e %1$s \u7f16\u7801\u91cd\u590d\uff0c\u53ef\u4fee\u6539 %2$s \u7f16\u7801\u540e\u518d\u6267\u884c\u590d\u5236\u3002",
                    "ThemeAnalysisListPlugin_10", "fi-bcm-formplugin", new Object[0]), dys.get(0).getNumber() + "_copy", dys.get(0).getNumber() + "_copy");
            getView().showTipNotification(tips);
            return;
        }
        // Loads the complete records of all selected rows through the list's entity type, so the
        // helper receives every field to copy.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(primaryKeyValues, billList.getEntityType());
        List<DynamicObject> dyList = Arrays.asList(dynamicObjects);
        ThemeAnalysisServiceHelper.copyThemeAnalysisToNew(dyList);
        // Reloads with the current filter parameter instead of rebuilding it through refreshBill.
        billList.refresh();
    }

    /**
     * 列表行单击事件
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        // 获取列表控件
        BillList billList = (BillList) getView().getControl(BILLLISTAP);
        // With no selection, delete and copy are enabled again in the else branch.
        if (billList.getSelectedRows().size() > 0) {
            // 获取当前选中行的id
            Object[] selectNodeIds = billList.getSelectedRows().getPrimaryKeyValues();
            // Defaults to 0 when no primary keys come back; otherwise the first selected row's id
            // is used.
            Long selectNodeId = 0L;
            if (selectNodeIds != null) {
                selectNodeId = LongUtil.toLong(selectNodeIds[0]);
            }
            // Looks up the user's permission on this record within the current model and
            // application, and caches the result for openThemeAnalysisLayout.
            String perm = PermClassEntityHelper.getSingleDiscPermission("far_themeanalysis",
                    selectNodeId, getDMModelId(), getUserId(), "fidmmodel", getBizAppId());
            getPageCache().put(ANISISPERM, perm);
            // A permission value of "2" disables delete and copy; any other value, null included,
            // enables them.
            if (StringUtil.equals("2", perm)) {
                // 禁用删除/复制按钮
                getView().setEnable(false, new String[]{BTN_DELETE, BTN_COPY});
            } else {
                // 启用删除/复制按钮
                getView().setEnable(true, new String[]{BTN_DELETE, BTN_COPY});
            }
        } else {
            getView().setEnable(true, new String[]{BTN_DELETE, BTN_COPY});
        }
    }

    /**
     * 获取当前用户无查看权限的数据id
     *
     * @param modelId
     * @return
     */
    private List<Long> getNoPermIds(Long modelId) {
        List<Long> noPerms = new ArrayList<>();
        // Takes the list stored under key "1" in the permission map for this model, user and the
        // form's app id, and copies it into a new list used as the "not in" id set.
        noPerms.addAll(PermClassEntityHelper.getDiscPermissionMap("far_themeanalysis", modelId, Long.valueOf(getUserId()),
                getView().getFormShowParameter().getAppId()).get("1"));
        return noPerms;
    }


}
