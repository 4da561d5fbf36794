/*
 * Upgrades one model's check data in three parts. Check templates whose entries hold only a single
 * account or elimination account get a matching row in the multi-account collections. Templates
 * with no audit-trail detail scope get one added on every entry. Older check records are moved to
 * the ARPT process, with adjustment number, entities and converted amounts filled in. Check
 * records are gathered by readyUpgradeData into the shared checkRecordData set, while the two
 * template sets are built inside saveData just before each save; afterwards the check upgrade for
 * the same model runs.
 */
package kd.fi.bcm.business.upgrade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.util.BatchProcessHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description: 账户多对多、审计追踪及对账记录 数据升级
 */
public class AccountMulTransactionUpgradeService extends AbstractUpgradeService{

    // 待更新的账户多对多检查方案
    private Set<DynamicObject> accountMulData;
    // 待更新的审计追踪检查方案
    private Set<DynamicObject> auditTrailData;
    // 待更新的对账记录
    private Set<DynamicObject> checkRecordData;

    public AccountMulTransactionUpgradeService(List<String> parentNumbers, String number, LocaleString name, UpgradeContext context) {
        super(parentNumbers, number, name, context);
    }

    @Override
    protected void readyUpgradeData() {

        // Only check records are gathered here, and they are written back in saveData, so the
        // filtered set being paged does not change while its pages are read.
        readyCheckRecordProcess();
    }

    @Override
    protected void saveData() {
        // 更新 账户多对多
        readyAccountMulData();
        // Templates are saved only when at least one entry received a new account row.
        if(accountMulData != null && accountMulData.size() > 0)
            SaveServiceHelper.save(accountMulData.toArray(new DynamicObject[0]));
        // 插入 审计追踪
        readyAuditTrailData();
        // auditTrailData stays null when the ATTotal or AutoJournal member is missing, and this
        // guard then skips the insert.
        if(auditTrailData != null && auditTrailData.size() > 0)
            SaveServiceHelper.save(auditTrailData.toArray(new DynamicObject[0]));

        if(checkRecordData != null && checkRecordData.size() > 0 ){
            // Records are written with update in chunks of 10000; 25000 records would give three
            // calls of 10000, 10000 and 5000.
            BatchProcessHelper.batchConsume(new ArrayList<>(checkRecordData), 10000, list -> {
                DynamicObject[] savedDys = list.toArray(new DynamicObject[0]);
                SaveServiceHelper.update(savedDys);
            });
        }
    }

    /**
     * Runs the check upgrade for this model only after the template and record changes above have
     * been written.
     */
    @Override
    public void afterSaveData() {
        // 保存后执行对账升级
        CheckUpgradeService.upgradeCheck(context.getModelId());
    }

    /**
     * Copies each entry's single account0 and elim_account0 into the empty multi-select account
     * and elim_account collections, and collects only templates where some entry changed. For
     * example, an entry with no account rows and account0 set gets one row pointing at account0.
     * An entry whose account collection already has rows is left alone, even if account0 differs.
     */
    private void readyAccountMulData(){
        QFilter qf = new QFilter("model", "=", context.getModelId());
        DynamicObject[] checkTmpls = BusinessDataServiceHelper.load(
                "bcm_checktmpl", "entryentity.account, entryentity.account0, entryentity.elim_account, entryentity.elim_account0", new QFilter[]{qf});

        accountMulData = new HashSet<>(16);
        for(DynamicObject checkTmpl : checkTmpls){
            DynamicObjectCollection entries = checkTmpl.getDynamicObjectCollection("entryentity");
            boolean isUpdate = false;
            for(DynamicObject entry : entries){
                DynamicObjectCollection account = entry.getDynamicObjectCollection("account");
                if(account.size() == 0){
                    DynamicObject account0 = entry.getDynamicObject("account0");
                    if(account0 != null){
                        DynamicObject addNew = account.addNew();
                        // Each new link row gets a fresh global id as its pkid and points at the
                        // single-value account through fbasedataid.
                        addNew.set("pkid", GlobalIdUtil.genGlobalLongId());
                        addNew.set("fbasedataid", account0);
                        isUpdate = true;
                    }
                }
                DynamicObjectCollection elim_account = entry.getDynamicObjectCollection("elim_account");
                if(elim_account.size() == 0){
                    DynamicObject elim_account0 = entry.getDynamicObject("elim_account0");
                    if(elim_account0 != null){
                        DynamicObject addNew = elim_account.addNew();
                        addNew.set("pkid", GlobalIdUtil.genGlobalLongId());
                        addNew.set("fbasedataid", elim_account0);
                        isUpdate = true;
                    }
                }
            }
            // isUpdate spans all entries of the template, so one changed entry is enough to save
            // the whole template.
            if(isUpdate){
                accountMulData.add(checkTmpl);
            }
        }
    }

