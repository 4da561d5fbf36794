/*
 * Parses spreadsheet-style formulas into expression trees, then either collects their fetch
 * functions or fills blank arguments of those functions, and turns function arguments into
 * general-ledger query parameters. analyticFun and the String form of fillAcctTypeParam both parse
 * with ExcelFormulaPaserHelper and recurse through binary and unary nodes down to function nodes;
 * the String form edits those nodes in place and prints the tree back out.
 * generalledgerQueryParams resolves arguments to ids through queryEntityIdByNumber and
 * queryAccountIdByNumber, and the latter finds its account table through getBookObject. The
 * default-value helpers build literal expressions, and two of them are cached per thread.
 */
package kd.fi.bcm.business.formula.express;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.spread.formula.EncoderService;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.IntExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;
import kd.fi.bcm.spread.formula.expr.UnaryOperationExpr;

import org.apache.commons.lang3.StringUtils;

public class FormulaAnalyze {


    /**
     * 解析公式
     *
     * @param express
     * @return
     */
    public static List<FunctionExpr> analyticFun(String express) {
        // Any exception while parsing or encoding is swallowed, and the list is returned as it
        // stands, which is empty when parsing fails.
        List<FunctionExpr> lstFormula = new ArrayList<FunctionExpr>(10);
        try {
            Expression exprs = ExcelFormulaPaserHelper.parse(express);
            StringBuffer buffer = new StringBuffer();
            exprs.outputEncodeExpr(buffer, x -> {
                EncoderService encoder = new EncoderService();
                return x instanceof FunctionExpr ? encoder.getCode() : x.toString();
            });
            collectFunctionExpr(lstFormula, exprs);
            return lstFormula;
        } catch (Exception e) {
            return lstFormula;
        }
    }

    /**
     * 提取公式中所有函数表达式
     *
     * @param lst
     * @param exprs
     */
    private static void collectFunctionExpr(List<FunctionExpr> lst, Expression exprs) {
        // Only function nodes reached through operators are collected, left operand before right;
        // function arguments are not searched, so a function nested inside another function's
        // arguments is not listed, and literals or references are ignored.
        if (exprs instanceof FunctionExpr) {
            lst.add((FunctionExpr) exprs);
        } else if (exprs instanceof BinaryOperationExpr) {
            collectFunctionExpr(lst, ((BinaryOperationExpr) exprs).getLeft());
            collectFunctionExpr(lst, ((BinaryOperationExpr) exprs).getRight());
        } else if (exprs instanceof UnaryOperationExpr) {
            collectFunctionExpr(lst, ((UnaryOperationExpr) exprs).getOperand());
        }
    }

    /**
     * formulProp and lstNumber are parallel lists matched by index: each item's "number" is the
     * result key and its "value" is the entity queried. An "account" item reads "org" and
     * "accountbookstype" from the map, so those items must come before it in the list.
     */
    public static Map<String, Object> generalledgerQueryParams(List<Map<String, Object>> formulProp, List<Object> lstNumber) {
        Map<String, Object> formul = new HashMap<String, Object>(16);
        for (int i = 0; i < formulProp.size(); i++) {
            Map<String, Object> item = formulProp.get(i);
            // Quotes are stripped, so the argument "\"1001\"" becomes 1001.
            String number = lstNumber.get(i).toString().replaceAll("\"", "");
            if (item.get("number").equals("account")) {
                String[] numbers = getAccountOrAsstactTypeNumbers(number);
                // For a combined code such as 1001|X, only the first part is resolved to account
                // ids and the parts are rejoined, giving something like [101, 102]|X.
                if (numbers.length > 1) {
                    numbers[0] = queryAccountIdByNumber(item.get("value").toString(), numbers[0],
                            Long.parseLong(formul.get("org").toString()),
                            Long.parseLong(formul.get("accountbookstype").toString()));
                    formul.put(item.get("number").toString(), StringUtils.join(numbers, "|"));
                } else {
                    formul.put(item.get("number").toString(), queryAccountIdByNumber(item.get("value").toString(), number,
                            Long.parseLong(formul.get("org").toString()),
                            Long.parseLong(formul.get("accountbookstype").toString())));
                }
            } else if (item.get("number").equals("fetchtype") || item.get("number").equals("fy") || item.get("number").equals("period")
                    || (item.get("number").equals("currency") && "".equals(number))
                    || item.get("number").equals("cashflow") || item.get("number").equals("reclassparam")
                    || item.get("number").equals("contraaccount")) {
                formul.put(item.get("number").toString(), number);
            } else if ("commonassist".equals(item.get("number"))) {
                // 当前联查功能不支持星瀚总账公共维度联查，如需要请联系管理员开启新联查功能后使用！
                throw new KDBizException(ResManager.loadKDString("当前联查功能不支持星瀚总账公共维度联查，如需要请联系管理员开启新联查功能后使用！",
                        "FormulaAnalyze_5", "fi-bcm-business"));
            } else {
                // Every other key, including org and accountbookstype, is stored as the id of the
                // matching record, and the lookup throws when none matches.
                formul.put(item.get("number").toString(), queryEntityIdByNumber(item.get("value").toString(), number));
            }
        }
        return formul;
    }


