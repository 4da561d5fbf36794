/*
 * Reads a model's translation setup: the currency path an entity is translated along, and the
 * model's base translation formula as a BaseConvertFormula. The public getOrgConvertPath parses
 * loosely typed ids and asks ExchangeQueryService whether the entity converts automatically. It
 * then hands off to a private overload that looks up the entity's and its parent's currencies as
 * currency members of the model. getBaseConvertFormula reads the stored formula record, fills
 * missing audit trail members from existing EntityInput or TraDif members, and falls back to
 * BaseConvertFormula.getDefaultValue when no record exists.
 */
package kd.fi.bcm.business.convert.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.query.BaseConvertFormula;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

public class ConvertSchemeServiceHelper {

    public static PairList<Long, String> getOrgConvertPath(
            Object modelId, Object sceneId, Object orgId, Object fyId, Long periodId) {
        // Each id is parsed from its toString form, so every argument must print as a plain long.
        // A null argument throws NullPointerException and any other text throws
        // NumberFormatException.
        Long moelId = Long.parseLong(modelId.toString());
        Long OrgId = Long.parseLong(orgId.toString());
        long SceneId = Long.parseLong(sceneId.toString());
        Long FyId = Long.parseLong(fyId.toString());
        Long PeriodId = Long.parseLong(periodId.toString());
        // The isautoconvert value is cast and unboxed, so it must be present in the rate result.
        boolean isautoconvert =
                (Boolean) ExchangeQueryService.queryOrgRate(moelId, OrgId, SceneId, FyId, PeriodId).get("isautoconvert");
        return getOrgConvertPath(moelId, OrgId, FyId, PeriodId, isautoconvert);
    }

    /**
     * 获取主体的折算路径；本位币与上级币种相同或未自动折算时返回空路径
     */
    private static PairList<Long, String> getOrgConvertPath(Long modelId, Long OrgId, Long yearId, Long periodId,
                                                            boolean isautoconvert) {
        // Filled as (id, number) pairs of currency members of the model.
        PairList<Long, String> path = new PairList<>();

        if (isautoconvert) {
            DynamicObject org = OrgCurrencyServiceHelper.getOrgModelAndCurrency(OrgId, yearId, periodId);
            DynamicObject currencyEC = BusinessDataServiceHelper
                    .loadSingleFromCache("bcm_currencymembertree", new QFBuilder()
                            .add("model", "=", modelId).add("number", "=", org.getString("currency.number")).toArray());
            // The entity's own currency goes in first, so the first pair is the source and a
            // second pair, when added, is the target.
            path.addPair(currencyEC.getLong("id"), currencyEC.getString("number"));
            DynamicObject perant = OrgCurrencyServiceHelper.getParentOrgModelAndCurrency(OrgId, yearId, periodId);

            // Example: entity currency CNY with parent currency USD yields the pairs (CNY id,
            // "CNY") then (USD id, "USD"), returned at once. If the parent is also CNY, the code
            // falls through to the end.
            if (perant.getString("currency.number") != null) {
                DynamicObject currencyPC = BusinessDataServiceHelper
                        .loadSingleFromCache("bcm_currencymembertree", new QFBuilder().add("model", "=", modelId)
                                .add("number", "=", perant.getString("currency.number")).toArray());
                // 本位币与上级币种不同时才添加上级币种
                if (!currencyEC.getString("number").equals(currencyPC.getString("number"))) {
                    path.addPair(currencyPC.getLong("id"), currencyPC.getString("number"));
                    return path;
                }

            }
        }
        // Reached when auto conversion is off, the parent has no currency number, or both
        // currencies match; in each case no parent pair has been added.
        path.toList().clear();
        return path;
    }

    public static BaseConvertFormula getBaseConvertFormula(long modelId, long scenarioId) {
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("scenario", "=", 0);
        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache("bcm_basecvtformula",
                "id, balance, profitloss, rights, convertmodel, convertaudittrial, cvtdiffaudittrial", builder.toArray());
        if (object != null) {
            BaseConvertFormula bcf = new BaseConvertFormula();
            bcf.setBalance(object.getInt("balance"));
            bcf.setProfitloss(object.getInt("profitloss"));
            bcf.setRights(object.getInt("rights"));
            // The convert audit trail is resolved only when convertmodel is "1"; any other value
            // leaves it null.
            if (object.getString("convertmodel").equals("1")) {
                if (object.getDynamicObject("convertAudittrial") != null) {
                    bcf.setConvertAudittrial(object.getDynamicObject("convertAudittrial").getString("number"));
                } else {
                    QFBuilder qf_cvt = new QFBuilder("model", "=", modelId);
                    qf_cvt.add("number", "=", "EntityInput");
                    qf_cvt.add("storagetype", "!=", StorageTypeEnum.SHARE.index);
                    if (QueryServiceHelper.exists("bcm_audittrialmembertree", qf_cvt.toArray()))
                        bcf.setConvertAudittrial("EntityInput");
                }
            }
            // The difference audit trail is resolved for every convertmodel. It uses the stored
            // member's number, else TraDif when a non-shared TraDif member exists, else null.
            if (object.getDynamicObject("cvtdiffaudittrial") != null) {
                bcf.setCvtDiffAudittrial(object.getDynamicObject("cvtdiffaudittrial").getString("number"));
            } else {
                QFBuilder qf_traDif = new QFBuilder("model", "=", modelId);
                qf_traDif.add("number", "=", "TraDif");
                qf_traDif.add("storagetype", "!=", StorageTypeEnum.SHARE.index);
                if (QueryServiceHelper.exists("bcm_audittrialmembertree", qf_traDif.toArray()))
                    bcf.setCvtDiffAudittrial("TraDif");
            }
            return bcf;
        }
        // No stored record for the model, so the same defaults as a fresh model are built.
        return BaseConvertFormula.getDefaultValue(modelId);
    }

}
