/*
 * Parses the account part of an acct formula, resolves the account and fetches its balance.
 * parseAssvalStr yields the account number and the assist type/value pairs. getAccountItem turns
 * that number into an id and name within one account table. query then asks the general ledger for
 * that account's balance, filtered by the assist values. In this class accountId is set only by
 * getAccountItem, so the three calls must run in that order.
 */
package kd.fi.bcm.business.model.formula;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.BalanceQueryParam;
import kd.fi.bcm.business.model.FormulaModel;
import kd.fi.bcm.business.model.GlServiceHelper;
import kd.fi.bcm.common.enums.AcctTypeEnum;

/**
 * 对应科目余额表取数公式
 */
public class AcctFormulaModel extends FormulaModel {

    public AcctFormulaModel(String formulaStr) {
        super(formulaStr);
        this.formulaType = AcctTypeEnum.ACCT.index;
    }

    /**
     * The account part is "account" or "account|assist type|assist value|...".
     */
    @Override
    public void parseAssvalStr(String formulaStr, String subjectStr, boolean checkAccoutExists) {
        // A blank account part leaves the model unparsed. subjectStr itself must not be null,
        // because trim is called on it.
        if (StringUtils.isEmpty(subjectStr.trim())) {
            return;
        }
        // Receives the text as given, before the padding below is applied.
        setAccountAndAssvalStr(subjectStr);
        // String.split drops trailing empty strings, so "1001|cust|" would split into two parts
        // and fail the pair check. Padding it to "1001|cust| " gives three parts, and the blank
        // value becomes "" below.
        if (subjectStr.endsWith("|")) {
            subjectStr = subjectStr + " ";
        }
        String[] subjectValues = subjectStr.split("\\|");
        // One account plus pairs always gives an odd part count: "1001|cust|C01" has 3 parts and
        // passes, while "1001|cust" has 2 and is rejected.
        if ((subjectValues.length - 1) % 2 != 0) {
            throw new KDBizException(ResManager.loadKDString("公式科目错误！", "AcctFormulaModel_1", "fi-bcm-business", new Object[] {}));
        }
        this.accountNumber = subjectValues[0];
        if (StringUtils.isEmpty(this.accountNumber)) {
            throw new KDBizException(ResManager.loadKDString("公式科目编码不能为空！", "AcctFormulaModel_2", "fi-bcm-business", new Object[] {}));
        }
        // This check matches the number in any account table, whereas getAccountItem also filters
        // by the table it is given.
        if (checkAccoutExists && !QueryServiceHelper.exists("bd_accountview", new QFilter[]{new QFilter("number", "=", this.accountNumber)})) {
            throw new KDBizException(ResManager.loadKDString("科目不存在！", "FormulaModel_15", "fi-bcm-business", new Object[0]));
        }
        // i+1 always exists because the part count is odd. asstNum and asstVal grow together and
        // pair by index. They are appended to, not cleared, so a second call adds its pairs after
        // the first call's.
        for (int i = 1; i < subjectValues.length; i += 2) {
            this.asstNum.add(subjectValues[i]);
            this.asstVal.add(StringUtils.isNotEmpty(subjectValues[i + 1].trim()) ? subjectValues[i + 1].trim() : "");
        }
    }

    @Override
    public String unParse() {
        StringBuilder formulaStr = new StringBuilder();
        formulaStr.append("acct(");
        formulaStr.append(this.arrangeFormula());
        formulaStr.append(')');
        return formulaStr.toString();
    }

    /**
     * 通过科目、辅助核算、账簿、期间、公司、币种取余额
     */
    @Override
    public List<Map<String, Object>> query() {
        BalanceQueryParam param = new BalanceQueryParam();
        param.setAccountTableId(getAccounttable());
        param.setOrgId(getOrgid());
        param.setBookTypeId(getBookTypeId());
        param.setPeriodId(getPeriodId());
        param.setCurrencyId(getCurrencyId());
        param.addSelector(getFetchField());
        param.addSelector("account");
        if (getAsstFilter().isEmpty()) {
            // With no assist filter the account is still registered, with an empty assist map.
            param.addAccountAssgrp(accountId, new java.util.HashMap<>(0));
        } else {
            param.setAccountAssgrp(accountId, getAsstFilter());
        }
        List<Map<String, Object>> result = GlServiceHelper.getBalance(param, null);
        log.info("取数公式:" + getFormulaStr() + ";返回数据:" + (result == null ? "null" : result.toString()));
        return result;
    }

    /**
     * 根据科目表和科目编码查询科目的id和名称
     */
    @Override
    public void getAccountItem(long accounttable, long orgid) {
        this.accounttable = accounttable;
        QFilter filter = new QFilter("number", "=", this.accountNumber).and(new QFilter("accounttable", "=", accounttable));
        DynamicObject account = QueryServiceHelper.queryOne("bd_accountview", "id,number,name", new QFilter[]{filter});
        if (account == null) {
            throw new KDBizException(ResManager.loadKDString("科目不存在！", "FormulaModel_15", "fi-bcm-business", new Object[0]));
        }
        this.accountId = account.getLong("id");
        this.accountName = account.getString("name");
    }
}
