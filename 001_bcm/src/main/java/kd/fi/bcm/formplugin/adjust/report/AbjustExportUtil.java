/*
 * Exports adjustment and elimination bills of a model to an xlsx workbook laid out by an import
 * template, and separately exports the model's profit-and-loss carry settings. Export by filter
 * resolves bill ids and templates, and export by ids calls batchExport once per template with a
 * callback that refills the InputType choice list. batchExport writes the header, then reads bills
 * in batches through queryCovertAdjusts, which turns each bill into JSON and adds its permission
 * class, process member and entry rows. Amounts on rows the user may not see are left empty.
 * Member lookups and no-permission id sets are cached in ThreadCache for the current thread.
 */
package kd.fi.bcm.formplugin.adjust.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriter;
import kd.bos.web.actions.export.ExportWriterFormat;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.LossCarryScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * desc: 调整抵销分录导出
 *
 */
public class AbjustExportUtil {
    /**
     * Maps each export column key to a bcm_rptadjustdata field. The values also make up part of
     * the select list in queryCovertAdjusts, so each value must be a real field of that entity.
     */
    private static final Map<String, String> masScheduleMapping = new HashMap<>(); // 明细数据映射
    /**
     * Maps each export column key to a dimension number; every entry row turns the stored member
     * id into a {name, number, id} object for that column.
     */
    private static final Map<String, String> masScheduleDIMMapping = new HashMap<>(); // 明细数据维度映射

    static {
        // 表体字段固定
        masScheduleMapping.put("groupnum", "groupnum");
        masScheduleMapping.put("olaporg", "olaporg");
        masScheduleMapping.put("dseq_imp", "dseq");
        masScheduleMapping.put("sumary_imp", "description");
        masScheduleMapping.put("isdefaultcurrency", "isdefaultcurrency");
        masScheduleMapping.put("cvtbeforedebit", "cvtbeforedebit");
        masScheduleMapping.put("cvtbeforecredit", "cvtbeforecredit");
        masScheduleMapping.put("rate_imp", "rate");
        masScheduleMapping.put("debit_imp", "debit");
        masScheduleMapping.put("credit_imp", "credit");
        masScheduleMapping.put("summoney", "summoney");
        masScheduleMapping.put("cvtbeforesummoney", "cvtbeforesummoney");

        // 表体维度动态
        masScheduleDIMMapping.put("org_imp", "entity");
        masScheduleDIMMapping.put("account_imp", "account");
        masScheduleDIMMapping.put("changetype_imp", "changetype");
        masScheduleDIMMapping.put("mycompany_imp", "mycompany");
        masScheduleDIMMapping.put("icorg_imp", "internalcompany");
        masScheduleDIMMapping.put("process_imp1", "process");
        masScheduleDIMMapping.put("audittrail_imp1", "audittrail");

        // audittrail_imp and audittrail_imp1 both read audittrail; distinct() in the select list
        // builder keeps the field from repeating, yet both columns are filled.
        masScheduleDIMMapping.put("audittrail_imp", "audittrail");
        masScheduleDIMMapping.put("dim1_imp", "dim1");
        masScheduleDIMMapping.put("dim2_imp", "dim2");
        masScheduleDIMMapping.put("dim3_imp", "dim3");
        masScheduleDIMMapping.put("dim4_imp", "dim4");
        masScheduleDIMMapping.put("dim5_imp", "dim5");
        masScheduleDIMMapping.put("dim6_imp", "dim6");
        masScheduleDIMMapping.put("multigaap_imp", "multigaap");
        masScheduleDIMMapping.put("currency_imp", "currency");

    }

