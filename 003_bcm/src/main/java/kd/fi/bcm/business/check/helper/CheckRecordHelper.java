/*
 * Builds the records behind intercompany reconciliation and the elimination entries derived from
 * them. newCheckTmpl resolves each template entry's configured member ranges into member sets and
 * caches the results in ctx properties. matchReportDataAndCheckTmpl tests report rows against
 * those sets. newCheckRecord turns matched rows into a CheckRecord with one entry per row plus one
 * summary entry per group. buildCheckDynamicObject and toCheckDynamicObject write records as
 * bcm_checkrecord objects, and the buildElim* methods turn records into bcm_rptadjust heads and
 * bcm_rptadjustdata rows. Templates must be built before matching or record building, and an
 * elimination head must exist before its data rows are built.
 */
package kd.fi.bcm.business.check.helper;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.check.AdjustBalanceCheckService;
import kd.fi.bcm.business.adjust.model.AdjustBalanceCheckModel;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.check.ICheckContext;
import kd.fi.bcm.business.check.diff.IDiffEntry;
import kd.fi.bcm.business.check.entrydetail.CheckTmplDetailBatchModel;
import kd.fi.bcm.business.check.entrydetail.CheckTmplEntryDetail;
import kd.fi.bcm.business.check.model.CheckRecord;
import kd.fi.bcm.business.check.model.ReportData;
import kd.fi.bcm.business.check.model.key.CheckTmpl;
import kd.fi.bcm.business.check.model.key.EntityKey;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.CheckConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.enums.CheckRecordTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.ElimTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustDataSortRuleEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * All members are static and the class has no fields; cached lookups live either in ctx properties
 * (member ranges) or in the thread cache (account debit/credit direction), so their lifetime
 * follows the context or the thread rather than this class.
 */
public class CheckRecordHelper {

