package kd.fi.bcm.formplugin.dimension;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OlapPresetHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.log.SaveDimMemberHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryTreenodeHelper;
import kd.fi.bcm.business.util.DimMemberSortUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.analysishelper.AnalysisPageServiceHelper;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener, IListPlugin {

    public static final List<String> memberModels = Arrays.asList("bcm_accountmembertree", "bcm_icmembertree", "bcm_userdefinedmembertree",
            "bcm_processmembertree", "bcm_audittrialmembertree", "bcm_mycompanymembertree", "bcm_rulemembertree");
    private static final String[] number = new String[]{"Entity", "Account", "Currency", "Scenario"};
    protected static String dimensionCacheKey = "select";
    protected static String memberformCacheKey = "memberformCache";

    public enum EnumTime {
        A,
        B,
        C,
        D,
        E
    }

    private void deleteMemberImpl() {
        // The ids to delete come from the page cache as JSON; a missing or empty list makes the
        // whole delete a no-op.
        List<String> toDelMembers = SerializationUtils.fromJsonString(getPageCache().get("allMembers"),List.class);
        if(CollectionUtils.isEmpty(toDelMembers)){
            return;
        }
        List<String> memberIds = new ArrayList<>(toDelMembers.size());
        Set<String> numberSets = new HashSet<>(16);
        //是否是智能科目
        Set<String> rateAccountNum = new HashSet<>(16);

        Set<String> parentChildNum = Sets.newHashSet();
        Multimap<String, Pair<String,Integer>> multiMap= ArrayListMultimap.create();
        String modelId = getPageCache().get("KEY_MODEL_ID");
        String modelNum = MemberReader.findModelNumberById(modelId);
        String dimensionId = getPageCache().get(dimensionCacheKey);
        String dimNum= MemberReader.getDimensionNumById(LongUtil.toLong(dimensionId));
        String entityNumber = DimensionUtil.getDimMembEntityNumByDimNum(dimNum);

        // Every database and OLAP step below runs in one required transaction; any throwable marks
        // it for rollback and is rethrown as a KDBizException with the original message, so the
        // view refresh after the block only runs when the whole delete succeeded.
        try(TXHandle tx = TX.required()){
            try {
                String selectFields = "id,name,member,storagetype,model,dimension,number,parent.number,parent.id,aggoprt";
                // Loading all selected rows once into memberMap lets the loop below follow the
                // cached id order while silently skipping ids that no longer exist.
                DynamicObjectCollection docs = QueryServiceHelper.query(entityNumber,selectFields,
                        new QFilter[] { new QFilter("id", "in", LongUtil.toLongList(toDelMembers)) });
                Map<String, DynamicObject> memberMap =new HashMap<>(docs.size());
                docs.forEach(d->{
                    DynamicObject object = memberMap.put(d.getString("id"), d);
                });
                List<String>opDescriptions = new ArrayList<>(16);
                for (String id : toDelMembers) {
                    DynamicObject obj = memberMap.get(id);
                    // Shared members are skipped here: they contribute no member id, number, log
                    // line or OLAP drop, so only stored members drive the rest of the delete.
                    if(obj!=null && !StorageTypeEnum.SHARE.index.equals(obj.getString("storagetype"))){
                        memberIds.add(obj.getString("member"));
                        String number=obj.getString("number");
                        String name=obj.getString("name");
                        String parentNumber=obj.getString("parent.number");
                        int aggOprt=obj.getInt("aggoprt");
                        numberSets.add(number);
                        opDescriptions.add(number+"  "+name);
                        parentChildNum.add(number);
                        multiMap.put(parentNumber,Pair.onePair(number,aggOprt));
                        //组织维度同时删除衍生成员
                        if("bcm_entitymembertree".equals(entityNumber)) {
                            // Entity members also have a derived OLAP member, so its number is
                            // dropped together with the member itself.
                            parentChildNum.add(OlapPresetHelper.getDeriveNum(obj, parentNumber));
                        }
                        if("bcm_accountmembertree".equals(entityNumber) && number.contains("UserdefinedRate")
                                && number.replace("UserdefinedRate","").length()>0){
                            // For an account number such as "XUserdefinedRate", the stripped part
                            // "X" gives the companion "BOYUserdefinedRateX", which is collected so
                            // deleteAccountYA can remove it too; a number that is only
                            // "UserdefinedRate" strips to empty and is ignored.
                            rateAccountNum.add("BOY"+"UserdefinedRate"+number.replace("UserdefinedRate",""));
                        }
                    }
                }
                if(opDescriptions.size()>0){
                    opDescriptions = opDescriptions.stream().map(desc->
                            String.format(ResManager.loadKDString("%1$s 删除成功","DimensionDisplayList_94","fi-bcm-formplugin",new Object[0]),desc)
                    ).collect(Collectors.toList());
                    OperationLogUtil.batchWriteOperationLog(this.getView(), ResManager.loadKDString("删除","DimensionDisplayList_95","fi-bcm-formplugin",new Object[0]), opDescriptions,Long.valueOf(getModelId()));
                }

                // OLAP members are dropped before the relational rows are deleted; the drop uses
                // numbers gathered above, so an empty set skips the call.
                if(parentChildNum.size()>0){
                    OlapServiceHelper.batchDropDimensionMembersForce(modelNum,dimNum,parentChildNum);
                }


                deleteMembers(entityNumber, memberIds);
                if("bcm_entitymembertree".equals(getPageCache().get("entity"))){
                    QFilter filter = new QFilter("entity", "in", LongUtil.toLongList(toDelMembers));
                    BusinessDataWriter.delete("bcm_distributionentity",new QFilter[]{filter});
                    BusinessDataWriter.delete("bcm_isschemeassignentity",new QFilter[]{filter});
                }

                Set<String> lstreeparent = new HashSet<>();
                Set<String> memberTreeIds = new HashSet<>(16);
                List<Map<String,String>> allNodes =QueryTreenodeHelper.getallnode(entityNumber,dimensionId,modelId);

                // Tree nodes are matched by number within the model, which also finds every other
                // tree node carrying a deleted number; user-defined dimensions add the dimension
                // number because several of them share one tree entity.
                QFilter filter = new QFilter("model", "=", Long.valueOf(getModelId()));
                filter.and("number","in",numberSets);
                if("bcm_userdefinedmembertree".equals(entityNumber)){
                    filter.and("dimension.number","=",dimNum);
                }
                DynamicObjectCollection docs2 =  QueryServiceHelper.query(entityNumber, "id,parent,number",
                        filter.toArray());

                Multimap<String, DynamicObject> numberMap = HashMultimap.create();
                docs2.forEach(d->{
                    numberMap.put(d.getString("number"),d);
                });

                for(String number:numberSets){
                    Collection<DynamicObject> dcs1 = numberMap.get(number);
                    if(dcs1 == null || dcs1.size() == 0) {
                        continue;
                    }
                    for (DynamicObject obj: dcs1){
                        String treeid = obj.getString("id");
                        String treeparent = obj.getString("parent");
                        // Parent ids are kept so their leaf flag can be recalculated once the
                        // children are gone.
                        lstreeparent.add(treeparent);
                        // Each matched node's whole subtree is collected from allNodes, so
                        // children of a deleted member are deleted with it.
                        Set<String> setchild = QueryTreenodeHelper.queryAllChildNodeSet(treeid,allNodes,new HashSet<>());
                        memberTreeIds.addAll(setchild);
                    }
                }
                deleteAccountpart(memberTreeIds.toArray());
                // 判断删除维度是否有用YA，有则删除YA
                deleteAccountYA(rateAccountNum, modelNum, dimNum);

                // The change log is written while the tree rows still exist, before the delete
                // below.
                addDimensionChangeLog(memberTreeIds);

                DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject(entityNumber).getDataEntityType(), memberTreeIds.toArray());

                if("bcm_entitymembertree".equals(entityNumber)){
                    Set<String> dropOlapMember = new HashSet<>(16);
                    // Rows with duplicate ids keep the last one seen, so the map never fails on a
                    // repeated key.
                    Map<String, DynamicObject> allOrgMap =
                            (Map<String, DynamicObject>) QueryServiceHelper.query(entityNumber, "parent,storagetype", new QFilter[] {new QFilter("model", "=", Long.valueOf(getModelId())), new QFilter("id", "in", LongUtil.toLongList(memberTreeIds))}).stream()
                                    .collect(Collectors.toMap(p -> p.getString("id"), p -> p, (v1, v2) -> v2));
                    for (Map<String, String> map: allNodes) {
                        for (String sid: memberTreeIds) {
                            // Only nodes that were both in the deleted subtrees and directly
                            // selected are checked, so descendants removed indirectly never cause
                            // a derived drop here.
                            if (sid.equals(map.get("id")) && toDelMembers.contains(sid)) {
                                DynamicObject node = allOrgMap.get(sid);
                                if (node == null) {
                                    continue;
                                }
                                String storageType = node.getString("storagetype");
                                // A shared entity node under a non-shared parent has its own
                                // derived OLAP member, keyed by the node's long number, which must
                                // be dropped separately.
                                if(storageType.equals(StorageTypeEnum.SHARE.getOIndex())) {
                                    DynamicObject parent = allOrgMap.get(node.get("parent.id"));
                                    if(parent != null && !parent.getString("storagetype").equals(StorageTypeEnum.SHARE.getOIndex())) {
                                        dropOlapMember.add(OlapPresetHelper.getDeriveNum(map.get("longnumber")));
                                    }
                                }
                            }
                        }
                    }
                    OlapServiceHelper.batchDropDimensionMembersForce(modelNum,dimNum,dropOlapMember);
                }


                //更新父节点的叶子标识
                for(String ss:lstreeparent){
                    updateParentIsLeafByParent(this.getModelId(), Long.parseLong(ss), entityNumber);
                }
                // 组织维度删除成员时在成员表中删除对应成员
                if ("bcm_entitymembertree".equals(entityNumber)) {

                    // Entity members are mirrored as intercompany members, and as my-company
                    // members when that dimension exists, so those copies are removed by number.
                    deleteAdditionalMember(DimTypesEnum.INTERCOMPANY.getNumber(), "bcm_intercompanymember", numberSets);
                    deleteTaskStatus(memberTreeIds);
                    if (DimensionServiceHelper.existsMyCompanyDim(Long.parseLong(modelId))) {
                        deleteAdditionalMember(DimTypesEnum.MYCOMPANY.getNumber(), "bcm_mycompanymember", numberSets);
                    }
                } else if ("bcm_currencymembertree".equals(entityNumber)) {
                    // Deleting a currency member also removes the process member with the same
                    // number.
                    deleteAdditionalMember(DimTypesEnum.PROCESS.getNumber(), "bcm_processmember",numberSets);
                }
                else if("bcm_scenemembertree".equals(entityNumber)){
                }
                deleteMemberPerm(memberTreeIds,dimensionId, modelId );

                //删除分析主键的缺省值相关的过滤数据
                QFilter qcf = new QFilter("id", "=", Long.valueOf(dimensionId));
                DynamicObject dim = BusinessDataServiceHelper.loadSingleFromCache("bcm_dimension", new QFilter[]{qcf});
                Long modelID = Long.parseLong(modelId);
                QueryDimensionServiceHelper.delectDimensionDefaultValue(memberTreeIds,dim.getString("number"),modelID);

                //检查删除的数据是否在个人分析model缓存中有保存，在也需要删除
                AnalysisPageServiceHelper.checkAnalysisHelperMember(memberTreeIds);
                // 删除时更新跳转维度成员设置
                if (memberModels.contains(entityNumber)) {
                    // docs holds the rows read before deletion, so redirect settings can still be
                    // updated from their data.
                    updateRedirectMember(docs, entityNumber);
                }
                // 更新科目自定义维度映射表里的科目成员
                if (AccountMemberUtil.dimMapEntityIds.contains(entityNumber)) {
                    AccountMemberUtil.updateDimMapMember(memberTreeIds,Long.parseLong(dimensionId),modelID);
                }
                // Zero is used as the scheme id for non-entity dimensions and for entity
                // dimensions outside the RPT and CM applications.
                Long cslschemeId =  0L;
                if("bcm_entitymembertree".equals(entityNumber)){
                    if(isRPT()){
                        QFilter qf = new QFilter("number", "=", "DefaultScheme");
                        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_cslscheme", "id", qf.toArray());
                        // In the RPT application the entity change time is recorded against the
                        // scheme numbered "DefaultScheme"; queryOne returning nothing would fail
                        // here and roll the delete back.
                        cslschemeId = dynamicObject.getLong("id");
                    }
                    else if(isCM()){
                        // In the CM application the scheme comes from the node clicked in the
                        // scheme tree, which must be cached as a numeric string.
                        cslschemeId = Long.parseLong(getPageCache().get("csltreenodeclick"));
                    }
                }

                DimMemberSortUtil.upadteDimChangeTime(Long.parseLong(modelId),cslschemeId,Long.parseLong(dimensionId),"changetime");
            }
            catch (Throwable e2) {
                tx.markRollback();
                throw new KDBizException(e2.getMessage());
            }
        }

        DeleteSearchCache();
        TreeView tree = (TreeView) getView().getControl("treeviewap");
        // The tree is cleared and rebuilt from a fresh search so deleted nodes never remain on
        // screen.
        tree.deleteAllNodes();
        getView().showSuccessNotification(ResManager.loadKDString("删除成功。","DimensionDisplayList_96","fi-bcm-formplugin",new Object[0]));
        searchDimension(EnumTime.E, null);
        refreshMembers();

    }

    /**
     * Deletes the underlying member records, not tree nodes; the member entity name is derived
     * from the tree entity name, and an empty list does nothing.
     */
    private void deleteMembers(String entityName, List<String> members) {
        if (CollectionUtils.isEmpty(members)) {
            return;
        }
        String member = DimensionUtil.getMemberName(entityName);
        BusinessDataWriter.delete(EntityMetadataCache.getDataEntityType(member), members.toArray());
    }

    /**
     * The member form id is read from the page cache and passed with the deleted tree ids and
     * current user to the delete log.
     */
    protected void addDimensionChangeLog(Set<String> deleteTreeMember) {


        String menberentityid = (String) getPageCache().get(memberformCacheKey);
        SaveDimMemberHelper.saveDeleteLog(menberentityid, deleteTreeMember, getUserId());
    }

    /**
     * Removes permission rows for the deleted tree members, limited to the given dimension and
     * model.
     */
    protected void deleteMemberPerm(Set<String> deleteTreeMember, String dimensionID, String modelId) {

        QFilter qff1 = new QFilter("member", "in", LongUtil.toLongList(deleteTreeMember))
                .and("dimension", "=", LongUtil.toLong(dimensionID))
                .and("model", "=", LongUtil.toLong(modelId));
        QFilter[] filters1 = new QFilter[]{qff1};
        DeleteServiceHelper.delete("bcm_memberperm", filters1);
    }

    /**
     * Deletes companion rate accounts by number within the model: the tree rows, their member
     * records, their aggregation factors under each parent, and finally their OLAP members; an
     * empty set does nothing.
     */
    private void deleteAccountYA(Set<String> accountNumber, String modelNum, String dimNum) {
        if(accountNumber.size() > 0){
            DynamicObjectCollection query = QueryServiceHelper.query("bcm_accountmembertree",
                    "id, member, parent.number, aggoprt, number",
                    new QFilter("number", "in", accountNumber).and(QFilter.of("model.number = ?", new Object[]{modelNum})).toArray());
            Set<Long> ids = new HashSet<>(16);
            Set<Long> memberids = new HashSet<>(16);
            Multimap<String, Pair<String,Integer>> multimap= ArrayListMultimap.create();
            if(query.size() > 0){
                query.forEach(v -> {
                    ids.add(v.getLong("id"));
                    memberids.add(v.getLong("member"));
                    multimap.put(v.getString("parent.number"),
                            Pair.onePair(v.getString("number"),v.getInt("aggoprt")));
                });
            }
            DeleteServiceHelper.delete("bcm_accountmembertree", new QFilter("id", "in", ids).toArray());
            DeleteServiceHelper.delete("bcm_accountmember", new QFilter("id", "in", memberids).toArray());
            OlapServiceHelper.batchDropAggFactor(modelNum,dimNum,multimap);
            OlapServiceHelper.batchDropDimensionMembers(modelNum,dimNum,accountNumber);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ApplicationTypeEnum application = ModelUtil.queryApp(getView());

        if(ApplicationTypeEnum.RPT.toString().equals(application.toString())){
            getView().setVisible(false,"baritemegimp");
        }

        String modelId = (String) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");

        String showIC =  (String) getView().getFormShowParameter().getCustomParam("showIC");
        boolean isShowIC = "true".equals(showIC);
        if(isShowIC){
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(),"model");
        }


        // 未传入模型时取用户上次选择的模型
        if (!isShowIC && (StringUtils.isEmpty(modelId) || modelId.equals("0"))) {
            getPageCache().put("userselectsign",application.toString());
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(),"model");
        }else{
            UserSelectUtil.saveUserSelectWhenModelChange(getView(),modelId);
        }
        // The RPT application only shows RPT or PUB models; any other model is replaced by one
        // such model, and if none exists the panels are hidden and loading stops.
        if (ApplicationTypeEnum.RPT.toString().equals(application.toString()) && !isRptModel(modelId)) {
            modelId = getOneRptModel();

            if (modelId == null) {
                getView().setVisible(false, "splitcontainerap1", "splitcontainerap3", "flexpanelap7");
                SplitContainer container = getControl("splitcontainerap2");
                container.hidePanel(SplitDirection.left, true);
                getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
                return;
            }
        }
        // A null or "0" model at this point means nothing can be shown, so the panels are hidden
        // and the dimension search is skipped.
        if (modelId == null || modelId.equals("0")) {

            getView().setVisible(false, new String[] { "splitcontainerap1", "splitcontainerap3", "flexpanelap7" });

            getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());

            return;
        }

        if(ApplicationTypeEnum.CM.getAppnum().equalsIgnoreCase(ModelUtil.queryApp(getView()).toString())){
            getView().setVisible(true,"enumtype");
        }
        // The model id is cached before searching, since later steps, including delete, read it
        // back from the page cache.
        getPageCache().put("KEY_MODEL_ID", modelId);
        searchDimension(getTimer(), null);
        getModel().setValue("model",modelId);


        settingButtonIsVisibleByConfigParam();
    }

    private void settingButtonIsVisibleByConfigParam() {
        if (!ConfigServiceHelper.isHwApp()) {
            getView().setVisible(false, "syncmember", "baritemmember");
        }
    }


    /**
     * 指定模型是否是RPT模型
     */
    private boolean isRptModel(String modelid) {
        QFilter idqf = new QFilter("id", "=", LongUtil.toLong(modelid));
        QFilter typeqf = new QFilter("reporttype", "in", new String[]{ApplicationTypeEnum.RPT.getOIndex(),ApplicationTypeEnum.PUB.getOIndex()});
        return QueryServiceHelper.exists("bcm_model", new QFilter[]{idqf,typeqf});
    }
}
