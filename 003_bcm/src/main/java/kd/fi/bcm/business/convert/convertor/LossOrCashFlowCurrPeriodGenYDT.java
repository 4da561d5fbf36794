/*
 * Generates YTD amounts from current-period amounts for profit/loss and cash-flow accounts. The
 * query reads CurrentPeriod and YTD data for the conversion period plus the previous period.
 * getDimParams maps every row onto the conversion year and period, and genEquations builds zero to
 * two equations per row depending on gen_type. Values go into saveValPairs and are written by
 * afterConvert or generate, while doConvert itself only returns an empty set.
 */
package kd.fi.bcm.business.convert.convertor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.fi.bcm.business.convert.IGenerator;
import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.convert.factor.CvtEquation;
import kd.fi.bcm.business.convert.factor.CvtFactor;
import kd.fi.bcm.business.convert.factor.CvtFactorExpress;
import kd.fi.bcm.business.convert.factor.CvtFactorFactory;
import kd.fi.bcm.business.olap.OlapSaveBuilder;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.IMDResultSet;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CvtFactorEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.fel.common.StringUtils;

public class LossOrCashFlowCurrPeriodGenYDT extends LossOrCashFlowAcctConvertor4CurrPeriod implements IGenerator{

	/**
	 * Selects the equations: 1 builds the local-currency one, 2 the converted one, 3 both, and any
	 * other value none, leaving nothing to save.
	 */
	private int gen_type = 1;
	
	
	public LossOrCashFlowCurrPeriodGenYDT(ICvtContext ctx,int gen_type) {
		super(ctx);
		this.gen_type = gen_type;
	}

	@Override
	protected String[] getExchangeTypeFilter() {
		return new String[]{"CurrentPeriod","YTD"};
	}

	@Override
	protected String[] handleAuditTrailFilter() {
		return null;
	}
	
	protected boolean willGoRunCvtInfluence() {
		return true;
	}
	
	/**
	 * 实际折算在 afterConvert 或 generate 中调用父类执行
	 */
	@Override
	public Set<String> doConvert() {
		return new HashSet<>(0);
	}

	/**
	 * Adds the previous period's rows to the parent's result so they are available to the
	 * equations; a conversion for checking skips this. Year and period are both replaced because
	 * the previous period may lie in the prior year. If either part comes back blank, no second
	 * query runs.
	 */
	@Override
	protected IMDResultSet doQuery() {
		MDResultSet currentPeriodResult = (MDResultSet) super.doQuery();
        if (_ctx.isConvert4Checking()) {
            return currentPeriodResult;
        }
		SQLBuilder sql = buildSQL(true);
		String[] lastPeriod = PeriodUtils.getLastPeriodIncludeYear(_ctx.getModelVo().number, _ctx.getCvtYearVo().number, (_ctx.getCvtPeriodVo().number), true);
		if (!StringUtils.isBlank(lastPeriod[0]) && !StringUtils.isBlank(lastPeriod[1])) {
			sql.replaceOrAddFilter(DimTypesEnum.YEAR.getNumber(), lastPeriod[0]);
			sql.replaceOrAddFilter(DimTypesEnum.PERIOD.getNumber(), lastPeriod[1]);
			currentPeriodResult.merger(checkHasAcctFilter(sql) ?  OlapServiceHelper.queryData(sql) : new MDResultSet());
		}
		return currentPeriodResult;
	}
	
	@Override
	protected SQLBuilder buildSQL(boolean isIncludeNull) {	
		SQLBuilder sql = super.buildSQL(isIncludeNull);
		sql.setExcludeDynaData(true);
		return sql;
	}
	
	/**
	 * Year and Period come from the conversion context instead of the row. A row read from the
	 * previous period therefore yields the same key as the matching current-period row. Every key
	 * is also recorded in dimAndMemb.
	 */
	@Override
	protected String[] getDimParams(IMDResultSet rs) {
		String[] selectDimKes = _ctx.getSelectDimKes();
		String[] keys = new String[selectDimKes.length];
		int size = selectDimKes.length;
		for (int i = 0; i < size; i++) {
			keys[i] = rs.getString(selectDimKes[i]);
			if (SysDimensionEnum.Year.getNumber().equals(selectDimKes[i])) {
				keys[i] = _ctx.getCvtYearVo().number;
			} else if (SysDimensionEnum.Period.getNumber().equals(selectDimKes[i])) {
				keys[i] = _ctx.getCvtPeriodVo().number;
			}
			dimAndMemb.put(selectDimKes[i], keys[i]);
		}
		return keys;
	}
	
	/**
	 * Runs the inherited conversion and post-processing, keeping their messages, then calls
	 * resetGenData2Null(true) and saves. Saving must follow doConvert, because that is what fills
	 * saveValPairs through addSaveValPair.
	 */
	@Override
	public Set<String> afterConvert() {
		errorMsgs.addAll(super.doConvert());
		errorMsgs.addAll(super.afterConvert());
		resetGenData2Null(true);
		saveCvtValues2CubeDb(saveValPairs);
		return errorMsgs;
	}
	
