/*
 * The static helpers share one column model: a column sign is either "entry" plus a dimension's
 * mapped field, named after that dimension, or one of the fixed signs named by fixedColumns.
 * insertionUsing saves a default layout of such signs; getColumnConfigBySortedSign turns stored
 * signs into indexed (sign, name) pairs that buildTableHead and CheckDetailExport write out, and
 * isOpenOC decides whether the original currency column belongs there. The remaining helpers open
 * linked pages, read check job results, test period status and un-confirm records. exportBillList
 * is the only instance method.
 */
package kd.fi.bcm.formplugin.check;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.common.CheckConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * Helpers of the intercompany check pages: report layout columns, opening linked pages and the
 * results of check jobs.
 */
public class CheckHelper {

    /**
     * Sign of the original-currency difference column, kept only while the model checks OC.
     */
    private static final String OC_DIFF = "ocdiffmoney";
    /**
     * Elimination amount columns: never in the default layout, and added by
     * getColumnConfigBySortedSign only for check-and-eliminate reports.
     */
    private static final List<String> ELIM_COLUMNS = java.util.Arrays.asList("entrydebelimval", "entrycreelimval");

    private static Map<String, String> fixedColumns() {
        // Rebuilt on every call, so names are loaded at call time; the insertion order is the
        // order of the default layout.
        Map<String, String> map = new LinkedHashMap<>(16);
        map.put("myentity", ResManager.loadKDString("本方组织", "CheckHelper_0", "fi-bcm-formplugin", new Object[0]));
        map.put("oppositeentity", ResManager.loadKDString("对方组织", "CheckHelper_1", "fi-bcm-formplugin", new Object[0]));
        map.put("entrymyaccount", ResManager.loadKDString("本方科目", "CheckHelper_2", "fi-bcm-formplugin", new Object[0]));
        map.put("entryopaccount", ResManager.loadKDString("对方科目", "CheckHelper_3", "fi-bcm-formplugin", new Object[0]));
        map.put("entrydebit", ResManager.loadKDString("借方金额", "CheckHelper_4", "fi-bcm-formplugin", new Object[0]));
        map.put("entrycredit", ResManager.loadKDString("贷方金额", "CheckHelper_5", "fi-bcm-formplugin", new Object[0]));
        map.put("entrymycvtmoney", ResManager.loadKDString("本方折算金额", "CheckHelper_6", "fi-bcm-formplugin", new Object[0]));
        map.put("entryopcvtmoney", ResManager.loadKDString("对方折算金额", "CheckHelper_7", "fi-bcm-formplugin", new Object[0]));
        map.put("cvtdifmoney", ResManager.loadKDString("折算差额", "CheckHelper_8", "fi-bcm-formplugin", new Object[0]));
        map.put("diffmode", ResManager.loadKDString("差异处理方式", "CheckHelper_9", "fi-bcm-formplugin", new Object[0]));
        map.put("entrydebelimval", ResManager.loadKDString("借方抵销金额", "CheckHelper_10", "fi-bcm-formplugin", new Object[0]));
        map.put("entrycreelimval", ResManager.loadKDString("贷方抵销金额", "CheckHelper_11", "fi-bcm-formplugin", new Object[0]));
        map.put(OC_DIFF, ResManager.loadKDString("原币差额", "CheckHelper_12", "fi-bcm-formplugin", new Object[0]));
        return map;
    }

    /** Display name of a layout column: a dimension column by the dimension's name, else its fixed name. */
    public static String getColumnNameByColumnSign(String sign, Map<String, String> dimMap) {
        String name = dimMap == null ? null : dimMap.get(sign);
        // An unknown sign is returned as its own name, e.g. "foo" shows as "foo".
        return name != null ? name : fixedColumns().getOrDefault(sign, sign);
    }

