/*
 * Sums adjustment rows into the values of ADJ formulas. Before calculation, initFormula appends an
 * entity item built from the context org to each formula. execCalculate resolves each formula's
 * account member to its long number and picks the "groupData" rows whose account lies at or below
 * that member and whose dimension members all appear in the formula text. It turns each row's
 * debit or credit into a signed amount by the account's balance direction and aggregation
 * operator, then fills the sum back into the formula.
 */
package kd.fi.bcm.business.formula.calculate;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.formula.model.ADJFormula;
import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;

public class ADJCalculate extends AbstractCalculate<ADJFormula> {


    @Override
    protected void initFormula() {
        handleDefaultParamVal();
    }


    private void handleDefaultParamVal() {
        // The set is cleared for each formula and nothing is added to it before the check, so the
        // entity item is appended to every formula.
        Set<String> keys = new HashSet<String>(10);
        for (Formula f : originalFormulas) {
            keys.clear();
            fillDefaultParamItem(keys, f);
        }
    }


    private void fillDefaultParamItem(Set<String> dimKeys, Formula f) {
        // 实体维默认用report 的orgId 填补
        if (!dimKeys.contains(DimTypesEnum.ENTITY.getShortNumber().toLowerCase(Locale.ENGLISH))) {
            f.getParamList().add(new ParamItem(DimTypesEnum.ENTITY.getShortNumber() + "." + _ctx.getOrg()));
        }
    }


    /**
     * Maps an account member number to its long number; it lives on the instance, so later batches
     * skip the member lookup.
     */
    private Map<String, String> accountLongNums = new HashMap<String, String>(10);


    /**
     * True when the long number equals the prefix or continues it past the "!" separator, so a
     * sibling whose number merely begins with the same characters does not match.
     */
    private static boolean isSelfOrUnder(String longNum, String prefix) {
        // For prefix "A!B": "A!B" and "A!B!C" match, while "A!BC" fails the separator check.
        return longNum.startsWith(prefix)
                && (longNum.length() == prefix.length() || longNum.charAt(prefix.length()) == '!');
    }


    @Override
    protected void execCalculate(List<ADJFormula> formulas) {
        if (formulas.isEmpty()) {
            return;
        }

        // Both properties are read unchecked. "groupData" must be a non-empty list, because its
        // first row supplies the model id, and "isleaf" must be a non-null Boolean or unboxing
        // throws.
        List<DynamicObject> groupData = (List<DynamicObject>) _ctx.getProperty("groupData");
        boolean isleaf = (Boolean) _ctx.getProperty("isleaf");

        for (ADJFormula f : formulas) {
            String fAccountLongNum = null;
            ParamList paramList = f.getParamList();


            for (ParamItem p : paramList) {
                // Each item reads as "shortnumber.member", so pa[0] picks the dimension and pa[1]
                // the member; if several account items appear, the last one sets the long number.
                String[] pa = p.toString().split("\\.");
                if (DimTypesEnum.ACCOUNT.getShortNumber().equals(pa[0])) {
                    fAccountLongNum = accountLongNums.get(pa[1]);
                    if (fAccountLongNum == null) {
                        DynamicObject member = QueryDimensionServiceHelper.getMemberMsgByNumber(groupData.get(0).getLong("model.id"), pa[1], "bcm_accountmembertree");
                        fAccountLongNum = member.getString("longnumber");
                        accountLongNums.put(pa[1], fAccountLongNum);
                    }
                }
            }

            String fStr  = f.toString();
            BigDecimal result = BigDecimal.ZERO;
            for (DynamicObject adj : groupData) {

                // A row counts only if each member it carries appears in the formula text, quoted
                // as "shortnumber.number". Change type, internal company and process are always
                // required, the optional dimensions are skipped when their id is 0, and the entity
                // is checked only for leaf calculations.
                if (isSelfOrUnder(adj.getString("account.longnumber"), fAccountLongNum)
                        && fStr.contains("\"" + adj.getString("changetype.dimension.shortnumber") + "." + adj.getString("changetype.number") + "\"")
                        && fStr.contains("\"" + adj.getString("internalcompany.dimension.shortnumber") + "." + adj.getString("internalcompany.number") + "\"")
                        && fStr.contains("\"" + adj.getString("process.dimension.shortnumber") + "." + adj.getString("process.number") + "\"")
                        && (adj.getLong("multigaap.id") == 0 || fStr.contains("\"" + adj.getString("multigaap.dimension.shortnumber") + "." + adj.getString("multigaap.number") + "\""))
                        && (adj.getLong("datasort.id") == 0 || fStr.contains("\"" + adj.getString("datasort.dimension.shortnumber") + "." + adj.getString("datasort.number") + "\""))
                        && (adj.getLong("dim1.id") == 0 || fStr.contains("\"" + adj.getString("dim1.dimension.shortnumber") + "." + adj.getString("dim1.number") + "\""))
                        && (adj.getLong("dim2.id") == 0 || fStr.contains("\"" + adj.getString("dim2.dimension.shortnumber") + "." + adj.getString("dim2.number") + "\""))
                        && (adj.getLong("dim3.id") == 0 || fStr.contains("\"" + adj.getString("dim3.dimension.shortnumber") + "." + adj.getString("dim3.number") + "\""))
                        && (adj.getLong("dim4.id") == 0 || fStr.contains("\"" + adj.getString("dim4.dimension.shortnumber") + "." + adj.getString("dim4.number") + "\""))
                        && (adj.getLong("dim5.id") == 0 || fStr.contains("\"" + adj.getString("dim5.dimension.shortnumber") + "." + adj.getString("dim5.number") + "\""))
                        && (adj.getLong("dim6.id") == 0 || fStr.contains("\"" + adj.getString("dim6.dimension.shortnumber") + "." + adj.getString("dim6.number") + "\""))
                        && (!isleaf || fStr.contains("\"" + adj.getString("entity.dimension.shortnumber") + "." + adj.getString("entity.number") + "\""))
                ) {
                    BigDecimal value = BigDecimal.ZERO;
                    // Rows whose account aggregation is SKIP add nothing to the sum.
                    if (AggOprtEnum.SKIP.sign.equals(adj.getString("account.aggoprt"))) {
                        continue;
                    }
                    //借方+贷方- or 借方-贷方+
                    if (!DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.index.equals(adj.getString("account.drcrdirect"))
                            && !DrCRDirectEnum.NONE.index.equals(adj.getString("account.drcrdirect"))) {
                        if (adj.getBigDecimal("debit").compareTo(BigDecimal.ZERO) != 0) {
                            value = value.add(adj.getBigDecimal("debit")).multiply(new BigDecimal(-1));
                        } else {
                            value = value.add(adj.getBigDecimal("credit"));
                        }
                    } else {
                        if (adj.getBigDecimal("debit").compareTo(BigDecimal.ZERO) != 0) {
                            value = value.add(adj.getBigDecimal("debit"));
                        } else {
                            value = value.add(adj.getBigDecimal("credit").multiply(new BigDecimal(-1)));
                        }
                    }
                    // A SUBSTRACT aggregation negates the amount again, so debit 100 on a
                    // BORROW_PLUS_lOAN_MINUS account adds -100.
                    value = value.multiply(new BigDecimal(AggOprtEnum.SUBSTRACT.sign.equals(adj.getString("account.aggoprt")) ? -1 : 1));
                    result = result.add(value);
                }

            }
            // With no matching row the formula receives zero.
            f.fillBack(result);
        }
    }
}
