package kd.fi.bcm.formplugin.invest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 投资关系查询插件
 */
public class InvRelationSearchPlugin extends AbstractInvShareBasePlugin implements BeforeF7SelectListener, TabSelectListener,
        TreeNodeClickListener, IRefreshList, RowClickEventListener {

    /**
     * The list is copied into an int array for the grid call; an empty list sets no rows.
     */
    private void setRowBackcolor(List<Integer> rowIndexes){
        EntryGrid control = this.getControl("mergestruct");
        int[] rows = new int[rowIndexes.size()];
        for(int i = 0; i< rows.length; i++){
            rows[i] = rowIndexes.get(i);
        }
        control.setRowBackcolor("#e5e5e5", rows);
    }

    /**
     * 生成合并主体
     * @param yearNum 当前所选时间
     * @param firstDate 第一天
     * @param lastDate 最后一天
     */
    private OrgToStruct getOrgToStruct(String yearNum, Date firstDate, Date lastDate, String orgName, DynamicObject org) {
        OrgToStruct orgToStruct = new OrgToStruct();
        orgToStruct.setMergeOrg(org);
        orgToStruct.setMergeOrgName(!StringUtils.isBlank(orgName) ? orgName : org.getString("name"));
        orgToStruct.setMergeOrgNumber(org.getString("number"));
        // 设置货币
        DynamicObjectCollection currencychangerds = org.getDynamicObjectCollection("currencychangerds");
        // Each record must be in force on lastDate; when several are, the last one in the
        // collection wins.
        for (DynamicObject currencyrd : currencychangerds) {
            //如果在时间范围内，并且货币不为空
            if (currencyrd.getDate("currencyeffdate").getTime() <= lastDate.getTime()
                    && (currencyrd.getDate("currencyexpdate") == null
                    || currencyrd.getDate("currencyexpdate").getTime() >= lastDate.getTime())) {
                DynamicObject currencyrds = currencyrd.getDynamicObject("currencyrds");
                if (Objects.nonNull(currencyrds)) {
                    orgToStruct.setOrgCurrency(currencyrds.getString("name"));
                }
            }
        }

        // 设置组织变更类型
        DynamicObjectCollection bizchangerds = org.getDynamicObjectCollection("bizchangerds");
        // Later records overwrite earlier ones, so the last record with a non-null result decides
        // the type.
        for (DynamicObject bizrd : bizchangerds) {
            String temporaryChangeType = getBizchangetype(firstDate, lastDate, bizrd,yearNum);
            if (temporaryChangeType != null) {
                orgToStruct.setOrgBizChangeType(temporaryChangeType);
            }
        }
        // Must run after the loop: a null type means every record became effective after lastDate,
        // or there were none.
        fillChangeType(orgToStruct);
        return orgToStruct;
    }

    /**
     * 合并主体变更类型填充
     */
    private void fillChangeType(OrgToStruct orgToStruct) {
        String orgBizChangeType = orgToStruct.getOrgBizChangeType();
        if (Objects.isNull(orgBizChangeType)) {
            orgToStruct.setOrgBizChangeType(ResManager.loadKDString("未到生效期", "InvRelationSearchPlugin_60", "fi-bcm-formplugin"));
        }
    }


    /**
     *
     * @param orgs 机构
     * @return 变更信息
     */
    public static DynamicObjectCollection getOrgChangeRecords(List<DynamicObject> orgs) {

        // The set drops duplicate ids; an empty list gives an empty "in" filter.
        Set<Long> set = new HashSet<>(orgs.size());
        for (int i = 0; i < orgs.size(); i++) {
            set.add(orgs.get(i).getLong("id"));
        }
        QFilter qcs = new QFilter("id", "in", set.toArray());

        // Sorting by seq keeps each org's change and name records in entry order.
        return QueryServiceHelper.query("bcm_entitymembertree", "id,name,number,isleaf,longNumber,bizchangerds.changetype, bizchangerds.bizeffdate, bizchangerds.bizexpdate, namechangerds.namerds,namechangerds.nameeffdate,namechangerds.nameexpdate",
                new QFilter[]{qcs}, "dseq, bizchangerds.seq, namechangerds.seq");

    }

    /**
     * Rules in order: effective after lastDate gives null; effective within firstDate..lastDate
     * gives the model's enum text; an earlier liquidation or same-control disposal is split by
     * year; anything else is "no change". A null bizeffdate throws.
     */
    private String getBizchangetype(Date firstDate, Date lastDate, DynamicObject bizrd,String yearNum) {
        // This runs before the early return, so the change-type model is fetched even for records
        // that return null.
        Boolean result = checkOrgbizchangetype(bizrd);
        //最后一天小于生效日期时不返回变更类型
        if (lastDate.getTime() < bizrd.getDate("bizeffdate").getTime()){
            return null;
        }
        String bizchangetypetext;
        //如果生效日期在时间范围内，则发生变更

        if (firstDate.getTime() <= bizrd.getDate("bizeffdate").getTime()
                &&
                lastDate.getTime() >= bizrd.getDate("bizeffdate").getTime()){
            // 枚举转文本
            String modelId = getPageCache().get("KEY_MODEL_ID");
            // A missing model id falls back to 0 for the enum lookup.
            bizchangetypetext = OrgServiceHelper.getEnumTextByValue(bizrd.getString("changetype"),Optional.ofNullable(modelId).map(Long::valueOf).orElseGet(()->0L));
        } else if (result) {
            Calendar c = Calendar.getInstance();
            c.setTime(bizrd.getDate("bizeffdate"));
            int bizeffYear = c.get(Calendar.YEAR);
            // Drops the first two characters and parses the rest as the year, e.g. "FY2024" gives
            // 2024; a non-numeric tail throws NumberFormatException.
            int year = Integer.parseInt(yearNum.substring(2));
            if (year <= bizeffYear){
                bizchangetypetext = ResManager.loadKDString("以前期间已处置", "InvRelationSearchPlugin_31", "fi-bcm-formplugin");
            }else {
                bizchangetypetext = ResManager.loadKDString("处置且已跨财年", "InvRelationSearchPlugin_32", "fi-bcm-formplugin");
            }

        }else {
            bizchangetypetext = ResManager.loadKDString("无变更", "InvRelationSearchPlugin_29", "fi-bcm-formplugin");
        }


        return bizchangetypetext;

    }

    /**
     * 校验组织变更类型
     * @param bizrd 业务变更记录
     */
    private Boolean checkOrgbizchangetype(DynamicObject bizrd) {
        Map<String,ChangeTypeModel> invChangeMap = InvestServiceHelper.getInvChangetypeModel(getModelId());
        //如果找得到
        ChangeTypeModel invChangeModel = invChangeMap.get(bizrd.getString("changetype"));
        // Custom change types are mapped to their real type; unmapped codes are checked as they
        // stand.
        String value = (invChangeModel == null) ? bizrd.getString("changetype") : invChangeModel.getRealChangeType();

        //如果为清算处置或同控处置
        if (value != null && (value.equals(OrgBizChangeTypeEnum.liquidationDisposal.getValue())
                ||value.equals(OrgBizChangeTypeEnum.sameControlDisposal.getValue()))){
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 查询投资关系数据
     * @param qf 附加过滤条件
     */
    private DynamicObject[] getInvData(QFilter qf) {
        QFilter filter = getDimFilter(false);
        if(qf != null){
            filter.and(qf);
        }
        QFilter[] qfs = {
                filter
        };
        DynamicObject[] collection = BusinessDataServiceHelper.load(
                "bcm_invrelation", "id,shareholder,investeecompany,orgunit,equvscale,confirmscale,invrelatype,minconfirmscale,isusedinvrule,isconfirmed,invelimtemplate", qfs,
                "orgunit,invrelatype,relaseq");


        Set<Long> shareholderIds  = new HashSet<>(16);
        Set<Long> investeecompanyIds = new HashSet<>(16);

        // The returned objects keep the names as loaded; only later loads see the names refreshed
        // by the evictions below.
        Arrays.stream(collection).forEach(col ->{

            // 股东名称
            String shareholderName = col.getString("shareholder.name");
            // 被投资单位名称
            String investeecompanyName = col.getString("investeecompany.name");
            // Shareholders are looked up by number, investees by id; a member missing from the
            // cache is not compared.
            IDNumberTreeNode shareholderNode = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(getModelId()), col.getString("shareholder.number"));

            // 如果存储的股东名称与成员缓存中的最新名称不一致，则记录其id以清除数据缓存。
            if (!StringUtils.isEmpty(shareholderName) && shareholderNode != IDNumberTreeNode.NotFoundTreeNode){
                String shareholderLastestName = shareholderNode.getName();
                if (!shareholderName.equals(shareholderLastestName)){
                    shareholderIds.add(col.getLong("shareholder.id"));
                }
            }
            // 如果存储的被投资单位名称与成员缓存中的最新名称不一致，则记录其id以清除数据缓存。
            IDNumberTreeNode investeecompanyNode = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(getModelId()), col.getLong("investeecompany.id"));

            if (!StringUtils.isEmpty(investeecompanyName) && investeecompanyNode != IDNumberTreeNode.NotFoundTreeNode){
                String investeecompanyLastestName = investeecompanyNode.getName();
                if (!investeecompanyName.equals(investeecompanyLastestName)){
                    investeecompanyIds.add(col.getLong("investeecompany.id"));
                }
            }
        });

        DynamicObjectType entityType = EntityMetadataCache.getDataEntityType("bcm_entitymembertree");
        DynamicObjectType icType = EntityMetadataCache.getDataEntityType("bcm_icmembertree");
        DataEntityCacheManager entityTypeDataManager = new DataEntityCacheManager(entityType);
        DataEntityCacheManager icTypeDataManager = new DataEntityCacheManager(icType);
        // Shareholder ids are evicted from the entity-member cache, investee ids from the
        // IC-member cache.
        entityTypeDataManager.removeByPrimaryKey(new Object[]{shareholderIds});
        icTypeDataManager.removeByPrimaryKey(new Object[]{investeecompanyIds});
        return collection;
    }

    /**
     * 是否查询上一期，True则为查询上一期，False则为查询当期。
     * @param isQueryLastPeriod True：查询上一期，False：查询当期。
     */
    private QFilter getDimFilter(boolean isQueryLastPeriod){
        String model = getPageCache().get("KEY_MODEL_ID");
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        QFilter filter = new QFilter("model", "=", LongUtil.toLong(model));
        QFilter filter2 = null;
        QFilter filter3 = null;
        QFilter filter4 = null;
        if(scenario != null){
            filter2 = new QFilter("scenario", "=",scenario.get("id"));
        }
        if(isQueryLastPeriod){
            if(year != null){
                filter3 = new QFilter("year.number", "<=", year.getString("number"));
            }
            // In last-period mode the first period of a month, quarter or half-year gets no period
            // filter, so filter4 stays null and the check below empties the result.
            if(period != null && !period.getString("number").equals("M_M01") && !period.getString("number").equals("M_Q1")
                    && !period.getString("number").equals("HF_HF1")){
                // Period and year numbers are compared as strings, so ordering follows their text,
                // e.g. "M_M03" < "M_M10".
                filter4 = new QFilter("period.number", "<", period.getString("number"));
            }
        } else {
            if(year != null){
                filter3 = new QFilter("year", "=", year.get("id"));
            }
            if(period != null){
                filter4 = new QFilter("period", "=", period.get("id"));
            }
        }
        filter.and(filter2).and(filter3).and(filter4);
        // Any of scenario, year or period left unset makes this always-false clause match nothing,
        // so the caller gets no rows instead of rows from every year or period.
        if(filter2== null || filter3== null || filter4== null){
            filter.and("1", "!=", 1);
        }
        return filter;
    }


    private void genEntity(DynamicObject[] collection) {
        int[] rowNumbers = new int[25];//25为绘制的投资关联关系表格个数
        // toMap throws IllegalStateException if two enum constants share a type code.
        Map<String, InvRelaTypeEnum> type2Enum = Arrays.stream(InvRelaTypeEnum.values())
                .collect(Collectors.toMap(InvRelaTypeEnum::getType, invRelaTypeEnum1 -> invRelaTypeEnum1));
        for (DynamicObject dy : collection) {
            String invRelaType = dy.getString("invrelatype");
            InvRelaTypeEnum invRelaTypeEnum = type2Enum.get(invRelaType);
            // Records whose type has no enum constant are skipped and add no rows.
            if (!Objects.isNull(invRelaTypeEnum)){
                fillData(invRelaTypeEnum.getType(), dy, rowNumbers);
            }
        }
        for(int i=0;i<rowNumbers.length; i++){
            AdvContainer egX = this.getControl("advconap"+(i+1));
            // 没有数据的表格折叠
            egX.setCollapse(rowNumbers[i] == 0);
            this.getView().updateView("entryentity"+(i+1));
        }
    }

    /**
     * 填充数据到投资关联表
     */
    private void fillData( String entryKey, DynamicObject dy, int[] rowNumbers){
        int key = Integer.parseInt(entryKey);
        // The row count before the increment is the index of the row created next, since
        // createNewEntryRow appends. Type "1" uses slot 0, type "25" slot 24; any other number
        // overflows the array.
        int i = rowNumbers[key -1]; //表格行号
        rowNumbers[key -1] = i + 1;
        this.getModel().createNewEntryRow("entryentity"+entryKey);
        DynamicObject entryentity = this.getModel().getEntryRowEntity("entryentity"+entryKey, i);
        entryentity.set("invrelation"+entryKey, dy);
        entryentity.set("shareholder"+entryKey, dy.getDynamicObject("shareholder"));
        entryentity.set("investeecompany"+entryKey, dy.getDynamicObject("investeecompany"));
        //关联关系类型为第六~第二十五
        if(key > 5){
            entryentity.set("confirmscale"+entryKey, dy.getBigDecimal("confirmscale"));
            // Types 6 to 25 store only the complement of the confirmed scale, e.g. confirmscale 60
            // gives minconfirmscale 40.
            entryentity.set("minconfirmscale"+entryKey, BigDecimal.valueOf(100).subtract(dy.getBigDecimal("confirmscale")));
        } else if(InvRelaTypeEnum.INDirectRelaType.getType().equals(entryKey) || InvRelaTypeEnum.MultiRelaType.getType().equals(entryKey)){
            //间接或多重关联关系
            BigDecimal confirmscale = dy.getBigDecimal("confirmscale");
            entryentity.set("confirmscale"+entryKey,  confirmscale);
            entryentity.set("minconfirmscale"+entryKey, dy.getBigDecimal("minconfirmscale"));
            entryentity.set("equvscale"+entryKey, dy.getBigDecimal("equvscale"));
        } else if(InvRelaTypeEnum.DirectRelaType.getType().equals(entryKey)){
            //直接关联关系
            boolean isusedinvrule = dy.getBoolean("isusedinvrule");
            boolean isconfirmed = dy.getBoolean("isconfirmed");
            entryentity.set("isusedinvrule2", isusedinvrule);
            entryentity.set("isconfirmed2", isconfirmed);
            entryentity.set("minconfirmscale"+entryKey, dy.getBigDecimal("minconfirmscale"));
            entryentity.set("equvscale"+entryKey, dy.getBigDecimal("equvscale"));
            entryentity.set("confirmscale"+entryKey, dy.getBigDecimal("confirmscale"));
        }else{
            entryentity.set("equvscale"+entryKey, dy.getBigDecimal("equvscale"));
            entryentity.set("minconfirmscale"+entryKey, dy.getBigDecimal("minconfirmscale"));
        }
        DynamicObjectCollection coll = dy.getDynamicObjectCollection("invelimtemplate");
        // 用以存储相关的文本描述
        StringJoiner nameSb = new StringJoiner(",");
        // 用以存储相关的id
        StringBuilder idSb = new StringBuilder();

        if(coll.size() >0){
            coll.forEach(e->{
                // One query per linked template; templates that no longer exist are left out of
                // both the names and the ids.
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_invelimtemplatebase", "name", new QFilter("id", "=", e.getLong("fbasedataid_id")).toArray());
                if (!ObjectUtils.isEmpty(dynamicObject)){
                    nameSb.add(dynamicObject.getString("name"));
                    idSb.append(e.getLong("fbasedataid_id")).append(';');
                }
            });
        }

        // Names are comma-joined, e.g. "A,B"; ids each end with ';', e.g. "101;102;". With no
        // templates both are empty strings.
        entryentity.set("linktemptxt"+entryKey, nameSb.toString());
        entryentity.set("linktempid"+entryKey, idSb.toString());
    }


    private void buildLeftTree(Long modelid) {
        DynamicObjectCollection rootNodecollection = getTreeListORM(modelid);
        TreeView tree = null;
        // Clearing the tree also drops the cached permission ids so no stale list outlives it.
        if ((rootNodecollection == null) || (rootNodecollection.size() == 0)) {
            tree = this.getControl("tree_org");
            tree.deleteAllNodes();
            getPageCache().remove("delOrgMenberPerm");
        } else {
            String showType = getPageCache().get("showorgtype");
            AbstractTreeNode<Object> root = null;
            root = (AbstractTreeNode) new OrgTreeNode("root", ResManager.loadKDString("全部", "InvRelationSearchPlugin_30", "fi-bcm-formplugin", new Object[0]));
            root = (AbstractTreeNode) TreeBuilder.getOrgCslTree(rootNodecollection, showType, false);
            root = (AbstractTreeNode) (OrgTreeNode) TreeBuilder.setOpen(root);
            root.SetIsOpened(true);
            initTree(root);
        }
    }

    private void initTree(AbstractTreeNode<Object> root) {
        TreeView tree = this.getControl("tree_org");
        if (root != null) {
            final TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel(root);
            //设置组织树（左侧树结构）
            treemodel.buildEntryTree(tree);
            // A root without children is built but not focused, and nothing is written to
            // nodeSelected or cache_treeentity.
            if (root.getChildren() == null) {
                // 全部没有下级
                return;
            }
            TreeNode selectnode = findCacheNode(root);
            tree.focusNode(selectnode);
            getPageCache().put("nodeSelected", selectnode.getId());
            expandAllSelected(treemodel, tree);
            // Runs after focusing and expanding so the cached tree matches what is shown.
            treemodel.ache2page(getPageCache(), "cache_treeentity");
        }
    }

    /**
     * 查找已选择的组织节点
     */
    private TreeNode findCacheNode(AbstractTreeNode<Object> root) {

        //判断是否由上层页面指定主体
        DynamicObject org = getParentPageOrg();
        // An org passed from the parent page wins over any cached selection. It is read once,
        // since getParentPageOrg removes it.
        if (org != null) {
            return new TreeNode(org.getString("parent"), org.getString("id"),
                    org.getString("name"));
        }

        // 获取缓存的节点内容
        String selectnode = GuidePageUtils.getUserSelectOrg(this.getView(), this.getUserId(), this.getModelId(), true, false);

        //假如存在多节点选择，则获取最后一个节点
        if (getPageCache().get("selectorgs") != null) {
            // With several selected orgs the last one becomes the focused node.
            List<String> selects = (List) ObjectSerialUtil.deSerializedBytes(getPageCache().get("selectorgs"));
            selectnode = selects.get(selects.size() - 1);
        }

        // An unknown or root selection focuses the root, whose parent is "0".
        if ((selectnode == null) || selectnode.equals(root.getId())) {
            return new TreeNode("0", root.getId(), root.getName());
        }

        // Breadth-first search; a found node is returned without its name.
        Queue<ITreeNode<Object>> queue = new LinkedList();
        queue.add(root);
        while (!queue.isEmpty()) {
            ITreeNode<Object> node = (ITreeNode) queue.poll();
            if (selectnode.equals(node.getId())) {
                return new TreeNode(node.getParent().getId(), node.getId(), "");
            }

            List<ITreeNode<Object>> children = node.getChildren();
            if (children.size() != 0) {
                queue.addAll(children);
            }
        }
        // A selection absent from the tree falls back to the root.
        return new TreeNode("0", root.getId(), root.getName());
    }


    //获取上层页面的主体
    private DynamicObject getParentPageOrg() {
        String orgid = getPageCache().get("parentOrg");
        if (orgid == null) {
            return null;
        } else {
            // Removing the key makes the parent-page org apply to the first tree build only.
            getPageCache().remove("parentOrg");
            QFilter qf = new QFilter("id", "=", LongUtil.toLong(orgid));
            return QueryServiceHelper.queryOne("bcm_entitymembertree", "id,name,number,parent", qf.toArray());
        }
    }

    private DynamicObjectCollection getTreeListORM(Long modelid) {
        // A failed check returns null, which makes buildLeftTree clear the tree.
        if(!checkValue()) return null;
        DynamicObjectCollection doc = null;
        if(getModel().getValue("year") != null && getModel().getValue("period") != null ) {
            QFBuilder builder = new QFBuilder();
            // Only non-leaf orgs are loaded into the tree.
            builder.add("isleaf", "!=", true);
            doc = this.getCustomOrgDynamicObjectCollection(modelid, builder);
            if(doc != null){
                //设置组织权限标识
                delOrgMenberPerm(doc,modelid);
                if(doc.size()>0){
                    // The ids are cached only when rows remain after the permission step;
                    // otherwise any earlier list stays.
                    getPageCache().put("delOrgMenberPerm", ObjectSerialUtil.toByteSerialized(toList(doc, "id")));
                }
            }else {
                getPageCache().remove("delOrgMenberPerm");
            }
        }else {
            getPageCache().remove("delOrgMenberPerm");
        }
        return doc;
    }



    public String getModelIdCache() {
        return getPageCache().get("KEY_MODEL_ID");
    }

    private List<String> toList(DynamicObjectCollection docs, String param ){
        List<String> temp = new ArrayList<>(10);
        for(DynamicObject doc: docs){
            temp.add(doc.getString(param));
        }
        return temp;
    }

    private void expandAllSelected(TreeModel<AbstractTreeNode<Object>> treemodel, TreeView treeView) {
        List<String> selects = new ArrayList(10);
        if (getPageCache().get("selectorgs") != null) {
            selects = (List) ObjectSerialUtil.deSerializedBytes(getPageCache().get("selectorgs"));
        }

        // The focused node joins the selected orgs so its ancestors are expanded too.
        if (!StringUtil.isEmptyString(getPageCache().get("nodeSelected"))) {
            selects.add(getPageCache().get("nodeSelected"));
        }

        OrgTreeNode root = (OrgTreeNode) treemodel.getRoot();
        for (String nodeid : selects) {

            OrgTreeNode node = (OrgTreeNode) treemodel.searchByNodeId(nodeid);
            // Ids not found in the tree are ignored.
            if ((node != null) && (node.getId() != null)) {

                if (!node.getId().equals(root.getId())) {
                    String parentid = node.getParent().getId();

                    // Expands each ancestor up to, but not including, the root.
                    while (!parentid.equals(root.getId())) {

                        treeView.expand(parentid);
                        node = (OrgTreeNode) node.getParent();
                        parentid = node.getParent().getId();
                    }
                }
            }
        }
    }
}
