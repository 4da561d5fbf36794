/*
 * Models a cash-flow fetch formula written as acctcf("code") or
 * acctcf("code|dimension|value|..."). parseAssvalStr splits the subject text into a cash-flow item
 * code and dimension/value pairs. It can also resolve the code against gl_cashflowitem to fill
 * accountId and accountName, which getAccountItem does as well. query reads accountId without
 * looking it up, so one of those two methods must run first. It then builds a CashflowQueryParam
 * from that id and the inherited book type, currency, org and period, and hands it to
 * GlServiceHelper. unParse rebuilds the formula text.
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
import kd.fi.bcm.business.model.CashflowQueryParam;
import kd.fi.bcm.business.model.FormulaModel;
import kd.fi.bcm.business.model.GlServiceHelper;
import kd.fi.bcm.common.enums.AcctTypeEnum;

/**
 * 对应现金流量表取数公式
 */
public class AcctCFFormulaModel extends FormulaModel {

    public AcctCFFormulaModel(String formulaStr) {
        super(formulaStr);
        this.formulaType = AcctTypeEnum.ACCTCF.index;
    }

    @Override
    public void parseAssvalStr(String formulaStr, String subjectStr, boolean checkAccoutExists) {
      //现金流量公式中， 第一个“|”号前面的为现金流量代码
        if (StringUtils.isEmpty(subjectStr.trim())) {
        	// A blank subject returns at once and leaves the code, ids and pair lists untouched.
        	return;
        }
        setAccountAndAssvalStr(subjectStr);
        
        //末尾为“|”时补空格，保证split后保留最后一个空值
        if (subjectStr.endsWith("|")) {
        	// String.split drops trailing empty strings, so "1001|flow|" would give two parts and
        	// fail the pair check. With the space it gives ["1001","flow"," "], and the last value
        	// is stored as "".
        	subjectStr = subjectStr + " ";
        }
        String[] subjectValues = subjectStr.split("\\|");  //现金流量代码|辅助核算|核算值|辅助核算|核算值...
        //现金流量公式分为二种，acctcf("cashcode")、acctcf("cashcode|flow|value")
        //解析现金流量代码
        if (subjectValues.length == 1) { //没有核算值
            this.accountNumber = subjectValues[0];
        } else {
            // After the code, the parts must come in dimension/value pairs. "1001|flow" has length
            // 2 and 1 % 2 != 0, so it is rejected, while "1001|flow|A" passes. This check also
            // ensures subjectValues[i + 1] exists in the loop below.
            if ((subjectValues.length - 1) % 2 != 0) { //验证参数个数是否合法
                throw new KDBizException(ResManager.loadKDString("公式现金流量项目错误！", "AcctCFFormulaModel_1", "fi-bcm-business", new Object[] {}));
            }
            this.accountNumber = subjectValues[0];
        }
        // An empty leading part, as in "|flow|A", gives an empty code and is rejected here.
        if (StringUtils.isEmpty(this.accountNumber)) {
            throw new KDBizException(ResManager.loadKDString("公式现金流量项目编码不能为空！", "AcctCFFormulaModel_2", "fi-bcm-business", new Object[] {}));
        }
        if (checkAccoutExists) {
			//根据现金流量项目编码查询项目的id和名称
	        QFilter accountFilter = new QFilter("number", "=", this.accountNumber);
	        // Existence is checked before queryOne, so a missing code raises a business error
	        // instead of yielding a null record.
	        if (!QueryServiceHelper.exists("gl_cashflowitem", new QFilter[]{accountFilter})) {
	            throw new KDBizException(ResManager.loadKDString("公式现金流量项目不存在！", "AcctCFFormulaModel_3", "fi-bcm-business", new Object[] {}));
	        }
	        DynamicObject account = QueryServiceHelper.queryOne("gl_cashflowitem", "id,number,name", new QFilter[]{accountFilter});
	
	        this.accountId = account.getLong("id");
	        this.accountName = account.getString("name");
        }
        // Each pair adds a dimension to asstNum and its trimmed value to asstVal, so the two lists
        // stay index-aligned. A blank value is stored as "".
        for (int i = 1; i < subjectValues.length; i += 2) {
            this.asstNum.add(subjectValues[i]);
            if (StringUtils.isNotEmpty(subjectValues[i + 1].trim())) {
                this.asstVal.add(subjectValues[i + 1].trim());
            } else {
                this.asstVal.add("");
            }
        }

    }

 

    @Override
    public String unParse() {
        StringBuilder formulaStr = new StringBuilder();
        // Always writes a lower-case acctcf header, whatever case the parsed text used.
        formulaStr.append("acctcf(");
        formulaStr.append(this.arrangeFormula());
        formulaStr.append(')');
        return formulaStr.toString();
    }

    /**
     * 通过现金流量表项目、账簿、期间、公司、币种取数
     */
    @Override
	public List<Map<String, Object>> query() {
    	CashflowQueryParam param = new CashflowQueryParam();
		
		// Only a single cash-flow item is requested, and the selectors ask for the fetch field
		// plus cfitem.
		param.setCfitemIds(new long[]{ accountId});
		param.setBookTypeId(getBookTypeId());
		param.setCurrencyId(getCurrencyId());
		param.setOrgId(getOrgid());
		param.setPeriodId(getPeriodId());
		param.addSelector(getFetchField()); 
		param.addSelector("cfitem");
		
		log.startWatch();
		log.info(
				"取数公式:" + getFormulaStr() + ";"
				+ "取数类型:" + getFetchType() + ";"
				+ "请求参数:" + param);
		// The service result is returned as is, including null, which is logged as the text
		// "null".
		List<Map<String, Object>> result = GlServiceHelper.getCashFlowAmount(param, null);
		log.info("返回数据:" + (result == null?"null" : result.toString()));
		return result;
    }

	@Override
	public void getAccountItem(long accounttable, long orgid) {
		//根据现金流量项目编码查询项目的id和名称
        QFilter acNumberFilter = new QFilter("number", "=", this.accountNumber);
        // The lookup uses accountNumber alone; accounttable and orgid take no part. A missing item
        // raises the same error as parseAssvalStr.
        DynamicObject account = QueryServiceHelper.queryOne("gl_cashflowitem", "id,number,name", new QFilter[]{acNumberFilter});
        if(account == null){
        	throw new KDBizException(ResManager.loadKDString("公式现金流量项目不存在！", "AcctCFFormulaModel_3", "fi-bcm-business", new Object[] {}));
        }

        this.accountId = account.getLong("id");
        this.accountName = account.getString("name");
	}
}
