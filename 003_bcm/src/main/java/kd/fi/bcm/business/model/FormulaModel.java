/*
 * Parses a seven-argument fetch formula, resolves it against base data, and reads one numeric
 * value from the subclass queries. check runs doCheckAndParse once, turning the quoted argument
 * list into org, book type, currency, fetch type and field, and the raw year and period, while
 * parseAssvalStr in the subclass handles the account argument. Any failure becomes msg instead of
 * an exception. excute then calls initCondition to resolve relative year and period from params
 * and to find the account book, accounts table and period id, then calls the subclass hooks
 * getAccountItem and query, and keeps the fetchField column of the rows. msg and hasCheck are
 * shared state: once msg is set, check reports failure and excute does nothing.
 */
package kd.fi.bcm.business.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integration.util.IntergrationUtil;
import kd.fi.bcm.common.enums.FetchTypeEnum;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * 取数公式抽象公用类
 */
public abstract class FormulaModel extends AbstractFormula {


	/**
	 * Keys read from the inherited params map when the formula leaves org, year, period or
	 * currency blank or relative; the FY and PERIOD values carry a prefix that initCondition
	 * strips.
	 */
	public static final String ORGNUM = "orgNum";

	public static final String ORGID = "orgID";

	public static final String FY = "fyear"; // 财年名

	public static final String PERIOD = "period"; // 期间名

	public static final String CURRENCY = "currency"; // 币别名

	/**
	 * Separates formula arguments both when parsing and in arrangeFormula, so an argument value
	 * cannot itself contain a comma.
	 */
	public static final char SPLIT = ',';
	
	/**
	 * Setting false lets the next check parse formulaStr again, but only while msg is still empty.
	 */
	public void setHasCheck(boolean hasCheck) {
		this.hasCheck = hasCheck;
	}

	/**
	 * addGroupCondition appends to this text without any separator, so callers must supply their
	 * own.
	 */
	protected String groupCondition = "";

	protected String formulaType; // 判断是什么类型的表
	protected long startPeriodId;
	protected Long orgid; // 视图组织id

	protected Long accountId; // 科目
	protected String accountNumber;
	protected String accountName;

	private String orgNumber; // 组织编码
	private String orgName; // 组织名

	private long bookTypeId; // 账簿类型
	private String bookTypeNumber;
	private String bookTypeName;

	private String fetchType; // 取数类型
	protected String fetchField; // 取数字段

	/**
	 * year and period hold the numbers written in the formula, which may be offsets; fy and
	 * periodAct hold the values initCondition resolves from them.
	 */
	private int year; // 财年
	private int fy; // 真实的财年
	private int period; // 期间
	private int periodAct; // 真实的期间
	private long periodId; // 期间id

	private Long currencyId; // 币别id
	private String currencyNumber;
	private String currencyName;

	private String accountAndAssvalStr; // 科目和辅助项的字符串

	protected List<String> asstNum = new ArrayList<String>(); // 核算维类型
	protected List<String> asstVal = new ArrayList<String>(); // 核算维编码

	protected boolean hasCheck = false; // 是否检查过

	protected long accounttable;

	/**
	 * Type of each of the seven arguments by position. String arguments must be double-quoted, and
	 * the two Long ones (year and period) are bare numbers. Parsing and arrangeFormula both read
	 * this array.
	 */
	private Class<?>[] types = {String.class, String.class, String.class, String.class, Long.class, Long.class, String.class};
	protected List<Map<String, Long>> asstFilter = new ArrayList<>();

	public FormulaModel(String formulaStr) {
		super(formulaStr);
	}

	public Long getStartPeriod(){
		return this.startPeriodId;
	}

	/**
	 * Returns true when the formula is invalid, meaning msg is non-empty. Parsing runs at most
	 * once while hasCheck stays true, and an exception from it is kept as msg, so a later call
	 * gives the same answer without querying again.
	 */
	public boolean check(boolean checkAccoutExists) {
		if (StringUtils.isNotEmpty(msg)) {
			return true;
		}
		try {
			if (!hasCheck) {
				doCheckAndParse(formulaStr, checkAccoutExists);
			}
		} catch (Exception e) {
			msg = e.getMessage();
		} finally {
			// Set even on failure so a bad formula is not parsed again on every call.
			hasCheck = true;
		}
		if (StringUtils.isNotEmpty(msg)) {
			return true;
		}
		return false;
	}

