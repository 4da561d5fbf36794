/*
 * Summarizes check-adjustment reconciliation records (bcm_checkrecord, process ARPT) of each
 * selected merge node into summary records (bcm_checkrecordsum) plus link rows
 * (bcm_checkrecord_link) that tie each summary to its source records. beforeExecute loads the
 * detail entries per merge node into rs and skips records already linked to summaries flagged
 * isautoelim "2". doExecute assigns each entry its direct-level own and opposite orgs, groups the
 * entries and builds one summary per group. afterExecute deletes the summaries flagged "0" or "1"
 * and their links, then saves the new ones in the same transaction. State moves through instance
 * fields and through the checkParam keys orgCurrencyMap and orgNum2IdMap, so beforeExecute must
 * run before doExecute and afterExecute.
 */
package kd.fi.bcm.business.check.sum;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.CheckResult;
import kd.fi.bcm.business.check.ICheckService;
import kd.fi.bcm.business.check.helper.EntityServiceHelper;
import kd.fi.bcm.business.check.model.key.EntityKey;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * @Description：内部往来对账数据汇总
 *
 */
public class CheckSumService implements ICheckService {
	/**
	 * Watch logger whose startWatch and infoEnd calls bracket execute, so the final log line
	 * reports the elapsed time.
	 */
	private WatchLogger log;

    /**
     * Run parameters, also used as a shared map: beforeExecute stores the org currency map in it
     * and beforeGroupData stores the org number to id map.
     */
    private CheckParam checkParam;

    /**
     * the key is mergeNumber,the value is entryData
     */
    private Map<String, List<CheckEntryData>> rs = new HashMap<>(16);

    /**
     * Summary headers built by buildCheckRecordSum, kept in memory until afterExecute saves them.
     */
    private List<DynamicObject> checkRecordSumList = new ArrayList<>(16);

    /**
     * Link rows, each tying one new summary to one source record id.
     */
    private List<DynamicObject> checkRecordLinkList = new ArrayList<>(16);
    
    /**
     * Filled by doDelete from the summaries it is about to delete, then handed with the new
     * summaries to CheckSumHelper.batchDealRecordSumNumber before they are saved.
     */
    private Map<String, String> checkRecordSumNums = new HashMap<>(16);

    /**
     * checkParam key for the map from merge org number to currency number.
     */
    private static final String KEY_ORGCURRENCYMAP = "orgCurrencyMap";

    /**
     * checkParam key for the map from direct org number to member id.
     */
    private static final String KEY_ORGNUM2IDMAP = "orgNum2IdMap" ;

    /**
     * Only stores the parameters; no data is read until execute.
     */
    public CheckSumService(CheckParam checkParam) {
    	log = BcmLogFactory.getWatchLogInstance(getClass());
        this.checkParam = checkParam;
    }

    @Override
    public void execute() {
    	// Steps run in a fixed order because each one reads what the one before it filled: rs,
    	// then the summary and link lists.
    	log.startWatch();
        beforeExecute();
        // The entry count is taken after beforeExecute has filled rs, summed over all merge nodes.
        log.info(String.format("[对账数据汇总]%s个合并节点准备明细数据%s条", this.checkParam.getMergeEntityIds().size() , rs.values().stream().map(List::size).reduce(Integer::sum)));
        doExecute();
        log.info(String.format("[对账数据汇总]生成汇总数据%s条，汇总关联关系数据%s条", checkRecordSumList.size(), checkRecordLinkList.size()));
        afterExecute();
        log.info("[对账数据汇总]执行保存数据结束");
        log.infoEnd("[对账数据汇总]执行结束，CheckSumService.execute()方法共耗时。");
    }

