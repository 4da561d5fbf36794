package kd.fi.bcm.formplugin.dimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.upgrade.StoredMemberFetch;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.util.TreeEntryNewUtil;
import kd.fi.bcm.formplugin.dimension.util.VirtualLoadingUtil;

/**
 * BCM维度列表界面
 */

public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener, IListPlugin {


    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DimensionDisplayList.class);
    protected static String dimensionCacheKey = "select";
    protected static String memberformCacheKey = "memberformCache";
    // 含预置成员、不允许上移下移的维度成员表单
    private static final String[] dims = new String[]{"bcm_fymembertree",
            "bcm_periodmembertree",
            "bcm_processmembertree",
            "bcm_currencymembertree",
            "bcm_audittrialmembertree",
            "bcm_changetypemembertree",
            "bcm_icmembertree"};


    public String getSelectMemberFields(String menberentityid) {
        String selectMemberFields = "id,id as memberid,name,"
                + "number,dseq,parent,aggoprt,storageType,modifier.name as modifier"
                + ",modifyTime,isleaf,level,copyfrom,longnumber,createtime,creator.name as creator "
                + ",description,model,dimension ,dpropertyid1.name as dpname1,"
                + "dpropertyid1.propertyid.name as dppaname1,"
                + "dpropertyid2.name as dpname2,dpropertyid2.propertyid.name as dppaname2,"
                + "dpropertyid3.name as dpname3,dpropertyid3.propertyid.name as dppaname3,"
                + "dpropertyid4.name as dpname4,dpropertyid4.propertyid.name as dppaname4,"
                + "dpropertyid5.name as dpname5,dpropertyid5.propertyid.name as dppaname5,"
                + "dpropertyid6.name as dpname6,dpropertyid6.propertyid.name as dppaname6,"
                + "dpropertyid7.name as dpname7,dpropertyid7.propertyid.name as dppaname7,"
                + "dpropertyid8.name as dpname8,dpropertyid8.propertyid.name as dppaname8,"
                + "dpropertyid9.name as dpname9,dpropertyid9.propertyid.name as dppaname9,"
                + "dpropertyid10.name as dpname10,dpropertyid10.propertyid.name as dppaname10";

        // Each extra field set is appended to the common list, so the string must keep a leading
        // comma.
        if("bcm_entitymembertree".equals(menberentityid)) {
            selectMemberFields += ",cslscheme,currency.name as currency,ctrlorg.name as ctrlorg,isinnerorg, bizchangerds.changetype as bizchangetype, bizchangerds.bizeffdate as bizeffdate";

        }
        if("bcm_accountmembertree".equals(menberentityid)) {
            selectMemberFields += ",accounttype,drcrdirect,datatype";
        }
        if( "bcm_periodmembertree".equals(menberentityid)) {
            selectMemberFields +=",effdate,expdate";
        }
        if("bcm_scenemembertree".equals(menberentityid)) {
            selectMemberFields += ",enablehisrec,dchangetype";
        }
        if ("bcm_eb_versionmembertree".equals(menberentityid)){
            selectMemberFields += ",vtype";
        }

        // This form replaces the whole field list rather than appending, so none of the common
        // dimension property fields are selected for it.
        if("eb_datetypemembertree".equals(menberentityid)){
            selectMemberFields = "id,id as memberid,name,"
                    + "number,dseq,parent,aggoprt,storageType,modifier.name as modifier"
                    + ",modifyTime,isleaf,level,description"
                    + ",versiontype,dimensionrang,daterangefield_startdate1,daterangefield_enddate1";
        }
        return selectMemberFields;
    }

    // 禁止操作预置成员
    private String checkMove(String entityId) {
        // The member form id held in the page cache decides both whether the check applies and
        // which entity to query.
        String selDimension = getPageCache().get(memberformCacheKey);
        if(isContainDimension(selDimension)){
            String entityName = getPageCache().get(memberformCacheKey);
            QFilter filter1 = new QFilter("id", "=", LongUtil.toLong(entityId));
            DynamicObject dy = QueryServiceHelper.queryOne(entityName, "issysmember", new QFilter[]{filter1});
            // Only a member flagged issysmember = 1 blocks the move; an empty string returned
            // means the move may go ahead.
            if (dy != null && dy.getInt("issysmember") == 1) {
               return String.format(ResManager.loadKDString("%s预置成员不允许上移、下移。", "DimensionDisplayList_140", "fi-bcm-formplugin", new Object[0]), getDimensionNameBySelect(selDimension));
            }
        }

        return "";
    }



    private boolean isContainDimension(String selDimension) {
        return Arrays.asList(dims).contains(selDimension);
    }

    private String getDimensionNameBySelect(String selDimension) {
        if(selDimension.equals("bcm_fymembertree")){
            return ResManager.loadKDString("财年的","DimensionDisplayList_141","fi-bcm-formplugin",new Object[0]);
        }else if(selDimension.equals("bcm_periodmembertree")){
            return ResManager.loadKDString("期间的","DimensionDisplayList_142","fi-bcm-formplugin",new Object[0]);
        }else if(selDimension.equals("bcm_processmembertree")){
            return ResManager.loadKDString("过程的","DimensionDisplayList_143","fi-bcm-formplugin",new Object[0]);
        }else if(selDimension.equals("bcm_currencymembertree")){
            return ResManager.loadKDString("币别的","DimensionDisplayList_144","fi-bcm-formplugin",new Object[0]);
        }else if(selDimension.equals("bcm_audittrialmembertree")){
            return ResManager.loadKDString("审计线索的","DimensionDisplayList_145","fi-bcm-formplugin",new Object[0]);
        }else if(selDimension.equals("bcm_changetypemembertree")){
            return ResManager.loadKDString("变动类型的","DimensionDisplayList_146","fi-bcm-formplugin",new Object[0]);
        }else if(selDimension.equals("bcm_icmembertree")){
            return ResManager.loadKDString("往来组织的","DimensionDisplayList_147","fi-bcm-formplugin",new Object[0]);
        }


        // Fallback wording for any form not listed in dims, so the message still reads as a
        // sentence.
        return ResManager.loadKDString("该","DimensionDisplayList_148","fi-bcm-formplugin",new Object[0]);
    }



    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {

        String dimensionID = getPageCache().get(dimensionCacheKey);

        DynamicObject obj = (DynamicObject) getModel().getEntryRowEntity("treeentryentity", evt.getRowKey());
        long pMemberId = obj.getLong("memberid");
        String storagetype = obj.getString("storagetype");
        // 判断下级成员是否已经拉取过，避免每次都从服务器上拉取
        try {
            // The loaded-children check relies on the tree grid placing a node's children
            // immediately after it, so row key plus one is the first child when the children were
            // already fetched.
            DynamicObject next = (DynamicObject) this.getModel().getEntryRowEntity("treeentryentity", evt.getRowKey() + 1);
            // A following row whose pid is this node and whose number is non-blank means real
            // children are present; a blank number marks a placeholder row, so loading continues.
            if (next != null && next.getLong("pid") == obj.getLong("id") && StringUtils.isNotEmpty(next.getString("number").trim())) {
                return;
            }
        } catch (Throwable t) {
            log.error(String.format("DimensionDisplayList - queryTreeNodeChildren:\n%s", ThrowableHelper.toString(t)));
        }
        QFilter modelFilter = new QFilter("model", "=", getModelId());
        QFilter dimFilter = new QFilter("dimension", "=", Long.parseLong(dimensionID));

        // The node itself is fetched along with its direct children, which is why the later
        // collapse skips one row and uses members.size() - 1.
        QFilter memFilter = new QFilter("parent", "=", pMemberId).or(new QFilter("id", "=", pMemberId));
        List<QFilter> qFilters = new ArrayList<>(4);
        qFilters.add(modelFilter);
        qFilters.add(dimFilter);
        qFilters.add(memFilter);
        qFilters.add(new QFilter("status", "!=", "A"));
        String menberentityid = getPageCache().get(memberformCacheKey);
        if("bcm_entitymembertree".equals(menberentityid)) {
            // Entity members whose business change record has an expiry date are excluded, keeping
            // only members with an open change record.
            qFilters.add(QFilter.isNull("bizchangerds.bizexpdate"));
            setNotOpenSchemeFilter(qFilters, modelFilter);
            //处理共享成员的弹出框
            sharePropsSet(modelFilter, dimFilter, obj.getString("longnumber"));
        }
        String selectMemberFields = getSelectMemberFields(menberentityid);
        DynamicObjectCollection members = QueryServiceHelper.query(menberentityid, selectMemberFields, qFilters.toArray(new QFilter[]{}), "dseq");
        // An empty result means even the node row was not returned, so the grid is left untouched.
        if (members.size() < 1) {
            return;
        }
        // The fetcher reuses the same entity and field list as the main query so rows it returns
        // line up with the inserted members.
        StoredMemberFetch fetch = ids -> {
            QFilter[] filters = {new QFilter("id", "in", ids)};
            return QueryServiceHelper.query(menberentityid, selectMemberFields, filters, null).toArray(new DynamicObject[0]);
        };

        // 获取当前界面的appId;
        String appId = getView().getFormShowParameter().getAppId();
        List<String> properties = getProperties(menberentityid, appId);
        // This runs before insertion using the same filters and fields as the children query.
        updateMember(menberentityid, qFilters.toArray(new QFilter[]{}),selectMemberFields);
        TreeEntryNewUtil.insertTreeEntry(this.getModel(), members, properties, evt.getRowKey(), obj.getLong("id"), storagetype, fetch, menberentityid);
        ThreadCache.remove("sharePop_cache_01");    //移除缓存
        ThreadCache.remove("sharePop_cache_02");
        ThreadCache.remove("sharePop_cache_03");

        TreeEntryGrid treeEntry = this.getControl("treeentryentity");
        getView().updateView("treeentryentity", evt.getRowKey());
        // Newly inserted child rows start collapsed; with only the node itself returned, the count
        // is zero and collapseExpNode does nothing.
        this.collapseExpNode(evt.getRowKey() + 1, members.size() - 1, treeEntry);
        // 并重新选中当前行
        int[] selectRows = treeEntry.getSelectRows();
        // The expanded row is appended to the existing selection so expanding does not drop the
        // user's selected rows.
        int[] newSelectRows = new int[selectRows.length + 1];
        System.arraycopy(selectRows, 0, newSelectRows, 0, selectRows.length);
        newSelectRows[newSelectRows.length - 1] = evt.getRowKey();
        treeEntry.selectRows(newSelectRows, evt.getRowKey());
        // The node id is cached as expanded; it must parse as a long.
        VirtualLoadingUtil.cacheExpendIds(getView(), Long.parseLong(evt.getNodeId().toString()));

    }

    /**
     * Description: 共享成员弹出框属性设置
     */
    private void sharePropsSet(QFilter modelFilter, QFilter dimFilter, String longnumber) {
        QFilter storageTypeQf = new QFilter("storagetype", "=", StorageTypeEnum.SHARE.index);

        // Long numbers are stored with the "Entity!" root prefix; adding it when missing lets the
        // like filter match stored values.
        longnumber = longnumber.startsWith("Entity") ? longnumber : "Entity!" + longnumber;
        // Matches the node itself or any descendant; for example, "Entity!A" matches "Entity!A"
        // and "Entity!A!B" but not "Entity!AB".
        QFilter longNumberQf = new QFilter("longnumber", "like", longnumber + "!%").or("longnumber", "=", longnumber);
        DynamicObject[] shareDys = BusinessDataServiceHelper.load("bcm_entitymembertree", "bizchangerds,bizchangerds.changetype,bizchangerds.bizeffdate,name,longnumber", new QFilter[]{modelFilter, dimFilter, storageTypeQf, longNumberQf});
        //一个map放变动类型  一个map放生效日期  一个map放名称
        Map<String, String> mapChangeType = new HashMap<>(16);
        Map<String, String> mapEffDate = new HashMap<>(16);
        // Every shared member added here also has an entry in the other two maps, since members
        // without change records are skipped above.
        Map<String, String> mapName = new HashMap<>(16);    //因为longnumber是唯一的  可以用这个来区分共享成员
        for (DynamicObject shareDy : shareDys) {
            DynamicObjectCollection collections = shareDy.getDynamicObjectCollection("bizchangerds");
            // 须判断是否存在 为空则不添加到map中  为空则不展示弹窗
            if (collections.size() == 0) {
                continue;
            }
            // Only the last business change record of each shared member is kept, keyed by its
            // long number, which is unique per shared member.
            mapChangeType.put(shareDy.getString("longnumber"), collections.get(collections.size() - 1).getString("changetype"));
            mapEffDate.put(shareDy.getString("longnumber"), collections.get(collections.size() - 1).getString("bizeffdate"));
            mapName.put(shareDy.getString("longnumber"), shareDy.getString("name"));
        }
        // The maps are put into the cache only when non-empty, so an absent key means no shared
        // member in this subtree has change records.
        if (mapChangeType.size() > 0) {
            ThreadCache.put("sharePop_cache_01", mapChangeType);
            ThreadCache.put("sharePop_cache_02", mapEffDate);
        }
        if (mapName.size() > 0) {
            ThreadCache.put("sharePop_cache_03", mapName);
        }
    }

    private void collapseExpNode(int beginRow, int rowCount, TreeEntryGrid entryGrid) {
        if (rowCount == 0) {
            return;
        }
        int[] allRowIndexs = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            allRowIndexs[i] = beginRow + i;
        }
        entryGrid.collapseOne(allRowIndexs);
    }


    /**
     * 获取已启用的合并方案，按方案过滤成员
     */
    private void setNotOpenSchemeFilter(List<QFilter> qFilters, QFilter modelFilter) {
        QFilter openCls = new QFilter("isenable", "=", "1");
        DynamicObject[] clsSchemes = BusinessDataServiceHelper.load("bcm_cslscheme",
                "id,number", new QFilter[]{modelFilter, openCls});
        Set<Long> validIds = Arrays.stream(clsSchemes).map(x -> x.getLong("id")).collect(Collectors.toSet());
        // With no enabled consolidation scheme no filter is added, so members of every scheme are
        // shown rather than none.
        if (validIds.size() > 0) {
            qFilters.add(new QFilter("cslscheme", "in", validIds));
        }
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
    }


    private void invokeOperation() {
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("bcm_batch_bos_importstart");
        Map<String, Object> param = new HashMap<>();
        List<Object> plugins = new ArrayList<>();
        Map<String, Object> plugin1 = new LinkedHashMap<>();
        plugin1.put("Type", 0);
        plugin1.put("_Type_", "Plugin");
        // The class chosen here must match the member form in the page cache; an unlisted form
        // yields an empty class name.
        plugin1.put("ClassName", getPluginClassName());
        plugin1.put("Enabled", true);
        plugin1.put("rowKey", null);
        plugin1.put("modelid", getModelId());
        plugins.add(plugin1);
        param.put("plugins", plugins);
        showParam.setCustomParams(param);
        DynamicObject select;
        if("bcm_structofextend".equals(getPageCache().get(memberformCacheKey))){
            select = getSelectExtDimensionDynamicObject();
            showParam.setCustomParam("BillFormId", "bcm_extmemberimp");
        }else {
            select = getSelectDimensionDynamicObject();
            // The import form id is derived from the member form id, for example
            // "bcm_accountmembertree" becomes "bcm_accountmemberimp"; every occurrence of "tree"
            // is replaced.
            showParam.setCustomParam("BillFormId", getPageCache().get(memberformCacheKey).replaceAll("tree", "imp"));
        }

        if (select != null) {
            showParam.setCustomParam("ListName", select.getLocaleString("name").getLocaleValue());
        }
        showParam.setCustomParam("ServiceAppId", getBizAppId());
        showParam.setCustomParam("modelid", getModelId());
        // The dimension id in the page cache must be a numeric string or parsing throws.
        showParam.setCustomParam("dimensionId", Long.parseLong(getPageCache().get(dimensionCacheKey)));
        showParam.setCustomParam("reporttype", ApplicationTypeEnum.getApplication(getBizAppId()).getOIndex());
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        showParam.setCustomParam("isfileimport", "1");
        // The "isfileimport" action id lets the close callback recognise the return from this
        // import form.
        showParam.setCloseCallBack(new CloseCallBack(this, "isfileimport"));
        getView().showForm(showParam);
    }


    @SDKMark
    public String getPluginClassName() {
        String pluginClassName;
        switch (getPageCache().get(memberformCacheKey))
        {
            case "bcm_entitymembertree":
                pluginClassName = "kd.fi.bcm.formplugin.dimension.batchimp.OrgDimensionBatchImport";
                break;
            case "bcm_accountmembertree":
                pluginClassName = "kd.fi.bcm.formplugin.dimension.batchimp.AccountDimensionBatchImport";
                break;
            case "bcm_changetypemembertree":
                pluginClassName = "kd.fi.bcm.formplugin.dimension.batchimp.ChangeTypeDimensionBatchImport";
                break;
            case "bcm_userdefinedmembertree":
                pluginClassName = "kd.fi.bcm.formplugin.dimension.batchimp.UserDefindDimensionBatchImport";
                break;
            case "bcm_icmembertree":
                pluginClassName = "kd.fi.bcm.formplugin.dimension.batchimp.ICEntityDimensionBatchImport";
                break;
            case "bcm_currencymembertree":
                pluginClassName = "kd.fi.bcm.formplugin.dimension.batchimp.CurrencyDimensionBatchImport";
                break;
            case "bcm_audittrialmembertree":
                pluginClassName = "kd.fi.bcm.formplugin.dimension.batchimp.AudittrialDimensionBatchImport";
                break;
            case "bcm_scenemembertree":
                pluginClassName = "kd.fi.bcm.formplugin.dimension.batchimp.SceneDimensionBatchImport";
                break;
            case "bcm_structofextend":
                pluginClassName = "kd.fi.bcm.formplugin.dimension.batchimp.ExtEntityDimensionBatchImport";
                break;
            default:
                pluginClassName = "";
        }


        return pluginClassName;
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        if (e.getKey().equals("bdcurrency")) {
            BasedataEdit edit = (BasedataEdit) this.getView().getControl("bdcurrency");
            // The key is set before the listener is added so F7 selection events for this field
            // reach this plugin.
            edit.setKey("bdcurrency");
            edit.addBeforeF7SelectListener(this);
            e.setControl(edit);
        }
    }


    private void pasteShare2() {
        String entityId = getPageCache().get(memberformCacheKey);
        String[] pkStr = getPageCache().get("allcutmember").split(",");
        // The cut ids come from a comma-separated page cache entry; an empty or missing entry
        // fails before any query runs.
        Long[] pks = LongUtil.toLongList(Arrays.asList(pkStr)).toArray(new Long[pkStr.length]);
        long cutmember = Long.parseLong(getPageCache().get("cutmember"));
        long pasteId = Long.parseLong(getPageCache().get("selectedpasteId"));
        QFilter qf = new QFilter("id", "=", cutmember);
        qf.or("id", "=", pasteId);
        // 得到剪切与粘贴的树形成员节点
        DynamicObjectCollection cutAndPaste = QueryServiceHelper.query(entityId, "id, member, parent, share", qf.toArray());
        // 过滤出剪切出来的树形成员节点
        DynamicObject cutDyTree = cutAndPaste.stream().filter(x -> x.getLong("id") == cutmember).findFirst().get();
        // 过滤出粘贴的树形成员节点
        DynamicObject pasteDyTree = cutAndPaste.stream().filter(x -> x.getLong("id") == pasteId).findFirst().get();
        // Pasting onto a shared node skips all cleanup below.
        if (pasteDyTree.getInt("share") != 1) { //判断所选节点是否是共享节点
            List<Long> dyls = new ArrayList<>();
            List<Long> memberls = new ArrayList<>();
            if (pks.length != 0) {
                // 得到父节点
                long parentId = cutDyTree.getLong("parent");
                // 得到剪切数据和父节点数据集
                QFilter qFilter = new QFilter("id", "in", pks);
                qFilter.or("id", "=", parentId);
                DynamicObjectCollection cutAndParTrees = QueryServiceHelper.query(entityId, "id, member.id", qFilter.toArray());
                // 过滤出父节点
                DynamicObject cutParentDyTree = cutAndParTrees.stream().filter(x -> x.getLong("id") == parentId).findFirst().get();
                // 移除父节点
                cutAndParTrees.remove(cutParentDyTree);
                // memberls为剪切出来的树形成员的 源数据的id
                for (DynamicObject cutDy : cutAndParTrees) {
                    memberls.add(cutDy.getLong("member.id"));
                }
                // 过滤获取对应的共享树形数据(剪切出来的源数据id和父节点都相同)
                QFilter filter2 = new QFilter("member.id", "in", memberls);
                QFilter filter21 = new QFilter("storagetype", "=", StorageTypeEnum.SHARE.getOIndex());
                QFilter filter3 = new QFilter("share", "=", 1);
                QFilter[] filters = new QFilter[]{filter2, filter21, filter3};
                DynamicObjectCollection dcs = QueryServiceHelper.query(entityId, "id,parent.member", filters);
                // 收集删除的共享树形id,如果共享节点存在剪切的父节点上则删除(目标位置不删除原有的成员)
                if (dcs != null && !dcs.isEmpty()) {
                    for (DynamicObject dy : dcs) {
                        // Only shared copies under the cut node's original parent member are
                        // deleted, leaving shared copies elsewhere, including at the paste target,
                        // in place.
                        if (dy.getLong("parent.member") == cutParentDyTree.getLong("member.id")) {
                            dyls.add(dy.getLong("id"));
                        }
                    }
                }

            }
            // Leaf flags are updated before the delete while the shared rows still exist.
            afterDelShareUpdateIsleaf(cutDyTree, dyls);
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(entityId), dyls.toArray());// 删除共享树形数据
        }
    }
}