    /**
     * For each template that has no audit-trail scope, every entry gains a detail scope on the
     * AuditTrail dimension pointing at the ATTotal member and an elimination scope pointing at
     * AutoJournal.
     */
    private void readyAuditTrailData(){
        QFilter qf = new QFilter("model", "=", context.getModelId());
        Map<Object, DynamicObject> checkTmpls = BusinessDataServiceHelper.loadFromCache(
                "bcm_checktmpl", new QFilter[]{qf});
        QFilter dimQf = new QFilter("number", "=", "AuditTrail");
        DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(
                "bcm_dimension", new QFilter[]{qf, dimQf});
        QFilter attotalQf = new QFilter("number", "=", "ATTotal");
        DynamicObject attotalDyn = QueryServiceHelper.queryOne(
                "bcm_audittrialmembertree", "id", new QFilter[]{qf, attotalQf});
        QFilter autojournalQf = new QFilter("number", "=", "AutoJournal");
        DynamicObject autojournalQfDyn = QueryServiceHelper.queryOne(
                "bcm_audittrialmembertree", "id", new QFilter[]{qf, autojournalQf});
        // Without either member the new scopes have no target, so the method returns before
        // creating auditTrailData.
        if(attotalDyn == null || autojournalQfDyn == null){
            return;
        }
        auditTrailData = new HashSet<>(16);
        for(DynamicObject checkTmpl : checkTmpls.values()){
            DynamicObjectCollection entries = checkTmpl.getDynamicObjectCollection("entryentity");
            // A single detail scope signed audittrail in any entry marks the whole template as
            // already upgraded, so a rerun adds no second set of scopes.
            boolean isHas = false;
            for(DynamicObject entry : entries){
                DynamicObjectCollection detailscopes = entry.getDynamicObjectCollection("detailscope");
                for(DynamicObject detail : detailscopes){
                    if("audittrail".equals(detail.get("sign"))){
                        isHas = true;
                        break;
                    }
                }
                if(isHas) break;
            }
            if(!isHas){
                for(DynamicObject entry : entries){
                    DynamicObjectCollection detailscopes = entry.getDynamicObjectCollection("detailscope");
                    DynamicObject audittrailDyn = detailscopes.addNew();
                    audittrailDyn.set("id", GlobalIdUtil.genGlobalLongId());
                    // seq is read after addNew, so the new row is numbered last: with three
                    // existing scopes it gets seq 4.
                    audittrailDyn.set("seq", detailscopes.size());
                    audittrailDyn.set("dimension", dimension.getLong("id"));
                    audittrailDyn.set("scope", 10);
                    audittrailDyn.set("memberid", attotalDyn.getLong("id"));
                    audittrailDyn.set("sign", "audittrail");

                    DynamicObjectCollection elimdetailscopes = entry.getDynamicObjectCollection("elimdetailscope");
                    DynamicObject elimaudittrailDyn = elimdetailscopes.addNew();
                    elimaudittrailDyn.set("id", GlobalIdUtil.genGlobalLongId());
                    elimaudittrailDyn.set("seq", elimdetailscopes.size());
                    elimaudittrailDyn.set("elimdimension", dimension.getLong("id"));
                    elimaudittrailDyn.set("elimscope", 10);
                    elimaudittrailDyn.set("elimmemberid", autojournalQfDyn.getLong("id"));
                    elimaudittrailDyn.set("elimsign", "elimaudittrail");
                }
                auditTrailData.add(checkTmpl);
            }
        }
    }

