/*
 * Evaluates V formulas, each a list of dimension.member parameters, against the model's cube.
 * initFormula first loads the model's dimensions into dimNumMap, dimOrderMap, userDefinedDim and
 * hasMC, which every later step reads. It then normalizes each formula's parameters, fills in
 * context defaults or rebuilds them for exchange-rate accounts, checks that members exist and that
 * entity orgs are permitted, and flags formulas that still leave a dimension out. execCalculate
 * sorts each formula's parameters by dimension order, merges all members per dimension into one
 * OLAP query on the money measure, and hands the result map back to every formula.
 */
package kd.fi.bcm.business.formula.calculate;

import com.google.common.collect.HashMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.ExcRateFormula;
import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.SysMembConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Descrition vformula计算
 */
public class VCalculate extends AbstractCalculate<VFormula>{
	//缓存维度信息
	protected Map<String,String> dimNumMap = new HashMap<>(16);
	//记录维度在模型中排列顺序
	private Map<String,Integer> dimOrderMap = new HashMap<>(16);
	//用户定义维度
	protected List<String> userDefinedDim = new ArrayList<>(10);

	/**
	 * Set by initDimNumMap when the model has the MYCOMPANY dimension; fillDefaultParamItem adds a
	 * default MYCOMPANY member, the context org, only when this is true.
	 */
	private boolean hasMC = false;

	@Override
	protected void initFormula() {
		// Must run first, because every later step resolves dimensions through dimNumMap and
		// userDefinedDim, and the defaults depend on hasMC.
		initDimNumMap();
		// Defaults are filled before the member and permission checks, so those checks also cover
		// members taken from the context.
		handleDefaultParamVal();
		checkMemberIsExit();
		checkOrgPerm();
		originalFormulas.forEach(f->{
			// dimNumMap has one key per model dimension, so a count that differs after defaults
			// means a dimension is missing. For example, 12 model dimensions and 11 parameters
			// yield an exception naming what compareDim reports.
			if(!f.hasException() && f.getParamList().size() != dimNumMap.size()){
				List<String> dims = ChkCheckServiceHelper.compareDim(f.getParamList(),dimNumMap);
				f.setException(new InvalidParamException(String.format(ResManager.loadKDString("公式缺失维度%1$s", "VCalculate_0", "fi-bcm-business", new Object[0]), dims)));
				log.error(String.format("V_initFormula() error:%s is empty", dims),f.getException());
			}
		});
	}

	private void checkOrgPerm() {
		// Both sets come from the calculation context and may be absent; with no noPermOrgs
		// nothing is checked.
		Set<String> noPermOrgs = (Set<String>) _ctx.getProperty("noPermOrgs");
		Set<String> rateOrgs = (Set<String>)_ctx.getProperty("rateOrgs");
		if(CollectionUtils.isNotEmpty(noPermOrgs)){
			originalFormulas.forEach(f->{
				f.getParamList().forEach(p->{
					String[] strArr = splitStr(p.toString());
					// An entity parameter is refused only when its org is in noPermOrgs and not
					// listed in rateOrgs; this loop also runs on formulas that already carry an
					// exception.
					if(DimTypesEnum.ENTITY.getShortNumber().equals(strArr[0])
							&& (CollectionUtils.isEmpty(rateOrgs) || !rateOrgs.contains(strArr[1]))
							&& noPermOrgs.contains(strArr[1])){
						f.setException(new KDBizException(String.format(ResManager.loadKDString("无权从%s组织获取数据", "VCalculate_3", "fi-bcm-business", new Object[0]), strArr[1] + "|" + MemberReader.findEntityMemberByNum(_ctx.getCubeNumber(), strArr[1]).getName())));
					}
				});
			});
		}

	}