    /**
     * 编码为多维或者科目类型的情况处理
     *
     * @param number
     * @return
     */
    public static String[] getAccountOrAsstactTypeNumbers(String number) {
        // 先使用正则表达式对当前字符串进行匹配
        Pattern pattern = Pattern.compile("(" + "\\|" + ")");
        // Splits on a literal pipe; a code with no pipe comes back as a one-element array, which
        // the caller treats as a single account code.
        return pattern.split(number);
    }

    /**
     * 根据编码获取id
     *
     * @param entityNumber
     * @param number
     * @return
     */
    public static String queryEntityIdByNumber(String entityNumber, String number) {
        QFilter filter2 = new QFilter("number", "=", number);
        // The message of the exception thrown below includes the code that was not found.
        DynamicObject object = QueryServiceHelper.queryOne(entityNumber, "id,number", new QFilter[]{filter2});
        if (object != null) {
            return object.getString("id");
        } else {
            String msg = String.format(ResManager.loadKDString("找不到编码%s对应的基础资料，请检查", "FormulaAnalyze_2", "fi-bcm-business"), number);
            throw new KDBizException(msg);
        }
    }

    /**
     * 根据科目编码获取科目id
     *
     * @param entityNumber
     * @param number
     * @return
     */
    public static String queryAccountIdByNumber(String entityNumber, String number, long orgId, long accountbookstype) {
        // Accounts are only looked up within the account table of the ledger book for this org and
        // book type; with no such book the method throws instead of returning.
        DynamicObject bookInfo = getBookObject(orgId, accountbookstype);
        if (bookInfo == null) {
            throw new KDBizException(ResManager.loadKDString("找不到科目余额表", "FormulaAnalyze_0", "fi-bcm-business"));
        }
        long acctTableId = bookInfo.getLong("accounttable.id");
        QFilter qfAcctTable = new QFilter("accounttable", "=", acctTableId);
        // 科目编码可能包含[],表示连续科目
        // 科目编码可能包含“,”，表示所在科目
        // 还有一种可能，不包含逗号，单独一个科目编码
        QFilter qfNumber;
        if (number.contains("[")) {
            // Range form: the outer brackets are cut off, so [1001,1002] gives 1001,1002, and a
            // value with no comma is rejected.
            String tempStr = number.trim().substring(1, number.length() - 1);
            if (tempStr.split(",").length == 1) {
                throw new KDBizException(ResManager.loadKDString("科目填写错误，当公式中的科目为连续类型时，格式为[a,b]",
                        "FormulaAnalyze_1", "fi-bcm-business"));
            }
            boolean flag = true;
            // The bounds are compared as text, ignoring case, and swapped if reversed, so
            // [1122,1001] queries numbers from 1001 to 1122; because the comparison is lexical, 2
            // sorts after 10.
            if (tempStr.split(",")[0].compareToIgnoreCase(tempStr.split(",")[1]) > 0) {
                flag = false;
            }
            qfNumber = new QFilter("number", ">=", flag ? tempStr.split(",")[0] : tempStr.split(",")[1]);
            qfNumber.and("number", "<=", flag ? tempStr.split(",")[1] : tempStr.split(",")[0]);
        } else if (number.contains(",")) {
            // A comma list becomes an IN filter; the parts are not trimmed one by one, so spaces
            // after commas stay in the codes.
            qfNumber = new QFilter("number", "in", number.trim().split(","));
        } else {
            qfNumber = new QFilter("number", "=", number);
        }
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityNumber, "id", new QFilter[]{qfAcctTable, qfNumber});
        if (dynamicObjects.size() != 0) {
            HashSet<Long> resultSet = new HashSet<Long>(dynamicObjects.size());
            dynamicObjects.forEach(dyo -> resultSet.add(dyo.getLong("id")));
            // The result is the set's text form, for example [101, 102], in the set's own order;
            // when nothing matches, the method returns "0" rather than throwing.
            return resultSet.toString();
        }
        return "0";
    }

    /**
     * 根据组织和账簿类型获取账簿
     *
     * @param org
     * @param bookType
     * @return
     */
    public static DynamicObject getBookObject(long org, long bookType) {
        QFilter orgF = new QFilter("org", "=", org);
        QFilter bookTypeF = new QFilter("bookstype", "=", bookType);
        // Only the book id is queried here; the full record with the listed fields is then loaded
        // through the cache. A null result means no book exists for the org and book type.
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "id", new QFilter[]{orgF, bookTypeF});
        if (book == null) {
            return null;
        }
        // 从缓存加载账簿
        DynamicObject bookObj = BusinessDataServiceHelper.loadSingleFromCache(book.getLong("id"),
                "gl_accountbook", "org,bookstype,basecurrency,periodtype,startperiod,curperiod,exratetable,accounttable,cashinitperiod,isendinit,accountingsys");
        return bookObj;
    }

    public static DynamicObject getCorrentPeriod(Map<String, Object> params) {
        // Each parameter must hold a numeric value: a missing key turns into "null" and
        // Long.valueOf throws NumberFormatException.
        QFilter periodf1 = new QFilter("periodtype", "=", Long.valueOf(String.valueOf(params.get("periodtype"))));
        QFilter periodf2 = new QFilter("periodyear", "=", Long.valueOf(String.valueOf(params.get("fy"))));
        QFilter periodf3 = new QFilter("periodnumber", "=", Long.valueOf(String.valueOf(params.get("period"))));
        QFilter[] filter = new QFilter[]{periodf1, periodf2, periodf3};
        return QueryServiceHelper.queryOne("bd_period", "id,periodyear,periodnumber,begindate,enddate", filter);
    }

    public static StringExpr setOrgDefaultValue(Long entityPK) {
        // The cache key includes entityPK, so each entity's result is cached separately within
        // one thread.
        return ThreadCache.get("FormulaAnalyze.sodv." + entityPK, () -> {
            // Wraps the number of the entity member with this id as a string literal, or returns
            // null when no member has that id.
            DynamicObject dyEntity = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,name,number",
                    new QFilter[]{new QFilter("id", "=", entityPK)});
            if (dyEntity != null) {
                return new StringExpr(dyEntity.getString("number"));
            }

            return null;
        });
    }

    public static StringExpr setBookTypeDefaultValue() {
        // The key has no varying part, so the first book type with accounttype 1 found in a thread
        // is reused by every later call in that thread.
        return ThreadCache.get("FormulaAnalyze.sbtdv", () -> {
            DynamicObject dyBookType = QueryServiceHelper.queryOne("bd_accountbookstype", "id,name,number",
                    new QFilter[]{new QFilter("accounttype", "=", "1")});
            if (dyBookType != null) {
                return new StringExpr(dyBookType.getString("number"));
            }

            return null;
        });
    }

    public static IntExpr setFYOrPeriodDefaultValue(DynamicObject dyn) {
        // Keeps only the digits of the member number, so FY24 gives 24 and A1B2 gives 12; a number
        // with no digits makes Long.parseLong throw NumberFormatException.
        Pattern pattern = Pattern.compile("[^0-9]");
        String fymember = dyn.getString("number");
        fymember = pattern.matcher(fymember).replaceAll("");
        IntExpr expr = new IntExpr();
        expr.setValue(BigInteger.valueOf(Long.parseLong(fymember)));
        return expr;
    }

    public static IntExpr setFYOrPeriodDefaultValue(String value) {
        Pattern pattern = Pattern.compile("[^0-9]");
        // Same digit stripping as the DynamicObject overload, applied to a raw string; a value
        // with no digits throws the same way.
        value = pattern.matcher(value).replaceAll("");

        IntExpr expr = new IntExpr(BigInteger.valueOf(Long.parseLong(value)));
        return expr;
    }

    public static StringExpr setCurrencyOrPeriodDefaultValue(DynamicObject dyn) {
        // Keeps only uppercase ASCII letters, so CNY01 gives CNY and lowercase letters are
        // dropped.
        Pattern pattern = Pattern.compile("[^A-Z]");
        String fymember = dyn.getString("number");
        return new StringExpr(pattern.matcher(fymember).replaceAll(""));
    }

    /**
     * 填充取数公式参数
     *
     * @param express 需要填充的公式
     * @param orgNum  组织
     * @param yearNum 年
     * @return 新的公式
     */
    public static String fillAcctTypeParam(String express, String orgNum, String yearNum, String periodNum) {
        // On any parse or fill failure the result is an empty string, not the input formula; the
        // error messages returned by the per-function overload are discarded here.
        try {
            Expression exprs = ExcelFormulaPaserHelper.parse(express);
            fillFunctionExpr(exprs, orgNum, yearNum, periodNum);
            StringBuffer sb = new StringBuffer();
            exprs.output(sb);
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 填充取数相关公式参数
     *
     * @param exprs   需要填充的公式表达式
     * @param orgNum  组织编码
     * @param yearNum 年份
     */
    private static void fillFunctionExpr(Expression exprs, String orgNum, String yearNum, String periodNum) {
        // As in collectFunctionExpr, only function nodes reached through operators are filled;
        // functions inside other functions' arguments are left unchanged.
        if (exprs instanceof FunctionExpr) {
            FormulaAnalyze.fillAcctTypeParam((FunctionExpr) exprs, orgNum, yearNum, periodNum);
        } else if (exprs instanceof BinaryOperationExpr) {
            fillFunctionExpr(((BinaryOperationExpr) exprs).getLeft(), orgNum, yearNum, periodNum);
            fillFunctionExpr(((BinaryOperationExpr) exprs).getRight(), orgNum, yearNum, periodNum);
        } else if (exprs instanceof UnaryOperationExpr) {
            fillFunctionExpr(((UnaryOperationExpr) exprs).getOperand(), orgNum, yearNum, periodNum);
        }
    }

    /**
     * 填充取数公式参数
     *
     * @param formula 需要填充参数得公式
     * @param orgNum  组织
     * @param yearNum 年
     * @return 错误提示，填充成功时为null
     */
    public static String fillAcctTypeParam(FunctionExpr formula, String orgNum, String yearNum, String periodNum) {
        String functionName = formula.getFuncionName();
        // Only these four function names are supported; any other function returns the unsupported
        // message and is left unchanged.
        if (functionName.equalsIgnoreCase("acct") ||
                functionName.equalsIgnoreCase("acctcf") || functionName.equalsIgnoreCase("ictacct")
                || functionName.equalsIgnoreCase("ictcf")) {

            // A call with fewer than six arguments is rejected before any argument is read.
            boolean isErr = formula.getParameters().size() < 6;
            if (isErr) {
                return ResManager.loadKDString("无效的取数公式。", "FormulaAnalyze_3", "fi-bcm-business");
            }

            // An argument is blank when nothing is left after removing quotes, so "" counts as
            // blank; the org is filled only when orgNum is given.
            if (orgNum != null && formula.getParameters().get(0).toString().replaceAll("\"", "").length() == 0) {
                formula.getParameters().set(0, new StringExpr(orgNum));
            }

            if (formula.getParameters().get(1).toString().replaceAll("\"", "").length() == 0) {
                // A blank book type is always replaced by the thread-cached default from
                // setBookTypeDefaultValue, whatever the caller passed.
                formula.getParameters().set(1, setBookTypeDefaultValue());
            }

            int fyIndex;
            int periodIndex;
            // acct and acctcf keep year and period at positions 4 and 5; ictacct and ictcf keep
            // them at 6 and 7.
            if (functionName.equalsIgnoreCase("acct") || functionName.equalsIgnoreCase("acctcf")) {
                fyIndex = 4;
                periodIndex = 5;
            } else {
                fyIndex = 6;
                periodIndex = 7;
            }
            String originalYear = formula.getParameters().get(fyIndex).toString().replaceAll("\"", "");
            // An argument that is "0" or blank counts as unset. The year is turned into an integer
            // by digit stripping, so FY24 becomes 24, while the period below is inserted unchanged
            // as a string literal.
            if (yearNum != null && ("0".equals(originalYear) || originalYear.length() == 0)) {
                formula.getParameters().set(fyIndex, setFYOrPeriodDefaultValue(yearNum));
            }

            String originalPeriod = formula.getParameters().get(periodIndex).toString().replaceAll("\"", "");
            if (periodNum != null && ("0".equals(originalPeriod) || originalPeriod.length() == 0)) {
                formula.getParameters().set(periodIndex, new StringExpr(periodNum));
            }
        } else {
            return ResManager.loadKDString("此公式暂不支持联查。", "FormulaAnalyze_4", "fi-bcm-business");
        }
        // null means success; the changes are made directly on the function's parameter list.
        return null;
    }
}
