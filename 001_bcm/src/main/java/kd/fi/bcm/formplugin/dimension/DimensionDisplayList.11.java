package kd.fi.bcm.formplugin.dimension;
import com.google.common.cache.Cache;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.upgrade.DimNodeType;
import kd.fi.bcm.business.upgrade.StoredMemberFetch;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CslSchemeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.search.DimensionMemberSearch;
import kd.fi.bcm.formplugin.dimension.search.helper.SearchCacheManager;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;

/**
 * 维度管理列表插件
 *
 */
public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener,
        HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener, IListPlugin {
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DimensionDisplayList.class);
    protected static String dimenMemRefreshKey = "memresearch";
    protected static String dimensionCacheKey = "select";
    protected static String memberformCacheKey = "memberformCache";

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        String key = event.getProperty().getName();
        if (!key.equals("bdcurrency")) {
            super.beforeF7Select(event);
        }
        if (key.equals("bdcurrency")) {
            // The currency F7 lists only records with status "C". The close callback is keyed by
            // the property name, so the result returns under "bdcurrency".
            QFilter qf = new QFilter("status", "=", "C");
            ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
            param.getListFilterParameter().setFilter(qf);
            CloseCallBack callBack = new CloseCallBack(this, key);
            event.getFormShowParameter().setCloseCallBack(callBack);
        }
        // In the report application the model F7 offers only models whose report type is RPT or
        // PUB.
        if (ApplicationTypeEnum.RPT == ModelUtil.queryApp(this.getView()) && "model".equals(key)) {
            QFilter qf = new QFilter("ReportType", "in", new String[]{ApplicationTypeEnum.RPT.getOIndex(),ApplicationTypeEnum.PUB.getOIndex()});
            ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
            param.getListFilterParameter().setFilter(qf);
        }
    }

    public static enum EnumTime {
        A,B,C,D,E
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        super.hyperLinkClick(event);
        DynamicObject selectMember = this.getModel().getEntryRowEntity("treeentryentity", event.getRowIndex());
        if (selectMember == null) {
            return;
        }
        long memberid = selectMember.getLong("memberid");
        String storagetype = selectMember.getString("storagetype");
        boolean isShare = StorageTypeEnum.SHARE.getOIndex().equals(storagetype);
        String parentNumber = "";
        // longnumber is a "!"-separated path from the root. For "Entity!A!B" the parent number is
        // "A"; a single-segment path leaves it "".
        String[] numberPath = selectMember.getString("longnumber").split("!");
        if (numberPath.length > 1) {
            parentNumber = numberPath[numberPath.length - 2];
        }
        onhyperLinkClick(event, memberid, selectMember, parentNumber, isShare);
    }

    protected void onhyperLinkClick(HyperLinkClickEvent event, long memberId, DynamicObject data, String parentNumber, boolean isShare) {
        String dimensionID = getPageCache().get(dimensionCacheKey);
        String selectFields = "id,membermodel,name,number";
        QFilter filter = new QFilter("id", "=", LongUtil.toLong(dimensionID));
        QFilter[] filters = new QFilter[]{filter};
       DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension", selectFields, filters);
         if(dimension != null) {
                long trueId = this.getTrueId(dimension, data, memberId);
                String entityName = dimension.getString("membermodel");
                DynamicObject member = QueryServiceHelper.queryOne(entityName, "id,level,storagetype,issysmember,number", new QFilter[]{new QFilter("id", "in", new long[]{trueId})});
                if (member == null) {
                    // The message shows both the entry row id and the member id, so the row and
                    // the member it points to can be told apart.
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("数据错误，找不到对应的维度成员：%1$s--%2$s。", "DimensionDisplayList_126", "fi-bcm-formplugin", new Object[0]), data.getLong("id"), memberId));
                    this.writeOperationLog(this.getOperationView(), data.getString("number"), data.getString("name"), this.getOperationStstusFail());
                    return;
                }

                String modelId = this.getPageCache().get("KEY_MODEL_ID");
                String issysmember = member.getString("issysmember");
                // Only SHARE_E or STORE are sent from here, depending on the row's storage type.
                DimNodeType showType = isShare ? DimNodeType.SHARE_E : DimNodeType.STORE;
                this.showMemberView(modelId, dimension, member.getString("id"), showType, issysmember);
            }

            // The success entry is also written when the dimension query returns nothing and no
            // form opens.
            this.writeOperationLog(this.getOperationView(), data.getString("number"), data.getString("name"), this.getOperationStstusSuccess());
    }

    private long getTrueId(DynamicObject dimension, DynamicObject data, long memberId) {
        String entityName = dimension.getString("membermodel");
        // Intercompany members are not looked up by long number; the given id is used as is.
        if ("bcm_icmembertree".equals(entityName)) {
            return memberId;
        } else {
            String trueLongNumber = data.getString("longnumber");
            // 长编码不以Entity开头时补全根节点
            if ("bcm_entitymembertree".equals(entityName) && !"Entity".equalsIgnoreCase(trueLongNumber)) {
                String startNumber = trueLongNumber.split("!")[0];
                if (!"Entity".equalsIgnoreCase(startNumber)) {
                    trueLongNumber = "Entity!" + trueLongNumber;
                }
            }
            // The member is matched by dimension and full long number. If no row matches, the id
            // passed in is returned.
            QFBuilder qf = new QFBuilder("dimension.id", "=", dimension.getLong("id"));
            qf.add(new QFilter("longnumber", "=", trueLongNumber));
            DynamicObject loadDy = QueryServiceHelper.queryOne(entityName, "id", qf.toArray());
            if (loadDy != null) {
                return loadDy.getLong("id");
            }
            return memberId;
        }
    }

    private void showMemberView(
            String modelId,
            DynamicObject dimension,
            String selectMemberId,
            DimNodeType type,
            String issysmember) {
        // The page id includes the member id, so opening the same member again from this page uses
        // the same page id.
        String pageId = this.getView().getPageId() + "_fromdimtree2_" + selectMemberId;
        Map<String, Object> openParameter = new HashMap<>();
        String formId = dimension.getString("membermodel");
        openParameter.put("formId", formId);
        openParameter.put("pkId", selectMemberId);
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("_submaintab_");
        // The member opens read-only for SHARE_V nodes, or when the Entity dimension is shown
        // under the default rate scheme.
        if (type == DimNodeType.SHARE_V || isSelectDefaultRateScheme(dimension.getString("number"))) {
            showParameter.setStatus(OperationStatus.VIEW);
        } else {
            showParameter.setStatus(OperationStatus.EDIT);
        }
        if (dimension.getString("membermodel").equals("bcm_entitymembertree")) {
            String cslSchemeId = getPageCache().get("csltreenodeclick");
            // In the report application the clicked scheme is replaced by the model's default
            // scheme. Long.parseLong throws if the cached model id is null or not numeric.
            if (isRPT()) {
                cslSchemeId = String.valueOf(CslSchemeServiceHelper.getRptDefaultSchemeId(Long.parseLong(modelId)));
            }
            showParameter.setCustomParam("cslscheme", cslSchemeId);
        }
        showParameter.setPageId(pageId);
        // Every node type other than STORE is flagged as shared to the opened form.
        if (type != DimNodeType.STORE) {
            showParameter.setCustomParam("isstorage", ResManager.loadKDString("共享", "DimensionDisplayList_127", "fi-bcm-formplugin", new Object[0]));
        }
        showParameter.setCustomParam("KEY_MODEL_ID", modelId);
        showParameter.setCustomParam("dimensionId", dimension.getString("id"));
        showParameter.setCustomParam("id", selectMemberId);
        showParameter.setCustomParam("dimnodetype", type.getValue());
        showParameter.setCustomParam("pageId", this.getView().getPageId());
        showParameter.setCustomParam("nodeId", this.getPageCache().get(dimensionCacheKey));
        showParameter.setCustomParam("issysmember", issysmember);
        showParameter.setCustomParam("pageItem", this.getPageCache().get("pageItem"));
        showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionDisplayList_84", "fi-bcm-formplugin", new Object[0]), dimension.getString("name")));
        // The close callback uses dimenMemRefreshKey so this page can refresh the member tree when
        // the form closes.
        CloseCallBack closeCallBack = new CloseCallBack(this, dimenMemRefreshKey);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Only the Entity dimension is checked. The result is true when the focused scheme node's text
     * equals the default rate scheme name; with no focused node it is false.
     */
    private boolean isSelectDefaultRateScheme(String dimNum) {
        if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
            TreeView treeView = this.<TreeView>getControl("cslschemetree");
            Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
            if (!CollectionUtils.isEmpty(focusNode)) {
                if (CslSchemeEnum.DefaultRate.getName().equals(focusNode.get("text"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private DynamicObjectCollection getAllMembersByCache(Long modelId, String entityName, String fields, QFilter[] filters) {
        // The key holds only the entity name and model id, not the dimension or the filters. The
        // first result loaded is returned for every later call with the same entity and model
        // until the "MemberSearch_" entries are invalidated.
        String key = "MemberSearch_" + entityName + "_" + modelId;
        return (DynamicObjectCollection) GlobalCacheServiceHelper.getOrLoadFromCommonCache(key,
                () -> QueryServiceHelper.query(entityName, fields, filters));
    }

    private void dimensionMemberSearchAndUpdateShowView(String searchContent, int searchType) {
        TreeView tree = this.getControl("treeviewap");
        TreeView.TreeState state = tree.getTreeState();
        String dimensionId = this.getPageCache().get(dimensionCacheKey);
        // A focused dimension tree node takes priority over the dimension id cached in the page.
        if (state.getFocusNode() != null) {
            dimensionId = state.getFocusNode().get("id").toString();
        }
        Long modelId = LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID"));
        // A zero model id ends the search with a tip.
        if (modelId == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("没有体系。", "DimensionDisplayList_129", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String entityName = this.getPageCache().get(memberformCacheKey);
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("dimension", "=", LongUtil.toLong(dimensionId)));
        String searchText = this.getPageCache().get("searchText");
        // The key joins the model id, the dimension id and the cached search text. For the entity
        // tree the focused consolidation scheme node id is appended, so each scheme gets its own
        // cached search object.
        String searchKey = getModelId() + dimensionId + searchText;
        if ("bcm_entitymembertree".equals(entityName)) {
            // Only entity members whose business change record has no expiry date are searched.
            filter.and(QFilter.isNull("bizchangerds.bizexpdate"));
            TreeView cslTree = (TreeView) this.getView().getControl("cslschemetree");
            searchKey += cslTree.getTreeState().getFocusNodeId();
            // In the report application the search covers the default scheme's members plus the
            // Entity root.
            if (this.isRPT()) {
                filter.and(new QFilter("cslscheme", "=", CslSchemeServiceHelper.getRptDefaultSchemeId(modelId))
                    .or("number", "=", DimTypesEnum.ENTITY.getNumber()));
            } else if (cslTree.getTreeState().getFocusNode() != null && (StringUtils.isNotEmpty(cslTree.getTreeState().getFocusNode()
                    .get("parentid").toString()) || "0".equals(cslTree.getTreeState().getFocusNode().get("parentid").toString()))) {
                // Outside the report application the last clicked scheme filters members only when
                // the focused scheme node's parentid is non-empty or "0".
                filter.and("cslscheme", "=", LongUtil.toLong(this.getPageCache().get("csltreenodeclick")));
            }
        }
        // Members with status "A" are left out of the search.
        QFilter statusFilter = new QFilter("status", "!=", "A");
        QFilter[] memberFilters = new QFilter[]{filter, statusFilter};
        String selectMemberFields = getSelectMemberFields(entityName);
        DynamicObject[] members = getAllMembersByCache(modelId, entityName,
                selectMemberFields, memberFilters).toArray(new DynamicObject[0]);
        // 获取字段属性列表
        List<String> properties = getProperties(entityName, null);
        // 从缓存获取或创建Search对象
        SearchCacheManager searchCacheManager = new SearchCacheManager();
        Cache<String, DimensionMemberSearch> dimensionMemberSearchLoadingCache = searchCacheManager.getDimensionMemberSearch();
        DimensionMemberSearch dimensionMemberSearch = null;
        try {
            // Members fetched later by id come back ordered by level, then dseq.
            StoredMemberFetch fetch = ids -> {
                QFilter[] filters = new QFilter[]{new QFilter("id", "in", ids)};
                return QueryServiceHelper.query(entityName,
                        selectMemberFields, filters,
                        "level,dseq").toArray(new DynamicObject[]{});
            };
            // Cache.get runs the loader only when this key is missing. The searchContent and
            // members passed here take effect only the first time a key is built; later calls
            // reuse the stored object until DeleteSearchCache clears it.
            dimensionMemberSearch =
                    dimensionMemberSearchLoadingCache
                            .get(searchKey, () -> createDimensionMemberSearch(members, fetch, properties, searchContent, this.getView().getFormShowParameter().getFormId()));
        } catch (Exception e) {
            // A failing loader is logged and leaves dimensionMemberSearch null, so the search ends
            // with no message to the user.
            log.error("dimension search error." + ThrowableHelper.toString(e));
        }
        if (null == dimensionMemberSearch) {
            return;
        }
        // 切换维度等需重置索引
        if ("true".equals(this.getPageCache().get("dimensionChange"))) {
            dimensionMemberSearch.reSetFindListIndex();
        }
        // 给dimensionSearch对象的查找索引赋值，返回提示信息时直接提示用户
        String setResult = dimensionMemberSearch.setSearchAtFindListIndex(searchType);
        if (StringUtils.isNotEmpty(setResult)) {
            this.getView().showTipNotification(setResult);
            return;
        }
        // 搜索定位
        int focusRowIndex = dimensionMemberSearch.doSearch((AbstractFormDataModel) this.getModel(),
                properties, "treeentryentity");
        // 无查询结果提示
        if (focusRowIndex < 0) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "DimensionDisplayList_131", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        dimensionMemberSearch.expandSearchedMemberRow(this,
                this.getModel(), "treeentryentity", focusRowIndex);
        this.getPageCache().put("dimensionChange", "false");
    }

    private DimensionMemberSearch createDimensionMemberSearch(DynamicObject[] dimensionMembers,
                                                                StoredMemberFetch fetch,
                                                                List<String> entryFields,
                                                                String searchText, String formId) {
        return new DimensionMemberSearch(dimensionMembers, fetch, entryFields, searchText, formId);
    }

    protected void DeleteSearchCache() {
        this.getPageCache().remove("allshowrowid");
        this.getPageCache().remove("rowlist");
        this.getPageCache().remove("rowcount");
        IClientViewProxy proxy =
                this.getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod("searchap", "setSearchCondition", new Object[]{""});
        Search search = this.getView().getControl("searchap");
        search.setSearchKey("");
        this.getPageCache().remove("search");
        this.getPageCache().remove("searchText");
        this.getPageCache().remove("lastsearch");
        this.getPageCache().remove("lastselect");
        SearchCacheManager searchCacheManager = new SearchCacheManager();
        Cache<String, DimensionMemberSearch> dimensionMemberSearchLoadingCache = searchCacheManager.getDimensionMemberSearch();
        dimensionMemberSearchLoadingCache.invalidateAll();
        // This prefix matches the keys built in getAllMembersByCache, so every cached member list
        // for every entity and model is dropped.
        GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey("MemberSearch_");
    }

    protected void handleOnClickCommonEvent(String dimensionNum) {
        DeleteSearchCache();
        AbstractGrid control = this.getControl("billlistap");
        // The grid's sort, old condition and column filter are cleared so the next dimension does
        // not inherit them.
        control.getEntryState().put("sortInfo", null);
        control.getEntryState().put("oldCondition", null);
        control.getEntryState().put("columnQFilter", null);
        this.getPageCache().put("cutmember", null);
        this.getPageCache().put("allcutmember", null);
        // Everything is enabled first; the branches below then disable or hide only what each
        // dimension does not allow.
        this.editEnable(true);// 解除禁用，再设置
        // InternalCompany turns off search and moving up or down.
        if ("InternalCompany".equals(dimensionNum)) {
            this.getView().setEnable(false, new String[]{"searchap", "imageup", "imagedown"});
        } else {
            this.getView().setEnable(true, new String[]{"searchap", "imageup", "imagedown"});
        }
        // 仅Entity维度且非报表应用时显示添加方案按钮
        if ("Entity".equals(dimensionNum) && !this.isRPT()) {
            this.getView().setVisible(true, new String[]{"baritemaddscheme"});
        } else {
            this.getView().setVisible(false, new String[]{"baritemaddscheme"});
        }
        // Period members cannot get shared copies, so that button is hidden.
        if (DimTypesEnum.PERIOD.getNumber().equals(dimensionNum)) {
            this.getView().setVisible(false, new String[]{"baritemaddshare"});
        } else {
            this.getView().setVisible(true, new String[]{"baritemaddshare"});
        }
        // Intercompany members cannot be cut or pasted.
        if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimensionNum)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"baritemcut", "baritempaste"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"baritemcut", "baritempaste"});
        }
    }

    /**
     * A focused tree node takes priority over the dimension id cached in the page.
     */
    protected String getSelectDimensionId(TreeView tree) {
        TreeView.TreeState state = tree.getTreeState();
        String dimensionID;
        if (state.getFocusNode() != null) {
            dimensionID = state.getFocusNode().get("id").toString();
        } else {
            dimensionID = this.getPageCache().get(dimensionCacheKey);
        }
        return dimensionID;
    }

    /**
     * 重新加载成员树
     *
     * @param tree 维度树控件
     */
    protected void treeOnClick(TreeView tree) {
        String dimensionID = getSelectDimensionId(tree);
        // Existing entries are removed before the dimension id is cached and the tree is rebuilt,
        // so rows from the previous dimension are never left behind.
        this.getModel().deleteEntryData("treeentryentity");
        this.getPageCache().put(dimensionCacheKey, dimensionID);
        this.getPageCache().put("dimensionChange", "true");
        // 查询对应维度
        DynamicObject dimension = this.getDimension(dimensionID);
        String pageItem = this.getPageCache().get("pageItem");
        if (dimension != null) {
            String dimMemberSign = dimension.getString("membermodel");
            // The table layout is used only for entity, account and user-defined trees. In it,
            // structural edits are disabled and the member sync button is hidden.
            if ("show_table".equals(pageItem) && ("bcm_entitymembertree".equals(dimMemberSign) || "bcm_accountmembertree".equals(dimMemberSign) || "bcm_userdefinedmembertree".equals(dimMemberSign))) {
                //表形态显示
                this.buildMemberList();
                this.getView().setEnable(false, new String[]{"baritemaddsub", "baritemaddlevel", "baritemaddshare", "baritemaddscheme", "baritemmove", "baritemap", "baritemdel"});
                this.getView().setVisible(false, new String[]{"barsycnbymember"});
            } else {
                this.buildMemberTrees(dimension, dimensionID);
                // The entry is refreshed explicitly after the tree is rebuilt.
                this.getView().updateView("treeentryentity");// 强制刷新
                this.getView().setEnable(true, new String[]{"baritemaddsub", "baritemaddlevel", "baritemaddshare", "baritemaddscheme", "baritemmove", "baritemap", "baritemdel"});
                this.getView().setVisible(true, new String[]{"barsycnbymember"});
            }
        }
    }

    /**
     * 批量更新成员排序
     */
    private void updateMember(String menberentityid, QFilter[] filters, String selectMemberFields) {
        // The members are loaded as full business objects and passed as one collection for the
        // sequence update.
        DynamicObject[] dys = BusinessDataServiceHelper.load(menberentityid, selectMemberFields, filters, null);
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        dynamicObjects.addAll(Arrays.asList(dys));
        TreeEntryEntityUtil.updateMemeberForSeq(dynamicObjects);
    }
}