	private void checkMemberIsExit() {
		for (Formula f : originalFormulas) {
			if(!f.hasException()){
				// The check result is keyed by the cube number plus the formula's string form, so
				// formulas with the same text on one cube share it. The exception is copied from
				// the returned formula because it need not be f itself.
				Formula cachedFormula = GlobalCacheServiceHelper.getOrLoadChkCheckCache(
						"checkMemberIsExit" + this._ctx.getCubeNumber() + f, () -> {
							for(ParamItem item : f.getParamList()){
								String[] splitArr = splitStr(item.toString());
								// The dimension part is lower-cased to find its full number in
								// dimNumMap; handleDefaultParamVal has already ensured it is a
								// known dimension.
								IDNumberTreeNode member = MemberReader.findMemberByNumber(_ctx.getCubeNumber(), dimNumMap.get(splitArr[0].toLowerCase(Locale.ENGLISH)), splitArr[1]);
								if(null == member || member == IDNumberTreeNode.NotFoundTreeNode){
									f.setException(new InvalidParamException("Member \""+splitArr[1]+"\" not found"));
								}
							}
							return f;
						});
				if(cachedFormula.hasException()){
					f.setException(cachedFormula.getException());
				}
			}
		}
	}

	private void handleDefaultParamVal() {
		// One map is reused across formulas and cleared for each. It maps lower-cased dimension
		// short numbers to members, and a repeated dimension keeps its last member.
		Map<String,String> dim2member = new HashMap<>(16);
		for(Formula f : originalFormulas){
			if(f.hasException()){
				continue;
			}
			dim2member.clear();
			// Empty parameters are dropped before splitting so they are not reported as illegal.
			f.getParamList().removeIf(p-> StringUtils.isEmpty(p.toString()));
			for(ParamItem item : f.getParamList()){
				String[] splitArr = splitStr(item.toString());
				// A parameter must split into exactly a dimension and a member, and the dimension
				// must be one of the model's; the first bad one marks the formula and stops its
				// loop.
				if(splitArr.length != 2 || !dimNumMap.containsKey(splitArr[0].toLowerCase(Locale.ENGLISH))){
					f.setException(new InvalidParamException(String.format(ResManager.loadKDString("非法参数[%s]", "VCalculate_1", "fi-bcm-business", new Object[0]), item.toString())));
					break;
				}
				dim2member.put(splitArr[0].toLowerCase(Locale.ENGLISH),splitArr[1]);
			}
			if(f.hasException()){
				continue;
			}
			// Exchange-rate formulas, and any formula whose account member is in
			// SysMembConstant.rateNumbers, get their whole parameter list rebuilt instead of
			// having gaps filled.
			if(SysMembConstant.rateNumbers.contains(dim2member.get(DimTypesEnum.ACCOUNT.getShortNumber().toLowerCase(Locale.ENGLISH)))
					|| f instanceof ExcRateFormula){
				exchangeRateAccountHandle(f, dim2member);
			} else {
				fillDefaultParamItem(dim2member,f);
			}
		}
	}

