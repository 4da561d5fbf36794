/*
 * Serves the add-in's adjustment requests on the bcm_rptadjust header entity and its
 * bcm_rptadjustdata entries. Each public method reads its arguments from param, queries or changes
 * those entities, and maps rows to the add-in's dto models. Entries point to their header through
 * the adjust field, so deletes and rewrites always remove entries by that field. Deletion and
 * upsert act only on headers whose status is in EDITABLE.
 */
package kd.fi.bcm.formplugin.excel.action;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.excel.AbstractExcelAction;
import kd.fi.bcm.formplugin.excel.dto.DimMember;
import kd.fi.bcm.formplugin.excel.dto.ExcelApiOutput;
import kd.fi.bcm.formplugin.excel.dto.TemplateCatalog;
import kd.fi.bcm.formplugin.excel.dto.adjust.AdjustBussinessTypeModel;
import kd.fi.bcm.formplugin.excel.dto.adjust.AdjustDataModel;
import kd.fi.bcm.formplugin.excel.dto.adjust.AdjustLogModel;
import kd.fi.bcm.formplugin.excel.dto.adjust.AdjustOffsetModel;

/**
 * 调整抵销Action类
 */
public class ExcelAdjustOffsetAction extends AbstractExcelAction {
    /**
     * Header columns that every header query reads and toModel maps; the dotted names read the id,
     * name and number of the referenced org and catalog.
     */
    private static final String ADJUST = "bcm_rptadjust";
    private static final String ADJUST_DATA = "bcm_rptadjustdata";
    private static final String HEAD_FIELDS = "id,number,name,description,status,balancetype,bussnesstype,journaltype,entrysource,sourcetype,"
            + "linkcreatetype,belongorg.id,belongorg.name,templatecatalog.id,templatecatalog.name,templatecatalog.number";
    /** Dimension numbers of the entry fields of the same name in lower case. */
    private static final List<String> SYS_DIMS = Arrays.asList("Entity", "Account", "Year", "Period", "Scenario", "Process", "Currency",
            "AuditTrail", "ChangeType", "InternalCompany", "MultiGAAP", "DataSort", "MyCompany");
    /**
     * The TEMPSAVE, SAVE and BACK statuses; only adjustments in one of these may be deleted or
     * overwritten here.
     */
    private static final List<String> EDITABLE = Arrays.asList(RptAdjustStatusEnum.TEMPSAVE.status(), RptAdjustStatusEnum.SAVE.status(),
            RptAdjustStatusEnum.BACK.status());

    public ExcelAdjustOffsetAction(Map<String, Object> param) {
        super(param);
    }

    /**
     * Runs only the header list; the other request methods here are reached by calling them by
     * name.
     */
    @Override
    public Object execute() {
        return getRptAdjustOffsetList();
    }

    /**
     * Adjustment headers of the sent scenario, year and period, of "entityId" and
     * "templateCatalogId" when sent.
     */
    public List<AdjustOffsetModel> getRptAdjustOffsetList() {
        // Model, scenario, year and period are always filtered. Entity and catalog are filtered
        // only when sent, so leaving them out lists headers of every entity and catalog.
        QFBuilder qf = new QFBuilder("model", "=", getModelId());
        qf.add("scenario", "=", LongUtil.toLong(param.get("scenarioId")));
        qf.add("year", "=", LongUtil.toLong(param.get("yearId")));
        qf.add("period", "=", LongUtil.toLong(param.get("periodId")));
        if (param.get("entityId") != null) {
            qf.add("entity", "=", LongUtil.toLong(param.get("entityId")));
        }
        if (param.get("templateCatalogId") != null) {
            qf.add("templatecatalog", "=", LongUtil.toLong(param.get("templateCatalogId")));
        }
        List<AdjustOffsetModel> list = new ArrayList<>(16);
        // Sorted by number, so headers come back in code order.
        for (DynamicObject row : QueryServiceHelper.query(ADJUST, HEAD_FIELDS, qf.toArray(), "number")) {
            list.add(toModel(row));
        }
        return list;
    }

