/*
 * Handles confirm and un-confirm requests for reconciliation summary records, and assigns numbers
 * to newly built summary records. doAudit and unAudit load the selected summary records, filter
 * them through validateDataBeforeAudit, follow the link table to their detail check records, run
 * the check or the batch un-confirm on those details, and then re-sum the affected merge nodes and
 * templates. Both methods write the entity, templates, record ids and auto-elimination flag into
 * the caller's CheckParam, so later steps and the caller see the last values set. Problems are
 * gathered into keyed lists, and getAuditMessage turns them into one result message.
 */
package kd.fi.bcm.business.check.sum;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.allinone.util.AllInOneUtils;
import kd.fi.bcm.business.check.CheckContext;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.CheckResult;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.check.helper.CheckServiceHelper;
import kd.fi.bcm.business.check.model.key.EntityKey;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;

public class CheckSumHelper {

    /**
     * Records the merge node and template of each re-sum, and the full stack trace of any failed
     * un-confirm.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(CheckSumHelper.class);

    public static final int PAGE_SIZE = 10000;

    /**
     * Each key constant below names one list in the map built by validateDataBeforeAudit;
     * getAuditMessage checks these lists in a fixed order.
     */
    private static final String key_orgreadonly = "key_orgreadonly"; // 合并节点只读

    private static final String key_orgstatus = "key_orgstatus"; // 合并节点默认币流程状态已提交

    private static final String key_tmplcheckfail = "key_tmplcheckfail"; // 对账模板不可用

    private static final String key_periodentrystatus = "key_periodentrystatus"; // 数据期间或调整分录期间未开启

    private static final String key_sumrecordstatus = "key_sumrecordstatus"; // 对账汇总记录不符合执行条件

    private static final String key_checkrecordstatus = "key_checkrecordstatus"; // 明细对账记录不符合执行条件

    private static final String key_checkrecorddeleted = "key_checkrecorddeleted"; // 明细对账记录已更新

    private static final String key_executecheckdirecterror = "key_executecheckdirecterror"; // 执行对账直接更新失败

    private static final String key_executeunAuditerror = "key_executeunAuditerror"; // 执行反确认失败

    private static final String key_quoteLocked = "key_quoteLocked"; // 被引用的合并节点锁定

    /**
     * Column list for loading summary records, giving the model, template, merge node, own and
     * opposite entity (id, number, long number), currency, converted difference, diff mode, status
     * and auto-elimination flag.
     */
    public static final String RECORD_SELECT_FIELDS =
            "id,number,model.id,checktmpl.id,entity.id,entity.number,entity.longnumber,myentity.id,myentity.number,myentity.longnumber, "
                    + "oppositeentity.id,oppositeentity.number,oppositeentity.longnumber,currency.number,cvtdifmoney,diffmode, status, isautoelim";

    /**
     * Entry columns are aliased to flat names such as entrydebit or entrycompany.id, so each row
     * of a query reads like one entry rather than a nested collection.
     */
    public static final String ENTRY_SELECT_FIELDS =
            "id,entryentity.id as entryid," + "entryentity.checktmplentry as checktmplentry, entryentity.isdiffitem as isdiffitem,"
                    + "entryentity.entrydebit as entrydebit,entryentity.entrycredit as entrycredit,"
                    + "entryentity.entrydebelimval as entrydebelimval,entryentity.entrycreelimval as entrycreelimval,"
                    + "entryentity.entrycompany.id as entrycompany.id,entryentity.entrycompany.number as entrycompany.number,"
                    + "entryentity.entrymycompany.id as entrymycompany.id,entryentity.entryorg.id as entryorg.id,"
                    + "entryentity.entrydiffmode as entrydiffmode,entryentity.entrymycvtmoney as entrymycvtmoney,"
                    + "entryentity.entryopcvtmoney as entryopcvtmoney,entryentity.difftype as difftype,entryentity.seq as seq,entryentity.groupkey as groupkey";