	/**
	 * 取汇率科目参数处理
	 */
	protected void exchangeRateAccountHandle(Formula f, Map<String, String> dim2member) {
		ParamList paramList = f.getParamList();
		// All user parameters are discarded. Only the account and, if given, the year and period
		// survive from dim2member, read under the literal keys fy and p.
		paramList.clear();
		// The entity and process members come from the exchangeRate and srcCurrency context
		// properties and are left out when those are unset.
		if(this._ctx.getProperty("exchangeRate")!=null) {
			paramList.add(new ParamItem(DimTypesEnum.ENTITY.getShortNumber() + "." + this._ctx.getProperty("exchangeRate")));
		}
		paramList.add(new ParamItem(DimTypesEnum.ACCOUNT.getShortNumber() + "." + dim2member.get(DimTypesEnum.ACCOUNT.getShortNumber().toLowerCase(Locale.ENGLISH))));
		paramList.add(new ParamItem(DimTypesEnum.SCENARIO.getShortNumber() + "." + this._ctx.getScenario()));
		paramList.add(new ParamItem(DimTypesEnum.YEAR.getShortNumber() + "." + (dim2member.get("fy") != null ? dim2member.get("fy") : this._ctx.getYear())));
		paramList.add(new ParamItem(DimTypesEnum.PERIOD.getShortNumber() + "." + (dim2member.get("p") != null ? dim2member.get("p") : this._ctx.getPeriod())));
		if(this._ctx.getProperty("srcCurrency")!=null) {
			paramList.add(new ParamItem(DimTypesEnum.PROCESS.getShortNumber() + "." + this._ctx.getProperty("srcCurrency")));
		}
		paramList.add(new ParamItem(DimTypesEnum.CURRENCY.getShortNumber() + "." + this._ctx.getCurrency()));

		// The remaining system dimensions get fixed members, each added only when the model has
		// that dimension, except INTERCOMPANY, which is always added.
		if (MemberReader.isExistAuditTrailDimension(this._ctx.getCubeNumber())) {
			paramList.add(new ParamItem(DimTypesEnum.AUDITTRIAL.getShortNumber() + "." + "ATNone"));
		}
		if (MemberReader.isExistChangeTypeDimension(this._ctx.getCubeNumber())) {
			paramList.add(new ParamItem(DimTypesEnum.CHANGETYPE.getShortNumber() + "." + "EndingBalance"));
		}
		if (dimNumMap.containsValue(DimTypesEnum.MYCOMPANY.getNumber())) {
			paramList.add(new ParamItem(DimTypesEnum.MYCOMPANY.getShortNumber() + "." + DimTypesEnum.MYCOMPANY.getShortNumber() + "None"));
		}
		paramList.add(new ParamItem(DimTypesEnum.INTERCOMPANY.getShortNumber() + "." + "ICNone"));
		if (dimNumMap.containsValue(DimTypesEnum.MULTIGAAP.getNumber())) {
			paramList.add(new ParamItem(DimTypesEnum.MULTIGAAP.getShortNumber() + "." + DimTypesEnum.MULTIGAAP.getShortNumber() + "None"));
		}
		if (dimNumMap.containsValue(DimTypesEnum.DATASORT.getNumber())) {
			paramList.add(new ParamItem(DimTypesEnum.DATASORT.getShortNumber() + "." + "Actual"));
		}
		// Each user-defined dimension u gets the member u followed by None, e.g. a dimension U1
		// gets U1.U1None.
		userDefinedDim.forEach(u->paramList.add(new ParamItem(u + "." + u + "None")));
	}

	/**
	 * Delegates to VFormula.splitDimAndMemb; callers treat element 0 as the dimension and element
	 * 1 as the member.
	 */
	private String[] splitStr(String param){
		return VFormula.splitDimAndMemb(param);
	}

