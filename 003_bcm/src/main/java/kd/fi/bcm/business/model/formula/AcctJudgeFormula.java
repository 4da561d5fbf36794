/*
 * Walks a parsed judgement expression and gathers each fetch-function call in it as a child
 * formula in accts. The constructor dispatches on the root node, and the analysis methods recurse
 * through binary, unary and function nodes. A function whose lower-case name contains the text
 * from getAcctCfg is parsed through ParseFormula. A composite result is checked by the shared
 * AccountCheckParser and rebuilt as a nested AcctJudgeFormula, and calls with identical text are
 * gathered once. The overridden setters push template, org and row/column context down to the
 * children, and the fetch methods here do nothing. resultString and resultStatus only hold what
 * their setters are given.
 */
package kd.fi.bcm.business.model.formula;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.model.AbstractFormula;
import kd.fi.bcm.business.model.FormulaModel;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.UnaryOperationExpr;

/**
 * 单元格公式取数公式数据结构（判断公式）
 */
public class AcctJudgeFormula extends FormulaModel {
	/**
	 * Children are kept in discovery order. In a binary node the right side is visited first, so
	 * "acct(A)-acct(B)" stores acct(B) before acct(A).
	 */
	private List<AbstractFormula> accts;
	/**
	 * Holds the text of each call already gathered and is used to skip repeats.
	 */
	private Set<String> formulastr;
	private Map<String, Object> inParams;
	private AccountCheckParser checkParser;
	private String resultString;
	private ExpressStatus resultStatus;
	
	public String getResultString() {
		return resultString;
	}	
	public void setResultString(String resultString) {
		this.resultString = resultString;
	}
	public ExpressStatus getResultStatus() {
		return resultStatus;
	}
	public void setResultStatus(ExpressStatus resultStatus) {
		this.resultStatus = resultStatus;
	}
	public AcctJudgeFormula(String formulaStr, Expression  e, Map<String, Object> inParams, AccountCheckParser checkParser) {
		super(formulaStr);
		this.inParams = inParams;
		this.checkParser = checkParser;
		setParams(inParams);
		this.accts = new ArrayList<AbstractFormula>();
		this.formulastr = new HashSet<String>();
		if(e instanceof FunctionExpr){
			analysisFun((FunctionExpr)e);
		}
		else if(e instanceof BinaryOperationExpr){
			analysisBinaryOperation((BinaryOperationExpr)e);
		}
		else if(e instanceof UnaryOperationExpr){
			analysisUnaryOperation((UnaryOperationExpr)e);
		}
		else{
			// Any other root node type only records an error message and leaves accts empty.
			setMsg(ResManager.loadKDString("公式错误！", "AcctJudgeFormula_0", "fi-bcm-business", new Object[]{}));
		}
		
	}
	
	private String getAcctCfg(){
		// The choice is cached per thread under "accttype", so it is worked out at most once per
		// thread.
		if(ThreadCache.get("accttype")!=null) return ThreadCache.get("accttype").toString();
		String type;
		if(isOpenNewAcct()){//已启用新取数服务时采用新模式
			// analysisFun matches by substring. With "acct", names such as acct and acctcf both
			// match; with "acctcf001", only names containing that text match.
			type = "acctcf001";
		}else{
			type = "acct";
		}
		ThreadCache.put("accttype",type);
 		return type;
	}
	
	static boolean isOpenNewAcct(){
		if(ThreadCache.get("openNewAcct") != null){
			return (Boolean)ThreadCache.get("openNewAcct");
		}
		// The flag is cached per thread under "openNewAcct", so the register table is queried once
		// per thread.
		boolean openNewAcct = QueryServiceHelper.exists("bcm_formularegister", new QFilter[]{QFilter.of("service = ? and isenable =?",new Object[]{"AcctService","1"})});
		ThreadCache.put("openNewAcct", openNewAcct);
		return openNewAcct;
	}
  
