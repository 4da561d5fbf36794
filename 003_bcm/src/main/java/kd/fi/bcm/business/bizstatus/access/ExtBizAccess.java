/*
 * Decides per cell whether certain process and audit-trail combinations are allowed, returning
 * false for a fixed set of rule matches and true otherwise. doPrePareData runs once to collect the
 * audit-trail numbers whose data source is table adjustment and to flag whether the fixed entity
 * is a non-leaf or label member. doCheckSingle then combines these with the cell's process, audit
 * trail, entity and currency, plus the page view's auto-conversion setting and merge state.
 */
package kd.fi.bcm.business.bizstatus.access;

import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;

public class ExtBizAccess extends AbstractBizStatusAccess {

    private boolean isNotDetailedLabelOrg = false;
    /**
     * Audit-trail numbers of the two input kinds tested by the EIRpt and IRpt rules.
     */
    private static Set<String> inputATs = Sets.newHashSet("EntityInput", "DataCollection");
    /**
     * Numbers of the model's audit-trail members whose datasource equals the table-adjustment
     * index; used by the ERAdj and RAdj rules.
     */
    private Set<String> cwpAt;

    public ExtBizAccess(BizStatusContext ctx) {

        super(ctx);
    }

    @Override
    protected void doPrePareData() {

        QueryStatusCommandInfo queryCommandInfo = _ctx.getQueryCommandInfo();
        Map<String, String> fixDimension = queryCommandInfo.getFixDimension();
        DynamicObjectCollection atDoc = QueryServiceHelper.query("bcm_audittrialmembertree", "number,datasource",
                new QFilter[]{new QFilter("model.id", "=", Long.valueOf(getModelId()))});
        cwpAt = atDoc.stream().filter(d->d.getString("datasource").equals(DataSourceEnum.TABLEADJUSTMENT.getOIndex())).map(m->m.getString("number")).collect(Collectors.toSet());
        // isLeafOrLabel returns true when the fixed entity is not a leaf or is stored as a label.
        if (isLeafOrLabel(DimTypesEnum.ENTITY.getNumber(), fixDimension.get(DimTypesEnum.ENTITY.getNumber()))) {
            isNotDetailedLabelOrg = true;
        }
    }

    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {

        // These ids come from the fixed page view, so isAutoConvert and pair describe the page
        // entity, while orgNode and isEC come from the cell's own entity.
        Long orgId = getMemberId(DimTypesEnum.ENTITY.getNumber());
        Long sceneId = getMemberId(DimTypesEnum.SCENARIO.getNumber());
        Long yearId = getMemberId(DimTypesEnum.YEAR.getNumber());
        Long periodId = getMemberId(DimTypesEnum.PERIOD.getNumber());
        String currencyNum = getFixDimension().get(DimTypesEnum.CURRENCY.getNumber());
        // When the page currency is DC or EC, the cell's currency is used instead, so isEC
        // compares the cell's actual currency with its entity's currency.
        if(currencyNum.equals("DC") || currencyNum.equals("EC")) {
            currencyNum = comb.get(DimTypesEnum.CURRENCY.getNumber());
        }
        boolean isAutoConvert = (Boolean) ExchangeQueryService.queryOrgRate(Long.valueOf(getModelId()), orgId, sceneId, yearId, periodId).get("isautoconvert");
        String processNumber = comb.get(DimTypesEnum.PROCESS.getNumber());
        String at = comb.get(DimTypesEnum.AUDITTRIAL.getNumber());
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(
                _ctx.getQueryCommandInfo().getModelNumber(), comb.get(DimTypesEnum.ENTITY.getNumber()));
        boolean isEC = currencyNum.equals(orgNode.getCurrency());
        Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), orgId.longValue(), processNumber, currencyNum, 0L, 0L);
        boolean isPOrg = isNotDetailedLabelOrg;
        boolean isInMerge = this._ctx.getQueryCommandInfo().isBizGroupInMerge();
        // Example: a leaf, non-label entity with process EIRpt, its own currency and audit trail
        // EntityInput gives false; the same cell under a non-leaf entity gives false only outside
        // a merge. IRpt follows the same pattern for other currencies when the rate is not
        // auto-converted.
        if(!isPOrg && "EIRpt".equals(processNumber) && isEC && inputATs.contains(at)) {
            return false;
        } else if (isPOrg && "EIRpt".equals(processNumber) && isEC && inputATs.contains(at) && !isInMerge) {
            return false;
        } else if(!isPOrg && "IRpt".equals(processNumber) && !isEC && inputATs.contains(at) && !isAutoConvert) {
            return false;
        } else if (isPOrg && "IRpt".equals(processNumber) && !isEC && inputATs.contains(at) && !isAutoConvert && !isInMerge) {
            return false;
        } else if("ERAdj".equals(processNumber) && cwpAt.contains(at)) {
            return false;
        } else if(!orgNode.getCurrency().equals(pair.p2) && "RAdj".equals(processNumber) && cwpAt.contains(at)) {
            return false;
        } else {
            return true;
        }
    }

    public boolean isLeafOrLabel(String dimNumber, String memNum) {

        // Cached per thread under lf followed by the dimension and member numbers, e.g. dimension
        // Entity and member E01 give lfEntityE01.
        return ThreadCache.get("lf" + dimNumber + memNum,
                // 如果线程缓存里有数据，直接返回
                () -> {
                    IDNumberTreeNode member = getMember(dimNumber, memNum);
                    return !member.isLeaf() || StorageTypeEnum.LABEL == member.getStorageType();
                });
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.ExtBizControl.getCode();
    }
}
