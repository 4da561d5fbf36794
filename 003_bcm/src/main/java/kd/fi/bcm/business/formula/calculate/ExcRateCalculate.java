/*
 * Fills in default dimension members for an exchange-rate account formula, appending one parameter
 * per dimension in the form shortNumber.member.
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * 汇率科目计算器
 */
public class ExcRateCalculate extends VCalculate {

    @Override
    protected void exchangeRateAccountHandle(Formula f, Map<String, String> dim2member) {
        // dim2member keys are compared in lower case, so each short number is lowered with the
        // English locale to avoid locale-specific case rules.
        Set<String> dimKeys = dim2member.keySet();
        if (!dimKeys.contains(DimTypesEnum.ENTITY.getShortNumber().toLowerCase(Locale.ENGLISH))) {
            // Entity, year, period, scenario and currency are appended only when absent; entity
            // defaults to RatePreset and the other four take the context's values.
            f.getParamList().add(new ParamItem(DimTypesEnum.ENTITY.getShortNumber() + "." + "RatePreset"));
        }
        if (!dimKeys.contains(DimTypesEnum.YEAR.getShortNumber().toLowerCase(Locale.ENGLISH))) {
            f.getParamList().add(new ParamItem(DimTypesEnum.YEAR.getShortNumber() + "." + _ctx.getYear()));
        }
        if (!dimKeys.contains(DimTypesEnum.PERIOD.getShortNumber().toLowerCase(Locale.ENGLISH))) {
            f.getParamList().add(new ParamItem(DimTypesEnum.PERIOD.getShortNumber() + "." + _ctx.getPeriod()));
        }
        if (!dimKeys.contains(DimTypesEnum.SCENARIO.getShortNumber().toLowerCase(Locale.ENGLISH))) {
            f.getParamList().add(new ParamItem(DimTypesEnum.SCENARIO.getShortNumber() + "." + _ctx.getScenario()));
        }
        if (!dimKeys.contains(DimTypesEnum.CURRENCY.getShortNumber().toLowerCase(Locale.ENGLISH))) {
            f.getParamList().add(new ParamItem(DimTypesEnum.CURRENCY.getShortNumber() + "." + _ctx.getCurrency()));
        }
        // From here on members are appended without checking dimKeys. Audit trail and change type
        // depend on the cube having those dimensions, while my-company, multi-GAAP and data sort
        // depend on dimNumMap listing them.
        if (MemberReader.isExistAuditTrailDimension(_ctx.getCubeNumber())) {
            f.getParamList().add(new ParamItem(DimTypesEnum.AUDITTRIAL.getShortNumber() + "." + "ATNone"));
        }
        if (MemberReader.isExistChangeTypeDimension(_ctx.getCubeNumber())) {
            f.getParamList().add(new ParamItem(DimTypesEnum.CHANGETYPE.getShortNumber() + "." + "EndingBalance"));
        }
        if (dimNumMap.containsValue(DimTypesEnum.MYCOMPANY.getNumber())) {
            f.getParamList().add(new ParamItem(DimTypesEnum.MYCOMPANY.getShortNumber() + "." + DimTypesEnum.MYCOMPANY.getShortNumber() + "None"));
        }
        // The intercompany member ICNone is appended in every case.
        f.getParamList().add(new ParamItem(DimTypesEnum.INTERCOMPANY.getShortNumber() + "." + "ICNone"));
        if (dimNumMap.containsValue(DimTypesEnum.MULTIGAAP.getNumber())) {
            f.getParamList().add(new ParamItem(DimTypesEnum.MULTIGAAP.getShortNumber() + "." + DimTypesEnum.MULTIGAAP.getShortNumber() + "None"));
        }
        if (dimNumMap.containsValue(DimTypesEnum.DATASORT.getNumber())) {
            f.getParamList().add(new ParamItem(DimTypesEnum.DATASORT.getShortNumber() + "." + "Actual"));
        }
        // Each user-defined dimension not named in the formula gets its own None member, so a
        // dimension u1 becomes u1.u1None.
        userDefinedDim.forEach(u -> {
            if (!dimKeys.contains(u)) {
                f.getParamList().add(new ParamItem(u + "." + u + "None"));
            }
        });
    }

}