	private void fillDefaultParamItem(Map<String,String> dim2member, Formula f) {
		// dimKeys is a live view of dim2member, so keys put below are seen by later checks and by
		// replaceOrgByBp.
		Set<String> dimKeys = dim2member.keySet();
		if(!dimKeys.contains(DimTypesEnum.ENTITY.getShortNumber().toLowerCase(Locale.ENGLISH))){
			// Entity and process are also written into dim2member because replaceOrgByBp decides
			// from those two values.
			f.getParamList().add(new ParamItem(DimTypesEnum.ENTITY.getShortNumber() + "." + this._ctx.getOrg()));
			dim2member.put(DimTypesEnum.ENTITY.getShortNumber().toLowerCase(Locale.ENGLISH), this._ctx.getOrg());
		}
		if(!dimKeys.contains(DimTypesEnum.YEAR.getShortNumber().toLowerCase(Locale.ENGLISH))){
			f.getParamList().add(new ParamItem(DimTypesEnum.YEAR.getShortNumber() + "." + this._ctx.getYear()));
		}
		if(!dimKeys.contains(DimTypesEnum.PERIOD.getShortNumber().toLowerCase(Locale.ENGLISH))){
			f.getParamList().add(new ParamItem(DimTypesEnum.PERIOD.getShortNumber() + "." + this._ctx.getPeriod()));
		}
		if(!dimKeys.contains(DimTypesEnum.SCENARIO.getShortNumber().toLowerCase(Locale.ENGLISH))){
			f.getParamList().add(new ParamItem(DimTypesEnum.SCENARIO.getShortNumber() + "." + this._ctx.getScenario()));
		}
		if(!dimKeys.contains(DimTypesEnum.CURRENCY.getShortNumber().toLowerCase(Locale.ENGLISH))){
			f.getParamList().add(new ParamItem(DimTypesEnum.CURRENCY.getShortNumber() + "." + this._ctx.getCurrency()));
		}
		if(!dimKeys.contains(DimTypesEnum.PROCESS.getShortNumber().toLowerCase(Locale.ENGLISH))){
			// The default process member is the context property keyed by the process short
			// number.
			f.getParamList().add(new ParamItem(DimTypesEnum.PROCESS.getShortNumber() + "." + this._ctx.getProperty(DimTypesEnum.PROCESS.getShortNumber())));
			dim2member.put(DimTypesEnum.PROCESS.getShortNumber().toLowerCase(Locale.ENGLISH), this._ctx.getProperty(DimTypesEnum.PROCESS.getShortNumber()));
		}
		if(hasMC && !dimKeys.contains(DimTypesEnum.MYCOMPANY.getShortNumber().toLowerCase(Locale.ENGLISH))){
			f.getParamList().add(new ParamItem(DimTypesEnum.MYCOMPANY.getShortNumber() + "." + this._ctx.getOrg()));
		}
		userDefinedDim.forEach(u->{
			if(!dimKeys.contains(u.toLowerCase(Locale.ENGLISH))){
				f.getParamList().add(new ParamItem(u + "." + u + "None"));
			}
		});
		// Runs after all defaults so the entity and process it reads are final.
		replaceOrgByBp(dim2member,f);
	}
	private void replaceOrgByBp(Map<String, String> dim2member,Formula f){
		// For a process that OrgRelaProcessMembPool treats as related, an entity without an
		// underscore becomes orgpnumber, an underscore and the context org, e.g. P and C give P_C.
		// This needs the orgpnumber property to be set.
		if(OrgRelaProcessMembPool.isRelaProcess(dim2member.get(DimTypesEnum.PROCESS.getShortNumber().toLowerCase(Locale.ENGLISH)))){
			if(!dim2member.get(DimTypesEnum.ENTITY.getShortNumber().toLowerCase(Locale.ENGLISH)).contains("_")
					&& this._ctx.getProperty("orgpnumber")!=null){

				String orgPnumber = this._ctx.getProperty("orgpnumber") + "_" + this._ctx.getOrg();
				replaceEntityParam(f, orgPnumber);
			}
		}else{
			// For other processes, an entity containing an underscore keeps only the text after
			// its first underscore up to any next one, e.g. P_C becomes C and A_B_C becomes B.
			if(dim2member.get(DimTypesEnum.ENTITY.getShortNumber().toLowerCase(Locale.ENGLISH)).contains("_")){
				String[] split = dim2member.get(DimTypesEnum.ENTITY.getShortNumber().toLowerCase(Locale.ENGLISH)).split("_");
				replaceEntityParam(f, split[1]);
			}
		}
	}

	private void replaceEntityParam(Formula f, String orgNumber) {
		ParamList paramList = f.getParamList();
		// Every parameter starting with the entity short number and a dot is removed, matching
		// case exactly, and the new entity is appended at the end; sortFormulaParamList fixes its
		// position later.
		paramList.removeIf(p->{
			if(p.toString().startsWith(DimTypesEnum.ENTITY.getShortNumber() + ".")){
				return true;
			}
			return false;
		});
		paramList.add(new ParamItem(DimTypesEnum.ENTITY.getShortNumber() + "." + orgNumber));
	}

