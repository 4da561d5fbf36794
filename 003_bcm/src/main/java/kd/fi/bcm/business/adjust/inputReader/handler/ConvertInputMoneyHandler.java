/*
 * Resolves currency-conversion input. The pre-conversion amount is settled first, then the default
 * currency and each other currency is computed as pre-conversion total times rate and settled the
 * same way. If a node asks for live rates and its rate is empty, the rate comes from
 * AdjustConvertService, and a failure is recorded on the node as an error message instead of being
 * thrown. If the pre-conversion amount is unchanged but a converted amount was edited, the
 * pre-conversion amount is worked back from that edit so recalculation reproduces it. convertPath
 * holds per-lookup state, so calls on one instance must not overlap.
 */
package kd.fi.bcm.business.adjust.inputReader.handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.convert.AdjustConvertPathNode;
import kd.fi.bcm.business.adjust.convert.AdjustConvertService;
import kd.fi.bcm.business.adjust.inputReader.ConvertMoneyNode;
import kd.fi.bcm.business.adjust.inputReader.CurrencyMoneyNode;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 转币数据录入处理
 * 1.自动计算默认币种
 * 2.是否实时根据汇率表进行换算，如果是则自动计算汇率，更新原始币种数据，并计算其他币种汇率
 * 3.计算其他币种金额
 */
public class ConvertInputMoneyHandler extends AbstractInputMoneyHandler {

    private final AdjustConvertService convertService;

    //复用同一转币路径对象，每次取汇率后清空
    private final AdjustConvertPathNode convertPath = new AdjustConvertPathNode();

    public ConvertInputMoneyHandler(AdjustOperationContext ctx) {
        super(ctx);
        // The conversion service is built once from the context's model, scenario, year and period
        // ids.
        convertService = new AdjustConvertService(getCtx().getModelId(), getCtx().getScenarioId(), getCtx().getFyId(), getCtx().getPeriodId());
    }

    @Override
    public ConvertMoneyNode resolveInputValue(Object input) {
        ConvertMoneyNode inputMoneyNode = (ConvertMoneyNode) input;
        if (inputMoneyNode != null) {
            CurrencyMoneyNode cvtBeforeNode = inputMoneyNode.getCvtBeforMoneyNode();
            //录入转币前，未改变过，则需要更新成新的转币前金额来进行所有相关金额和汇率的修改
            if (!cvtBeforeNode.isChanged()) {
                // For example, a changed default-currency total of 700 at rate 7 sets the
                // pre-conversion total to 100.0000, which convert then turns back into 700.
                cvtBeforeNode.setSummoney(resolveNewCvtBeforeSumMoney(inputMoneyNode));
            }
            //首先处理转币前数据
            dealCurrencyMoneyNode(cvtBeforeNode);
            //处理默认币种，重新计算也需要处理，所以不能只判断修改了的
            convert(inputMoneyNode, inputMoneyNode.getDefaultMoneyNode());
            //依次处理其余币种的数据
            for (CurrencyMoneyNode moneyNode : inputMoneyNode.getOtherMoneyNodeMap().values()) {
                convert(inputMoneyNode, moneyNode);
            }
        }
        return inputMoneyNode;
    }

    private void convert(ConvertMoneyNode inputMoneyNode, CurrencyMoneyNode moneyNode) {
        CurrencyMoneyNode beforeNode = inputMoneyNode.getCvtBeforMoneyNode();
        //如果转币前数据都为空，则转币后的需要算金额也为空
        if (isZero(beforeNode.getSummoney())) {
            moneyNode.setSummoney(null);
        } else {
            //如果需要实时取币，并且当前币种对应的汇率为空，计算新的汇率
            if (inputMoneyNode.autoGainNewRate() && isZero(moneyNode.getRate())) {
                moneyNode.setRate(resolveNewRate(inputMoneyNode, beforeNode.getCurrencyNumber(), moneyNode.getCurrencyNumber()));
            }
            //如果汇率还为空，则不给结果
            if (isZero(moneyNode.getRate())) {
                moneyNode.setSummoney(null);
            } else {
                // For example, 100.00 × 6.5 gives 650.000, which dealCurrencyMoneyNode then rounds
                // to the currency scale.
                moneyNode.setSummoney(beforeNode.getSummoney().multiply(moneyNode.getRate()));
            }
        }
        //处理金额精度和借贷数据
        dealCurrencyMoneyNode(moneyNode);
    }

    //录入转币前金额时，判断是否已经录入过转币后的金额，如果有，需要按照其中一个金额和汇率除出转币前金额结果，能够在重新计算时还原回转币后的金额
    private BigDecimal resolveNewCvtBeforeSumMoney(ConvertMoneyNode inputMoneyNode) {
        CurrencyMoneyNode cvtBeforeNode = inputMoneyNode.getCvtBeforMoneyNode();
        CurrencyMoneyNode cvtAfterNode = null;
        List<CurrencyMoneyNode> moneyNodeList = new ArrayList<>(7);
        moneyNodeList.add(inputMoneyNode.getDefaultMoneyNode());
        moneyNodeList.addAll(inputMoneyNode.getOtherMoneyNodeMap().values());
        // The default node is first in the list, so it wins when several nodes qualify.
        cvtAfterNode = moneyNodeList.stream().filter(p -> p.isChanged() && !isZero(p.getRate()) && !isZero(p.getSummoney())).findFirst().orElse(null);
        if (cvtAfterNode == null) {
            return cvtBeforeNode.getSummoney();
        } else {
            // Scale 4 with legacy rounding constant 4, which is ROUND_HALF_UP; for example, 700 /
            // 6.5 gives 107.6923.
            return cvtAfterNode.getSummoney().divide(cvtAfterNode.getRate(), 4, 4);
        }
    }

    private BigDecimal resolveNewRate(ConvertMoneyNode inputMoneyNode, String srcCurrencyNum, String tarCurrencyNum) {
        // The node's dimension combination fills the path, the conversion org comes from its
        // Entity entry, and both currency numbers are turned into member ids.
        convertPath.getDimComb().putAll(inputMoneyNode.getDimComb());
        convertPath.setCvtOrg(convertPath.getDimComb().get("Entity"));
        convertPath.setSrcCurrency(MemberReader.findCurrencyMemberByNum(getCtx().getModelNum(), srcCurrencyNum).getId());
        convertPath.setTarCurrency(MemberReader.findCurrencyMemberByNum(getCtx().getModelNum(), tarCurrencyNum).getId());
        try {
            return getConvertService().resolveConvertPathRate(convertPath);
        } catch (Throwable t) {
            inputMoneyNode.addErrorMsg(AdjustmentServiceHelper.toString_Adj(t));
        } finally {
            convertPath.clear();
        }
        return null;
    }

    public AdjustConvertService getConvertService() {
        return convertService;
    }
}