    // 合并节点编码到币别编码的映射
    public static Map<String, String> getOrgCurrencyMap(CheckParam checkParam) {

        // Maps each merge node number to its currency number; if a number repeats, the later row
        // overwrites the earlier one.
        Map<String, String> currencyMap = new HashMap<>(checkParam.getMergeEntityIds().size());
        QFilter modelQf = new QFilter("model", "=", checkParam.getModel().p1);
        QFilter idQf = new QFilter("id", "in", checkParam.getMergeEntityIds());
        // Currencies are resolved for the year and period held in checkParam, limited to the merge
        // node ids of the current model.
        DynamicObjectCollection orgs =
                OrgCurrencyServiceHelper.getOrgsCurrency(new QFilter[] { modelQf, idQf }, checkParam.getYear().p1, checkParam.getPeriod().p1);
        orgs.forEach(dy -> {
            currencyMap.put(dy.getString("number"), dy.getString("currency.number"));
        });
        return currencyMap;
    }

    /**
     * @return 按编码顺序返回分录key中本方与对方实体在orgNum2IdMap中对应的id
     */
    public static Pair<Long, Long> getMyOpEntityIdByEntityKey(EntityKey key, Map<String, Long> orgNum2IdMap) {
        // Orders the pair by String comparison of the two entity numbers, so both directions of a
        // key give the same pair. For example, mycompany "A01" and company "B02" give (id of A01,
        // id of B02), and the swapped key gives the same pair. A number missing from the map
        // yields null in its slot.
        if (key.getMycompany().compareTo(key.getCompany()) < 0) {
            return Pair.onePair(orgNum2IdMap.get(key.getMycompany()), orgNum2IdMap.get(key.getCompany()));
        } else {
            return Pair.onePair(orgNum2IdMap.get(key.getCompany()), orgNum2IdMap.get(key.getMycompany()));
        }
    }

    /**
     * 批量取号，处理对账汇总记录编号
     */
    public static void batchDealRecordSumNumber(List<DynamicObject> checkRecordSumList, Map<String, String> checkRecordSumNums) {

        // Records with a cached number get it at once; the rest are collected so one batch call
        // can number them all.
        List<DynamicObject> needGetCodeRuleNums = new ArrayList<>(16);
        checkRecordSumList.forEach(e -> {
            String num = checkRecordSumNums.get(genCacheKey(e));
            // A missing key and an empty cached number both send the record to the batch request.
            if (StringUtils.isEmpty(num)) {
                needGetCodeRuleNums.add(e);
            } else {
                e.set("number", num);
            }
        });
        if (needGetCodeRuleNums.size() > 0) {
            // A blank bcm_checkrecordsum object stamped with the current time is passed to the
            // code rule service as the context for numbering. The service is asked for exactly as
            // many numbers as there are unnumbered records.
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_checkrecordsum");
            dy.set("createtime", TimeServiceHelper.now());
            String[] number = CodeRuleServiceHelper.getBatchNumber("bcm_checkrecordsum", dy, null, needGetCodeRuleNums.size());
            // A null result or a wrong count throws before any new number is set, but records that
            // took a cached number above keep it.
            if (number == null || number.length != needGetCodeRuleNums.size()) {
                throw new KDBizException(
                        ResManager.loadKDString("获取编码失败，请维护编码规则配置。", "CheckRecordHelper_1", "fi-bcm-business", new Object[0]));
            }
            // Numbers are handed out in list order: with three unnumbered records, record 0 gets
            // number[0], record 2 gets number[2].
            for (int i = 0; i < needGetCodeRuleNums.size(); i++) {
                DynamicObject dynamicObject = needGetCodeRuleNums.get(i);
                dynamicObject.set("number", number[i]);
            }
        }
    }

    /**
     * 按合并节点、模板、本方、对方、状态、自动抵消标识和生成方式缓存已取得的编号
     */
    public static void cachecheckRecordSumNums(DynamicObjectCollection collection, Map<String, String> checkRecordSumNums) {
        // Each record's number is stored under genCacheKey, so a later record with the same key
        // overwrites an earlier one.
        collection.forEach(e -> checkRecordSumNums.put(genCacheKey(e), e.getString("number")));
    }