	private void analysisFun(FunctionExpr ex){
		if(ex.getFuncionName().toLowerCase(Locale.ENGLISH).contains(getAcctCfg())){
			if(this.formulastr.contains(ex.toString())) return;
			this.formulastr.add(ex.toString());
			AbstractFormula f= ParseFormula.analyFunctionType("="+ex, this.inParams);
			// A FormulaModelArray result is validated first. If validation leaves a message, that
			// message becomes this formula's message. Otherwise the child's text is parsed again
			// into a nested judgement formula that remembers the original call text.
			if(f instanceof FormulaModelArray){
				//校验科目资料
				this.checkParser.analyAcctAccount(f);
				if(StringUtils.isNotEmpty(f.getMsg())){
					this.setMsg(f.getMsg());
				}
				else {
	                try{
	                    Expression e = ExcelFormulaPaserHelper.parse(f.getFormulaStr());
	                    f = new AcctJudgeFormula(f.getFormulaStr(), e, this.inParams, this.checkParser);
	                    f.setOriginalFormula(ex.toString());
	                }
	                catch(Exception e1){
	                    // A parse failure records a generic error, but the child as returned is
	                    // still added below.
	                    this.setMsg(ResManager.loadKDString("公式错误！", "AcctJudgeFormula_0", "fi-bcm-business", new Object[]{}));
	                }
				}
			}
			// Every gathered child, valid or not, is marked incomplete before it is stored.
			f.setComplete(false);
			accts.add(f);
		}
		else {
			// A function that is not a fetch call acts only as a container, and its function and
			// binary arguments are searched for fetch calls.
			for(Object o : ex.getParameters()) {
				if(o instanceof FunctionExpr) {
					analysisFun((FunctionExpr)o);
				}
				else if(o instanceof BinaryOperationExpr) {
					analysisBinaryOperation((BinaryOperationExpr)o);
				}
			}
		}
	}
	
	private void analysisUnaryOperation(UnaryOperationExpr e){
		if(e.getOperand() instanceof FunctionExpr){
			analysisFun((FunctionExpr)e.getOperand());
		}
		else if(e.getOperand() instanceof BinaryOperationExpr) {
			analysisBinaryOperation((BinaryOperationExpr)e.getOperand());
		}
	}
	
	private void analysisBinaryOperation(BinaryOperationExpr be){
		if(be.getRight() instanceof FunctionExpr){
			analysisFun((FunctionExpr)be.getRight());
		}
		else if(be.getRight() instanceof BinaryOperationExpr){
			analysisBinaryOperation((BinaryOperationExpr)be.getRight());
		}
		if(be.getLeft() instanceof FunctionExpr){
			analysisFun((FunctionExpr)be.getLeft());
		}
		else if(be.getLeft() instanceof BinaryOperationExpr){
			analysisBinaryOperation((BinaryOperationExpr)be.getLeft());
		}
	}


	@Override
	public void getAccountItem(long accounttable,long orgid) {
		
	}


	@Override
	public void parseAssvalStr(String formulaStr, String subjectStr, boolean checkAccoutExists) {
		
	}


	@Override
	public String unParse() {
		return null;
	}

	@Override
	public List<Map<String, Object>> query(){
		return null;
	}
	
	@Override
	public void setTempleId(long id){
		super.setTempleId(id);
		// Values reach the children only when this setter is called after construction; the same
		// holds for the setters below.
		for(AbstractFormula f : accts){
			f.setTempleId(id);
		}
	}
	
	
	@Override
	public void setOrgMemberId(long orgMemberId){
		super.setOrgMemberId(orgMemberId);
		for(AbstractFormula f : accts){
			f.setOrgMemberId(orgMemberId);
		}
	}
	
	@Override
	public void setOrgMemberNum(String orgMemberNum){
		super.setOrgMemberNum(orgMemberNum);
		for(AbstractFormula f : accts){
			f.setOrgMemberNum(orgMemberNum);
		}
	}
	
	@Override
	public void setRowcols(String[] rowcols){
		super.setRowcols(rowcols);
		for(AbstractFormula f : accts){
			f.setRowcols(rowcols);
		}
	}
	
	@Override
	public void setRowcolMemNum(String[] rowcolMemNum){
		super.setRowcolMemNum(rowcolMemNum);
		for(AbstractFormula f : accts){
			f.setRowcolMemNum(rowcolMemNum);
		}
	}

	public List<AbstractFormula> getAccts() {
		return accts;
	}
	
	
	
}
