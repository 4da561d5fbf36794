package kd.fi.bcm.formplugin.invest;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.helper.InvRelationTypeHelper;
import kd.fi.bcm.business.invest.relation.InvRelationLogService;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.UserUtils;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * Search page for investment relations of one model, scenario, year, period and selected org node.
 * Its grids are named by relation type, for example "entryentity3" holds the rows of type 3.
 */
public class InvRelationSearchPlugin extends AbstractInvShareBasePlugin implements BeforeF7SelectListener, TabSelectListener, TreeNodeClickListener, IRefreshList, RowClickEventListener {

    /**
     * A success is logged only when the export returns a URL. An empty URL gives no download and
     * writes no log.
     */
    private void exportAndLog(DynamicObject[] data, String number) {
        try {
            String routeAppId = getView().getFormShowParameter().getServiceAppId();
            String url = ExportUtil.export(data, routeAppId, number);
            if (StringUtils.isNotEmpty(url)) {
                getClientViewProxy().addAction("download", url);
                writeOperationLog(getOperationExport(), getOperationStstusSuccess());
            }
        } catch (Exception e) {
            getView().showTipNotification(String.format(ResManager.loadKDString("\u5bfc\u51fa\u5931\u8d25\uff1a%s", "InvRelationSearchPlugin_17", "fi-bcm-formplugin", new Object[0]), e.getMessage()));
            writeOperationLog(getOperationExport(), getOperationStstusFail());
        }
    }

    /**
     * The button key ends in the relation type: "btn_linktemp3" gives type 3. Opens the template
     * list for the selected rows of that grid, with their linked templates preselected.
     */
    private void openTempList(String key) {
        String[] strs = key.split("btn_linktemp");
        // suffix of the button key is the relation type of the entry grid
        String invRelaType = strs[1];
        EntryGrid eg = (EntryGrid) this.getControl("entryentity" + invRelaType);
        int[] selectRows = eg.getSelectRows();
        if (selectRows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u81f3\u5c11\u9009\u62e9\u4e00\u884c\u5206\u5f55\u3002", "InvRelationSearchPlugin_20", "fi-bcm-formplugin", new Object[]{}));
            return;
        }

        Set<String> changeTypeNumber = new HashSet<>(16);
        // For type 100 every selected row must share one change type, because that single number
        // is passed on as invrelatypeNumber.
        if ("100".equals(invRelaType)) {
            DynamicObject[] dataEntitys = eg.getEntryData().getDataEntitys();
            for (int i : selectRows) {
                changeTypeNumber.add(dataEntitys[i].getString("changetype.number"));
            }
            if (changeTypeNumber.size() != 1) {
                getView().showTipNotification(ResManager.loadKDString("\u6240\u9009\u6295\u8d44\u5bf9\u53d8\u66f4\u7c7b\u578b\u4e0d\u4e00\u81f4\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002", "InvRelationSearchPlugin_100", "fi-bcm-formplugin", new Object[]{}));
                return;
            }
        }
        JSONArray ja = new JSONArray();
        for (int i : selectRows) {
            String ids = (String) this.getModel().getValue("linktempid" + invRelaType, i);
            if (StringUtils.isNotEmpty(ids)) {
                String[] split = ids.split(";");
                for (String id : split) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("id", id);
                    ja.add(jsonObject);
                }
            }
        }
        // The close callback reads the selected rows and the type back from the page cache.
        getPageCache().put("linkTempSelectRows", toByteSerialized(selectRows));
        getPageCache().put("linkTempSelectKey", invRelaType);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_invtemplist");
        if (!ja.isEmpty()) {
            // preselect the templates already linked to the selected rows
            showParameter.setCustomParam("value", ja);
        }
        showParameter.setCloseCallBack(new CloseCallBack(this, "bcm_invtemplist"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model", getModelId());
        showParameter.setCustomParam("invrelatype", invRelaType);
        showParameter.setCustomParam("invrelatypeNumber", "100".equals(invRelaType) ? new ArrayList<>(changeTypeNumber).get(0) : invRelaType);
        showParameter.setCustomParam("categorized", "100".equals(invRelaType) ? InvRelationTypeConstant.CatalogEnum.change_type.getCode() : InvRelationTypeConstant.CatalogEnum.relation.getCode());
        DynamicObject year = (DynamicObject) getModel().getValue("year");
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        if (year == null || period == null) {
            getView().showTipNotification(ResManager.loadKDString("\u8d22\u5e74\u3001\u671f\u95f4\u4e0d\u80fd\u4e3a\u7a7a\u3002", "InvRelationSearchPlugin_114", "fi-bcm-formplugin", new Object[]{}));
            return;
        }
        showParameter.setCustomParam("yearId", year.getLong("id"));
        showParameter.setCustomParam("periodId", period.getLong("id"));
        showParameter.setCustomParam("orgId", getPageCache().get("nodeSelected"));
        DynamicObject dyn = (DynamicObject) getModel().getValue("cslscheme");
        if (dyn != null) {
            showParameter.setCustomParam("cslscheme", dyn.getLong("id"));
        }
        DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
        if (scenario != null) {
            showParameter.setCustomParam("scenario", scenario.getLong("id"));
        }
        getView().showForm(showParameter);
    }

    private void openInvRelation() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_invrelation_set");
        openPage(showParameter, getView());
    }

