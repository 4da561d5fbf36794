/*
 * Expands acct() formula calls that name several accounts, either as a quoted comma list or as a
 * "[start,end]" range, into a "+"-joined sum of single-account acct() calls, dropping accounts
 * that the organization's account table does not hold. analyAcctAccount starts the work;
 * getFuncFormula walks the parsed expression tree and hands each acct() call to getAnalyFormula,
 * which splits the call text, expands ranges with analyAccounts and filters through
 * getExitAccount. getExitAccount caches each org and book type's account numbers in the instance
 * map, finding the account table via getAcctTable, so one instance reused across formulas queries
 * each pair once.
 */
package kd.fi.bcm.business.model.formula;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bcm.business.integration.util.IntergrationUtil;
import kd.fi.bcm.business.model.AbstractFormula;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

import org.apache.commons.lang3.StringUtils;

public class AccountCheckParser {

    /**
       * 存放组织对应账簿类型下的科目，键为 组织编码|账簿类型编码
    */
    private Map<String, Set<String>> orgBookType_AccountNums = Maps.newTreeMap();

    /**
       * 根据取数科目和组织账簿获得组织账簿下存在的科目
    *
    * @param accounts 取数科目
    * @param orgNum   组织
    * @param bookeType 账簿类型
    * @return 返回账簿存在的科目
    */
    public Set<String> getExitAccount(List<String> accounts, String orgNum, String bookeType) {
        // Same shape as the key getAcctTable builds in sb on a cache miss, orgNum|bookeType, so
        // later lookups hit the stored entry.
        String key = orgNum + '|' + bookeType;
        Set<String> exitAccounts = Sets.newLinkedHashSet();
        if (orgBookType_AccountNums.get(key) == null) {
            QFilter orgFilter = new QFilter("number", "=", orgNum);
            // Resolves the org id from its number; the base-data filter then limits accounts to
            // those visible to that org.
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id,number,name", new QFilter[]{orgFilter});
            long orgid = org.getLong("id");
            QFilter qc = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgid);

            QFBuilder qf = new QFBuilder();
            StringBuilder sb = new StringBuilder();
            sb.append(orgNum).append('|');
            long tableId = getAcctTable(orgid, bookeType, sb);

            qf.clear();
            qf.add(qc);

            qf.add("accounttable", "=", tableId);
            Set<String> accountNums = Sets.newHashSet();
            // Sorted by number, so on a cache miss the result follows number order; on a hit it
            // follows the cached HashSet, whose order is unspecified.
            DynamicObjectCollection doc = QueryServiceHelper.query("bd_accountview", "number", qf.toArray(), "number");
            for (DynamicObject object : doc) {
                accountNums.add(object.getString("number"));

                if (accounts.contains(object.getString("number"))) {
                    exitAccounts.add(object.getString("number"));
                }
            }
            // Caches every account of the table, not only the requested ones, so later calls with
            // other account lists reuse it.
            orgBookType_AccountNums.put(sb.toString(), accountNums);
        } else {
            for (String accountNum : orgBookType_AccountNums.get(key)) {
                if (accounts.contains(accountNum)) {
                    exitAccounts.add(accountNum);
                }
            }
        }

