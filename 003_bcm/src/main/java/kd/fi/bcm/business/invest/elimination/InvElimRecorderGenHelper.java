/*
 * Builds the header and entry records of an automatically generated equity elimination adjustment
 * from an elimination template and a generation context. genInvElimHeadDyna creates a
 * "bcm_rptadjust" header in SAVE status and fills its common-dimension and spread-dimension
 * collections. It then rewrites the process row, and for the RAdj process also the currency row.
 * genInvElimEntryDyna builds each "bcm_rptadjustdata" line, which stores the header's id and reads
 * the header's process. The context supplies model, scenario, year, period, user, organization and
 * member lookups, and ThreadCache holds the per-thread template process ids and EJE leaf flags.
 */
package kd.fi.bcm.business.invest.elimination;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.elimination.model.GenerateContext;
import kd.fi.bcm.business.invest.elimination.model.InvElimTemplateModel;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.ElimTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.invest.InvDataFromEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class InvElimRecorderGenHelper {

    /**
     * Used only for the debug message written when no effective detail organization is found for
     * an entry.
     */
    private final static WatchLogger log = BcmLogFactory.getWatchLogInstance(InvElimRecorderGenHelper.class);

    /**
     * The caller supplies the bill number. The name joins template, year and period names with
     * underscores, so template "Tmpl", year "Y1" and period "P3" give "Tmpl_Y1_P3".
     */
    public static DynamicObject genInvElimHeadDyna(InvElimTemplateModel template, String number, GenerateContext ctx) {

        DynamicObject elimInfo = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        // A fresh global id is assigned here because genInvElimEntryDyna copies it into each
        // entry's "adjust" field, so entries can only be built after this header exists.
        elimInfo.set("id", GlobalIdUtil.genGlobalLongId());
        elimInfo.set("linkagelinksource", 0L);
        elimInfo.set("name", template.getName() + "_" + ctx.getFyName() + "_" + ctx.getPeriodName());
        elimInfo.set("model", ctx.getModelId());
        elimInfo.set("scenario", ctx.getScenarioId());
        elimInfo.set("year", ctx.getFyId());
        elimInfo.set("period", ctx.getPeriodId());
        elimInfo.set("modifier", ctx.getUser());
        elimInfo.set("modifytime", ctx.getNowTime());
        elimInfo.set("creator", ctx.getUser());
        elimInfo.set("createtime", ctx.getNowTime());
        elimInfo.set("submitter", ctx.getUser());
        elimInfo.set("submittime", ctx.getNowTime());
        elimInfo.set("spreadjson",null);
        elimInfo.set("data",null);
        elimInfo.set("iscontinuous",null);

        String process = template.getProcess();
        elimInfo.set("process", process);
        // The business type is derived from the template's process number, so it changes whenever
        // the template process changes.
        elimInfo.set("bussnesstype", AdjustBusinessTypeUtil.getBusinessTypeByProcess(process));
        elimInfo.set("belongorg", ctx.getOrgUnitId());
        elimInfo.set("status", RptAdjustStatusEnum.SAVE.status());
        elimInfo.set("journaltype", template.getJournaltype());
        elimInfo.set("balancetype", template.getBalanceType().getIndex());
        elimInfo.set("linkcreatetype", template.getLinkCreateType().getValue());
        elimInfo.set("description", ResManager.loadKDString("自动生成-权益抵销", "InvElimRecorderGenHelper_0", "fi-bcm-business", new Object[0]));
        elimInfo.set("entity", ctx.getOrgUnitId());

        elimInfo.set("extend",null);
        elimInfo.set("checkrecord", template.getTemplateId());          //单据上询源需要template规则ID
        elimInfo.set("number", number);
        elimInfo.set("entrysource","0");
        elimInfo.set("multiplecurrency", "0");
        elimInfo.set("cvtbeforecurrency", 0L);
        elimInfo.set("sourcetype", ElimRptAdjSourceTypeEnum.AUTO.getValue());

        // Common-dimension rows are numbered from 1 in the iteration order of the context's map,
        // whose keys are dimension ids and whose values are member ids.
        DynamicObjectCollection commembentry = elimInfo.getDynamicObjectCollection("commembentry");
        int seq = 1;
        DynamicObjectType type = commembentry.getDynamicObjectType();
        for (Map.Entry<Long, Long> entry : ctx.getCommDimMap().entrySet()) {
            commembentry.add(getCommonDimDynamicObject(type, entry.getKey(), entry.getValue(), seq++));
        }
        // This must run after the loop above, because it rewrites existing rows in place instead
        // of adding new ones.
        dealProcessCY(ctx, process, commembentry, type);

        DynamicObjectCollection spreadmembentry = elimInfo.getDynamicObjectCollection("spreadmembentry");
        type = spreadmembentry.getDynamicObjectType();
        // Spread rows restart numbering at 1, with default dimensions first and then user-defined
        // ones, all with no member set.
        seq = 1;
        for (Long dim : ctx.getSpreadDefaultDim()) {
            spreadmembentry.add(getSpreadDimDynamicObject(type, dim, null, seq++));
        }
        for (Long dim : ctx.getSpreadUserDefineDim()) {
            spreadmembentry.add(getSpreadDimDynamicObject(type, dim, null, seq++));
        }
        return elimInfo;
    }

    /**
     * Walks every common-dimension row. The process-dimension row gets the template process member
     * while keeping its seq. Only for the RAdj process is the currency-dimension row also reset to
     * the unit-currency member.
     */
    private static void dealProcessCY(GenerateContext ctx, String process, DynamicObjectCollection commembentry, DynamicObjectType type) {
        String comDimension = "comdimension";
        for (DynamicObject entry : commembentry) {
            long dimIdProcess = ctx.getDimIdByNumber(PresetConstant.PROCESS_DIM);
            if (dimIdProcess == entry.getLong(comDimension)) {
                int dimSeq = entry.getInt("seq");
                DynamicObject processDy = getCommonDimDynamicObject(type, dimIdProcess,
                        ctx.getMembId("bcm_processmembertree", process), dimSeq);
                setCommonDimDynamicObject(entry, processDy);
            }

            // For any other process the currency row keeps whatever member the context map gave
            // it.
            if (!"RAdj".equals(process)) {
                continue;
            }
            long dimIdCurrency = ctx.getDimIdByNumber(PresetConstant.CURRENCY_DIM);
            if (dimIdCurrency == entry.getLong(comDimension)) {
                int dimSeq = entry.getInt("seq");
                DynamicObject cyDy = getCommonDimDynamicObject(type, dimIdCurrency,
                        ctx.getMembId("bcm_currencymembertree", ctx.getUnitCurrency()), dimSeq);
                setCommonDimDynamicObject(entry, cyDy);
            }
        }
    }

    /**
     * Called after the entry's currency is first set, so for RAdj the unit currency replaces the
     * detail-entity currency that an investment-adjustment template would otherwise choose.
     */
    private static void dealEntryProcessCY(String process, GenerateContext ctx, DynamicObject dynaObj) {
        if ("RAdj".equals(process)) {
            dynaObj.set("currency", ctx.getMembId("bcm_currencymembertree", ctx.getUnitCurrency()));
        }
    }

    private static DynamicObject getCommonDimDynamicObject(DynamicObjectType objType, Long dimid, Long membid, int seq) {
        DynamicObject dynaObj = new DynamicObject(objType);
        dynaObj.set("comdimension", dimid);
        dynaObj.set("commembid", membid);
        dynaObj.set("seq", seq);
        return dynaObj;
    }

    /**
     * Copying field values keeps the row at its original position in the collection rather than
     * removing it and adding a replacement.
     */
    private static void setCommonDimDynamicObject(DynamicObject modify, DynamicObject value) {
        modify.set("comdimension", value.get("comdimension"));
        modify.set("commembid", value.get("commembid"));
        modify.set("seq", value.get("seq"));
    }

    private static DynamicObject getSpreadDimDynamicObject(DynamicObjectType objType, Long dimid, Long membid, int seq) {
        DynamicObject dynaObj = new DynamicObject(objType);
        dynaObj.set("spreaddimension", dimid);
        dynaObj.set("spreadmembid", membid);
        dynaObj.set("seq", seq);
        return dynaObj;
    }


    //模板指定了流程时取模板流程，否则使用投资调整抵销模板时取IRpt，其余取EJE/EOE
    private static long getProcessId(InvElimTemplateModel template, GenerateContext ctx) {
        // The result is cached per thread under a key built only from the template id, for example
        // "template-123", so the model in the context is not part of the key.
        return (long) ThreadCache.get("template-" + template.getTemplateId(), () ->{

            // A process named on the template is resolved by number within the model's process
            // dimension.
            if (StringUtils.isNotEmpty(template.getProcess())) {
                //抵销规则里指定的流程
                return MemberReader.findMemberByNumber(ctx.getModelNum(), PresetConstant.PROCESS_DIM, template.getProcess()).getId();

            } else {
                // With no template process, investment-adjustment templates use IRpt; other
                // templates use EJE when EJE is a leaf in the model, otherwise EOE.
                return template.isUsedInvAdjElimTmpl() ? ctx.getMembId("bcm_processmembertree", "IRpt") :
                        ctx.getMembId("bcm_processmembertree",
                                processEJEIsLeaf(ctx.getModelId()) ? ElimTypeEnum.EJE.getNumber() : ElimTypeEnum.EOE.getNumber());
            }
        });
    }

    /**
     * Builds one elimination line for a calculated value; parent must be a header from
     * genInvElimHeadDyna. The organization is the holding company when the entry fills the
     * investing company, otherwise the investee company. Returns null if that organization cannot
     * be resolved.
     */
    public static DynamicObject genInvElimEntryDyna(GenerateContext ctx, InvCalcLine line,
                                                    InvElimTemplateModel template, DynamicObject parent, int seq, String groupNumber) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("bcm_rptadjustdata");
        DynamicObject dynaObj = new DynamicObject(entityType, GlobalIdUtil.genGlobalLongId());

        dynaObj.set("dseq", line.getSeq());
        dynaObj.set("adjust", parent.getLong("id"));
        dynaObj.set("model", ctx.getModelId());
        dynaObj.set("scenario", ctx.getScenarioId());
        dynaObj.set("year", ctx.getFyId());
        dynaObj.set("period", ctx.getPeriodId());

        // Uses the template-derived process id, which may differ from the header's process string
        // used at the end of this method.
        dynaObj.set("process", getProcessId(template, ctx));
        dynaObj.set("merge", ctx.getOrgUnitId());
        Long entityId = InvestServiceHelper.queryEffectiveOrg(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(),
                ctx.getOrgUnitId(), line.getEntry().isFillInvestCompany() ?
                        line.getRelaModel().getHoldCompanyNum() : line.getRelaModel().getInvCompanyNum());

        // When no valid id comes back, only a debug line is logged and the caller receives null
        // instead of an entry.
        if (!LongUtil.isvalidLong(entityId)) {
            WatchLoggerUtil.debug(log, String.format(ResManager.loadKDString("---invest--生成分录找不到可用明细组织%1$s，排查以下可能：1.是否组织有效;2.是否到父级路径有不参与合并节点;3.组织成员是否存在",
                    "InvElimRecorderGenHelper_2", "fi-bcm-business", new Object[0]), line.getEntry().isFillInvestCompany() ?
                    line.getRelaModel().getHoldCompanyNum() : line.getRelaModel().getInvCompanyNum()));
            return null;
        }
        dynaObj.set("entity", entityId);

        // The same helper fills both company fields; the flag selects internal-company (true) or
        // my-company (false) lookups.
        dynaObj.set("mycompany", transInvDataFromValue(ctx, line, false));
        dynaObj.set("internalcompany", transInvDataFromValue(ctx, line, true));
        dynaObj.set("account", ctx.getMembId(DimensionServiceHelper.getDimMembEntityNumByDimNum("account"), line.getEntry().getAcct()));
        // Change type and audit trail are written only when the model has those dimensions; the
        // model number is looked up again for each check.
        if (MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(ctx.getModelId()))) { //变动类型维度存在
            dynaObj.set("changetype", ctx.getMembId(DimensionServiceHelper.getDimMembEntityNumByDimNum("changetype"), line.getEntry().getChangeType()));
        }
        if (MemberReader.isExistAuditTrailDimension((MemberReader.findModelNumberById(ctx.getModelId())))){ //审计追踪维度存在
            dynaObj.set("audittrail", ctx.getMembId(DimensionServiceHelper.getDimMembEntityNumByDimNum("audittrail"), line.getEntry().getAudittrail()));
        }

        // Investment-adjustment templates take the detail entity's currency number (p2) when the
        // context has one, else the unit currency; all other templates take the unit currency.
        dynaObj.set("currency", template.isUsedInvAdjElimTmpl() ? ctx.getMembId("bcm_currencymembertree", ctx.getDetailEntityCurrency() == null ?
                ctx.getUnitCurrency() : ctx.getDetailEntityCurrency().p2) : ctx.getMembId("bcm_currencymembertree", ctx.getUnitCurrency()));
        dealEntryProcessCY(template.getProcess(), ctx, dynaObj);
        // Both fields take the member id (p1) from the entry's other-dimension settings, falling
        // back to 0 when the dimension is not configured.
        dynaObj.set("multigaap", line.getEntry().getOtherDimSetting().getOrDefault(PresetConstant.RULE_DIM, Pair.onePair(0L, "")).p1);
        dynaObj.set("datasort", line.getEntry().getOtherDimSetting().getOrDefault(PresetConstant.DATASORT_DIM, Pair.onePair(0L, "")).p1);

        // For each user-defined dimension mapped to a field, a missing or zero member falls back
        // to the member numbered dimension plus "None", so dimension "UD1" uses "UD1None". If that
        // member is absent, the field gets 0.
        ctx.getUserDefineDimFieldMapped().forEach((dimNumber, value) -> {
            Map<String, Pair<Long, String>> otherDimSetting = line.getEntry().getOtherDimSetting();
            Pair<Long, String> defDim = otherDimSetting.get(dimNumber);
            //公式里未取值  设置为0没数据
            if (defDim == null || defDim.p1 == 0L) {
                IDNumberTreeNode member = MemberReader.findMemberByNumber(ctx.getModelNum(), dimNumber, dimNumber + "None");
                if (member != null && IDNumberTreeNode.NotFoundTreeNode != member) {
                    defDim = Pair.onePair(member.getId(), member.getNumber());
                } else {
                    defDim = Pair.onePair(0L, "");
                }
            }
            dynaObj.set(value, defDim.p1);
        });
        // The description reads like "Tmpl（HoldCo->InvCo）" followed by the entry's own description
        // text.
        dynaObj.set("description", String.format("%s（%s->%s）", template.getName(),
                line.getRelaModel().getHoldCompanyName(), line.getRelaModel().getInvCompanyName()) + line.getEntry().getDescription());

        dynaObj.set("calculatecontent", line.getDebugFormula());
        dynaObj.set("entrysource", 5);
        dynaObj.set("checkrecordentry", null);

        dynaObj.set("groupnum", groupNumber);
        // A dc of 0 puts the value in debit and zero in credit; any other dc does the reverse, so
        // a value of 100 with dc 0 gives debit 100 and credit 0.
        dynaObj.set("debit", line.getEntry().getDc() == 0 ? line.getValue() : 0L);
        dynaObj.set("credit", line.getEntry().getDc() == 0 ? 0L : line.getValue());
        dynaObj.set("summoney", handelSummoney(line));

        dynaObj.set("differ",0d);
        dynaObj.set("isdefaultcurrency","1");

        // Runs last, after all dimension fields are set, and receives the header's process number
        // rather than the id chosen by getProcessId.
        AdjustOperationHelper.fillAdjustDataOfOlapOrg(ctx.getModelNum(),parent.getString("process"),dynaObj);
        return dynaObj;
    }

    /**
     * Returns null when the id is null or no entity member matches. For relation processes, the
     * merge node number is wrapped in "!" and searched for inside the entity's long number. The
     * base node and its share nodes are then tried in order, and an error is thrown if none lies
     * under the merge node. For other processes the id is returned unchanged.
     */
    private static Long findRealOrg(String modelNum, long mergeId, String process, Long entityId) {
        IDNumberTreeNode entity = MemberReader.findEntityMemberById(modelNum, entityId);
        if (entityId == null || IDNumberTreeNode.NotFoundTreeNode.equals(entity)) {
            return null;
        }

        if (OrgRelaProcessMembPool.isRelaProcess(process)) {
            IDNumberTreeNode merge = MemberReader.findEntityMemberById(modelNum, mergeId);
            String mergeNum =  "!" + merge.getNumber() + "!";
            if (entity.getLongNumber().contains(mergeNum)) {
                return entity.getId();
            } else {
                entity = entity.isShare() ? entity.getBaseTreeNode() : entity;
                List<IDNumberTreeNode> allEntity = new ArrayList<>();
                allEntity.add(entity);
                if (entity.getShareNodes() != null) {
                    allEntity.addAll(entity.getShareNodes());
                }
                Optional<IDNumberTreeNode> op = allEntity.stream().filter(org -> org.getLongNumber().contains(mergeNum)).findFirst();
                if (op.isPresent()) {
                    return op.get().getId();
                }
                throw new KDBizException(String.format(ResManager.loadKDString("指定合并节点%1$s下找不到符合要求的明细组织%2$s，请检查股权关系配置。",
                        "InvElimRecorderGenHelper_3", "fi-bcm-business", new Object[0]), merge.getNumber(), entity.getNumber()));
            }
        }
        return entityId;
    }

    /**
     * With drcrdirect 1 and value 100, dc 0 gives 100 and dc 1 gives -100. With drcrdirect 2, dc 1
     * gives 100 and dc 0 gives -100. Any other drcrdirect returns 100 regardless of dc.
     */
    private static BigDecimal handelSummoney(InvCalcLine line) {
        //借贷方向为1时借方取正，为2时贷方取正，其余取原值
        if (line.getEntry().getDrcrdirect() == 1) {
            return line.getEntry().getDc() == 0 ? line.getValue() : line.getValue().negate();
        } else if (line.getEntry().getDrcrdirect() == 2) {
            return line.getEntry().getDc() == 1 ? line.getValue() : line.getValue().negate();
        }
        return line.getValue();
    }

    /**
     * 按数据来源取往来公司或本方公司成员ID
     * 来源为持股公司、被投公司时按对应公司编码取成员，来源为无时取None成员
     * 维度不存在时返回0
     */
    private static long transInvDataFromValue(GenerateContext ctx, InvCalcLine line, boolean isIC) {
        // The existence check uses the internal-company or my-company dimension according to isIC,
        // so one missing dimension does not affect the other field.
        boolean existDim = ctx.isExistDim(isIC ? PresetConstant.INTERNALCOMPANY_DIM : PresetConstant.MYCOMPANY_DIM);
        if (existDim) {
            // A null source matches none of the comparisons below and ends in the
            // unsupported-source exception.
            InvDataFromEnum df = isIC ? line.getEntry().getIcCompany() : line.getEntry().getMycompany();
            if (InvDataFromEnum.FromHoldCompany == df) {
                // A company number absent from the context map yields 0 rather than an error.
                return isIC ? ctx.getICCompanyMap().getOrDefault(line.getRelaModel().getHoldCompanyNum(), 0L) :
                        ctx.getMyCompanyMap().getOrDefault(line.getRelaModel().getHoldCompanyNum(), 0L);
            } else if (InvDataFromEnum.FromInvesteeCompany == df) {
                return isIC ? ctx.getICCompanyMap().getOrDefault(line.getRelaModel().getInvCompanyNum(), 0L) :
                        ctx.getMyCompanyMap().getOrDefault(line.getRelaModel().getInvCompanyNum(), 0L);
            } else if (InvDataFromEnum.FromNone == df){
                return isIC ? ctx.getMembId("bcm_icmembertree", "ICNone"): ctx.getMembId("bcm_mycompanymembertree", "MCNone");
            }else {
                throw new KDBizException(String.format(ResManager.loadKDString("不支持的数据来源类型-->%s",
                        "InvElimRecorderGenHelper_1", "fi-bcm-business", new Object[0]), df));
            }
        }
        return 0L;
    }

    /**
     * @param modelId 哪个模型
     * @return 这个模型里EJE是否是一个子节点
     */
    public static boolean processEJEIsLeaf(long modelId) {
        // The key includes the model id, for example "ejeIsLeaf|42", so each model's flag is
        // queried once per thread and then read from ThreadCache.
        String key = "ejeIsLeaf|" + modelId;
        if (ThreadCache.exists(key)) {
            return (boolean) ThreadCache.get(key);
        }
        // Reads the isleaf flag of the member numbered EJE within this model's process member
        // tree.
        boolean ejeIsLeaf = QueryServiceHelper.queryOne("bcm_processmembertree", "isleaf"
                , new QFBuilder("model", "=", modelId).add("number", "=", ElimTypeEnum.EJE.getNumber()).toArray()).getBoolean("isleaf");
        ThreadCache.put(key, ejeIsLeaf);
        return ejeIsLeaf;
    }
}
