package kd.fi.bcm.formplugin.dimension;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DynamicComputingServiceHelper;
import kd.fi.bcm.business.dimension.helper.OlapPresetHelper;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.business.log.SaveDimMemberHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryTreenodeHelper;
import kd.fi.bcm.business.util.DimMemberSortUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;

/**
 * 维度展示列表插件
 */
public class DimensionDisplayList extends AbstractBaseFormPlugin
    implements ClickListener, HyperLinkClickListener, BeforeF7SelectListener, TreeNodeQueryListener, SelectRowsEventListener, IListPlugin {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DimensionDisplayList.class);
    protected static String dimenRefreshKey = "research";// 维度新增界面关闭回调标识
    protected static String dimensionCacheKey = "select";// 当前选中维度ID的缓存键
    protected static String memberformCacheKey = "memberformCache";// 当前成员实体名的缓存键

    public enum EnumTime {
        A, B, C, D, E
    }

    /**
     * Only members that are outside model report type 9 and not under ICOEntity count toward
     * exitsNumber. If none qualify, nothing is deleted at all, not even the rows that were
     * matched.
     */
    private void deleteAdditionalMember(String dimNum,String memberEntityNameForDel, Set<String> members) {
        String modelId = (String) this.getPageCache().get("KEY_MODEL_ID");
        String modelNum = MemberReader.findModelNumberById(modelId);
        String dimemEntityName = DimensionUtil.getDimMembEntityNumByDimNum(dimNum);
        Set<String> ids = new HashSet(16);
        Set<Long> mId = new HashSet(16);
        QFBuilder qf = new QFBuilder("model", "=", LongUtil.toLong(modelId));
        qf.add("number", "in", members);
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(dimemEntityName,
            "id, number, member.id,model.reporttype, aggoprt, parent.number", qf.toArray());
        Set<String> exitsNumber = Sets.newHashSet();
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            ids.add(dynamicObject.getString("id"));
            mId.add(dynamicObject.getLong("member.id"));
            if (!dynamicObject.getString("model.reporttype").equals("9")&&!"ICOEntity".equals(dynamicObject.getString("parent.number"))) {
                exitsNumber.add(dynamicObject.getString("number"));
            }
        }
        if(exitsNumber.isEmpty()){
            return;
        }
        // Cube members are dropped before the two row deletes. All matched ids are deleted,
        // including excluded ones, once at least one number qualifies.
        OlapServiceHelper.batchDropDimensionMembersForce(modelNum, dimNum, exitsNumber);
        BusinessDataWriter.delete(MetadataServiceHelper.getDataEntityType(dimemEntityName), ids.toArray());
        BusinessDataWriter.delete(MetadataServiceHelper.getDataEntityType(memberEntityNameForDel), mId.toArray());
    }


    /**
     * orgids must hold numeric strings. Rows are limited to the model currently cached on the
     * page.
     */
    private void deleteTaskStatus(Set<String> orgids) {
        String modelId = this.getPageCache().get("KEY_MODEL_ID");
        QFilter qf4Model = new QFilter("model", "=", LongUtil.toLong(modelId));
        QFilter qf4Org = new QFilter("entity", "in", LongUtil.toLongList(orgids));
        DeleteServiceHelper.delete("bcm_taskstatus", new QFilter[]{qf4Model, qf4Org});
    }

    @Override
    public String getBizEntityNumber() {
        return "bcm_dimension";
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        if ("delete_comfirm_share".equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())) {
            String entityName = getPageCache().get(memberformCacheKey);// 当前管理的成员实体的名字
            String dimId = getPageCache().get(dimensionCacheKey);
            String modelId = getPageCache().get("KEY_MODEL_ID");
            String modelNum = MemberReader.findModelNumberById(modelId);
            String dimNum = getPageCache().get("dimensionNum");
            Set<String> deleteTreeMember = new HashSet(16);
            // 获取所有树信息<树号，  树数据map信息>
            Map<String, Map<String, String>> treesMap = QueryTreenodeHelper.getallnodeAndCopy(entityName, dimId, getPageCache().get("KEY_MODEL_ID"));
            // 需要删除的成员,包含 自己和所有的下级（父子）
            Set<String> setchild = new HashSet(16);
            // The selection cache holds a JSON list of member ids. Each id is expanded into itself
            // and its descendants across every copy of the tree, so one pick removes the whole
            // shared subtree.
            List<Long> list = (List) SerializationUtils.fromJsonString((String) this.getPageCache().get("currentSelectMember"), List.class);
            list.forEach(li -> {
                // 根据成员ID，查询是否有子孙节点
                setchild.addAll(QueryTreenodeHelper.queryChildNodeCopy(li.toString(), treesMap, new HashSet()));
            });
            Set<Long> setParent = new HashSet(16);
            // The transaction name comes from the callback id, so every share delete shares one
            // name. Any failure inside marks the whole transaction for rollback, which undoes the
            // member deletes, the log rows and the leaf-flag updates together.
            try (TXHandle tx = TX.required("bcm_" + mbce.getCallBackId())) {
                try {
                    /**
                     * 删除前收集聚合注册信息，删除后统一移除
                     */
                    Multimap<String, Pair<String, Integer>> aggfactors = ArrayListMultimap.create();
                    List<String> opDescriptions = new ArrayList<>(10);
                    for (String s : setchild) {

                        // 收集节点及其全部下级
                        deleteTreeMember.addAll(QueryTreenodeHelper.queryAllChildNodeSet(s, treesMap.values(), new HashSet()));
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(s, entityName,
                            "id,number,name,parent.id,parent.number,aggoprt");
                        opDescriptions.add(String.format(ResManager.loadKDString("%1$s(共享)   %2$s", "DimensionDisplayList_93", "fi-bcm-formplugin", new Object[0]),
                            dynamicObject.getString("number"), dynamicObject.getString("name")));
                        setParent.add(dynamicObject.getLong("parent.id"));
                        String parentNumber = dynamicObject.getString("parent.number");
                        // parent.storagetype is not in the loaded field list above, so the value
                        // read here depends on what loadSingle returns for an unlisted field.
                        String storageType = dynamicObject.getString("parent.storagetype");
                        // Only the entity member tree drops a derived cube member here, and only
                        // when the parent is not a share node. The derived number is built from
                        // the member and its parent number.
                        if ("bcm_entitymembertree".equals(entityName) && !StorageTypeEnum.isShare(storageType)) {
                            OlapServiceHelper.dropDimensionMemberForce(modelNum, dimNum,
                                OlapPresetHelper.getDeriveNum(dynamicObject, parentNumber));
                        }
                        int aggOprt = dynamicObject.getInt("aggoprt");
                        aggfactors.put(parentNumber, Pair.onePair(dynamicObject.getString("number"), aggOprt));
                    }
                    // 写操作日志
                    if (opDescriptions.size() > 0) {
                        opDescriptions = opDescriptions.stream()
                            .map(desc -> String.format(ResManager.loadKDString("%1$s 删除成功", "DimensionDisplayList_94", "fi-bcm-formplugin", new Object[0]), desc))
                            .collect(Collectors.toList());
                        OperationLogUtil.batchWriteOperationLog(this.getView(),
                            ResManager.loadKDString("删除", "DimensionDisplayList_95", "fi-bcm-formplugin", new Object[0]),
                            opDescriptions,
                            getModelId());
                    }

                    // The account part and the change log are handled before the delete, while the
                    // member rows still exist.
                    deleteAccountpart(deleteTreeMember.toArray());
                    addDimensionChangeLog(deleteTreeMember);
                    DeleteServiceHelper.delete(
                        BusinessDataServiceHelper.newDynamicObject(entityName).getDataEntityType(),
                        deleteTreeMember.toArray());
                    // 更新父节点是否叶节点属性
                    for (Long pid : setParent) {
                        updateParentIsLeafByParent(getModelId(), pid, entityName);
                    }
                    //删除聚合注册
                    OlapServiceHelper.batchDropAggFactor(modelNum, dimNum, aggfactors);
                } catch (Throwable e) {
                    // Any Throwable is rethrown as a business exception carrying only the message,
                    // so the original stack trace is lost here.
                    tx.markRollback();
                    // 转成BOS平台业务异常，供平台异常处理框架使用
                    throw new KDBizException(e.getMessage());
                }
            }
            // The cache and tree refresh run only after the transaction block closes. On failure
            // the exception leaves before the view is changed.
            DeleteSearchCache();
            TreeView tree = (TreeView) this.getView().getControl("treeviewap");
            tree.deleteAllNodes();
            searchDimension(EnumTime.E, null);
            refreshMembers();
        } else if ("paste_comfirm".equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())) {
            String cutMemberParentId = (String) this.getPageCache().get("cutMemberParentId");
            // 清空剪切缓存前取出被剪切成员，供后续写日志使用
            String cutMemberId = (String) this.getPageCache().get("cutmember");
            pasteUpdate();
            this.getPageCache().put("cutmember", null);
            this.getPageCache().put("cutMemberParentId", null);
            this.getPageCache().put("allcutmember", null);
            DeleteSearchCache();
            refreshMembers();
            String nodeID = getPageCache().get(dimensionCacheKey);
            TreeView tree = (TreeView) this.getView().getControl("treeviewap");
            tree.treeNodeClick("root", nodeID);
            String entityId = getPageCache().get(memberformCacheKey);
            // Both the model id and the dimension id must be present in the cache as numeric
            // strings. Otherwise parseLong throws.
            long modelId = Long.parseLong(getPageCache().get("KEY_MODEL_ID"));
            long dimensionId = Long.parseLong(getPageCache().get(dimensionCacheKey));
            ShareNodeStructSyncHelper.resyncShareNodeStructure(entityId, modelId, dimensionId);
            updateShareIsLeaf(modelId, entityId, LongUtil.toLong(cutMemberParentId));
            // cslschemeId stays 0 for every member entity except the entity tree. It also stays 0
            // for the entity tree when the form is neither RPT nor CM.
            Long cslschemeId = 0L;
            if ("bcm_entitymembertree".equals(entityId)) {
                if (isRPT()) {
                    // queryOne returns a row here only if a scheme numbered DefaultScheme exists.
                    // If none exists, getLong runs on a null result.
                    QFilter qf = new QFilter("number", "=", "DefaultScheme");//默认合并方案
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_cslscheme", "id", qf.toArray());
                    cslschemeId = dynamicObject.getLong("id");
                } else if (isCM()) {
                    cslschemeId = Long.parseLong((String) getPageCache().get("csltreenodeclick"));
                }
            }
            DimMemberSortUtil.upadteDimChangeTime(modelId,cslschemeId, dimensionId, "changetime");
            // Logging runs asynchronously so the paste returns at once. The lambda reads the page
            // cache from another thread, and both selectedpasteId and the captured cutMemberId
            // must parse as longs.
            BatchProcessHelper.handleAsync(()->{
                String selectedPasteId =(String)getPageCache().get("selectedpasteId");
                String memberFormKey = getPageCache().get(memberformCacheKey);
                SaveDimMemberHelper.savePasteMemberOperateLog(memberFormKey, Long.parseLong(cutMemberId), Long.parseLong(selectedPasteId), getUserId());
                writePasteOpLog(Long.parseLong(cutMemberId),Long.parseLong(selectedPasteId),memberFormKey);
            });
        } else if ("barsycnbymember".equals(callBackId)) {
            // Cancel and No both leave without syncing. Only Yes repairs.
            if (MessageBoxResult.Cancel.equals(mbce.getResult())) {
                return;
            }
            if (MessageBoxResult.Yes.equals(mbce.getResult())) {
                // false limits the repair to the selected parents. The leaf callback at 245 passes
                // true to repair all of them.
                repairMemberAggFactor(false);
            }
        } else if ("barsycnbymemberleaf".equals(callBackId)) {
            if (MessageBoxResult.Cancel.equals(mbce.getResult())) {
                return;
            }
            if (MessageBoxResult.Yes.equals(mbce.getResult())) {
                repairMemberAggFactor(true);
            }
        } else if ("addnewdim_confirm_two".equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())) {
            // isViable gates how many custom dimensions can exist. When it fails, the tip shown
            // says there can be at most 6 per system.
            if(DimensionUtil.isViable(getPageCache().get("KEY_MODEL_ID"))){
                //新增
                BaseShowParameter showParameter = new BaseShowParameter();
                showParameter.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
                showParameter.setFormId("bcm_dimension");
                CloseCallBack closeCallBack = new CloseCallBack(this, dimenRefreshKey);
                showParameter.setCloseCallBack(closeCallBack);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setStatus(OperationStatus.ADDNEW);
                showParameter.setCaption(ResManager.loadKDString("自定义维度-新增", "DimensionDisplayList_99", "fi-bcm-formplugin", new Object[0]));
                this.getView().showForm(showParameter);
            }else{
                this.getView().showTipNotification(ResManager.loadKDString("同体系内的自定义维度数不能大于6个。", "DimensionDisplayList_101", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 获取维度名字
     */
    private String getDimensionName() {
        String dimensionID = getPageCache().get(dimensionCacheKey);
        String selectFields = "name";
        QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionID));
        QFilter[] filters = new QFilter[]{fdimenId};
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_dimension", selectFields, filters);
        // The name is returned only when exactly one row matches. Zero rows or duplicate rows give
        // the empty string, and the caller then skips writing the paste log.
        if (dcs != null && dcs.size() == 1) {
            return dcs.get(0).getString("name");
        }
        return StringUtils.getEmpty();
    }

    /**
     * 粘贴成员写操作记录
     */
    protected void writePasteOpLog(Long sourMemberId, Long targetMemberId,String entityId) {
        String dimensionName = getDimensionName();
        if (StringUtils.isNotEmpty(dimensionName)) {
            DynamicObject sourceDataEntity = BusinessDataServiceHelper.loadSingle(sourMemberId,entityId);
            DynamicObject targetDataEntity = BusinessDataServiceHelper.loadSingle(targetMemberId,entityId);
            // The operation name is the paste enum's name. The format string slots in the member
            // number and name, the verb, the target number and name, the verb again, and the
            // result status.
            String opName = String.format("%s",OpItemEnum.PASTE.getName());
            String logs = String.format(ResManager.loadKDString("%1$s %2$s%3$s到%4$s %5$s下级,%6$s%7$s","DimensionDisplayList_189", "fi-bcm-formplugin", new Object[0]),
                sourceDataEntity.getString("number"), sourceDataEntity.getString("name"),
                OpItemEnum.PASTE.getName(),
                targetDataEntity.getString("number"), targetDataEntity.getString("name"),OpItemEnum.PASTE.getName(),
                ResultStatusEnum.SUCCESS.getName());
            writeLog(opName, logs);
        }
    }

    /**
     * isAll is passed straight to the dynamic computing repair. Parents come from the list
     * selection for the intercompany dimension, or from the single selected member otherwise.
     */
    private void repairMemberAggFactor(boolean isAll) {
        DynamicObject dim = getSelectDimensionDynamicObject();
        // dimmun stays null when no dimension is selected, and the null is passed on to the repair
        // call.
        String dimmun = null;
        if (dim != null) {
            dimmun = dim.getString("number");
        }
        List<Long> parentids = new ArrayList<>(10);
        StringBuilder sb = new StringBuilder();
        // 往来维度按列表中所有选中行处理
        if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimmun)) {
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection coll = billList.getSelectedRows();
            coll.forEach(s -> {
                parentids.add(Long.parseLong(s.getPrimaryKeyValue().toString()));
                sb.append(s.getName());
                sb.append(' ');
            });

        } else {
            DynamicObject member = getSelectMember();
            // With no selected member the parent list stays empty, yet the repair still runs.
            if (member != null) {
                parentids.add(member.getLong("id"));
                sb.append(member.getString("name"));
            }
        }
        // hideLoading sits in a finally block, so the loading mask is cleared even when the repair
        // throws.
        try {
            getView().showLoading(new LocaleString(ResManager.loadKDString("同步中。。。", "DimensionDisplayList_102", "fi-bcm-formplugin", new Object[0])));
            String modelNumber = ((DynamicObject) this.getModel().getValue("model")).getString("number");
            DynamicComputingServiceHelper.repairModelByParents(modelNumber, dimmun, isAll, parentids);
            sb.append(ResManager.loadKDString("同步成功。", "DimensionDisplayList_103", "fi-bcm-formplugin", new Object[0]));
            getView().showSuccessNotification(sb.toString());
            //写日志
            String log = ResManager.loadKDString("同步动态计算成功", "DimensionDisplayList_104", "fi-bcm-formplugin", new Object[0]);
            OperationLogUtil.writeOperationLog(this.getView(), this.getOperationSynchronousDynamicComputing(), log, this.getModelId());

        } finally {
            getView().hideLoading();
        }
    }
}
