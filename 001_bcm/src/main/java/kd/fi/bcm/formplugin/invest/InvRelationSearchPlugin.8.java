package kd.fi.bcm.formplugin.invest;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.batch.BatchInsertService;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.spread.common.util.StringUtil;

public class InvRelationSearchPlugin extends AbstractInvShareBasePlugin implements BeforeF7SelectListener, TabSelectListener, TreeNodeClickListener, IRefreshList, RowClickEventListener {

    /**
     * 重置关联比
     */
    private void resetMinBigDecimal(Map<Long, BigDecimal> minValueMap) {

        // Each map entry is applied to the first entryentity2 row with the same invrelation2 id
        // and then removed from the map. Entries with no matching row stay in the caller's map.
        Iterator<Map.Entry<Long, BigDecimal>> it = minValueMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, BigDecimal> en = it.next();
            Long id = en.getKey();
            BigDecimal value = en.getValue();
            DynamicObjectCollection entryEntity1 = getModel().getEntryEntity("entryentity2");
            for (DynamicObject dy : entryEntity1) {
                DynamicObject inv = (DynamicObject) dy.get("invrelation2");
                Long invId = inv.getLong("id");
                if (invId.equals(id)) {
                    getModel().setValue("minconfirmscale2", value);
                    it.remove();
                    break;
                }
            }
        }

    }

    /**
     * 重置确认比例及其剩余比例
     */
    private void resetBigDecimal(Map<Long, BigDecimal> valueMap) {
        // Each id is looked up in entryentity1 first. entryentity3 is searched only when no
        // entryentity1 row matched. Matched entries are removed from the map, unmatched ones stay.
        Iterator<Map.Entry<Long, BigDecimal>> it = valueMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, BigDecimal> en = it.next();
            Long id = en.getKey();
            BigDecimal value = en.getValue();
            DynamicObjectCollection entryEntity1 = getModel().getEntryEntity("entryentity1");
            DynamicObjectCollection entryEntity3 = getModel().getEntryEntity("entryentity3");
            boolean flag = false;
            for (DynamicObject dy : entryEntity1) {
                DynamicObject inv = (DynamicObject) dy.get("invrelation1");
                int index = (int) dy.get("seq");
                Long invId = inv.getLong("id");
                if (invId.equals(id)) {
                    // seq is 1-based while row indexes are 0-based, hence index - 1.
                    getModel().setValue("confirmscale1", value, index - 1);
                    // The remaining scale is 100 minus the confirmed scale, e.g. 60 gives 40.
                    getModel().setValue("minconfirmscale1", BigDecimal.valueOf(100).subtract(value), index - 1);
                    it.remove();
                    flag = true;
                    break;
                }
            }
            if (!flag) {
                for (DynamicObject dy : entryEntity3) {
                    DynamicObject inv = (DynamicObject) dy.get("invrelation3");
                    int index = (int) dy.get("seq");
                    Long invId = inv.getLong("id");
                    if (invId.equals(id)) {
                        getModel().setValue("confirmscale3", value, index - 1);
                        getModel().setValue("minconfirmscale3", BigDecimal.valueOf(100).subtract(value), index - 1);
                        it.remove();
                        break;
                    }
                }

            }
        }
    }

    /**
     * Same matching as the scale resets, against entryentity2. The value goes into the field named
     * by key, and matched entries are removed from the map.
     */
    private void resetButton(Map<Long, Boolean> map, String key) {
        Iterator<Map.Entry<Long, Boolean>> it2 = map.entrySet().iterator();
        while (it2.hasNext()) {
            Map.Entry<Long, Boolean> en = it2.next();
            Long id = en.getKey();
            boolean usedInvRule = en.getValue();
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity2");
            for (DynamicObject dy : entryEntity) {
                DynamicObject inv = (DynamicObject) dy.get("invrelation2");
                int index = (int) dy.get("seq");
                Long invId = inv.getLong("id");
                if (invId.equals(id)) {
                    getModel().setValue(key, usedInvRule, index - 1);
                    it2.remove();
                    break;
                }
            }
        }
    }

    /**
     * 重新计算关联关系
     */
    private boolean reCalInv(boolean isCalcStaticstock, boolean isCalcdynamicStock, int calcType, int calcRange) {
        return calculateShareRela(isCalcStaticstock, isCalcdynamicStock, calcType, calcRange, true);
    }

    /**
     * 根据NODE的值刷新分录详细信息
     */
    private void refreshBillListByTabKey(String orgId) {
        // An empty org id is passed through unparsed, so Long.parseLong never sees an empty
        // string. A non-empty id is mapped to its base member first.
        QFilter qf = new QFilter("orgunit", "=", StringUtils.isNotEmpty(orgId) ? getEntityBaseMemberId(Long.parseLong(orgId)) : orgId);
        // Rows flagged as deleted are excluded.
        qf.and("isdelete", "=", "0");

        refreshBillList(qf);

        //关联关系参数刷新
        refillChangeValue();
    }

    /**
     * 根据模型ID刷新树
     */
    private void refreshTree(String modelid) {
        // With no model the tree is emptied and the cached "delOrgMenberPerm" value is dropped
        // with it.
        if (modelid != null) {
            buildLeftTree(Long.valueOf(modelid));
        } else {
            TreeView tree = getControl("tree_org");
            tree.deleteAllNodes();
            getPageCache().remove("delOrgMenberPerm");
        }
    }

    /**
     * 根据QFilter刷新分录数据详细信息
     */
    private void refreshBillList(QFilter qf) {
        getView().setEnable(focusNodeWritePerm(), "btn_save");

        // Entries entryentity1 to entryentity25 and mergeentry are all cleared first, so rows from
        // the previously selected unit never survive a reload.
        for (int i = 1; i <= 25; i++) {
            getModel().deleteEntryData("entryentity" + i);
        }
        getModel().deleteEntryData("mergeentry");

        DynamicObject[] collection = getInvData(qf);
        //按照财年和查询财年的更新名称
        changeNameByFyandPeriod(collection);

        genEntity(collection);

        //被投资方无变更并未录入数据通知
        chkInvesteeDataNotice(collection);

        //加载合并体系单位维护表中的数据
        loadMergeData();

        //填充合并结构设置
        fillMergeStructInfo();

        //刷新动态股比数据
        refreshDynamicStockRadio();

        // Both flags are reset last, so a reload is not treated as an unsaved user edit.
        setDataChanged(false);
        getModel().setDataChanged(false);
    }

    /**
     * 加载动态股比所需的数据集
     */
    private DynamicObjectCollection queryDynamicStockRadio(String status) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        Long selectedOrgId = selectedOrgBaseId();
        if (Objects.isNull(selectedOrgId)) {
            return result;
        }
        IDataModel dataModel = getModel();
        DynamicObject model = (DynamicObject) dataModel.getValue("model");
        DynamicObject year = (DynamicObject) dataModel.getValue("year");
        DynamicObject scenario = (DynamicObject) dataModel.getValue("scenario");
        DynamicObject period = (DynamicObject) dataModel.getValue("period");
        if (model == null || year == null || scenario == null || period == null) {
            return result;
        }
        long yearId = year.getLong("id");
        long scenarioId = scenario.getLong("id");
        long periodId = period.getLong("id");

        // "-1" means no status filter and passes an empty status list. Any other value filters on
        // that single status.
        if ("-1".equals(status)) {
            return InvDynamicStockRatioHelper
                    .loadGroupChangeTypeRelation(scenarioId, yearId, periodId, Collections.emptyList(), selectedOrgId,
                            InvDynamicStockRatioConstant.getSelectFields());
        } else {
            return InvDynamicStockRatioHelper
                    .loadGroupChangeTypeRelation(scenarioId, yearId, periodId, Lists.newArrayList(status),
                            selectedOrgId, InvDynamicStockRatioConstant.getSelectFields());
        }


    }

    /**
     * 获取当前选中单位的基础成员ID
     */
    private Long selectedOrgBaseId() {
        String selectedNodeId = getPageCache().get("nodeSelected");
        // Returns null when no node is selected or checkValue fails. Callers treat null as
        // "nothing to load".
        if (StringUtil.isEmptyString(selectedNodeId) || !checkValue()) {
            return null;
        }
        Long selectedOrgId = LongUtil.toLong(selectedNodeId);
        selectedOrgId = getEntityBaseMemberId(selectedOrgId);
        return selectedOrgId;
    }

    /**
     * 刷新动态股比数据
     */
    private void refreshDynamicStockRadio() {
        getModel().deleteEntryData("entryentity100");
        DynamicObjectCollection doc = queryDynamicStockRadio("0");
        // Rows are shown in ascending seqnum order.
        doc.sort(Comparator.comparing(e -> e.getInt("seqnum")));
        if (doc.size() > 0) {
            getModel().beginInit();
            int row = 0;
            // Rows are created in one batch between beginInit and endInit, then filled by index.
            // Row i holds the i-th sorted record.
            getModel().batchCreateNewEntryRow("entryentity100", doc.size());
            for (DynamicObject dynaObj : doc) {
                // A sharecase id of 0 marks a manually entered row. Only such rows keep
                // shareholder, investee and change type editable.
                boolean isMannal = dynaObj.getLong("sharecase.id") == 0;
                getModel().setValue("stockradioid", dynaObj.getLong("id"), row);
                getModel().setValue("shareholder100", dynaObj.getLong("shareholder.id"), row);
                getModel().setValue("investeecompany100", dynaObj.getLong("investeecompany.id"), row);
                getModel().setValue("changetype", dynaObj.getLong("invchangetype.id"), row);
                getView().setEnable(isMannal, row, "shareholder100", "investeecompany100", "changetype");
                getModel().setValue("openscale", dynaObj.getBigDecimal("openscale"), row);
                getModel().setValue("changescale", dynaObj.getBigDecimal("changescale"), row);
                getModel().setValue("sharescale", dynaObj.getBigDecimal("sharescale"), row);
                getModel().setValue("confirmopenscale", dynaObj.getBigDecimal("confirmopenscale"), row);
                getModel().setValue("confirmchangescale", dynaObj.getBigDecimal("confirmchangescale"), row);
                getModel().setValue("confirmsharescale", dynaObj.getBigDecimal("confirmsharescale"), row);
                getModel().setValue("dynmodifier", dynaObj.getLong("modifierid.id"), row);
                getModel().setValue("dynmodifytime", dynaObj.getDate("modifytime"), row);

                DynamicObjectCollection invTemp = dynaObj.getDynamicObjectCollection("invelimtemplate");
                if (invTemp != null && invTemp.size() > 0) {
                    StringJoiner nameSb = new StringJoiner(",");
                    StringBuilder idSb = new StringBuilder();

                    for (DynamicObject dy : invTemp) {
                        nameSb.add(dy.getDynamicObject("fbasedataid").getString("name"));
                        // Ids are joined with a trailing ';' but names with ',', e.g. ids 11 and
                        // 12 give "11;12;" and names give "A,B".
                        idSb.append(dy.getDynamicObject("fbasedataid").getLong("id")).append(';');
                    }
                    getModel().setValue("linktemptxt100", nameSb.toString(), row);
                    getModel().setValue("linktempid100", idSb.toString(), row);
                }
                row++;
            }
            getModel().endInit();
        }
        // The view is refreshed even when no rows were loaded, so a cleared grid is redrawn.
        getView().updateView("entryentity100");
    }

    /**
     * 更换单位名称
     */
    private void changeNameByFyandPeriod(DynamicObject[] collection) {
        if (collection.length == 0) {
            return;
        }

        DynamicObject year = (DynamicObject) getModel().getValue("year");
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        if (year == null || period == null) {
            return;
        }
        List<String> numbers = new ArrayList<>();
        Arrays.stream(collection).forEach(e -> {
            DynamicObject shareholder = (DynamicObject) e.get("shareholder");
            DynamicObject investeecompany = (DynamicObject) e.get("investeecompany");
            // Records without both a shareholder and an investee are skipped here and again when
            // renaming. They keep their stored names.
            if (shareholder == null || investeecompany == null) {
                return;
            }
            numbers.add(((DynamicObject) e.get("shareholder")).getString("number"));
            numbers.add(((DynamicObject) e.get("investeecompany")).getString("number"));
        });
        String selectedNodeId = getPageCache().get("nodeSelected");
        if (StringUtils.isEmpty(selectedNodeId)) {
            return;
        }
        // 当前查询单位
        final DynamicObject unitOrg = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(selectedNodeId), "bcm_entitymembertree", "number,longnumber, storagetype, copyfrom.storagetype");
        //(当前查询单位)包含的股东单位 和 被投企业
        QFBuilder qf = new QFBuilder();
        qf.add(new QFilter("number", "in", numbers));
        qf.add(new QFilter("model", "=", getModelId()));
        // Matches only members whose longnumber starts with the selected unit's longnumber
        // followed by '!', i.e. its descendants, not the unit itself.
        qf.add("longnumber", "like", unitOrg.getString("longnumber") + "!%");

        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_entitymembertree", "id,number,longnumber,parent", qf.toArray());

        Set<Long> ids = dynamicObjects.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());


        String yearNum = ((DynamicObject) getModel().getValue("year")).getString("number");
        Long scenarioId = ((DynamicObject) getModel().getValue("scenario")).getLong("id");
        FilterOrgStructParam param = new FilterOrgStructParam(getModelId(), scenarioId, yearNum, period.getLong("id"));
        // The ids are captured before this call and again after it. The difference is taken to be
        // the descendants dropped by the merge-structure filter for this scenario, year and
        // period.
        EntityVersioningUtil.filterOrgsByMergeStruct(param, dynamicObjects);
        Set<Long> effids = dynamicObjects.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        Sets.SetView<Long> diseffids = Sets.difference(ids, effids);
        //查询
        String modelNumber = MemberReader.findModelNumberById(getModelIdCache());
        Map<String, String> orgNameByFYAndPeriod = EntityVersioningUtil.getOrgNameByFYAndPeriod(modelNumber, numbers, year.getString("number"), period.getString("number"), scenarioId);

        Arrays.stream(collection).forEach(coll -> {
            DynamicObject shareholder = (DynamicObject) coll.get("shareholder");
            DynamicObject investeecompany = (DynamicObject) coll.get("investeecompany");
            if (shareholder == null || investeecompany == null) {
                return;
            }
            String shareholdernumber = shareholder.getString("number");
            String investeecompanynumber = investeecompany.getString("number");
            String shareholderName = orgNameByFYAndPeriod.get(shareholdernumber);
            String investeecompanyName = orgNameByFYAndPeriod.get(investeecompanynumber);
            if (StringUtils.isBlank(shareholderName)) {
                shareholderName = coll.getString("shareholder.name");
            }
            // An investee dropped by the merge-structure filter keeps its stored name even when a
            // period name exists. Shareholders always take the period name when one is found.
            if (StringUtils.isBlank(investeecompanyName) || diseffids.contains(investeecompany.getLong("id"))) {
                investeecompanyName = coll.getString("investeecompany.name");
            }
            shareholder.set("name", shareholderName);
            investeecompany.set("name", investeecompanyName);
        });
    }

    /**
     * 填充合并体系表中的单位信息
     */

    private void loadMergeData() {
        String orgid = getPageCache().get("nodeSelected");
        if (orgid == null) {
            return;
        }

        // 校验权限
        if (!checkOrgMemberIsReadWrite(orgid)) {
            return;
        }

        DynamicObject orgobj = BusinessDataServiceHelper.loadSingle(orgid, "bcm_entitymembertree");
        if (orgobj != null) {
            String model = getPageCache().get("KEY_MODEL_ID");
            DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
            DynamicObject year = (DynamicObject) getModel().getValue("year");
            DynamicObject period = (DynamicObject) getModel().getValue("period");
            if (scenario == null || year == null || period == null) {
                return;
            }
            ArrayList<String> orgs = new ArrayList<>();
            orgs.add(orgobj.getString("number"));
            orgs.add(orgobj.getString("parent.number"));
            orgs.add(orgobj.getString("ctrlorg.number"));
            Map<String, String> orgNameByFYAndPeriod = EntityVersioningUtil.getOrgNameByFYAndPeriod(((DynamicObject) orgobj.get("model")).getString("number"), orgs, year.getString("number"), period.getString("number"), scenario.getLong("id"));
            // mergeentry always holds exactly one row, for the selected unit, at index 0.
            getModel().createNewEntryRow("mergeentry");
            DynamicObject entryentity = getModel().getEntryRowEntity("mergeentry", 0);
            entryentity.set("orgid", MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(Long.valueOf(model)), orgobj.getString("number")).getId());
            entryentity.set("orgnumber", orgobj.get("number"));
            entryentity.set("orgname", orgNameByFYAndPeriod.get(orgobj.get("number")));

            entryentity.set("parentorgnumber", orgobj.get("parent.number"));
            entryentity.set("parentorgname", orgNameByFYAndPeriod.get(orgobj.get("parent.number")));
            entryentity.set("ctrlorgnumber", orgobj.get("ctrlorg.number"));
            entryentity.set("ctrlorgname", orgNameByFYAndPeriod.get(orgobj.get("ctrlorg.number")));
            // "1" is the data source used when no merge setting is saved for this org, model,
            // scenario, year and period.
            Object mergedatasource = "1";
            QFBuilder qf = new QFBuilder("org", "=", entryentity.getLong("orgid"));
            qf.add("model", "=", LongUtil.toLong(model));
            qf.and("scenario", "=", scenario.getPkValue());
            qf.and("year", "=", year.getPkValue());
            qf.and("period", "=", period.getPkValue());
            DynamicObject mergeobj = BusinessDataServiceHelper.loadSingle("bcm_mergesetentity", "org, mergedatasource, modifier, modifytime", qf.toArray());
            if (mergeobj != null) {
                mergedatasource = mergeobj.get("mergedatasource");
                entryentity.set("modifier", mergeobj.get("modifier"));
                entryentity.set("modifytime", mergeobj.get("modifytime"));
            }
            entryentity.set("mergedatasource", mergedatasource);
            // The pending-change marker is cleared because the row now reflects stored data.
            getPageCache().remove("changedOrgMerge");
            getView().updateView("mergeentry");
        }
    }

    private void fillMergeStructInfo() {
        getModel().deleteEntryData("mergestruct");
        HookFunction hookFunction = new HookFunction(() -> getView().setEnable(false, "copymergestruct"), () -> {
        }, (qf, parent) -> qf.add("parent", "=", parent.getLong("id")), (parentNumber, orgList) -> null);
        Pair<Collection<DynamicObject>, Set<String>> result = this.buildMergeStructInfoDys(hookFunction, param -> {
            List<DynamicObject> allOrgs = param.getAllOrgs();
            int sz = allOrgs.size();
            EntryType entityType = (EntryType) getModel().getDataEntityType().getAllEntities().get("mergestruct");
            DynamicObjectCollection resultList = new DynamicObjectCollection(entityType, this);
            for (int i = 0; i < sz; i++) {
                DynamicObject orgDy = allOrgs.get(i);
                String oNumber = orgDy.getString("number");
                String oPNumber = orgDy.getString("parent.number");
                String orgName = param.getOrgNameByFYAndPeriod().get(oNumber);
                // Saved merge-structure rows are keyed by parent number and org number joined with
                // '|', e.g. "P01|C01".
                String key = oPNumber + '|' + oNumber;
                boolean hadSave = param.getMcMap().containsKey(key);
                String yearNum = param.getYear().getString("number");
                Date firstDate = param.getFirstDate();
                Date lastDate = param.getLastDate();
                OrgToStruct orgToStruct = getOrgToStruct(yearNum, firstDate, lastDate, orgName, orgDy);
                // Units not yet saved are shown only when they have a change type other than
                // disposed-across-fiscal-year. Saved units are always shown, using their saved
                // merge settings.
                if (!hadSave && (orgToStruct.getOrgBizChangeType() == null || orgToStruct.getOrgBizChangeType().equals("处置且已跨财年"))) {//首次保存取change结果正常数据,已经保存数据取合并结构数据
                    continue;
                }
                DynamicObject rowObj = new DynamicObject(entityType);
                if (hadSave) {
                    DynamicObject msi = param.getMcMap().get(key);
                    rowObj.set("ismerge", msi.get("ismerge"));
                    rowObj.set("mergemethod", msi.get("mergemethod"));
                    rowObj.set("userdefined1", msi.get("userdefined1"));
                    rowObj.set("userdefined2", msi.get("userdefined2"));
                    rowObj.set("userdefined3", msi.get("userdefined3"));
                }
                rowObj.set("mergeorg", orgToStruct.getMergeOrg().getLong("id"));
                rowObj.set("mergeorgname", orgToStruct.getMergeOrgName());
                rowObj.set("mergeorgnumber", orgToStruct.getMergeOrgNumber());
                rowObj.set("orgcurrency", orgToStruct.getOrgCurrency());
                rowObj.set("orgbizchangetype", orgToStruct.getOrgBizChangeType());
                resultList.add(rowObj);
            }
            return resultList;
        });

        if (result.p1.isEmpty()) {
            return;
        }
        Set<String> orgSettings = result.p2;
        // This list fixes both the columns inserted and the order of each row's values, since the
        // same list feeds the service and the row mapper.
        List<String> properties = Arrays.asList("mergeorgnumber", "mergeorg", "mergeorgname", "orglnumber", "orgcurrency", "orgbizchangetype", "ismerge", "mergemethod_id", "userdefined1", "userdefined2", "userdefined3");
        BatchInsertService<DynamicObject> bs = new BatchInsertService<>("mergestruct", properties.toArray(new String[0]));
        List<Integer> rowIndexes = new ArrayList<>();
        AtomicInteger rowIndex = new AtomicInteger(0);
        bs.batchCreateNewEntryRow(this.getView(), result.p1, mcData -> {
            List<Object> mcRowData = new ArrayList<>(10);
            properties.forEach(p -> mcRowData.add(mcData.get(p)));
            // The counter counts rows in the order the mapper is called. Rows whose merge org
            // number is in the org settings set are collected for background colouring.
            int andIncrement = rowIndex.getAndIncrement();
            if (orgSettings.contains(mcData.getString("mergeorgnumber"))) {
                rowIndexes.add(andIncrement);
            }
            return mcRowData.toArray();
        });
        setRowBackcolor(rowIndexes);
    }
}
