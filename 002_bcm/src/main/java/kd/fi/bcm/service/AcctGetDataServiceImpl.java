/*
 * Fetches one general-ledger figure for an organisation, account, year and period. SearchData
 * finds the organisation's main account book and the matching period, then builds an acct(...)
 * formula text. An AcctFormulaModel set up with the period and account table returns the amount.
 * Failures to find the book or period, or an unknown data type, end in KDBizException. A missing
 * or zero amount yields an empty map.
 */
package kd.fi.bcm.service;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.integration.util.IntergrationUtil;
import kd.fi.bcm.business.model.formula.AcctFormulaModel;

public class AcctGetDataServiceImpl implements AcctGetDataService {

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> SearchData(Map<String, Object> params) {
        Map<String, Object> backData = new HashMap<>();
        /**  ---------------------------------------- 取数部分 -----------------------------------------> */
        // 1、根据业务参数和传递参数 组成appnum和公式
        // 1.1、切换下列全局环境
        // 1.1.1、期间 params中也有但是是数字 应用时无其他处理 直接根据数字 年+期间 去账簿的会计期间中找
        int year = (int) params.get("year");// 当前会计年度 - 按账簿取
        int period = (int) params.get("period");//当前会计期间
        String orgId = String.valueOf(params.get("entity")); //组织id - 按组织取
        String orgNum = String.valueOf(params.get("orgNum"));
        String orgName = String.valueOf(params.get("orgName"));
        String accountNum = String.valueOf(params.get("datasource"));//当前科目
        // 1.1.1、取数类型 + 方向
        String dataType = String.valueOf(params.get("datatype")); //取数类型
        // Maps datatype codes "1" to "6" onto JF, DF, JL, DL, JY and DY before any query runs, so
        // a bad code fails early.
        String fetchType = matchFetchType(dataType);//设置取数类型
        // 2、查询出具体的科目表、币别、所有维度和维度值编码 期间
        //org
        QFilter f1 = new QFilter("org.id", "=", orgId);
        // 主账簿
        QFilter f2 = new QFilter("bookstype.accounttype", "=", "1");
        //账簿id + 科目表id
        DynamicObject book = QueryServiceHelper.queryOne(IntergrationUtil.getAccountBookMetadataNumber(),
                "basecurrency.number,basecurrency.name,periodType,bookstype.number,accounttable.id,accounttable.masterid",
                new QFilter[]{f1, f2});
        if (book == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("AIFS%s组织没有设置启用期间", "AcctGetDataServiceImpl_0", "fi-bcm-mservice"), orgName));
        }
        //账簿类型number
        String bookTypeNum = book.getString("bookstype.number");
        //币别编码
        String currencyNum = book.getString("basecurrency.number");
        String currencyName = book.getString("basecurrency.name");
        //期间
        QFilter fyFilter = new QFilter("periodyear", "=", year);
        QFilter periodFilter = new QFilter("periodnumber", "=", period);
        // The period is matched by year, number and the book's own period type, so books with
        // different calendars resolve to different period ids.
        QFilter periodTypeFilter = new QFilter("periodtype", "=", book.getLong("periodType"));
        DynamicObject periodGL = QueryServiceHelper.queryOne("bd_period", "id", new QFilter[]{fyFilter, periodFilter, periodTypeFilter});
        if (periodGL == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("AIFS%s组织没有设置启用期间", "AcctGetDataServiceImpl_0", "fi-bcm-mservice"), orgName));
        }

        //拼接formula参数
        Object[] searchParam = new Object[]{orgNum, bookTypeNum, accountNum, fetchType, year, period, currencyNum};
        String param = "";
        try {
            String str = JSONUtils.toString(searchParam);
            // The JSON array text loses its square brackets and becomes the argument list, e.g.
            // ["A01","B",...,2023,3,"CNY"] becomes acct("A01","B",...,2023,3,"CNY").
            param = "acct(" + str.substring(1, str.length() - 1) + ")";
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        AcctFormulaModel acctFormula = new AcctFormulaModel(param);
        acctFormula.setPeriodId(periodGL.getLong("id"));
        acctFormula.setAccountNumber(accountNum);
        // Uses the account table's master id together with the organisation id.
        acctFormula.getAccountItem(book.getLong("accounttable.masterid"), Long.parseLong(orgId));
        // The query runs only when check(false) returns false.
        boolean check = acctFormula.check(false);
        if(!check){
            List<Map<String, Object>> queryData = acctFormula.query();
            if(!queryData.isEmpty()){
                String fetchField = acctFormula.getFetchField();
                // Only the first row is read, and its value sits under the field name the formula
                // reports for its fetch type.
                Double data = (Double) queryData.get(0).get(fetchField);
                BigDecimal value = BigDecimal.valueOf(data);
                // A zero amount adds nothing, so callers get the same empty map as when no row is
                // found.
                if(value.compareTo(BigDecimal.ZERO)!=0){
                    backData.put("data",value);
                    backData.put("currency",currencyName);
                }
            }
        }


        return backData;
    }

    /**
     * 设置取数类型
     */
    public String matchFetchType(String value) {
        String fetchType = null;
        // String.valueOf turns a missing datatype into the text "null", which falls to the default
        // branch and throws.
        switch (value) {
            // 借方发生额 - JF
            case "1":
                fetchType = "JF";
                break;
            // 贷方发生额 - DF
            case "2":
                fetchType = "DF";
                break;
            // 借方本年累计发生额-JL
            case "3":
                fetchType = "JL";
                break;
            // 贷方本年累计发生额-DL
            case "4":
                fetchType = "DL";
                break;
            // 借方期末余额-JY
            case "5":
                fetchType = "JY";
                break;
            // 贷方期末余额 - DY
            case "6":
                fetchType = "DY";
                break;
            default:
                throw new KDBizException(ResManager.loadKDString("AIFS不存在该取数类型", "AcctGetDataServiceImpl_1", "fi-bcm-mservice"));
        }
        return fetchType;
    }
}