    /**
     * Scenario, year or period left empty are passed as 0. The page id joins the view's page id,
     * the model id and the form id, so each form gets one id per model and source view.
     */
    private void openPage(FormShowParameter showParameter, IFormView view) {
        showParameter.setCustomParam("modelId", getModelId());
        showParameter.setCustomParam("scenario", Optional.ofNullable(getModel().getValue("scenario")).map(DynamicObject.class::cast).map(dy -> dy.getLong("id")).orElseGet(() -> 0L));
        showParameter.setCustomParam("yearId", Optional.ofNullable(getModel().getValue("year")).map(DynamicObject.class::cast).map(dy -> dy.getLong("id")).orElseGet(() -> 0L));
        showParameter.setCustomParam("periodId", Optional.ofNullable(getModel().getValue("period")).map(DynamicObject.class::cast).map(dy -> dy.getLong("id")).orElseGet(() -> 0L));
        showParameter.setCustomParam("orgId", getPageCache().get("nodeSelected"));
        showParameter.setPageId(this.getView().getPageId() + getModelId() + showParameter.getFormId());
        showParameter.setHasRight(true);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(showParameter);
        getView().sendFormAction(view);
    }

    /**
     * The button key maps to its grid: "addentry3" becomes "entryentity3".
     */
    private void addRow(String key) {
        String tabKey = key.replace("addentry", "entryentity");
        getModel().createNewEntryRow(tabKey);
    }

    /**
     * Throws instead of returning, so the caller's action stops when model, scenario, year or
     * period is empty.
     */
    private void checkDim() {
        Object model = getModel().getValue("model");
        Object scenario = getModel().getValue("scenario");
        Object year = getModel().getValue("year");
        Object period = getModel().getValue("period");

        if (model == null || scenario == null || year == null || period == null) {
            throw new KDBizException(ResManager.loadKDString("\u4f53\u7cfb\uff0c\u60c5\u666f\uff0c\u8d22\u5e74\uff0c\u671f\u95f4\u4e0d\u80fd\u4e3a\u7a7a", "InvRelationSearchPlugin_21", "fi-bcm-formplugin", new Object[]{}));
        }
    }

    /**
     * Saves the grids in one transaction. Any error logs a failure, rolls back and rethrows, so
     * the changed flag is cleared only after a successful save.
     */
    private void saveData(InvRelationLogService logService) {
        try (TXHandle tx = TX.required()) {
            try {
                this.handleCustomEntry(logService);
                writeOperationLog(getOperationSave(), getOperationStstusSuccess());
                getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002", "InvRelationSearchPlugin_22", "fi-bcm-formplugin", new Object[]{}));
            } catch (Throwable e) {
                writeOperationLog(getOperationSave(), getOperationStstusFail());
                tx.markRollback();
                throw e;
            }
        }

        setDataChanged(false);
    }

