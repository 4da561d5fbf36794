/*
 * Generates current-period amounts from YTD amounts for profit/loss and cash-flow accounts. It
 * inherits the YTD convertor's query, including its isConvertYTD rows and its YTD-only change-type
 * filter, and adds previous-period rows. Each row is keyed to the conversion year and period, and
 * gen_type decides which equations are built. Values are collected in saveValPairs and written by
 * afterConvert or generate; doConvert itself only returns an empty set.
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

public class LossOrCashFlowYDTGenCurrPeriod extends LossOrCashFlowAcctConvertor4YDT implements IGenerator{

	/**
	 * Selects the equations: 1 builds the local-currency one, 2 the converted one, 3 both, and any
	 * other value none.
	 */
	private int gen_type = 1;
	
	public LossOrCashFlowYDTGenCurrPeriod(ICvtContext ctx, int gen_type) {
		super(ctx);
		this.gen_type = gen_type;
	}

	@Override
	protected String[] handleAuditTrailFilter() {
		return null;
	}
	
	@Override
	public Set<String> doConvert() {
		return new HashSet<>(0);
	}

	/**
	 * The parent's query covers the conversion period. The previous period, possibly in the prior
	 * year, is queried as well unless this is a conversion for checking or either part of the
	 * previous period is blank.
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
	 * Year and Period are overridden with the conversion year and period, so previous-period rows
	 * produce the same keys as current rows; each key is kept in dimAndMemb.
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
	 * The inherited conversion fills saveValPairs through addSaveValPair. It is followed by
	 * resetGenData2Null(false) and the save to the cube, in that order.
	 */
	@Override
	public Set<String> afterConvert() {
		errorMsgs.addAll(super.doConvert());
		errorMsgs.addAll(super.afterConvert());
		resetGenData2Null(false);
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
	 * Currency is left out of the fixed dimensions, matching getFixDims.
	 */
	@Override
	protected void addFixedDimensionNew(OlapSaveBuilder builder) {
		_ctx.getFixDim2MembNumber().forEach((dimNumber,memberNumber)->{
			if (!"Currency".equals(dimNumber)) {
				builder.addFixedDimension(dimNumber, memberNumber);
			}
	    });
	}
	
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
			equations.add(genEquationByGenType(params, false));// 未生成->折算（本币）
			break;
		case 2:
			equations.add(genEquationByGenType(params, true));// 未生->折算（折算）
			break;
		case 3:
			equations.add(genEquationByGenType(params, false));// 未生成->折算（本币）
			equations.add(genEquationByGenType(params, true));// 未生->折算（折算）
			break;

		default:
			break;
		}
		return equations;
	}
	
	/**
	 * With a YTD of 350 and a previous YTD of 300, the current-period amount is 50. In the model's
	 * first period the subtraction is skipped and the YTD amount is used as is. isCvt selects the
	 * converted factors.
	 */
	private CvtEquation  genEquationByGenType(String[] params,boolean isCvt) {
		//本期发生额=本期YTD-上期YTD（首期直接取本期YTD）
		CvtFactor leftEquation = CvtFactorFactory.instance(isCvt ? CvtFactorEnum.PeriodCurrPeriodCvtAmount : CvtFactorEnum.PeriodCurrPeriodAmount, params);
		CvtFactorExpress rightEquation = null;
		if (PeriodUtils.isFirstPeriod(_ctx.getModelVo().number, _ctx.getCvtPeriodVo().number)) {
			rightEquation = new CvtFactorExpress(CvtFactorFactory.instance(isCvt ? CvtFactorEnum.PeriodYDTCvtAmount :CvtFactorEnum.PeriodYDTAmount, params));
		} else {
			rightEquation = new CvtFactorExpress(CvtFactorFactory.instance(isCvt ? CvtFactorEnum.PeriodYDTCvtAmount : CvtFactorEnum.PeriodYDTAmount, params));
			rightEquation.subtract(CvtFactorFactory.instance(isCvt? CvtFactorEnum.PreYDTCvtAmount : CvtFactorEnum.PreYDTAmount, params));
		}
		return new CvtEquation(leftEquation, rightEquation);
	}
	
	
	/**
	 * isGenConvertor is set in the context only around the inherited conversion and the save.
	 * Returns true only if some value pair was collected.
	 */
	@Override
	public boolean generate() {
		_ctx.put("isGenConvertor", true);
		super.doConvert();
		resetGenData2Null(false);
		saveCvtValues2CubeDb(saveValPairs);
		_ctx.put("isGenConvertor", false);
		return !saveValPairs.isEmpty();
	}
	
}