    /**
     * The template catalogs of the model as a tree.
     */
    public List<TemplateCatalog> getRptAdjustCatalog() {
        // Rows come parents first (level, then dseq), and the LinkedHashMap keeps that order, so
        // siblings join their parent's list in dseq order.
        DynamicObjectCollection rows = QueryServiceHelper.query("bcm_templatecatalog", "id,number,name,longnumber,dseq,parent",
                new QFBuilder("model", "=", getModelId()).toArray(), "level,dseq");
        Map<Long, TemplateCatalog> catalogs = new LinkedHashMap<>(rows.size());
        for (DynamicObject row : rows) {
            TemplateCatalog catalog = new TemplateCatalog();
            catalog.setId(row.getLong("id"));
            catalog.setNumber(row.getString("number"));
            catalog.setName(row.getString("name"));
            catalog.setLongNumber(row.getString("longnumber"));
            catalog.setDesq(row.getInt("dseq"));
            catalog.setParentId(row.getLong("parent"));
            catalog.setChilderns(new ArrayList<>(4));
            catalogs.put(catalog.getId(), catalog);
        }
        List<TemplateCatalog> roots = new ArrayList<>(4);
        for (TemplateCatalog catalog : catalogs.values()) {
            // A catalog whose parent is not among this model's rows becomes a root. A parent id of
            // 0 gives a root, while parent 42 found in the map puts the catalog under 42.
            TemplateCatalog parent = catalogs.get(catalog.getParentId());
            if (parent == null) {
                roots.add(catalog);
            } else {
                parent.getChilderns().add(catalog);
            }
        }
        return roots;
    }

    /**
     * The change records of the adjustment sent as "id".
     */
    public ExcelApiOutput getAdjustLogInfo() {
        // The single id is wrapped in a list so it can share getLogs; an unknown id yields no logs
        // and a failure output with a localized message.
        List<AdjustLogModel> logs = getLogs(Arrays.asList(param.get("id")));
        if (logs.isEmpty()) {
            return new ExcelApiOutput(false, ResManager.loadKDString("调整分录不存在。", "ExcelAdjustOffsetAction_0", "fi-bcm-formplugin", new Object[0]));
        }
        return new ExcelApiOutput(logs);
    }

    /**
     * The change records of the adjustments sent as "ids".
     */
    public List<AdjustLogModel> getAdjustLogList() {
        return getLogs((List<?>) param.get("ids"));
    }

    /**
     * Deletes the adjustments sent as "ids" with their entries; only those still being edited.
     */
    public ExcelApiOutput deleteRptAdjustOffsets() {
        List<Object> ids = new ArrayList<>(16);
        List<String> refused = new ArrayList<>(4);
        // Rows are split by status: editable ones are collected for deletion, and the others only
        // report their number.
        for (DynamicObject row : QueryServiceHelper.query(ADJUST, "id,number,status", new QFBuilder("id", "in", param.get("ids")).toArray())) {
            if (EDITABLE.contains(row.getString("status"))) {
                ids.add(row.getLong("id"));
            } else {
                refused.add(row.getString("number"));
            }
        }
        if (!ids.isEmpty()) {
            // Entries are deleted before their headers, both by the same id list.
            DeleteServiceHelper.delete(ADJUST_DATA, new QFBuilder("adjust", "in", ids).toArray());
            DeleteServiceHelper.delete(ADJUST, new QFBuilder("id", "in", ids).toArray());
        }
        // A partial success is still reported as a failure whose message lists the refused numbers
        // joined by commas, such as A01,A03, even though the other headers were deleted.
        return refused.isEmpty() ? new ExcelApiOutput(true) : new ExcelApiOutput(false, String.join(",", refused));
    }