    /**
     * Counts the matching check records, then loads them page by page and rewrites them in memory
     * into checkRecordData without saving. When the model has no ARPT process member, nothing is
     * selected and the set stays empty.
     */
    private void readyCheckRecordProcess() {
        checkRecordData = new HashSet<>(16);
        String modelNum = MemberReader.findModelNumberById(context.getModelId());
        QFilter qf = new QFilter("model", "=", context.getModelId());
        QFilter progressQf = new QFilter("number", "=", "ARPT");
        DynamicObject arptProcess = QueryServiceHelper.queryOne(
                "bcm_processmembertree", "id", new QFilter[]{qf, progressQf});
        if(arptProcess == null){
            return;
        }
        QFilter createTypeFilter = new QFilter("createtype", "!=", CheckCreateTypeEnum.CHECK_CREATE.value);
        List<String> processNums = Arrays.asList("ARPT", "Rpt");
        // A record qualifies when it is outside ARPT and Rpt, or its adjustnumber is empty, a
        // single space or null, or both converted amounts are zero. This or-chain is then ANDed
        // with the model and createtype filters through the filter array.
        QFilter qfCheckRecord = new QFilter("process.number", "not in", processNums);
        qfCheckRecord.or(new QFilter("adjustnumber", "=", " "));
        qfCheckRecord.or(new QFilter("adjustnumber", "=", ""));
        qfCheckRecord.or(new QFilter("adjustnumber", "is null", null));
        qfCheckRecord.or(new QFilter("mycvtmoney", "=", 0).and("opcvtmoney", "=", 0));
        DynamicObject query = QueryServiceHelper.queryOne("bcm_checkrecord", "count(*) as num", new QFilter[]{qf, createTypeFilter,qfCheckRecord});

        // Each callback reads one page of up to 999 records ordered by createtime, with the same
        // three filters as the count, so the pages cover the counted set.
        BatchProcessHelper.pageConsume(query.getInt("num"), 999, index -> {
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bcm_checkrecord", "id,number,status,scene,year," +
                    "period,adjustnumber,process,createtype,myentity,oppositeentity,cvtdifmoney,difference,entryentity.entrymycompany," +
                    "entryentity.entrycompany,entryentity.entrymycvtmoney,entryentity.entryopcvtmoney,mycvtmoney,opcvtmoney,entryentity.dc,entryentity.entrydebit," +
                    "entryentity.entrycredit,entryentity.entryorg,entryentity.entrymyaccount,entryentity.entryopaccount," +
                    "entryentity.entrydebitaccout,entryentity.entrycreditaccout", new QFilter[]{qf,createTypeFilter,qfCheckRecord}, "createtime", index, 999);
            if (dynamicObjects != null && dynamicObjects.length > 0) {
                QFBuilder sourceQF = new QFBuilder();
                sourceQF.add("model", "=", context.getModelId());
                // Adjustment data is fetched once per page, matching groupnum against that page's
                // record numbers.
                sourceQF.add("groupnum", "in", Arrays.stream(dynamicObjects).map(e -> e.getString("number")).collect(Collectors.toSet()));
                DynamicObjectCollection objects = QueryServiceHelper.query("bcm_rptadjustdata",
                        "id,year.id,period.id,scenario.id,adjust.number,groupnum", sourceQF.toArray());
                // The key is year&period&scenario&groupnum, for example 11&22&33&CR01; when two
                // rows share a key, the later one wins.
                Map<String, String> adjustNumMap = objects.stream().collect(Collectors.toMap(k -> k.getLong("year.id") + "&" + k.getLong("period.id") + "&" + k.getLong("scenario.id") + "&" + k.getString("groupnum"),
                        v -> v.getString("adjust.number"), (a, b) -> b));

                for (DynamicObject e : dynamicObjects) {
                    // Every loaded record is moved to the ARPT process, marked CHECKADJUST_CREATE,
                    // and has cvtdifmoney copied from difference, whether or not its entries are
                    // rewritten below.
                    e.set("process", arptProcess.getLong("id"));
                    e.set("createtype", CheckCreateTypeEnum.CHECKADJUST_CREATE.value);
                    e.set("cvtdifmoney",e.getBigDecimal("difference"));
                    // 处理调整方案号为空，主体，对方主体，对方客商
                    dealadjustNumber(e, adjustNumMap);
                    DynamicObjectCollection entryentity = e.getDynamicObjectCollection("entryentity");
                    if(isDealEntryData(e, entryentity)){
                        // Only the first entry decides the record's own entity and opposite
                        // entity.
                        DynamicObject entry = entryentity.get(0);

                        if(StringUtils.isEmpty(entry.getString("entrymycompany.number"))){
                            // 本公司为空时取分录组织
                            e.set("myentity", entry.getLong("entryorg.id"));
                        }else{
                            // Company numbers are resolved to entity member ids within this model
                            // through its model number.
                            IDNumberTreeNode myEntityNode = MemberReader.findEntityMemberByNum(modelNum, entry.getString("entrymycompany.number"));
                            e.set("myentity", myEntityNode.getId());
                        }

                        IDNumberTreeNode opEntityNode = MemberReader.findEntityMemberByNum(modelNum, entry.getString("entrycompany.number"));
                        e.set("oppositeentity", opEntityNode.getId());
                        // 处理本位币金额转换为具体值
                        dealCvtMoney(e, entryentity, entry.getString("entrycompany.number"));
                    }
                    // Records are collected even when their entries were not rewritten, because
                    // the process and createtype changes apply to all of them.
                    checkRecordData.add(e);
                }
            }
        });

    }

    /**
     * Returns true for a non-empty entry list unless the record already has an opposite entity and
     * its first entry has a my or opposite account. For example, an opposite entity id of 0 gives
     * true; an opposite entity with only entryopaccount set gives false.
     */
    private boolean isDealEntryData(DynamicObject rec, DynamicObjectCollection entryentity){
        // 对方主体为空，或本方科目、对方科目均为空时才需要处理
        if(CollectionUtils.isEmpty(entryentity)){
            return false;
        }
        long opEntityId = rec.getLong("oppositeentity.id");
        DynamicObject entry = entryentity.get(0);
        if(opEntityId != 0 && (entry.getLong("entryopaccount.id") != 0 || entry.getLong("entrymyaccount.id") !=0)){
            return false;
        }
        return true;
    }

    /**
     * Fills adjustnumber only for records with status 2, and only when a non-empty match exists;
     * other records keep their value. The key is built in the same year&period&scenario&number
     * order as the map, using the record's scene field for the scenario part.
     */
    private void dealadjustNumber(DynamicObject e, Map<String, String> adjustNumMap) {
        if (2 == e.getInt("status")) {
            String key = e.getLong("year.id")+ "&"+e.getLong("period.id") +"&"+ e.getLong("scene.id") + "&"+e.getString("number");
            String num = adjustNumMap.get(key);
            if (StringUtils.isNotEmpty(num)) {
                e.set("adjustnumber", num);
            }
        }
    }

    /**
     * Splits entries with a nonzero debit or credit by company. Entries whose entrycompany equals
     * the opposite entity number feed my side, and all others feed the opposite side. Debits are
     * subtracted from and credits added to that side's total, and each entry records its account
     * and amount on that side. Example: a debit of 100 for the opposite company and a credit of 40
     * for another company give mycvtmoney -100 and opcvtmoney 40.
     */
    private void dealCvtMoney(DynamicObject e, DynamicObjectCollection entryentity, String oppEntityNum){
        BigDecimal absum = BigDecimal.ZERO;
        BigDecimal basum = BigDecimal.ZERO;
        for (DynamicObject entry : entryentity) {
            BigDecimal entrydebit = entry.getBigDecimal("entrydebit")==null?BigDecimal.ZERO:entry.getBigDecimal("entrydebit");
            BigDecimal entrycredit = entry.getBigDecimal("entrycredit")==null?BigDecimal.ZERO:entry.getBigDecimal("entrycredit");
            // An entry whose debit and credit are both zero (null counts as zero) adds nothing and
            // sets nothing.
            if (BigDecimal.ZERO.compareTo(entrydebit) == 0 && BigDecimal.ZERO.compareTo(entrycredit) == 0) {
                continue;
            }
            if(Objects.equals(entry.getString("entrycompany.number"), oppEntityNum)){
                // 等于对方主体编码的数据明细汇总到我的本位币金额
                if (BigDecimal.ZERO.compareTo(entrydebit) != 0) {
                    // When both debit and credit are nonzero, only the debit is used.
                    absum = absum.subtract(entrydebit);
                    entry.set("entrymyaccount", entry.getLong("entrydebitaccout.id"));
                    entry.set("entrymycvtmoney", entrydebit);
                } else {
                    absum = absum.add(entrycredit);
                    entry.set("entrymyaccount", entry.getLong("entrycreditaccout.id"));
                    entry.set("entrymycvtmoney", entrycredit);
                }
            }else{
                // 不等于对方主体编码的数据转入到对方的本位币金额
                if (BigDecimal.ZERO.compareTo(entrydebit) != 0) {
                    basum = basum.subtract(entrydebit);
                    entry.set("entryopaccount", entry.getLong("entrydebitaccout.id"));
                    entry.set("entryopcvtmoney", entrydebit);
                } else {
                    basum = basum.add(entrycredit);
                    entry.set("entryopaccount", entry.getLong("entrycreditaccout.id"));
                    entry.set("entryopcvtmoney", entrycredit);
                }
            }

        }
        e.set("mycvtmoney", absum);
        e.set("opcvtmoney", basum);
    }
}