	@SuppressWarnings("deprecation")
	private void doCheckAndParse(String formulaStr, boolean checkAccoutExists) throws KDBizException {
		if (StringUtils.isEmpty(formulaStr)) {
			return;
		}
		// Whitespace is removed everywhere, including inside quotes, so "A 01" becomes "A01". Only
		// the text between the first '(' and the first ')' is kept; when there is no '(', index1+1
		// is 0 and the text starts at the beginning.
		formulaStr = formulaStr.replaceAll("\\s*", "");
		int index1 = formulaStr.indexOf('(');
		int index2 = formulaStr.indexOf(')');
		formulaStr = formulaStr.substring(index1 + 1, index2);
		if (StringUtils.isEmpty(formulaStr)) {
			return;
		}
		String[] formulaStrs = formulaStr.split(String.valueOf(SPLIT));

		if (StringUtils.isNotEmpty(this.getMsg())) {
			return;
		}
		// Exactly seven arguments, in this order: org, book type, account, fetch type, year,
		// period, currency.
		if (formulaStrs.length != 7) {
			throw new KDBizException(
					ResManager.loadKDString("公式字符串参数应该为7个！", "FormulaModel_0", "fi-bcm-business", new Object[0]));
		}
		for (int i = 0; i < formulaStrs.length; i++) {
			if (types[i] == String.class) {
					String str = formulaStrs[i];
					if ("\"\"".equals(str)) {
						formulaStrs[i] = "";
					}else {
						// Splitting "1001" with its quotes on the quote character gives ["",
						// "1001"] because Java drops trailing empty strings, so a length of 2
						// means one quoted value; an unquoted value gives length 1 and is
						// rejected.
						String[] subStr = str.split("\"");
						if (subStr.length != 2) {
							throw new KDBizException(ResManager.loadKDString("公式字符串参数类型错误！", "FormulaModel_1", "fi-bcm-business", new Object[0]));
						}
						formulaStrs[i] = subStr[1];
					}
			}
		}

		String orgnum = formulaStrs[0]; // 获取组织
		// A blank org is allowed here; initCondition then takes it from params.
		if (!StringUtils.isEmpty(orgnum)) {
			QFilter orgFilter = new QFilter("number", QCP.equals, orgnum);
			if (!QueryServiceHelper.exists("bos_org", new QFilter[] { orgFilter })) {
				throw new KDBizException(
						ResManager.loadKDString("公式组织编码错误，组织不存在！", "FormulaModel_3", "fi-bcm-business", new Object[0]));
			}
			DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name", new QFilter[] { orgFilter });
			orgid = org.getLong("id");
			orgNumber = org.getString("number");
			orgName = org.getString("name");
		}

		String bookTypeNum = formulaStrs[1]; // 获取账簿类型
		if (!StringUtils.isEmpty(bookTypeNum)) {
			QFilter bookTypeFilter = new QFilter("number", QCP.equals, bookTypeNum);
			if (!QueryServiceHelper.exists("bd_accountbookstype", new QFilter[] { bookTypeFilter })) {
				throw new KDBizException(
						ResManager.loadKDString("公式账簿类型编码错误，账簿类型不存在！", "FormulaModel_4", "fi-bcm-business", new Object[0]));
			}
			DynamicObject bookType = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbookstype", "id,number,name", new QFilter[] { bookTypeFilter });
			bookTypeId = bookType.getLong("id");
			bookTypeNumber = bookType.getString("number");
			bookTypeName = bookType.getString("name");
		}else {
			// With no book type given, the book type whose accounttype is "1" is used.
			QFilter bookTypeFilter = new QFilter("accounttype", QCP.equals, "1");
			DynamicObject bookType = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbookstype", "id,number,name", new QFilter[] { bookTypeFilter });
			bookTypeId = bookType.getLong("id");
			bookTypeNumber = bookType.getString("number");
			bookTypeName = bookType.getString("name");
		}

		String accountStr = formulaStrs[2];
		// Account and assist items are parsed by the subclass before currency and fetch type are
		// known.
		parseAssvalStr(formulaStr, accountStr, checkAccoutExists);

		// Currency is resolved before the fetch type because FetchTypeEnum.getField takes
		// currencyId; a blank currency leaves currencyId null at this point.
		String currencyStr = formulaStrs[6];
		if (!StringUtils.isEmpty(currencyStr)) {
			String currencyNum = currencyStr;
			QFilter currencyNumFilter = new QFilter("number", QCP.equals, currencyNum);
			if (!QueryServiceHelper.exists("bd_currency", new QFilter[] { currencyNumFilter })) {
				throw new KDBizException(
						ResManager.loadKDString("公式币别编码错误，币别不存在！", "FormulaModel_9", "fi-bcm-business", new Object[0]));
			}

			DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", "id,name,number", new QFilter[] { currencyNumFilter });
			currencyId = currency.getLong("id");
			currencyNumber = currency.getString("number");
			currencyName = currency.getString("name");
		}

		fetchType = formulaStrs[3]; // 获取取数类型
		if (StringUtils.isEmpty(fetchType)) {
			throw new KDBizException(
					ResManager.loadKDString("公式取数类型错误！", "FormulaModel_5", "fi-bcm-business", new Object[0]));
		}
		// The fetch type is upper-cased with a fixed locale so the lookup does not vary with the
		// server locale; formulaType is passed as it stands when check runs.
		fetchField = FetchTypeEnum.getField(fetchType.toUpperCase(Locale.ENGLISH), formulaType, currencyId);

		if (StringUtils.isEmpty(fetchField)) { // 取数类型不存在
			throw new KDBizException(
					ResManager.loadKDString("公式取数类型错误！", "FormulaModel_5", "fi-bcm-business", new Object[0]));
		}

		String fyStr = formulaStrs[4]; // 获取财年
		if (!StringUtils.isEmpty(fyStr)) {
			// Year allows at most four characters, so "2023" and "-1" pass and "20231" fails. A
			// non-number throws NumberFormatException, which check records as msg.
			if (fyStr.length() > 4) {
				throw new KDBizException(ResManager.loadKDString("公式无法获取财年！", "FormulaModel_6",
						"fi-bcm-business", new Object[0]));
			}
			year = Integer.parseInt(fyStr);
		} else {
			throw new KDBizException(ResManager.loadKDString("公式财年不能为空！", "FormulaModel_7", "fi-bcm-business",
					new Object[0]));
		}

		String periodStr = formulaStrs[5]; // 获取期间
		if (!StringUtils.isEmpty(periodStr)) {
			// Period has no length limit, and a non-number likewise ends up in msg through check.
			period = Integer.parseInt(periodStr);
		} else {
			throw new KDBizException(ResManager.loadKDString("公式期间不能为空！", "FormulaModel_8", "fi-bcm-business",
					new Object[0]));
		}

	}

