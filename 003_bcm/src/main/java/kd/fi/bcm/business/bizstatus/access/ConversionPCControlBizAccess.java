/*
 * Locks cells during currency conversion. Preparation acts only when entity, scenario, year,
 * period, currency and change type are all fixed. It then resolves their ids, reads the entity's
 * isautoconvert flag from ExchangeQueryService and evaluates the lock once for the fixed
 * combination. A lock there calls stopPreData and makes every later check return true. Otherwise
 * each combination resolves its own ids, queries the flag again and goes through getLockStatus.
 * That method applies the currency, process, audit-trail and change-type rules.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

import org.apache.commons.math3.util.Pair;

public class ConversionPCControlBizAccess extends AbstractBizStatusAccess {
    public ConversionPCControlBizAccess(BizStatusContext ctx) {
        super(ctx);
    }

    /**
     * isCache marks that the fixed-dimension check ran. Together with isLock it lets doCheckSingle
     * skip all per-cell work.
     */
    private Boolean isCache = false;
    private Boolean isLock = false;

    @Override
    protected void doPrePareData() {
        if (getFixDimension().containsKey(DimTypesEnum.ENTITY.getNumber())
                && getFixDimension().containsKey(DimTypesEnum.SCENARIO.getNumber())
                && getFixDimension().containsKey(DimTypesEnum.YEAR.getNumber())
                && getFixDimension().containsKey(DimTypesEnum.PERIOD.getNumber())
                && getFixDimension().containsKey(DimTypesEnum.CURRENCY.getNumber())
                && getFixDimension().containsKey(DimTypesEnum.CHANGETYPE.getNumber())) {

            Long orgId = getMemberId(DimTypesEnum.ENTITY.getNumber());
            Long sceneId = getMemberId(DimTypesEnum.SCENARIO.getNumber());
            Long yearId = getMemberId(DimTypesEnum.YEAR.getNumber());
            Long periodId = getMemberId(DimTypesEnum.PERIOD.getNumber());
            String currencyNum = getFixDimension().get(DimTypesEnum.CURRENCY.getNumber());


            // The fixed-dimension map doubles as the combination. Process and audit trail must
            // therefore also be fixed, or getLockStatus finds them null and returns false.
            Map<String, String> comb = getFixDimension();
            isCache = true;
            // The cast unboxes the "isautoconvert" entry of the rate query result for this entity,
            // scenario, year and period.
            boolean isAutoConvert = (boolean) ExchangeQueryService.queryOrgRate(getModelId(), orgId, sceneId, yearId, periodId).get("isautoconvert");
            isLock = getLockStatus(isAutoConvert, orgId, currencyNum, comb);
            if (isLock) {
                stopPreData();
            }
        }

    }


    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {
        // Only a locked prepared result short-circuits. An unlocked prepared result still leads to
        // a full check for each cell.
        if (isCache && isLock) {
            return  isLock;
        }
        long orgId = getMemberId(DimTypesEnum.ENTITY.getNumber(), comb.get(DimTypesEnum.ENTITY.getNumber()));
        long sceneId = getMemberId(DimTypesEnum.SCENARIO.getNumber(), comb.get(DimTypesEnum.SCENARIO.getNumber()));
        long yearId = getMemberId(DimTypesEnum.YEAR.getNumber(), comb.get(DimTypesEnum.YEAR.getNumber()));
        long periodId = getMemberId(DimTypesEnum.PERIOD.getNumber(), comb.get(DimTypesEnum.PERIOD.getNumber()));
        String currencyNum = comb.get(DimTypesEnum.CURRENCY.getNumber());


        boolean isAutoConvert = (boolean) ExchangeQueryService.queryOrgRate(getModelId(), orgId, sceneId, yearId, periodId).get("isautoconvert");
        return getLockStatus(isAutoConvert, orgId, currencyNum, comb);

    }

    /**
     * With auto-conversion on, rules 1 to 4 below decide. With it off, only the EC lock on the
     * entity's own currency applies.
     */
    private Boolean getLockStatus(Boolean isAutoConvert, Long orgId, String currencyNum, Map<String, String> comb) {
        if (isAutoConvert) {
            // No currency member means nothing can be locked.
            if (StringUtils.isEmpty(currencyNum)) {
                return false;
            }
            // First is the entity's own currency and second is its parent's, read from the tree
            // node and its parent.
            Pair<String, String> queryResult = getCurrencyNumberDynaByOrgId(orgId);
            String parentC = queryResult.getSecond();
            String selfC = queryResult.getFirst();


            // 管理调整 ， 内部单位录入不锁定
            //汇总本位币 ，除变动类型是单表外其他锁定

            String changeType = null;
            String process = null;
            String currency = null;
            String audittrial = "";
            if (comb != null) {
                changeType = comb.get(DimTypesEnum.CHANGETYPE.getNumber());
                process = comb.get(DimTypesEnum.PROCESS.getNumber());
                currency = comb.get(DimTypesEnum.CURRENCY.getNumber());
                audittrial = comb.get(DimTypesEnum.AUDITTRIAL.getNumber());
            }

            // Any missing process, currency, change type or audit-trail member leaves the cell
            // unlocked.
            if (process == null || currency == null || changeType == null || audittrial == null) {
                return false;

            }

            //1 ec 的录入及转换-管理调整数据锁定
            if (selfC.equals(currency) && checkEcLock( process, audittrial)) {
                return true;
            }

            //2 内部单位数据 在填报时 不锁定
            Set<String> atCWPNums = _ctx.getEffCombChecker().getAtCWPNums();
            List<String> processList = Arrays.asList(new String[]{"EIRpt", "IRpt"});

            // && binds tighter than ||. BBOY01 stays open when the process is EIRpt or IRpt with
            // EntityInput, or when the audit trail is in the CWP set with ERAdj.
            if ("BBOY01".equals(changeType) && (processList.contains(process) && "EntityInput".equals(audittrial) || atCWPNums.contains(audittrial) && "ERAdj".equals(process))) {
                return false;
            }
            Set<String> specialCTNumbers = _ctx.getEffCombChecker().getSpecialCTNumbers();
            //3 本位币合并
            if ("PC".equals(currencyNum) || (parentC.equals(currencyNum) && !parentC.equals(selfC))) {

                //3.1 不抵 数据在调整-管理调整时不锁定
                //3.1 不抵 数据在转换-管理调整时锁定
                if("RAdj".equals(process)&&atCWPNums.contains(audittrial)) {
                    return false;
                }

                //3.2 单表和BFLY数据的管理调整 |内部单位录入时不锁定
                boolean isBfly = "BFLY".equals(changeType);
                if (specialCTNumbers.contains(changeType) || isBfly) {
                    if ((atCWPNums.contains(audittrial) && "ERAdj".equals(process))) {

                        return false;

                    }

                    //3.3 BFLY
                    if (isBfly && (processList.contains(process) && "EntityInput".equals(audittrial) )) {

                        return false;
                    }

                    //3.4 单表去掉本位币追踪
                    if (processList.contains(process) && "EntityInput".equals(audittrial) && !parentC.equals(currencyNum)) {
                        return false;
                    }

                }

                return true;
            } else { //4 单表录入数据为父组织本位币时锁定
                // For other currencies, a special change type entered through EntityInput is
                // locked only when its currency is the parent's and not the entity's own.
                if (specialCTNumbers.contains(changeType) && processList.contains(process) && "EntityInput".equals(audittrial)) {
                    if (currency.equals(parentC) && !currency.equals(selfC)) {
                        return true;
                    }
                }
            }
        } else {
            //本位币=币别数据 去掉追踪数据 ec 流程 部分流程怎么也得管控
            if (comb != null) {
                String process = comb.get(DimTypesEnum.PROCESS.getNumber());
                String currency = comb.get(DimTypesEnum.CURRENCY.getNumber());
                String atNumber = comb.get(DimTypesEnum.AUDITTRIAL.getNumber());

                // Resolves the entity node and maps the cell's currency with the process, then
                // locks when the mapped currency is the entity's own and checkEcLock matches.
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(_ctx.getQueryCommandInfo().getModelNumber(), comb.get(DimTypesEnum.ENTITY.getNumber()));
                kd.fi.bcm.common.Pair<String, String> pair =
                        TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), orgNode.getId(), process, currency, 0L, 0L);
                currency = pair.p2;
                if (currency.equals(orgNode.getCurrency()) && checkEcLock(process, atNumber)) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * True for IRpt with EntityInput, or for RAdj with an audit-trail member in the context's CWP
     * set.
     */
    private boolean checkEcLock(String process, String atNumber) {
        return ("IRpt".equals(process) && "EntityInput".equals(atNumber))//ec-录入阶段
                ||
                ("RAdj".equals(process) && _ctx.getEffCombChecker().getAtCWPNums().contains(atNumber))//ec 转换-管理调整
                ;
    }

    /**
     * 根据组织id获取本组织和父组织的币别
     *
     * @param orgId 组织id
     */
    private Pair<String, String> getCurrencyNumberDynaByOrgId(long orgId) {

        //获取组织及其父组织的本位币
        IDNumberTreeNode org = findNodeById(DimTypesEnum.ENTITY.getNumber(), orgId);
        // Returns the pair ordered as own currency first and parent currency second.
        return new Pair<String, String>(org.getCurrency(), org.getParent().getCurrency());
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.PCControl.getCode();
    }
}