    /** The model's system dimensions that are stored on the check entries (have a mapped field). */
    public static DynamicObjectCollection getSysDimension(Long modelId) {
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "id,name,number,fieldmapped",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("issysdimension", "=", "1")}, "dseq");
        // A system dimension without a mapped field has no column on the entries and is dropped;
        // the order follows dseq.
        dims.removeIf(d -> d.getString("fieldmapped") == null || d.getString("fieldmapped").isEmpty());
        return dims;
    }

    /** Whether the model checks original currency amounts: its currency dimension has the member OC. */
    public static boolean isOpenOC(Long modelId) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        // An unknown model number gives false.
        return modelNum != null && MemberReader.findMemberByNumber(modelNum, "Currency", "OC") != IDNumberTreeNode.NotFoundTreeNode;
    }

    /** Whether the stored layout still shows the original currency column though the model no longer checks it. */
    public static boolean isNeedUpdateOCColum(Long modelId) {
        // True only when OC is not checked and a layout of the model still holds the OC column.
        return !isOpenOC(modelId) && QueryServiceHelper.exists(CheckConstant.CHECKTMPL_LAYOUT, new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("entryentity.columnnumber", "=", OC_DIFF)});
    }

    /** Saves the default layout of the model: dimension columns, then the fixed columns, all shown. */
    public static void insertionUsing(Long modelId) {
        // Dimension signs are "entry" plus the mapped field, the same key
        // getColumnConfigBySortedSign uses to find dimension names, e.g. mapped field "x" gives
        // "entryx".
        List<String> signs = getSysDimension(modelId).stream().map(d -> "entry" + d.getString("fieldmapped")).collect(Collectors.toList());
        for (String sign : fixedColumns().keySet()) {
            // Elimination columns are always left out; the OC column is kept only while OC is
            // checked.
            if (!ELIM_COLUMNS.contains(sign) && (!OC_DIFF.equals(sign) || isOpenOC(modelId))) {
                signs.add(sign);
            }
        }
        DynamicObject layout = BusinessDataServiceHelper.newDynamicObject(CheckConstant.CHECKTMPL_LAYOUT);
        layout.set("model", modelId);
        layout.set("iscompany", "1");
        DynamicObjectCollection entries = layout.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < signs.size(); i++) {
            DynamicObject entry = entries.addNew();
            entry.set("columnnumber", signs.get(i));
            entry.set("isshow", true);
            // sortorder is the list position, so dimension columns come before the fixed ones.
            entry.set("sortorder", i);
        }
        SaveServiceHelper.save(new DynamicObject[]{layout});
    }

    /**
     * Columns in the order shown, by index: (sign, name). Check-and-eliminate reports add the
     * elimination amounts.
     */
    public static Map<Integer, Pair<String, String>> getColumnConfigBySortedSign(List<String> signs, long modelId,
            String createType, String isCompany) {
        Map<String, String> dimMap = new HashMap<>(16);
        // All dimensions of the model are mapped, not only the system ones, so any stored
        // dimension sign gets its name.
        QueryServiceHelper.query("bcm_dimension", "name,fieldmapped", new QFilter("model", "=", modelId).toArray())
                .forEach(d -> dimMap.put("entry" + d.getString("fieldmapped"), d.getString("name")));
        // Works on a copy, so the caller's list is not changed.
        List<String> all = new ArrayList<>(signs);
        if (CheckCreateTypeEnum.CHECKADJUST_CREATE.value.equals(createType)) {
            // Each elimination column is added once, at the end, when it is absent.
            ELIM_COLUMNS.stream().filter(s -> !all.contains(s)).forEach(all::add);
        }
        if ("0".equals(isCompany)) {
            // Removes only the first "myentity"; the later columns move up one index.
            all.remove("myentity");
        }
        Map<Integer, Pair<String, String>> config = new LinkedHashMap<>(all.size());
        for (int i = 0; i < all.size(); i++) {
            // Keys run from 0 without gaps; e.g. signs [myentity, entrydebit] with a
            // check-and-eliminate type and isCompany "0" give 0 entrydebit, 1 entrydebelimval, 2
            // entrycreelimval.
            config.put(i, Pair.onePair(all.get(i), getColumnNameByColumnSign(all.get(i), dimMap)));
        }
        return config;
    }

    /** Writes the column names into the two header rows (merged per column); returns the column of each sign. */
    public static Map<String, Integer> buildTableHead(long modelId, Sheet sheet, Map<Integer, Pair<String, String>> config,
            SpreadEasyInvoker invoker) {
        Map<String, Integer> signIndex = new LinkedHashMap<>(config.size());
        config.forEach((col, pair) -> {
            // The text goes both to the server sheet and, through the invoker, to the client.
            sheet.getCell(0, col).setValue(pair.p2);
            invoker.updataValue(0, col, pair.p2);
            // Each header cell spans two rows and one column, so the header takes rows 0 and 1.
            invoker.setSpan(0, col, 2, 1);
            // A repeated sign keeps the column of its last occurrence.
            signIndex.put(pair.p1, col);
        });
        return signIndex;
    }

    /** Opens the elimination entry an adjustment was made from a check record, read-only. */
    public static void openAdjustPage(long modelId, Long adjustId, AbstractFormPlugin plugin) {
        AdjustModel adjust = new AdjustModel();
        // The stored adjustment is loaded into an AdjustModel, which is serialized into the
        // adjust_model parameter of the opened page.
        adjust.loadDynaObj2Model(BusinessDataServiceHelper.loadSingle(adjustId, "bcm_rptadjust"));
        FormShowParameter param = new FormShowParameter();
        param.setFormId(AdjustTypeEnum.ELIM.getFormId());
        param.setStatus(OperationStatus.VIEW);
        // Opens in a new main tab; when it closes, the plug-in receives the callback key
        // bcm_rptadjustdraft_entry.
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCustomParam("KEY_MODEL_ID", String.valueOf(modelId));
        param.setCustomParam("opentype", AdjustTypeEnum.ELIM.getValue());
        param.setCustomParam("maxgroup", AdjustModelUtil.getMaxGroupIndex(adjustId));
        param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(adjust));
        param.setCloseCallBack(new CloseCallBack(plugin, "bcm_rptadjustdraft_entry"));
        plugin.getView().showForm(param);
    }

    /** Opens the smart notice page for the chosen check records. */
    public static void openCheckSmartNoticePage(long modelId, List<Long> ids, IFormView view, AbstractFormPlugin plugin) {
        // With no record chosen only a tip is shown and no page opens.
        if (ids == null || ids.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请至少选择一条对账记录。", "CheckHelper_13", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId(CheckConstant.FORM_CHECKSMARTNOTICE);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("KEY_MODEL_ID", String.valueOf(modelId));
        // Passes its own copy of the id list.
        param.setCustomParam("checkRecordIds", new ArrayList<>(ids));
        param.setCloseCallBack(new CloseCallBack(plugin, CheckConstant.FORM_CHECKSMARTNOTICE));
        view.showForm(param);
    }

    /** Shows the outcome of a finished check job: its error or the check's own (executeCheckRes), else the skipped organisations. */
    public static void handleCheckResult(IFormView view, TaskInfo taskInfo) {
        // Missing job data becomes an empty object, and getBooleanValue reads a missing success
        // flag as false, so the job counts as failed.
        JSONObject result = taskInfo.getData() == null ? new JSONObject() : JSON.parseObject(taskInfo.getData());
        if (!result.getBooleanValue("success")) {
            view.showErrorNotification(result.getString("message"));
            return;
        }
        String res = result.getString("executeCheckRes");
        Map<String, Object> checkRes = res == null ? new HashMap<>(0) : ObjectSerialUtil.deSerializedBytes(res);
        // An error from the check itself is shown alone; permission text and skipped organisations
        // are then not reported.
        if (checkRes.get("errorInfo") != null) {
            view.showErrorNotification((String) checkRes.get("errorInfo"));
            return;
        }
        StringBuilder sb = new StringBuilder(16);
        String permInfo = result.getString("permInfo");
        // Permission text and unopened organisations are joined into one message, each on its own
        // line; when neither exists the plain completion tip is shown.
        if (permInfo != null && !permInfo.isEmpty()) {
            sb.append(permInfo).append('\n');
        }
        String unOpen = result.getString("unOpenPeriodOrg");
        // The organisation list arrives serialized and is restored with ObjectSerialUtil.
        List<String> orgs = unOpen == null ? null : ObjectSerialUtil.deSerializedBytes(unOpen);
        if (orgs != null && !orgs.isEmpty()) {
            sb.append(String.format(ResManager.loadKDString("如下组织没有开启数据期间,已跳过执行对账： %s", "CheckMainPagePlugin_10",
                    "fi-bcm-formplugin", new Object[0]), String.join(",", orgs))).append('\n');
        }
        if (sb.length() > 0) {
            view.showMessage(sb.toString());
        } else {
            view.showTipNotification(ResManager.loadKDString("对账完成。", "CheckHelper_14", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /** Whether the data period of every record's organisation is open; else tells which are not. */
    public static boolean isStatusAllOpen(Collection<?> ids, AbstractFormPlugin plugin, long modelId) {
        Set<String> closed = new LinkedHashSet<>(8);
        for (DynamicObject rec : QueryServiceHelper.query(CheckConstant.FORM_CHECKRECORD, "id,entity.number,scene,year,period",
                new QFilter("id", "in", ids).toArray())) {
            String org = rec.getString("entity.number");
            // Tests the data status of each record's organisation for that record's own scenario,
            // year and period.
            if (!PeriodSettingHelper.checkPeriodStatus(modelId, org, rec.getLong("scene"), rec.getLong("year"), rec.getLong("period"), "datastatus")) {
                // The set keeps each organisation once in first-seen order, so one tip lists them
                // all.
                closed.add(org);
            }
        }
        if (!closed.isEmpty()) {
            plugin.getView().showTipNotification(String.format(ResManager.loadKDString("如下组织没有开启数据期间：%s", "CheckHelper_15",
                    "fi-bcm-formplugin", new Object[0]), String.join(",", closed)));
        }
        return closed.isEmpty();
    }

    /**
     * Writes the check records to a workbook and lets the client download it. Organisations are
     * shown by number, name or both as the page shows them; the adjustment number only for
     * check-and-eliminate records.
     */
    public void exportBillList(IClientViewProxy proxy, DynamicObjectCollection records, String showStyle, String createType) {
        List<String> fields = new ArrayList<>(java.util.Arrays.asList("checktmpl", "entity", "myentity", "oppositeentity", "myecmoney",
                "mycvtpath", "mycvtmoney", "opecmoney", "opcvtpath", "opcvtmoney", "cvtdifmoney", "adjustnumber", "diffmode", "status",
                "isautoelim", "modifier.name", "modifytime"));
        // The adjustment number column belongs only to check-and-eliminate records.
        if (!CheckCreateTypeEnum.CHECKADJUST_CREATE.value.equals(createType)) {
            fields.remove("adjustnumber");
        }
        try (SXSSFWorkbook wb = new SXSSFWorkbook(500)) {
            org.apache.poi.ss.usermodel.Sheet sheet = wb.createSheet(ResManager.loadKDString("对账记录", "CheckMainPagePlugin_43", "fi-bcm-formplugin", new Object[0]));
            Row head = sheet.createRow(0);
            for (int c = 0; c < fields.size(); c++) {
                // The header row shows the field keys as they are.
                head.createCell(c).setCellValue(fields.get(c));
            }
            for (int r = 0; r < records.size(); r++) {
                DynamicObject rec = records.get(r);
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < fields.size(); c++) {
                    String f = fields.get(c);
                    Object v;
                    // A field without a dot whose record also carries a matching .name property is
                    // written by number or name when showStyle is "number" or "name", and by both
                    // otherwise, e.g. "E01 Org". Dotted fields such as modifier.name are read as
                    // they are.
                    if (f.indexOf('.') < 0 && rec.containsProperty(f + ".name")) {
                        String number = rec.getString(f + ".number");
                        String name = rec.getString(f + ".name");
                        v = "number".equals(showStyle) ? number : "name".equals(showStyle) ? name : number + " " + name;
                    } else {
                        v = rec.get(f);
                    }
                    // Amounts are written as doubles without rounding; null values leave their
                    // cells empty.
                    if (v instanceof BigDecimal) {
                        row.createCell(c).setCellValue(((BigDecimal) v).doubleValue());
                    } else if (v != null) {
                        row.createCell(c).setCellValue(v.toString());
                    }
                }
            }
            // The client receives the file address through a download action.
            proxy.addAction("download", ExportUtil.writeFile(wb, ResManager.loadKDString("对账记录", "CheckMainPagePlugin_43",
                    "fi-bcm-formplugin", new Object[0]) + ".xlsx"));
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Un-confirms the records organisation by organisation; returns the ids of the records that failed. */
    public static List<String> groupAndUnAuditRecords(AbstractFormPlugin plugin, DynamicObjectCollection records, CheckParam checkParam) {
        Map<String, List<Long>> byOrg = new LinkedHashMap<>(8);
        // Records are grouped by organisation number in first-seen order.
        records.forEach(r -> byOrg.computeIfAbsent(r.getString("entity.number"), k -> new ArrayList<>()).add(r.getLong("id")));
        String opName = ResManager.loadKDString("反确认", "CheckHelper_16", "fi-bcm-formplugin", new Object[0]);
        List<String> errIds = new ArrayList<>(8);
        byOrg.forEach((org, ids) -> {
            // Each organisation is un-confirmed separately, so a failure of one does not stop the
            // others.
            try {
                CheckUtil.unAuditBatch(ids, opName, org, checkParam);
            } catch (RuntimeException e) {
                // Every id of the failed organisation is returned, and an error notification is
                // shown for each failure.
                ids.forEach(id -> errIds.add(String.valueOf(id)));
                plugin.getView().showErrorNotification(e.getMessage());
            }
        });
        return errIds;
    }
}
