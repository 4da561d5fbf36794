/*
 * Builds a batch of report adjustment heads with their entries for one model, scenario, year and
 * period, then stamps and exports them. A caller starts a head with newAdjustHead, can lay out its
 * page dimensions with initDimPageLayout, and adds entries with addEntry; addEntry creates a head
 * itself when none is current, and next makes the following addEntry start a fresh one. Registered
 * after-handlers run on a head when newAdjustHead replaces it, and on the last head when build or
 * buildDynamic runs. Both build methods first run beforeBuild, which numbers and stamps every head
 * that has entries.
 */
package kd.fi.bcm.common.adjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.CollectionUtil;

public class AdjustBuilder<T extends IAdjustHead> {

    /**
     * Every head created so far, in creation order; build and buildDynamic export from this list.
     */
    private List<IAdjustHead> list = new ArrayList<>(10);

    /**
     * Head that addEntry and initDimPageLayout write into; null before the first head and after
     * next().
     */
    private IAdjustHead current;

    /**
     * Next dseq per group number within the current head; cleared for each new head, so numbering
     * restarts at 1 in every head.
     */
    private Map<String,Integer> groupSeqMap = new HashMap<>(16);

    private long modelId;

    private long scenarioId;

    private long periodId;

    private long yearId;

    /**
     * Created by the first registration; while it is null, excuteAfterHandler does nothing.
     */
    private List<Consumer<IAdjustHead>> afterHandler;

    /**
     * Factory for new heads, such as AdjustHeadDyn or AdjustHeadMap, which decides whether the
     * data is held in DynamicObjects or in maps.
     */
    private Supplier<IAdjustHead> supplier;

    /**
     * Filled on first use by dims(): maps a dimension id to the lowercased entry field name.
     */
    private Map<Long,String> dimMap;