    /**
     * A null filter becomes an empty builder, so every bcm_rptadjust key is selected. The ids are
     * exported with every template found, but only the file of the first template is returned.
     */
    public static String export(final long modelId, final String routeAppId, QFBuilder filterParam, final boolean needDetail, final boolean needLink) throws IOException {
        if (filterParam == null) {
            filterParam = new QFBuilder();
        }
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("AbjustExportUtil.export", "bcm_rptadjust", filterParam.toArray(), "", -1);
        final QFilter[] filters = {new QFilter("number", "=", "bcm_rptadjust_IMPT_ZSJ"), new QFilter("bizobject.number", "=", "bcm_rptadjust")};

        final List<Object> templates = QueryServiceHelper.queryPrimaryKeys("AbjustExportUtil.export", "bos_importtemplate", filters, "", -1);
        // Without the fixed template no header layout exists, so the export stops here.
        if (templates.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("模板不能为空", "AbjustExportUtil_0", "fi-bcm-formplugin"));
        }
        return export(modelId, routeAppId, pkIds, templates.toArray(), needDetail, needLink).get(templates.get(0));
    }

    /**
     * @param modelId
     * @param routeAppId
     * @param pkids
     * @param needDetail 是否导出分录
     * @param needLink   是否导出联动分录
     * @param templateids
     */
    public static Map<Object, String> export(final long modelId, final String routeAppId, final List<Object> pkids, final Object[] templateids, final boolean needDetail, final boolean needLink) throws IOException {
        // Builds one file per template, keyed by template id; a repeated id in the array
        // overwrites the earlier file name.
        Map<Object, String> result = new HashMap<>(16);
        for (Object templateid : templateids) {
            result.put(templateid, batchExport(modelId, pkids, needDetail, needLink, templateid, routeAppId, "bcm_rptadjust", ResManager.loadKDString("调整抵销分录导出数据.xlsx", "AbjustExportUtil_1", "fi-bcm-formplugin"), (format) -> {
                // 动态修改InputType列下的值
                if (format != null && format.properties.containsKey("bussnesstype")) {
                    ((Map) format.properties.get("bussnesstype")).compute("InputType", (BiFunction<String, Object, Object>) (k, v) -> {
                        // Acts only when the format holds a bussnesstype map whose InputType value
                        // is a JSONArray. The old options are cleared and each business type of
                        // the model is added as its first value, " # ", then its second value.
                        if (v instanceof JSONArray) {
                            ((JSONArray) v).clear();
                            List<Pair<LocaleString, String>> bussinessType = AdjustModelUtil.getBussinessType(modelId, Boolean.FALSE);
                            bussinessType.forEach((b) -> {
                                ((JSONArray) v).add(b.p1 + " # " + b.p2);
                            });
                        }
                        // Returning v keeps the InputType entry; returning null from compute would
                        // remove it from the map.
                        return v;
                    });
                }
            }));
        }
        return result;
    }

    /**
     * Streams rows to the workbook so that large exports are not held in memory whole. consumer
     * may change the writer format before the header is written. The file is written even when the
     * format is null, in which case no data rows are added.
     */
    public static String batchExport(final long modelId, final List<Object> pkIds, final boolean needDetail, final boolean needLink, final Object template, final String routeAppId, final String formId,
            final String fileName, final Consumer<ExportWriterFormat> consumer) throws IOException {
        // Keeps up to 50000 rows in memory before older rows are flushed to temporary files, which
        // are compressed.
        SXSSFWorkbook wb = new SXSSFWorkbook(50000);
        wb.setCompressTempFiles(true);
        SXSSFSheet sheet = wb.createSheet("sheet1");
        ExportSheetStyle styles = new ExportSheetStyle(wb);

        DynamicObject[] dys = new DynamicObject[1];
        // One blank bill carrying only the model id is handed to the header writer in place of
        // real data.
        dys[0] = new DynamicObject(MetadataServiceHelper.getDataEntityType("bcm_rptadjust"));
        dys[0].set("model", modelId);
        ExportWriterFormat format = ExportUtil.getExportWriterFormatAndWriteHeadAndClearCTAndAT(wb, sheet, styles, routeAppId, formId, template, formId, dys, consumer);
        if (format != null) {
            // Data writing starts at row index 4; the AtomicInteger lets the batch lambda advance
            // the shared row counter.
            AtomicInteger rowIndex = new AtomicInteger(4);
            try (TraceSpan span = Tracer.create("bcmexport", "export")) {
                // Ids are handled 1000 at a time, so each query's "in" list stays at most 1000
                // long.
                BatchProcessHelper.batchConsume(pkIds, 1000, (ids) -> {
                    Iterator<Object> iterator = queryCovertAdjusts(modelId, ids, needDetail, needLink).iterator();
                    while (iterator.hasNext()) {
                        JSONObject obj = getJSONObject(iterator.next());
                        if (obj != null) {
                            ExportUtil.billFormatConfig(obj);
                            int offset = ExportWriter.writeData(wb, sheet, styles, obj, rowIndex.get(), format, false, fileName, false);
                            // writeData returns how many rows a bill used. A bill with 3 entry
                            // rows advances the counter by 3, and one that reports 0 still
                            // advances it by 1, so the next bill never overwrites it.
                            rowIndex.addAndGet(Math.max(offset, 1));
                        }
                        // Removing each written bill from the batch array lets it be freed before
                        // the rest of the batch is written.
                        iterator.remove();
                    }
                });
            }
        }
        return ExportUtil.writeFile(wb, fileName);

    }

    /**
     * Returns null for null, the same object for a JSONObject, a wrapping JSONObject for a Map,
     * and otherwise the result of fastjson's toJSON cast to JSONObject.
     */
    public static JSONObject getJSONObject(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof JSONObject) {
            return (JSONObject)obj;
        } else {
            if (obj instanceof Map) {
                return new JSONObject((Map) obj);
            }
            return (JSONObject) JSON.toJSON(obj);
        }
    }

    /**
     * des: 查询抵销调整单数据
     *
     * @param modelId
     * @param adjustIds
     * @param needDetail 是否导出明细
     * @param isAdverse  是否联动
     * @return
     */
    private static JSONArray queryCovertAdjusts(long modelId, List<Object> adjustIds, boolean needDetail, boolean isAdverse) {
        // Loads the bills, then serializes them to a JSON string and parses it back, so the code
        // below works on plain JSON objects rather than DynamicObjects.
        JSONArray adjusts = serializeAndParseJson(() -> {
            // These header fields are left out of the select list and so are never exported.
            HashSet<String> noSelets = Sets.newHashSet("spreadjson", "data", "checkstatus", "checkmsg", "checkrecord", "updatecycle", "inputmode", "allshareorg", "extendfrom","template","currencytext","iscontinuous","adjustdata");
            String selectFields = EntityMetadataCache.getDataEntityType("bcm_rptadjust").getAllFields().keySet().stream().filter(e -> !noSelets.contains(e)).collect(Collectors.joining(","));
            return BusinessDataServiceHelper.load("bcm_rptadjust", selectFields, new QFilter[] {new QFilter("id", "in", adjustIds)});
        });

        // With no bills loaded the method returns null and skips every lookup below.
        if (CollectionUtils.isNotEmpty(adjusts)) {

            // Reads the permission class assigned to each bill in this batch, limited to this
            // model.
            QFilter permQFilter = new QFilter("entityname", "=", "bcm_rptadjust");
            permQFilter.and("entityid", "in", adjustIds);
            // 查询权级
            permQFilter.and("model", "=", modelId);
            DynamicObject[] permClassDys = BusinessDataServiceHelper.load("bcm_permclass_entity", "permclass,entityid",
                    permQFilter.toArray());
            // Maps bill id to {id, number} of its permission class; when a bill has several
            // records, the first one is kept.
            Map<Long, JSONObject> adjId2permClassDysMap = Arrays.stream(permClassDys).filter(d -> d.getDynamicObject("permclass") != null).collect(Collectors.toMap(k -> k.getLong("entityid"), v -> {
                DynamicObject permclass = v.getDynamicObject("permclass");
                if (permclass != null) {
                    JSONObject os = new JSONObject();
                    os.put("id", permclass.getLong("id"));
                    os.put("number", permclass.getString("number"));
                    return os;
                }
                // Records without a permission class are filtered out above, so this is not
                // reached.
                return null;
            }, (v1, v2) -> {
                return v1;
            }));

            // 判断是否是模型管理员
            boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(modelId);

            Map<String, Long> fixDim = new HashMap<>();
            Map<String, Long> spreadDim = new HashMap<>();
            // Year, Scenario, Process and Period are checked once per bill header (fixDim); every
            // other dimension is checked per entry row (spreadDim). Both maps are keyed by the
            // dimension's mapped field name.
            for (Dimension dim : new SchemeContext(modelId).getDimensions()) {
                if (DimTypesEnum.YEAR.getNumber().equals(dim.getNumber()) || DimTypesEnum.SCENARIO.getNumber().equals(dim.getNumber()) || DimTypesEnum.PROCESS.getNumber().equals(dim.getNumber()) || DimTypesEnum.PERIOD.getNumber().equals(dim.getNumber())) {
                    fixDim.put(dim.getFieldmapped(), dim.getId());
                } else {
                    spreadDim.put(dim.getFieldmapped(), dim.getId());
                }
            }
            Map<Long, List<DynamicObject>> details = null;
            if (needDetail) {
                // 查询表体数据
                QFilter qf = new QFilter("adjust", "in", adjustIds);

                if (!isAdverse) {
                    // 不导出联动分录时，过滤掉联动分录
                    qf.and("entrysource", "not in", new Object[]{"2", "4", "6"});
                }

                // Rows with entryrowtype 1 or 2 are never exported.
                qf.and("entryrowtype", "not in", new Object[]{"1", "2"});
                // The select list holds every mapped field plus adjust (for grouping), datasort
                // and entrysource, which are read below.
                String selectFieldStr = masScheduleMapping.values().stream().distinct().collect(Collectors.joining(",")).concat(",").concat(masScheduleDIMMapping.values().stream().distinct().collect(Collectors.joining(","))).concat(",adjust,datasort,entrysource");

                // Rows are sorted by showseq, groupnum and dseq, and groupingBy keeps that order
                // inside each bill's list.
                details = QueryServiceHelper.query("bcm_rptadjustdata", selectFieldStr, qf.toArray(), "showseq,groupnum,dseq")
                        .stream()
                        .collect(Collectors.groupingBy((p) -> p.getLong("adjust")));
            }

            for (Object adjusttemp : adjusts) {
                JSONObject adjust = getJSONObject(adjusttemp);
                if (adjust == null) {
                    continue;
                }
                // The header process is exported as a member object looked up by its number;
                // hasMerge marks a relational process, which changes both the entity permission
                // check and the olaporg value.
                adjust.put("process_imp", createJSONObject(modelId, adjust.getString("process"), "Process"));
                boolean hasMerge = OrgRelaProcessMembPool.isRelaProcess(adjust.getString("process"));
                // Bills without a permission class get a null permission.
                adjust.put("permission", adjId2permClassDysMap.get(adjust.getLong("id")));
                // When details were not requested, or a bill has no rows left after filtering,
                // only the header fields are exported.
                if (details == null) {
                    continue;
                }
                List<DynamicObject> detail = details.get(adjust.getLong("id"));
                if (CollectionUtils.isEmpty(detail)) {
                    continue;
                }

                // 判断表头维度是否有数据权限
                boolean hasPerm2Head = true;
                // Under a relational process the header entity is checked first; the fixed
                // dimensions are checked only if that check passes.
                if (!modelManage) {
                    if (hasMerge) {
                        // 关系过程下判断主体是否有权限
                        hasPerm2Head = !validateNoPerm(modelId, adjust.getJSONObject("entity").getLong("id"), "entity", spreadDim.get("entity"));
                    }
                    if (hasPerm2Head) {
                        hasPerm2Head = !fixDim.keySet().stream().anyMatch(dimNum -> validateNoPerm(modelId, adjust.getLong(dimNum + ".id"), dimNum, fixDim.get(dimNum)));
                    }
                }
                // 公共维度含DataSort时，取首条分录的数据分类
				if (adjust.getJSONArray("commembentry").stream().anyMatch(p -> "DataSort"
						.equals(((JSONObject) p).getJSONObject("comdimension").getString("number")))) {
					// The data sort column takes its value from the first entry row alone, so that
					// value stands for the whole bill.
					adjust.put("datasort_imp",
							createJSONObject(modelId, Long.valueOf(detail.get(0).getLong("datasort")), "datasort"));
				}

                // Entry rows are filled in the sorted query order.
                JSONArray entryentity = new JSONArray(detail.size());
                adjust.put("entryentity", entryentity);
                Iterator<DynamicObject> iterator = detail.iterator();
                while (iterator.hasNext()) {
                    DynamicObject det = iterator.next();
                    // 非多币种且无折算前币种时，清空折算前列
                    if (!"1".equals(adjust.getString("multiplecurrency")) && !(adjust.get("cvtbeforecurrency") instanceof JSONObject)) {
                        det.set("cvtbeforesummoney", null);
                        det.set("cvtbeforecredit", null);
                        det.set("cvtbeforedebit", null);
                        det.set("rate", null);
                    }
                    JSONObject dy = new JSONObject();
                    entryentity.add(dy);
                    // 判断分录是否有无权限
                    boolean noPerm = !hasPerm2Head;
                    // Entry-level checks run only when the header passed; if the header failed,
                    // noPerm is already true and amounts are left empty.
                    if (!modelManage && hasPerm2Head) {
                        // 非模型管理员且表头有权限时，校验分录维度权限
                        noPerm = spreadDim.keySet().stream()
                                .filter(e -> !(e.equals("entity") && hasMerge))
                                .anyMatch(dimNum -> validateNoPerm(modelId, det.getLong(dimNum), dimNum, spreadDim.get(dimNum)));
                    }
                    // islink is true when the row's entrysource is in the link list of
                    // EntrySourceEnum.
                    dy.put("islink", EntrySourceEnum.getLinkList().contains(det.getInt("entrysource")));
                    // A final copy is needed because noPerm is reassigned and is then read inside
                    // a lambda.
                    final boolean finalNoPerm = noPerm;
                    // 表体固定字段处理
                    masScheduleMapping.forEach((master, schedule) -> {
                        // Only amount columns are emptied for rows without permission; text and
                        // key columns are still exported.
                        if (finalNoPerm && AdjustmentServiceHelper.isBigicmalCol(schedule)) {
                            // 无权限时，金额置空
                            dy.put(master, null);
                        } else if ("olaporg".equals(schedule) && StringUtils.isEmpty(det.getString(schedule))) {
                            // 原始业务组织组装
                            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(modelId), det.getLong("entity"));
                            // An empty olaporg is filled from the row's entity number. Under a
                            // relational process it is replaced by the value getParentDirectChild
                            // returns for the header entity number and the row entity's long
                            // number.
                            String olaporg = orgNode.getNumber();
                            if (hasMerge) {
                                olaporg = AdjustCheckServiceHelper.getParentDirectChild(adjust.getJSONObject("entity").getString("number"), orgNode.getLongNumber());
                            }
                            dy.put(master, olaporg);
                        } else if ("description".equals(schedule)) {
                            // 摘要字段 需要组装多语言
                            JSONObject jsonObject = new JSONObject();
                            // The summary is exported as a {language: text} object keyed by the
                            // current language.
                            jsonObject.put(Lang.get().toString(), det.get(schedule));
                            dy.put(master, jsonObject);
                        } else {
                            dy.put(master, det.get(schedule));
                        }
                    });
                    // 表体维度处理
                    masScheduleDIMMapping
                            .forEach((fieldKey, dimNum) -> dy.put(fieldKey, createJSONObject(modelId, det.getLong(dimNum), dimNum)));
                    // Removing each handled row from the grouped list frees it before the next
                    // bills are handled.
                    iterator.remove();
                }
            }
        } else {
            adjusts = null;
        }
        return adjusts;
    }

    /**
     * Serializes with the platform's SerializationUtils and parses with fastjson; a supplier
     * result that is not a JSON array makes parseArray fail.
     */
    private static JSONArray serializeAndParseJson(Supplier supplier) {
        String json = SerializationUtils.toJsonString(supplier.get());
        return JSON.parseArray(json);
    }

    /**
     * des:生成维度成员动态对象，携带必要字段
     *
     * @param modelId  模型ID
     * @param memberId 成员ID
     * @param dimNum   维度(父维度)
     * @return DynamicObject
     */
    private static DynamicObject createDimDynamicObject(Long modelId, Long memberId, String dimNum) {
        // An id of 0 means no member. Results are cached per thread under the dimension number
        // joined with the id, so a missing member is also cached as null.
        if (memberId == 0L) {
            return null;
        }
        return ThreadCache.get(dimNum + memberId, () -> {
            String entityNumber = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum);
            IDNumberTreeNode node = MemberReader.findMemberById(modelId, entityNumber, memberId);
            if (node == IDNumberTreeNode.NotFoundTreeNode) {
                return null;
            }
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityNumber);
            dy.set("id", memberId);
            dy.set("name", node.getName());
            dy.set("number", node.getNumber());
            return dy;
        });
    }

    /**
     * Looks a member up by number within the model's number; an empty number or a member that is
     * not found gives null.
     */
    private static JSONObject createJSONObject(Long modelId, String memeberNumber, String dimNum) {
        if (StringUtils.isEmpty(memeberNumber)) {
            return null;
        }
        // The cache key joins the dimension number and the member number, e.g. "Process" and "ABC"
        // give "ProcessABC".
        return ThreadCache.get(dimNum + memeberNumber, () -> {
            IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), dimNum, memeberNumber);
            if (node == IDNumberTreeNode.NotFoundTreeNode) {
                return null;
            }
            JSONObject obj = new JSONObject();
            obj.put("name", node.getName());
            obj.put("number", node.getNumber());
            obj.put("id", node.getId());
            return obj;
        });
    }

    /**
     * Finds the member by id in the member entity of the dimension and returns {name, number, id},
     * caching it per thread under dimNum plus the id.
     */
    private static JSONObject createJSONObject(Long modelId, Long memberId, String dimNum) {
        if (memberId == 0L) {
            return null;
        }
        return ThreadCache.get(dimNum + memberId, () -> {
            String entityNumber = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum);
            IDNumberTreeNode node = MemberReader.findMemberById(modelId, entityNumber, memberId);
            if (node == IDNumberTreeNode.NotFoundTreeNode) {
                return null;
            }
            JSONObject obj = new JSONObject();
            obj.put("name", node.getName());
            obj.put("number", node.getNumber());
            obj.put("id", node.getId());
            return obj;
        });
    }

    /**
     * 判断模型下某维度成员是否有权限
     * <p>
     * 1、先获取该模型下该维度的无权限成员数据
     * 2、判断当前成员是否在无权限集合中
     *
     * @param dimNum:维度编码
     * @param dimId:维度ID
     */
    private static boolean validateNoPerm(Long modelId, Long memberId, String dimNum, Long dimId) {
        // The no-permission id set is cached per dimension id for the thread, so after the first
        // call each later check of that dimension is a set lookup; the key holds neither model nor
        // member.
        return ThreadCache.get("export-" + dimId, () -> {
            String entityNumber = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum);
            return MemberPermHelper.getNoPermissionIds(entityNumber, dimId, modelId);
        }).contains(memberId);
    }

    /**
     * Copies the model's carry settings, or only the given dseq values when dseq is non-empty,
     * into bcm_annaccount_import objects and exports them with the fixed import template.
     */
    public static String exportAnnualAccSetting(String routeAppId, long modelId, int[] dseq) throws IOException {

        QFBuilder filterParam = new QFBuilder();
        filterParam.add("model", "=", modelId);
        if(!(dseq == null || dseq.length == 0)){
            filterParam.add("dseq", "in", dseq);
        }
        String strName = ResManager.loadKDString("调整抵销分录损益结转设置", "AbjustExportUtil_2", "fi-bcm-formplugin");
        String filterName = strName + ".xlsx";
        final String formId = "bcm_annualaccount";

        QFilter[] filters = {new QFilter("number", "=", "bcm_annaccount_import_IMPT_S"), new QFilter("bizobject.number", "=", "bcm_annaccount_import")};

        // The limit of 1 returns at most one template id, which is used below.
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("AbjustExportUtil.export", "bos_importtemplate", filters, "", 1);

        if (pkIds.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("模板不能为空", "AbjustExportUtil_0", "fi-bcm-formplugin"));
        }

        DynamicObject[] arrDimMapping = BusinessDataServiceHelper.loadFromCache(formId, filterParam.toArray()).values().toArray(new DynamicObject[0]);

        // The import array has the same length and order as the loaded settings.
        DynamicObject[] arrDimMappingImport = new DynamicObject[arrDimMapping.length];
        int i = 0;
        for (DynamicObject srcDy : arrDimMapping) {
            DynamicObject descDy = BusinessDataServiceHelper.newDynamicObject("bcm_annaccount_import");
            descDy.set("model", srcDy.get("model"));
            descDy.set("dseq", srcDy.get("dseq"));
            descDy.set("isopen", srcDy.get("isopen"));

            DynamicObject afterDimension = descDy.getDynamicObjectCollection("annualaccountafter").addNew();
            // Each setting's target values are copied into a single "after" row, one mapped field
            // per dimension of the model's carry scheme.
            LossCarryScheme.getLossCarryDimCtx(modelId).getDimensions().forEach(dim -> {
                afterDimension.set(dim.getFieldmapped(), srcDy.get(dim.getFieldmapped()));
            });

            DynamicObjectCollection before = descDy.getDynamicObjectCollection("annualaccountbefore");
            DynamicObjectCollection srcbefore = srcDy.getDynamicObjectCollection("annualaccountbefore");
            // Each source "before" row is copied field by field into a new row of the import
            // object.
            for (DynamicObject src : srcbefore) {
                DynamicObject beforeDimension = before.addNew();
                beforeDimension.set("dimension", src.get("dimension"));
                beforeDimension.set("dimmembernum", src.get("dimmembernum"));
                beforeDimension.set("scope", src.get("scope"));
            }
            arrDimMappingImport[i] = descDy;
            i++;
        }

        // Uses the first template id found and returns the result of ExportUtil.export for the
        // named file.
        return ExportUtil.export(arrDimMappingImport, pkIds.get(0), routeAppId, "bcm_annaccount_import", filterName);

    }
}