	@Override
	public void excute(Long modelId) {
		// check(false) skips the account-existence check; any stored msg stops execution here.
		if (check(false)) {
			return;
		}
		try {
			initCondition(modelId);
			// accounttable was set by initCondition just above, so the two calls must run in this
			// order.
			getAccountItem(accounttable, orgid);
			List<Map<String, Object>> data = query();
			if (data != null) {
				// result is overwritten for each row, so with several rows the last one wins; null
				// or empty data leaves result unchanged.
				for (Map<String, Object> value : data) {
					result = getResult(value);
				}
			}
		} catch (Exception e) {
			log.error(ThrowableHelper.toString(e));
			// Falls back to toString when the exception has no message, so msg is non-empty after
			// a failure and check then reports it.
			msg = StringUtils.isEmpty(e.getMessage()) ? e.toString() : e.getMessage();
		}
	}

	public void initCondition(Long modelId) {
		boolean isFalse = false;
		boolean isRelative = false;
		// Any year below 1000, including zero and negatives, is an offset from the FY parameter:
		// "FY2023" with year -1 gives fy 2022, and with year 0 gives 2023.
		if (year <= 0) {
			isRelative = true;
		} else if (year < 1000) {
			isRelative = true;
		}
		if (isRelative) {
			if (params.get(FY) == null) {
				throw new KDBizException(
						ResManager.loadKDString("无法获取财年！", "FormulaModel_16", "fi-bcm-business", new Object[0]));
			}
			String fyParam = params.get(FY).toString();
			fyParam = fyParam.replaceAll("FY", ""); // 去掉财年前缀
			fy = Integer.parseInt(fyParam) + year;
		} else {
			fy = year;
		}

		isRelative = false;
		// A period of zero or less is an offset from the PERIOD parameter after "M_M" is removed:
		// "M_M03" with period -1 gives periodAct 2, and with period -3 gives 0.
		if (period <= 0) {
			isRelative = true;
		}
		if (isRelative) {
			if (params.get(PERIOD) == null) {
				throw new KDBizException(
						ResManager.loadKDString("无法获取期间！", "FormulaModel_10", "fi-bcm-business", new Object[0]));
			}
			String periodParam = params.get(PERIOD).toString();
			periodParam = periodParam.replaceAll("M_M", ""); // 去掉期间前缀
			periodAct = Integer.parseInt(periodParam) + period;
		} else {
			periodAct = period;
		}

		// Without an org in the formula, the ORGID parameter takes precedence over ORGNUM; only
		// the ORGNUM path fills orgNumber and orgName.
		if (StringUtils.isEmpty(orgNumber)) { // 如果组织编码为空，则取组织id
			if (params.get(ORGID) != null) { // 如果组织id不为null
				orgid = (Long) params.get(ORGID);
			} else {
				if (params.get(ORGNUM) == null) {
					throw new KDBizException(
							ResManager.loadKDString("无法获取组织！", "FormulaModel_11", "fi-bcm-business", new Object[0]));
				}
				String orgnum = params.get(ORGNUM).toString();
				if (!StringUtils.isEmpty(orgnum)) {
					QFilter orgFilter = new QFilter("number", QCP.equals, orgnum);
					if (!QueryServiceHelper.exists("bos_org", new QFilter[] { orgFilter })) {
						throw new KDBizException(ResManager.loadKDString("无法获取组织！", "FormulaModel_11",
								"fi-bcm-business", new Object[0]));
					}
					DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name",
							new QFilter[] { orgFilter });
					orgid = org.getLong("id");
					orgNumber = org.getString("number");
					orgName = org.getString("name");
				}
			}
		}