    /**
     * The supplier is a raw type, so its element type is not checked here; it must produce
     * IAdjustHead instances, or newAdjustHead throws a ClassCastException.
     */
    public AdjustBuilder(long modelId, long scenarioId, long yearId, long periodId,Supplier supplier) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.periodId = periodId;
        this.yearId = yearId;
        this.supplier = supplier;
    }

    /**
     * Handlers run in registration order on each finished head; the builder is returned for
     * chaining.
     */
    public AdjustBuilder addSingleAdjustAfterHandler(Consumer<IAdjustHead> consumer){
        if(afterHandler == null){
            afterHandler =new ArrayList<>(16);
        }
        afterHandler.add(consumer);
        return this;
    }

    /**
     * Only drops the reference: the head stays in the list, and the next addEntry creates a new
     * head.
     */
    public AdjustBuilder next(){
        current = null;
        return this;
    }

    public AdjustBuilder newAdjustHead(Consumer<IAdjustHead> consumer){
        newAdjustHead();
        consumer.accept(current);
        return this;
    }

    /**
     * Runs the after-handlers on the previous head before replacing it. It then resets group
     * numbering, creates a head through the supplier, copies the four context ids into it and
     * appends it to the list.
     */
    public IAdjustHead newAdjustHead(){
        excuteAfterHandler(); //保存上一个
        groupSeqMap.clear();
        current = supplier.get();
        initAdjustInfo(current);
        list.add(current);
        return current;
    }

    private void excuteAfterHandler(){
        if(!CollectionUtil.isEmpty(afterHandler) && current!=null){
            afterHandler.forEach(handler->handler.accept(current));
        }
    }

    /**
     * Copies a given layout onto the current head. Spread entries become spread dimensions and the
     * rest become fixed page members with their member ids. A current head must exist.
     */
    public AdjustBuilder initDimPageLayout(Collection<AdjustDimensionEntry> pageLayouts){
        for(AdjustDimensionEntry pageLayout:pageLayouts){
            if(pageLayout.isSpread()){
                current.addSpreadMemberDim(pageLayout.getDimId(),pageLayout.getSeq());
            }else {
                current.addCommonPageMemberDim(pageLayout.getDimId(),pageLayout.getMemeberId(),pageLayout.getSeq());
            }
        }

        return this;
    }

    /**
     * Derives the layout from the model's dimensions in dseq order. Scenario, year and period
     * become fixed members whose ids are read from the head under the lowercased dimension number.
     * Currency is fixed to member DC when the process is RAdj and EC otherwise, and is left out if
     * that member is missing. Process is fixed to the head's process member, and every other
     * dimension is spread. A current head must exist, since current is dereferenced.
     */
    public AdjustBuilder initDimPageLayout(){
        DynamicObjectCollection dimensions = QueryServiceHelper.query("bcm_dimension", "shortnumber,id,dseq,membermodel,issysdimension,name,number,fieldmapped", new QFilter("model", "=", modelId).toArray(),"dseq");
        String dimNumber = null;
        for(DynamicObject dim : dimensions){
            dimNumber = dim.getString("number");
            if(DimTypesEnum.SCENARIO.getNumber().equals(dimNumber)
                    || DimTypesEnum.YEAR.getNumber().equals(dimNumber)
                    || DimTypesEnum.PERIOD.getNumber().equals(dimNumber)){
                current.addCommonPageMemberDim(dim.getLong("id"),(Long) current.get(dimNumber.toLowerCase(Locale.ENGLISH)),dim.getInt("dseq"));
                continue;
            }
            if(DimTypesEnum.CURRENCY.getNumber().equals(dimNumber)){

                final String currencyNum =  "RAdj".equals(current.getProcess()) ? "DC": "EC";

                IDNumberTreeNode node = MemberReader.findCurrencyMemberByNum(MemberReader.findModelNumberById(modelId), currencyNum);
                if(node != IDNumberTreeNode.NotFoundTreeNode) {
                    current.addCommonPageMemberDim(dim.getLong("id"), node.getId(), dim.getInt("dseq"));
                }
                continue;
            }
            if(DimTypesEnum.PROCESS.getNumber().equals(dimNumber)){
                IDNumberTreeNode node = MemberReader.findProcessMemberByNum(MemberReader.findModelNumberById(modelId), current.getProcess());
                current.addCommonPageMemberDim(dim.getLong("id"),node.getId(),dim.getInt("dseq"));
                continue;
            }
            current.addSpreadMemberDim(dim.getLong("id"),dim.getInt("dseq"));
        }
        return this;
    }

    /**
     * Used for both heads and entries, so each entry carries the same scenario, year, period and
     * model ids as the builder.
     */
    private void initAdjustInfo(IAdjust iAdjust){
        iAdjust.setModelId(modelId);
        iAdjust.setPeriodId(periodId);
        iAdjust.setScenarioId(scenarioId);
        iAdjust.setYearId(yearId);
    }

    /**
     * System dimensions map to their lowercased number and others to their lowercased fieldmapped
     * value; addEntry uses the result as the entry field that receives each fixed page member.
     */
    private Map<Long,String> dims(){
        if(dimMap == null){
            dimMap = new HashMap<>(16);
            QueryServiceHelper.query("bcm_dimension", "shortnumber,id,dseq,membermodel,issysdimension,name,number,fieldmapped", new QFilter("model", "=", modelId).toArray(),"dseq")
                    .forEach(e->{
                        if (e.getBoolean("issysdimension")) {
                            dimMap.put(e.getLong("id"), e.getString("number").toLowerCase());
                        } else {
                            dimMap.put(e.getLong("id"), e.getString("fieldmapped").toLowerCase());
                        }
                    });
        }
        return dimMap;
    }

    /**
     * Adds an entry to the current head, creating the head if needed. Example: three calls with
     * group A give dseq 1, 2 and 3, and a first call with group B then gives 1. The entry gets
     * default values, the context ids and one field per fixed page dimension set to its member, so
     * the page layout must be set before adding entries for those fields to be filled.
     */
    public IAdjustEntry addEntry(String groupNum){
        if(current == null){
            newAdjustHead();
        }
        Integer seq = groupSeqMap.getOrDefault(groupNum,1);
        groupSeqMap.put(groupNum,seq+1);

        IAdjustEntry iAdjustEntry = current.newEntry();
        iAdjustEntry.setAdjust(current);
        iAdjustEntry.set("groupnum",groupNum);
        iAdjustEntry.set("isdefaultcurrency","1");

        iAdjustEntry.set("differ",0.0);
        iAdjustEntry.set("dseq",seq);

        initAdjustInfo(iAdjustEntry);
        current.getPageLayoutDim(false)
                .forEach(e->iAdjustEntry.set(this.dims().get(e.getDimId()),e.getMemeberId()));
        return iAdjustEntry;
    }

    /**
     * Lets the consumer fill the entry, then derives summoney, merge and olaporg from it. The
     * consumer must set the account and the entity, because both are looked up right after it
     * returns.
     */
    public AdjustBuilder addEntry(String groupNum, BiConsumer<IAdjustHead,IAdjustEntry> consumer){
        IAdjustEntry iAdjustEntry = addEntry(groupNum);
        consumer.accept(current,iAdjustEntry);

        // The sign of summoney follows the account's debit/credit direction: with a debit-positive
        // account, debit 100 gives 100 and credit 100 gives -100; otherwise the signs flip. Debit
        // wins when both debit and credit are non-zero.
        boolean isDc = DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.getOIndex().equals(MemberReader.findMemberById(modelId, "bcm_accountmembertree", iAdjustEntry.getAccountId())
                .getProperty("drcrdirect"));

        // If debit and credit are both null or zero, summoney is left unset.
        if(iAdjustEntry.getDebit()!=null && iAdjustEntry.getDebit().compareTo(BigDecimal.ZERO)!=0 ){
            iAdjustEntry.set("summoney", isDc ? iAdjustEntry.getDebit() : iAdjustEntry.getDebit().negate());
        }else if(iAdjustEntry.getCredit()!=null && iAdjustEntry.getCredit().compareTo(BigDecimal.ZERO)!=0 ){
            iAdjustEntry.set("summoney", isDc ? iAdjustEntry.getCredit().negate() : iAdjustEntry.getCredit());
        }

        IDNumberTreeNode entity = MemberReader.findEntityMemberById(modelId, iAdjustEntry.getEntity());

        // For a related process, merge is the head's entity and olaporg is the merge node's direct
        // child on the entry entity's path. Otherwise olaporg is the entry entity's own number. On
        // a multi-currency head whose entry has no pre-conversion debit and credit (both null or
        // both zero), the amounts are moved into the cvtbefore fields.
        if(OrgRelaProcessMembPool.isRelaProcess(current.getProcess())){
            //接入内部交易
            iAdjustEntry.set("merge", current.getEntity());

            IDNumberTreeNode mergeNode = MemberReader.findEntityMemberById(modelId, current.getEntity());
            iAdjustEntry.set("olaporg", getParentDirectChild(mergeNode.getNumber(), entity.getLongNumber()));
            //多币别

            if(current.isMultiplecurrency() &&
                    ((iAdjustEntry.get("cvtbeforedebit")==null && iAdjustEntry.get("cvtbeforecredit")==null) ||
                            (BigDecimal.ZERO.equals(iAdjustEntry.get("cvtbeforecredit")) && BigDecimal.ZERO.equals(iAdjustEntry.get("cvtbeforedebit"))))){
                //如果有原币，则调汇分录不用再添加旧数
                iAdjustEntry.set("cvtbeforedebit",iAdjustEntry.get("debit"));
                iAdjustEntry.set("cvtbeforecredit",iAdjustEntry.get("credit"));
                iAdjustEntry.set("cvtbeforesummoney",iAdjustEntry.get("summoney"));

                // Cleared after copying, so the amounts remain only in the cvtbefore fields.
                iAdjustEntry.set("debit",null);
                iAdjustEntry.set("credit",null);
                iAdjustEntry.set("summoney",null);
            }
        }else{
            iAdjustEntry.set("olaporg",entity.getNumber());
        }

        return this;
    }

    /**
     * Splits the long number on ! and returns pNumber joined by _ to the segment right after it.
     * Example: pNumber G1 with long number R!G1!E2!E3 gives G1_E2. Returns null when either input
     * is empty, when pNumber is not a segment, or when it is the last segment.
     */
    private static String getParentDirectChild(String pNumber, String childLongNumber){
        if(!StringUtils.isEmpty(pNumber) && !StringUtils.isEmpty(childLongNumber)){
            String[] spr = childLongNumber.split("!");
            for(int i=0; i<spr.length;i++){
                if(spr[i].equals(pNumber)){
                    if(i != spr.length - 1){
                        return pNumber + "_" + spr[i+1];
                    }
                }
            }
        }
        return null;
    }

    /**
     * Runs the after-handlers on the last head and requests one batch of bill numbers sized to the
     * whole list. Heads with entries are then numbered in list order, and empty heads are skipped
     * without using a number. Each numbered head is stamped with the current user and time as
     * creator and modifier, and its status adds a submitter, reviewer or ratifier with the same
     * time.
     */
    private void beforeBuild(){
        excuteAfterHandler();//保存上一个;
        //处理单据编号
        //处理创建者信息
        final long userId = RequestContext.get().getCurrUserId();
        final Date now = TimeServiceHelper.now();
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        dy.set("createtime", TimeServiceHelper.now());

        String[] number = service.getBatchNumber("bcm_rptadjust", dy,null,list.size());

        int i = 0;
        for(IAdjustHead adjustHead : list){
            if(adjustHead.getEntrys().isEmpty())
                continue;
            adjustHead.setNumber(number[i++]);
            adjustHead.set("creator", userId);
            adjustHead.set("createtime", now);
            adjustHead.set("modifier", userId);
            adjustHead.set("modifytime", now);
            if(RptAdjustStatusEnum.COMMIT.status() == adjustHead.getStatus()){
                adjustHead.set("submitter", userId);
                adjustHead.set("submittime", now);
            } else if(RptAdjustStatusEnum.AUDIT.status() == adjustHead.getStatus()){
                adjustHead.set("reviewer", userId);
                adjustHead.set("reviewtime", now);
            } else if(RptAdjustStatusEnum.RATIFY.status() == adjustHead.getStatus()){
                adjustHead.set("ratifier", userId);
                adjustHead.set("ratifytime", now);
            }
        }
    }

    /**
     * Returns each head's getData, including heads with no entries; for AdjustHeadMap this also
     * writes the entry maps into the head map.
     */
    public List<Object> build() {
        beforeBuild();
        return list.stream().map(e->e.getData()).collect(Collectors.toList());
    }

    /**
     * Returns the head DynamicObjects and, keyed by head id, their entry DynamicObjects; heads
     * without entries are left out of both.
     */
    public Pair<Collection<DynamicObject>,Map<Long,Collection<DynamicObject>>> buildDynamic(){
        beforeBuild();
        Map<Long,Collection<DynamicObject>> datas = new HashMap<>(16);
        Collection<DynamicObject> heads = new ArrayList<>(list.size());
        for(IAdjustHead adjustHead : list) {
            if (adjustHead.getEntrys().isEmpty())
                continue;
            Pair<DynamicObject, Collection<DynamicObject>> p = adjustHead.genDynamic();
            datas.put(adjustHead.getId(),p.p2);
            heads.add(p.p1);
        }

        return Pair.onePair(heads,datas);
    }

    public IAdjustHead getCurrent() {
        return current;
    }
}
