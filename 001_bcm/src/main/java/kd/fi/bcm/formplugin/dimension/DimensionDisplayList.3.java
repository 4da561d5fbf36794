package kd.fi.bcm.formplugin.dimension;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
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
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.export.strategy.DimensionMemberExportStrategy;
import kd.fi.bcm.business.export.strategy.ExportExecuteStrategyContext;
import kd.fi.bcm.business.mq.consumer.MQMessagePublisherServiceHelper;
import kd.fi.bcm.business.upgrade.DimNodeType;
import kd.fi.bcm.business.util.DimMemberSortUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.factory.CacheGenFactory;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 维度表单
 */
public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener,
        TreeNodeQueryListener, SelectRowsEventListener, IListPlugin {

    private final static WatchLogger log = BcmLogFactory.getWatchLogInstance(DimensionDisplayList.class);

    /**
     * 关闭回调刷新标识
     */
    protected static String dimenRefreshKey = "research";
    /**
     * 维度ID缓存key
     */
    protected static String dimensionCacheKey = "select";
    /**
     * 成员表单标识缓存key
     */
    protected static String memberformCacheKey = "memberformCache";


    /**
     * 导出数据
     *
     * @param entityName 成员树实体标识
     * @param focusNodeId 当前选中节点ID
     */
    private void exportData(String entityName, String focusNodeId) {
        String entityNameImp;
        if ("bcm_structofextend".equals(entityName)) {
            entityNameImp = "bcm_extmemberimp";
        } else {
            // Derives the import entity from the tree entity by replacing "tree" with "imp", e.g.
            // "bcm_accountmembertree" becomes "bcm_accountmemberimp"; the extended-structure
            // entity does not follow this pattern, so it is mapped explicitly above.
            entityNameImp = entityName.replace("tree", "imp");
        }
        // The intercompany member tree takes its selection from the bill list instead of the tree
        // entry grid, and its selection is always passed on, even when it is empty or covers every
        // row.
        boolean isINCOMBol = "bcm_icmembertree".equals(entityName);

        List<Long> selectTreeNode = getSelectTreeNodeID(isINCOMBol);  //获取表格中选中的行
        int entryRowCount = getModel().getEntryRowCount("treeentryentity");
        int size = selectTreeNode.size();
        long modelId = getModelId();

        // 查询预制模板数据
        QFBuilder qb = new QFBuilder("bizobject.number", "=", entityNameImp);
        // Matches import templates whose type is IMPT or has no type at all.
        qb.add(new QFilter("templatetype", "=", "IMPT").or(new QFilter("templatetype", "is null", null)));

        if ("bcm_entitymembertree".equals(entityName)) {
            // The entity dimension has a separate import template for each app type, so the number
            // filter narrows the result to the one that matches this app.
            String template = isRPT() ? "bcm_entitymemberimp_IMPT_RPT" : "bcm_entitymemberimp_IMPT_S";
            qb.add(new QFilter("number", "=", template));
        }
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate", qb.toArray(), "", -1);
        if (pkIds.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先预制导入模板。", "DimensionDisplayList_36", "fi-bcm-formplugin"));
            return;
        }
        String schemeId = null;
        if (entityName.equals("bcm_entitymembertree")) {
            if (this.isCM()) {
                TreeView treeView = this.getControl("cslschemetree");
                schemeId = treeView.getTreeState().getFocusNodeId();
                // In the CM app the entity export depends on the focused node of the
                // organization-view tree; with no focused node the export stops here.
                if (Objects.isNull(schemeId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择组织视图或分类", "DimensionDisplayList_37", "fi-bcm-formplugin"));
                    return;
                }
            } else if (this.isRPT()) {
                // The RPT app has no organization-view tree, so the model's default scheme is
                // used.
                schemeId = String.valueOf(CslSchemeServiceHelper.getRptDefaultSchemeId(modelId));
            }
        }
        // With more than one matching template the user picks one in a modal form; with exactly
        // one, the export runs directly using pkIds.get(0).
        if (pkIds.size() > 1) {
            // 有多个预制导入模板 弹出选择模板界面
            FormShowParameter showParameter = new FormShowParameter();
            //导入选择页面
            showParameter.setFormId("bcm_selectexporttemplate");
            showParameter.setCustomParam("TemplateType", "IMPT");
            showParameter.setCustomParam("billFormId", entityNameImp);
            showParameter.setCustomParam("modelId", modelId);
            // 组织视图ID
            showParameter.setCustomParam("schemeId", schemeId);
            // 带有选择数据功能
            if (isINCOMBol) {
                showParameter.setCustomParam("selectData", selectTreeNode);
            } else {
                // Selected ids are passed only for a partial selection; with nothing selected or
                // every row selected, "selectData" is left out so that all members are exported.
                if (size > 0 && size < entryRowCount) {
                    showParameter.setCustomParam("selectData", selectTreeNode);
                }
            }

            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        } else {
            try {
                FormView formView = (FormView) this.getView();
                String routeAppId = formView.getFormShowParameter().getServiceAppId();
                Map<String, Object> outputParams = new HashMap<>();
                outputParams.put("modelId", modelId);
                outputParams.put("userDimId", focusNodeId);
                outputParams.put("schemeId", schemeId);
                if (isINCOMBol) {
                    outputParams.put("selectData", selectTreeNode);
                } else {
                    // Uses the same selection rule as the template-selection branch above, so both
                    // paths export the same rows.
                    if (size > 0 && size < entryRowCount) {
                        outputParams.put("selectData", selectTreeNode);
                    }
                }
                ExportExecuteStrategyContext exportExecuteStrategyContext = new ExportExecuteStrategyContext();
                exportExecuteStrategyContext.setExport(new DimensionMemberExportStrategy());
                String url = exportExecuteStrategyContext.export(routeAppId, (Long) pkIds.get(0), entityNameImp, entityName, outputParams);

                if (StringUtils.isNotEmpty(url)) {
                    // The client downloads the file only when the export produced a URL.
                    getClientViewProxy().addAction("download", url);
                }
                DynamicObjectCollection datas = this.getModel().getEntryEntity("treeentryentity");
                // An operation log is written only when the member grid holds rows.
                if (datas != null && !datas.isEmpty()) {
                    OperationLogUtil.writeOperationLog(this.getView(), ResManager.loadKDString("导出", "DimensionDisplayList_38", "fi-bcm-formplugin"), ResManager.loadKDString("导出成功", "DimensionDisplayList_39", "fi-bcm-formplugin"), this.getModelId());
                }
            } catch (IOException e) {
                // Checked IO failures from the export are rethrown as a business exception.
                throw new KDBizException(e, new ErrorCode("", ""));
            }
        }
    }

    /**
     * 获取勾选树节点ID
     */
    private List<Long> getSelectTreeNodeID(boolean bol) {
        List<Long> dynamicIds = new ArrayList<>(16);
        if (bol) {
            BillList billlistap = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            for (Object o : primaryKeyValues) {
                dynamicIds.add(LongUtil.toLong(o));
            }
        } else {
            TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
            int[] selectRows = treeEntryGrid.getSelectRows();
            // Selected row indexes are converted into member ids by reading each grid row's "id".
            if (selectRows.length > 0) {
                for (int i : selectRows) {
                    // 选中行数据
                    DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("treeentryentity", i);
                    long id = entryRowEntity.getLong("id");
                    dynamicIds.add(id);
                }
            }
        }
        return dynamicIds;
    }

    /**
     * 判断当前节点是否为ICOEntity
     *
     * @return true:是   false:否
     */
    private boolean checkICOEntity() {

        TreeView treeleft = this.getControl("treeleft");
        String focusId = treeleft.getTreeState().getFocusNodeId();
        if (StringUtils.isEmpty(focusId)) {
            return false;
        }
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("id", "=", Long.valueOf(focusId)));
        // Assumes the focused node exists in bcm_icmembertree; if no row matches, dy is null.
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_icmembertree", "number", qfBuilder.toArray());
        String number = dy.getString("number");
        if ("ICOEntity".equals(number)) {
            return true;
        }
        return false;
    }

    /**
     * 刷新
     */
    private void baritemrefresh() {

        //将树的缓存清空
        DeleteSearchCache();
        String entityName = this.getPageCache().get(memberformCacheKey);
        if (StringUtils.isEmpty(entityName)) {
            return;
        }
        //清空移动记录的数据
        this.getPageCache().put("cutmember", null);
        this.getPageCache().put("allcutmember", null);
        //启用删除按钮
        this.getView().setEnable(true, "baritemdel");
        //设置刷新标志
        ThreadCache.put("isRefresh", true);
        // The table page is supported only for the entity, account and user-defined member trees;
        // every other case falls back to the tree refresh.
        if ("show_table".equals(this.getPageCache().get("pageItem")) && ("bcm_entitymembertree".equals(entityName)
                || "bcm_accountmembertree".equals(entityName) || "bcm_userdefinedmembertree".equals(entityName))) {
            buildMemberList();
            //表格页面禁用成员操作按钮
            this.getView().setEnable(false, "baritemaddsub", "baritemaddlevel", "baritemaddshare", "baritemaddscheme",
                    "baritemmove", "baritemap", "baritemdel");
            this.getView().setVisible(false, "barsycnbymember");
        } else {
            this.getView().setVisible(true, "barsycnbymember");
            refreshMembers();
        }

    }

    private void definedproperty() {
        String dimensionID = this.getPageCache().get(DimensionDisplayList.dimensionCacheKey);
        String modelid = this.getPageCache().get("KEY_MODEL_ID");
        String selectFields = "name";
        QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionID));
        QFilter[] filters = {fdimenId};
        DynamicObject dcs = BusinessDataServiceHelper.loadSingle("bcm_dimension", selectFields, filters);
        if (dcs != null) {
            log.info("name value = " + dcs.getLocaleString("name").getLocaleValue());
            String dimensionName = dcs.getString("name");
            log.info("dimensionName value = " + dimensionName);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_definedpropertyedit");
            showParameter.setCustomParam("dimensionName", dimensionName);
            showParameter.setCustomParam("dimensionID", dimensionID);
            showParameter.setCustomParam("KEY_MODEL_ID", modelid);
            //设置页面为模态打开
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption(String.format(ResManager.loadKDString("自定义属性-%s", "DimensionDisplayList_42",
                    "fi-bcm-formplugin"), dimensionName));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 进入新增共享页面
     */
    private void addShare() {
        if (checkIsRate()) {
            this.getView().showTipNotification(ResManager.loadKDString("汇率组织视图不可新增成员，请前往汇率管理新增。", "DimensionDisplayList_43", "fi-bcm-formplugin"));
            return;
        }
        //模型ID
        String modelId = this.getPageCache().get("KEY_MODEL_ID");
        //维度ID
        String dimId = this.getPageCache().get(DimensionDisplayList.dimensionCacheKey);
        //维度对应的成员表标识
        String entityName = this.getPageCache().get(DimensionDisplayList.memberformCacheKey);

        if (StringUtils.isNotEmpty(dimId)) {
            String dimNum = MemberReader.getDimensionNumById(LongUtil.toLong(dimId));

            // These dimensions do not allow new members to be created through sharing, so the
            // check stops before the sharing form is opened.
            if ("Process".equals(dimNum)
                    || "Currency".equals(dimNum)
                    || "InternalCompany".equals(dimNum)
                    || "Scenario".equals(dimNum)
                    || "DataSort".equals(dimNum)
                    || "DataType".equals(dimNum)
                    || "Actual".equals(dimNum)
                    || "MyCompany".equals(dimNum)) {

                this.getView().showTipNotification(ResManager.loadKDString("当前维度不可通过新增共享方式创建新成员。", "DimensionDisplayList_44", "fi-bcm-formplugin"));
                return;
            }
            // The search cache is cleared before the sharing form opens so that the tree is
            // rebuilt cleanly afterwards.
            DeleteSearchCache();
            // 弹出成员共享列表
            FormShowParameter showParameter = new FormShowParameter();
            if ("Entity".equals(dimNum)) {
                if (this.isCM()) {
                    String focusNodeId = ((TreeView) this.getControl("cslschemetree")).getTreeState().getFocusNodeId();
                    if (Objects.isNull(focusNodeId)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择组织视图", "DimensionDisplayList_45", "fi-bcm-formplugin"));
                        return;
                    }
                    DynamicObject scheme = BusinessDataServiceHelper.loadSingle(focusNodeId, "bcm_cslscheme");
                    // 节点类型为0表示组织视图分类
                    if (scheme.getInt("nodetype") == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("组织视图分类不能新增共享", "DimensionDisplayList_46", "fi-bcm-formplugin"));
                        return;
                    }
                    showParameter.setCustomParam("cslscheme", focusNodeId);
                } else if (this.isRPT()) {
                    String schemeId = String.valueOf(CslSchemeServiceHelper.getRptDefaultSchemeId(LongUtil.toLong(modelId).longValue()));
                    showParameter.setCustomParam("cslscheme", schemeId);
                }
            }
            showParameter.setCustomParam("opType", "new");
            showParameter.setFormId("bcm_sharinglist");
            showParameter.setCustomParam("dimensionId", dimId);
            showParameter.setCustomParam("KEY_MODEL_ID", modelId);
            showParameter.setCustomParam("memberentity", entityName);
            showParameter.setCustomParam("dimensionname", MemberReader.getDimensionNameById(LongUtil.toLong(dimId)));
            showParameter.setCustomParam("dimensionnumber", dimNum);
            //设置页面为模态打开
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // When the sharing form closes, the callback key triggers a member refresh.
            CloseCallBack closeCallBack = new CloseCallBack(this, dimenRefreshKey);
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin"));
        }

    }

    /**
     * 上下移动成员
     *
     * @param key 按钮标识
     */
    private void downAndUpMember(String key) {
        String dimensionNumber = this.getPageCache().get("dimensionnumber");
        String dimensionID = this.getPageCache().get(dimensionCacheKey);
        // Intercompany members are excluded from moving before any row lookup takes place.
        if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimensionNumber)) {
            // 往来组织成员不支持上下移动
            this.getView().showTipNotification(ResManager.loadKDString("往来组织成员不支持上下移动。", "DimensionDisplayList_47", "fi-bcm-formplugin"));
            return;
        }
        DynamicObject dot = getSelectMember();
        if (dot == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin"));
            return;
        }
        if (DimTypesEnum.PERIOD.getNumber().equals(dimensionNumber)) {
            String modelNumber = MemberReader.findModelNumberById(this.getModelId());
            Optional<IDNumberTreeNode> period = PeriodUtils.getNodeByNumber(modelNumber, dot.getString("number"));
            // Adjustment periods keep a fixed position; the "isadjust" property is cast directly
            // to Boolean.
            if (period.isPresent() && (Boolean) period.get().getProperty("isadjust")) {
                this.getView().showTipNotification(ResManager.loadKDString("调整期不支持上下移动。", "DimensionDisplayList_202", "fi-bcm-formplugin"));
                return;
            }
        }
        String message = checkMove(dot.getString("id"));
        if (!StringUtils.isEmpty(message)) {
            this.getView().showTipNotification(message);
            return;
        }
        //移动成员,首先清除缓存中的选中节点
        DeleteSearchCache();

        DimNodeType nodeType = getCurrentRowNodeType();
        // A virtual share node has no position of its own to move.
        if (nodeType == DimNodeType.SHARE_V) {
            this.getView().showTipNotification(ResManager.loadKDString("不能移动虚节点。", "DimensionDisplayList_48", "fi-bcm-formplugin"));
            return;
        }

        if ("baritemup".equals(key)) {
            moveUpMember(dot.getString("id"));
        } else if ("baritemdowm".equals(key)) {
            //下移
            moveDownMember(dot.getString("id"));
        }
        // The grid is rebuilt after the move, so the moved member is found again by longnumber
        // rather than by its old row index; if the member is not found, indexOf returns -1.
        refreshMembers();
        //移动后，选中移动节点，便于连续上下移动
        DynamicObjectCollection objs = this.getModel().getEntryEntity("treeentryentity");
        List<String> ids = new ArrayList<>();
        for (DynamicObject obj : objs) {
            ids.add(obj.getString("longnumber"));
        }
        int fo = ids.indexOf(dot.getString("longnumber"));
        TreeEntryGrid tEntry = this.getControl("treeentryentity");
        tEntry.selectRows(fo);

        //移动成员后，清除以模型编码开头的缓存
        String modelNumber = MemberReader.findModelNumberById(this.getModelId());
        // The move changes member order, so every cached entry whose key starts with the model
        // number is dropped, and other nodes are told to clear their member caches.
        CacheGenFactory.getCommonCache().invalidateStartsWithKey(modelNumber);
        // 清除根据编码缓存的维度成员
        MQMessagePublisherServiceHelper.publishClearDimMemberCache(modelNumber, dimensionNumber);

        // 更新维度变更时间
        Long cslschemeId = 0L;
        if (DimTypesEnum.ENTITY.getNumber().equals(dimensionNumber)) {
            if (this.isRPT()) {
                QFilter qf = new QFilter("number", "=", "DefaultScheme");
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_cslscheme", "id", qf.toArray());
                cslschemeId = dynamicObject.getLong("id");
            } else if (this.isCM()) {
                // Assumes a scheme node has already been clicked; if the cache is empty, parseLong
                // throws an exception.
                cslschemeId = Long.parseLong(this.getPageCache().get("csltreenodeclick"));
            }
        }
        DimMemberSortUtil.upadteDimChangeTime(this.getModelId(), cslschemeId, Long.parseLong(dimensionID), "changetime");
    }
}
