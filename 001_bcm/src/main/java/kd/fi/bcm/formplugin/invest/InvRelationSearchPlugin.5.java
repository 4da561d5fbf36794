package kd.fi.bcm.formplugin.invest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 投资关系查询
 *
 */
public class InvRelationSearchPlugin extends AbstractInvShareBasePlugin implements BeforeF7SelectListener, TabSelectListener, TreeNodeClickListener, IRefreshList, RowClickEventListener {

    private boolean validatorMergeData(){
        // Returns false until an org merge change has been flagged in the page cache.
        if (getPageCache().get("changedOrgMerge") == null) {
            return Boolean.FALSE;
        }
        String modelId = getPageCache().get("KEY_MODEL_ID");
        DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) getModel().getValue("year");
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        // Any missing dimension or model id yields false rather than a status lookup.
        if(scenario ==null || year ==null || period ==null || modelId ==null) {
            return Boolean.FALSE;
        }
        // Reads the first mergeentry row, so the entry must hold at least one row here.
        DynamicObject mergeEntryData = getModel().getEntryRowEntity("mergeentry",0);
        String orgid = mergeEntryData.getString("orgid");
        McStatus mcStatus = McStatus.getMcStatus(LongUtil.toLong(modelId),LongUtil.toLong(orgid),scenario.getPkValue(),year.getPkValue(),period.getPkValue());
        // True only when the merge status flow for this org, scenario, year and period is
        // submitted.
        return  mcStatus.getFlow().isSubmit();
    }

    /**
     * 获取注册的动态股比表单已删除列表
     *
     */
    private void openDeleteStockRadioList() {
        String selectedNodeId = (String) this.getPageCache().get("nodeSelected");
        if (StringUtil.isEmptyString(selectedNodeId) || !this.checkValue()) {
            return;
        }
        Long selectedOrgId = LongUtil.toLong(selectedNodeId);
        IDataModel dataModel = this.getModel();
        DynamicObject model = (DynamicObject)dataModel.getValue("model");
        DynamicObject year = (DynamicObject)dataModel.getValue("year");
        DynamicObject scenario = (DynamicObject)dataModel.getValue("scenario");
        DynamicObject period = (DynamicObject)dataModel.getValue("period");
        if (model == null || year == null || scenario == null || period == null) {
            return;
        }
        QFilter qFilter = new QFilter("model", "=", model.getLong("id"));
        qFilter.and(new QFilter("year", "=", year.getLong("id")));
        qFilter.and(new QFilter("scenario", "=", scenario.getLong("id")));
        qFilter.and(new QFilter("period", "=", period.getLong("id")));
        // Limits the list to dynamic ratio rows of the selected merge node in the current model,
        // year, scenario and period.
        qFilter.and(new QFilter("merge", "=", selectedOrgId));
        qFilter.and(new QFilter("level", "=", 2));
        qFilter.and(new QFilter("status", "=", "1"));
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("bcm_dynamicstockratio");
        showParameter.getListFilterParameter().setFilter(qFilter);
        StyleCss css = new StyleCss();
        css.setHeight("500px");
        css.setWidth("800px");
        showParameter.setCaption(ResManager.loadKDString("已删除列表", "InvRelationSearchPlugin_41", "fi-bcm-formplugin", new Object[0]));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getOpenStyle().setInlineStyleCss(css);
        this.getView().showForm(showParameter);
    }

    /**
     * 获取已删除的 注册的投资关系变更表单列表
     *
     */
    private void openDeleteList(String itemKey) {

        // The relation type is the item key without "showdelete"; for example, "showdeleteX" gives
        // "X".
        String  invrelationType= itemKey.replace("showdelete","");
        // 当前选择的组织树
        String orgId = (String)this.getPageCache().get("nodeSelected");
        // Nothing opens until an org tree node is selected.
        if (StringUtils.isEmpty(orgId))
            return;
        // 当前选择维度成员
        IDNumberTreeNode orgTree = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(getModelId()), Long.parseLong(orgId));
        // An id with no member in the model's entity tree opens nothing.
        if (orgTree.equals(IDNumberTreeNode.NotFoundTreeNode))
            return;
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("bcm_invrelation");
        QFilter dimQFilter = getDimFilter(false);
        dimQFilter.and("orgunit.number", "=", orgTree.getNumber());
        dimQFilter.and("invrelatype", "=", invrelationType);
        // Only rows flagged as deleted are listed.
        dimQFilter.and("isdelete", "=", "1");
        showParameter.getListFilterParameter().setFilter(dimQFilter);
        StyleCss css = new StyleCss();
        css.setHeight("500px");
        css.setWidth("800px");
        showParameter.setCaption(ResManager.loadKDString("已删除列表", "InvRelationSearchPlugin_41", "fi-bcm-formplugin", new Object[0]));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getOpenStyle().setInlineStyleCss(css);
        this.getView().showForm(showParameter);
    }

    /**
     * 导出单组织 或者 包含子级组织
     *
     * @param exportType
     */
    private void exportNodeData(String exportType) {
        // 获取组织树 节点
        String selectedNodeId = (String) this.getPageCache().get("nodeSelected");
        Long selectedOrgId = LongUtil.toLong(selectedNodeId);
        // Tip is shown when no node is selected or the filter fields fail checkValue.
        if (StringUtil.isEmptyString(selectedNodeId) || !this.checkValue()) {
            this.getView().showTipNotification(ResManager.loadKDString("组织或筛选条件不能为空！", "InvRelationSearchPlugin_15", "fi-bcm-formplugin"));
            return;
        }
        DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(selectedOrgId, "bcm_entitymembertree");
        String parentNumber = parent.getString("number");
        String parentLongNumber = parent.getString("longnumber");
        Set<String> orgNumbers = new HashSet<>();
        List<DynamicObject> allorgs = new ArrayList<>();
        IDataModel dataModel = this.getModel();
        DynamicObject model = (DynamicObject)dataModel.getValue("model");
        DynamicObject year = (DynamicObject)dataModel.getValue("year");
        DynamicObject scenario = (DynamicObject)dataModel.getValue("scenario");
        DynamicObject period = (DynamicObject)dataModel.getValue("period");
        orgNumbers.add(parentNumber);
        allorgs.add(parent);
        // Type "2" also exports descendants; any other type exports only the selected org.
        if ("2".equals(exportType)) {
            QFBuilder unitOrgQf = new QFBuilder("model", "=", getModelId());
            unitOrgQf.add("isleaf", "=", false);
            // Non-leaf members whose long number starts with the parent's followed by "!". For
            // example, parent "A!B" matches "A!B!C" but not "A!BC".
            unitOrgQf.add("longnumber", "like", parentLongNumber + "!%");
            Collection<DynamicObject> unitOrgs = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "id,number", unitOrgQf.toArray()).values();
            // 从全部范围的组织 获取当前有权限的组织
            allorgs.addAll(unitOrgs.stream().filter(org -> this.checkOrgMemberIsReadWrite(String.valueOf(org.get("id")))).collect(Collectors.toList()));
            // 过滤有合并关系的组织
            String yearNum = ((DynamicObject)this.getModel().getValue("year")).getString("number");
            FilterOrgStructParam param = new FilterOrgStructParam(model.getLong("id"), scenario.getLong("id"), yearNum, period.getLong("id"));
            EntityVersioningUtil.filterOrgsByMergeStruct(param, allorgs);
            Set<String> numbers = allorgs.stream().map(dy -> (String) dy.get("number")).collect(Collectors.toSet());
            orgNumbers.addAll(numbers);
        }
        Set<Long> orgIds = InvestServiceHelper.selectStorageIds(orgNumbers, getModelId());
        // Default data source for orgs with no saved rule.
        String mergedatasource = "1";
        // 获取数据填写规则数据
        QFBuilder qf = new QFBuilder("org", "in", orgIds);
        qf.add("model", "=", model.getPkValue());
        qf.and("scenario", "=", scenario.getPkValue());
        qf.and("year", "=", year.getPkValue());
        qf.and("period", "=", period.getPkValue());
        DynamicObject[] mergeobj = BusinessDataServiceHelper.load("bcm_mergesetentity",
                "org, mergedatasource, modifier, modifytime", qf.toArray());
        // If the same org number appears twice, the first rule loaded wins.
        Map<String, DynamicObject> mcMap = Arrays.stream(mergeobj).collect(Collectors.toMap(m -> (String) m.getDynamicObject("org").get("number"), t -> t, (t, o) -> t));
        DynamicObject[] resultDy = new DynamicObject[allorgs.size()];
        // The counter lives in an AtomicInteger because the lambda cannot change a local int. The
        // sequential stream fills resultDy in allorgs order, one slot per org.
        AtomicInteger index = new AtomicInteger();
        allorgs.stream().forEach(org -> {
            String number = (String) org.get("number");
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_mergesetentity");
            dynamicObject.set("model", model);
            dynamicObject.set("scenario", scenario);
            dynamicObject.set("year", year);
            dynamicObject.set("period", period);
            dynamicObject.set("org", org);
            if (mcMap.containsKey(number)) {
                dynamicObject.set("mergedatasource", mcMap.get(number).getString("mergedatasource"));
            } else {
                dynamicObject.set("mergedatasource", mergedatasource);
            }
            resultDy[index.get()] = dynamicObject;
            index.getAndIncrement();
        });
        exportAndLog(resultDy, "bcm_mergesetentity");
    }

    /**
     * 导出
     *
     * @param allChild
     */
    private void exportStructData(boolean allChild) {
        Long modelId = LongUtil.toLong(getPageCache().get("KEY_MODEL_ID"));
        // The hooks, in order: the tip for a failed check, the tip when no child orgs are found,
        // the extension of the org query, and the filter for saved structure rows.
        HookFunction hookFunction = new HookFunction(() -> this.getView().showTipNotification(ResManager.loadKDString("组织或筛选条件不能为空！",
                "InvRelationSearchPlugin_15", "fi-bcm-formplugin")), () -> {
            this.getView().showTipNotification(ResManager.loadKDString("没有查询到组织子级数据！",
                    "InvRelationSearchPlugin_16", "fi-bcm-formplugin"));
        }, (qf, parent) -> {
            // Direct children only. With allChild, every descendant in the same model is ORed in
            // through the "!" separated longnumber prefix.
            qf.add("parent", "=", parent.getLong("id"));
            if (allChild) {
                QFBuilder allQf = new QFBuilder("longnumber", "like", parent.getString("longnumber") + "!%");
                allQf.and("model", "=", modelId);
                qf.or(allQf);
            }
        }, (parentNumber, orgList) -> {
            // With allChild, saved rows under any loaded org are included, not only those under
            // the selected parent.
            QFilter sqf = new QFilter("orgpnumber", "=", parentNumber);
            if (allChild) {
                sqf.or("orgpnumber", "in", orgList);
            }
            return sqf;
        });
        Pair<Collection<DynamicObject>, Set<String>> results = buildMergeStructInfoDys(hookFunction, param -> {
            List<DynamicObject> allOrgs = param.getAllOrgs();
            DynamicObject parent = param.getParent();
            // Puts the selected parent at index 0. It is processed first, its level sets plevel so
            // it gets no indent, and its id seeds parentIdSet.
            allOrgs.add(0, parent);
            int sz = allOrgs.size();
            List<DynamicObject> resultList = new ArrayList<>(sz);
            int plevel = parent.getInt("level");
            DynamicObjectType entityType = BusinessDataServiceHelper.newDynamicObject("bcm_mergestructinfo").getDynamicObjectType();
            Set<Long> parentIdSet = new HashSet<>(16);
            for (int i = 0; i < sz; i++) {
                DynamicObject orgDy = allOrgs.get(i);
                String oNumber = orgDy.getString("number");
                String oPNumber = orgDy.getString("parent.number");
                String orgName = param.getOrgNameByFYAndPeriod().get(oNumber);
                int level = orgDy.getInt("level");
                // Same "parentNumber|number" key format that mcMap is built with, so a saved row
                // is matched by the parent and child pair.
                String key = oPNumber + "|" + oNumber;
                boolean hadSave = param.getMcMap().containsKey(key);
                String yearNum = param.getYear().getString("number");
                Date firstDate = param.getFirstDate();
                Date lastDate = param.getLastDate();
                OrgToStruct orgToStruct = getOrgToStruct(yearNum, firstDate, lastDate, orgName, orgDy);
                long pId = orgDy.getLong("parent.id");
                // Skips a row that has no saved structure row and whose change type is null or
                // disposed across fiscal years. It also skips any row whose parent id was not kept
                // earlier, so a dropped org takes its whole subtree with it. The check on parents
                // only starts once the set has its first id. It relies on parents coming before
                // children in allOrgs.
                if ((!hadSave && (orgToStruct.getOrgBizChangeType() == null || orgToStruct.getOrgBizChangeType().equals("处置且已跨财年")))
                        || (!parentIdSet.isEmpty() && !parentIdSet.contains(pId))) {
                    continue;
                }
                parentIdSet.add(orgDy.getLong("id"));
                DynamicObject rowObj = new DynamicObject(entityType);
                if (hadSave) {
                    DynamicObject msi = param.getMcMap().get(key);
                    rowObj.set("ismerge", msi.get("ismerge"));
                    rowObj.set("mergemethod", msi.get("mergemethod"));
                    rowObj.set("userdefined1", msi.get("userdefined1"));
                    rowObj.set("userdefined2", msi.get("userdefined2"));
                    rowObj.set("userdefined3", msi.get("userdefined3"));
                }
                String oName = orgToStruct.getMergeOrgName();
                StringBuilder pre = new StringBuilder();
                // Two spaces of indent per level below the selected parent. For example, parent
                // level 3 and org level 5 give four spaces.
                for (int j = 0; j < level - plevel; j++) {
                    pre.append("  ");
                }
                rowObj.set("orgnumber", pre.append(oNumber).toString());
                // Removes the number just appended, leaving only the indent to put before the
                // name.
                pre.delete(pre.length() - oNumber.length(), pre.length());
                rowObj.set("orgname", pre.append(oName).toString());
                rowObj.set("orgpnumber", oPNumber);
                rowObj.set("model", param.getModel());
                rowObj.set("scenario", param.getScenario());
                rowObj.set("year", param.getYear());
                rowObj.set("period", param.getPeriod());
                resultList.add(rowObj);
            }
            return resultList;
        });

        // Empty when validation failed, dates were missing, no children were found or every row
        // was filtered out; nothing is exported.
        if (results.p1.isEmpty()) {
            return;
        }
        exportAndLog(results.p1.toArray(new DynamicObject[0]), "bcm_mergestructinfo");
    }

    /**
     * 构建合并结构表BillList
     *
     * @param hookFunction
     * @param renderDataCompute
     */
    private Pair<Collection<DynamicObject>, Set<String>> buildMergeStructInfoDys(HookFunction hookFunction, Function<BuildResultCtx, Collection<DynamicObject>> renderDataCompute) {
        // 获取组织树 节点
        String selectedNodeId = (String) this.getPageCache().get("nodeSelected");
        Long selectedOrgId = LongUtil.toLong(selectedNodeId);
        // The check tip comes from the hook, so each caller decides the message.
        if (StringUtil.isEmptyString(selectedNodeId) || !this.checkValue()) {
            hookFunction.getCheckErrorTipFun().run();
            return Pair.onePair(Collections.emptyList(), Collections.emptySet());
        }
        IDataModel dataModel = this.getModel();
        DynamicObject model = (DynamicObject)dataModel.getValue("model");
        DynamicObject year = (DynamicObject)dataModel.getValue("year");
        DynamicObject scenario = (DynamicObject)dataModel.getValue("scenario");
        DynamicObject period = (DynamicObject)dataModel.getValue("period");
        long periodId = period.getLong("id");
        String modelId = (String) this.getPageCache().get("KEY_MODEL_ID");
        String yearNum = year.getString("number");
        DynamicObject modelDo = EntityVersioningUtil.getModelFilter(modelId);
        DynamicObject periodDo = EntityVersioningUtil.getPeriodFilter(periodId);
        Date firstDate = EntityVersioningUtil.getFilterDay(true, modelDo, yearNum, periodDo);
        Date lastDate = EntityVersioningUtil.getFilterDay(false, modelDo, yearNum, periodDo);
        // Without period boundary dates the result is empty and no tip is shown.
        if (firstDate == null || lastDate == null) {
            return Pair.onePair(Collections.emptyList(), Collections.emptySet());
        }
        // 加载组织
        DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(selectedOrgId, "bcm_entitymembertree");
        String selectStr = "id, name, number, bizchangerds.changetype, bizchangerds.bizeffdate," +
                " currencychangerds.currencyrds, currencychangerds.currencyeffdate," +
                " currencychangerds.currencyexpdate,longnumber,level,parent";
        // 获取所有组织成员
        QFBuilder qf = new QFBuilder("isexchangerate", "=", false);
        if (this.getModel().getValue("cslscheme") != null) {
            DynamicObject cslscheme = (DynamicObject) dataModel.getValue("cslscheme");
            qf.add("cslscheme", "=", cslscheme.getLong("id"));
        }
        // Excludes members with status "A".
        qf.add("status", "!=", "A");

        hookFunction.getAllChildFun().accept(qf,parent);
        // Ordering by longnumber then level feeds the parent tracking in the export loop.
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bcm_entitymembertree", selectStr, qf.toArray(),"longnumber,level");
        if (orgs.length == 0) {
            hookFunction.getNullOrgTipFun().run();
            return Pair.onePair(Collections.emptyList(), Collections.emptySet());
        }
        // 取出所有的组织
        List<DynamicObject> allorgs = Arrays.stream(orgs).collect(Collectors.toList());
        List<String> orgnumbers = allorgs.stream().map(o -> o.getString("number")).collect(Collectors.toList());
        Map<String, String> orgNameByFYAndPeriod = EntityVersioningUtil.getOrgNameByFYAndPeriod(model.getString("number"),
                orgnumbers, year.getString("number"), period.getString("number"), scenario.getLong("id"));
        // 已经保存数据
        String parentNumber = parent.getString("number");
        List<String> orgnumblst = Arrays.stream(orgs).map(t -> t.getString("number")).collect(Collectors.toList());
        String selectField = "orgpnumber, orgnumber,orgname,orgchangetype,currency, ismerge, mergemethod, userdefined1, userdefined2, userdefined3";
        QFilter dqf = getDimFilter(false);
        QFilter sqf = new QFilter("orgpnumber", "=", parentNumber);
        // The hook may return null; then only rows directly under the selected parent are loaded.
        QFilter orQf = hookFunction.getIncludeChildStructInfoFun().apply(parentNumber,orgnumblst);
        if (Objects.nonNull(orQf)){
            sqf.or(orQf);
        }
        sqf.and(dqf);
        DynamicObject[] msis = BusinessDataServiceHelper.load("bcm_mergestructinfo", selectField, sqf.toArray());
        // If several saved rows share a parent and child pair, the first one loaded wins.
        Map<String, DynamicObject> mcMap = Arrays.stream(msis).collect(Collectors.toMap(m -> m.getString("orgpnumber") + "|" + m.getString("orgnumber"), t -> t, (t, o) -> t));
        // 存在合并关系的组织
        Set<String> orgSettings = Arrays.stream(msis).map(m -> m.getString("orgpnumber") + "_" + m.getString("orgnumber")).collect(Collectors.toSet());
        Set<DynamicObject> orgDySettings = allorgs.stream().filter(dy -> orgSettings.contains(dy.getString("parent.number") + "_" + dy.getString("number"))).collect(Collectors.toSet());
        // 合并结构按照跨账套的设置 过滤合并关系
        FilterOrgStructParam param = new FilterOrgStructParam(LongUtil.toLong(modelId).longValue(), scenario.getLong("id"), yearNum, periodId);
        param.setCheckStructInfo(false);
        // The lines that follow read allorgs as the set of orgs kept by the merge structure filter
        // for this year and period.
        EntityVersioningUtil.filterOrgsByMergeStruct(param, allorgs);
        List<String> versionedLongNumbers = allorgs.stream().map(dy -> dy.getString("longnumber")).collect(Collectors.toList());
        Set<String> outTimeOrgNumbers = new HashSet<>(16);
        // Orgs with saved structure rows that dropped out of the versioned list are added back, so
        // saved settings still show. The second sort is stable, so rows end up ordered by level,
        // and rows of equal level keep their longnumber order. The peek records their numbers,
        // which are returned as the second value of the pair.
        List<DynamicObject> outTimeOrgs = orgDySettings.stream().filter(dy -> !versionedLongNumbers.contains(dy.getString("longnumber")))
                .peek(dy -> outTimeOrgNumbers.add(dy.getString("number")))
                .sorted(Comparator.comparing(dy -> dy.getString("longnumber")))
                .sorted(Comparator.comparing(dy -> dy.getString("level"))).collect(Collectors.toList());
        // 以有合并关系的 存储用于判断是否无数据
        allorgs.addAll(outTimeOrgs);
        // 判断是有组织权限
        Set<Long> parentOrgIds = allorgs.stream().map(orgDy -> orgDy.getLong("parent.id")).collect(Collectors.toSet());
        Set<Long> noPermOrgNodes = PermissionServiceImpl.getInstance(LongUtil.toLong(modelId)).matchNoPermMembers(MemberReader.getDimensionIdByNum(LongUtil.toLong(modelId), "Entity"), "bcm_entitymembertree", parentOrgIds);
        // Drops every org whose parent is a member the current user has no permission on.
        allorgs.removeIf(orgDy -> noPermOrgNodes.contains(orgDy.getLong("parent.id")));
        BuildResultCtx buildResultCtx = new BuildResultCtx();
        buildResultCtx.setModel(model).setYear(year).setScenario(scenario).setPeriod(period)
                .setFirstDate(firstDate).setLastDate(lastDate).setParent(parent)
                .setAllOrgs(allorgs).setOrgNameByFYAndPeriod(orgNameByFYAndPeriod)
                .setMcMap(mcMap);
        Collection<DynamicObject> results = renderDataCompute.apply(buildResultCtx);
        return Pair.onePair(results, outTimeOrgNumbers);
    }
}