    /**
     * The adjustments sent as "ids" with their common and spread dimensions and entries.
     */
    public List<AdjustOffsetModel> getRptAdjustOffsetDetails() {
        long modelId = getModelId();
        String modelNumber = MemberReader.findModelNumberById(modelId);
        // Keys are custom dimension numbers and values are the entry fields that store them; both
        // maps below rely on this.
        Map<String, String> customDims = DimensionServiceHelper.getUserDefineDimensionNameAndMapByModel(modelId, false);
        List<String> fields = new ArrayList<>(SYS_DIMS.size() + customDims.size() + 1);
        // System dimensions are stored in lower-case fields, so AuditTrail becomes audittrail.
        // Locale.ENGLISH keeps the lower-casing independent of the server locale.
        SYS_DIMS.forEach(d -> fields.add(d.toLowerCase(Locale.ENGLISH)));
        fields.addAll(customDims.values());
        fields.add("merge");
        StringBuilder select = new StringBuilder("id,adjust,groupnum,dseq,description,entrysource,debit,credit");
        // For each field the select reads id, number and name of the referenced member, as in
        // ",entity.id,entity.number,entity.name"; member() reads them back by the same prefix.
        fields.forEach(f -> select.append(',').append(f).append(".id,").append(f).append(".number,").append(f).append(".name"));
        List<AdjustOffsetModel> list = new ArrayList<>(16);
        // Each header found needs three more queries (common dimensions, spread dimensions,
        // entries), so cost grows with the number of ids.
        for (DynamicObject head : QueryServiceHelper.query(ADJUST, HEAD_FIELDS, new QFBuilder("id", "in", param.get("ids")).toArray(), "number")) {
            AdjustOffsetModel model = toModel(head);
            QFBuilder idFilter = new QFBuilder("id", "=", model.getId());
            Map<String, DimMember> commonDims = new HashMap<>(8);
            // Reads the header's common-dimension entries; rows without a dimension number are
            // skipped.
            for (DynamicObject com : QueryServiceHelper.query(ADJUST, "commembentry.comdimension.number as dim,"
                    + "commembentry.comdimension.membermodel as membermodel,commembentry.commembid as memb", idFilter.toArray())) {
                if (com.getString("dim") != null) {
                    IDNumberTreeNode node = MemberReader.findMemberById(modelNumber, com.getString("membermodel"), com.getLong("memb"));
                    commonDims.put(com.getString("dim"), member(node.getId(), node.getNumber(), node.getName()));
                }
            }
            model.setCommonDims(commonDims);
            List<String> spreadDims = new ArrayList<>(8);
            for (DynamicObject spread : QueryServiceHelper.query(ADJUST, "spreadmembentry.spreaddimension.number as dim", idFilter.toArray())) {
                if (spread.getString("dim") != null) {
                    spreadDims.add(spread.getString("dim"));
                }
            }
            model.setSpreadDims(spreadDims);
            List<AdjustDataModel> entrys = new ArrayList<>(16);
            // Entries are ordered by dseq, the sequence that upsert writes from 1 upward.
            for (DynamicObject row : QueryServiceHelper.query(ADJUST_DATA, select.toString(), new QFBuilder("adjust", "=", model.getId()).toArray(), "dseq")) {
                AdjustDataModel data = new AdjustDataModel();
                data.setId(row.getLong("id"));
                data.setAdjustId(row.getLong("adjust"));
                data.setGroup(row.getString("groupnum"));
                data.setSeq(row.getString("dseq"));
                data.setDescription(row.getString("description"));
                // toInt parses the text of whatever type is stored; null or empty becomes 0.
                data.setEntrySource(toInt(row.get("entrysource")));
                data.setDebit(row.getBigDecimal("debit"));
                data.setCredit(row.getBigDecimal("credit"));
                // member() gives null for an unset reference (id 0), so absent dimensions stay
                // null in the dto.
                data.setMergeEntity(member(row, "merge"));
                data.setEntity(member(row, "entity"));
                data.setAccount(member(row, "account"));
                data.setYear(member(row, "year"));
                data.setPeriod(member(row, "period"));
                data.setScenario(member(row, "scenario"));
                data.setProcess(member(row, "process"));
                data.setCurrency(member(row, "currency"));
                data.setAudittrail(member(row, "audittrail"));
                data.setChangetype(member(row, "changetype"));
                data.setInternalcompany(member(row, "internalcompany"));
                data.setMultigaap(member(row, "multigaap"));
                data.setDatasort(member(row, "datasort"));
                data.setMycompany(member(row, "mycompany"));
                Map<String, DimMember> custom = new HashMap<>(customDims.size());
                // Custom members are keyed by dimension number and read from the field mapped to
                // that number.
                customDims.forEach((dim, field) -> custom.put(dim, member(row, field)));
                data.setCustomDims(custom);
                entrys.add(data);
            }
            model.setEntrys(entrys);
            list.add(model);
        }
        return list;
    }