    /**
     * Builds rs: for each merge node that has a currency, the detail entries of its
     * check-adjustment records that no isautoelim "2" summary links to yet.
     */
    @SuppressWarnings("unchecked")
	@Override
    public void beforeExecute() {
        //找到所有的合并的方案的组织编码,对账方案里有可能是共享上来的合并节点
        Set<String> MergeNums = MemberReader.change2MemberNumsById(checkParam.getModel().p1, "bcm_entitymembertree", checkParam.getMergeEntityIds());
        // The keys are merge org numbers and the values are currency numbers; the values feed the
        // currency filter and each key picks its own record group below.
        Map<String, String> currencyMap = CheckSumHelper.getOrgCurrencyMap(checkParam);
        checkParam.put(KEY_ORGCURRENCYMAP, currencyMap);

        // 包含对账调整数据的对账记录
        QFBuilder qfBuilder = new QFBuilder("model", "=", checkParam.getModel().p1);
        // The same model, scene, year and period filter is rebuilt in doDelete, so a change here
        // must be made there too.
        qfBuilder.add("scene", "=", checkParam.getScene().p1);
        qfBuilder.add("year", "=", checkParam.getYear().p1);
        qfBuilder.add("period", "=", checkParam.getPeriod().p1);
        // 直接按对账数据的process字段做过滤
        qfBuilder.add("process.number", "=", "ARPT");
        // 币种 逻辑应该是多个组织的本位币
        qfBuilder.add("currency.number", "in", currencyMap.values());
        // Only records created by check adjustment are summarized.
        qfBuilder.add("createtype", "=", CheckCreateTypeEnum.CHECKADJUST_CREATE.value);
        // Restricts by merge node number; the number can belong to a shared node, so the scheme
        // filter on the next line keeps the right tree.
        qfBuilder.add("entity.number", "in", MergeNums);
        qfBuilder.add("entity.cslscheme", "=", checkParam.getCslschemeId());
        // Templates selected for this run.
        qfBuilder.add("checktmpl", "in", checkParam.getCheckTmpl().p1);
        // 所有的根据过滤条件汇总的单据
        DynamicObjectCollection allCheckRecords = QueryServiceHelper.query("bcm_checkrecord", "id,number,model.id,checktmpl.id,entity.id,entity.number,entity.longnumber,myentity.id,myentity.number,myentity.longnumber, oppositeentity.id,oppositeentity.number,oppositeentity.longnumber,currency.number,cvtdifmoney,diffmode, status, isautoelim", qfBuilder.toArray());

        // key 合并组织+币种  value 对账单
        Map<String, List<DynamicObject>> recordMap = allCheckRecords.stream().collect(Collectors.groupingBy(e -> e.getString("entity.number") + e.getString("currency.number")));

        // 已经生成的自动抵消分录的汇总数据
        qfBuilder.add("isautoelim", "=", "2");
        // Reuses the record filter with isautoelim "2" added and runs it on the summary entity, so
        // it finds only the summaries that doDelete, which removes "0" and "1", leaves in place.
        DynamicObjectCollection allSumCheckRecords = QueryServiceHelper.query("bcm_checkrecordsum", "id,entity.number,currency.number", qfBuilder.toArray());

        // 所有生成的自动抵消分录的汇总数据
        Map<String, List<DynamicObject>> sumRecordMap = allSumCheckRecords.stream().collect(Collectors.groupingBy(e -> e.getString("entity.number" ) + e.getString("currency.number")));

        // Each merge node is handled on its own, and rs gets at most one entry list per node.
        for (String mergeNum : MergeNums) {
            // A merge node with no currency cannot be matched to records, so it is skipped.
            if (currencyMap.get(mergeNum) == null) {
                continue;
            }

            // The key joins merge number and that node's currency, for example "M01" with "CNY"
            // gives "M01CNY"; only records in the node's own currency are taken.
            List<DynamicObject> checkRecords = recordMap.getOrDefault(mergeNum + currencyMap.get(mergeNum), new ArrayList<>(16));

            // 当前合并节点没有对账单
            if (checkRecords.size() == 0) {
                continue;
            }

            // 当前合并节点下已经生成过的汇总单
            List<DynamicObject> sumCheckRecords = sumRecordMap.getOrDefault(mergeNum + currencyMap.get(mergeNum), new ArrayList<>(16));

            // 当前合并节点的汇总单不为0，需要过滤掉已经勾选在汇总单中的对账单
            if (sumCheckRecords.size() > 0) {
                // Finds the records already linked to the kept summaries, so the same record is
                // not summarized twice.
                DynamicObjectCollection objectCollection = QueryServiceHelper.query("bcm_checkrecord_link", "checkrecord",
                        new QFilter[]{
                                new QFilter("model", "=", checkParam.getModel().p1),
                                new QFilter("checkrecordsum", "in", sumCheckRecords.stream().map(e -> e.getLong("id")).collect(Collectors.toSet()))
                        });

                // 汇总单已经关联的对账单id
                Set<Long> noNeedCheckRecordId = objectCollection.stream().map(e -> e.getLong("checkrecord")).collect(Collectors.toSet());

                // 过滤掉已经关联的对账单
                checkRecords.removeIf(e -> noNeedCheckRecordId.contains(e.getLong("id")));
            }

            // 若过滤后，当前合并节点没有对账单，则不进行汇总
            if (checkRecords.size() == 0) {
                continue;
            }

            // Collects entries across all batches of this merge node.
            List<CheckEntryData> recordEntryDatas = new ArrayList<>(16);
            // 分批处理
            BatchProcessHelper.batchConsume(checkRecords, 10000, subRecords -> {
                // Batches hold at most 10000 headers, which bounds the size of the id IN filter in
                // the entry query.
                Set<Long> subIds = subRecords.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());

                // build effect checkRecord
                Map<Long, DynamicObjectCollection> allEntryMap = new HashMap<>(subIds.size());
                // Each row is one entry line joined to its header id, so a header with n entries
                // gives n rows.
                DynamicObjectCollection allEntry = QueryServiceHelper.query("bcm_checkrecord", "id,entryentity.id as entryid,entryentity.checktmplentry as checktmplentry, entryentity.isdiffitem as isdiffitem,entryentity.entrydebit as entrydebit,entryentity.entrycredit as entrycredit,entryentity.entrydebelimval as entrydebelimval,entryentity.entrycreelimval as entrycreelimval,entryentity.entrycompany.id as entrycompany.id,entryentity.entrycompany.number as entrycompany.number,entryentity.entrymycompany.id as entrymycompany.id,entryentity.entryorg.id as entryorg.id,entryentity.entrydiffmode as entrydiffmode,entryentity.entrymycvtmoney as entrymycvtmoney,entryentity.entryopcvtmoney as entryopcvtmoney,entryentity.difftype as difftype,entryentity.seq as seq,entryentity.groupkey as groupkey", new QFilter[]{new QFilter("id", "in", subIds)});
                // Groups the entry rows by header id so each header finds its own lines below.
                for (DynamicObject dyn : allEntry) {
                    DynamicObjectCollection entryDoc = allEntryMap.get(dyn.getLong("id"));
                    if (entryDoc == null) {
                        entryDoc = new DynamicObjectCollection();
                        allEntryMap.put(dyn.getLong("id"), entryDoc);
                    }
                    entryDoc.add(dyn);
                }

                // Records without a long number for their own, opposite or merge org are left out,
                // because beforeGroupData derives the direct orgs from those long numbers.
                for (DynamicObject header : subRecords) {
                    // my org, opposite org or merge org long number is empty
                    if (StringUtils.isEmpty(header.getString("myentity.longnumber")) || StringUtils.isEmpty(header.getString("oppositeentity.longnumber")) || StringUtils.isEmpty(header.getString("entity.longnumber"))) {
                        continue;
                    }
                    // Builds one CheckEntryData per entry line, each carrying its header fields.
                    DynamicObjectCollection entries = allEntryMap.get(header.getLong("id"));
                    entries.forEach(entry -> recordEntryDatas.add(new CheckEntryData(header, entry)));
                }
            });

            // A node is stored even when every header was skipped; its empty list then yields no
            // summaries.
            rs.put(mergeNum, recordEntryDatas);
        }
    }

    /**
     * Runs per merge node: beforeGroupData first sets the direct orgs that genDirectEntityKey and
     * isAbByDirectEntity rely on, then the entries are grouped.
     */
    private void doExecute() {
        rs.forEach((mergeOrgNum, entryDatas) -> {
            beforeGroupData(entryDatas, checkParam);
            // Nests groups by template, direct entity key, status, auto-elimination flag and
            // template entry; each path down to the fourth level becomes one summary, and the
            // fifth level becomes its entry lines.
            Map<Long, Map<EntityKey, Map<String, Map<String, Map<Long, List<CheckEntryData>>>>>> rows = entryDatas.parallelStream().collect(
            		Collectors.groupingBy(CheckEntryData::getCheckTmplId, Collectors.groupingBy(CheckEntryData::genDirectEntityKey,
                            Collectors.groupingBy(CheckEntryData::getStatus, Collectors.groupingBy(CheckEntryData::isautoelim, Collectors.groupingBy(CheckEntryData::getCheckTmplEntryId))))));

            buildCheckRecordSum(mergeOrgNum, rows);
        });
    }

    /**
     * Saves the results inside one transaction, then stores a success result in checkParam.
     */
    @Override
    public void afterExecute() {
        TXHandle tx = TX.required() ;
        try {
            // Old summaries are deleted before the new ones are saved, in the same transaction, so
            // a failure leaves the old data in place.
            doDelete();
            if (checkRecordSumList.size() > 0) {
            	// Uses the numbers cached by doDelete, so it must run after doDelete.
            	CheckSumHelper.batchDealRecordSumNumber(checkRecordSumList, checkRecordSumNums);
            	
                // The new object serves only to obtain the entity type for the batch save.
                DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("bcm_checkrecordsum");
                SaveServiceHelper.save(mapping.getDynamicObjectType(), checkRecordSumList.toArray());
            }
            if (checkRecordLinkList.size() > 0) {
                DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("bcm_checkrecord_link");
                SaveServiceHelper.save(mapping.getDynamicObjectType(), checkRecordLinkList.toArray());
            }
        } catch (Throwable e) {
            // Any failure rolls back both delete and save and is rethrown as a business exception
            // with the stack text.
            tx.markRollback();
            log.error("--CheckSumService.afterExecute--:\n" + ThrowableHelper.toString(e));
            throw new KDBizException(e, new ErrorCode("", ThrowableHelper.toString(e)));
        } finally {
            // The handle is always closed, which ends the transaction on either path.
            if (tx != null)
                tx.close();
        }

        // Set only when the save succeeded, since failures throw above.
        checkParam.put("CheckResult", CheckResult.success(null));
    }

    /**
     * 删除
     */
    private void doDelete() {
        // Reads the currency map stored by beforeExecute; it is null if beforeExecute was never
        // called.
        @SuppressWarnings("unchecked")
        Map<String, String> currencyMap = (Map<String, String>) checkParam.get(KEY_ORGCURRENCYMAP);
        // Recomputed the same way as in beforeExecute, so the same merge nodes are covered.
        Set<String> mergeNums = MemberReader.change2MemberNumsById(checkParam.getModel().p1, "bcm_entitymembertree", checkParam.getMergeEntityIds());
        QFBuilder qfBuilder = new QFBuilder("model", "=", checkParam.getModel().p1);
        qfBuilder.add("scene", "=", checkParam.getScene().p1);
        qfBuilder.add("year", "=", checkParam.getYear().p1);
        qfBuilder.add("period", "=", checkParam.getPeriod().p1);
        qfBuilder.add("process.number", "=", "ARPT");
        qfBuilder.add("currency.number", "in", currencyMap.values());
        qfBuilder.add("createtype", "=", CheckCreateTypeEnum.CHECKADJUST_CREATE.value);
        qfBuilder.add("entity.number", "in", mergeNums);
        qfBuilder.add("entity.cslscheme", "=", checkParam.getCslschemeId());
        qfBuilder.add("checktmpl", "in", checkParam.getCheckTmpl().p1);
        //生成的自动抵消分录的汇总和未生成自动抵消分录的汇总
        qfBuilder.add("isautoelim", "in", new String[]{"0", "1"});
        // Uses the record filter from beforeExecute, but on summaries and limited to flags "0" and
        // "1".
        DynamicObjectCollection allSumRecords = QueryServiceHelper.query("bcm_checkrecordsum", "id,number,model,entity,entity.number,myentity,oppositeentity,checktmpl,scene,year,period,currency,currency.number,process,status,isautoelim,createtype", qfBuilder.toArray());
        Map<String, List<DynamicObject>> sumRecordMap = allSumRecords.stream().collect(Collectors.groupingBy(e -> e.getString("entity.number") + e.getString("currency.number")));
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        // Keeps only the summaries in each merge node's own currency, using the same number plus
        // currency key as beforeExecute.
        mergeNums.forEach(mergeNum -> dynamicObjectCollection.addAll(sumRecordMap.getOrDefault(mergeNum + currencyMap.get(mergeNum), new ArrayList<>(16))));
        if (dynamicObjectCollection.size() > 0) {
        	// Caches the numbers of the summaries before they are deleted.
        	CheckSumHelper.cachecheckRecordSumNums(dynamicObjectCollection, checkRecordSumNums);
            Set<Long> checkRecordSumIds = dynamicObjectCollection.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
            // Deletes the summaries by id, and then deletes their link rows in the same model.
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_checkrecordsum"), checkRecordSumIds.toArray());
            DeleteServiceHelper.delete("bcm_checkrecord_link", new QFilter[]{new QFilter("model", "=", checkParam.getModel().p1), new QFilter("checkrecordsum", "in", checkRecordSumIds)});
        }
    }

    /**
     * 分组前，给每一条数据预赋值
     * <p>
     * 将当前对账数据所属合并对账点对应的本级对账点
     *
     * @param entryDatas
     * @param checkParam
     */
    private void beforeGroupData(List<CheckEntryData> entryDatas, CheckParam checkParam) {
        //记录编码对应的id
        Map<String, Long> orgNum2IdMap = new HashMap<>(16);
        // The model number is needed to look up tree members by long number.
        String modelNumber = MemberReader.findModelNumberById(checkParam.getModel().p1);
        entryDatas.forEach(e -> {
            // 当前组织所属的，对应合并点的本级对账组织
            String myMergeDirectOrg = EntityServiceHelper.getMergeDirectLongNumber(e.getMergeLongNumber(), e.getMyOrg().p3);
            IDNumberTreeNode myMergeDirectOrgTreeNode = EntityServiceHelper.findEntityByLongNumber(modelNumber, myMergeDirectOrg);
            e.setDirectMyOrg(Tuple.create(myMergeDirectOrgTreeNode.getId(),myMergeDirectOrgTreeNode.getNumber(), myMergeDirectOrg));
            // putIfAbsent keeps the first id seen for a number; buildCheckRecordSum later turns
            // entity keys back into ids through this map.
            orgNum2IdMap.putIfAbsent(myMergeDirectOrgTreeNode.getNumber(), myMergeDirectOrgTreeNode.getId());

            // 对方机构所属的，对应合并点的本级对账公司
            String opMergeDirectOrg = EntityServiceHelper.getMergeDirectLongNumber(e.getMergeLongNumber(), e.getOpOrg().p3);
            IDNumberTreeNode opMergeDirectOrgTreeNode = EntityServiceHelper.findEntityByLongNumber(modelNumber, opMergeDirectOrg);
            e.setDirectOpOrg(Tuple.create(opMergeDirectOrgTreeNode.getId(),opMergeDirectOrgTreeNode.getNumber(), opMergeDirectOrg));
            orgNum2IdMap.putIfAbsent(opMergeDirectOrgTreeNode.getNumber(), opMergeDirectOrgTreeNode.getId());
        });

        // Overwritten for each merge node, which is why doExecute calls this just before
        // buildCheckRecordSum for the same node.
        checkParam.put(KEY_ORGNUM2IDMAP, orgNum2IdMap);
    }

    /**
     * Turns the grouped entries of one merge node into summary headers with entry lines and link
     * rows, appending them to the instance lists.
     */
    private void buildCheckRecordSum(String mergeOrgNum, Map<Long, Map<EntityKey, Map<String, Map<String, Map<Long, List<CheckEntryData>>>>>> rows) {
        String modelNumber = MemberReader.findModelNumberById(checkParam.getModel().p1);
        // The process of the new summaries depends on isIncludeAdj, while the source records are
        // always read with process ARPT.
        String processNum = this.checkParam.isIncludeAdj() ? "ARPT" : "Rpt";
        IDNumberTreeNode processTreeNode = MemberReader.findProcessMemberByNum(modelNumber, processNum);

        @SuppressWarnings("unchecked")
        Map<String, String> currencyMap = (Map<String, String>) checkParam.get(KEY_ORGCURRENCYMAP);
        // The currency is the merge node's own currency from the shared map.
        IDNumberTreeNode currencyTreeNode = MemberReader.findCurrencyMemberByNum(modelNumber, currencyMap.get(mergeOrgNum));
        IDNumberTreeNode mergeTreeNode = MemberReader.findEntityMemberByNum(modelNumber, mergeOrgNum);
        // When the member found by number is not itself in the merge scope, the first of its
        // shared nodes that is in scope is used instead; if none is, the found member stays.
        if (!checkParam.getMergeEntityIds().contains(mergeTreeNode.getId())) {
            // 合并范围不包含当前节点时，取合并范围内的共享节点
            for (IDNumberTreeNode shareNode : mergeTreeNode.getShareNodes()) {
                if (checkParam.getMergeEntityIds().contains(shareNode.getId())) {
                    mergeTreeNode = shareNode;
                    break;
                }
            }
        }

        @SuppressWarnings("unchecked")
        Map<String, Long> orgNum2IdMap = (Map<String, Long>) checkParam.get(KEY_ORGNUM2IDMAP);
        // One timestamp and one user id are used for every summary of this run.
        Date nowTime = TimeServiceHelper.now();
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // A final copy, because the lambdas below cannot capture the reassigned variable.
        final IDNumberTreeNode sumRecordMergeNode = mergeTreeNode;
        // Creates one summary for each template, direct entity key, status and auto-elimination
        // flag combination.
        rows.forEach((checkTmplId, entityMap) -> entityMap.forEach((entityKey, statusMap) -> statusMap.forEach((status, autoElimMap) -> autoElimMap.forEach((autoElim, entryMap) -> {
		    DynamicObject recordsum = BusinessDataServiceHelper.newDynamicObject("bcm_checkrecordsum");
		    // Ids come from the global generator, so links can point at a summary before it is
		    // saved.
		    recordsum.set("id", GlobalIdUtil.genGlobalLongId());
		    recordsum.set("creator", userId);
		    recordsum.set("createtime", nowTime);
		    recordsum.set("modifier", userId);
		    recordsum.set("modifytime", nowTime);
		    recordsum.set("model", checkParam.getModel().p1);
		    recordsum.set("scene", checkParam.getScene().p1);
		    recordsum.set("year", checkParam.getYear().p1);
		    recordsum.set("period", checkParam.getPeriod().p1);
		    recordsum.set("process", processTreeNode.getId());
		    recordsum.set("currency", currencyTreeNode.getId());
		    recordsum.set("status", status);
		    recordsum.set("checktmpl", checkTmplId);
		    // note: eg:共享上来的合并点，合并范围不包含共享上来的合并点，期望生成的是共享上来的合并点
		    recordsum.set("entity", sumRecordMergeNode.getId());
		
		    // Resolves the direct own and opposite org ids from the entity key through
		    // orgNum2IdMap.
		    Pair<Long, Long> myOpEntityPair = CheckSumHelper.getMyOpEntityIdByEntityKey(entityKey, orgNum2IdMap);
		    recordsum.set("myentity", myOpEntityPair.p1);
		    recordsum.set("oppositeentity", myOpEntityPair.p2);
		    recordsum.set("createtype", checkParam.getCreateTypeEnum().getValue());
		    recordsum.set("isautoelim", autoElim);
		
		    DynamicObjectCollection doc = recordsum.getDynamicObjectCollection("entryentity");
		    // Line numbers start at 0 and run across all template entries of this summary.
		    AtomicInteger seq = new AtomicInteger();
		    List<BigDecimal> myCvtMoneyList = new ArrayList<>(16);
		    List<BigDecimal> opCvtMoneyList = new ArrayList<>(16);
		    List<BigDecimal> myElimMoneyList = new ArrayList<>(16);
		    List<BigDecimal> opElimMoneyList = new ArrayList<>(16);
		    Set<Long> checkRecordIds = new HashSet<>(16);
		    entryMap.forEach((tmplEntryId, entryDatas) -> {
		        // Splits one template entry's data into own-side (true) and opposite-side (false)
		        // lines, so each template entry yields at most two lines.
		        Map<Boolean, List<CheckEntryData>> map = entryDatas.stream().collect(Collectors.groupingBy(CheckEntryData::isAbByDirectEntity));
		        map.forEach((ismy, datas) -> {
		            // 不为空才创建分录,该机构为对子汇总，不存在一方，则不与汇总
		            if (!CollectionUtils.isEmpty(datas)) {
		                DynamicObject entry = new DynamicObject(doc.getDynamicObjectType());
		                entry.set("id", GlobalIdUtil.genGlobalLongId());
		                entry.set("seq", seq.getAndIncrement());
		                entry.set("ismydata", ismy ? "1" : "0");
		                entry.set("checktmplentry", tmplEntryId);
		                // Converted and elimination amounts are summed over the side's data,
		                // starting from zero.
		                BigDecimal cvtMoney = datas.stream().map(CheckEntryData::getEntryCvtMoney).reduce(BigDecimal.ZERO, BigDecimal::add);
		                BigDecimal elimMoney = datas.stream().map(CheckEntryData::getEntryElimMoney).reduce(BigDecimal.ZERO, BigDecimal::add);
		                entry.set("entrycvtmoney", cvtMoney);
		                entry.set("entryelimmoney", elimMoney);
		
		                // 有可能自定义分录为空，方案也是空的；自定义分录不为空，但是可能成员被改了，故需要使用上面的isdiffitem兼容
		                boolean isdiffitem = tmplEntryId == 0 || datas.get(0).isdiffitem();
		                entry.set("isdiffitem", isdiffitem ? "1" : "0");
		                // Side totals are kept apart so the header gets separate own and opposite
		                // sums.
		                if (ismy) {
		                    myCvtMoneyList.add(cvtMoney);
		                    myElimMoneyList.add(elimMoney);
		                } else {
		                    opCvtMoneyList.add(cvtMoney);
		                    opElimMoneyList.add(elimMoney);
		                }
		
		                // Every source record that adds to a line is linked once to this summary.
		                checkRecordIds.addAll(datas.stream().map(CheckEntryData::getHeaderId).collect(Collectors.toSet()));
		                doc.add(entry);
		            }
		        });
		    });
		
		    BigDecimal myCvtMoney = myCvtMoneyList.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
		    BigDecimal opCvtMoney = opCvtMoneyList.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
		    BigDecimal myElimMoney = myElimMoneyList.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
		    BigDecimal opElimMoney = opElimMoneyList.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
		    // The difference is the sum of both sides, for example 100 own and -80 opposite give
		    // 20.
		    BigDecimal cvtDifMoney = myCvtMoney.add(opCvtMoney);
		    recordsum.set("mycvtmoney", myCvtMoney);
		    recordsum.set("opcvtmoney", opCvtMoney);
		    recordsum.set("myelimmoney", myElimMoney);
		    recordsum.set("opelimmoney", opElimMoney);
		    recordsum.set("cvtdifmoney", cvtDifMoney);
		
		    // Summary and links are only collected here; afterExecute saves them.
		    checkRecordSumList.add(recordsum);
		    checkRecordLinkList.addAll(generateCheckRecordLink(recordsum, checkRecordIds));
		}))));
    }

    /**
     * Builds one link per distinct source record id; the set removes duplicates, so each record is
     * linked once per summary.
     */
    private List<DynamicObject> generateCheckRecordLink(DynamicObject header, Set<Long> checkRecordIds) {
        List<DynamicObject> result = new ArrayList<>(16);
        checkRecordIds.forEach(checkRecordId -> {
            DynamicObject link = BusinessDataServiceHelper.newDynamicObject("bcm_checkrecord_link");
            link.set("id", GlobalIdUtil.genGlobalLongId());
            // link add model
            link.set("model", checkParam.getModel().p1);
            // Links point at the header object, whose id is already set.
            link.set("checkrecordsum", header);
            link.set("checkrecord", checkRecordId);
            result.add(link);
        });

        return result;
    }

    /**
     * This service only summarizes data; it does not check differences, so check always throws.
     */
    @Override
    public void check(DiffModeEnum mode) {
        throw new UnsupportedOperationException("kd.fi.bcm.business.check.sum.CheckSumService.check is Unsupported");
    }
}
