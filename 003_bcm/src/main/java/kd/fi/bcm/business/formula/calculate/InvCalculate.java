/*
 * Sums investment change amounts from bcm_invchangeentry into Inv formulas. initFormula checks
 * that a model is set and turns the context year and period into period-start, period-end and
 * year-start dates. groupData then validates each formula, sets its currency and date range,
 * collects the investee, account and change-type numbers, and stores the formulas in the context
 * under groupData, keyed by formula key. execCalculate needs those sets and that property filled
 * first. It queries matching entries once and routes each row to the formulas keyed
 * investee#account#changetype#. It adds an amount in a formula's currency when the change date is
 * in range, and fills back all formulas when a query ran.
 */
package kd.fi.bcm.business.formula.calculate;

import com.google.common.collect.ArrayListMultimap;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.model.InvFormula;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.lang3.tuple.Triple;

/**
 * 投资变动金额公式计算类，按被投资单位、科目、交易类型汇总变动金额
 */
public class InvCalculate extends AbstractCalculate<InvFormula> {

    /**
     * Name of the context property under which groupData stores the key-to-formulas multimap that
     * execCalculate reads back.
     */
    private static final String GROUP_DATA = "groupData";  //分组数据
    /**
     * Besides the amount in the investing company's currency, each row carries up to five
     * converted currency and amount pairs (cvt1 to cvt5 with change1 to change5amount), which
     * execCalculate probes by index.
     */
    private static final String SELECT_FIELD = "account, account.number, " +          //科目
                                                "changetype.number, " +      //交易类型
                                                "investeecompany.number, " + //被投资单位
                                                "changedate, " +             //变动日期
                                                "invcompanycurrency.number, " +          //投资单位币别
                                                "changeamount, " +                       //金额
                                                "cvt1currenyid.number, " +               //币种2
                                                "change1amount, " +                      //金额2
                                                "cvt2currenyid.number, " +               //币种3
                                                "change2amount, " +                      //金额3
                                                "cvt3currenyid.number, " +               //币种4
                                                "change3amount, " +                      //金额4
                                                "cvt4currenyid.number, " +               //币种5
                                                "change4amount, " +                      //金额5
                                                "cvt5currenyid.number, " +               //币种6
                                                "change5amount";                        //金额6

    /**
     * Filled by groupData from valid formulas only, and used as the in lists of the query.
     */
    private Set<String> accountNumbers = new HashSet<>();
    private Set<String> changeTypeNumbers = new HashSet<>();
    private Set<String> investeecompanyNumbers = new HashSet<>();

