package kd.fi.bcm.formplugin.dimension;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.log.SaveDimMemberHelper;
import kd.fi.bcm.business.olap.dynamic.DynamicOlapHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.action.DimemberBaseAction;
import kd.fi.bcm.formplugin.dimension.factory.DimensionFactory;

public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener, IListPlugin {
    protected static String dimensionCacheKey = "select";
    protected static String memberformCacheKey = "memberformCache";

    /**
     * Handles both the cut and the paste toolbar items; state moves between the two through
     * page-cache keys such as "cutmember", "allcutmember", "cutMemberParentId" and "ishasdata", so
     * cut has to run before paste.
     */
    private void memberCutAndPaste(String key) {
        List<Long> selectMembers = getSelectMembers();
        // Exactly one member must be selected; an empty selection is let through only on the
        // entity member tree, and checkOrgSelect then stops that case.
        if (checkSelectMember(selectMembers))   //选中多个或者是0个
            return;
        if (checkOrgSelect(selectMembers)) return;
        //选中成员
        String dimensionID = getPageCache().get(dimensionCacheKey);
        String dimensionNum = MemberReader.getDimensionNumById(LongUtil.toLong(dimensionID));
        Long selectMemberId = selectMembers.get(0);
        final String memberFormKey = this.getPageCache().get(memberformCacheKey);
        if ("baritemcut".equals(key)) {
            TreeView treeView = this.getControl("cslschemetree");
            Long schemeId = ConvertUtil.convertStrToLong(treeView.getTreeState().getFocusNodeId());
            DimemberBaseAction action = DimensionFactory.getMemberCutAction(String.valueOf(selectMemberId),"", memberFormKey, "",this.getPageCache().get("KEY_MODEL_ID"), schemeId);
            String message = action.checkCutOperation(selectMemberId, schemeId);
            if (!StringUtils.isEmpty(message)) {
                this.getView().showTipNotification(message);
                return;
            }
            // The cut covers the selected member and the ids returned by getpks for it; all of
            // them are checked for existing data and written to the cut cache together.
            Set<String> lsStrSet = getpks(selectMembers.get(0));
            List<Long> ls = lsStrSet.stream().map(LongUtil::toLong).collect(Collectors.toList());
            //校验是否有共享关系
            String entityId = this.getPageCache().get(memberformCacheKey);
            IDNumberTreeNode idNumberTreeNode = MemberReader.findMemberById(getModelId(), entityId, selectMemberId);
            long parentId = idNumberTreeNode.getParent().getId();
            String modelId = this.getPageCache().get("KEY_MODEL_ID");
            // A cut is refused when any shared member in this model was copied from the selected
            // member's parent; both cut cache keys are then cleared so an earlier cut cannot be
            // pasted.
            boolean exists = QueryServiceHelper.exists(entityId, new QFilter[]{
                    new QFilter("model", "=", LongUtil.toLong(modelId)),
                    new QFilter("storagetype", "=", StorageTypeEnum.SHARE.index),
                    new QFilter("copyfrom", "=", LongUtil.toLong(parentId))});
            if(exists){
                // Clearing both keys here makes the paste step stop at its empty "allcutmember"
                // check instead of reusing a stale selection.
                getPageCache().put("cutmember", null);
                this.getPageCache().put("allcutmember", null);
                this.getView().showTipNotification(ResManager.loadKDString("该维度成员父级已共享至其他成员下，不支持剪切。", "DimensionDisplayList_192", "fi-bcm-formplugin"));
                return;
            }
            this.getPageCache().put("cutmember", String.valueOf(selectMemberId));
            this.getPageCache().put("cutMemberParentId", String.valueOf(parentId));
            List<IDNumberTreeNode> data = MemberReader.getSomeNodeByDimNum(dimensionNum,
                    MemberReader.findModelNumberById((this.getModelId())),ls);
            List<String> memberNums =  new ArrayList<>(16);
            //是标签成员时，选中的成员可以容许出现数据
            final String[] selectMemberStorageType = {""};
            if (data != null && data.size() > 0) {
                data.forEach(oneData -> {
                    if(selectMemberId.equals(oneData.getId())){
                        selectMemberStorageType[0] = oneData.getStorageType().getOIndex();
                    }
                    memberNums.add(oneData.getNumber());
                });
            }
            // Existing data blocks the cut unless the selected member is a label member; in that
            // case the cut goes on and "ishasdata" is set to "yes" so paste can apply the stricter
            // target rule.
            if (checkHasDataB4DelMemb(memberNums, dimensionNum)) {
                if(!StorageTypeEnum.LABEL.index.equals(selectMemberStorageType[0])){
                 this.getView().showTipNotification(ResManager.loadKDString("该维度成员已存在多维数据，剪切失败。", "DimensionDisplayList_49", "fi-bcm-formplugin"));
                 return;
                }
                this.getPageCache().put("ishasdata", "yes");
            } else {
                this.getPageCache().put("ishasdata", "no");
            }
            String str = ls.toString();
            // The cut set is stored as comma-joined ids without spaces, taken from List.toString
            // by dropping the brackets; the paste step splits this value on commas, so the format
            // must stay in step with it.
            this.getPageCache().put("allcutmember", str.substring(1, str.length() - 1).replace(" ", ""));
            //成员日志 剪切操作 异步保存
            BatchProcessHelper.handleAsync(() -> SaveDimMemberHelper.saveSingleMemberOperateLog(memberFormKey, selectMemberId, getUserId(), DimMemberOperateTypeEnum.CUT));
        } else if ("baritempaste".equals(key)) {
            DynamicObject mem = QueryDimensionServiceHelper.getMemMsgById(String.valueOf(selectMemberId),this.getPageCache().get(memberformCacheKey));
            DimemberBaseAction action = new DimemberBaseAction("","",this.getPageCache().get(memberformCacheKey),"",  this.getPageCache().get("KEY_MODEL_ID"));
            String message = action.checkAddEnable(mem.getString("number"), this.getPageCache().get("KEY_MODEL_ID"),
                    mem.getString("dimension.number"), this.getPageCache().get(memberformCacheKey),"baritemaddsub", mem.getString("issysmember"),true);
            if (!StringUtils.isEmpty(message)) {
                this.getView().showTipNotification(message);
                return;
            }
            if (StringUtils.isEmpty( this.getPageCache().get("allcutmember"))) {
                this.getView().showTipNotification(ResManager.loadKDString("请先剪切维度成员。", "DimensionDisplayList_50", "fi-bcm-formplugin"));
                return;
            }
            // The paste target is checked against every cut id, not only the one the user
            // selected.
            message = action.checkPasteOperation(selectMemberId, this.getPageCache().get("allcutmember").split(","));
            if (!StringUtils.isEmpty(message)) {
                this.getView().showTipNotification(message);
                return;
            }
            //有数据的和多级的选中的成员不支持粘贴到其下级
            QFilter qcf = new QFilter("id", "=", selectMemberId);
            DynamicObject data = QueryServiceHelper.queryOne(getPageCache().get(memberformCacheKey), "number,name,isleaf,storagetype,level", new QFilter[]{qcf});
            List<String> selectNums =  new ArrayList<>(10);
            if(data != null) {
                selectNums.add(data.getString("number"));
            }
            //不是标签成员或者二级成员时，不容许出现数据
            if("yes".equals(getPageCache().get("ishasdata"))){
                if ((data != null && data.get(0) != null && !StorageTypeEnum.LABEL.index.equals(data.getString("storagetype")) && !"2".equals(data.getString("level")))
                        || checkHasDataB4DelMemb(selectNums, dimensionNum)) {
                    this.getView().showTipNotification(ResManager.loadKDString("被选中的对象非标签成员和根成员，或已存在数据，无法粘贴。", "DimensionDisplayList_190", "fi-bcm-formplugin"));
                    return;
                }
            } else if("no".equals(getPageCache().get("ishasdata"))) {
                if((data != null && data.getBoolean("isleaf") && checkHasDataB4DelMemb(selectNums, dimensionNum))) {
                    this.getView().showTipNotification(ResManager.loadKDString("被选中的维度成员有多维数据并且为明细成员，不能粘贴至其下级，粘贴失败。", "DimensionDisplayList_51", "fi-bcm-formplugin"));
                    return;
                }
            }
            QFilter qf = new QFilter("id", "=", selectMemberId);
            DynamicObject dyTree = QueryServiceHelper.queryOne(this.getPageCache().get(memberformCacheKey),
                    "level,storagetype", qf.toArray());
            //记录下要粘贴的id
            this.getPageCache().put("selectedpasteId", String.valueOf(selectMemberId));
            // The target level is cached next to its id for the confirm callback "paste_comfirm",
            // which does the actual move.
            this.getPageCache().put("selectedpastelevel", String.valueOf(dyTree.getInt("level")));
            String cutid = this.getPageCache().get("cutmember");
            DynamicObject cutMem = BusinessDataServiceHelper.loadSingle(cutid, this.getPageCache().get(memberformCacheKey), "aggoprt");
            // Under a dynamically calculated target, the cut member's aggregation operator must be
            // one that checkCanPaste allows, as the notice states: plus, minus or ignore.
            if(!DynamicOlapHelper.checkCanPaste(dyTree.getString("storagetype") , cutMem)){
                this.getView().showTipNotification(ResManager.loadKDString("动态计算的下级成员的聚合算法只可为加（+）、减（-）或忽略（~）。", "DimensionDisplayList_52", "fi-bcm-formplugin"));
                return;
            }
            this.getView().showConfirm(ResManager.loadKDString("是否确定将剪切选择的成员编码及其所有下级成员移动作为粘贴选择的成员编码的下级成员？", "DimensionDisplayList_53", "fi-bcm-formplugin")
                    , MessageBoxOptions.OKCancel, new ConfirmCallBackListener("paste_comfirm", this));
        }
    }

    /**
     * Returns true when the entity member tree has no selected row; the caller uses it to stop
     * that case.
     */
    private boolean checkOrgSelect(List<Long> selectMembers) {
        DynamicObject dim = getSelectDimensionDynamicObject();
        if(dim!=null){
            String entityName = DimEntityNumEnum.getEntieyNumByNumber(dim.getString("number"));
            if("bcm_entitymembertree".equals(entityName)&&selectMembers.size()==0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin"));
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true, after showing a notice, when the selection cannot be used: more than one row,
     * or none outside the entity member tree. No rows with no selected dimension returns false.
     */
    private boolean checkSelectMember(List<Long> selectMembers) {
        if (selectMembers.size() == 0) {
            DynamicObject dim = getSelectDimensionDynamicObject();
            if(dim!=null){
                String entityName = DimEntityNumEnum.getEntieyNumByNumber(dim.getString("number"));
                if("bcm_entitymembertree".equals(entityName)) {
                    return false;
                }
                this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin"));
                return true;
            }
        }else if (selectMembers.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("该操作暂不支持多行。", "DimensionDisplayList_54", "fi-bcm-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * Opens the enum editor for a dimension. System dimensions other than account, scenario and
     * change type are refused with a notice; custom dimensions are not checked.
     */
    private void enumEvent() {
        //如果是维度，则将流程拆分为：维度：需要校验的部分确定是可以编辑枚举的维度，不可以的给出对应提示；是可以编辑的，则继续走原来的逻辑
        //自定义维度：不做校验
        String dimensionID = this.getPageCache().get(dimensionCacheKey);
        //获取存放在cache 中的体系ID
        String modelid = this.getPageCache().get("KEY_MODEL_ID");
        //根据维度ID在维度库中查询对应的记录
        String selectFields = "name,number";
        QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionID));
        QFilter[] filters = {fdimenId};
        // Two queries on the same filter: dcs1 supplies the system-dimension flag and dcs2 the
        // name and number, and both are read at index 0 once dcs2 has exactly one row.
        DynamicObjectCollection dcs1 = QueryServiceHelper.query("bcm_dimension", "issysdimension", filters);
        DynamicObjectCollection dcs2 = QueryServiceHelper.query("bcm_dimension", selectFields, filters);

        if(dcs2!=null&&dcs2.size()==1){
            Boolean temp = (Boolean) dcs1.get(0).get("issysdimension");
            //<判断是不是科目、情景、变动类型>
            String dimensionName = dcs2.get(0).getString("name");
            String dimensionNumber = dcs2.get(0).getString("number");
            if(!DimTypesEnum.ACCOUNT.getNumber().equals(dimensionNumber)
                    && !DimTypesEnum.SCENARIO.getNumber().equals(dimensionNumber)
                    && !DimTypesEnum.CHANGETYPE.getNumber().equals(dimensionNumber)
                    &&temp) {
                Set<String> dimNums = new HashSet<>();
                dimNums.add(DimTypesEnum.ACCOUNT.getNumber());
                dimNums.add(DimTypesEnum.SCENARIO.getNumber());
                dimNums.add(DimTypesEnum.CHANGETYPE.getNumber());
                QFilter qf = new QFilter("number", "in", dimNums);
                QFilter qf1 = new QFilter("model", "=", LongUtil.toLong(modelid));
                QFilter[] qfs = {qf, qf1};
                DynamicObjectCollection doc = QueryServiceHelper.query("bcm_dimension", "name", qfs);
                // No matching account, scenario or change type dimension in the model means the
                // method returns with no notice at all.
                if(doc==null ||doc.size()==0){
                    return;
                }
                StringBuilder sb = new StringBuilder();
                // The notice names three dimensions from the query when the model has a change
                // type dimension and two otherwise, so the number of rows in doc must agree with
                // this branch.
                if (isExistChangeTypeDimension(LongUtil.toLong(modelid))){
                    sb.append(ResManager.loadKDString("只有", "DimensionDisplayList_40", "fi-bcm-formplugin")).append(doc.get(0).getString("name")).append('、').append(doc.get(1).getString("name")).append('、').append(doc.get(2).getString("name")).append('、').append(ResManager.loadKDString("拓展维", "DimensionDisplayList_191", "fi-bcm-formplugin")).append(ResManager.loadKDString("和自定义维度可以使用枚举。", "DimensionDisplayList_56", "fi-bcm-formplugin"));
                }else{
                    sb.append(ResManager.loadKDString("只有", "DimensionDisplayList_40", "fi-bcm-formplugin")).append(doc.get(0).getString("name")).append('、').append(doc.get(1).getString("name")).append('、').append(ResManager.loadKDString("拓展维", "DimensionDisplayList_191", "fi-bcm-formplugin")).append(ResManager.loadKDString("和自定义维度可以使用枚举。", "DimensionDisplayList_56", "fi-bcm-formplugin"));
                }
                this.getView().showTipNotification(sb.toString());
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_enumedit");
            showParameter.setCustomParam("dimensionName",dimensionName);
            showParameter.setCustomParam("dimensionID", dimensionID);
            showParameter.setCustomParam("KEY_MODEL_ID", modelid);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The dimension name is placed into the localized caption template at its %s.
            showParameter.setCaption(String.format(ResManager.loadKDString("枚举-%s", "DimensionDisplayList_55", "fi-bcm-formplugin"),dimensionName));
            this.getView().showForm(showParameter);
        }
    }

}