    /**
     * Writes the cached merge flags per org for the current dimensions. The keys are org ids kept
     * as text and must parse as longs. When a dimension is missing it returns early and the cache
     * entry is kept.
     */
    private void saveMergeDataSet() {
        String model = this.getPageCache().get("KEY_MODEL_ID");
        DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) getModel().getValue("year");
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        if (scenario == null || year == null || period == null) {
            return;
        }
        Map<String, String> mergeMap = cacheOrgMerge(null, null);
        if (mergeMap != null && !mergeMap.isEmpty()) {
            Map<Long, String> map = mergeMap.entrySet().stream().collect(Collectors.toMap(t -> Long.valueOf(t.getKey()), Map.Entry::getValue));

            MergeControlHelper.saveMergeDataSet(LongUtil.toLong(model), LongUtil.toLong(scenario.getPkValue()), LongUtil.toLong(year.getPkValue()), LongUtil.toLong(period.getPkValue()), map);
        }
        this.getPageCache().remove("changedOrgMerge");
    }


    /**
     * Replaces the merge structure rows under the selected parent org with the grid contents. An
     * empty grid leaves no rows for that parent.
     */
    private void saveMergeStructInfo() {
        if (!checkValue()) {
            return;
        }
        IPageCache pageCache = this.getPageCache();
        String selectedNodeId = pageCache.get("nodeSelected");
        if (StringUtil.isEmptyString(selectedNodeId)) {
            return;
        }
        if (!checkValue()) {
            return;
        }
        DynamicObject model = (DynamicObject) getModel().getValue("model");
        DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) getModel().getValue("year");
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        DynamicObject parentOrg = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(selectedNodeId), "bcm_entitymembertree", "number,longnumber");
        String parentNumber = parentOrg.getString("number");

        // replace the existing structure rows of the selected parent org
        QFilter qcf = getDimFilter(false);
        qcf.and("orgpnumber", "=", parentNumber);
        DeleteServiceHelper.delete("bcm_mergestructinfo", qcf.toArray());

        DynamicObjectCollection entryColl = getModel().getEntryEntity("mergestruct");
        List<DynamicObject> list = new ArrayList<>(10);
        Date now = new Date();
        Long modifier = UserUtils.getUserId();
        for (DynamicObject en : entryColl) {
            DynamicObject msi = new DynamicObject(EntityMetadataCache.getDataEntityType("bcm_mergestructinfo"));
            msi.set("orgnumber", en.get("mergeorgnumber"));
            msi.set("orgpnumber", parentNumber);
            msi.set("ismerge", en.get("ismerge"));
            msi.set("mergemethod", en.get("mergemethod"));
            msi.set("userdefined1", en.get("userdefined1"));
            msi.set("userdefined2", en.get("userdefined2"));
            msi.set("userdefined3", en.get("userdefined3"));
            msi.set("modifier", modifier);
            msi.set("modifytime", now);
            msi.set("model", model);
            msi.set("scenario", scenario);
            msi.set("year", year);
            msi.set("period", period);
            list.add(msi);
        }
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));

        // The settings cache is cleared after saving so readers do not keep the rows that were
        // just deleted.
        InvestServiceHelper.clearMergeStructInfoSettingCache(getModelId(), scenario.getLong("id"), year.getLong("id"), period.getLong("id"));
    }

    /**
     * Rebuilds the relations of the selected org from the 25 grids. It does nothing when the
     * model, scenario, year, period or selected node is missing. It must run inside the caller's
     * transaction, because it deletes rows before saving their replacements.
     */
    private void handleCustomEntry(InvRelationLogService logService) {
        DynamicObject modelDy = (DynamicObject) getModel().getValue("model");
        DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) getModel().getValue("year");
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        String orgIdStr = getPageCache().get("nodeSelected");

        if (modelDy == null || scenario == null || year == null || period == null || StringUtils.isEmpty(orgIdStr)) {
            return;
        }

        long orgId = Long.parseLong(orgIdStr);
        DynamicObject orgDy = BusinessDataServiceHelper.loadSingle("bcm_entitymembertree",
                "id,name,number",
                new QFilter("id", "=", getEntityBaseMemberId(orgId)).toArray());
        QFilter dimQFilter = getDimFilter(false);
        dimQFilter.and("orgunit.number", "=", orgDy.getString("number"));

        // relation type -> "shareholder!investee" keys present in the grids
        HashMultimap<Integer, String> newInvRelas = HashMultimap.create();
        List<DynamicObject> list = new ArrayList<>(10);
        Map<Long, DynamicObject> relas = new HashMap<>(16);

        Map<String, String> number2NameMap = new HashMap<>(16);
        InvRelationTypeHelper.consumeStaticRelationsType(modelDy.getLong("id"), (String numberVal, ILocaleString nameVal, Boolean useVal) -> {
            number2NameMap.put(numberVal, nameVal.getLocaleValue());
        });
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();

        // Grid and field names carry the type as a suffix, so types 1 to 25 must match the grids
        // on the form.
        for (int i = 1; i <= 25; i++) {
            DynamicObjectCollection entryColl = getModel().getEntryEntity("entryentity" + i);

            int seq = 1;
            for (DynamicObject en : entryColl) {
                DynamicObject dynamicObject = en.getDynamicObject("invrelation" + i);
                DynamicObject shareholder = en.getDynamicObject("shareholder" + i);
                DynamicObject investedCompany = en.getDynamicObject("investeecompany" + i);
                // Only types 1 to 5 are kept as "shareholder!investee" keys, which later decide
                // soft or hard deletion. These rows need both a shareholder and an investee, or
                // the number lookup fails.
                if (i < 6) {
                    newInvRelas.put(i, String.format("%s!%s", shareholder.getString("number"), investedCompany.getString("number")));
                }
                BigDecimal confirmscale;
                BigDecimal minconfirmscale;
                BigDecimal equvscale;
                boolean isusedinvrule = false;
                boolean isconfirmed = false;
                switch (i) {
                    case 1:
                    case 3:
                        confirmscale = en.getBigDecimal("confirmscale" + i);
                        minconfirmscale = en.getBigDecimal("minconfirmscale" + i);
                        equvscale = en.getBigDecimal("equvscale" + i);
                        break;
                    case 2:
                        minconfirmscale = en.getBigDecimal("minconfirmscale" + i);
                        equvscale = en.getBigDecimal("equvscale" + i);
                        confirmscale = en.getBigDecimal("confirmscale" + i);
                        isusedinvrule = en.getBoolean("isusedinvrule" + i);
                        isconfirmed = en.getBoolean("isconfirmed" + i);
                        break;
                    // For types 4 and 5 the confirm scale always equals the min confirm scale.
                    case 4:
                    case 5:
                        equvscale = en.getBigDecimal("equvscale" + i);
                        minconfirmscale = en.getBigDecimal("minconfirmscale" + i);
                        confirmscale = minconfirmscale;
                        // The old record is changed before collectStaticChange compares it with
                        // the new one, so this field never shows up as a difference.
                        if (dynamicObject != null) {
                            // keep the old record comparable: its confirm scale follows the min confirm scale
                            dynamicObject.set("confirmscale",dynamicObject.get("minconfirmscale"));
                        }
                        break;
                    // Types 6 and above store only the confirm scale. The min scale is its
                    // complement to 100 and the equity scale copies it: 60 gives a min of 40 and
                    // an equity scale of 60.
                    default:
                        confirmscale = en.getBigDecimal("confirmscale" + i);
                        minconfirmscale = BigDecimal.valueOf(100).subtract(en.getBigDecimal("confirmscale" + i));
                        equvscale = confirmscale;
                        break;
                }
                DynamicObject dy = new DynamicObject(EntityMetadataCache.getDataEntityType("bcm_invrelation"));
                dy.set("model", modelDy);
                dy.set("scenario", scenario);
                dy.set("year", year);
                dy.set("period", period);
                dy.set("orgunit", orgDy);
                dy.set("shareholder", shareholder);
                dy.set("investeecompany", investedCompany);
                dy.set("invrelatype", i);
                dy.set("creator", currUserId);
                dy.set("createtime", now);
                dy.set("modifier", currUserId);
                dy.set("modifytime", now);
                dy.set("confirmscale", confirmscale);
                dy.set("minconfirmscale", minconfirmscale);
                dy.set("equvscale", equvscale);
                dy.set("isusedinvrule", isusedinvrule);
                dy.set("isconfirmed", isconfirmed);
                // The sequence restarts at 1 for each grid, following the row order.
                dy.set("relaseq", seq++);

                // linked elimination templates, stored as ids separated by ";"
                String tempIds = en.getString("linktempid" + i);
                DynamicObjectCollection coll = dy.getDynamicObjectCollection("invelimtemplate");
                coll.clear();
                // Only ids that still exist in the template base are linked, so stale ids in the
                // text are dropped. An empty value leaves no templates.
                if (!StringUtils.isEmpty(tempIds)) {
                    String[] split = tempIds.split(";");
                    DynamicObjectCollection dys = QueryServiceHelper.query("bcm_invelimtemplatebase",
                            "id",
                            new QFilter("id", "in", LongUtil.toLongList(Arrays.asList(split))).toArray());
                    for (DynamicObject dy1 : dys) {
                        DynamicObject obj = coll.addNew();
                        obj.set("fbasedataid", dy1.getLong("id"));
                    }
                }
                list.add(dy);
                // Maps the id of the record a row was loaded from to its new record. Rows loaded
                // from no record share key 0.
                relas.put(dynamicObject == null ? 0L : dynamicObject.getLong("id"), dy);
                // New rows pass an empty old list, so the log sees them as additions.
                logService.collectStaticChange(dy, dynamicObject == null ? Collections.emptyList() : Lists.newArrayList(dynamicObject));
            }
        }

        // existing relations of types 1-5 missing from the grids are marked deleted, all others are removed
        Set<Long> toDeleteRelas = new HashSet<>(16);
        Set<Long> toClearRelas = new HashSet<>(16);
        // This query must run before the save below, or the records built above would be sorted
        // into the delete sets.
        try (DataSet ds = QueryServiceHelper.queryDataSet("bcm_invrelation",
                "bcm_invrelation",
                "id,invrelatype,isdelete,shareholder.number,investeecompany.number",
                dimQFilter.toArray(), null)) {
            ds.forEachRemaining(row -> {
                Integer invrelatype = row.getInteger("invrelatype");
                // Rows of type 6 or above, rows without a type, and rows of types 1 to 5 whose key
                // is still in a grid are hard deleted, because the records built above replace
                // them. Type 1 to 5 rows that are gone from the grids are only flagged as deleted,
                // and rows already flagged are left as they are.
                if (invrelatype == null || invrelatype > 5
                        || newInvRelas.containsEntry(invrelatype, String.format("%s!%s", row.getString("shareholder.number"), row.getString("investeecompany.number")))) {
                    toClearRelas.add(row.getLong("id"));
                } else {
                    if (!row.getBoolean("isdelete")) {
                        toDeleteRelas.add(row.getLong("id"));
                    }
                }
            });
        }
        if (!toDeleteRelas.isEmpty()) {
            DynamicObject[] toDeleteDatas = BusinessDataServiceHelper.load(toDeleteRelas.toArray(), BusinessDataServiceHelper.newDynamicObject("bcm_invrelation").getDynamicObjectType());
            Arrays.stream(toDeleteDatas)
                    .forEach(p -> {
                        // When the soft-deleted record was also the source of a grid row, its key
                        // has changed, so the old record and the new one are both marked as
                        // modified.
                        if (relas.containsKey(p.getLong("id"))) {
                            relas.get(p.getLong("id")).set("ismodified", "1");
                            p.set("ismodified", "1");
                        }
                        p.set("isdelete", "1");
                        logService.collectStaticDelete(p);
                        list.add(p);
                    });
        }
        if (!toClearRelas.isEmpty()) {
            DeleteServiceHelper.delete("bcm_invrelation", new QFilter[]{new QFilter("id", "in", toClearRelas)});
        }
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));

    }

}