        return exitAccounts;
    }

    /**
       * 分析公式中的开始科目和结束科目，得到需要遍历的科目
    *
    * @param startS 开始科目
    * @param endS   结束科目
    * @return 公式需要遍历的科目
    */
    public static List<String> analyAccounts(String startS, String endS) {
        List<String> accounts = Lists.newArrayList();
        // Widths come from the text, not the numbers: the longest integer part and longest
        // fraction part decide the output pattern, so leading zeros survive, e.g. "0100" to "0102"
        // gives 0100, 0101, 0102.
        String[] sPFloats = startS.split("\\.");
        String[] ePFloats = endS.split("\\.");
        int sIntscale = 0, eIntscale = 0;
        int sscale = 0, escale = 0;
        if (startS.contains(".")) {
            sIntscale = sPFloats[0].length();
            sscale = sPFloats[1].length();
        } else {
            sIntscale = startS.length();
        }
        if (endS.contains(".")) {
            eIntscale = ePFloats[0].length();
            escale = ePFloats[1].length();
        } else {
            eIntscale = endS.length();
        }

        int scale = sscale > escale ? sscale : escale;
        int intScale = sIntscale > eIntscale ? sIntscale : eIntscale;

        double sresult = Double.parseDouble(startS);
        double eresult = Double.parseDouble(endS);
        int multiple = 1;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < intScale;i++){
            sb.append('0');
        }
        if(scale>0){
            sb.append('.');
        }
        // Scales both ends to integers at the finest fraction width so stepping by one walks the
        // last digit: "1.01" to "1.03" gives pattern 0.00, multiple 100, ends 101 and 103, output
        // 1.01, 1.02, 1.03.
        for (int i = 0; i < scale;i++){
            sresult *= 10;
            eresult *= 10;
            multiple *= 10;
            sb.append('0');
        }
        // Rounding removes the binary floating-point error left by the multiplications before
        // counting starts.
        sresult = Math.round(sresult);
        eresult = Math.round(eresult);
        double next = sresult;
        // Both ends are inclusive; when the start is greater than the end the list is empty.
        while (next <= eresult) {
            DecimalFormat format  = new DecimalFormat(sb.toString());
            accounts.add(format.format(next/multiple));
            next++;
        }
        return accounts;
    }

    /**
       * 根据组织id和账簿类型编码获取科目表id，并将账簿类型编码追加到sb中
    *
    * @param orgid       组织id
    * @param bookTypeNum 账簿类型编码
    * @param sb          拼接缓存键的容器
    * @return 账簿配置中的科目表id
    */
    public static long getAcctTable(long orgid, String bookTypeNum, StringBuilder sb) {
        long bookTypeId = 0;
        // A named book type must exist or a business exception is raised; an empty one selects the
        // book type whose accounttype is 1.
        if (!StringUtils.isEmpty(bookTypeNum)) {
            QFilter bookTypeFilter = new QFilter("number", "=", bookTypeNum);
            if (!QueryServiceHelper.exists("bd_accountbookstype", new QFilter[]{bookTypeFilter})) {
                throw new KDBizException(ResManager.loadKDString("公式账簿类型编码错误，账簿类型不存在！", "AccountCheckParser_1", "fi-bcm-business",
                        new Object[0]));
            }
            DynamicObject bookType = QueryServiceHelper.queryOne("bd_accountbookstype", "id,number,name", new QFilter[]{bookTypeFilter});
            bookTypeId = bookType.getLong("id");
            sb.append(bookTypeNum);
        } else {
            // Appends the value here as well, so the key still equals orgNum + '|' + bookTypeNum
            // as getExitAccount expects.
            sb.append(bookTypeNum);
            QFilter bookTypeFilter = new QFilter("accounttype", "=", "1");
            DynamicObject bookType = QueryServiceHelper.queryOne("bd_accountbookstype", "id,number,name", new QFilter[]{bookTypeFilter});
            bookTypeId = bookType.getLong("id");
        }
        QFilter orgFilter = new QFilter("org.id", "=", orgid);
        QFilter bookFilter = new QFilter("bookstype.id", "=", bookTypeId);
        // Finds the book of this org and book type; without one no account table can be chosen, so
        // a business exception is thrown.
        DynamicObject book = QueryServiceHelper.queryOne(IntergrationUtil.getAccountBookMetadataNumber(), "startperiod,accounttable,periodType", new QFilter[]{orgFilter, bookFilter});
        if (book == null) {
            throw new KDBizException(ResManager.loadKDString("无法获取账簿！", "AccountCheckParser_2", "fi-bcm-business", new Object[0]));
        } else {
            return book.getLong("accounttable");
        }
    }

    /**
       * 分析科目公式
    *
    * @param formula 科目公式
    */
    public void analyAcctAccount(AbstractFormula formula) {
        String orgNum = formula.getParams().get("orgNum") != null ? (String) formula.getParams().get("orgNum") : "";
        String formulaStr = formula.getFormulaStr();
        formulaStr = getFuncFormula(formulaStr, orgNum);
        // An empty result means no listed account exists in the book; the formula text is then
        // left as it was and only the message is set.
        if (StringUtils.isNotEmpty(formulaStr)) {
            formula.setFormulaStr("=" + formulaStr);
        } else {
            formula.setMsg(ResManager.loadKDString("连续科目都不存在", "AccountCheckParser_3", "fi-bcm-business", new Object[0]));
        }
    }

    private String getAnalyFormula(String formulaStr, String orgNum) {

        // Only text containing acct( is rewritten; anything else is returned unchanged.
        if (formulaStr.toLowerCase(Locale.ENGLISH).contains("acct(")) {
            int acctIndex = formulaStr.toLowerCase(Locale.ENGLISH).indexOf("acct");
            String funcStr = "";
            // When acct is wrapped, e.g. SUM(acct(...)), funcStr keeps the prefix without the
            // character just before acct and the last character is cut, leaving acct(...); the
            // wrapper is restored at the end.
            if (acctIndex > 0) {
                funcStr = formulaStr.substring(0, acctIndex - 1);
                formulaStr = formulaStr.substring(acctIndex, formulaStr.length() - 1);
            }
            // A quoted "[" together with "]" marks a range; otherwise the accounts form one quoted
            // comma list that spreads over several split parts.
            if (!formulaStr.contains("\"[") || !formulaStr.contains("]")) {
                String[] formulaStrs = formulaStr.split(",");
                    // Part 0 holds acct( and the first argument, part 1 the book type, parts 2 up
                    // to length-5 the accounts and the last four parts the trailing arguments;
                    // seven or fewer parts are left as they are.
                    if (formulaStrs.length > 7) {


                    String account_lastStr = formulaStrs[formulaStrs.length - 5];
                    String lastaccount = StringUtils.remove(account_lastStr, "\"");
                    // Example: acct("E","BT","1001,1002,1003",a,b,c,d) splits into nine parts;
                    // part 2 is "1001 and part 4 is 1003", both holding the list's quotes, and
                    // each existing account becomes acct("E","BT","1001",a,b,c,d) before all are
                    // joined with +.
                    if (formulaStrs[2].contains("\"") && account_lastStr.contains("\"")) {


                        List<String> accounts = Lists.newArrayList();
                        String checkAct = "";
                        // A | in the last account carries a suffix; checkAct keeps it from the |
                        // onward and adds it to every account in the rebuilt calls.
                        if (lastaccount.contains("|")) {
                            int index = lastaccount.indexOf('|');
                            checkAct = lastaccount.substring(index);
                            accounts.add(StringUtils.remove(formulaStrs[2].trim(), "\""));
                            for (int i = 3; i < formulaStrs.length - 5; i++) {
                                accounts.add(formulaStrs[i]);
                            }
                            int endIndex = lastaccount.indexOf('|');


                            accounts.add(lastaccount.substring(0, endIndex));
                            accounts.add(lastaccount.substring(0, index));
                        } else {
                            accounts.add(formulaStrs[2].trim().substring(1));
                            for (int i = 3; i < formulaStrs.length - 5; i++) {
                                accounts.add(formulaStrs[i]);
                            }
                            accounts.add(lastaccount);
                        }


                        String accountTypeStr = formulaStrs[1].trim();
                        // Drops the surrounding quotes of the book type; an empty or "" argument
                        // sends getAcctTable to its accounttype 1 lookup.
                        String bookeType = (StringUtils.isEmpty(accountTypeStr) || "\"\"".equals(accountTypeStr)) ? "" :
                                accountTypeStr.substring(1, formulaStrs[1].length() - 2);
                        Set<String> exitAccounts = getExitAccount(accounts, orgNum, bookeType);
                        List<String> aformulas = Lists.newArrayListWithCapacity(exitAccounts.size());
                        for (String exitAccount : exitAccounts) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(formulaStrs[0]).append(',');
                            sb.append(formulaStrs[1]).append(',');
                            sb.append('\"').append(exitAccount).append(checkAct).append('\"').append(',');
                            sb.append(formulaStrs[formulaStrs.length - 4]).append(',');
                            sb.append(formulaStrs[formulaStrs.length - 3]).append(',');
                            sb.append(formulaStrs[formulaStrs.length - 2]).append(',');
                            sb.append(formulaStrs[formulaStrs.length - 1]);
                            aformulas.add(sb.toString());
                        }
                        // No existing account yields an empty string, which getFuncFormula treats
                        // as a side to drop.
                        if (aformulas.size() > 0) {
                            formulaStr = String.join("+", aformulas);
                        } else {
                            formulaStr = "";
                        }
                    }

                }
            } else {
                // Example: acct("E","BT","[1001,1003]",a,b,c,d) gives first = acct("E","BT"," and
                // strs1[1] = ",a,b,c,d); each existing account from 1001 to 1003 is put between
                // them.
                String[] strs = formulaStr.split("\\[");
                String[] strs1 = strs[1].split("\\]");
                String[] accountStrs = strs1[0].split(",");
                String startAccount = accountStrs[0];
                String endAccount = accountStrs[1];
                String startAccount_Add = "";
                // A | suffix is cut from both ends before expansion and the start's suffix is
                // added back to each generated account.
                if (startAccount.contains("|")) {
                    startAccount = accountStrs[0].split("\\|")[0];
                    endAccount = accountStrs[1].split("\\|")[0];
                    startAccount_Add = accountStrs[0].substring(startAccount.length());
                }

                String first = strs[0];


                List<String> accounts = analyAccounts(startAccount, endAccount);
                String[] formulaStrs = formulaStr.split(",");
                String booktype = "\"\"".equals(formulaStrs[1].trim()) ? "" :
                        formulaStrs[1].trim().substring(1, formulaStrs[1].length() - 2);
                Set<String> exitAccounts = getExitAccount(accounts, orgNum, booktype);
                List<String> aformulas = Lists.newArrayListWithCapacity(exitAccounts.size());
                for (String exitAccount : exitAccounts){
                    StringBuilder sb = new StringBuilder();
                    sb.append(first);
                    sb.append(exitAccount);
                    sb.append(startAccount_Add);
                    sb.append(strs1[1]);
                    aformulas.add(sb.toString());
                }

                if (aformulas.size() > 0) {
                    formulaStr = String.join("+", aformulas);
                } else {
                    formulaStr = "";
                }
            }
            // Rewraps the expanded sum in the outer function, e.g. SUM(a+b).
            if (!funcStr.isEmpty()) {
                formulaStr = funcStr + "(" + formulaStr + ")";
            }
        }
        return formulaStr;

    }


    /**
     * Walks binary expressions recursively, so only acct() leaves are rewritten. If one side
     * expands to nothing, only the other side is kept, negated when an empty left side is
     * subtracted from. Any failure is reported as a business
     * exception containing the cause's text.
     */
    public String getFuncFormula(String formulastr, String orgNum){
        try {
            Expression exp = ExcelFormulaPaserHelper.parse(formulastr);
            if(exp instanceof BinaryOperationExpr) {
                Expression leftExp = ((BinaryOperationExpr)exp).getLeft();
                Expression rightExp = ((BinaryOperationExpr) exp).getRight();
                String operation = ((BinaryOperationExpr) exp).getOperation();
                String left = leftExp.toString();
                String right = rightExp.toString();
                String leftresult = getFuncFormula(left, orgNum);
                String rightresult = getFuncFormula(right, orgNum);
                if(StringUtils.isEmpty(leftresult)){
                    // Example: an empty left with operation - and right X gives -(X); with + it
                    // gives X.
                    return StringUtils.isEmpty(rightresult) || !"-".equals(operation) ? rightresult : "-(" + rightresult + ")";
                }else if(StringUtils.isEmpty(rightresult)){
                    return leftresult;
                }else {
                    // Each side may now be a + sum, so both are parenthesized to keep the original
                    // operator's precedence, e.g. (a+b)-(c).
                    return "(" + leftresult + ")" + operation + "(" + rightresult + ")";
                }
            }else {
                // Other function calls, such as one wrapping an acct call, are returned as text
                // without expansion.
                if (exp instanceof FunctionExpr) {
                    if ("acct".equalsIgnoreCase(((FunctionExpr) exp).getFuncionName())) {
                        return getAnalyFormula(exp.toString(), orgNum);
                    } else {
                        return exp.toString();
                    }
                } else {
                    return exp.toString();
                }
            }
        }catch (Exception e){
            // Parse errors and the lookup exceptions from getAcctTable alike end up here and are
            // rethrown as one KDBizException.
            throw new KDBizException(ThrowableHelper.toString(e));
        }
    }
}