	/**
	 * 父类固定维度中去除币种
	 * @return
	 */
	@Override
	protected String[] getFixDims() {
		List<String> fixDimList = new ArrayList<>(Arrays.asList(super.getFixDims()));
		fixDimList.remove("Currency");
		return fixDimList.toArray(new String[0]);
	}
	
	/**
	 * Currency is skipped when fixing dimensions for the save, matching getFixDims.
	 */
	@Override
	protected void addFixedDimensionNew(OlapSaveBuilder save) {
		_ctx.getFixDim2MembNumber().forEach((dimNumber,memberNumber)->{
			if (!"Currency".equals(dimNumber)) {
				save.addFixedDimension(dimNumber, memberNumber);
			}
	    });
	}

	@Override
	protected boolean willGoBizConvertLogic() {
		return true;
	}
	
	/**
	 * Pairs are only collected here; they reach the cube through saveCvtValues2CubeDb in
	 * afterConvert or generate.
	 */
	@Override
	protected void addSaveValPair(Pair<String[], Object> p) {
		saveValPairs.add(p);
	}
	
	/**
	 * 找系统流程的所有叶子节点作为过滤
	 * @return
	 */
	@Override
	protected String[] getProcessFilters() {
		// Walks every descendant of the process dimension's root and keeps only the leaves.
		// Returns null when there are none, such as a root with no children.
		IDNumberTreeNode processMemberNode = MemberReader.findProcessMemberByNum(_ctx.getModelVo().number,
				PresetConstant.PROCESS_DIM);
		List<IDNumberTreeNode> allChildren = processMemberNode.getAllChildren();
		List<String> leafProcessFilter = new ArrayList<>(10);
		for (IDNumberTreeNode child : allChildren) {
			if (child.isLeaf()) {
				leafProcessFilter.add(child.getNumber());
			}
		}
		if (leafProcessFilter.size() > 0) {
			return leafProcessFilter.toArray(new String[0]);
		}
		return null;
	}
	
	@Override
	protected boolean isGenerateLogic() {
		return true;
	}
	
	@Override
	protected List<CvtEquation> genEquations(String[] params) {
		List<CvtEquation> equations = new ArrayList<>(2);
		switch (gen_type) {
		case 1:
			equations.add(genEquationByGenType(params,false));//未生成->折算（本币）
			break;
		case 2:
			equations.add(genEquationByGenType(params,true));//未生->折算（折算）
			break;
		case 3:
			equations.add(genEquationByGenType(params,false));//未生成->折算（本币）
			equations.add(genEquationByGenType(params,true));//未生->折算（折算）
			break;

		default:
			break;
		}
		
		return equations;
	}
	
	/**
	 * With a previous YTD of 300 and a current-period amount of 50, the equation gives 350. In the
	 * model's first period the previous-YTD term is dropped, so YTD equals the current-period
	 * amount. isCvt switches every factor to its converted counterpart.
	 */
	private CvtEquation genEquationByGenType(String[] params,boolean isCvt) {
		//未生成=本期发生额+上期(YTD)折算
		CvtFactor leftEquation = CvtFactorFactory
				.instance(isCvt ? CvtFactorEnum.PeriodYDTCvtAmount : CvtFactorEnum.PeriodYDTAmount, params);
		CvtFactorExpress rightEquation = null;
		if (PeriodUtils.isFirstPeriod(_ctx.getModelVo().number, _ctx.getCvtPeriodVo().number)) {
			rightEquation = new CvtFactorExpress(
					CvtFactorFactory.instance(
							isCvt ? CvtFactorEnum.PeriodCurrPeriodCvtAmount : CvtFactorEnum.PeriodCurrPeriodAmount,
							params));
		} else {
			rightEquation = new CvtFactorExpress(
					CvtFactorFactory.instance(isCvt ? CvtFactorEnum.PreYDTCvtAmount : CvtFactorEnum.PreYDTAmount,
							params));
			rightEquation
					.add(CvtFactorFactory.instance(
							isCvt ? CvtFactorEnum.PeriodCurrPeriodCvtAmount : CvtFactorEnum.PeriodCurrPeriodAmount,
							params));
		}
		return new CvtEquation(leftEquation, rightEquation);
	}
	
	/**
	 * isGenConvertor is true in the context only while the inherited conversion and the save run.
	 * Returns true only if at least one value pair was collected.
	 */
	@Override
	public boolean generate() {
		_ctx.put("isGenConvertor", true);
		super.doConvert();
		resetGenData2Null(true);
		saveCvtValues2CubeDb(saveValPairs);
		_ctx.put("isGenConvertor", false);
		return !saveValPairs.isEmpty();
	}
}