    /**
     * Saves the adjustments sent as "adjustOffsets" (AdjustOffsetModel) with their entries, new
     * ones when they have no id; submitted when "isSubmit" is true. Each gets its own result.
     */
    public List<ExcelApiOutput> upsertRptAdjustOffset() {
        long modelId = getModelId();
        Map<String, String> customDims = DimensionServiceHelper.getUserDefineDimensionNameAndMapByModel(modelId, false);
        // Only a Boolean true submits; the string "true" or a missing flag just saves.
        String status = Boolean.TRUE.equals(param.get("isSubmit")) ? RptAdjustStatusEnum.COMMIT.status() : RptAdjustStatusEnum.SAVE.status();
        // Round-tripping through JSON text turns whatever structure param holds into typed
        // AdjustOffsetModel objects.
        List<AdjustOffsetModel> models = JSON.parseObject(JSON.toJSONString(param.get("adjustOffsets")), new TypeReference<List<AdjustOffsetModel>>() {});
        List<ExcelApiOutput> results = new ArrayList<>(models.size());
        for (AdjustOffsetModel model : models) {
            // Each adjustment runs in its own transaction, so a failing model rolls back only its
            // own header and entries while the others still save.
            try (TXHandle tx = TX.required()) {
              try {
                // A null or 0 id creates a new header; any other id reloads the stored header so
                // its status can be checked.
                DynamicObject head = model.getId() == null || model.getId() == 0L ? null : BusinessDataServiceHelper.loadSingle(model.getId(), ADJUST);
                if (head == null) {
                    head = BusinessDataServiceHelper.newDynamicObject(ADJUST);
                    // The id is set before saving, so head.getLong("id") is known below for
                    // linking the entries.
                    head.set("id", GlobalIdUtil.genGlobalLongId());
                    head.set("model", modelId);
                    head.set("creator", RequestContext.get().getCurrUserId());
                    head.set("createtime", new Date());
                    // Journal type, link create type and entry source are set only on creation; an
                    // update keeps the stored values.
                    head.set("journaltype", model.getJournalType());
                    head.set("linkcreatetype", model.getLinkCreateType());
                    // The header stores entrysource as text, while the entries receive the int as
                    // is.
                    head.set("entrysource", String.valueOf(model.getEntrySource()));
                } else if (!EDITABLE.contains(head.getString("status"))) {
                    results.add(new ExcelApiOutput(false, ResManager.loadKDString("非暂存或者保存状态，不允许修改", "ExcelSerivce_1", "fi-bcm-formplugin", new Object[0])));
                    // continue leaves the try-with-resources and closes the transaction with
                    // nothing written, and this model's result is a failure.
                    continue;
                }
                head.set("number", model.getCode());
                head.set("name", model.getName());
                head.set("description", model.getDescription());
                head.set("balancetype", model.getBalanceCtrl());
                head.set("bussnesstype", model.getBussnessType());
                // Org and catalog are overwritten only when sent; a null keeps the stored
                // reference.
                if (model.getBelongOrgId() != null) {
                    head.set("belongorg", model.getBelongOrgId());
                }
                if (model.getClassificationId() != null) {
                    head.set("templatecatalog", model.getClassificationId());
                }
                head.set("modifier", RequestContext.get().getCurrUserId());
                head.set("modifytime", new Date());
                // The status is set on existing headers too, so saving a BACK header moves it to
                // SAVE or COMMIT.
                head.set("status", status);
                // Only these six common dimensions are copied onto the header; the other common
                // dimensions act only as entry defaults below.
                for (String dim : Arrays.asList("Entity", "Year", "Period", "Scenario", "Process", "AuditTrail")) {
                    DimMember member = model.getCommonDims() == null ? null : model.getCommonDims().get(dim);
                    if (member != null) {
                        head.set(dim.toLowerCase(Locale.ENGLISH), member.getId());
                    }
                }
                SaveServiceHelper.save(new DynamicObject[]{head});
                long adjustId = head.getLong("id");
                // Existing entries are deleted and rewritten in full, so entry ids change on every
                // save and entries left out of the model are dropped.
                DeleteServiceHelper.delete(ADJUST_DATA, new QFBuilder("adjust", "=", adjustId).toArray());
                List<DynamicObject> rows = new ArrayList<>(16);
                // seq numbers the saved entries from 1 in list order, whatever seq the add-in
                // sent.
                int seq = 1;
                for (AdjustDataModel data : model.getEntrys() == null ? new ArrayList<AdjustDataModel>() : model.getEntrys()) {
                    DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ADJUST_DATA);
                    row.set("adjust", adjustId);
                    row.set("model", modelId);
                    for (String dim : SYS_DIMS) {
                        // An entry's own member overrides the common member of the same dimension;
                        // when neither exists the field stays unset.
                        setMember(row, dim.toLowerCase(Locale.ENGLISH), data.getMemberValue(dim), model.getCommonDims() == null ? null : model.getCommonDims().get(dim));
                    }
                    // Custom dimensions fall back to common members only when the entry has a
                    // custom map; without one, the custom fields stay unset.
                    if (data.getCustomDims() != null) {
                        customDims.forEach((dim, field) -> setMember(row, field, data.getCustomDims().get(dim), model.getCommonDims() == null ? null : model.getCommonDims().get(dim)));
                    }
                    // The merge entity has no common fallback.
                    setMember(row, "merge", data.getMergeEntity(), null);
                    BigDecimal debit = data.getDebit() == null ? BigDecimal.ZERO : data.getDebit();
                    BigDecimal credit = data.getCredit() == null ? BigDecimal.ZERO : data.getCredit();
                    row.set("debit", debit);
                    row.set("credit", credit);
                    // summoney is debit minus credit, with a missing amount counted as 0, so debit
                    // 100 and credit 30 give 70.
                    row.set("summoney", debit.subtract(credit));
                    row.set("groupnum", data.getGroup());
                    row.set("dseq", seq++);
                    row.set("description", data.getDescription());
                    row.set("entrysource", data.getEntrySource());
                    rows.add(row);
                }
                if (!rows.isEmpty()) {
                    SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
                }
                // The output carries the header id, so the add-in learns the id given to a new
                // adjustment.
                ExcelApiOutput output = new ExcelApiOutput(true);
                output.setData(adjustId);
                results.add(output);
              } catch (RuntimeException e) {
                // Marking rollback before rethrowing makes the closing handle roll back instead of
                // commit; the outer catch then turns the error into a failure result for this
                // model.
                tx.markRollback();
                throw e;
              }
            } catch (RuntimeException e) {
                // A failure of one model is recorded and the loop goes on, so results hold one
                // entry per model, in the same order.
                results.add(new ExcelApiOutput(false, e.getMessage()));
            }
        }
        return results;
    }

    /**
     * The adjustment business types of the model that are shown.
     */
    public List<AdjustBussinessTypeModel> getBussinessTypeModels() {
        List<AdjustBussinessTypeModel> types = new ArrayList<>(16);
        // The map's keys become values and its entries' values become names, in the map's own
        // iteration order.
        AdjustBusinessTypeUtil.getBizType(getModelId(), true).forEach((value, name) -> {
            AdjustBussinessTypeModel type = new AdjustBussinessTypeModel();
            type.setValue(value);
            type.setName(name);
            types.add(type);
        });
        return types;
    }

    /**
     * Sets the adjustments sent as "ids" to the status sent as "status" (a RptAdjustStatusEnum
     * code), stamping the modifier.
     */
    public ExcelApiOutput updateAdjustStatus() {
        // Only the fields being changed are loaded, and ids that match no header are ignored.
        DynamicObject[] heads = BusinessDataServiceHelper.load(ADJUST, "id,status,modifier,modifytime", new QFBuilder("id", "in", param.get("ids")).toArray());
        for (DynamicObject head : heads) {
            // String.valueOf stores the sent status as text, so 2 becomes "2".
            head.set("status", String.valueOf(param.get("status")));
            head.set("modifier", RequestContext.get().getCurrUserId());
            head.set("modifytime", new Date());
        }
        if (heads.length > 0) {
            SaveServiceHelper.save(heads);
        }
        // Success is reported even when no id matched.
        return new ExcelApiOutput(true);
    }

    /**
     * Builds at most two records per header: creation always, and modification only when a modify
     * time exists. Headers are ordered by number.
     */
    private List<AdjustLogModel> getLogs(List<?> ids) {
        List<AdjustLogModel> logs = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query(ADJUST, "id,number,status,creator.name,createtime,modifier.name,modifytime",
                new QFBuilder("id", "in", ids).toArray(), "number")) {
            logs.add(log(row, "creator.name", "createtime"));
            if (row.getDate("modifytime") != null) {
                logs.add(log(row, "modifier.name", "modifytime"));
            }
        }
        return logs;
    }

    /**
     * user and time name the columns to read, so the same row yields either the creation record or
     * the modification record.
     */
    private static AdjustLogModel log(DynamicObject row, String user, String time) {
        AdjustLogModel log = new AdjustLogModel();
        log.setAdjustId(row.getLong("id"));
        log.setCode(row.getString("number"));
        log.setStatus(row.getString("status"));
        log.setOperator(row.getString(user));
        log.setOperateTime(row.getDate(time));
        return log;
    }

    /**
     * Status, balance type and the other codes go through toInt, so unset ones become 0; the
     * catalog number is sent as the template code.
     */
    private static AdjustOffsetModel toModel(DynamicObject row) {
        AdjustOffsetModel model = new AdjustOffsetModel();
        model.setId(row.getLong("id"));
        model.setCode(row.getString("number"));
        model.setName(row.getString("name"));
        model.setDescription(row.getString("description"));
        model.setStatus(toInt(row.get("status")));
        model.setBalanceCtrl(toInt(row.get("balancetype")));
        model.setBussnessType(row.getString("bussnesstype"));
        model.setJournalType(toInt(row.get("journaltype")));
        model.setEntrySource(toInt(row.get("entrysource")));
        model.setSourceType(toInt(row.get("sourcetype")));
        model.setLinkCreateType(toInt(row.get("linkcreatetype")));
        model.setBelongOrgId(row.getLong("belongorg.id"));
        model.setBelongOrg(row.getString("belongorg.name"));
        model.setClassificationId(row.getLong("templatecatalog.id"));
        model.setClassificationName(row.getString("templatecatalog.name"));
        model.setTemplateCode(row.getString("templatecatalog.number"));
        return model;
    }

    /**
     * An id of 0 means no member is set and gives null.
     */
    private static DimMember member(DynamicObject row, String field) {
        return row.getLong(field + ".id") == 0L ? null : member(row.getLong(field + ".id"), row.getString(field + ".number"), row.getString(field + ".name"));
    }

    private static DimMember member(long id, String number, String name) {
        DimMember member = new DimMember();
        member.setId(id);
        member.setNumber(number);
        member.setName(name);
        return member;
    }

    /** Sets the entry's member, falling back to the adjustment's common member. */
    private static void setMember(DynamicObject row, String field, DimMember member, DimMember common) {
        DimMember value = member != null ? member : common;
        if (value != null) {
            row.set(field, value.getId());
        }
    }

    /**
     * Parses the text form of any value, so "3" and Integer 3 both give 3, and null or "" gives 0.
     * Other text throws NumberFormatException.
     */
    private static int toInt(Object value) {
        return value == null || value.toString().isEmpty() ? 0 : Integer.parseInt(value.toString());
    }
}
