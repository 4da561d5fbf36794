package kd.fi.bcm.formplugin.dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.action.DimemberBaseAction;
import kd.fi.bcm.formplugin.dimension.factory.DimensionFactory;

public class DimensionDisplayList extends AbstractBaseFormPlugin
        implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener, IListPlugin {

    protected static String dimenMemRefreshKey = "memresearch";
    protected static String dimensionCacheKey = "select";
    protected static String memberformCacheKey = "memberformCache";

    private void addNew(String key) {
        if(checkIsRate()){
            getView().showTipNotification(ResManager.loadKDString("汇率组织视图不可新增成员，请前往汇率管理新增。", "DimensionDisplayList_43", "fi-bcm-formplugin"
                    , new Object[0]));
            return;
        }
        String selectMemberId = null;
        List<Long> selectMembers = getSelectMembers();
        if (!CollectionUtils.isEmpty(selectMembers)) {
            selectMemberId = selectMembers.get(0).toString();
        }

        String entityNumber = getPageCache().get(DimensionDisplayList.memberformCacheKey);
        String cslSchemeId = getPageCache().get("csltreenodeclick");

        // The array carries the selected member and action key into addNewCheckCslScheme's
        // callback, which may replace both; the values are read back after the call.
        String[] exchangeTemp = new String[]{ selectMemberId, key };
        // Returns true when the consolidation scheme check rejects the operation, so nothing
        // further happens.
        if (addNewCheckCslScheme(entityNumber, cslSchemeId, exchangeTemp)) return;
        selectMemberId = exchangeTemp[0];
        key = exchangeTemp[1];

        if (StringUtils.isEmpty(selectMemberId)) {
            getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30",
                "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String dimensionID = getPageCache().get(DimensionDisplayList.dimensionCacheKey);

        if (key.equals("baritemaddsub")) {
            checkCtrlOrgNumber(dimensionID,selectMemberId);
        }
        if (!AccountMemberUtil.allowAddNew(key, selectMemberId, getPageCache().get("KEY_MODEL_ID"))) {
            String message = "baritemaddsub".equals(key) ?
                ResManager.loadKDString("当前维度成员不可新增下级。", "DimensionDisplayList_79", "fi-bcm-formplugin",
                    new Object[0]) :
                ResManager.loadKDString("当前维度成员不可新增平级。", "DimensionDisplayList_80", "fi-bcm-formplugin",
                    new Object[0]);
            getView().showTipNotification(message);
            return;
        }

        String selectFields = "name,number,memberform,membermodel,model.id";
        QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionID));
        QFilter[] filters = new QFilter[]{ fdimenId };

        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "bcm_dimension",
            selectFields, filters, "");

        if (dcs != null && dcs.size() == 1) {
            String dimensionNumber = dcs.get(0).getString("number");
            String dimensionName = dcs.get(0).getString("name");
            String entityId = dcs.get(0).getString("membermodel");
            String modelId = dcs.get(0).getString("model.id");

            // Search results are cleared before opening the form so the list refreshes cleanly
            // after it closes.
            DeleteSearchCache();

            TreeEntryGrid treeEntry = getControl("treeentryentity");
            // Defaults to the first row when nothing is selected; with several rows selected, the
            // last one decides.
            int selectIndex = 0;
            int[] selectIndexs = treeEntry.getSelectRows();
            if (selectIndexs != null && selectIndexs.length > 0) {
                selectIndex = selectIndexs[selectIndexs.length - 1];
            }

            // Row 0 of the Entity dimension is treated as the root member, which cannot get a
            // sibling.
            if ("Entity".equals(dimensionNumber) && selectIndex == 0
                && "baritemaddlevel".equals(key)) {
                getView().showTipNotification(ResManager.loadKDString("组织根成员不能重复添加，请选中其它成员！",
                    "DimensionDisplayList_81", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            // A leaf member that already holds multidimensional data cannot get children.
            if ("baritemaddsub".equals(key) && !CollectionUtils.isEmpty(selectMembers)) {
                List<String> memberNums = new ArrayList<>(10);
                QFilter qcf = new QFilter("id", "in", LongUtil.toLong(selectMemberId));
                DynamicObjectCollection data = QueryServiceHelper.query(entityNumber,
                    "isleaf,number,name,storagetype", new QFilter[] { qcf });
                if (data != null && !data.isEmpty()) {
                    data.forEach(oneData -> memberNums.add(oneData.getString("number")));
                    // The filter matches a single id, so the first row is the only one checked for
                    // the leaf flag.
                    if (data.get(0).getBoolean("isleaf")) {
                        if (checkHasDataB4DelMemb(memberNums, dimensionNumber)) {
                            getView().showTipNotification(
                                ResManager.loadKDString("该维度成员已存在多维数据并且为明细成员，新增下级失败。",
                                    "DimensionDisplayList_82", "fi-bcm-formplugin", new Object[0]));
                            return;
                        }
                    }
                }
            }

            DimemberBaseAction action = DimensionFactory.getDimesionMemberAction("", dimensionNumber, entityId, key);
            action.setAppId(getView().getFormShowParameter().getAppId());

            String message = action.checkOpen(selectMemberId);

            if (!StringUtils.isEmpty(message)) {
                getView().showTipNotification(message);
                return;
            }
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId(entityId);
            showParameter.setCustomParam("id", selectMemberId);
            showParameter.setCustomParam("dimensionName", dimensionName);
            showParameter.setCustomParam("entityId", entityId);
            showParameter.setCustomParam("KEY_MODEL_ID", modelId);
            showParameter.setCustomParam("actionName", key);

            showParameter.setCustomParam("dimensionId", dimensionID);
            showParameter.setCustomParam("pageid", getView().getPageId());

            // For the entity tree the new member form needs a scheme; RPT always uses the model's
            // default scheme instead of the clicked tree node.
            if ((isCM() || isRPT()) && "bcm_entitymembertree".equals(entityNumber)) {
                if (isRPT()) {
                    cslSchemeId = String.valueOf(CslSchemeServiceHelper.getRptDefaultSchemeId(Long.parseLong(modelId)));
                }
                showParameter.setCustomParam("cslscheme", cslSchemeId);
            }

            showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionDisplayList_84",
                "fi-bcm-formplugin", new Object[0]), dimensionName));
            selectFields = "level,number,issysmember,isleaf";
            fdimenId = new QFilter("id", "=", LongUtil.toLong(selectMemberId));
            filters = new QFilter[] { fdimenId };
            dcs = QueryServiceHelper.query(this.getClass().getName(), entityId, selectFields, filters, "");
            if (dcs != null && dcs.size() == 1) {
                DimemberBaseAction daction = new DimemberBaseAction("", "",
                    getPageCache().get(DimensionDisplayList.memberformCacheKey), "", getPageCache().get("KEY_MODEL_ID"));
                message = daction.checkAddEnable(dcs.get(0).getString("number"), modelId, dimensionNumber, entityId,
                    key, dcs.get(0).getString("issysmember"), false);
                // For AuditTrail in CM, this overrides the result of checkAddEnable: only adding a
                // child under a preset leaf member is blocked, and every other case is allowed.
                if ("AuditTrail".equals(dimensionNumber) && isCM()) {
                    if (key.equals("baritemaddsub") && dcs.get(0).getBoolean("isleaf") && dcs.get(0)
                        .getBoolean("issysmember")) {
                        message = ResManager.loadKDString("该审计线索成员为预置明细成员,不可新增下级。",
                            "DimensionDisplayList_85", "fi-bcm-formplugin", new Object[0]);
                    } else {
                        message = "";
                    }
                }
                if (!StringUtils.isEmpty(message)) {
                    getView().showTipNotification(message);
                    return;
                }
                // A child is opened one level below the selected member, a sibling at the same
                // level; other keys send no level.
                int level = dcs.get(0).getInt("level");
                if ("baritemaddsub".equals(key)) {
                    showParameter.setCustomParam("level", String.valueOf(level + 1));
                } else if ("baritemaddlevel".equals(key)) {
                    showParameter.setCustomParam("level", String.valueOf(level));
                }
            }

            showParameter.setCustomParam("opType", "new");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.getOpenStyle().setTargetKey("_submaintab_");

            // On close, the callback key dimenMemRefreshKey lets the list refresh its members.
            CloseCallBack closeCallBack = new CloseCallBack(this, dimenMemRefreshKey);
            showParameter.setCloseCallBack(closeCallBack);
            getView().showForm(showParameter);
        }
    }

    private void addAdjustPeriod() {

        List<Long> selectMembers = getSelectMembers();
        // An empty selection passes this check, but get(0) below then throws.
        if (selectMembers.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("该操作暂不支持多行。",
                "DimensionDisplayList_54", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        DynamicObject period = QueryServiceHelper
                .queryOne("bcm_periodmembertree", "number,level", new QFilter[] {
                    new QFilter("id", "=", selectMembers.get(0))
        });
        // queryOne may return null if the member is missing, and period.getString would then
        // throw.
        if (!PeriodUtils.isStandardMonthPeriod(period.getString("number"))) {
            getView().showTipNotification(ResManager.loadKDString("仅允许选择月度期间添加调整期。",
                    "DimensionDisplayList_201", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String dimensionID = getPageCache().get(DimensionDisplayList.dimensionCacheKey);

        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("bcm_periodmembertree");
        showParameter.setCustomParam("id", selectMembers.get(0).toString());
        showParameter.setCustomParam("dimensionName", MemberReader.getDimensionNameById(LongUtil.toLong(dimensionID)));
        showParameter.setCustomParam("entityId", "bcm_periodmembertree");
        showParameter.setCustomParam("KEY_MODEL_ID", String.valueOf(getModelId()));
        showParameter.setCustomParam("actionName", "baritemaddlevel");
        showParameter.setCustomParam("dimensionId", dimensionID);
        showParameter.setCustomParam("pageid", getView().getPageId());
        showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionDisplayList_84", "fi-bcm-formplugin",
                new Object[0]),MemberReader.getDimensionNameById(LongUtil.toLong(dimensionID))));
        showParameter.setCustomParam("opType", "new");
        // Passes the selected month's own level, because the adjustment period is added as a
        // sibling, matching actionName "baritemaddlevel".
        showParameter.setCustomParam("level",period.getString("level"));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("_submaintab_");

        CloseCallBack closeCallBack = new CloseCallBack(this, dimenMemRefreshKey);
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }

    public boolean addNewCheckCslScheme(String entityNumber, String cslSchemeId, String[] exchangeTemp) {
        return !checkCslSchemeOp(entityNumber, cslSchemeId, (cslScheme) -> {
            DynamicObjectCollection dyc = getModel().getEntryEntity("treeentryentity");
            if (dyc == null || dyc.size() == 0) {
                QFilter filter = new QFilter("number", "=", "Entity");
                filter.and("model", "=", getModelId());
                DynamicObject root = QueryServiceHelper.queryOne(entityNumber, "id", new QFilter[] { filter });
                if (root != null) {
                    // without any rows, add a child under the entity root member instead
                    exchangeTemp[0] = root.getString("id");
                    exchangeTemp[1] = "baritemaddsub";
                }
            }
        });
    }

    private void clearQuotePageCache() {
        getPageCache().remove("reportTemplate");
        getPageCache().remove("bizRule");
        getPageCache().remove("convertDiff");
        getPageCache().remove("convertSetting");
    }

    protected void showMemberPermView() {
        FormShowParameter param = new FormShowParameter();
        param.setCaption(ResManager.loadKDString("成员权限分配", "DimensionDisplayList_92", "fi-bcm-formplugin", new Object[0]));
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setFormId("bcm_memberperm_view");
        String modelId = getPageCache().get("KEY_MODEL_ID");
        param.setCustomParam("KEY_MODEL_ID", modelId);
        param.setCustomParam("dimensionId", getPageCache().get(DimensionDisplayList.dimensionCacheKey));

        String entityName = getPageCache().get(DimensionDisplayList.memberformCacheKey);
        // Throws a NullPointerException if the member form key was never cached.
        if (entityName.equals("bcm_entitymembertree")) {
            if (isCM()) {
                TreeView treeView = getControl("cslschemetree");
                String schemeId = treeView.getTreeState().getFocusNodeId();
                // In CM the scheme comes from the focused node in the scheme tree, and is omitted
                // when no node has focus.
                if (!Objects.isNull(schemeId)) { param.setCustomParam("cslscheme", schemeId); }
            }else if(isRPT()){
                long rptDefaultSchemeId = CslSchemeServiceHelper.getRptDefaultSchemeId(Long.parseLong(modelId));
                param.setCustomParam("cslscheme", String.valueOf(rptDefaultSchemeId));
            }
        }
        getView().showForm(param);
    }

    //刷新（成员）
    private void refreshMembers() {
        TreeEntryGrid tEntry = this.getControl("treeentryentity");
        int selectedRow = getModel().getEntryCurrentRowIndex("treeentryentity");
        // Set to "true" around the tree reload and reset to "false" at the end; an exception in
        // between leaves it at "true".
        getPageCache().put("keepTree", "true");
        // Expanded nodes are tracked by grid row id, which changes on reload, so they are mapped
        // to member ids before the tree is rebuilt.
        List<String> expandIds = (List) tEntry.getExpandNodes();
        List<String> expandMembers = new ArrayList(10);

        DynamicObjectCollection entityObj = getModel().getEntryEntity("treeentryentity");
        for (DynamicObject obj : entityObj) {
            String id = obj.getString("id");
            if (expandIds != null && expandIds.contains(id)) { expandMembers.add(obj.getString("memberid")); }
        }

        TreeView tree = getView().getControl("treeviewap");
        String nodeID = getPageCache().get(DimensionDisplayList.dimensionCacheKey);
        // Simulates a click on the current dimension node to reload the member grid from scratch.
        tree.treeNodeClick("root", nodeID);

        List<Integer> expandRows = new ArrayList<>(10);
        TreeEntryGrid treeEntry = this.getControl("treeentryentity");
        // Each pass expands at most one remembered member, because loading its children changes
        // the grid rows and indices must be re-read from the model.
        while (expandMembers.size() > 0) {
            List<Integer> rows = new ArrayList(10);
            // Reloaded on every pass since loadChildrenData inserts rows and shifts the indices of
            // later members.
            entityObj = getModel().getEntryEntity("treeentryentity");
            for (int i = 0; i < entityObj.size(); i++) {
                if (expandMembers.contains(entityObj.get(i).getString("memberid"))) {
                    rows.add(Integer.valueOf(i));
                    // Removing the member ensures the loop ends; members whose rows never appear
                    // stop the loop through the empty-rows check below.
                    expandMembers.remove(entityObj.get(i).getString("memberid"));
                    break;
                }
            }

            // No remaining remembered member is visible in the grid any more, so further passes
            // cannot make progress.
            if (rows.size() == 0) { break; }

            for (Integer rid : rows) {
                Map<String, Object> map = new HashMap<>(16);
                map.put("rowkey", rid);
                map.put("id", entityObj.get(rid).get("id"));
                treeEntry.loadChildrenData(map);
                expandRows.add(rid);
            }
        }

        if (expandRows.size() > 0) {
            int[] expandArray = new int[expandRows.size()];
            for (int i = 0; i < expandRows.size(); i++) {
                expandArray[i] = expandRows.get(i);
            }
            // Collapse first, then expand only the rows reopened above, so the grid shows the same
            // expanded state as before the refresh.
            treeEntry.setCollapse(true);
            treeEntry.expandOne(expandArray);
        }
        // Restores the previously current row by index; if rows were inserted above it during
        // expansion, a different member may end up selected.
        treeEntry.selectRows(selectedRow, true);

        getPageCache().put("keepTree", "false");
        refreshButtonOnCurrentRow();
    }

    //获取选中的成员
    private DynamicObject getSelectMember() {
        TreeEntryGrid treeEntry = this.getControl("treeentryentity");
        int selectIndex = 0;
        int[] selectIndexs = treeEntry.getSelectRows();
        if (selectIndexs != null && selectIndexs.length > 0) {
            selectIndex = selectIndexs[selectIndexs.length - 1];
        }

        // Returns null for a negative index, an empty grid, or an index past the loaded rows.
        if (selectIndex < 0) { return null; }
        DynamicObjectCollection dyc = this.getModel().getEntryEntity("treeentryentity");
        if (null != dyc && !dyc.isEmpty()) {
            if (dyc.size() > selectIndex) {
                DynamicObject selectDynamicObject = dyc.get(selectIndex);
                return selectDynamicObject;
            }
        }
        return null;
    }

    //获取选中的成员id集合
    private List<Long> getSelectMembers() {
        IDataModel model = getModel();
        // Intercompany members are shown in a bill list rather than the tree grid, so the
        // selection is read from its primary keys.
        if ("bcm_icmembertree".equals(getPageCache().get(memberformCacheKey))) {
            BillList billList = getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (CollectionUtils.isEmpty(selectedRows)) { return new ArrayList<>(10); }
            return selectedRows.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
        }

        TreeEntryGrid control = getControl("treeentryentity");
        int[] selectRows = control.getSelectRows();
        // An end index of 0 means no rows are loaded, so any stale selection indexes are ignored.
        if (selectRows == null || selectRows.length == 0 || control.getEntryData().getEndIndex() == 0){
            return new ArrayList<>(10);
        }
        // Indexes with no row entity in the model are dropped before reading ids, so the result
        // can be shorter than the selection.
        List<Long> result = Arrays.stream(selectRows).filter(f -> null != model.getEntryRowEntity("treeentryentity", f))
            .mapToLong(index -> (long) model.getEntryRowEntity("treeentryentity", index).getLong("id")).boxed().collect(Collectors.toList());
        return result;
    }

}