    /**
     * 构建对账模板及其成员范围
     *
     * @param ctx
     * @param elimType
     * @param tmplNumber
     * @param checkTmplBatchModel
     * @return
     */
    public static CheckTmpl newCheckTmpl(ICheckContext ctx, String elimType, String tmplNumber,
                                         CheckTmplDetailBatchModel checkTmplBatchModel) {
        // Returns null when any argument is missing or the batch model is empty. Otherwise it
        // takes the template from the batch model and fills each of its entries in place: member
        // ranges for matching data, elimination ranges, account sets and the debit/credit
        // direction of difference items.
        if (elimType == null || tmplNumber == null || checkTmplBatchModel == null || checkTmplBatchModel.isEmpty()) return null;
        Map<String, String> fieldMapped = ctx.getFieldMapped();
        int userDefineSize = ctx.getUserDefineDims().size();
        // p1 of the model pair is the model id handed to getMembersByRange; the number-based
        // member lookups below take p2 instead.
        long modelId = ctx.getModel().p1;
        CheckTmpl checkTmpl = checkTmplBatchModel.getCheckImpl(elimType, tmplNumber);
        // For every entry two lists are collected: dims holds the data-side ranges used by
        // matchReportDataAndCheckTmplEntry, and elims holds the "elim"-prefixed ranges read when
        // elimination rows are written. Each getMembersByRange call appends at most one
        // EntryDetailWithSign to the list it is given.
        for (CheckTmpl.Entry entry : checkTmpl.getEntries()) {
            Long entryId = entry.getEntryId();
            List<CheckTmpl.EntryDetailWithSign> dims = new ArrayList<>(10);
            List<CheckTmpl.EntryDetailWithSign> elims = new ArrayList<>(10);
            // The boolean flag is false for every data-side sign and true for every elim-prefixed
            // sign throughout this method, so each lookup reads the matching half of the template
            // detail configuration.
            List<CheckTmplEntryDetail> companyResult = checkTmplBatchModel.getDetailByEntryAndDimKey(elimType, tmplNumber, entryId,
                    "company", false);
            if (!companyResult.isEmpty()) {
                getMembersByRange(dims, PresetConstant.INTERNALCOMPANY_DIM, companyResult, modelId, ctx);
            }
            // Audit-trail ranges are looked up only when the model has that dimension; without it
            // no audittrail range is added, and matching then never checks the audit trail.
            boolean isExistAuditTrailDimension = MemberReader.isExistAuditTrailDimension(modelId);
            if (isExistAuditTrailDimension) {
                List<CheckTmplEntryDetail> audittrailResult = checkTmplBatchModel.getDetailByEntryAndDimKey(elimType, tmplNumber, entryId,
                        "audittrail", false);
                if (!audittrailResult.isEmpty()) {
                    getMembersByRange(dims, "audittrail", audittrailResult, modelId, ctx);
                }
            }
            List<CheckTmplEntryDetail> elimCompanyResult = checkTmplBatchModel.getDetailByEntryAndDimKey(
                    elimType, tmplNumber, entryId, "elimcompany", true);
            if (!elimCompanyResult.isEmpty()) {
                getMembersByRange(elims, "elimcompany", elimCompanyResult, modelId, ctx);
            }
            if (isExistAuditTrailDimension) {
                List<CheckTmplEntryDetail> elimAudittrailResult = checkTmplBatchModel.getDetailByEntryAndDimKey(
                        elimType, tmplNumber, entryId, "elimaudittrail", true);
                // For a difference item, the member tree id of the first elim audit-trail detail
                // becomes the template's difference audit trail, which newCheckRecord copies into
                // the record's audittrailid.
                if (entry.isDiffitem()) {
                    checkTmpl.setDiffAuditTrail(elimAudittrailResult.get(0).getMemberTreeId());
                }
                if (!elimAudittrailResult.isEmpty()) {
                    getMembersByRange(elims, "elimaudittrail", elimAudittrailResult, modelId, ctx);
                }
            }
            // Filled by the removeIf below with non-leaf offset accounts; it is used only to
            // reject the fallback where data-side accounts double as elimination accounts.
            Set<String> accountUnleafSet = new HashSet<>(16);
            List<CheckTmplEntryDetail> accountResult = checkTmplBatchModel.getDetailByEntryAndDimKey(elimType, tmplNumber, entryId,
                    "accounttree", false);
            Set<String> accountSet;
            // The account set is filtered after resolution: an account whose isaccountoffset
            // property is explicitly false is dropped, while a missing property counts as true and
            // keeps the account. Non-leaf accounts stay in the set but are also recorded in
            // accountUnleafSet.
            if (!accountResult.isEmpty()) {
                accountSet = getMembersByRange(dims, PresetConstant.ACCOUNT_DIM, accountResult, modelId, ctx);
                accountSet.removeIf(e -> {
                    IDNumberTreeNode acct = MemberReader.findMemberByNumber(ctx.getModel().p2, PresetConstant.ACCOUNT_DIM, e);
                    boolean isaccountoffset = acct.getProperty("accountpart.isaccountoffset") == null ? true :
                            (boolean) acct.getProperty("accountpart.isaccountoffset");
                    if (!isaccountoffset) {
                        return true;
                    }
                    if (!acct.isLeaf()) {
                        // 记录非末级科目，用于后续抵销科目配置校验
                        accountUnleafSet.add(e);
                    }
                    return false;
                });
            } else {
                accountSet = new HashSet<>();
            }

            // These account numbers are the first filter in matchReportDataAndCheckTmplEntry; a
            // report row whose account is not in this set never matches the entry.
            entry.setAccountNumbers(accountSet);
            // A difference item with no usable offset account cannot carry a difference amount, so
            // template building stops with a business exception naming the template.
            if (entry.isDiffitem() && CollectionUtils.isEmpty(accountSet)) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("对账模板“%s”差额项的科目为空，请检查模板的配置。", "CheckRecordHelper_4", "fi-bcm-business", new Object[]{}),
                        tmplNumber));
            }
            List<CheckTmplEntryDetail> elimAccountResult = checkTmplBatchModel.getDetailByEntryAndDimKey(
                    elimType, tmplNumber, entryId, "elimaccounttree", true);
            // Exactly one non-custom elimination account detail makes that single account the
            // entry's elimination account. Any other configuration (none, several, or custom)
            // falls back to the data-side account set in the else branch.
            if (elimAccountResult.size() == 1 && !elimAccountResult.get(0).isCust()) {
                IDNumberTreeNode acct = MemberReader.findMemberById(ctx.getModel().p2,
                        DimEntityNumEnum.getEntieyNumByNumber(PresetConstant.ACCOUNT_DIM), elimAccountResult.get(0).getMemberTreeId());
                if (acct != IDNumberTreeNode.NotFoundTreeNode) {
                    // A found node is swapped for its base tree node before its properties are
                    // read; the not-found node is kept as is and fails the leaf/offset check
                    // below.
                    acct = acct.getBaseTreeNode();
                }
                // Here a missing isaccountoffset property counts as false, unlike the data-side
                // filter above, so the single elimination account must be explicitly marked as
                // offset.
                boolean isaccountoffset = acct.getProperty("accountpart.isaccountoffset") == null ? false : (boolean) acct.getProperty("accountpart.isaccountoffset");
                Set<String> set = new HashSet<>();
                entry.setElimAccountNumbers(set);
                // The single elimination account must be both a leaf and an offset account; for
                // example a parent account, or a leaf whose flag is false, raises the exception
                // that names the template number and entry row.
                if (!acct.isLeaf() || !isaccountoffset) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("对账模板%1$s第%2$s行抵销科目配置应同时满足以下条件：抵销和明细成员，请检查并修改抵销科目配置。", "CheckRecordHelper_5", "fi-bcm-business", new Object[]{}),
                            checkTmpl.getNumber(), entry.getSeq()));
                }
                set.add(acct.getNumber());
            } else {
                // In the fallback the data-side set itself becomes the elimination account set, so
                // any non-leaf account left in it would end up on elimination rows; such a
                // template is rejected instead.
                if (accountUnleafSet.size() > 0) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("对账模板%1$s第%2$s行抵销科目配置需满足以下条件：抵销和明细成员，请检查并修改抵销科目配置。", "CheckRecordHelper_6", "fi-bcm-business", new Object[]{}),
                            checkTmpl.getNumber(), entry.getSeq()));
                }
                entry.setElimAccountNumbers(accountSet);
            }
            // The difference item's direction comes from one elimination account's drcrdirect
            // property: 0 when DrCRDirectEnum.isDc holds for it, otherwise 1. With a single
            // elimination account the choice is fixed; with several, the set's iteration order
            // picks one.
            if (entry.isDiffitem() && !CollectionUtils.isEmpty(entry.getElimAccountNumbers())) {
                //设置模板差额项借贷方向
                String elimAcct = entry.getElimAccountNumbers().iterator().next();
                entry.setDc(DrCRDirectEnum.isDc(
                        (String) MemberReader.findMemberByNumber(ctx.getModel().p2,
                                PresetConstant.ACCOUNT_DIM,
                                elimAcct).getProperty("drcrdirect")) ? 0 : 1);
            }
            // User-defined dimensions are resolved only when the model has any. Each preset field
            // present in fieldMapped gets a data-side range under its own sign and an elimination
            // range under "elim" plus the field, for example "dim1" and "elimdim1".
            if (userDefineSize > 0) {
                for (String currentDim : CheckConstant.PRESET_DIMFIELDS) {
                    if (!fieldMapped.containsKey(currentDim)) continue;
                    List<CheckTmplEntryDetail> result = checkTmplBatchModel.getDetailByEntryAndDimKey(elimType, tmplNumber, entryId,
                            currentDim, false);
                    // An empty result needs no check here, because getMembersByRange returns
                    // before appending anything when the detail list is empty.
                    if (result != null) {
                        getMembersByRange(dims, currentDim, result, modelId, ctx);
                    }
                    String elimCurrentDim = "elim" + currentDim;
                    List<CheckTmplEntryDetail> elimResult = checkTmplBatchModel.getDetailByEntryAndDimKey(elimType, tmplNumber, entryId,
                            elimCurrentDim, true);
                    if (elimResult != null) {
                        getMembersByRange(elims, elimCurrentDim, elimResult, modelId, ctx);
                    }
                }
            }
            // Lists are set only when non-empty, so an entry without any range configuration keeps
            // its previous dims; matchReportDataAndCheckTmplEntry treats null or empty dims as no
            // dimension constraint.
            if (!dims.isEmpty()) {
                entry.setDims(dims);
            }
            if (!elims.isEmpty()) {
                entry.setElimDims(elims);
            }
        }
        return checkTmpl;
    }

    /**
     * 获取可对账成员范围
     *
     * @param dims
     * @param sign      维度标志
     * @param details   明细配置
     * @param modelId   模型id
     * @param ctx
     */
    private static Set<String> getMembersByRange(List<CheckTmpl.EntryDetailWithSign> dims,
                                                 String sign,
                                                 List<CheckTmplEntryDetail> details,
                                                 Long modelId,
                                                 ICheckContext ctx) {

        // Internal-company ranges, both data-side and elimination, keep only members flagged as
        // internal companies plus ICNone. Any sign starting with "elim" is collapsed below when it
        // resolves to more than one member.
        boolean isInternalCompany = PresetConstant.INTERNALCOMPANY_DIM.equals(sign) || "elimcompany".equals(sign);
        boolean isElimDim = sign.startsWith("elim");
        // An empty detail list returns a new empty set and appends nothing to dims, so callers see
        // no range for that sign.
        if (details == null || details.isEmpty()) return new HashSet<>(0);
        String modelNumber = MemberReader.findModelNumberById(modelId);
        Set<String> numberSet = new HashSet<>(16);
        Map<String, Pair<Boolean, Long>> numberIdMap = new HashMap<>(16);

        // The first cache level, held in ctx properties for as long as the context lives, maps the
        // key of a whole detail list to its number→(leaf, id) map. The second level caches each
        // single detail's result, so a detail shared by several lists is resolved only once.
        Map<String, Map<String, Pair<Boolean, Long>>> tmplCellMemberRangeMap = (Map<String, Map<String, Pair<Boolean, Long>>>) ctx.getProperty("TmplCellMemberRangeMap");
        if (tmplCellMemberRangeMap == null) {
            tmplCellMemberRangeMap = new HashMap<>(16);
            ctx.putProperty("TmplCellMemberRangeMap", tmplCellMemberRangeMap);
        }
        // On a cache hit the stored map is reused, and numberSet becomes its keySet view rather
        // than a copy.
        String cellCacheKey = getDetailsKey(details);
        if (tmplCellMemberRangeMap.containsKey(cellCacheKey)) {
            numberIdMap = tmplCellMemberRangeMap.get(cellCacheKey);
            numberSet = numberIdMap.keySet();
        } else {
            Map<String, Map<String, Pair<Boolean, Long>>> tmplSingleMemberRangeMap = (Map<String, Map<String, Pair<Boolean, Long>>>) ctx.getProperty("TmplSingleMemberRangeMap");
            if (tmplSingleMemberRangeMap == null) {
                tmplSingleMemberRangeMap = new HashMap<>(16);
                ctx.putProperty("TmplSingleMemberRangeMap", tmplSingleMemberRangeMap);
            }

            // Each detail becomes a MembRangeItem built from the entity for its sign, its member
            // tree id, number, scope and custom flag; the item's genKey(null) string is the
            // second-level cache key.
            for (CheckTmplEntryDetail detail : details) {
                MembRangeItem membRangeItem = new MembRangeItem(CheckUtil.getEntityBySign(detail.getSign()), detail.getMemberTreeId(),
                        detail.getNumber(), RangeEnum.getRangeByVal(detail.getScope()), detail.isCust(), modelId);
                String cacheKey = membRangeItem.genKey(null);
                if (tmplSingleMemberRangeMap.containsKey(cacheKey)) {
                    Map<String, Pair<Boolean, Long>> map = tmplSingleMemberRangeMap.get(cacheKey);
                    numberIdMap.putAll(map);
                    numberSet.addAll(map.keySet());
                    continue;
                }
                Set<String> finalNumberSet = new HashSet<>(16);
                Map<String, Pair<Boolean, Long>> finalNumberIdMap = new HashMap<>(16);
                // matchItems calls back once per member the range covers; only the member number
                // and id of each match are read here, the rest comes from a lookup by number.
                membRangeItem.matchItems(e -> {
                    String number = e.getNumber();
                    // Members are kept only when the detail's dimension id has a dimension number
                    // in ctx; otherwise this detail contributes nothing.
                    if (ctx.getAllDimIdNumberMapped().containsKey(detail.getDimensionId())) {
                        IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber,
                                ctx.getAllDimIdNumberMapped().get(detail.getDimensionId()), number);
                        // For internal-company ranges a member that is neither ICNone nor flagged
                        // as an internal company is skipped, so for example a plain entity inside
                        // the configured range is left out.
                        if (isInternalCompany && !"ICNone".equals(node.getNumber()) && !node.isInternalCompany()) return;
                        finalNumberSet.add(number);
                        // Each pair holds the member's leaf flag (p1) and id (p2);
                        // getInternalcompany and getMemberOrDefault use the id only when p1 says
                        // it is a leaf.
                        finalNumberIdMap.put(number, Pair.onePair(node.isLeaf(), e.getId()));
                    }
                });
                // The per-detail results are merged into the list-level map and set; duplicate
                // numbers across details overwrite each other with the same member.
                numberIdMap.putAll(finalNumberIdMap);
                numberSet.addAll(finalNumberSet);

                // 缓存
                tmplSingleMemberRangeMap.put(cacheKey, finalNumberIdMap);

            }
            // 缓存
            tmplCellMemberRangeMap.put(cellCacheKey, numberIdMap);
        }

        // An elimination row can carry only one member per dimension, so an elimination range
        // resolving to more than one member is replaced by empty collections, and consumers then
        // fall back to the data's own member. For example elimcompany resolving to two companies
        // yields an empty set. Both caches were filled above, so they keep the full result.
        if (isElimDim && numberSet.size() > 1) {
            numberIdMap = new HashMap<>(16);
            numberSet = new HashSet<>(16);
        }

        // The returned set is the same one stored on the appended detail; newCheckTmpl uses it as
        // the entry's account set.
        CheckTmpl.EntryDetailWithSign detailWithSign = new CheckTmpl.EntryDetailWithSign(sign, details);
        detailWithSign.setNumberSet(numberSet);
        detailWithSign.setNumberIdMap(numberIdMap);
        dims.add(detailWithSign);
        return numberSet;
    }

    /**
     * The key concatenates member tree id, scope and custom flag of each detail in list order with
     * no separator, for example tree id 101, scope 10, not custom gives "10110false". The sign and
     * dimension are not part of it, so two signs with identical details share one cached result.
     */
    private static String getDetailsKey(List<CheckTmplEntryDetail> details) {
        StringBuilder cacheKey = new StringBuilder();
        for (CheckTmplEntryDetail detail : details) {
            cacheKey.append(detail.getMemberTreeId()).append(detail.getScope()).append(detail.isCust());
        }
        return cacheKey.toString();
    }

    /**
     * 构建对账记录
     * @param ctx
     * @param number
     * @param currency
     * @param entityKey
     * @param tmpl
     * @param dataPairs
     * @param isAbDc
     * @param myop
     * @return
     */
    public static CheckRecord newCheckRecord(ICheckContext ctx, String number, String currency, EntityKey entityKey,
                                             CheckTmpl tmpl, List<Pair<ReportData, CheckTmpl.Entry>> dataPairs, boolean isAbDc, String myop) {
        // Returns null on missing currency, key, template or data; number is not checked and may
        // be null. A non-null record always has at least one data entry.
        if (currency == null || entityKey == null || tmpl == null || dataPairs == null || dataPairs.size() == 0) return null;
        CheckRecord checkRecord = new CheckRecord();
        checkRecord.setOrgmap(new HashMap<>(16));
        checkRecord.setRecordTypeEnumMap(new HashMap<>(16));

        checkRecord.setSingleDC(tmpl.isSingleDc());
        checkRecord.setCheckconfig(tmpl.getCheckconfig());
        checkRecord.setTmpl(tmpl);
        // In action-diff mode an existing record id is reused; otherwise a new global id is
        // generated.
        checkRecord.setId(getCheckRecordId(ctx));
        checkRecord.setNumber(number);

        checkRecord.setElimType(tmpl.getElimType());
        checkRecord.setDiffMode(tmpl.getDiffMode());
        // New records start with status 1; toCheckDynamicObject writes status 2 when it rebuilds a
        // record.
        checkRecord.setStatus(1);
        checkRecord.setModelid(ctx.getModel().p1);
        checkRecord.setSceneid(ctx.getCheckParam().getScene().p1);
        checkRecord.setYearid(ctx.getCheckParam().getYear().p1);
        checkRecord.setPeriodid(ctx.getCheckParam().getPeriod().p1);
        checkRecord.setAudittrailid(tmpl.getDiffAuditTrail());
        checkRecord.setCurrencyid(getMembIdFromCache(ctx, PresetConstant.CURRENCY_DIM, currency));
        // The head process member is ARPT when adjustments are included, otherwise Rpt; each entry
        // still gets its own process from its data row.
        String ProcessNum = ctx.getCheckParam().isIncludeAdj() ? "ARPT" : "Rpt";
        checkRecord.setProcessid(getMembIdFromCache(ctx, PresetConstant.PROCESS_DIM, ProcessNum));

        Date nowTime = TimeServiceHelper.now();
        // Multigaap and data-sort members for the head come from the first data pair only; each
        // entry still records its own values in newCheckRecordEntry.
        checkRecord.setMultigaapid(getMembIdFromCache(ctx, PresetConstant.RULE_DIM, dataPairs.get(0).p1.getMultigaap()));
        checkRecord.setDatasortid(getMembIdFromCache(ctx, PresetConstant.DATASORT_DIM, dataPairs.get(0).p1.getDatasort()));

        checkRecord.setCreatorid(Long.valueOf(RequestContext.get().getUserId()));

        checkRecord.setCreatetime(nowTime);
        checkRecord.setModifierid(Long.valueOf(RequestContext.get().getUserId()));

        checkRecord.setModifytime(nowTime);
        Pair<Long, String> entity = ctx.getCheckParam().getEntity();
        // Outside company mode the head entity is the parameter entity; in company mode it is the
        // common parent of the pair, looked up in the context's parent map.
        checkRecord.setEntityid(!ctx.isCompany() ? entity.p1 : getCommonParent(ctx, entityKey));
        String myCom = entity.p2;
        // In company mode the parameter entity is always the "my" side and the opposite side is
        // whichever key company differs from it; for example with parameter C1, a key of (C2, C1)
        // still yields C2 as the opposite.
        if (ctx.isCompany()) {
            String interCom = entity.p2.equals(entityKey.getMycompany()) ?
                    entityKey.getCompany() : entityKey.getMycompany();
            checkRecord.setMyentityid(entity.p1);
            checkRecord.setMyentityNum(entity.p2);
            checkRecord.setOpentityid(getMembIdFromCache(ctx, PresetConstant.ENTITY_DIM, interCom));
            checkRecord.setOpentityNum(interCom);
        } else {
            // Otherwise the sides are fixed by number order: the smaller number becomes "my", e.g.
            // A01 and B02 give my A01 and opposite B02. If either number is null the key's company
            // goes to the "my" side.
            String interCom = "";
            if (entityKey.getMycompany() != null && entityKey.getCompany() != null && entityKey.getMycompany().compareTo(entityKey.getCompany()) < 0) {
                myCom = entityKey.getMycompany();
                interCom = entityKey.getCompany();
            } else {
                myCom = entityKey.getCompany();
                interCom = entityKey.getMycompany();
            }
            checkRecord.setMyentityid(getMembIdFromCache(ctx, PresetConstant.ENTITY_DIM, myCom));
            checkRecord.setMyentityNum(myCom);
            checkRecord.setOpentityid(getMembIdFromCache(ctx, PresetConstant.ENTITY_DIM, interCom));
            checkRecord.setOpentityNum(interCom);
        }
        List<CheckRecord.Entry> entries = new ArrayList<>(10);
        int seq = 0;
        for (Pair<ReportData, CheckTmpl.Entry> p : dataPairs) {
            // ab is true when the row's own side (my company when that dimension is supported,
            // else the entity) sorts before its internal company; it must be computed the same way
            // as in newCheckRecordEntry.
            boolean ab = (ctx.isSpptMyCompany() ? p.p1.getMycompany() : p.p1.getEntity()).compareTo(p.p1.getInternalcompany()) < 0;
            // For group-direction templates only the myop filter applies, and accountdc follows
            // the company order: 0 when the entry's own side sorts first, otherwise 1.
            if (tmpl.isGroupDC()) {
                if (filterEntryMyop(myop, ab, p.p2)) {
                    CheckRecord.Entry entry = newCheckRecordEntry(ctx, checkRecord, p.p2, p.p1, seq++, myCom);
                    entry.setAccountdc(entry.isAb() ? 0 : 1);
                    entries.add(entry);
                }
            } else {
                // isDc here is negated, true for accounts that are not debit-plus. The XOR keeps a
                // pair when isAbDc differs from ab ^ isDc; for example ab true with a debit-plus
                // account gives true, kept when isAbDc is false. So a call with isAbDc true keeps
                // exactly the pairs a call with false drops.
                boolean isDc = !isDc(ctx.getModel().p1, getMembIdFromCache(ctx, PresetConstant.ACCOUNT_DIM, p.p1.getAccount()));
                // 按借贷方向与公司排序方向过滤数据
                if ((isAbDc ^ (ab ^ isDc)) && filterEntryMyop(myop, ab, p.p2)) {
                    CheckRecord.Entry entry = newCheckRecordEntry(ctx, checkRecord, p.p2, p.p1, seq++, myCom);
                    entries.add(entry);
                }
            }
        }
        // If every pair is filtered out no record is produced, so callers never see a record
        // without data entries.
        if (entries.isEmpty()) return null;
        checkRecord.setEntries(entries);
        // 每个分组生成一个差异项汇总分录
        entries.stream().map(IDiffEntry::getGroup).collect(Collectors.toSet()).forEach(k -> {
            entries.add(newCheckRecordEntry(ctx, checkRecord, k));
        });

        return checkRecord;
    }

    /**
     * The id list is read from check parameters under "checkRecordIds"; in action-diff mode the
     * first element in the set's iteration order is reused so a recalculated record keeps an
     * existing id.
     */
    private static Long getCheckRecordId(ICheckContext ctx) {
        Set<Long> checkRecordIds = (Set<Long>) ctx.getCheckParam().get("checkRecordIds");
        if (ctx.getCheckParam().get("actionDiffFlag") != null && !CollectionUtils.isEmpty(checkRecordIds)) {
            return new ArrayList<Long>(checkRecordIds).get(0);
        }
        return GlobalIdUtil.genGlobalLongId();
    }

    /**
     * myop "0" keeps only entries whose entrymyop is "0". Myop "1" keeps entrymyop "1" when ab and
     * "2" otherwise, and "2" is the mirror image; for example myop "1", ab false and entrymyop "2"
     * is kept. Any other value drops everything, and a null myop throws from the String switch.
     */
    private static boolean filterEntryMyop(String myop, boolean isab, CheckTmpl.Entry tmplEntry) {
        switch (myop) {
            case "0":
                return tmplEntry.getEntrymyop().equals(myop);
            case "1":
                return (isab && "1".equals(tmplEntry.getEntrymyop())) ||
                        (!isab && "2".equals(tmplEntry.getEntrymyop()));
            case "2":
                return (isab && "2".equals(tmplEntry.getEntrymyop())) ||
                        (!isab && "1".equals(tmplEntry.getEntrymyop()));
            default:
                return false;
        }
    }

    /**
     * Convenience overload that uses the template number as the record number.
     */
    public static CheckRecord newCheckRecord(ICheckContext ctx, String currency, EntityKey entityKey,
                                             CheckTmpl tmpl, List<Pair<ReportData, CheckTmpl.Entry>> dataPairs, boolean isAbDc, String myop) {
        return newCheckRecord(ctx, tmpl.getNumber(), currency, entityKey, tmpl, dataPairs, isAbDc, myop);
    }

    /**
     * 构建对账记录动态对象
     *
     * @param data
     * @return
     */
    public static DynamicObject buildCheckDynamicObject(ICheckContext ctx, CheckRecord data, Map<Long, String> numbers) {
        // The number comes from the record itself in batch-diff mode; otherwise it is looked up by
        // record id in the map built by batchQueryCheckNumber, so that map must cover every record
        // written in that mode.
        DynamicObject checkRecord = BusinessDataServiceHelper.newDynamicObject(
                "bcm_checkrecord");
        checkRecord.set("id", data.getId());
        checkRecord.set("number", ctx.isBatchDiff() ? data.getNumber() : numbers.get(data.getId()));
        checkRecord.set("diffmode", data.getDiffMode());
        checkRecord.set("elimtype", data.getElimType());
        checkRecord.set("checktmpl", data.getTmpl().getId());
        checkRecord.set("status", data.getStatus());
        checkRecord.set("creator", data.getCreatorid());
        checkRecord.set("createtime", data.getCreatetime());
        checkRecord.set("modifier", data.getModifierid());
        checkRecord.set("modifytime", data.getModifytime());
        checkRecord.set("createorg", data.getCreatorid());
        checkRecord.set("model", data.getModelid());
        checkRecord.set("scene", data.getSceneid());
        checkRecord.set("year", data.getYearid());
        checkRecord.set("period", data.getPeriodid());
        checkRecord.set("currency", data.getCurrencyid());
        checkRecord.set("audittrail", data.getAudittrailid());
        checkRecord.set("process", data.getProcessid());
        checkRecord.set("multigaap", data.getMultigaapid());
        checkRecord.set("datasort", data.getDatasortid());
        checkRecord.set("entity", data.getEntityid());
        checkRecord.set("difference", data.getDifference());
        checkRecord.set("difference2", data.getDifference2());
        checkRecord.set("isautoelim", ctx.getCheckParam().getIsAutoElim());
        checkRecord.set("myentity", data.getMyentityid());
        checkRecord.set("oppositeentity", data.getOpentityid());
        checkRecord.set("myecmoney", data.getMyecmoney());
        checkRecord.set("opecmoney", data.getOpecmoney());
        checkRecord.set("mycvtpath", data.getMycvtpath());
        checkRecord.set("opcvtpath", data.getOpcvtpath());
        checkRecord.set("myrate", data.getMyrate());
        checkRecord.set("oprate", data.getOprate());
        checkRecord.set("mycvtmoney", data.getMycvtmoney());
        checkRecord.set("opcvtmoney", data.getOpcvtmoney());
        checkRecord.set("cvtdifmoney", data.getCvtdifmoney());
        // Create type falls back to CHECK_CREATE when the check parameters carry none, and record
        // type falls back to NORMAL in the same way.
        checkRecord.set("createtype", ctx.getCheckParam().getCreateTypeEnum() == null ? CheckCreateTypeEnum.CHECK_CREATE.value :
                ctx.getCheckParam().getCreateTypeEnum().value);


        checkRecord.set("recordtype", data.getRecordTypeEnum() == null ? CheckRecordTypeEnum.NORMAL.value :
                data.getRecordTypeEnum().value);
        DynamicObjectCollection doc = checkRecord.getDynamicObjectCollection("entryentity");
        int seq = 0;
        // Entry seq is renumbered from 0 in list order, so the group summary entries appended by
        // newCheckRecord get the last sequence numbers.
        for (CheckRecord.Entry entry : data.getEntries()) {
            DynamicObject dynaObj = new DynamicObject(doc.getDynamicObjectType());
            dynaObj.set("id", entry.getId());
            dynaObj.set("seq", seq++);
            dynaObj.set("entrymodel", entry.getEntrymodel());
            dynaObj.set("checktmplentry", entry.getTmplEntry().getEntryId());
            dynaObj.set("dc", entry.getDc());
            dynaObj.set("entryscene", entry.getEntryscene());
            dynaObj.set("entryyear", entry.getEntryyear());
            dynaObj.set("entryperiod", entry.getEntryperiod());
            dynaObj.set("entryprocess", entry.getEntryprocess());
            dynaObj.set("entryaudittrail", entry.getEntryaudittrail());
            dynaObj.set("entryorg", entry.getEntryorg());
            dynaObj.set("entrymycompany", entry.getEntrymycompany());
            dynaObj.set("entrycompany", entry.getEntrycompany());
            dynaObj.set("entrydebitaccout", entry.getEntrydebitaccout());
            dynaObj.set("entrycreditaccout", entry.getEntrycreditaccout());
            dynaObj.set("entrychangetype", entry.getEntrychangetype());
            dynaObj.set("entrymultigaap", entry.getEntrymultigaap());
            dynaObj.set("entrydatasort", entry.getEntrydatasort());
            dynaObj.set("entrycurrency", entry.getEntrycurrency());
            dynaObj.set("entrydim1", entry.getEntrydim1());
            dynaObj.set("entrydim2", entry.getEntrydim2());
            dynaObj.set("entrydim3", entry.getEntrydim3());
            dynaObj.set("entrydim4", entry.getEntrydim4());
            dynaObj.set("entrydim5", entry.getEntrydim5());
            dynaObj.set("entrydim6", entry.getEntrydim6());
            dynaObj.set("entrydebit", entry.getEntrydebit());
            dynaObj.set("entrycredit", entry.getEntrycredit());

            dynaObj.set("entrydebelimval", entry.getEntrydebelimvalue());
            dynaObj.set("entrycreelimval", entry.getEntrycreelimvalue());
            // The boolean difference-item flag is stored as "1" or "0"; getAllDimStr later reads
            // this field back as a boolean.
            dynaObj.set("isdiffitem", entry.isDi() ? "1" : "0");
            dynaObj.set("entrymyecmoney", entry.getMyecmoney());
            dynaObj.set("entryopecmoney", entry.getOpecmoney());
            dynaObj.set("entrymycvtpath", entry.getMycvtpath());
            dynaObj.set("entryopcvtpath", entry.getOpcvtpath());
            dynaObj.set("entrymyrate", entry.getMyrate());
            dynaObj.set("entryoprate", entry.getOprate());
            dynaObj.set("entrymycvtmoney", entry.getMycvtmoney());
            dynaObj.set("entryopcvtmoney", entry.getOpcvtmoney());
            dynaObj.set("entrycvtdifmoney", entry.getCvtdifmoney());
            dynaObj.set("entrymyaccount", entry.getMyaccount());
            dynaObj.set("entryopaccount", entry.getOpaccount());
            dynaObj.set("merge", entry.isMerge());
            // Entries whose diff mode is 5 are always stored as merged, whatever their own merge
            // flag says.
            if (entry.getEntryDiffMode() == 5) {
                dynaObj.set("merge", true);
            }
            dynaObj.set("entryocmoney", entry.getOcmoney());
            dynaObj.set("entrydiffmode", entry.getEntryDiffMode());
            dynaObj.set("difftype", entry.getDiffType());
            // A null or empty group is written as a single space rather than left empty.
            dynaObj.set("groupkey", StringUtils.isEmpty(entry.getGroup()) ? " " : entry.getGroup());
            doc.add(dynaObj);
        }
        return checkRecord;
    }

    public static DynamicObject toCheckDynamicObject(DynamicObject head, DynamicObjectCollection rows) {
        DynamicObject checkRecord = BusinessDataServiceHelper.newDynamicObject(
                "bcm_checkrecord");
        // Rebuilds a check record from a stored head and a set of edited rows. Head fields are
        // copied with status 2 and a new modifier and time, entries are regenerated with new ids,
        // and both difference totals are recomputed from the rows.
        checkRecord.set("id", head.getLong("id"));
        checkRecord.set("diffmode", head.getInt("diffmode"));
        checkRecord.set("checktmpl", head.get("checktmpl"));
        checkRecord.set("status", 2);
        checkRecord.set("creator", head.get("creator.id"));
        checkRecord.set("createtime", head.getDate("createtime"));
        checkRecord.set("modifier", RequestContext.get().getUserId());
        checkRecord.set("modifytime", TimeServiceHelper.now());
        checkRecord.set("createorg", head.get("createorg.id"));
        checkRecord.set("model", head.get("model.id"));
        checkRecord.set("scene", head.get("scene.id"));
        checkRecord.set("year", head.get("year.id"));
        checkRecord.set("period", head.get("period.id"));
        checkRecord.set("currency", head.get("currency.id"));
        checkRecord.set("audittrail", head.get("audittrail.id"));
        checkRecord.set("process", head.get("process.id"));
        checkRecord.set("multigaap", head.get("multigaap.id"));
        checkRecord.set("datasort", head.get("datasort.id"));
        checkRecord.set("entity", head.get("entity.id"));
        checkRecord.set("number", head.get("number"));
        checkRecord.set("elimtype", head.get("elimtype"));
        checkRecord.set("myentity", head.get("myentity"));
        checkRecord.set("oppositeentity", head.get("oppositeentity"));
        checkRecord.set("myecmoney", head.get("myecmoney"));
        checkRecord.set("opecmoney", head.get("opecmoney"));
        checkRecord.set("mycvtpath", head.get("mycvtpath"));
        checkRecord.set("opcvtpath", head.get("opcvtpath"));
        checkRecord.set("myrate", head.get("myrate"));
        checkRecord.set("oprate", head.get("oprate"));
        checkRecord.set("mycvtmoney", head.get("mycvtmoney"));
        checkRecord.set("opcvtmoney", head.get("opcvtmoney"));
        checkRecord.set("cvtdifmoney", head.get("cvtdifmoney"));
        checkRecord.set("recordtype", head.get("recordtype") == null ? "0" : head.get("recordtype"));
        checkRecord.set("mark", head.get("mark"));
        DynamicObjectCollection doc = checkRecord.getDynamicObjectCollection("entryentity");
        int seq = 0;
        BigDecimal difference = BigDecimal.ZERO;
        BigDecimal difference2 = BigDecimal.ZERO;
        DynamicObjectCollection checkRecordEntries = head.getDynamicObjectCollection("entryentity");
        // The first stored entry supplies multigaap and data-sort members for every rebuilt row,
        // so the head must have at least one entry.
        DynamicObject checkRecordEntry = checkRecordEntries.get(0);
        for (DynamicObject row : rows) {
            // The row's account is its debit account if set, otherwise its credit account; that
            // account's direction sets dc to 1 for debit-plus accounts and 0 otherwise.
            DynamicObject account = row.getDynamicObject("entrydebitaccout") != null ?
                    row.getDynamicObject("entrydebitaccout") : row.getDynamicObject("entrycreditaccout");
            boolean dc = getDC(account);
            DynamicObject dynaObj = new DynamicObject(doc.getDynamicObjectType());
            dynaObj.set("id", GlobalIdUtil.genGlobalLongId());
            dynaObj.set("seq", seq++);
            dynaObj.set("entrymodel", head.get("model.id"));
            dynaObj.set("dc", dc ? 1 : 0);
            dynaObj.set("entryscene", head.get("scene.id"));
            dynaObj.set("entryyear", head.get("year.id"));
            dynaObj.set("entryperiod", head.get("period.id"));
            dynaObj.set("entryprocess", head.get("process.id"));
            dynaObj.set("entryaudittrail", row.get("entryaudittrail.id"));
            dynaObj.set("entrymultigaap", checkRecordEntry.get("entrymultigaap.id"));
            dynaObj.set("entrydatasort", checkRecordEntry.get("entrydatasort.id"));
            dynaObj.set("entrycurrency", head.get("currency.id"));
            dynaObj.set("entryorg", row.get("entryorg.id"));
            dynaObj.set("entrycompany", row.get("entrycompany.id"));
            dynaObj.set("entrymycompany", row.get("entrymycompany.id"));
            dynaObj.set("entrydebitaccout", row.get("entrydebitaccout.id"));
            dynaObj.set("entrycreditaccout", row.get("entrycreditaccout.id"));
            dynaObj.set("entrychangetype", row.get("entrychangetype.id"));
            for (String field : CheckConstant.PRESET_DIMFIELDS) {
                dynaObj.set("entry" + field, row.get("entry" + field + ".id"));
            }
            BigDecimal debit = row.getBigDecimal("entrydebit");
            BigDecimal credit = row.getBigDecimal("entrycredit");
            BigDecimal debitelim = row.getBigDecimal("entrydebelimval");
            BigDecimal creditelim = row.getBigDecimal("entrycreelimval");
            dynaObj.set("entrydebit", debit);
            dynaObj.set("entrycredit", credit);
            dynaObj.set("entrydebelimval", debitelim);
            dynaObj.set("entrycreelimval", creditelim);
            // 判断差额项
            dynaObj.set("isdiffitem", BigDecimal.ZERO.compareTo(debit) == 0 && BigDecimal.ZERO.compareTo(credit) == 0 ? "1" : "0");
            // 取旧对账记录中id相同的分录
            DynamicObject oldEntry = null;
            // Rows are paired with stored entries by id with a linear scan; a matched entry
            // overrides the computed difference-item flag and carries over conversion amounts,
            // accounts, template entry, group key and difference type.
            for (DynamicObject entry : checkRecordEntries) {
                if (entry.getLong("id") == row.getLong("id")) {
                    oldEntry = entry;
                    break;
                }
            }
            if (oldEntry != null) {
                dynaObj.set("isdiffitem", oldEntry.get("isdiffitem"));
                dynaObj.set("entrymyecmoney", oldEntry.get("entrymyecmoney"));
                dynaObj.set("entryopecmoney", oldEntry.get("entryopecmoney"));
                dynaObj.set("entrymycvtpath", oldEntry.get("entrymycvtpath"));
                dynaObj.set("entryopcvtpath", oldEntry.get("entryopcvtpath"));
                dynaObj.set("entrymyrate", oldEntry.get("entrymyrate"));
                dynaObj.set("entryoprate", oldEntry.get("entryoprate"));
                dynaObj.set("entrymycvtmoney", oldEntry.get("entrymycvtmoney"));
                dynaObj.set("entryopcvtmoney", oldEntry.get("entryopcvtmoney"));
                dynaObj.set("entrycvtdifmoney", oldEntry.get("entrycvtdifmoney"));
                dynaObj.set("entrymyaccount", oldEntry.get("entrymyaccount"));
                dynaObj.set("entryopaccount", oldEntry.get("entryopaccount"));
                dynaObj.set("checktmplentry", oldEntry.get("checktmplentry"));
                dynaObj.set("groupkey", oldEntry.get("groupkey"));
                dynaObj.set("entryocmoney", oldEntry.getBigDecimal("entryocmoney") == null ?
                        BigDecimal.ZERO : oldEntry.getBigDecimal("entryocmoney"));
                dynaObj.set("difftype", oldEntry.getInt("difftype"));
            }
            // Totals accumulate per row: difference is the sum of debit minus credit and
            // difference2 the sum of the elimination debit minus credit. Rows (100, 0, 80, 0) and
            // (0, 30, 0, 30) give 70 and 50.
            doc.add(dynaObj);
            // 更新差额
            difference = difference.add(debit.subtract(credit));
            difference2 = difference2.add(debitelim.subtract(creditelim));
        }
        checkRecord.set("difference", difference);
        checkRecord.set("difference2", difference2);
        return checkRecord;
    }

    /**
     * True only when drcrdirect equals the debit-plus index string; any other value, including
     * null, means false.
     */
    public static boolean getDC(DynamicObject account) {
        String direct = account.getString("drcrdirect");
        if (DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.getOIndex().equals(direct)) {
            return true;
        }
        return false;
    }

    /**
     * All numbers are fetched in one batch from the bcm_rptadjust code rule, using a temporary
     * object whose createtime is now, and assigned to records in list order; a missing or short
     * result raises a business exception.
     */
    public static Map<Long, String> batchQueryCheckNumber(ICheckContext ctx, List<CheckRecord> recs) {
        Map<Long, String> result = new HashMap<>(recs.size());
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_checkrecord");
        dy.set("createtime", TimeServiceHelper.now());
        String[] number = CodeRuleServiceHelper.getBatchNumber("bcm_rptadjust", dy, null, recs.size());
        if (number == null || number.length != recs.size()) {
            throw new KDBizException(ResManager.loadKDString("获取编码失败，请维护编码规则配置。", "CheckRecordHelper_1", "fi-bcm-business", new Object[]{}));
        }
        for (int i = 0; i < recs.size(); i++) {
            result.put(recs.get(i).getId(), number[i]);
        }
        return result;
    }

    /**
     * One number is issued per distinct key of entity, elimination-type number and template id, so
     * records sharing all three share a number. Three records of which two share a key get two
     * numbers.
     */
    public static Map<String, String> batchQueryElimNumber(ICheckContext ctx, List<CheckRecord> recs) {
        // 实体&抵销类型&模板作为key
        Map<String, String> result = new HashMap<>(16);
        recs.forEach(r -> result.put(r.getEntityid() + "&" + ElimTypeEnum.getEnum(r.getElimType()).getNumber() +
                        "&" + r.getTmpl().getId(),
                null));
        // The map starts with null values, so nullSize is simply the count of distinct keys and
        // the batch request asks for exactly that many numbers.
        int nullSize = result.size();
        if (nullSize > 0) {
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
            dy.set("createtime", TimeServiceHelper.now());
            String[] number = CodeRuleServiceHelper.getBatchNumber("bcm_rptadjust", dy, null, nullSize);
            if (number == null || number.length != nullSize) {
                throw new KDBizException(ResManager.loadKDString("获取编码失败，请维护编码规则配置。", "CheckRecordHelper_1", "fi-bcm-business", new Object[]{}));
            }
            // Numbers are assigned in the HashMap's key order, not in record order.
            ArrayList<String> keys = Lists.newArrayList(result.keySet());
            for (int i = 0; i < nullSize; i++) {
                result.put(keys.get(i), number[i]);
            }
        }
        return result;
    }

    /**
     * 根据对账记录数据构建抵销单主表
     *
     * @param ctx
     * @param source
     * @return
     */
    public static DynamicObject buildElimDynamicObject(ICheckContext ctx, DynamicObject source) {
        // Builds an elimination head from a stored check record. Year and period names for the
        // head name come from the check parameters, while the stored ids come from the source
        // record.
        IDNumberTreeNode yearNode = MemberReader.findMemberById(ctx.getModel().p1, "bcm_fymembertree",
                ctx.getCheckParam().getYear().p1);
        IDNumberTreeNode periodNode = MemberReader.findMemberById(ctx.getModel().p1, "bcm_periodmembertree",
                ctx.getCheckParam().getPeriod().p1);
        DynamicObject elimInfo = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        // Reference ids are read through their "_id" fields, for example model_id and scene_id,
        // instead of loading the referenced objects.
        Long modelid = source.getLong("model_id");
        elimInfo.set("id", GlobalIdUtil.genGlobalLongId());
        elimInfo.set("model", modelid);
        // The name is the template name, year name and period name joined by underscores.
        elimInfo.set("name", String.format("%s_%s_%s", source.get("checktmpl.name"), yearNode.getName(), periodNode.getName()));
        elimInfo.set("scenario", source.getLong("scene_id"));
        elimInfo.set("year", source.getLong("year_id"));
        elimInfo.set("period", source.getLong("period_id"));
        elimInfo.set("audittrail", source.getLong("audittrail_id"));
        elimInfo.set("modifier", RequestContext.get().getUserId());
        elimInfo.set("modifytime", TimeServiceHelper.now());
        elimInfo.set("creator", RequestContext.get().getUserId());
        elimInfo.set("createtime", TimeServiceHelper.now());
        elimInfo.set("spreadjson", null);
        elimInfo.set("data", null);
        elimInfo.set("iscontinuous", null);
        // The process member number is derived from the record's elimination type; the same number
        // is used for the process row in commembentry below.
        elimInfo.set("process", ElimTypeEnum.getEnum(source.getInt("elimtype")).getNumber());
        // Heads are created already audited, with the current user and time as submitter and
        // ratifier.
        elimInfo.set("status", RptAdjustStatusEnum.AUDIT.status());
        // Journal type defaults to "1" when the template has none.
        elimInfo.set("journaltype", StringUtils.isEmpty(source.getString("checktmpl.journaltype")) ?
                "1" : source.get("checktmpl.journaltype"));
        elimInfo.set("balancetype", BalanceTypeEnum.BALANCE.index);
        // islinkage 1 maps to auto-created, 0 to manually created, and any other value to a common
        // adjustment.
        if (source.getInt("checktmpl.islinkage") == 1) {
            elimInfo.set("linkcreatetype", AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus());
        } else if (source.getInt("checktmpl.islinkage") == 0) {
            elimInfo.set("linkcreatetype", AdjustLinkCreateEnum.MANUALCREATEADJUST.getStatus());
        } else {
            elimInfo.set("linkcreatetype", AdjustLinkCreateEnum.COMMONADJUST.getStatus());
        }
        elimInfo.set("description", ResManager.loadKDString("自动生成", "CheckRecordHelper_0", "fi-bcm-business", new Object[]{}));
        elimInfo.set("entity", source.getLong("entity_id"));
        elimInfo.set("extend", null);
        elimInfo.set("checkrecord", source.getLong("id"));
        elimInfo.set("belongorg", source.getLong("entity_id"));
        // 根据抵销类型获取对应业务类型的ID
        elimInfo.set("bussnesstype", AdjustBusinessTypeUtil.getBusinessTypeByProcess(ElimTypeEnum.getEnum(source.getInt("elimtype")).getNumber()));
        elimInfo.set("entrysource", "0");
        elimInfo.set("linkagelinksource", 0);
        elimInfo.set("multiplecurrency", "0");
        elimInfo.set("cvtbeforecurrency", 0L);
        elimInfo.set("sourcetype", ElimRptAdjSourceTypeEnum.AUTO.getValue()); // 来源

        // 设置提交人和提交时间
        elimInfo.set("submitter", RequestContext.get().getUserId());
        elimInfo.set("submittime", TimeServiceHelper.now());
        // 设置审核人和审核时间
        elimInfo.set("ratifier", RequestContext.get().getUserId());
        elimInfo.set("ratifytime", TimeServiceHelper.now());

        // Common-dimension rows are numbered from 0 in the order year, period, scene, process,
        // currency, with data sort appended last under the condition below; dimension ids come
        // from the context's number-to-id map.
        DynamicObjectCollection commembentry = elimInfo.getDynamicObjectCollection("commembentry");
        int seq = 0;
        DynamicObjectType type = commembentry.getDynamicObjectType();
        commembentry.add(getCommonDimDynamicObject(type, ctx.getAllDimNumberIdMapped().get(PresetConstant.FY_DIM),
                source.getLong("year_id"), seq++));
        commembentry.add(getCommonDimDynamicObject(type, ctx.getAllDimNumberIdMapped().get(PresetConstant.PERIOD_DIM),
                source.getLong("period_id"), seq++));
        commembentry.add(getCommonDimDynamicObject(type, ctx.getAllDimNumberIdMapped().get(PresetConstant.SCENE_DIM),
                source.getLong("scene_id"), seq++));
        commembentry.add(getCommonDimDynamicObject(type, ctx.getAllDimNumberIdMapped().get(PresetConstant.PROCESS_DIM),
                getMembIdFromCache(ctx, PresetConstant.PROCESS_DIM, ElimTypeEnum.getEnum(
                        source.getInt("elimtype")).getNumber()), seq++));
        commembentry.add(getCommonDimDynamicObject(type, ctx.getAllDimNumberIdMapped().get(PresetConstant.CURRENCY_DIM),
                source.getLong("currency_id"), seq++));
        // 启用数据处理时，才获取数据处理维度成员
        if (ctx.isSpptDataSort() && source.getLong("datasort_id") != 0) {
            commembentry
                    .add(getCommonDimDynamicObject(type, ctx.getAllDimNumberIdMapped().get(PresetConstant.DATASORT_DIM),
                            source.getLong("datasort_id"), seq++));
        }

        DynamicObjectCollection spreadmembentry = elimInfo.getDynamicObjectCollection("spreadmembentry");
        DynamicObjectType typespread = spreadmembentry.getDynamicObjectType();
        // Every other dimension gets a spread row with no member. Data sort is excluded here even
        // when it was not added as a common row.
        List<String> commonDims = Arrays.asList(new String[]{PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM,
                PresetConstant.SCENE_DIM, PresetConstant.PROCESS_DIM, PresetConstant.CURRENCY_DIM,
                PresetConstant.DATASORT_DIM});
        int seqspread = 0;
        for (String dim : ctx.getAllDims()) {
            if (!commonDims.contains(dim)) {
                spreadmembentry
                        .add(getSpreadDimDynamicObject(typespread, ctx.getAllDimNumberIdMapped().get(dim), null, seqspread++));
            }
        }
        // The number is fetched last, with the filled head passed as the code rule's data object.
        String number = CodeRuleServiceHelper.getNumber("bcm_rptadjust", elimInfo, null);
        elimInfo.set("number", number);
        return elimInfo;
    }

    /**
     * 根据对账记录数据构建抵销单分录数据
     *
     * @param source   对账记录
     * @param elim     bcm_rptadjust
     * @param elimentrytype
     * @return bcm_rptadjustdata
     */
    public static DynamicObjectCollection buildElimDataDynamicObject(DynamicObject source, DynamicObject elim,
                                                                     EntrySourceEnum elimentrytype, ICheckContext ctx) {
        // Aggregates stored check entries into elimination data rows, merging entries that share a
        // dimension string from getAllDimStr.
        long elimid = elim.getLong("id");
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
        DynamicObjectCollection col = new DynamicObjectCollection(template.getDynamicObjectType(), null);
        // Maps dimension string to the first row built for it; later entries with the same string
        // only add to its amounts.
        Map<String, DynamicObject> sumDynaObj = new HashMap<>(16);
        Long modelid = source.getLong("model_id");

        for (DynamicObject entry : source.getDynamicObjectCollection("entryentity")) {
            BigDecimal debitLimVal = entry.getBigDecimal("entrydebelimval");
            BigDecimal creditLimVal = entry.getBigDecimal("entrycreelimval");
            // Entries with both elimination amounts zero produce no row.
            if (debitLimVal.compareTo(BigDecimal.ZERO) == 0 && creditLimVal.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            // sumMoney is signed by the entry's dc: debit minus credit when dc is set, otherwise
            // credit minus debit. For example dc false, debit 80 and credit 0 gives -80.
            boolean isDc = entry.getBoolean("dc");
            String dimstr = getAllDimStr(entry);
            BigDecimal sumMoney = (isDc ? debitLimVal.subtract(creditLimVal) : creditLimVal.subtract(debitLimVal));
            // On a repeat dimension string, debit, credit and sumMoney are added to the existing
            // row; all other fields keep the values of the first entry.
            DynamicObject obj = sumDynaObj.get(dimstr);
            if (null != obj) {
                BigDecimal creditValue = (BigDecimal) obj.get("credit");
                BigDecimal debitValue = (BigDecimal) obj.get("debit");
                obj.set("credit", creditValue.add(creditLimVal));
                obj.set("debit", debitValue.add(debitLimVal));
                obj.set("summoney", sumMoney.add(obj.getBigDecimal("summoney")));
                continue;
            }
            DynamicObject dynaObj = new DynamicObject(template.getDynamicObjectType(), null);
            // The head id is checked only when a new row is about to be created, so input without
            // non-zero amounts never reaches this check.
            if (elimid == 0) {
                throw new KDBizException("Elimid is null, must have a parent entry!");
            }
            dynaObj.set("id", GlobalIdUtil.genGlobalLongId());
            dynaObj.set("adjust", elimid);
            dynaObj.set("model", modelid);
            dynaObj.set("scenario", source.getLong("scene_id"));
            dynaObj.set("year", source.getLong("year_id"));
            dynaObj.set("period", source.getLong("period_id"));
            dynaObj.set("process",
                    getMembIdFromCache(ctx, PresetConstant.PROCESS_DIM, ElimTypeEnum.getEnum(source.getInt("elimtype")).getNumber()));
            // Each dimension goes through getElimMember, which replaces the entry's value with the
            // template entry's elimination setting when one applies.
            dynaObj.set("audittrail",
                    getElimMember(ctx, entry, entry.getLong("entryaudittrail_id"),
                            "elimaudittrail"));
            dynaObj.set("entity", entry.getLong("entryorg_id"));
            dynaObj.set("mycompany", entry.getLong("entrymycompany_id"));
            dynaObj.set("internalcompany", getElimMember(ctx, entry,
                    entry.getLong("entrycompany_id"), "elimcompany"));
            // 抵销科目为左右两边科目的一种
            long debitAccountId = entry.getLong("entrydebitaccout_id");
            long creditAccountId = entry.getLong("entrycreditaccout_id");
            // The candidate account is the debit account if non-zero, else the credit account;
            // getElimMember may replace it with the template's elimination account.
            Long account = debitAccountId != 0 ? debitAccountId : creditAccountId;
            dynaObj.set("account", getElimMember(ctx, entry, account,
                    "elimaccounttree"));
            dynaObj.set("changetype", getElimMember(ctx, entry,
                    entry.getLong("entrychangetype_id"), "elimchangetype"));
            dynaObj.set("currency", entry.get("entrycurrency_id"));
            dynaObj.set("multigaap", entry.get("entrymultigaap_id"));
            dynaObj.set("datasort", entry.get("entrydatasort_id"));
            //必须加判空，自定义维度可能为空
            for (String field : CheckConstant.PRESET_DIMFIELDS) {
                // A user-defined field that is empty on the entry stays null; otherwise the
                // elimination member is resolved and then checkElimUserDefineMember falls back to
                // the dimension's default member when it is not a usable leaf.
                if (entry.get("entry" + field) != null) {
                    dynaObj.set(field, checkElimUserDefineMember(ctx, field, getElimMember(ctx, entry,
                            entry.getLong("entry" + field), "elim" + field)));
                } else {
                    dynaObj.set(field, null);
                }
            }
            // dseq temporarily holds the entry seq so rows can be sorted by source order before
            // renumbering.
            dynaObj.set("dseq", entry.getInt("seq"));
            dynaObj.set("description", source.get("checktmpl.name"));
            dynaObj.set("entrysource", elimentrytype.getValue());
            dynaObj.set("checkrecordentry", entry.getLong("id"));
            dynaObj.set("groupnum", source.get("number"));
            dynaObj.set("debit", entry.getBigDecimal("entrydebelimval"));
            dynaObj.set("credit", entry.getBigDecimal("entrycreelimval"));
            dynaObj.set("summoney", sumMoney);
            dynaObj.set("differ", 0d);
            dynaObj.set("isdefaultcurrency", "1");
            sumDynaObj.put(dimstr, dynaObj);
        }

        //去掉科目借贷合计都为0
        List<DynamicObject> sortList = sumDynaObj.values().stream()
                .filter(e -> e.getBigDecimal("credit").compareTo(BigDecimal.ZERO) != 0
                        || e.getBigDecimal("debit").compareTo(BigDecimal.ZERO) != 0)
                .sorted(Comparator.comparing(e -> e.getInt("dseq"))).collect(Collectors.toList());
        // Rows are renumbered from 1 as zero-padded strings whose width is the digit count of the
        // row count: 12 rows give "01" to "12", 9 rows give "1" to "9".
        int seq = 1;
        int size = String.valueOf(sortList.size()).length();
        for (DynamicObject d : sortList) {
            d.set("dseq", String.format("%0" + size + "d", seq++));
            // Every row's merge field is the check record's entity.
            d.set("merge", source.getLong("entity_id"));
            col.add(d);
        }
        // The display sequence across the collection is then set by the adjustment utility using
        // the sequence sort rule.
        AdjustConvertUtil.setAdjustDataShowSeqByMoreAdjust(col, AdjustDataSortRuleEnum.SEQ_SORT);

        return col;
    }

    //获取所有维度集合
    private static String getAllDimStr(DynamicObject entry) {
        // Difference items are keyed by their own id, so they are never merged with each other or
        // with ordinary entries.
        if (entry.getBoolean("isdiffitem")) {
            //差额项直接用id
            return entry.getString("id");
        }
        // Ordinary entries are keyed by org, internal company, debit account, credit account and
        // change type, plus each user-defined field that is set. These are the stored values, not
        // the elimination members chosen later.
        List<String> dims = new ArrayList<>(10);
        dims.add(entry.getString("entryorg"));
        dims.add(entry.getString("entrycompany"));
        dims.add(entry.getString("entrydebitaccout") == null ? "" : entry.getString("entrydebitaccout"));
        dims.add(entry.getString("entrycreditaccout") == null ? "" : entry.getString("entrycreditaccout"));
        dims.add(entry.getString("entrychangetype"));
        for (String dimNumber : CheckConstant.PRESET_DIMFIELDS) {
            if (entry.get("entry" + dimNumber) != null)
                dims.add(entry.get("entry" + dimNumber).toString());
        }
        // Parts are joined with '@'; empty user-defined fields are omitted rather than kept as
        // blank parts.
        return String.join(String.valueOf('@'), dims);
    }

    /**
     * 构建抵销单主表
     *
     * @param data          CheckRecord
     * @param checkRecordId
     * @param elimNumber
     * @param sourceInfo
     * @return
     */
    public static DynamicObject buildElimDynamicObject(ICheckContext ctx, CheckRecord data,
                                                       Long checkRecordId, String elimNumber, DynamicObject sourceInfo) {
        // Builds an elimination head from an in-memory check record. Creator and create time are
        // reused for submitter, ratifier and reviewer, and the number comes from the caller rather
        // than from a code-rule call.
        IDNumberTreeNode yearNode = MemberReader.findMemberById(ctx.getModel().p1, "bcm_fymembertree",
                ctx.getCheckParam().getYear().p1);
        IDNumberTreeNode periodNode = MemberReader.findMemberById(ctx.getModel().p1, "bcm_periodmembertree",
                ctx.getCheckParam().getPeriod().p1);
        DynamicObject elimInfo = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        elimInfo.set("id", GlobalIdUtil.genGlobalLongId());
        // The name is the template name, year name and period name joined by underscores, using
        // the check parameters' year and period.
        elimInfo.set("name", String.format("%s_%s_%s", data.getTmpl().getName(), yearNode.getName(), periodNode.getName()));
        elimInfo.set("model", data.getModelid());
        elimInfo.set("scenario", data.getSceneid());
        elimInfo.set("year", data.getYearid());
        elimInfo.set("period", data.getPeriodid());
        elimInfo.set("audittrail", data.getAudittrailid());
        elimInfo.set("modifier", data.getModifierid());
        elimInfo.set("modifytime", data.getModifytime());
        elimInfo.set("creator", data.getCreatorid());
        elimInfo.set("createtime", data.getCreatetime());
        // 设置提交人和提交时间
        elimInfo.set("submitter", data.getCreatorid());
        elimInfo.set("submittime", data.getCreatetime());
        // 设置审核人和审核时间
        elimInfo.set("ratifier", data.getCreatorid());
        elimInfo.set("ratifytime", data.getCreatetime());
        elimInfo.set("reviewer", data.getCreatorid());
        elimInfo.set("reviewtime", data.getCreatetime());
        // spreadjson, data, iscontinuous and extend are set to null explicitly.
        elimInfo.set("spreadjson", null);
        elimInfo.set("data", null);
        elimInfo.set("iscontinuous", null);
        // Process number, business type and the process row below all derive from the record's
        // elimination type number.
        elimInfo.set("process", ElimTypeEnum.getEnum(data.getElimType()).getNumber());
        elimInfo.set("status", RptAdjustStatusEnum.AUDIT.status());//已审核
        elimInfo.set("journaltype", data.getTmpl().getJournalType());
        elimInfo.set("balancetype", BalanceTypeEnum.BALANCE.index);
        if (data.getTmpl().isLinkage() == 1) {
            elimInfo.set("linkcreatetype", AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus());
        } else if (data.getTmpl().isLinkage() == 0) {
            elimInfo.set("linkcreatetype", AdjustLinkCreateEnum.MANUALCREATEADJUST.getStatus());
        } else {
            elimInfo.set("linkcreatetype", AdjustLinkCreateEnum.COMMONADJUST.getStatus());
        }
        elimInfo.set("description", ResManager.loadKDString("自动生成", "CheckRecordHelper_0", "fi-bcm-business", new Object[]{}));
        elimInfo.set("entity", data.getEntityid());
        elimInfo.set("extend", null);
        elimInfo.set("checkrecord", checkRecordId);
        elimInfo.set("belongorg", data.getEntityid());
        // 根据抵销类型获取对应业务类型的ID
        elimInfo.set("bussnesstype", AdjustBusinessTypeUtil.getBusinessTypeByProcess(ElimTypeEnum.getEnum(data.getElimType()).getNumber()));

        // 模板所属目录
        elimInfo.set("templatecatalog", data.getTmpl().getTemplatecatalogId());
        // 模板已对账状态
        elimInfo.set("checkstatus", "1");
        elimInfo.set("multiplecurrency", "0");
        elimInfo.set("cvtbeforecurrency", 0L);
        elimInfo.set("sourcetype", ElimRptAdjSourceTypeEnum.AUTO.getValue()); // 来源
        // With no source head the given number is used unchanged. With a source head the number
        // gets a "-1" suffix (X becomes X-1), entrysource is "2", and both heads store each
        // other's id, so sourceInfo is modified in place.
        if (null == sourceInfo) {
            elimInfo.set("number", elimNumber);
            elimInfo.set("entrysource", "0");
            elimInfo.set("linkagelinksource", 0);
        } else {
            // 与来源抵销单互相关联
            elimInfo.set("number", elimNumber + "-1");
            elimInfo.set("entrysource", "2");
            elimInfo.set("linkagelinksource", sourceInfo.getLong("id"));
            sourceInfo.set("linkagelinksource", elimInfo.getLong("id"));
        }
        // Common and spread dimension rows follow the same layout as in the overload that builds
        // from a stored record.
        DynamicObjectCollection commembentry = elimInfo.getDynamicObjectCollection("commembentry");
        int seq = 0;
        DynamicObjectType type = commembentry.getDynamicObjectType();
        commembentry.add(getCommonDimDynamicObject(type, ctx.getAllDimNumberIdMapped().get(PresetConstant.FY_DIM),
                data.getYearid(), seq++));
        commembentry.add(getCommonDimDynamicObject(type, ctx.getAllDimNumberIdMapped().get(PresetConstant.PERIOD_DIM),
                data.getPeriodid(), seq++));
        commembentry.add(getCommonDimDynamicObject(type, ctx.getAllDimNumberIdMapped().get(PresetConstant.SCENE_DIM),
                data.getSceneid(), seq++));
        commembentry.add(getCommonDimDynamicObject(type, ctx.getAllDimNumberIdMapped().get(PresetConstant.PROCESS_DIM),
                getMembIdFromCache(ctx, PresetConstant.PROCESS_DIM, ElimTypeEnum.getEnum(
                        data.getElimType()).getNumber()), seq++));
        commembentry.add(getCommonDimDynamicObject(type, ctx.getAllDimNumberIdMapped().get(PresetConstant.CURRENCY_DIM),
                data.getCurrencyid(), seq++));
        // 启用数据处理时再获取数据处理维度成员
        if (ctx.isSpptDataSort() && data.getDatasortid() != 0) {
            commembentry
                    .add(getCommonDimDynamicObject(type, ctx.getAllDimNumberIdMapped().get(PresetConstant.DATASORT_DIM),
                            data.getDatasortid(), seq++));
        }

        DynamicObjectCollection spreadmembentry = elimInfo.getDynamicObjectCollection("spreadmembentry");
        DynamicObjectType typespread = spreadmembentry.getDynamicObjectType();
        List<String> commonDims = Arrays.asList(new String[]{PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM,
                PresetConstant.SCENE_DIM, PresetConstant.PROCESS_DIM, PresetConstant.CURRENCY_DIM,
                PresetConstant.DATASORT_DIM});
        int seqspread = 0;
        for (String dim : ctx.getAllDims()) {
            if (!commonDims.contains(dim)) {
                spreadmembentry
                        .add(getSpreadDimDynamicObject(typespread, ctx.getAllDimNumberIdMapped().get(dim), null, seqspread++));
            }
        }
        return elimInfo;
    }

    /**
     * 构建抵销分录的动态实体数据包
     *  @param data
     * @param elimInfo   bcm_rptadjust
     * @param checkNumber
     * @param countMap
     * @return
     */
    public static DynamicObjectCollection buildElimDataDynamicObject(ICheckContext ctx, CheckRecord data,
                                                                     DynamicObject elimInfo, String checkNumber, EntrySourceEnum elimentrytype, Map<String, Integer> countMap) {
        // Aggregates in-memory record entries into elimination data rows under the given head,
        // merging entries whose CheckUtil.genElimDimKey key is equal. countMap carries the next
        // row number per elimination number across calls.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("bcm_rptadjustdata");
        DynamicObjectCollection col = new DynamicObjectCollection(entityType, null);
        Map<String, DynamicObject> sumDynaObj = new HashMap<>(16);

        for (CheckRecord.Entry entry : data.getEntries()) {
            CheckTmpl.Entry tmplEntry = entry.getTmplEntry();
            String groupKey = CheckUtil.genElimDimKey(ctx, entry);
            // The default account is the credit account if non-zero, else the debit account; a
            // single configured elimination account overrides it.
            Long accoutId = getElimAcctMemberIdOrDefault(ctx, tmplEntry,
                    entry.getEntrycreditaccout() != 0L ?
                            entry.getEntrycreditaccout() : entry.getEntrydebitaccout());
            // A null account means the chosen account is not a stored or unshared leaf, which
            // stops the build with the template number and row.
            if (accoutId == null) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("对账模板%1$s第%2$s行抵销科目配置应同时满足以下条件：抵销和明细成员，请检查并修改抵销科目配置。", "CheckRecordHelper_5", "fi-bcm-business", new Object[]{}),
                        data.getTmpl().getNumber(), tmplEntry.getSeq()));
            }
            // The amount sign follows the elimination account's direction, not the direction of
            // the entry's own account.
            boolean isDc = DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.getOIndex().equals(
                    MemberReader.findMemberById(ctx.getModel().p1, "bcm_accountmembertree", accoutId).getProperty("drcrdirect"));
            // Merged entries contribute their elimination amounts; all others contribute their raw
            // debit and credit.
            BigDecimal entrydebelimvalue = entry.isMerge() ? entry.getEntrydebelimvalue() : entry.getEntrydebit();
            BigDecimal entrycreelimvalue = entry.isMerge() ? entry.getEntrycreelimvalue() : entry.getEntrycredit();
            // Entries with both amounts zero are skipped, as are the group summary entries, whose
            // amounts newCheckRecordEntry sets to zero.
            if (entrydebelimvalue.compareTo(BigDecimal.ZERO) == 0 && entrycreelimvalue.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            // sumMoney is debit minus credit for debit-plus accounts, otherwise credit minus
            // debit; for example 0 debit and 50 credit on a debit-plus account gives -50.
            BigDecimal sumMoney = (isDc ? entrydebelimvalue.subtract(entrycreelimvalue) :
                    entrycreelimvalue.subtract(entrydebelimvalue));
            // On a repeat key only debit, credit and sumMoney are added; every other field keeps
            // the values of the first entry.
            DynamicObject obj = sumDynaObj.get(groupKey);
            if (null != obj) {
                BigDecimal creditValue = (BigDecimal) obj.get("credit");
                BigDecimal debitValue = (BigDecimal) obj.get("debit");
                obj.set("credit", creditValue.add(entrycreelimvalue));
                obj.set("debit", debitValue.add(entrydebelimvalue));
                obj.set("summoney", sumMoney.add(obj.getBigDecimal("summoney")));
                continue;
            }
            DynamicObject dyn = new DynamicObject(entityType, null);
            // The head must exist before any row is created; its id becomes each row's adjust
            // reference.
            if (elimInfo == null) {
                throw new KDBizException("Elimid is null, must have a parent entry!");
            }
            dyn.set("id", GlobalIdUtil.genGlobalLongId());
            dyn.set("dseq", entry.getSeq());
            dyn.set("adjust", elimInfo.getLong("id"));
            dyn.set("model", entry.getEntrymodel());
            dyn.set("scenario", entry.getEntryscene());
            dyn.set("year", entry.getEntryyear());
            dyn.set("period", entry.getEntryperiod());
            dyn.set("process",
                    getMembIdFromCache(ctx, PresetConstant.PROCESS_DIM, ElimTypeEnum.getEnum(data.getElimType()).getNumber()));
            // Audit trail uses the elimination audit-trail setting only when that range is a
            // single detail with scope VALUE_10 and not custom; otherwise it keeps the entry's own
            // value.
            dyn.set("audittrail", getElimMemberOrDefault(tmplEntry, "elimaudittrail",
                    entry.getEntryaudittrail()));
            dyn.set("entity", entry.getEntryorg());
            dyn.set("merge", data.getEntityid());
            dyn.set("mycompany", entry.getEntrymycompany());
            // The internal company becomes the template's single leaf elimination company when
            // there is one, otherwise stays the entry's company.
            dyn.set("internalcompany", getInternalcompany(ctx, tmplEntry, entry.getEntrycompany()));
            dyn.set("account", accoutId);
            // Change type is always the template entry's elimination change type; the entry's own
            // change type is not used here.
            dyn.set("changetype", tmplEntry.getElimChangetype());
            dyn.set("currency", entry.getEntrycurrency());
            dyn.set("multigaap", entry.getEntrymultigaap());
            dyn.set("datasort", entry.getEntrydatasort());

            // dim1 to dim6 are mapped by index, so PRESET_DIMFIELDS and PRESET_ELIM_DIMFIELDS must
            // list their fields in dim1 to dim6 order.
            dyn.set("dim1", checkElimUserDefineMember(ctx, CheckConstant.PRESET_DIMFIELDS.get(0),
                    getElimMemberOrDefault(tmplEntry, CheckConstant.PRESET_ELIM_DIMFIELDS.get(0),
                            entry.getEntrydim1())));
            dyn.set("dim2", checkElimUserDefineMember(ctx, CheckConstant.PRESET_DIMFIELDS.get(1),
                    getElimMemberOrDefault(tmplEntry, CheckConstant.PRESET_ELIM_DIMFIELDS.get(1),
                            entry.getEntrydim2())));
            dyn.set("dim3", checkElimUserDefineMember(ctx, CheckConstant.PRESET_DIMFIELDS.get(2),
                    getElimMemberOrDefault(tmplEntry, CheckConstant.PRESET_ELIM_DIMFIELDS.get(2),
                            entry.getEntrydim3())));
            dyn.set("dim4", checkElimUserDefineMember(ctx, CheckConstant.PRESET_DIMFIELDS.get(3),
                    getElimMemberOrDefault(tmplEntry, CheckConstant.PRESET_ELIM_DIMFIELDS.get(3),
                            entry.getEntrydim4())));
            dyn.set("dim5", checkElimUserDefineMember(ctx, CheckConstant.PRESET_DIMFIELDS.get(4),
                    getElimMemberOrDefault(tmplEntry, CheckConstant.PRESET_ELIM_DIMFIELDS.get(4),
                            entry.getEntrydim5())));
            dyn.set("dim6", checkElimUserDefineMember(ctx, CheckConstant.PRESET_DIMFIELDS.get(5),
                    getElimMemberOrDefault(tmplEntry, CheckConstant.PRESET_ELIM_DIMFIELDS.get(5),
                            entry.getEntrydim6())));

            dyn.set("description", data.getTmpl().getName());
            dyn.set("entrysource", elimentrytype.getValue());
            dyn.set("checkrecordentry", entry.getId());
            // groupnum ties every row to the check record number passed in.
            dyn.set("groupnum", checkNumber);
            dyn.set("debit", entrydebelimvalue);
            dyn.set("credit", entrycreelimvalue);
            dyn.set("summoney", sumMoney);
            dyn.set("differ", 0d);
            dyn.set("isdefaultcurrency", "1");
            dyn.set("linksource", 0);
            sumDynaObj.put(groupKey, dyn);
        }
        // Rows whose summed debit and credit are both zero are dropped, which can happen when
        // merged entries cancel out.
        sumDynaObj.values().forEach(e -> {
            if (e.getBigDecimal("credit").compareTo(BigDecimal.ZERO) != 0
                    || e.getBigDecimal("debit").compareTo(BigDecimal.ZERO) != 0) {
                col.add(e);
            }
        });
        // Rows are sorted by the original entry seq before being renumbered.
        col.sort(Comparator.comparing(e -> e.getInt("dseq")));
        // 调整序号
        int seq = 1;
        // Numbering continues from the value stored for this head number, so several records
        // writing into one head get consecutive rows: a first call with three rows uses 1 to 3 and
        // stores 4, and the next call starts at 4.
        if (countMap.get(elimInfo.getString("number")) != null) {
            seq = countMap.get(elimInfo.getString("number"));
        }
        for (DynamicObject d : col) {
            d.set("dseq", seq++);
        }
        countMap.put(elimInfo.getString("number"), seq);
        return col;
    }

    /**
     * Creates one bcm_linkadjust_mapping row per elimination data row that references a check
     * record entry, linking entry, head and row under the check-record business type.
     */
    public static void saveAdjustMapping(List<DynamicObject> elimDataDynaObj) {
        List<DynamicObject> AdjustLingMapping = new ArrayList<>(16);
        for (DynamicObject elimData : elimDataDynaObj) {
            // Rows with no check record entry, whether null or 0, get no mapping.
            if (elimData.get("checkrecordentry") == null || elimData.getLong("checkrecordentry") == 0L) {
                continue;
            }
            DynamicObject rowDataMapping = BusinessDataServiceHelper.newDynamicObject("bcm_linkadjust_mapping");
            rowDataMapping.set("model", elimData.getLong("model"));
            rowDataMapping.set("linkid", elimData.getLong("checkrecordentry"));
            rowDataMapping.set("elim", elimData.getLong("adjust"));
            rowDataMapping.set("elimentry", elimData.getLong("id"));
            rowDataMapping.set("biztype", LinkAdjustMappingEnum.CHECK_RECORD.getBizType());
            AdjustLingMapping.add(rowDataMapping);
        }
        // The save is a single batch and is skipped entirely when no row qualified.
        if (AdjustLingMapping.size() > 0) {
            DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("bcm_linkadjust_mapping");
            SaveServiceHelper.save(mapping.getDynamicObjectType(), AdjustLingMapping.toArray());
        }
    }

    /**
     * A null id stays null. For a non-leaf or unknown member the replacement comes from
     * getUserDefineDimId with no id, i.e. the field's "None" member, or null when the field is not
     * mapped.
     */
    private static Long checkElimUserDefineMember(ICheckContext ctx, String field, Long memberId) {
        if (memberId == null) return null;
        IDNumberTreeNode member = MemberReader.findMemberById(ctx.getModel().p2, "bcm_userdefinedmembertree", memberId);
        // 仅已存在的末级成员可直接使用，否则取该维度的默认成员
        if (null != member
                && !IDNumberTreeNode.NotFoundTreeNode.getNumber().equals(member.getNumber())
                && member.isLeaf()) {
            return memberId;
        } else {
            return getUserDefineDimId(ctx, null, field);
        }
    }

    /**
     * The template's elimination company replaces the default only when its range resolved to
     * exactly one member and that member is a leaf; otherwise the given company is returned.
     */
    private static Long getInternalcompany(ICheckContext ctx, CheckTmpl.Entry tmplEntry, Long defaultCompany) {
        Optional<CheckTmpl.EntryDetailWithSign> elimOpt = tmplEntry.getElimDims().stream()
                .filter(e -> "elimcompany".equals(e.getSign())).findFirst();
        if (elimOpt.isPresent() && elimOpt.get().getNumberSet().size() == 1) {
            String number = elimOpt.get().getNumberSet().stream().findFirst().orElse(null);
            Pair<Boolean, Long> pair = elimOpt.get().getNumberIdMap().get(number);
            if (pair != null && pair.p1) {
                return pair.p2;
            }
        }
        return defaultCompany;
    }

    /**
     * Looks in the data-side ranges; returns defaultId unless the sign's range is a single
     * non-custom detail with scope VALUE_10.
     */
    public static Long getMemberOrDefault(CheckTmpl.Entry tmplEntry, String sign, Long defaultId) {
        return getMemberOrDefault(tmplEntry, sign, defaultId, false);
    }

    /**
     * Looks in the elimination ranges for the given sign.
     */
    private static Long getElimMemberOrDefault(CheckTmpl.Entry tmplEntry, String sign, Long defaultId) {
        return getMemberOrDefault(tmplEntry, sign, defaultId, true);
    }

    /**
     * One configured elimination account overrides the default id before validation; with zero or
     * several the default is validated as is.
     */
    private static Long getElimAcctMemberIdOrDefault(ICheckContext ctx, CheckTmpl.Entry tmplEntry, Long defaultId) {
        Long accountId = defaultId;
        Set<String> accounts = tmplEntry.getElimAccountNumbers();
        if (accounts.size() == 1) {
            accountId = getMembIdFromCache(ctx, PresetConstant.ACCOUNT_DIM, accounts.iterator().next());
        }
        // 只接受存储或非共享的末级科目
        IDNumberTreeNode treeNode = MemberReader.findMemberById(ctx.getModel().p1, "bcm_accountmembertree", accountId);
        if (treeNode.isLeaf()
                && (treeNode.getStorageType() == StorageTypeEnum.STORAGE
                || treeNode.getStorageType() == StorageTypeEnum.UNSHARE)) {
            return accountId;
        }
        // Null tells callers the account cannot go on an elimination row; each caller turns it
        // into a business exception.
        return null;
    }

    /**
     * Returns the template's fixed member for the sign or defaultId. The non-null check on
     * elimination dims guards both branches, so even a data-side lookup needs it.
     */
    private static Long getMemberOrDefault(CheckTmpl.Entry tmplEntry, String sign, Long defaultId, boolean isElim) {
        if (tmplEntry.getElimDims() != null) {
            Optional<CheckTmpl.EntryDetailWithSign> opt;
            if (isElim) {
                opt = tmplEntry.getElimDims().stream()
                        .filter(e -> sign.equals(e.getSign())).findFirst();
            } else {
                opt = tmplEntry.getDims().stream()
                        .filter(e -> sign.equals(e.getSign())).findFirst();
            }
            if (opt.isPresent()) {
                CheckTmpl.EntryDetailWithSign dimWithIndex = opt.get();
                if (dimWithIndex != null) {
                    // For example elimdim1 resolving to one leaf member returns that member's id;
                    // a range of several members was already emptied in getMembersByRange, so it
                    // returns defaultId.
                    if (isElim && CheckConstant.PRESET_ELIM_DIMFIELDS.contains(sign)) {
                        // 只对预置维度中含有抵销的维度做单成员的判断
                        if (dimWithIndex.getNumberSet() != null && dimWithIndex.getNumberSet().size() == 1) {
                            String number = dimWithIndex.getNumberSet().stream().findFirst().orElse(null);
                            Pair<Boolean, Long> pair = dimWithIndex.getNumberIdMap().get(number);
                            if (pair != null && pair.p1) {
                                return pair.p2;
                            }
                        }
                    } else {
                        // All other signs, including elimination signs outside the preset
                        // elimination list such as elimaudittrail, use the member only when the
                        // configuration is one non-custom detail with scope VALUE_10.
                        List<CheckTmplEntryDetail> detail = dimWithIndex.getDetails();
                        if (detail != null && detail.size() == 1
                                && detail.get(0).getScope() == RangeEnum.VALUE_10.getValue()
                                && !detail.get(0).isCust()) {
                            return detail.get(0).getMemberTreeId();
                        }
                    }
                }
            }
        }
        return defaultId;
    }

    /**
     * One common-dimension row: dimension id, member id and its sequence number.
     */
    private static DynamicObject getCommonDimDynamicObject(DynamicObjectType objType, Long dimid,
                                                           Long membid, int seq) {
        DynamicObject dynaObj = new DynamicObject(objType);
        dynaObj.set("comdimension", dimid);
        dynaObj.set("commembid", membid);
        dynaObj.set("seq", seq);
        return dynaObj;
    }

    /**
     * One spread-dimension row; callers always pass a null member.
     */
    private static DynamicObject getSpreadDimDynamicObject(DynamicObjectType objType,
                                                           Long dimid, Long membid, int seq) {
        DynamicObject dynaObj = new DynamicObject(objType);
        dynaObj.set("spreaddimension", dimid);
        dynaObj.set("spreadmembid", membid);
        dynaObj.set("seq", seq);
        return dynaObj;
    }

    /**
     * True as soon as any entry of the template matches the row; entries are tried in template
     * order.
     */
    public static boolean matchReportDataAndCheckTmpl(ReportData data, CheckTmpl tmpl) {
        for (CheckTmpl.Entry entry : tmpl.getEntries()) {
            if (matchReportDataAndCheckTmplEntry(data, entry)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A row matches when its account is in the entry's account set and its change type, when set,
     * equals the entry's.
     */
    public static boolean matchReportDataAndCheckTmplEntry(ReportData data, CheckTmpl.Entry entry) {
        if (!entry.getAccountNumbers().contains(data.getAccount())) {
            return false;
        }
        //匹配变动类型
        if (data.getChangetype() != null && !data.getChangetype().equals(entry.getChangetypeNumber())) {
            return false;
        }
        // Difference items never match report data, since their amounts are computed rather than
        // read.
        if (entry.isDiffitem()) return false;
        List<CheckTmpl.EntryDetailWithSign> dims = entry.getDims();
        if (dims != null && dims.size() > 0) {
            for (CheckTmpl.EntryDetailWithSign detailWithSign : dims) {
                String sign = detailWithSign.getSign();
                Set<String> dimSet = detailWithSign.getNumberSet();
                // Internal-company and audit-trail ranges are strict: the row's member must be in
                // the set, and an empty set rejects every row.
                if (PresetConstant.INTERNALCOMPANY_DIM.equals(sign)) {
                    String interloping = data.getInternalcompany();
                    if (!dimSet.contains(interloping))
                        return false;
                } else if (PresetConstant.AUDITTRIAL_DIM.equalsIgnoreCase(sign)) {
                    String interloping = data.getAudittrail();
                    if (!dimSet.contains(interloping)) {
                        return false;
                    }
                } else {
                    // A user-defined sign is compared with the report field at the same index in
                    // PRESET_DIMFIELDS, so "dim1" reads getDim1() and so on.
                    for (int i = 0; i < CheckConstant.PRESET_DIMFIELDS.size(); i++) {
                        if (CheckConstant.PRESET_DIMFIELDS.get(i).equals(sign)) {
                            String udValue;
                            switch (i) {
                                case 0:
                                    udValue = data.getDim1();
                                    break;
                                case 1:
                                    udValue = data.getDim2();
                                    break;
                                case 2:
                                    udValue = data.getDim3();
                                    break;
                                case 3:
                                    udValue = data.getDim4();
                                    break;
                                case 4:
                                    udValue = data.getDim5();
                                    break;
                                case 5:
                                    udValue = data.getDim6();
                                    break;
                                // Indices past 5 fall back to dim1.
                                default:
                                    udValue = data.getDim1();
                            }
                            // Unlike internal company and audit trail, an empty user-defined set
                            // places no constraint on the row.
                            if (dimSet.size() != 0 && !dimSet.contains(udValue)) {
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns null when the context has no parent map; otherwise returns the id of the parent
     * stored for this entity key.
     */
    protected static Long getCommonParent(ICheckContext ctx, EntityKey e) {
        Map<EntityKey, Pair<Long, String>> parentMap = ctx.getParentMap();
        if (parentMap == null) return null;
        // The key must be present in the map, since p1 is read directly from the lookup result.
        return parentMap.get(e).p1;
    }

    /**
     * Member id lookup by dimension number and member number, delegated to CheckUtil.
     */
    protected static Long getMembIdFromCache(ICheckContext ctx, String dimNumber, String membNumber) {
        return CheckUtil.getMembIdFromCache(ctx, dimNumber, membNumber);
    }

    /**
     * Builds one data entry from a report row: member ids are resolved through the context cache,
     * the amount is placed on the debit or credit side, and setEntry then adds conversion details
     * and updates the record's running totals.
     */
    protected static CheckRecord.Entry newCheckRecordEntry(ICheckContext ctx, CheckRecord checkRecord,
                                                           CheckTmpl.Entry tmplEntry, ReportData data,
                                                           int seq, String mycompany) {
        CheckRecord.Entry entry = checkRecord.new Entry();
        entry.setTmplEntry(tmplEntry);
        entry.setId(GlobalIdUtil.genGlobalLongId());
        entry.setSeq(seq);
        entry.setEntrymodel(ctx.getModel().p1);
        entry.setDi(false);
        // Same ordering rule as ab in newCheckRecord, so the filtering there and the flag stored
        // here agree.
        entry.setAb((ctx.isSpptMyCompany() ? data.getMycompany() : data.getEntity()).compareTo(
                data.getInternalcompany()) < 0);
        entry.setEntryscene(checkRecord.getSceneid());
        entry.setEntryyear(checkRecord.getYearid());
        entry.setEntryperiod(checkRecord.getPeriodid());
        // TARPT maps to ARPT and TADJ maps to ADJ; every other process number is used unchanged.
        String processNum = "TARPT".equals(data.getProcess()) ? "ARPT" :
                "TADJ".equals(data.getProcess()) ? "ADJ" : data.getProcess();
        entry.setEntryprocess(getMembIdFromCache(ctx, PresetConstant.PROCESS_DIM, processNum));
        entry.setEntryaudittrail(getMembIdFromCache(ctx, PresetConstant.AUDITTRIAL_DIM, data.getAudittrail()));
        // The org id comes from the row's raw entity column, while entryorgnumber keeps the number
        // reported by getEntity().
        entry.setEntryorg(getMembIdFromCache(ctx, PresetConstant.ENTITY_DIM,
                data.getRow().getString(PresetConstant.ENTITY_DIM)));
        entry.setEntryorgnumber(data.getEntity());
        entry.setEntrymycompany(getMembIdFromCache(ctx, PresetConstant.MYCOMPANY_DIM, data.getMycompany()));
        entry.setEntrycompany(getMembIdFromCache(ctx, PresetConstant.INTERNALCOMPANY_DIM, data.getInternalcompany()));
        entry.setEntrymycompanynumber(data.getMycompany());
        entry.setEntrycompanynumber(data.getInternalcompany());
        Long accountId = getMembIdFromCache(ctx, PresetConstant.ACCOUNT_DIM, data.getAccount());
        // isDc is negated here: accounts that are not debit-plus put the value on the debit side
        // with dc 1, and debit-plus accounts put it on the credit side with dc 0. For example a
        // debit-plus account with value 100 gives debit 0 and credit 100 on its credit account.
        boolean isDc = !isDc(ctx.getModel().p1, accountId);
        entry.setEntrydebitaccout(isDc ? accountId : 0L);
        entry.setEntrycreditaccout(isDc ? 0 : accountId);
        entry.setDc(isDc ? 1 : 0);
        entry.setAccountdc(isDc ? 1 : 0);
        entry.setEntrychangetype(getMembIdFromCache(ctx, PresetConstant.CHANGETYPE_DIM, data.getChangetype()));
        entry.setEntrymultigaap(getMembIdFromCache(ctx, PresetConstant.RULE_DIM, data.getMultigaap()));
        entry.setEntrydatasort(getMembIdFromCache(ctx, PresetConstant.DATASORT_DIM, data.getDatasort()));
        entry.setEntrycurrency(getMembIdFromCache(ctx, PresetConstant.CURRENCY_DIM, data.getCurrency()));
        entry.setEntrydim1(getMembIdFromCache(ctx, ctx.getFieldMapped().get("dim1"), data.getDim1()));
        entry.setEntrydim2(getMembIdFromCache(ctx, ctx.getFieldMapped().get("dim2"), data.getDim2()));
        entry.setEntrydim3(getMembIdFromCache(ctx, ctx.getFieldMapped().get("dim3"), data.getDim3()));
        entry.setEntrydim4(getMembIdFromCache(ctx, ctx.getFieldMapped().get("dim4"), data.getDim4()));
        entry.setEntrydim5(getMembIdFromCache(ctx, ctx.getFieldMapped().get("dim5"), data.getDim5()));
        entry.setEntrydim6(getMembIdFromCache(ctx, ctx.getFieldMapped().get("dim6"), data.getDim6()));
        entry.setEntrydebit(isDc ? data.getValue() : BigDecimal.ZERO);
        entry.setEntrycredit(isDc ? BigDecimal.ZERO : data.getValue());
        // Elimination amounts start at zero.
        entry.setEntrydebelimvalue(BigDecimal.ZERO);
        entry.setEntrycreelimvalue(BigDecimal.ZERO);
        entry.setOcmoney(data.getOcValue());
        // setEntry must run after the account and value are set, since it reads the account id and
        // the row's values to fill conversion fields and record totals.
        setEntry(ctx, checkRecord, data, entry, mycompany, accountId);
        // The org map key is my company (or entity when my company is not supported), '&',
        // internal company; the value is always the row's entity.
        if (ctx.isSpptMyCompany()) {
            checkRecord.getOrgmap().put(data.getMycompany() + '&' + data.getInternalcompany(), data.getEntity());
        } else {
            checkRecord.getOrgmap().put(data.getEntity() + '&' + data.getInternalcompany(), data.getEntity());
        }
        // The sort key is generated last, after every field it might read has been set.
        entry.setSortKey(entry.genSortKey());
        return entry;
    }

    /**
     * 新增差异项汇总分录
     *
     * @param ctx
     * @param checkRecord
     * @param group
     */
    protected static CheckRecord.Entry newCheckRecordEntry(ICheckContext ctx, CheckRecord checkRecord, String group) {
        // Builds the summary entry of a group by parsing the group key: when it contains '@' only
        // the part after the first '@' is used, and that part is split on '&'.
        String dimStr = group;
        if (group.contains(String.valueOf('@'))) {
            dimStr = group.split(String.valueOf('@'))[1];
        }
        // Pieces 0 to 5 are dim1 to dim6 member ids and piece 6 is the audit trail id, so at least
        // seven pieces are required. For example "k@11&12&13&14&15&16&99" gives dim1 11 through
        // dim6 16 and audit trail 99.
        String[] dims = dimStr.split(String.valueOf('&'));

        CheckRecord.Entry entry = checkRecord.new Entry();
        entry.setGroup(group);
        entry.setTmplEntry(null);
        entry.setId(GlobalIdUtil.genGlobalLongId());
        entry.setSeq(0);
        entry.setEntrymodel(ctx.getModel().p1);
        // dc -1, difference flag true and no template entry mark the summary entry; all amounts
        // are zero.
        entry.setDc(-1);
        entry.setDi(true);
        entry.setAb(false);
        entry.setEntryscene(checkRecord.getSceneid());
        entry.setEntryyear(checkRecord.getYearid());
        entry.setEntryperiod(checkRecord.getPeriodid());
        entry.setEntryprocess(checkRecord.getProcessid());
        // Org is 0 when my company is supported, otherwise null; internal company is always
        // ICNone.
        entry.setEntryorg(ctx.isSpptMyCompany() ? 0L : null);
        entry.setEntrymycompany(null);
        entry.setEntrycompany(getMembIdFromCache(ctx, PresetConstant.INTERNALCOMPANY_DIM, "ICNone"));
        entry.setEntryorgnumber(null);
        entry.setEntrymycompanynumber(null);
        entry.setEntrycompanynumber(null);
        entry.setEntrydebitaccout(null);
        entry.setEntrycreditaccout(null);
        entry.setEntrychangetype(null);
        entry.setEntrymultigaap(checkRecord.getMultigaapid());
        entry.setEntrydatasort(checkRecord.getDatasortid());
        entry.setEntrycurrency(checkRecord.getCurrencyid());
        // An empty piece becomes the field's "None" member through getUserDefineDimId.
        entry.setEntrydim1(getUserDefineDimId(ctx, dims[0], CheckConstant.PRESET_DIMFIELDS.get(0)));
        entry.setEntrydim2(getUserDefineDimId(ctx, dims[1], CheckConstant.PRESET_DIMFIELDS.get(1)));
        entry.setEntrydim3(getUserDefineDimId(ctx, dims[2], CheckConstant.PRESET_DIMFIELDS.get(2)));
        entry.setEntrydim4(getUserDefineDimId(ctx, dims[3], CheckConstant.PRESET_DIMFIELDS.get(3)));
        entry.setEntrydim5(getUserDefineDimId(ctx, dims[4], CheckConstant.PRESET_DIMFIELDS.get(4)));
        entry.setEntrydim6(getUserDefineDimId(ctx, dims[5], CheckConstant.PRESET_DIMFIELDS.get(5)));
        // An empty audit-trail piece falls back to the record's audit trail.
        entry.setEntryaudittrail(StringUtils.isEmpty(dims[6]) ? checkRecord.getAudittrailid() : Long.valueOf(dims[6]));
        entry.setEntrydebit(BigDecimal.ZERO);
        entry.setEntrycredit(BigDecimal.ZERO);
        entry.setEntrydebelimvalue(BigDecimal.ZERO);
        entry.setEntrycreelimvalue(BigDecimal.ZERO);
        entry.setSortKey(entry.genSortKey(group));
        entry.setOcmoney(BigDecimal.ZERO);
        return entry;
    }

    /**
     * A non-empty string is parsed as the member id directly.
     */
    protected static Long getUserDefineDimId(ICheckContext ctx, String dimid, String field) {
        if (!StringUtils.isEmpty(dimid)) {
            return Long.valueOf(dimid);
        }
        // Otherwise the field's mapped dimension supplies the member number: the user-define
        // number map's value for that dimension followed by "None". An unmapped field returns
        // null.
        String number = ctx.getFieldMapped().get(field);
        if (!StringUtils.isEmpty(number)) {
            return getMembIdFromCache(ctx, number, ctx.getUserDefineNumberMap().get(number) + "None");
        }
        return null;
    }

    /**
     * Fills the "my" or "opposite" conversion fields of the entry and folds the amounts into the
     * record's running totals, so its results depend on the order entries are created.
     */
    private static void setEntry(ICheckContext ctx, CheckRecord checkRecord, ReportData data,
                                 CheckRecord.Entry entry, String company, Long accountId) {
        boolean isDc = isDc(ctx.getModel().p1, accountId);
        String ec = data.getEc();
        String tc = data.getTc();
        String path;
        // The conversion path is the currency itself when both currencies match, otherwise "EUR ->
        // USD" style text.
        if (ec.equals(tc)) {
            path = tc;
        } else {
            path = ec + " -> " + tc;
        }
        // The path is cleared when both the value and the entity-currency value are zero or null.
        if (BigDecimal.ZERO.compareTo(data.getValue() == null ? BigDecimal.ZERO : data.getValue()) == 0
                && BigDecimal.ZERO.compareTo(data.getEcValue() == null ? BigDecimal.ZERO : data.getEcValue()) == 0) {
            path = "";
        }
        // A row whose internal company differs from the record's "my" company is counted on the my
        // side; a row whose internal company is that company is counted on the opposite side. The
        // rate is always 1.
        if (!company.equals(data.getInternalcompany())) {
            entry.setMyrate(BigDecimal.ONE);
            entry.setMycvtmoney(data.getValue());
            entry.setMyecmoney(data.getEcValue());
            entry.setMycvtpath(path);
            entry.setMyaccount(accountId);
            // isDc here is not negated: debit-plus accounts add into the record totals, and other
            // accounts subtract. For example a my-side value 100 on a credit-natural account turns
            // a running 50 into -50.
            if (isDc) {
                entry.setCvtdifmoney(add(entry.getMycvtmoney(), entry.getOpcvtmoney()));
                checkRecord.setMyecmoney(add(checkRecord.getMyecmoney(), entry.getMyecmoney()));
                checkRecord.setMycvtmoney(add(checkRecord.getMycvtmoney(), entry.getMycvtmoney()));
            } else {
                entry.setCvtdifmoney(subtract(entry.getMycvtmoney(), entry.getOpcvtmoney()));
                checkRecord.setMyecmoney(subtract(checkRecord.getMyecmoney(), entry.getMyecmoney()));
                checkRecord.setMycvtmoney(subtract(checkRecord.getMycvtmoney(), entry.getMycvtmoney()));
            }
            // The first non-empty path is kept for the record, while the rate is overwritten by
            // each entry.
            if (StringUtils.isEmpty(checkRecord.getMycvtpath())) {
                checkRecord.setMycvtpath(entry.getMycvtpath());
            }
            // Only one side of a single entry is ever filled, so the entry's conversion difference
            // is just its own signed value.
            checkRecord.setMyrate(entry.getMyrate());
        } else {
            entry.setOprate(BigDecimal.ONE);
            entry.setOpcvtmoney(data.getValue());
            entry.setOpecmoney(data.getEcValue());
            entry.setOpcvtpath(path);
            entry.setOpaccount(accountId);
            if (isDc) {
                entry.setCvtdifmoney(add(entry.getMycvtmoney(), entry.getOpcvtmoney()));
                checkRecord.setOpecmoney(add(checkRecord.getOpecmoney(), entry.getOpecmoney()));
                checkRecord.setOpcvtmoney(add(checkRecord.getOpcvtmoney(), entry.getOpcvtmoney()));
            } else {
                entry.setCvtdifmoney(subtract(entry.getMycvtmoney(), entry.getOpcvtmoney()));
                checkRecord.setOpecmoney(subtract(checkRecord.getOpecmoney(), entry.getOpecmoney()));
                checkRecord.setOpcvtmoney(subtract(checkRecord.getOpcvtmoney(), entry.getOpcvtmoney()));
            }
            if (StringUtils.isEmpty(checkRecord.getOpcvtpath())) {
                checkRecord.setOpcvtpath(entry.getOpcvtpath());
            }
            checkRecord.setOprate(entry.getOprate());
        }

        // Signs were already applied to each side, so the record's conversion difference is always
        // the plain sum of both sides.
        checkRecord.setCvtdifmoney(add(checkRecord.getMycvtmoney(), checkRecord.getOpcvtmoney()));
    }

    // 缓存dc
    public static boolean isDc(Long modelId, Long acctId) {
        // The per-thread cache is keyed by account id only; the model id is used only on the first
        // lookup of an account within the thread.
        Map<Long, Boolean> acctDcMap = ThreadCache.get("acctDcMap", () -> new HashMap<>());
        Boolean isDc = acctDcMap.get(acctId);
        if (isDc == null) {
            isDc = DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.getOIndex().equals(
                    MemberReader.findMemberById(modelId, "bcm_accountmembertree", acctId).getProperty("drcrdirect")
            );
            acctDcMap.put(acctId, isDc);
        }
        // The result is true only when the account's drcrdirect equals the debit-plus index
        // string.
        return acctDcMap.get(acctId);
    }

    /**
     * Returns null only when both are null; a single null counts as zero, so add(null, 5) is 5.
     */
    public static BigDecimal add(BigDecimal b1, BigDecimal b2) {
        if (b1 == null && b2 == null) {
            return null;
        }
        BigDecimal t1 = b1 == null ? BigDecimal.ZERO : b1;
        BigDecimal t2 = b2 == null ? BigDecimal.ZERO : b2;
        return t1.add(t2);
    }

    /**
     * Same null rules as add; subtract(null, 5) is -5.
     */
    public static BigDecimal subtract(BigDecimal b1, BigDecimal b2) {
        if (b1 == null && b2 == null) {
            return null;
        }
        BigDecimal t1 = b1 == null ? BigDecimal.ZERO : b1;
        BigDecimal t2 = b2 == null ? BigDecimal.ZERO : b2;
        return t1.subtract(t2);
    }

    /**
     * Resolves the elimination member for one stored entry field by finding the template entry
     * that the row's checktmplentry references; without a match the default id is returned.
     */
    private static Long getElimMember(ICheckContext ctx, DynamicObject entry, Long defaultId, String elimsign) {
        CheckTmpl.Entry checktmplentry = null;
        CheckTmpl checkTmpl = null;
        // Every template of every elimination type is scanned on each call, and the first entry
        // with a matching id wins.
        for (Map.Entry<String, List<CheckTmpl>> check : ctx.getCheckTmplMap().entrySet()) {
            for (CheckTmpl t : check.getValue()) {
                for (CheckTmpl.Entry e : t.getEntries()) {
                    if (e.getEntryId().equals(entry.getLong("checktmplentry"))) {
                        checktmplentry = e;
                        checkTmpl = t;
                        break;
                    }
                }
                // 匹配到第一个模板就跳出循环
                if (checktmplentry != null) {
                    break;
                }
            }
            // 匹配到第一个模板就跳出循环
            if (checktmplentry != null) {
                break;
            }
        }
        if (checktmplentry != null) {
            // Change type always takes the template's elimination change type, even when that is
            // null.
            if ("elimchangetype".equals(elimsign)) {
                return checktmplentry.getElimChangetype();
            }
            if ("elimaccounttree".equals(elimsign)) {
                Long accountId = getElimAcctMemberIdOrDefault(ctx, checktmplentry, defaultId);
                if (accountId == null) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("对账模板%1$s第%2$s行抵销科目配置应同时满足以下条件：抵销和明细成员，请检查并修改抵销科目配置。", "CheckRecordHelper_5", "fi-bcm-business", new Object[]{}),
                            checkTmpl.getNumber(), checktmplentry.getSeq()));
                }
                return accountId;
            }
            // The company goes through getInternalcompany so only a single leaf elimination
            // company replaces the default.
            if ("elimcompany".equals(elimsign)) {
                return getInternalcompany(ctx, checktmplentry, defaultId);
            }
            // All remaining signs use the elimination range rules of getMemberOrDefault.
            return getElimMemberOrDefault(checktmplentry, elimsign, defaultId);
        }
        return defaultId;
    }

    /**
     * 重置抵销单平衡状态
     * @param modelId
     * @param elimDynaObj
     * @param elimDataDynaObj
     */
    public static void resetAdjustBalance(Long modelId, Collection<DynamicObject> elimDynaObj,
                                          Collection<DynamicObject> elimDataDynaObj) {
        // Marks elimination heads as unbalanced when any of their balance check models fails the
        // configured balance rule; heads are never set back to balanced here.
        AdjustBalanceCheckService adjustBalanceCheckService = new AdjustBalanceCheckService(modelId);
        // Data rows are grouped by the head id in their adjust field.
        Map<Long, List<DynamicObject>> entryMap = elimDataDynaObj.stream()
                .collect(Collectors.groupingBy(e -> e.getLong("adjust")));
        // Heads without data rows are left as they are.
        for (DynamicObject head : elimDynaObj) {
            List<DynamicObject> entries = entryMap.get(head.getLong("id"));
            if (entries != null && entries.size() > 0) {
                Map<String, AdjustBalanceCheckModel> balanceCheckModelMap =
                        adjustBalanceCheckService.checkAdjustBalance(head, entries);
                for (AdjustBalanceCheckModel checkModel : balanceCheckModelMap.values()) {
                    // One failing check model is enough; the loop stops after setting the head to
                    // unbalanced.
                    if (!checkModel.isDataBalance(adjustBalanceCheckService.getConfigBalance())) {
                        head.set("balancetype", BalanceTypeEnum.UNBALANCE.index);
                        break;
                    }
                }
            }
        }
    }
}