	@Override
	protected void execCalculate(List<VFormula> formulas) {
		if(formulas.isEmpty()){
			return;
		}
		// Sorting first puts each formula's parameters in the same dseq order that kvMap gives the
		// query's select fields.
		sortFormulaParamList(formulas);
		// Keys are full dimension numbers ordered by dseq, so the query selects dimensions in
		// model order.
		TreeMap<String, Collection<String>> kvMap = new TreeMap<>((k1, k2) -> dimOrderMap.get(k1) - dimOrderMap.get(k2));
		// The multimap drops repeated members, so each dimension's filter lists each member once
		// across all formulas.
		HashMultimap<String, String> dim2MembMap = HashMultimap.create();
		for (Iterator<VFormula> iterator = formulas.iterator(); iterator.hasNext();) {
			VFormula e = iterator.next();
			String[] arrays = null;
			for(ParamItem p : e.getParamList()){
				arrays = splitStr(p.toString());
				dim2MembMap.put(dimNumMap.get(arrays[0].toLowerCase(Locale.ENGLISH)),arrays[1]);
			}
		}
		dim2MembMap.asMap().forEach((k,v)->kvMap.put(k, v));
		SQLBuilder sql = new SQLBuilder(_ctx.getCubeNumber());
		// One query covers every formula, with each dimension filtered to the union of members.
		// For example, two formulas differing only in entity A and B give an entity filter of A
		// and B, while the other filters stay single-valued.
		kvMap.forEach((k,v)->{
			sql.addSelectField( k);
			sql.addFilter(k, v.toArray(new String[0]));
		});
		sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
		MDResultSet rs = OlapServiceHelper.queryData(sql);
		Map<String, Object> result = rs.asMap();
		// Each formula picks its own value out of the shared result map.
		formulas.forEach(f->f.fillBack(result));
	}

	private void sortFormulaParamList(List<VFormula> formulas){
		formulas.forEach(f->{
			// The sorted order is cached under the cube number plus the formula's string form, and
			// the list of whichever formula comes back is loaded into f through initParam.
			Formula cachedFormula = (Formula) GlobalCacheServiceHelper.getOrLoadChkCheckCache(
					"sortFormulaParamList" + this._ctx.getCubeNumber() + f, () -> {
						f.getParamList().sort((p1,p2)->{
							String s1 = splitStr(p1.toString())[0];
							String s2 = splitStr(p2.toString())[0];
							// Compares by dseq, resolving the dimension part in lower case to its
							// full number through dimNumMap; dimOrderMap holds both the short
							// number and the full number with their original case.
							return dimOrderMap.get(dimNumMap.get(s1.toLowerCase(Locale.ENGLISH))) - dimOrderMap.get(dimNumMap.get(s2.toLowerCase(Locale.ENGLISH)));
						});
						return f;
					});
			f.initParam(cachedFormula.getParamList());
		});
	}

	private void initDimNumMap(){
		// Reads every dimension of the model whose number equals the cube number, with its short
		// number, dseq and system flag.
		BusinessDataServiceHelper.loadFromCache("bcm_dimension", "number,shortnumber,dseq,issysdimension", new QFBuilder().add("model.number", "=", this._ctx.getCubeNumber()).toArray()).values().forEach(e->{
			// dimNumMap is keyed by lower-cased short number so parameters match whatever case
			// they are written in.
			dimNumMap.put(e.getString("shortnumber").toLowerCase(Locale.ENGLISH), e.getString("number"));
			dimOrderMap.put(e.getString("shortnumber"), e.getInt("dseq"));
			dimOrderMap.put(e.getString("number"), e.getInt("dseq"));
			if(DimTypesEnum.MYCOMPANY.getNumber().equals(e.getString("number"))){
				hasMC = true;
			}
			// Non-system dimensions are kept by short number; both parameter builders give each of
			// them a default None member.
			if(!e.getBoolean("issysdimension")){
				userDefinedDim.add(e.getString("shortnumber"));
			}
		});
	}
}