    /**
     * Key is the merge node number from the member tree, then template, own entity, opposite
     * entity, status, auto-elimination flag and create type, each followed by a dot. An example
     * shape is "N01.t.m.o.s.a.c.". batchDealRecordSumNumber and cachecheckRecordSumNums must both
     * build keys this way for cached numbers to be found.
     */
    private static String genCacheKey(DynamicObject e) {
        IDNumberTreeNode mergeOrgNode = MemberReader.findMemberById(e.getLong("model"), "bcm_entitymembertree", e.getLong("entity"));
        return new StringBuilder(mergeOrgNode.getNumber()).append(".").append(e.getString("checktmpl")).append(".")
                .append(e.getString("myentity")).append(".").append(e.getString("oppositeentity")).append(".").append(e.getString("status"))
                .append(".").append(e.getString("isautoelim")).append(".").append(e.getString("createtype")).append(".").toString();
    }

    /**
     * 执行确认
     */
    public static CheckResult doAudit(Set<Long> sumIds, CheckParam checkParam, DiffModeEnum diffModeEnum) {
        // Only summary records of the current model are read, so an id from another model counts
        // as missing.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_checkrecordsum",
                "id,number,checktmpl.id,checktmpl.number,status,isautoelim,entity.id,entity.number", new QFilter[] {
                        new QFilter("model", "=", checkParam.getModel().p1), new QFilter("id", "in", sumIds) });
        // If any requested summary is absent, the whole request fails before any record is
        // validated or changed.
        if (dynamicObjects.size() != sumIds.size()) {
            return CheckResult.fail(ResManager.loadKDString("对账汇总记录已被删除，请刷新后重试。", "CheckSumHelper_1", "fi-bcm-business", new Object[0]));
        }
        // If a summary id appears twice, the first row is kept.
        Map<Long, DynamicObject> sumRecordMap =
                dynamicObjects.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2) -> v1));
        // isAudit=true selects the confirm status rules. The returned error lists keep collecting
        // failures from the steps below.
        Pair<Set<Long>, Map<String, List<String>>> validateData = validateDataBeforeAudit(dynamicObjects, checkParam, true);
        Set<Long> needDealSumIds = validateData.p1;
        Map<String, List<String>> errorNumbers = validateData.p2;

        if (needDealSumIds.size() > 0) {

            // Link rows tie each passing summary to its detail records. All linked details are
            // loaded in one query and matched per summary below.
            DynamicObjectCollection sumRecordLinkCollection = QueryServiceHelper.query("bcm_checkrecord_link", "checkrecordsum.id,checkrecord",
                    new QFilter[] { new QFilter("model", "=", checkParam.getModel().p1), new QFilter("checkrecordsum", "in", needDealSumIds) });
            DynamicObjectCollection recordCollection = QueryServiceHelper.query("bcm_checkrecord",
                    "id, number, status, diffmode, isautoelim,entity.id,entity.number,entity.name,myentity.name,checktmpl.id,"
                            + "checktmpl.number,checktmpl.name,checktmpl.isenable",
                    new QFilter[] { new QFilter("id", "in",
                            sumRecordLinkCollection.stream().map(e -> e.getLong("checkrecord")).collect(Collectors.toSet())) });

            Map<Long, List<DynamicObject>> groupLinkMap =
                    sumRecordLinkCollection.stream().collect(Collectors.groupingBy(e -> e.getLong("checkrecordsum.id")));
            for (Long sumId : needDealSumIds) {
                List<DynamicObject> groupLinks = groupLinkMap.get(sumId);
                // A summary with no link rows is skipped without adding any error.
                if (CollectionUtils.isEmpty(groupLinks)) {
                    continue;
                }
                Set<Long> checkRecordIds = groupLinks.stream().map(e -> e.getLong("checkrecord")).collect(Collectors.toSet());
                List<DynamicObject> dos = recordCollection.stream().filter(e -> checkRecordIds.contains(e.getLong("id"))).collect(Collectors.toList());
                // If fewer detail records come back than there are links, some details were
                // deleted. Example: 3 links but 2 records makes the summary go to
                // key_checkrecorddeleted.
                if (dos.size() == groupLinks.size()) {
                    Set<Long> needDealCheckRecords = new HashSet<>(16);
                    Set<Long> needReSumMergeEntity = new HashSet<>(16); // 记录需要重新汇总的合并节点
                    Set<Long> needReSumTmpl = new HashSet<>(16); // 记录需要重新汇总的对账模板
                    boolean isPass = true;
                    for (DynamicObject e : dos) {
                        // A detail qualifies only with status 1 and either auto-elimination flag
                        // "0" or diff mode 3. In DIRECT mode, the first non-qualifying detail
                        // rejects the whole summary. In other modes, non-qualifying details are
                        // simply left out.
                        if ((("0".equals(e.getString("isautoelim"))) || (e.getInt("diffmode") == 3)) && (e.getInt("status") == 1)) {
                            needDealCheckRecords.add(e.getLong("id"));
                            needReSumMergeEntity.add(e.getLong("entity.id"));
                            needReSumTmpl.add(e.getLong("checktmpl.id"));
                        } else if (diffModeEnum == DiffModeEnum.DIRECT) {
                            errorNumbers.get(key_checkrecordstatus).add(sumRecordMap.get(sumId).getString("number"));
                            isPass = false;
                            break;
                        }
                    }
                    // The check runs only when at least one detail qualified and DIRECT mode did
                    // not reject the summary.
                    if ((needDealCheckRecords.size() > 0) && isPass) {
                        // 对符合条件的明细对账记录执行对账
                        checkParam.put("checkRecordIds", needDealCheckRecords);
                        checkParam.setIsAutoElim("2");
                        Pair<Long, String> entityPair = Pair.onePair(dos.get(0).getLong("entity.id"), dos.get(0).getString("entity.number"));
                        checkParam.setEntity(entityPair);
                        CheckResult checkResult = CheckServiceHelper.check(new CheckContext(checkParam), diffModeEnum);
                        // A null result counts as success. On failure, the message is recorded and
                        // the re-sum for this summary is skipped.
                        if (checkResult != null && !checkResult.getSuccess()) {
                            errorNumbers.get(key_executecheckdirecterror).add(String
                                    .format(ResManager.loadKDString("%1$s执行失败:%2$s", "CheckSumHelper_2", "fi-bcm-business", new Object[0]),
                                            sumRecordMap.get(sumId).getString("number"), checkResult.getMessage()));
                            continue;
                        }

                        // 重新汇总对应合并节点和模板的对账记录
                        checkParam.setMergeEntityIds(Lists.newArrayList(needReSumMergeEntity));
                        checkParam.setCheckTmpl(Pair.onePair(needReSumTmpl.toArray(new Long[0]), null));
                        CheckServiceHelper.sumCheckRecord(checkParam);
                        logger.info(String.format("CheckSumHelper.doAudit  reSumCheckRecord  mergeOrg number: %1$s  checktmpl number: %2$s",
                                sumRecordMap.get(sumId).getString("entity.number"), sumRecordMap.get(sumId).getString("checktmpl.number")));
                    }
                } else {
                    errorNumbers.get(key_checkrecorddeleted).add(sumRecordMap.get(sumId).getString("number"));
                }
            }
        }
        // The result is always success, even when some records failed. Failures appear only in the
        // message text.
        return CheckResult.success(getAuditMessage(errorNumbers));
    }

    /**
     * 执行反确认
     */
    public static CheckResult unAudit(Set<Long> sumIds, CheckParam checkParam) {
        // Uses the same model-scoped load and all-or-nothing existence check as doAudit.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_checkrecordsum",
                "id,number,checktmpl.id,checktmpl.number,status,isautoelim,entity.id,entity.number", new QFilter[] {
                        new QFilter("model", "=", checkParam.getModel().p1), new QFilter("id", "in", sumIds) });
        if (dynamicObjects.size() != sumIds.size()) {
            return CheckResult.fail(ResManager.loadKDString("对账汇总记录已被删除，请刷新后重试。", "CheckSumHelper_1", "fi-bcm-business", new Object[0]));
        }
        Map<Long, DynamicObject> sumRecordMap =
                dynamicObjects.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2) -> v1));
        // isAudit=false selects the un-confirm status rules.
        Pair<Set<Long>, Map<String, List<String>>> validateData = validateDataBeforeAudit(dynamicObjects, checkParam, false);
        Set<Long> needDealSumIds = validateData.p1;
        Map<String, List<String>> errorNumbers = validateData.p2;

        if (needDealSumIds.size() > 0) {

            DynamicObjectCollection sumRecordLinkCollection = QueryServiceHelper.query("bcm_checkrecord_link", "checkrecordsum.id,checkrecord",
                    new QFilter[] { new QFilter("model", "=", checkParam.getModel().p1), new QFilter("checkrecordsum", "in", needDealSumIds) });
            DynamicObjectCollection recordCollection = QueryServiceHelper.query("bcm_checkrecord",
                    "id, number, status, diffmode, isautoelim,entity.id,entity.number,entity.name,myentity.name,checktmpl.id,"
                            + "checktmpl.number,checktmpl.name,checktmpl.isenable",
                    new QFilter[] { new QFilter("id", "in",
                            sumRecordLinkCollection.stream().map(e -> e.getLong("checkrecord")).collect(Collectors.toSet())) });

            Map<Long, List<DynamicObject>> groupLinkMap =
                    sumRecordLinkCollection.stream().collect(Collectors.groupingBy(e -> e.getLong("checkrecordsum.id")));
            for (Long sumId : needDealSumIds) {
                List<DynamicObject> groupLinks = groupLinkMap.get(sumId);
                if (CollectionUtils.isEmpty(groupLinks)) {
                    continue;
                }
                Set<Long> checkRecordIds = groupLinks.stream().map(e -> e.getLong("checkrecord")).collect(Collectors.toSet());
                List<DynamicObject> dos = recordCollection.stream().filter(e -> checkRecordIds.contains(e.getLong("id"))).collect(Collectors.toList());
                Set<Long> needDealCheckRecords = new HashSet<>(16);
                boolean isContine = true;
                for (DynamicObject e : dos) {
                    // Only details with auto-elimination flag "2" and status 2 are reversed; other
                    // details are left unchanged.
                    if (("2".equals(e.getString("isautoelim"))) && (e.getInt("status") == 2)) {
                        needDealCheckRecords.add(e.getLong("id"));
                    }
                }
                if (needDealCheckRecords.size() > 0) {
                    // Any exception from the batch un-confirm is logged and recorded with the
                    // summary number. isContine is cleared, so this summary is neither deleted nor
                    // re-summed.
                    try {
                        CheckUtil.unAuditBatch(Lists.newArrayList(needDealCheckRecords),
                                ResManager.loadKDString("反确认", "CheckMainPagePlugin_31", "fi-bcm-formplugin", new Object[0]),
                                "bcm_checkrecordsum", checkParam);
                    } catch (Exception t) {
                        isContine = false;
                        logger.error("--kd.fi.bcm.business.check.sum.CheckSumHelper.unAudit--:" + ThrowableHelper.toString(t));
                        errorNumbers.get(key_executeunAuditerror).add(String
                                .format(ResManager.loadKDString("%1$s执行失败:%2$s", "CheckSumHelper_2", "fi-bcm-business", new Object[0]),
                                        sumRecordMap.get(sumId).getString("number"), t.getMessage()));
                    }
                }
                // This branch also runs when no detail qualified. The summary and its links are
                // then still deleted, and the re-sum still runs.
                if (isContine) {
                    // 删除汇总记录
                    DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_checkrecordsum"), new Long[] { sumId });
                    // 删除关联关系
                    DeleteServiceHelper.delete("bcm_checkrecord_link",
                            new QFilter[] { new QFilter("model", "=", checkParam.getModel().p1), new QFilter("checkrecordsum", "=", sumId) });
                    // 重新汇总
                    checkParam.setMergeEntityIds(Lists.newArrayList(sumRecordMap.get(sumId).getLong("entity.id")));
                    // The re-sum is limited to the one merge node and template of this summary
                    // record.
                    checkParam.setCheckTmpl(Pair.onePair(new Long[] { sumRecordMap.get(sumId).getLong("checktmpl.id") }, null));
                    CheckServiceHelper.sumCheckRecord(checkParam);
                    logger.info(String.format("CheckSumHelper.unAudit reSumCheckRecord  mergeOrg number: %1$s  checktmpl number: %2$s",
                            sumRecordMap.get(sumId).getString("entity.number"), sumRecordMap.get(sumId).getString("checktmpl.number")));
                }
            }
        }
        return CheckResult.success(getAuditMessage(errorNumbers));
    }

    /**
     * The else-if chain reports only the first non-empty list, checked in this order: read-only,
     * submitted, template, period, summary status, detail status, detail deleted, quote lock,
     * check failure, un-confirm failure. Example: one submitted record plus two deleted-detail
     * records shows only the submitted message.
     */
    private static String getAuditMessage(Map<String, List<String>> errorNumbers) {
        StringBuilder msg = new StringBuilder();
        if (errorNumbers.get(key_orgreadonly).size() > 0) {
            msg.append(String.format(ResManager.loadKDString("当前用户对如下记录合并节点只读：%s", "CheckSumHelper_3", "fi-bcm-business", new Object[0]),
                    String.join(",", errorNumbers.get(key_orgreadonly))));
            msg.append("\n");
        } else if (errorNumbers.get(key_orgstatus).size() > 0) {
            msg.append(String.format(ResManager.loadKDString("如下记录合并节点默认币流程状态已提交：%s", "CheckSumHelper_4", "fi-bcm-business", new Object[0]),
                    String.join(",", errorNumbers.get(key_orgstatus))));
            msg.append("\n");
        } else if (errorNumbers.get(key_tmplcheckfail).size() > 0) {
            msg.append(String.format(ResManager.loadKDString("如下记录的对账模板不可用：%s", "CheckSumHelper_5", "fi-bcm-business", new Object[0]),
                    String.join(",", errorNumbers.get(key_tmplcheckfail))));
            msg.append("\n");
        } else if (errorNumbers.get(key_periodentrystatus).size() > 0) {
            msg.append(String.format(ResManager.loadKDString("如下记录合并节点数据期间或调整分录期间未开启：%s", "CheckSumHelper_6", "fi-bcm-business", new Object[0]),
                    String.join(",", errorNumbers.get(key_periodentrystatus))));
            msg.append("\n");
        } else if (errorNumbers.get(key_sumrecordstatus).size() > 0) {
            msg.append(
                    String.format(ResManager.loadKDString("如下记录不符合执行条件：%s", "CheckSumHelper_7", "fi-bcm-business", new Object[0]),
                            String.join(",", errorNumbers.get(key_sumrecordstatus))));
            msg.append("\n");
        } else if (errorNumbers.get(key_checkrecordstatus).size() > 0) {
            msg.append(String.format(ResManager.loadKDString("如下记录的明细对账记录不符合执行条件：%s", "CheckSumHelper_8", "fi-bcm-business", new Object[0]),
                    String.join(",", errorNumbers.get(key_checkrecordstatus))));
            msg.append("\n");
        } else if (errorNumbers.get(key_checkrecorddeleted).size() > 0) {
            msg.append(String.format(ResManager.loadKDString("如下记录的明细对账记录已被更新，请重新汇总数据：%s", "CheckSumHelper_9", "fi-bcm-business", new Object[0]),
                    String.join(",", errorNumbers.get(key_checkrecorddeleted))));
            msg.append("\n");
        } else if (errorNumbers.get(key_quoteLocked).size() > 0) {
            msg.append(String.format(ResManager.loadKDString("操作失败，如下记录的合并节点在新情景下未开启组织版本化：%s", "CheckSumHelper_11",
                    "fi-bcm-business", new Object[0]), String.join(",", errorNumbers.get(key_quoteLocked))));
            msg.append("\n");
        } else if (errorNumbers.get(key_executecheckdirecterror).size() > 0) {
            // Execution failures already hold a formatted "number failed: reason" text, so each is
            // written on its own line.
            errorNumbers.get(key_executecheckdirecterror).forEach(s -> msg.append(s).append("\n"));
        } else if (errorNumbers.get(key_executeunAuditerror).size() > 0) {
            errorNumbers.get(key_executeunAuditerror).forEach(s -> msg.append(s).append("\n"));
        }
        // When every list is empty, the success text is returned instead.
        if (msg.length() == 0) {
            msg.append(ResManager.loadKDString("操作成功。", "CheckSumHelper_10", "fi-bcm-business", new Object[0]));
        }
        return msg.toString();
    }

    private static Pair<Set<Long>, Map<String, List<String>>> validateDataBeforeAudit(DynamicObjectCollection dynamicObjects, CheckParam checkParam,
            boolean isAudit) {
        // Each distinct merge node number is looked up once for submit, period and template
        // checks.
        Set<String> mergeOrgs = dynamicObjects.stream().map(e -> e.getString("entity.number")).collect(Collectors.toSet());
        Map<String, List<String>> errorNumbers = new HashMap<>(16);
        // All ten lists are created up front, so later get(...).add calls always find a list.
        errorNumbers.put(key_orgreadonly, new ArrayList<>(16));
        errorNumbers.put(key_orgstatus, new ArrayList<>(16));
        errorNumbers.put(key_tmplcheckfail, new ArrayList<>(16));
        errorNumbers.put(key_periodentrystatus, new ArrayList<>(16));
        errorNumbers.put(key_sumrecordstatus, new ArrayList<>(16));
        errorNumbers.put(key_checkrecordstatus, new ArrayList<>(16));
        errorNumbers.put(key_checkrecorddeleted, new ArrayList<>(16));
        errorNumbers.put(key_executecheckdirecterror, new ArrayList<>(16));
        errorNumbers.put(key_executeunAuditerror, new ArrayList<>(16));
        errorNumbers.put(key_quoteLocked, new ArrayList<>(16));

        // Gives each merge node's submitted flag for the scene, year and period in checkParam.
        Map<String, Boolean> orgStatus = AllInOneUtils.isSubmittedBatch(checkParam.getModel().p1, mergeOrgs, checkParam.getScene().p1,
                checkParam.getYear().p1, checkParam.getPeriod().p1);
        Map<String, Boolean> periodAndEntryStatus = batchGetPeriodAndEntryStatus(checkParam, mergeOrgs);
        // When the model is in the user's limited model list, the read-only permission check below
        // is skipped.
        boolean isRoot = MemberPermHelper.getLimitedModelListByUser().contains(checkParam.getModel().p1);
        Map<String, Set<Long>> orgTmplEnableMap = new HashMap<>(16); // 第一层，合并单位；第二层，合并单位对应的可用的对账模板。
        // Template ids are grouped per merge node. Per node, only templates that are dispensed to
        // it and effective for the year and period count as usable.
        Map<String, Set<Long>> orgNumberTmplMap = dynamicObjects.stream()
                .collect(Collectors.groupingBy(e -> (e.getString("entity.number")), Collectors.mapping(e -> e.getLong("checktmpl.id"), Collectors.toSet())));
        orgNumberTmplMap.forEach((orgNum, tmpls) -> {
            Set<Long> orgDispensedTmpls =
                    CheckUtil.queryDispensedTmpls(checkParam.getModel().p1, checkParam.getScene().p1, tmpls, null, Sets.newHashSet(orgNum));
            Set<Long> tmplIdSet =
                    CheckUtil.queryEffectiveTmpls(checkParam.getModel().p1, checkParam.getYear().p1, checkParam.getPeriod().p1, orgDispensedTmpls);
            orgTmplEnableMap.put(orgNum, tmplIdSet);
        });
        Set<Long> needDealSumIds = new HashSet<>(16);
        // The Entity dimension id is passed to the permission service when checking read-only
        // access.
        Long entityId = MemberReader.getDimensionIdByNum(checkParam.getModel().p1, "Entity");
        PermissionService permService = PermissionServiceImpl.getInstance(checkParam.getModel().p1);
        dynamicObjects.forEach(e -> {
            // && binds tighter than ||. Confirm needs status 1 with flag "1"; un-confirm needs
            // status 2 with flag "2".
            boolean statusPass = (isAudit) && (1 == e.getInt("status")) && ("1".equals(e.getString("isautoelim")))
                    || ((!isAudit) && (2 == e.getInt("status")) && ("2".equals(e.getString("isautoelim"))));
            if (statusPass) {
                // Checks run in this order: submitted, period closed, read-only, template
                // unusable, quote locked. Each record lands in exactly one error list, or in
                // needDealSumIds if it passes all checks.
                if (orgStatus.get(e.getString("entity.number"))) {
                    errorNumbers.get(key_orgstatus).add(e.getString("number"));
                } else if (periodAndEntryStatus.get(e.getString("entity.number"))) {
                    if (!isRoot && permService.isAllReadPerm(entityId, "bcm_entitymembertree", Sets.newHashSet(e.getLong("entity.id")))) {
                        errorNumbers.get(key_orgreadonly).add(e.getString("number"));
                    } else if (orgTmplEnableMap.get(e.getString("entity.number")) == null
                            || !orgTmplEnableMap.get(e.getString("entity.number")).contains(e.getLong("checktmpl.id"))) {
                        errorNumbers.get(key_tmplcheckfail).add(e.getString("number"));
                    } else if (MergeControlHelper.isQuoteLocked(checkParam.getModel().p1, checkParam.getScene().p1, checkParam.getYear().p1,
                            checkParam.getPeriod().p1, e.getLong("entity.id"))) {
                        errorNumbers.get(key_quoteLocked).add(e.getString("number"));
                    } else {
                        needDealSumIds.add(e.getLong("id"));
                    }
                } else {
                    errorNumbers.get(key_periodentrystatus).add(e.getString("number"));
                }
            } else {
                errorNumbers.get(key_sumrecordstatus).add(e.getString("number"));
            }
        });
        return Pair.onePair(needDealSumIds, errorNumbers);
    }

    /**
     * Returns one flag per merge node: true when the node's periods allow the operation.
     */
    private static Map<String, Boolean> batchGetPeriodAndEntryStatus(CheckParam checkParam, Set<String> orgNumSet) {
        Map<String, Boolean> result = new HashMap<>(orgNumSet.size());
        // With parameter CM012 off, period checks are not applied and every merge node gets true.
        boolean periodManage = ConfigServiceHelper.getBoolParam(checkParam.getModel().p1, "CM012");
        if (periodManage) {
            Set<String> periodStatusOpen = PeriodSettingHelper.batchSelectPeriodStatusOpen(checkParam.getModel().p1, orgNumSet,
                    checkParam.getScene().p1, checkParam.getYear().p1, checkParam.getPeriod().p1, "datastatus");
            // Entry status is queried only for nodes whose data status is open. Example: nodes {A,
            // B} with data open {A} and entry open {A} give A true and B false.
            Set<String> entryStatusOpen = PeriodSettingHelper.batchSelectPeriodStatusOpen(checkParam.getModel().p1, periodStatusOpen,
                    checkParam.getScene().p1, checkParam.getYear().p1, checkParam.getPeriod().p1, "entrystatus");
            orgNumSet.forEach(n -> result.put(n, periodStatusOpen.contains(n) && entryStatusOpen.contains(n)));
        } else {
            orgNumSet.forEach(n -> result.put(n, Boolean.TRUE));
        }
        return result;
    }
}
