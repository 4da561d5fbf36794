package kd.fi.bcm.formplugin.dimension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.OlapPresetHelper;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.upgrade.DimNodeType;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;
import kd.fi.bcm.formplugin.dimension.deletemember.MemberDelete;

/**
 * 维度列表表单
 */
public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener,ClickListener,HyperLinkClickListener,
        TreeNodeQueryListener, SelectRowsEventListener, IListPlugin {

    protected static String dimenMemRefreshKey = "memresearch";
    protected static String dimensionCacheKey = "select";
    protected static String memberformCacheKey = "memberformCache";
    private static final String[] numberWithoutOrg = {"Account", "Currency"};
    private static final String[] number = {"Entity", "Account", "Currency", "Scenario"};

    private void systemImport() {
        String dimensionID = this.getPageCache().get(dimensionCacheKey);
        String modelID = this.getPageCache().get("KEY_MODEL_ID");
        String selectFields = "name,number,membermodel,issysdimension,dseq";
        QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionID));
        QFilter[] filters = {fdimenId};
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_dimension", selectFields, filters);
        QFilter fdimennum;
        // Report apps exclude Entity from the list of importable system dimensions, so the tip
        // text names only Account and Currency there.
        if(ApplicationTypeEnum.RPT.toString().equals(ModelUtil.queryApp(getView()).toString())){
            fdimennum = new QFilter("number", "in", numberWithoutOrg);
        } else {
            fdimennum = new QFilter("number", "in", number);
        }
        QFilter fmodel = new QFilter("model", "=", LongUtil.toLong(modelID));
        QFilter[] numfilters = {fmodel,fdimennum};
        DynamicObjectCollection dcsCheck = QueryServiceHelper.query(this.getClass().getName(),"bcm_dimension", selectFields, numfilters,"dseq");
        // Nothing happens unless exactly one dimension matches the cached id. An empty or missing
        // cache entry produces no result and silently skips the import.
        if (dcs != null && dcs.size() == 1) {
            String dimensionName = dcs.get(0).getString("name");
            String dimensionNumber = dcs.get(0).getString("number");
            Boolean issysdimension = dcs.get(0).getBoolean("issysdimension");
            StringBuffer checkNames = new StringBuffer();
            // System dimensions outside this allow-list are refused. The tip lists the names of
            // the importable dimensions for the current app, as queried into dcsCheck and ordered
            // by dseq.
            if (issysdimension && !PresetConstant.ACCOUNT_DIM.equals(dimensionNumber) && !PresetConstant.DATATYPE_DIM.equals(dimensionNumber)
                    && !PresetConstant.ENTITY_DIM.equals(dimensionNumber) && !PresetConstant.CURRENCY_DIM.equals(dimensionNumber) && !PresetConstant.INTERNALCOMPANY_DIM.equals(dimensionNumber) &&
                    !PresetConstant.SCENE_DIM.equals(dimensionNumber)) {
                for (DynamicObject dim : dcsCheck) {
                    if (checkNames.length() > 0) {
                        checkNames.append('、');
                    }
                    checkNames.append(dim.getString("name"));
                }
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("只有%s、外部组织以及自定义维度可以通过系统导入创建成员。","DimensionDisplayList_184","fi-bcm-formplugin",new Object[0]),checkNames));
                return;
            }
            // The internal-company dimension passes only when checkICOEntity() allows it.
            // Otherwise only external organisations may be imported.
            if (PresetConstant.INTERNALCOMPANY_DIM.equals(dimensionNumber) && !checkICOEntity()) {
                this.getView().showTipNotification(ResManager.loadKDString("仅外部组织支持系统引入。","DimensionDisplayList_183","fi-bcm-formplugin",new Object[0]));
                return;
            }
            String membermodel = dcs.get(0).getString("membermodel");
            FormShowParameter showParameter = new FormShowParameter();
            if (PresetConstant.ACCOUNT_DIM.equals(dimensionNumber)) {
                showParameter.setFormId("bcm_import_account");
            } else if (PresetConstant.ENTITY_DIM.equals(dimensionNumber)) {
                showParameter.setFormId("bcm_import_org");
                if (isCM()) {
                    String focusNodeId = ((TreeView) getControl("cslschemetree")).getTreeState().getFocusNodeId();
                    if (Objects.isNull(focusNodeId)) {
                        focusNodeId = (String) this.getPageCache().get("csltreenodeclick");
                    }
                    if(Objects.isNull(focusNodeId)){
                        this.getView().showTipNotification(ResManager.loadKDString("请选择组织视图", "DimensionDisplayList_45", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    DynamicObject scheme = BusinessDataServiceHelper.loadSingle(focusNodeId, "bcm_cslscheme");
                    if(scheme.getInt("nodetype") ==0){
                        this.getView().showTipNotification(ResManager.loadKDString("组织视图分类不能导入组织", "DimensionDisplayList_58", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    //非法定视图不允许直接导入
                    if( !scheme.getBoolean("islegalorgview")){
                        this.getView().showTipNotification(ResManager.loadKDString("非法定视图不能导入组织", "DimensionDisplayList_209", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    // 获取选中的节点的ID
                    showParameter.setCustomParam("schemeid", focusNodeId);
                }else if(isRPT()){
                    String schemeId = String.valueOf(CslSchemeServiceHelper.getRptDefaultSchemeId(Long.parseLong(modelID)));
                    showParameter.setCustomParam("schemeid", schemeId);
                }
            } else if (PresetConstant.CURRENCY_DIM.equals(dimensionNumber)) {
                // Currency is not imported through a separate form. It opens the currency F7
                // picker with this plugin as the before-select listener and returns, so no close
                // callback or cache clearing happens on this path.
                BasedataEdit edit = (BasedataEdit) this.getView().getControl("bdcurrency");
                edit.addBeforeF7SelectListener(this);
                edit.click();
                return;
            } else if(PresetConstant.SCENE_DIM.equals(dimensionNumber)){
                showParameter.setFormId("bcm_import_scenario");
            }
            // This check runs after the per-dimension branches, so any non-system dimension always
            // opens the user-defined member import form, whatever its number.
            if (!issysdimension) {
                showParameter.setFormId("bcm_import_userdefinedmem");
            }
            DeleteSearchCache();
            showParameter.setCustomParam("dimensionName", dimensionName);
            showParameter.setCustomParam("membermodel", membermodel);
            showParameter.setCustomParam("dimensionId", dimensionID);
            showParameter.setCustomParam("KEY_MODEL_ID", modelID);
            showParameter.setCaption(String.format(ResManager.loadKDString("系统导入-%s","DimensionDisplayList_59","fi-bcm-formplugin",new Object[0]),dimensionName));
            // These two overrides come after the common parameters and caption are set, so they
            // replace both the form id and the caption chosen above for the DataType and
            // internal-company dimensions.
            if("DataType".equals(dimensionNumber)){
                showParameter.setFormId("bgmd_datatype_import");
                showParameter.setCaption( ResManager.loadKDString("系统导入-数据类型","DimensionDisplayList_60","fi-bcm-formplugin",new Object[0]));
            }
            
           if(PresetConstant.INTERNALCOMPANY_DIM.equals(dimensionNumber)) {
               showParameter.setFormId("bcm_import_ico_entity");
               showParameter.setCaption( ResManager.loadKDString("系统导入-外部往来组织","DimensionDisplayList_187","fi-bcm-formplugin",new Object[0]));
           }
            
            CloseCallBack closeCallBack = new CloseCallBack(this, dimenMemRefreshKey);
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);

            this.getView().showForm(showParameter);
        }
    }

    protected void deleteMember() {
        String dimensionId = this.getPageCache().get(dimensionCacheKey);
        List<Long> selectMembers = getSelectMembers();
        // Requires at least one selected row and a cached dimension id before any lookup is made.
        if(selectMembers.size() == 0 || StringUtils.isEmpty(dimensionId)){
            this.getView().showTipNotification(ResManager.loadKDString("请选择行。","DimensionDisplayList_30","fi-bcm-formplugin",new Object[0]));
            return;
        }
        long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
        // The OLAP check is on unless the model's "isSkipOlapCheck" parameter is set.
        boolean olapCheck = !ConfigServiceHelper.getBoolParam(modelId, "isSkipOlapCheck");
        DynamicObject dimObj = MemberReader.getDimensionDynById(LongUtil.toLong(dimensionId));
        String entityName = dimObj.getString("membermodel");
        String dimNum = dimObj.getString("number");
        DelMembContext ctx = new DelMembContext(modelId, entityName, LongUtil.toLong(dimensionId), dimNum);
        ctx.setSelectMemberIds(selectMembers);
        ctx.setSchemeId(ConvertUtil.convertStrToLong(((TreeView) getControl("cslschemetree")).getTreeState().getFocusNodeId()));
        ctx.setOlapCheck(olapCheck);
        String errMsg = MemberDelete.checkBasic4DeleteMember(ctx);
        if (StringUtils.isNotEmpty(errMsg)) {
            this.getView().showTipNotification(errMsg);
            return;
        }
        // Expands the selection to every affected node id. The later reference checks and the
        // confirmation list work on this full set, not just on the selected rows.
        Set<String> list = getALLNodeIds(modelId, dimNum, entityName, selectMembers);
        String selectField =  "id,number,longnumber,storagetype,name";
        if ("bcm_entitymembertree".equals(entityName))
            selectField += ",isinnerorg,parent.storagetype";

        //  根据 id 查询标准成员，避免根据number删除多个都查询出
        List<Long> memberIds = LongUtil.toLongList(list);
        DynamicObjectCollection dys = QueryServiceHelper.query(this.getPageCache().get(memberformCacheKey), selectField, new QFilter[]{
                new QFilter("id", "in", memberIds)});
        List<String> notShareMembers = new ArrayList<>(dys.size());
        List<String> internalCompanyMembers = new ArrayList<>(128);
        List<DynamicObject> tipShowDys = new ArrayList<>(dys.size());
        List<String> parentChildMembers = new ArrayList<>(dys.size());
        Map<Long, String> idNameMap = new HashMap<>(dys.size());
        for (DynamicObject dy :dys) {
            String number = dy.getString("number");
            String storageType = dy.getString("storagetype");
            tipShowDys.add(dy);
            // Entity members whose parent is not a shared node contribute a derived parent-child
            // number. This is used to check organisation-relationship references.
            if("bcm_entitymembertree".equals(entityName) && !StorageTypeEnum.isShare(dy.getString("parent.storagetype"))){
                parentChildMembers.add(OlapPresetHelper.getDeriveNum(dy.getString("longnumber")));
            }
            if(!StorageTypeEnum.isShare(storageType)){
                notShareMembers.add(number);
            }
            idNameMap.put(dy.getLong("id"), dy.getString("name"));
            // Only non-shared entity members flagged as inner organisations are collected. Shared
            // copies are skipped so each real member is checked once.
            if (!StorageTypeEnum.isShare(storageType) && "bcm_entitymembertree".equals(entityName) && dy.getBoolean("isinnerorg")){
                internalCompanyMembers.add(number);
            }
        }

        // The quote cache is cleared and the current selection is stored before the reference
        // check, because the check and the operation form it may open read them from the page
        // cache.
        clearQuotePageCache();
        getPageCache().put("currentSelectMember", SerializationUtils.toJsonString(selectMembers));
        ctx.setAllMemberIds(memberIds);
        ctx.setPageCache(getPageCache());
        ctx.setIdNameMap(idNameMap);
        ctx.setInternalCompanyMembers(internalCompanyMembers);
        ctx.setMemberNums(notShareMembers);
        ctx.setOrgMembRelNums(parentChildMembers);
        errMsg = MemberDelete.checkQuote4DeleteMember(ctx);
        if(StringUtils.isNotEmpty(errMsg)){
            // When the reference check fails, the result show type decides how to report it.
            // SHOW_FORM opens a modal whose close callback is "dimension_quote_report", and every
            // branch stops the delete.
            if(MemberDelete.SHOW_FORM.equals(ctx.getResultShowType())){
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("bcm_dimensionoperation");
                parameter.setCaption(ResManager.loadKDString("维度操作提示", "DimensionDisplayList_171", "fi-bcm-formplugin"));
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCloseCallBack(new CloseCallBack(this, "dimension_quote_report"));
                this.getView().showForm(parameter);
                return;
            } else if(MemberDelete.SHOW_MESSAGE.equals(ctx.getResultShowType())){
                this.getView().showMessage(ResManager.loadKDString("该维度成员或其共享成员已被引用，不允许删除。", "DimensionDisplayList_206", "fi-bcm-formplugin"), errMsg, MessageTypes.Default);
            } else{
                this.getView().showTipNotification(errMsg);
            }
            return;
        }
        // All affected ids are cached for the confirmation callbacks ("delete_close" /
        // "delete_close_share") to use after the dialog closes.
        getPageCache().put("allMembers",SerializationUtils.toJsonString(list));
        DimNodeType nodeType = getCurrentRowNodeType();
        // Shared entity nodes delete only the shared copies, and virtual shared nodes cannot be
        // deleted at all. Any other node type gets the full-subtree warning.
        if(nodeType == DimNodeType.SHARE_E){
            String title = ResManager.loadKDString("将会对以下成员及其所有下级共享成员执行删除操作，但不会删除对应的基本成员，是否继续删除？",
                    "DimensionDisplayList_196", "fi-bcm-formplugin",new Object[0]);
            openDimDelTip(tipShowDys, title,"delete_close_share");
        } else if (nodeType == DimNodeType.SHARE_V){
            this.getView().showTipNotification(ResManager.loadKDString("不能操作虚节点。", "DimensionDisplayList_73", "fi-bcm-formplugin", new Object[0]));
        } else {
            String title = ResManager.loadKDString("将会删除当前成员及其所有下级成员，每删除一个成员将会导致多维库维度成员重组2-3分钟，期间报表应用会卡顿，影响报表正常使用，请谨慎删除，确认是否删除？",
                    "DimensionDisplayList_75", "fi-bcm-formplugin", new Object[0]);
            openDimDelTip(tipShowDys, title,"delete_close");
        }
    }

    /**
     * Opens a modal confirmation dialog that shows the members to delete, passed serialised as
     * "msg". The chosen actionId comes back through the close callback.
     */
    protected void openDimDelTip(List<DynamicObject> tipShowDys, String title, String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_dimensiondeltip");
        parameter.setCaption(ResManager.loadKDString("删除操作确认", "DimensionDisplayList_193", "fi-bcm-formplugin"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("msg", toByteSerialized(tipShowDys));
        parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        this.getView().showForm(parameter);
    }

    /**
     * Returns true when the operation may proceed. The checks apply only to entity members in the
     * consolidation app, and every other case passes at once. The scheme must still exist and be
     * an organisation-view node (nodetype 1).
     */
    private boolean checkCslSchemeOp(String entityNumber, String cslSchemeId, Consumer<DynamicObject> cslSchemeConsumer) {
        if (isCM() && "bcm_entitymembertree".equals(entityNumber)) {
            // 判断选择的是不是组织视图
            if (cslSchemeId == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择组织视图。", "DimensionDisplayList_78", "fi-bcm-formplugin",
                        new Object[0]));
                return false;
            }

            // The caller must pass a numeric id. A non-numeric value throws NumberFormatException
            // here.
            QFilter qf = new QFilter("id", "=", Long.parseLong(cslSchemeId));
            DynamicObject cslScheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id, nodetype", qf.toArray());

            if (cslScheme == null) {
                this.getView().showTipNotification(ResManager.loadKDString("该组织视图已经不存在，请刷新或重新打开维度管理。", "DimensionDisplayList_76",
                        "fi-bcm-formplugin", new Object[0]));
                return false;
            }

            if (cslScheme.getInt("nodetype") != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择组织视图。", "DimensionDisplayList_78", "fi-bcm-formplugin",
                        new Object[0]));
                return false;
            }

            // The optional consumer runs extra checks on the loaded scheme. A business exception
            // thrown there is shown as a tip and blocks the operation, instead of propagating.
            if (cslSchemeConsumer != null) {
                try {
                    cslSchemeConsumer.accept(cslScheme);
                }catch (KDBizException e){
                    this.getView().showTipNotification(e.getMessage());
                    return false;
                }
            }
        }

        return true;
    }


}
