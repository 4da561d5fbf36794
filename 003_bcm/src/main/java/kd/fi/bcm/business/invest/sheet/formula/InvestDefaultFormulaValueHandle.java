/*
 * Runs before investment sheet formulas are calculated. For each V formula it reads the dimension
 * parameters, looks up the entity's own currency and, when the formula asks for a different
 * existing currency, starts that entity's currency conversion. Each entity and currency pair is
 * converted at most once per handler instance, tracked in convertOrg, so the handler is meant to
 * live for one calculation pass. Formulas with other names are ignored.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.fs.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.IFormulaHandle;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * 投资台帐表公式公式处理
 */
public class InvestDefaultFormulaValueHandle implements IFormulaHandle {

    private final ICalContext _ctx;
    /**
     * Keys have the form "orgNum(srcCurrency->cvtCurrency)". Repeated V formulas for the same
     * entity and target currency therefore trigger a single conversion.
     */
    private final Set<String> convertOrg = new HashSet<>(16);

    public InvestDefaultFormulaValueHandle(ICalContext _ctx) {

        this._ctx = _ctx;
    }

    @Override
    public void handle(IFormula f) {
        if ("V".equalsIgnoreCase(f.getName()))
            handle_VFormula(f);
    }

    /**
     * 预先触发提前重算折算
     */
    private void handle_VFormula(IFormula f) {
        Map<String, String> paramMap = new LinkedHashMap<>(f.getParamList().size());
        // 解析维度参数
        f.getParamList().removeIf(param -> {
            String[] spiltStr = VFormula.splitDimAndMemb(param.toString());
            paramMap.put(spiltStr[0], spiltStr[1]);
            return false;
        });
        String cvtCurrency = paramMap.get(DimTypesEnum.CURRENCY.getShortNumber());
        String orgNum = paramMap.get(DimTypesEnum.ENTITY.getShortNumber());
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(_ctx.getCubeNumber(), orgNum);
        //提前重算折算
        boolean needConvert = addConvertKey(orgNum, orgNode.getCurrency(), cvtCurrency);
        if (needConvert && orgNode != IDNumberTreeNode.NotFoundTreeNode) {
            //尝试执行折算
            ConvertServiceHelper.convert4InvElim(
                    Pair.onePair(_ctx.getModelId(), _ctx.getCubeNumber()),
                    Pair.onePair(orgNode.getId(), orgNum),
                    Pair.onePair(_ctx.getYearId(), _ctx.getYear()),
                    Pair.onePair(_ctx.getPeriodId(), _ctx.getPeriod()),
                    Pair.onePair(_ctx.getScenarioId(), _ctx.getScenario()),
                    Pair.onePair(MemberReader.findCurrencyMemberByNum(_ctx.getCubeNumber(), orgNode.getCurrency()).getId(), orgNode.getCurrency()),
                    Pair.onePair(MemberReader.findCurrencyMemberByNum(_ctx.getCubeNumber(), cvtCurrency).getId(), cvtCurrency), true);
        }
    }

    /**
     * Returns true only when the target currency is non-empty, differs from the source, exists as
     * a Currency member, and the key is new. Set.add returns false for a key already present.
     */
    private boolean addConvertKey(String orgNum, String srcCurrency, String cvtCurrency) {
        //退出条件:币种无转换X(本位与原币相同),公式中无币种，不存在的币种
        if (StringUtils.isEmpty(cvtCurrency)
                || cvtCurrency.equals(srcCurrency)
                || !MemberReader.isExistMember(_ctx.getCubeNumber(), "Currency", cvtCurrency))
            return false;
        //查看这个组织的币种是否需要被转换，已经被记录过则直接跳过
        return convertOrg.add(String.format("%s(%s->%s)", orgNum, srcCurrency, cvtCurrency));
    }

}