    @Override
    protected void execCalculate(List<InvFormula> formulas) {
        DynamicObjectCollection query = null;
        // With no valid formula the account set is empty, so no query runs and no formula is
        // filled back.
        if(accountNumbers.size()>0) {
            query =
                    QueryServiceHelper.query("bcm_invchangeentry", SELECT_FIELD,
                        new QFilter("account.number", "in", accountNumbers)
                                    .and(new QFilter("changetype.number", "in", changeTypeNumbers))
                                    .and(QFilter.of("model.number = ?",_ctx.getCubeNumber() ))
                                    .and(new QFilter("investeecompany.number", "in", investeecompanyNumbers))
                                    .toArray());
        }
        ArrayListMultimap<String, InvFormula> resultGroupData = (ArrayListMultimap<String, InvFormula>)_ctx.getProperty(GROUP_DATA);
        // One builder is reused for all rows and is reset with setLength(0) right after each
        // lookup.
        StringBuilder key = new StringBuilder();
        //汇总取数
        if(query!=null) {
            query.forEach(v -> {
                Date changedate = v.getDate("changedate");
                key.append(v.getString("investeecompany.number"));
                key.append('#');
                key.append(v.getString("account.number"));
                key.append('#');
                key.append(v.getString("changetype.number"));
                key.append('#');
                // Rows match only formulas whose key equals this string, e.g. investee C1, account
                // A1 and type T1 give C1#A1#T1#. The multimap returns an empty list for an unknown
                // key.
                List<InvFormula> list = resultGroupData.get(key.toString());
                key.setLength(0);
                if (list != null && !list.isEmpty()) {
                    for (InvFormula formula : list) {
                        //如果日期设置为空 代表不存在日期范围条件
                        if((formula.getStartDate() == null || formula.getStartDate().compareTo(changedate) <= 0) &&
                                (formula.getEndDate() == null || formula.getEndDate().compareTo(changedate) >= 0)) {
                            // The investing company's currency is tried first. Otherwise converted
                            // currencies 1 to 5 are checked in order and only the first match is
                            // added, so a row adds at most one amount per formula.
                            if(formula.getCurrency().equals(v.getString("invcompanycurrency.number"))) {
                                formula.add(v.getBigDecimal("changeamount"));
                            } else {
                                for (int i = 1; i <= 5; i++) {
                                    if(v.getString("cvt" +i+ "currenyid.number")!=null
                                            && formula.getCurrency().equals(v.getString("cvt" +i+ "currenyid.number"))) {
                                        formula.add(v.getBigDecimal("change" + i + "amount"));
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            });
            // fillBack takes no value here; it relies on the totals accumulated through add on
            // each formula.
            formulas.forEach(v -> {
                v.fillBack();
            });
        }
    }

    @Override
    protected void initFormula() {
        // The cube number is needed both for the period lookup and for the model filter of the
        // query.
        if(_ctx.getCubeNumber()==null){
            throw new KDBizException(ResManager.loadKDString("上下文中未设置体系", "InvCalculate_0", "fi-bcm-business", new Object[0]));
        }
        Date[] periodDate = trans2DateByYP(_ctx.getYear(), _ctx.getPeriod());
        groupData(periodDate, accountNumbers, changeTypeNumbers, investeecompanyNumbers);
    }

    /**
     * 对表达式进行分组
     * @param periodDate
     * @param accountNumbers
     * @param changeTypeNumbers
     * @param investeecompanyNumbers
     */
    private void groupData(Date[] periodDate, Set<String> accountNumbers,
                           Set<String> changeTypeNumbers, Set<String> investeecompanyNumbers) {
        //分组存放
        ArrayListMultimap<String, InvFormula> resultGroupData = ArrayListMultimap.create();

        // A formula that fails a check gets an exception and returns early, so it is neither
        // grouped nor added to the number sets.
        originalFormulas.forEach(v -> {
            ParamList paramList = v.getParamList();
            if(paramList.size() != 7) {
                v.setException(new IllegalArgumentException(String.format(ResManager.loadKDString("公式[%1$s]需要%2$d个参数，只提供了%3$d个.",
                        "InvCalculate_4", "fi-bcm-business", new Object[0]), v.toString(), 7, v.getParamList().size())));
                return;
            }
            //被投资单位
            String investeeCom = v.getInvesteeCompany();
            if(StringUtils.isEmpty(investeeCom)) {
                v.setException(new IllegalArgumentException(ResManager.loadKDString("未设置被投资公司", "InvCalculate_2", "fi-bcm-business", new Object[0])));
                return;
            }
            // A formula without its own currency falls back to the context currency; it is
            // rejected only if both are empty.
            if(StringUtils.isEmpty(v.getCurrency())) {
                if(StringUtils.isEmpty(_ctx.getCurrency())) {
                    v.setException(new IllegalArgumentException(ResManager.loadKDString("未设置币别", "InvCalculate_3", "fi-bcm-business", new Object[0])));
                    return;
                }
                v.setCurrency(_ctx.getCurrency());
            }
            investeecompanyNumbers.add(investeeCom);
            accountNumbers.add(paramList.get(1).toString());
            changeTypeNumbers.add(paramList.get(2).toString());
            // Parameter 1 is the account and parameter 2 the change type; the investee comes from
            // the formula itself.
            resultGroupData.put(v.getKey(), v);
            //按时间类型设置日期范围
            if ("1".equals(paramList.get(4).toString())) {
                v.setStartDate(periodDate[0]);
                v.setEndDate(periodDate[1]);
            }
            else if ("2".equals(paramList.get(4).toString())) {
                v.setStartDate(periodDate[2]);
                v.setEndDate(periodDate[1]);
            } else if ("3".equals(paramList.get(4).toString())) {
                v.setStartDate(null);
                v.setEndDate(periodDate[1]);
            }
            //自定义日期
            else {
                // A parameter that cannot be converted to a date is ignored, leaving that bound
                // unchanged by this step.
                try {
                    v.setStartDate(paramList.get(5).toDate());
                } catch (Exception e) {
                }
                try {
                    v.setEndDate(paramList.get(6).toDate());
                } catch (Exception e) {
                }
            }
        });

        _ctx.setProperty(GROUP_DATA, resultGroupData);
    }

    /**
     * 将参数年期间转成日期数组
     * @param yearNumber
     * @param periodNumber
     * @return
     */
    private Date[] trans2DateByYP(String yearNumber, String periodNumber){
        // The first two characters of the year number are dropped before it is passed to
        // PeriodUtils.
        String yearStr = yearNumber.substring(2);
        QFBuilder qf = new QFBuilder();
        qf.add("number", "=", periodNumber);
        qf.add("model.number", "=", _ctx.getCubeNumber());
        // Finds the period member by number within the current model to obtain its id.
        DynamicObject periodDyn = QueryServiceHelper.queryOne("bcm_periodmembertree", "id",qf.toArray());

        Triple<Date, Date, Date> triple = PeriodUtils.getPeiodStartEndAndYearStartDate(yearStr, periodDyn.getLong("id"));
        // Reordered for the callers: index 0 is used as period start, 1 as period end and 2 as
        // year start, taken from the triple's middle, right and left.
        return new Date[]{triple.getMiddle(), triple.getRight(), triple.getLeft()};
    }
}