		QFilter orgFilter = new QFilter("org.id", QCP.equals, orgid);
		QFilter bookFilter = new QFilter("bookstype.id", QCP.equals, bookTypeId);
		// The account book is the one for this org and book type; its accounts table, period type
		// and start period drive the rest of the lookup.
		DynamicObject book = BusinessDataServiceHelper.loadSingleFromCache(IntergrationUtil.getAccountBookMetadataNumber(), "startperiod.id,accounttable.id," + "periodType.id",
				new QFilter[] { orgFilter, bookFilter });
		if (book == null) {
			throw new KDBizException(ResManager.loadKDString("无法获取账簿！", "FormulaModel_12", "fi-bcm-business", new Object[0]));
		}
		accounttable= book.getLong("accounttable.id");
		long periodType= book.getLong("periodType.id");
		startPeriodId= book.getLong("startperiod.id");
		if (accounttable == 0) {
			throw new KDBizException(ResManager.loadKDString("无法获取科目表！", "FormulaModel_13", "fi-bcm-business", new Object[0]));
		}

		if (periodType == 0) {
			throw new KDBizException(ResManager.loadKDString("无法获取期间！", "FormulaModel_10", "fi-bcm-business", new Object[0]));
		}

		// A missing start period is fatal only for the NCYE fetch type.
		if (startPeriodId == 0L) {
			if (this.getFetchType().equals(FetchTypeEnum.NCYE.getValue())) {
				throw new KDBizException(ResManager.loadKDString("无法获取开始期间！", "FormulaModel_14", "fi-bcm-business", new Object[0]));
			}
		}
		DynamicObject period = null;
		// periodAct 0 means the last period of the previous year: non-adjustment periods of year
		// fy-1 and of the book's period type, highest periodnumber first. With fy 2023 from the
		// trace above, this is the last period of 2022.
		if (periodAct == 0) {
			QFilter fyFilter = new QFilter("periodyear", QCP.equals, fy - 1); // 且财年为上一年
			QFilter adjustFilter = new QFilter("isadjustperiod", QCP.equals, isFalse); // 且调整期已过滤掉
			QFilter periodTypeFilter = new QFilter("periodtype", QCP.equals, periodType); // 且期间类型为账簿的期间类型
			DynamicObjectCollection periodCollection = QueryServiceHelper.query("bd_period", "id", new QFilter[] { fyFilter, adjustFilter, periodTypeFilter },
					"periodnumber desc");
			if (periodCollection != null && (periodCollection.size() > 0)) {
				period = periodCollection.get(0);
			}
		} else {
			// Otherwise the period must match fy, periodAct and the period type exactly. "M_M02"
			// with period -3 gives periodAct -1, which matches nothing and fails below.
			QFilter fyFilter = new QFilter("periodyear", QCP.equals, fy); // 且财年为实际财年
			QFilter periodFilter = new QFilter("periodnumber", QCP.equals, periodAct); // 且期间为实际期间
			QFilter periodTypeFilter = new QFilter("periodtype", QCP.equals, periodType); // 且期间类型为账簿的期间类型
			period = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "id", new QFilter[] { fyFilter, periodFilter, periodTypeFilter });
		}
		// 期间是否存在
		if (period == null) {
			throw new KDBizException(ResManager.loadKDString("无法获取期间！", "FormulaModel_10", "fi-bcm-business", new Object[0]));
		}
		periodId = period.getLong("id");

		// Without a currency in the formula, the CURRENCY parameter supplies the number, and an
		// unknown number sets currencyId to 0. fetchField was chosen during parsing from the
		// formula's own currency and is not recomputed here.
		if (StringUtils.isEmpty(currencyNumber)) {// 如果币别编码为空
			if (params.get(CURRENCY) != null) {
				currencyNumber = params.get(CURRENCY).toString();
			}
			QFilter currencyNumFilter = new QFilter("number", QCP.equals, currencyNumber);
			DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", "id,name,number",new QFilter[] { currencyNumFilter });
			if (currency == null) {
				currencyId = 0L;
			}else {
				currencyId = currency == null ? 0 : currency.getLong("id");
				currencyNumber = currency.getString("number");
				currencyName = currency.getString("name");
			}
		}

	}

	public abstract void getAccountItem(long accountTableId, long orgId);

	/**
	 * Scans the given accounts for the first one in accounttableG whose number equals
	 * accountNumber, which must be non-null. If accountId is still null or 0 after the scan, no
	 * account matched.
	 */
	public void getAccountItem4Group(DynamicObjectCollection accountColl, long accounttableG){
		for (DynamicObject account : accountColl) {
			if (accounttableG == account.getLong("accounttable")) {
				if (accountNumber.equals(account.getString("number"))) {
					accountId = account.getLong("id");
					accountName =account.getString("name");
					break;
				}
			}
		}
		if (accountId == null || accountId ==0) {
			// 科目不存在异常
			throw new KDBizException(ResManager.loadKDString("科目不存在！", "FormulaModel_15", "fi-bcm-business", new Object[0]));
		}
	}

	/**
	 * Reads the column named by fetchField; subclasses can override this to combine columns.
	 */
	protected Double getResult(Map<String, Object> value) {
		return getDoubleValue(value.get(fetchField));
	}

	/**
	 * null becomes 0, and other types go through toString, so a BigDecimal 12.50 gives 12.5 and a
	 * non-numeric string throws NumberFormatException.
	 */
	protected Double getDoubleValue(Object obj) {
		if (obj == null) {
			return 0d;
		}
		return obj instanceof Double ? (Double) obj
				: Double.valueOf(obj.toString());
	}

	/**
	 * Called from doCheckAndParse with the whole argument text and the unquoted account argument;
	 * anything thrown here becomes msg through check.
	 */
	public abstract void parseAssvalStr(String formulaStr, String accountStr, boolean checkAccoutExists);

	/**
	 * 将公式对象转换成公式字符串
	 * 
	 * @return
	 */
	public abstract String unParse();

	/**
	 * 查询取数数据
	 * 
	 * @return
	 */
	public abstract List<Map<String, Object>> query();

	/**
	 * 规范化公式，不带多余空格
	 * 
	 * @return
	 */
	protected StringBuffer arrangeFormula() {
		// Rebuilds only the argument list in parse order, without parentheses. Org A, book B,
		// account X, fetch type Y, year -1, period 0 and no currency give "A","B","X","Y",-1,0,"".
		// Null strings become empty quotes, and the raw year and period are written, not fy and
		// periodAct.
		StringBuffer formulaStr = new StringBuffer();
		Object[] formulaArray = new Object[7];
		formulaArray[0] = getOrgNumber();
		formulaArray[1] = getBookTypeNumber();
		formulaArray[2] = getAccountAndAssvalStr();
		formulaArray[3] = getFetchType();
		formulaArray[4] = getYear();
		formulaArray[5] = getPeriod();
		formulaArray[6] = getCurrencyNumber();
		for (int i = 0; i < formulaArray.length; i++) {
			if (types[i] == String.class) {
				formulaStr.append('\"').append(formulaArray[i] == null ? "" : formulaArray[i]).append('\"').append(SPLIT);
			} else {
				formulaStr.append(formulaArray[i]).append(SPLIT);
			}
		}
		// 去除逗号
		formulaStr = formulaStr.replace(formulaStr.length() - 1, formulaStr.length(), "");
		return formulaStr;
	}

	public Long getOrgid() {
		return orgid;
	}

	public void setOrgid(Long orgid) {
		this.orgid = orgid;
	}

	public String getOrgNumber() {
		return orgNumber;
	}

	public void setOrgNumber(String orgNumber) {
		this.orgNumber = orgNumber;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public long getBookTypeId() {
		return bookTypeId;
	}

	public void setBookTypeId(long bookTypeId) {
		this.bookTypeId = bookTypeId;
	}

	public String getBookTypeNumber() {
		return bookTypeNumber;
	}

	public void setBookTypeNumber(String bookTypeNumber) {
		this.bookTypeNumber = bookTypeNumber;
	}

	public String getBookTypeName() {
		return bookTypeName;
	}

	public void setBookTypeName(String bookTypeName) {
		this.bookTypeName = bookTypeName;
	}

	public String getFetchType() {
		return fetchType;
	}

	public void setFetchType(String fetchType) {
		this.fetchType = fetchType;
	}

	public String getFetchField() {
		return fetchField;
	}

	public void setFetchField(String fetchField) {
		this.fetchField = fetchField;
	}

	public Long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(Long currencyId) {
		this.currencyId = currencyId;
	}

	public String getCurrencyNumber() {
		return currencyNumber;
	}

	public void setCurrencyNumber(String currencyNumber) {
		this.currencyNumber = currencyNumber;
	}

	public String getCurrencyName() {
		return currencyName;
	}

	public void setCurrencyName(String currencyName) {
		this.currencyName = currencyName;
	}

	public Long getAccountId() {
		return accountId;
	}

	public void setAccountId(Long accountId) {
		this.accountId = accountId;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}

	public List<String> getAsstNum() {
		return asstNum;
	}

	public void setAsstNum(List<String> asstNum) {
		this.asstNum = asstNum;
	}

	public List<String> getAsstVal() {
		return asstVal;
	}

	public void setAsstVal(List<String> asstVal) {
		this.asstVal = asstVal;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getPeriod() {
		return period;
	}

	public void setPeriod(int period) {
		this.period = period;
	}

	public String getAccountAndAssvalStr() {
		return accountAndAssvalStr;
	}

	public void setAccountAndAssvalStr(String accountStr) {
		this.accountAndAssvalStr = accountStr;
	}

	public int getFy() {
		return fy;
	}

	public void setFy(int fy) {
		this.fy = fy;
	}

	public int getPeriodAct() {
		return periodAct;
	}

	public void setPeriodAct(int periodAct) {
		this.periodAct = periodAct;
	}

	public long getPeriodId() {
		return periodId;
	}

	public void setPeriodId(long periodId) {
		this.periodId = periodId;
	}

	public String getFormulaType() {
		return formulaType;
	}

	public void setFormulaType(String formulaType) {
		this.formulaType = formulaType;
	}

	public boolean isHasCheck() {
		return hasCheck;
	}

	public String getGroupCondition() {
		return groupCondition;
	}

	/**
	 * Appends the argument's toString to the existing condition with no separator.
	 */
	public void addGroupCondition(Object addGroupCondition) {
		this.groupCondition += addGroupCondition;
	}

	public long getAccounttable() {
		return accounttable;
	}

	public void setAccounttable(long accounttable) {
		this.accounttable = accounttable;
	}

	/**
	 * The key joins the formula type, org (falling back to the ORGNUM parameter, then the org
	 * id), book type, raw year and period, fetch type, currencyId and fetch field, then each
	 * assist type trimmed and a marker for each assist value. The raw relative year and period
	 * are used, not the resolved ones.
	 */
	public String getMatchStr() {
		StringBuilder str = new StringBuilder();
		str.append(formulaType)
				.append(SPLIT)
				.append(orgNumber != null ? orgNumber
						: params.get(FormulaModel.ORGNUM) != null ? params.get(FormulaModel.ORGNUM).toString()
						: String.valueOf(orgid))
				.append(SPLIT).append(bookTypeNumber).append(SPLIT).append(year)
				.append(SPLIT).append(period).append(SPLIT).append(fetchType)
				.append(SPLIT).append(currencyId).append(SPLIT)
				.append(fetchField);

		for (String asstN : asstNum) {
			str.append(SPLIT);
			str.append(asstN.trim());
		}
		for (String asstV : asstVal) {
			str.append(SPLIT);
			str.append(StringUtils.isNotEmpty(asstV) ? "XXX" :asstV);
		}
		return str.toString();
	}

	public void setAsstFilter(List<Map<String, Long>> asstFilter) {
		this.asstFilter = asstFilter;
	}

	public List<Map<String, Long>> getAsstFilter() {
		return asstFilter;
	}

}
