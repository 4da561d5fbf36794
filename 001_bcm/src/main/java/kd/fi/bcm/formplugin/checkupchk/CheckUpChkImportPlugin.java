/*
 * Validates rows of an import batch and turns them into check formula setting records (entity
 * bcm_chkformulasetting). For each row, validateBillData resolves the model, creating org,
 * templates, consolidation schemes and effective periods. It parses the range and fixed-dimension
 * texts into member structures and checks the formulas, writing the derived values back into the
 * row's JSON. buildInsertDynamicObject and buildUpdateDynamicObject then call buildDyn, which
 * reads those JSON keys and the three instance maps filled during validation, so a row has to be
 * validated before it is built. Per-model query results are memoized in ThreadCache.
 */
package kd.fi.bcm.formplugin.checkupchk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.chkcheck.util.CheckedSettingUtil;
import kd.fi.bcm.business.formula.model.FormulaPoolManager;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkMemberRangeLimitTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkMemberTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MemberRangeUtil;
import kd.fi.bcm.common.util.NumberUtils;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;

import org.apache.commons.collections.CollectionUtils;

/**
  * @description：校验配置表单导入插件实现<br>
  * 
  */
public class CheckUpChkImportPlugin   extends AbsCommonImport {

	/**
	 * Model show number to model id, filled by checkModelExist and read first by
	 * getModelIdFormData to avoid repeating the MemberReader lookups for every row of the same
	 * model.
	 */
	private HashMap<String,Long> modelSNum2Id=new HashMap<String,Long>(16);
	/**
	 * Check number to the template ids chosen by checkMulTemplate; buildDyn reads it by the row's
	 * number to fill the multitemplate entry.
	 */
	private HashMap<String,List<Long>> chkNum2MulTemplates=new HashMap<String,List<Long>>(16);
	/**
	 * Check number to consolidation scheme ids found by checkCslScheme; buildDyn reads it by the
	 * row's number to fill the mulcslscheme entry.
	 */
	private HashMap<String,List<Long>> chkNum2MulCslScheme=new HashMap<String,List<Long>>(16);

	/**
	 * Localized message fragment meaning the entered number does not exist; checkMulTemplate puts
	 * it between the field label and the list of bad numbers.
	 */
	private String getFieldNumberNull() {
		return ResManager.loadKDString("字段所录编码在系统中不存在",
				"CheckUpChkImportPlugin_0", "fi-bcm-formplugin", new Object[0]);
	}

	/**
	 * Fixes the target entity before any query runs, since getDbOld, buildDyn and the filters all
	 * use entityName.
	 */
	@Override
	public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
		super.setContext(rc, ctx, startArgs);
		this.entityName="bcm_chkformulasetting";
		return this;
	}
	
	/**
	 * Returns true, which asks the base import to work in batches.
	 */
	@Override
	protected boolean isForceBatch() {
		return true;
	}
	
	/**
	 * Rows are matched to existing records by their number field.
	 */
	@Override
	public String getDefaultKeyFields() {
		return "number";
	}
	
	/**
	 * Offers the number field as the only key for override imports, which agrees with
	 * getDefaultKeyFields.
	 */
	@Override
	public List<ComboItem> getOverrideFieldsConfig() {
		List<ComboItem> items = new ArrayList<>(10);
		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("编码", "CheckUpChkImportPlugin_34", "fi-bcm-formplugin",new Object[0])), "number"));
		return items;
	}
	 
	/**
	 * Returns the first business error as the row's message, or empty when the row passes; only
	 * KDBizException is caught, so other exceptions escape to the caller. The order matters:
	 * checkModelExist must succeed before the steps that unbox the model id into a long, and the
	 * parse steps and checkeffectivedate store values under vrangeDimList, vfixDimMap,
	 * effectivedate and chineseformula that buildDyn reads later.
	 */
	@Override
	protected Optional<String> validateBillData(ImportBillData bill) {
		JSONObject data = bill.getData();
		try {
			// Length and required-field checks come first, so a row missing its effect type or org
			// stops before any lookup.
			checkNotNullAndLength(data); 
			checkModelExist(data);
			// Looks up an existing record with the same model and number, used to enforce the
			// chosen import type.
			Optional<DynamicObject> dbOld = getDbOld(bill);
			// A NEW import rejects a number that already exists, and an OVERRIDE import rejects
			// one that does not; any other import type skips both checks.
			if (ImportOperateType.NEW == ImportHelper.getImportType(ctx)) {
				if(dbOld.isPresent()) return Optional.of(ResManager.loadKDString("相同编码的数据已存在，无法新增",
						"CheckUpChkImportPlugin_16","fi-bcm-formplugin", new Object[0]));}
			else if(ImportOperateType.OVERRIDE == ImportHelper.getImportType(ctx)) {
				if(!dbOld.isPresent()) {
					return Optional.of(ResManager.loadKDString("相同编码的数据不存在，覆盖失败",
							"CheckUpChkImportPlugin_17","fi-bcm-formplugin", new Object[0]));}}
			checkOrgExist(data); 
			checkMulTemplate(data); 
			// Guarantees the range text is non-empty, that each segment has a colon, and that the
			// scenario and an org range are present before parsing it.
			checkRangeAndFixDim(data.getString("vrangetxt"));

			// The model id is fetched again for each parse; the first call for a model has already
			// put it into modelSNum2Id, so these are map hits.
			parseVRangeStr2MemList(data.getString("vrangetxt"),getModelIdFormData(data),data);
			parseVDimStr2MemMap(data.getString("vfixdimtxt"),getModelIdFormData(data),data);

			// Runs after the range parsing and validates both formula sides, storing the
			// translated text under chineseformula.
			checkformulatempRight(data);
			checkCslScheme(data);
			// Last step; stores the resolved effective rows under effectivedate even when the
			// sheet has none.
			checkeffectivedate(data);
			
		} catch (KDBizException kde) {	
			// The exception text becomes the row's error message shown to the user.
			return Optional.of(kde.getMessage());}
		return Optional.empty();
	} 
	
	/**
	 * Does a light query for the id under the model and number filters, then loads the full record
	 * with loadSingle, because queryOne returns only the selected id field.
	 */
	@Override
	protected Optional<DynamicObject> getDbOld(ImportBillData rowData) {
		QFilter[] uniqueFilters = getUniqueFilters(rowData);
		DynamicObject dyn = QueryServiceHelper.queryOne(entityName, "id", uniqueFilters);
		if (Objects.isNull(dyn))  return Optional.empty();	
		dyn = BusinessDataServiceHelper.loadSingle(dyn.get("id"), entityName); 
		return Optional.of(dyn);
	}
	
	  
	/**
	 * Builds each row with buildDyn and adds creator and create time, which are set only on
	 * insert; buildDyn sets modifier and modify time for both paths.
	 */
	@Override
	protected DynamicObject[] buildInsertDynamicObject(List<ImportBillData> billDataList) {
		DynamicObject[] dys = new DynamicObject[billDataList.size()];
		for (int i = 0; i < billDataList.size(); i++) {
			DynamicObject dyn = buildDyn(billDataList.get(i));
			dyn.set("creator", RequestContext.get().getCurrUserId());
			dyn.set("createtime", TimeServiceHelper.now());
			dys[i] = dyn; 
		}
		return dys;
	}
	
	/**
	 * Update path: the same buildDyn without touching creator or create time.
	 */
	@Override
	protected DynamicObject[] buildUpdateDynamicObject(List<ImportBillData> billDataList) {
		DynamicObject[] dys = new DynamicObject[billDataList.size()];
		for (int i = 0; i < billDataList.size(); i++) {
			DynamicObject dyn = buildDyn(billDataList.get(i));
			dys[i] = dyn;
		} 
		return dys;
	}
	
	@Override
	protected void afterImport() {
		super.afterImport();
		
	}
	
	/**
	 * A business exception marks every row of the failed batch with the same message, keyed by
	 * each row's id value; other exceptions are left to the base implementation.
	 */
	@Override
	protected Map<Object, String> buildErrorMap(List<ImportBillData> billDataList, Exception e, Map<Object, String> errorMap) {
		 if (e instanceof KDBizException) {				
           for (ImportBillData t : billDataList) {
        	   errorMap.put(t.getData().get("id"), e.getMessage());
           }
		 }else {
			 super.buildErrorMap(billDataList, e, errorMap);
		 } 
		return errorMap;
	}
	

	 
///////////////////////////////////////////check  functions//////////////////////////////////	
	
	private void checkNotNullAndLength(JSONObject data) { 
		// Number and name are limited to 50 characters; effect type and creating org must be
		// non-empty. Each failure is raised as KDBizException, which validateBillData turns into
		// the row message.
		String fieldNameTran = "";

		if (data.getString("number").length() > 50) throw new KDBizException(ResManager.loadKDString("编码长度超过限制，最大长度为50", "CheckUpChkImportPlugin_37", "fi-bcm-formplugin", new Object[0]));

		if (data.getString("name").length() > 50) throw new KDBizException(ResManager.loadKDString("名称长度超过限制，最大长度为50", "CheckUpChkImportPlugin_38", "fi-bcm-formplugin", new Object[0]));
		
		if(ObjectUtils.isEmpty(data.get("chkeffecttype"))){
			fieldNameTran = ResManager.loadKDString("校验影响","CheckUpChkImportPlugin_36", "fi-bcm-formplugin", new Object[0]);
			throw new KDBizException(String.format(ResManager.loadKDString("%s不能为空！", "CheckUpChkImportPlugin_8", "fi-bcm-formplugin", new Object[0]), fieldNameTran)); 
		}
		
		if(ObjectUtils.isEmpty(data.get("org"))){
			fieldNameTran = ResManager.loadKDString("创建组织","CheckUpChkImportPlugin_25", "fi-bcm-formplugin", new Object[0]);
				throw new KDBizException(String.format(ResManager.loadKDString("%s不能为空！", "CheckUpChkImportPlugin_8", "fi-bcm-formplugin", new Object[0]), fieldNameTran)); 
			}

	}
	
	/**
	 * Skips the lookup when the model id is already known. Otherwise it maps show number to model
	 * number to id; any exception in these lookups is swallowed and leaves the id at 0, which
	 * raises the model-not-found message naming the show number.
	 */
	private void checkModelExist(JSONObject data) {
		if(getModelIdFormData(data)!=null) return;
		String showNumber = data.getJSONObject("model").getString("shownumber");
		String modelNum =null;
		long modelId = 0l;
		try {
			modelNum =  MemberReader.findModelNumberByShowNum(showNumber);
			modelId = MemberReader.findModelIdByNum(modelNum); 
		}catch(Exception e) {}
		if (0l == modelId) {
			throw new KDBizException(String.format(ResManager.loadKDString("体系[%s]不存在，请检查",
					"CheckUpChkImportPlugin_45","fi-bcm-formplugin", new Object[0]),
					showNumber));
		}else {
			// Cached so that getModelIdFormData finds the id without calling MemberReader again.
			modelSNum2Id.put(showNumber, modelId);
		}
	}

	/**
	 * The org must be given by both its number and its consolidation view (cslscheme);
	 * getOrgByNumberAndCslscheme returns the NotFoundTreeNode sentinel when either does not match.
	 */
	private void checkOrgExist(JSONObject data) {
		String orgNumber = data.getJSONObject("org").getString("number");
		String cslscheme = data.getJSONObject("org").getString("cslscheme");
		long modelId = getModelIdFormData(data);
		IDNumberTreeNode entityNode = getOrgByNumberAndCslscheme(orgNumber, cslscheme,modelId);
		if (entityNode == IDNumberTreeNode.NotFoundTreeNode) {
			throw new KDBizException(ResManager.loadKDString("创建组织在系统中不存在，请检查”创建组织.编码“”创建组织.组织视图“字段是否填写正确", "CheckUpChkImportPlugin_44", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * Optional field. The template numbers are a comma-separated list, and a set removes
	 * duplicates. Each number found among the model's allowed templates is removed, so whatever
	 * remains is reported as invalid. For example "T1,T2,T3" where only T1 and T2 exist reports
	 * [T3]. Parts are not trimmed, so "T1, T2" looks up " T2".
	 */
	private void checkMulTemplate(JSONObject data) {
		if(!ObjectUtils.isEmpty(data.get("multitemplate"))) {
			JSONObject templateJson = data.getJSONObject("multitemplate");
			long modelId = getModelIdFormData(data);
			String number = (String) templateJson.get("number");
			if(number != null) {
				Set<String> templateNumbers = new HashSet<>(Arrays.asList(number.split(",")));
				List<DynamicObject> dys = getTemplates(templateNumbers, modelId);
				dys.forEach(dy -> templateNumbers.remove(dy.getString("number")));
				if (!templateNumbers.isEmpty()) {
					throw new KDBizException(String.format("%s%s%s", ResManager.loadKDString("所属模板",
							"CheckUpChkImportPlugin_4", "fi-bcm-formplugin",
							new Object[0]), getFieldNumberNull(),
							String.format(ResManager.loadKDString("不合格编码为%s",
													"CheckUpChkImportPlugin_5",
								"fi-bcm-formplugin", new Object[0]), templateNumbers)));
				}else {
					// When every number matches, one id per template number is kept (see
					// templateNumber2FirstVersionId) and stored under the check number for
					// buildDyn.
					Map<String, Long> templateNumber2FirstVersionId = templateNumber2FirstVersionId(dys);
					chkNum2MulTemplates.put(data.getString("number"),new ArrayList<>(templateNumber2FirstVersionId.values()));
				}
				
			}
		}
	}
	
	/**
	 * Segments are split on ";" and the dimension key is the text before the first colon. For
	 * example "S:[Actual];ValidEntities:[E1]" gives keys [S, ValidEntities] and passes, while a
	 * text without a scenario segment, or with neither ValidEntities nor InvalidEntities, fails.
	 */
	private void checkRangeAndFixDim(String vrangetxt) {
		if (StringUtils.isEmpty(vrangetxt)){
			throw new KDBizException(ResManager.loadKDString("编码勾稽校验范围必须包含“情景-S”、“组织适用范围-ValidEntities”或“例外组织范围-InvalidEntities”", 
					"CheckUpChkImportPlugin_29", "fi-bcm-formplugin", new Object[0]));
		}	
		String[] split = vrangetxt.split(";");
		ArrayList<String> dims = new ArrayList<>(split.length);
		for( String s:split) {
			if(!s.contains(":")) throw new KDBizException(ResManager.loadKDString("’编码勾稽校验范围‘不符合规范，请检查！", 
					"CheckUpChkImportPlugin_43", "fi-bcm-formplugin", new Object[0]));
			dims.add(s.substring(0, s.indexOf(":")));
		}
		if (!dims.contains(DimTypesEnum.SCENARIO.getShortNumber())
				|| (!dims.contains("InvalidEntities") && !dims.contains("ValidEntities"))) {
			throw new KDBizException(ResManager.loadKDString("编码勾稽校验范围必须包含“情景-S”、“组织适用范围-ValidEntities”或“例外组织范围-InvalidEntities”", 
					"CheckUpChkImportPlugin_29", "fi-bcm-formplugin", new Object[0]));
		}	
	}
	
	/**
	 * The left formula is required. checkformulatemp gives "1" for a value or comparison side, "2"
	 * for a logical expression, or an error text. A "1" left side needs a right side that is "1"
	 * or "2" and a compare type, and the three are joined into one formula. A "2" left side stands
	 * alone, and the right side and compare type are cleared in the row. The joined text is then
	 * translated in mode 1, and the result is stored as chineseformula.
	 */
	private void checkformulatempRight(JSONObject data) {
		long modelId = getModelIdFormData(data);
		List<String> selectdims = new ArrayList<>(MemberReader.getDimNumberMapNameById(modelId).keySet());
		DynamicObject chineseSettring = new DynamicObject(EntityMetadataCache.getDataEntityType("bcm_chkdisplaysetting")); 
		chineseSettring.set("selectdims", String.join(";", selectdims));
		DynamicObjectCollection templates = getTemplates(modelId);
		if (ObjectUtils.isEmpty(data.get("lformulatemp"))) {
			throw new KDBizException(ResManager.loadKDString("公式不能为空", 
					"CheckUpChkImportPlugin_11", "fi-bcm-formplugin", new Object[0]));
		}
		String msg = checkformulatemp(data.get("lformulatemp").toString(), modelId);
		String formula = data.get("lformulatemp").toString();
		if ("1".equalsIgnoreCase(msg)) {
			if (ObjectUtils.isEmpty(data.get("rformulatemp"))) {
				throw new KDBizException(ResManager.loadKDString("公式不能为空", "CheckUpChkImportPlugin_11", "fi-bcm-formplugin", new Object[0]));
			}
			msg = checkformulatemp(data.get("rformulatemp").toString(), modelId);
			if (!StringUtils.equals("1", msg) && !StringUtils.equals("2", msg)) {
				throw new KDBizException(msg);
			}
			if (ObjectUtils.isEmpty(data.get("comparetype"))) {
				throw new KDBizException(ResManager.loadKDString("等式校验类型不能为空", "CheckUpChkImportPlugin_6", "fi-bcm-formplugin", new Object[0]));
			}
			// changeNum2Symbol turns the stored compare type code into the operator placed between
			// the two sides.
			formula = formula + ChkFormulaServiceHelper.changeNum2Symbol(data.get("comparetype").toString()) + data.get("rformulatemp").toString();
		}else if("2".equalsIgnoreCase(msg)) {
			// Clearing these keeps buildDyn from carrying a right side or compare type into a
			// logical formula.
			data.put("rformulatemp", "");
			data.put("comparetype", "");
		}else {
			throw new KDBizException(msg);
		}
		String chineseFormula = ChkFormulaServiceHelper.tranFormulasQuick(formula, modelId, 1, null, templates);
		// A translation that returns the input unchanged is treated as a parse failure.
		if(StringUtils.equals(chineseFormula, formula)) {
			throw new KDBizException(ResManager.loadKDString("公式解析失败，请检查原因", "CheckUpChkImportPlugin_7", "fi-bcm-formplugin", new Object[0]));
		}
		data.put("chineseformula", chineseFormula);
	}
	
	/**
	 * Optional field handled like the templates: numbers are split on commas, known schemes of the
	 * model are removed from the set, and any leftover is reported. On success all matching scheme
	 * ids are kept under the check number for buildDyn.
	 */
	private void checkCslScheme(JSONObject data) {
		JSONObject mulcslschemeJson = data.getJSONObject("mulcslscheme");
		long modelId = getModelIdFormData(data);
		if(mulcslschemeJson != null) {
			String number = (String) mulcslschemeJson.get("number");
			Set<String> cslSchemeNumbers = new HashSet<>(Arrays.asList(number.split(",")));
			List<DynamicObject> dys = getCslSchemes(cslSchemeNumbers, modelId);
			dys.forEach(dy -> cslSchemeNumbers.remove(dy.getString("number")));
			if (!cslSchemeNumbers.isEmpty()) {
				throw new KDBizException(String.format(ResManager.loadKDString("适用组织视图编码%s不合格，请检查。", 
						"CheckUpChkImportPlugin_39", "fi-bcm-formplugin", new Object[0]), cslSchemeNumbers));
			}else {
				List<Long> mulCslSchemes = dys.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
				chkNum2MulCslScheme.put(data.getString("number"),mulCslSchemes);
			}				
		}	
	}	
	
	/**
	 * Classifies one formula side. A plain number gives "1". An IF, AND or OR function gives "2",
	 * and this is checked before ROUND and ABS, so a formula with both IF and ROUND gives "2".
	 * ROUND or ABS gives "1" without any dimension check. Otherwise each V and X call is
	 * translated, and its callback rejects any dimension short number missing from the model.
	 * Business exceptions, including those raised in the callback, come back as their message, and
	 * any other exception comes back as a generic message.
	 */
	private String checkformulatemp(String formula, long modelId) {
		try {
			if (NumberUtils.isNumber(formula)) {
				return "1";
			}
			FormulaPoolManager poolMng = ChkCheckServiceHelper.getPoolMng(formula);
			if (poolMng.pull("IF") != null || poolMng.pull("AND") != null || poolMng.pull("OR") != null) {
				return "2";
			}
			if (poolMng.pull("ROUND") != null || poolMng.pull("ABS") != null) {
				return "1";
			} 
			List<IFormula> vformulas = poolMng.pull("V");
			List<IFormula> xformulas = poolMng.pull("X");
			List<IFormula> specificFormulas = new ArrayList<>();
			if (vformulas != null) specificFormulas.addAll(vformulas);
			if (xformulas != null) specificFormulas.addAll(xformulas);
			// 判断相关五维存在
			Map<String, String> dimShortNumber2NameMap = MemberReader.getDimensionShortNumber2NumberMap(MemberReader.findModelNumberById(modelId));
			// 公式中的维度简码在当前体系中不存在时抛出异常信息
			specificFormulas.forEach( f -> ChkFormulaServiceHelper.translateChkformla(f.toString(),modelId,1,dimShortNumber -> {
				// The callback receives each dimension short number met during translation, and
				// the map holds the short numbers of the current model.
				if (!dimShortNumber2NameMap.containsKey(dimShortNumber)) {
					throw new KDBizException(String.format(ResManager.loadKDString("导入的维度%1$s不存在，请检查后重试", "CheckUpChkImportPlugin_44", "fi-bcm-formplugin", new Object[0]), dimShortNumber));
				}
			},true));
			return "1";

		} catch (KDBizException e1) {
			return e1.getMessage();
		} catch (Exception e) {
			return ResManager.loadKDString("体系下不存在维度,公式填写错误。", "CheckUpChkImportPlugin_9", "fi-bcm-formplugin", new Object[0]);
		}
	}
	
	
	
////////////////////////////////////dynamic object building////////////////////////////
	
	private  DynamicObject buildDyn(ImportBillData billData) {
		// Assembles the stored record from the validated row. It reuses the row's existingRecordDy
		// object when the import is not NEW and one is present, and otherwise creates a new
		// object. It depends on the keys and maps written during validation: vrangeDimList,
		// vfixDimMap, effectivedate, chineseformula, chkNum2MulTemplates and chkNum2MulCslScheme.
		JSONObject data = billData.getData();
		long modelId =  getModelIdFormData(data);
		DynamicObject dyn ;		 	 
		ImportOperateType importType = ImportHelper.getImportType(ctx); 
		if(importType!=ImportOperateType.NEW && data.get("existingRecordDy")!=null ) {
			dyn = (DynamicObject) data.get("existingRecordDy");
	 	}else{
			dyn = BusinessDataServiceHelper.newDynamicObject(entityName);
		}
		Object name = data.get("name");
		// A multilingual name arrives as a map and is turned into a LocaleString before trimming;
		// a plain value is trimmed as text.
		if (name instanceof Map) {
			dyn.set("name", LocaleString.fromMap((Map) name).toString().trim());
		} else {
			dyn.set("name", name.toString().trim());
		}
		dyn.set("number", data.get("number"));  
		dyn.set("model",modelId);
		// Status defaults to 1 when the row gives none.
		dyn.set("status", data.get("status") == null ? 1 : data.get("status"));
		dyn.set("description", data.get("description")); 
		
		JSONObject orgJson = (JSONObject) data.get("org");
		// The org is resolved again from number and view, because validation kept only the pass or
		// fail result, not the node.
		IDNumberTreeNode org = getOrgByNumberAndCslscheme((String) orgJson.get("number"), (String) orgJson.get("cslscheme"),modelId);
		dyn.set("org", org.getId());
		dyn.set("comparetype", data.get("comparetype")); 
		dyn.set("allowamount", data.get("allowamount")); 
		dyn.set("chkeffecttype", data.get("chkeffecttype")); 
		
		if(!ObjectUtils.isEmpty(data.get("multitemplate"))) {
			setMultitemplateData(dyn ,chkNum2MulTemplates.get(data.getString("number")));
		}
		if(!ObjectUtils.isEmpty(data.get("mulcslscheme"))) {			
			setMulCslSchemeData(dyn, chkNum2MulCslScheme.get(data.getString("number")));
		}
		// Must run before the text fields below are set, since it writes rangetxt and fixdimtxt
		// into the row and may rewrite vrangetxt.
		setRangeDimData(data, dyn,org,modelId); 
		dyn.set("rangetxt", data.get("rangetxt"));
		dyn.set("fixdimtxt", data.get("fixdimtxt"));
		dyn.set("vrangetxt", data.get("vrangetxt"));
		dyn.set("vfixdimtxt", data.get("vfixdimtxt"));
		
		// Reads the list that checkeffectivedate stored under effectivedate, not the raw effective
		// array.
		buildEntryentityData(dyn ,(List<Map<String, Object>>) data.get("effectivedate"));
		 
		// Strips the quoted "@TMP." template references from each side for the leftformula and
		// rightformula fields, while the raw template text is kept in lformulatemp and
		// rformulatemp.
		String leftformula = cutTmp((String) data.get("lformulatemp"));
		String rightformula = cutTmp((String) data.get("rformulatemp"));
		// The template list comes from ThreadCache, so rows of the same model share one query.
		DynamicObjectCollection templates = getTemplates(modelId);	 
		getDimNumberList(modelId);
		DynamicObject dimSetting = getDimSetting(modelId);
		// vformula joins left, operator and right translated in mode 2; mformula below uses mode 1
		// with the "mix" option. Both read the same cached display setting and templates.
		String vformula =ChkFormulaServiceHelper.tranFormulasQuick((String) data.get("lformulatemp"), modelId, 2, dimSetting, templates)
					+ChkFormulaServiceHelper.changeNum2Symbol(data.get("comparetype").toString())
					+ChkFormulaServiceHelper.tranFormulasQuick((String) data.get("rformulatemp"), modelId, 2, dimSetting, templates);
		String mformula =ChkFormulaServiceHelper.tranFormulasQuick((String) data.get("lformulatemp"), modelId, 1, dimSetting, templates,"mix")
				+ChkFormulaServiceHelper.changeNum2Symbol(data.get("comparetype").toString())
				+ChkFormulaServiceHelper.tranFormulasQuick((String) data.get("rformulatemp"), modelId, 1, dimSetting, templates,"mix");
		dyn.set("vformula", vformula);
		dyn.set("mformula", mformula);
		dyn.set("chineseformula", data.get("chineseformula"));
		
		dyn.set("leftformula", leftformula);
		dyn.set("lformulatemp", data.get("lformulatemp"));
		dyn.set("rightformula", rightformula);
		dyn.set("rformulatemp", data.get("rformulatemp"));
		dyn.set("modifier", RequestContext.get().getUserId());
		dyn.set("modifytime", TimeServiceHelper.now());
		
		return dyn;
	}
	
	/**
	 * Rebuilds the memberrange entry from scratch. First come the parsed range members, then a
	 * default org range if none was given, then the fixed-dimension members, and last a default
	 * process member if no process appears anywhere. Along the way it keeps vrangetxt, rangetxt
	 * and fixdimtxt in the row in step with the entries.
	 */
	private void setRangeDimData(Map<String, Object>  data, DynamicObject dyn, IDNumberTreeNode org,long modelId) {
		DynamicObjectCollection mem = dyn.getDynamicObjectCollection("memberrange");
		if (!mem.isEmpty()) {mem.clear();}
		String vrangetxt = (String) data.get("vrangetxt");
		List<Map<String, Object>> vrangeDimList = (List<Map<String, Object>>) data.get("vrangeDimList");
		Map<Long, Map<Long, Map<String, Object>>> vfixDimMap = (Map<Long, Map<Long, Map<String, Object>>>)  data.get("vfixDimMap");
		// Atomic flags are used because they are set inside lambdas, which cannot assign local
		// booleans.
		AtomicBoolean hasOrg = new AtomicBoolean(false);
		AtomicBoolean hasBp = new AtomicBoolean(false);
		long orgDimId = MemberReader.getDimensionIdByNum(modelId, "Entity");
		long scenDimId = MemberReader.getDimensionIdByNum(modelId, "Scenario");
		long bpDimId = MemberReader.getDimensionIdByNum(modelId, "Process");
		vrangeDimList.forEach(memEntry -> {
			// 校验范围
			DynamicObject mementry1 = mem.addNew();
			mementry1.set("memberid", memEntry.get("memberid"));
			mementry1.set("membbound", memEntry.get("membbound"));
			mementry1.set("dimension", memEntry.get("dimension"));
			mementry1.set("membboundtype", memEntry.get("membboundtype"));
			mementry1.set("limittype", memEntry.get("limittype"));
			mementry1.set("propertyid", memEntry.get("propertyid"));
			if (LongUtil.toLong(memEntry.get("dimension")) == bpDimId) {
				hasBp.set(true);
			}
			// Only an entity entry with the INBOUND limit type, which is what ValidEntities
			// produces, counts as an org range; InvalidEntities alone does not.
			if (LongUtil.toLong(memEntry.get("dimension")) == orgDimId && ChkMemberRangeLimitTypeEnum.INBOUND.getLimitType().equals(memEntry.get("limittype"))) {
				hasOrg.set(true);
			}
		});
		// No valid org range in the sheet: the creating org is added with bound 40, and the text
		// is prefixed. For example org E1 with "S:[A];InvalidEntities:[E9]" becomes
		// "ValidEntities:idescendants[E1];S:[A];InvalidEntities:[E9]". This entry is not added to
		// vrangeDimList, so the rangetxt built next does not show it.
		if(!hasOrg.get()) {
			// 导入Excel组织字段未填写，根据创建组织填写
			DynamicObject mementry = mem.addNew();
			mementry.set("memberid", org.getId());
			mementry.set("membbound", 40);
			mementry.set("dimension", orgDimId);
			mementry.set("membboundtype", ChkMemberTypeEnum.DIMENSION.getMemberType());
			mementry.set("limittype", ChkMemberRangeLimitTypeEnum.INBOUND.getLimitType());
			vrangetxt = String.format("ValidEntities:idescendants[%s];", org.getNumber()) +vrangetxt;
			data.put("vrangetxt", vrangetxt);
		}
		
		// The display texts are built from the parsed lists before the fixed-dimension loop,
		// because changeTxt reads both keys from the row.
		data.put("rangetxt", buildRangeTxt(vrangeDimList));
		data.put("fixdimtxt", bulidFixDimTxt(vfixDimMap));
		if (vfixDimMap != null) {//固定维
			vfixDimMap.forEach((key,value)->{
				// A fixed scenario or process replaces that dimension in the range: its range
				// entries are removed and its text moves from fixdimtxt into rangetxt through
				// changeTxt (type 0 for scenario, 1 for process).
				if(key==scenDimId||key==bpDimId) {
					mem.removeIf(e->(e.getLong("dimension")==key));
					changeTxt(data ,key==scenDimId?0:1);
					if(key==bpDimId) {
						hasBp.set(true);
					}
				}
				value.forEach((id,propertyMap)->{
					DynamicObject mementry1 = mem.addNew();
					// Fixed scenario and process members get the INBOUND limit type; members of
					// other fixed dimensions get COMMON.
					if(key==scenDimId||key==bpDimId) {
						mementry1.set("limittype", ChkMemberRangeLimitTypeEnum.INBOUND.getLimitType());
					}else {
						mementry1.set("limittype", ChkMemberRangeLimitTypeEnum.COMMON.getLimitType());
					}
					mementry1.set("memberid", id);
					mementry1.set("membbound", propertyMap.get("membbound"));
					mementry1.set("dimension", key);
					mementry1.set("membboundtype", propertyMap.get("membboundtype"));
					mementry1.set("propertyid", propertyMap.get("propertyid"));
				});
			});
		}
		// No process in the range or fixed dimensions: the ERpt process member is added with bound
		// 10 and appended to vrangetxt, with a separator inserted when needed. For example "S:[A]"
		// becomes "S:[A];BP:[ERpt];", and "S:[A];" gets the same result.
		if (!hasBp.get()) {
			// 导入Excel业务流程字段未填写，默认填写ERpt
			DynamicObject mementry = mem.addNew();
			mementry.set("memberid", MemberReader.findProcessMemberByNum(MemberReader.findModelNumberById(modelId),"ERpt").getId());
			mementry.set("membbound", 10);
			mementry.set("dimension", bpDimId);
			mementry.set("membboundtype", ChkMemberTypeEnum.DIMENSION.getMemberType());
			mementry.set("limittype", ChkMemberRangeLimitTypeEnum.INBOUND.getLimitType());
			vrangetxt = String.format(vrangetxt.endsWith(";") ? "%sBP:[ERpt];" : "%s;BP:[ERpt];",vrangetxt);
			data.put("vrangetxt", vrangetxt);
		}
		// The fixed-dimension text is also stored in its own mfixdimtxt format.
		dyn.set("mfixdimtxt", buildMtxt(vfixDimMap));
		
	}
	 
	 /**
	  * Rewrites the effective entry from the validated list and builds periodtxt, where each row
	  * reads as apply label, year name, year-scope label, period name and ";".
	  */
	 private void buildEntryentityData( DynamicObject dyn ,List<Map<String, Object>> effectivedate) {
		 DynamicObjectCollection entry = dyn.getDynamicObjectCollection("effective");
		 if (!entry.isEmpty()) {entry.clear(); } 
		 StringBuilder sb = new StringBuilder();
         int i = 0 ;
         String seqKey = "";
         String newSeqKey = "";
			for(Map<String, Object> p : effectivedate){
			    DynamicObject newEntryObj = entry.addNew();
				newEntryObj.set("applytype", p.get("applytype"));
				sb.append("1".equals(p.get("applytype").toString())? ResManager.loadKDString("适用",
							"CheckUpChkImportPlugin_18", "fi-bcm-formplugin", new Object[0])
										: (ResManager.loadKDString("不适用", "CheckUpChkImportPlugin_19", "fi-bcm-formplugin", new Object[0])));
				IDNumberTreeNode year = (IDNumberTreeNode) p.get("effectiveyear");
				if(!ObjectUtils.isEmpty(year)&&year!=IDNumberTreeNode.NotFoundTreeNode) {
					newEntryObj.set("effectiveyear", year.getId());
					sb.append(year.getName());}
				// An empty year scope is stored as 2, but the label below uses the raw value, so
				// an empty scope falls to the default "only selected year" label.
				newEntryObj.set("yearscope", ObjectUtils.isEmpty(p.get("yearscope"))?2:p.get("yearscope"));
				// Scope 3 reads as selected and earlier years, scope 4 as selected and later
				// years, and any other value as the selected year only.
				switch(p.get("yearscope")+"") {
				case "3": sb.append(ResManager.loadKDString("已选及之前财年", "CheckUpChkImportPlugin_20", "fi-bcm-formplugin", new Object[0]));
				break;
				case "4": sb.append(ResManager.loadKDString("已选及之后财年", "CheckUpChkImportPlugin_21", "fi-bcm-formplugin", new Object[0]));
				break;
				default: sb.append(ResManager.loadKDString("仅已选财年", "CheckUpChkImportPlugin_22", "fi-bcm-formplugin", new Object[0]));
				}
				IDNumberTreeNode period = (IDNumberTreeNode) p.get("effectiveperiod");
				if(!ObjectUtils.isEmpty(period)&&period!=IDNumberTreeNode.NotFoundTreeNode) {
					newEntryObj.set("effectiveperiod", period.getId());
					sb.append(period.getName());}
				sb.append(';');
				// Consecutive rows with the same apply type, year id and year scope share one seq.
				// For example rows (1,Y1,2,P1), (1,Y1,2,P2) and (0,Y2,3,no period) get seq 1, 1
				// and 2.
				newSeqKey = ""+p.get("applytype")+"@"+(!ObjectUtils.isEmpty(year)?year.getId():"")+"@"+p.get("yearscope");
				if(!seqKey.equals(newSeqKey)) {i++;seqKey=newSeqKey;}
				newEntryObj.set("seq", i);}
			dyn.set("periodtxt", sb.toString());
	}

	 /**
	  * Turns the raw effective array into a list of maps, resolving year and period numbers to
	  * tree nodes in the model, and stores it under effectivedate. An absent array gives an empty
	  * list.
	  */
	 private void checkeffectivedate(JSONObject data) {
		 JSONArray effectiveJson = data.getJSONArray("effective");
		 ArrayList<Map<String, Object>> effectivedate = new ArrayList<>(effectiveJson == null ? 0 : effectiveJson.size());
		 long modelId = getModelIdFormData(data); 
			
		 if(effectiveJson!=null) {
			 String modelNum = MemberReader.findModelNumberById(modelId);
			 for(Object entryJson : effectiveJson) {
				 Map<String, Object> effectivedateMap = new HashMap<String, Object>();
				 Object applytype = ((JSONObject)entryJson).get("applytype");
				 Object yearscope = ((JSONObject)entryJson).get("yearscope");
				 // Rows with neither apply type nor year scope are skipped as blank, while a row
				 // with only one of them is rejected.
				 if(ObjectUtils.isEmpty(applytype)&&ObjectUtils.isEmpty(yearscope))continue;
				 if(ObjectUtils.isEmpty(applytype)||ObjectUtils.isEmpty(yearscope)) {
					 throw new KDBizException(ResManager.loadKDString("分组名称，财年范围不能为空", "CheckUpChkImportPlugin_12", "fi-bcm-formplugin", new Object[0]));
				 }
				 effectivedateMap.put("applytype", applytype);
				 effectivedateMap.put("yearscope", yearscope);
				 
				 JSONObject yearJson = (JSONObject) ((JSONObject)entryJson).get("effectiveyear");
				 JSONObject periodJson = (JSONObject) ((JSONObject)entryJson).get("effectiveperiod");
				 IDNumberTreeNode year = null;
				 IDNumberTreeNode period = null;
				 // Year and period are optional each, but a number that is given must exist in the
				 // model, and at least one of the two is required.
				 if(yearJson != null) {
					 year = MemberReader.findFyMemberByNum(modelNum, yearJson.getString("number"));
					 if(year == IDNumberTreeNode.NotFoundTreeNode) {
						 throw new KDBizException(ResManager.loadResFormat("财年编码不存在","CheckUpChkImportPlugin_13", "fi-bcm-formplugin", new Object[0]));
					 }
					 effectivedateMap.put("effectiveyear", year);
				 }
				 if(periodJson != null) {
					 period = MemberReader.findPeriodMemberByNum(modelNum, periodJson.getString("number"));
					 if(period == IDNumberTreeNode.NotFoundTreeNode) {
						 throw new KDBizException(ResManager.loadResFormat("期间编码不存在", "CheckUpChkImportPlugin_14", "fi-bcm-formplugin", new Object[0]));
					 }
					 effectivedateMap.put("effectiveperiod", period);
				 }
				 if(ObjectUtils.isEmpty(year)&&ObjectUtils.isEmpty(period)) {
					 throw new KDBizException(ResManager.loadKDString("财年期间不能都为空", "CheckUpChkImportPlugin_15", "fi-bcm-formplugin", new Object[0]));
				 }
			      
			     effectivedate.add(effectivedateMap);				 
			 }
		 } 
		 data.put("effectivedate", effectivedate);
	 }
	 
	 /**
	  * Parses range text of the form "Key:bound[member],bound[member];Key:..." into member maps
	  * stored under vrangeDimList. Spaces are removed first. The keys ValidEntities and
	  * InvalidEntities both map to the entity dimension, with limittype "1" and "2" respectively,
	  * and every other key gets "1". For example "ValidEntities:idescendants[E1]" gives the entity
	  * dimension id, the id of member E1, the bound number for "idescendants" and limittype "1".
	  */
	 private void parseVRangeStr2MemList(String vrangetxt,long modelId,JSONObject data) {
		 if(  org.apache.commons.lang3.StringUtils.isEmpty(vrangetxt)) { return;}
		 vrangetxt = vrangetxt.replace(" ", "");
		 int index = vrangetxt.indexOf(58);
		 if (index == -1) { return;}
		 List<Map<String, Object>> rangeDimList  =new ArrayList<>(10);
		 Map< String,DynamicObject> dimNum2DimMap = MemberReader.getDimDyoByModelId(modelId);
		 String modelnum = MemberReader.findModelNumberById(modelId);
		 Map<String, String> dimShortNum2NumMap = MemberReader.getDimensionShortNumber2NumberMap(modelnum);
		 String[] dimArray = vrangetxt.split(";");
		 for (String dimstr : dimArray) {
			 int indexOf = dimstr.indexOf(":");
			 if (indexOf == -1) {throw new KDBizException(ResManager.loadKDString("’编码勾稽校验范围‘不符合规范，请检查！", 
						"CheckUpChkImportPlugin_43", "fi-bcm-formplugin", new Object[0]));}
			 String dimShortnumber = dimstr.substring(0,indexOf);
			 String limitType = "InvalidEntities".equals(dimShortnumber )?"2":"1";
			 if ("ValidEntities".equals(dimShortnumber )
					 ||"InvalidEntities".equals(dimShortnumber )) {
				 dimShortnumber = DimTypesEnum.ENTITY.getShortNumber();
			 }
			 if(!dimShortNum2NumMap.containsKey(dimShortnumber)) {
				 throw new KDBizException(String.format(ResManager.loadKDString("体系中不存在维度简码为%s的维度！", 
						 "CheckUpChkImportPlugin_40", "fi-bcm-formplugin", new Object[0]), dimShortnumber));
			 }
			  
			 // A segment's members are split on commas; the number sits between the brackets and
			 // the range keyword comes before "[".
			 String dimMemberStr = dimstr.substring(dimstr.indexOf(":")+1);
			 String[] memberArray = dimMemberStr.split(",");
			 for (String memberStr : memberArray) {
				 Map<String, Object> chkMemEntry = new HashMap<>(16);
				 DynamicObject dimension = dimNum2DimMap.get(dimShortNum2NumMap.get(dimShortnumber));
				 String memberNumber = memberStr.substring(memberStr.indexOf("[")+1,memberStr.indexOf("]"));
				 String membBoundType;
				 chkMemEntry.put("dimension", dimension.get("id"));
				 // A bracketed number containing a colon is a custom property value
				 // "property:value". Only the part after the colon is looked up in
				 // bcm_definedpropertyvalue within the model, and the stored name and number join
				 // property and value with a colon.
				 if (!memberNumber.contains(":")) { //不是自定义属性
					 IDNumberTreeNode member = MemberReader.findMemberByNumber(modelnum, dimension.getString("number"), memberNumber);
					 // MemberReader signals a missing member with id -1.
					 if (member.getId() == -1L) {
						 throw new KDBizException(String.format(ResManager.loadKDString("%1$s维度中不存在编码为%2$s的维度成员！",
								 "CheckUpChkImportPlugin_41", "fi-bcm-formplugin", new Object[0]),
									 dimension.get("number"), memberNumber));
					 }
					 membBoundType = ChkMemberTypeEnum.DIMENSION.getMemberType();
					 chkMemEntry.put("memberid", member.getId());
					 chkMemEntry.put("membname", member.getName());
					 chkMemEntry.put("membnumber", member.getNumber());
				 } else { //自定义属性
					 membBoundType = ChkMemberTypeEnum.PROPERTY.getMemberType();
					 memberNumber = memberNumber.substring(memberNumber.indexOf(":")+1); 
					 DynamicObject member = QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "id,propertyid,name,number", new QFilter[] { new QFilter("model","=",modelId), new QFilter("number","=",memberNumber)});
					 if (member == null) {
						 throw new KDBizException(String.format(ResManager.loadKDString("%1$s维度中不存在编码为%2$s的自定义属性成员！",
								 "CheckUpChkImportPlugin_46", "fi-bcm-formplugin", new Object[0]),
									 dimension.get("number"), memberNumber));
					}
					 DynamicObject custProp = QueryServiceHelper.queryOne("bcm_definedproperty", "id,name,number", new QFilter("id", "=", member.getLong("propertyid")).toArray());
					 chkMemEntry.put("memberid", member.getLong("id"));
					 chkMemEntry.put("propertyid", member.getLong("propertyid"));
					 chkMemEntry.put("membname", custProp.getString("name") + ":" + member.getString("name"));
					 chkMemEntry.put("membnumber", custProp.getString("number") +":" + member.getString("number"));
				 }
				 // The text before "[" is converted to the numeric bound by
				 // MemberRangeUtil.covertRangeNumber.
				 chkMemEntry.put("membbound", MemberRangeUtil.covertRangeNumber(memberStr.substring(0,memberStr.indexOf("["))));
				 chkMemEntry.put("limittype", limitType); 
        		chkMemEntry.put("membboundtype", membBoundType); 				 
				 rangeDimList.add(chkMemEntry);
			 }			 
		 }
		 data.put("vrangeDimList", rangeDimList);
	 }

		
	 /**
	  * Parses fixed-dimension text in the same "Key:bound[member],...;" form into a map from
	  * dimension id to a map from member id to its properties, stored under vfixDimMap. Unlike the
	  * range text, spaces are not removed here, and there is no ValidEntities or InvalidEntities
	  * mapping.
	  */
	 private void parseVDimStr2MemMap(String vfixdimtxt, long modelId,JSONObject data) {
		 if(vfixdimtxt ==null) return;
		 int indexOf = vfixdimtxt.indexOf(58);
		 if( indexOf == -1) {return;}
		 Map<Long,Map<Long, Map<String, Object>>> vfixDimMap = new HashMap<>(16);
		 Map<String, DynamicObject> dimNum2DimMap = MemberReader.getDimDyoByModelId(modelId);
		 String modelnum = MemberReader.findModelNumberById(modelId);
		 Map<String, String> dimShortNum2NumMap = MemberReader.getDimensionShortNumber2NumberMap(modelnum);
		 String[] dimArray = vfixdimtxt.split(";");
		 
		 for(String dimstr: dimArray) {
			 int index = dimstr.indexOf(":");
			 if (index == -1) {throw new KDBizException(ResManager.loadKDString("’编码公式适用维度‘不符合规范，请检查！", 
						"CheckUpChkImportPlugin_42", "fi-bcm-formplugin", new Object[0]));}
			 String dimShortnumber = dimstr.substring(0,index);
			 if(!dimShortNum2NumMap.containsKey(dimShortnumber)) {
				 throw new KDBizException(String.format(ResManager.loadKDString("体系中不存在维度简码为%s的维度！", 
						 "CheckUpChkImportPlugin_40", "fi-bcm-formplugin", new Object[0]), dimShortnumber));
			 }
			 String dimMemberStr = dimstr.substring(dimstr.indexOf(":")+1);
			 DynamicObject dimension = dimNum2DimMap.get(dimShortNum2NumMap.get(dimShortnumber));
			 String[] memberArray = dimMemberStr.split(",");
			 HashMap<Long,Map<String, Object>> map  =new HashMap<Long,Map<String, Object>>();
			 for (String memberStr : memberArray) {
				 Map<String, Object> chkMemEntry = new HashMap<>(16);
				 String memberNumber = memberStr.substring(memberStr.indexOf("[")+1,memberStr.indexOf("]"));
				 if (!memberNumber.contains(":")) {//不是自定义属性
					 IDNumberTreeNode member = MemberReader.findMemberByNumber(modelnum, dimension.getString("number"), memberNumber);
					 if (member.getId() == -1L) {
						 throw new KDBizException(String.format(ResManager.loadKDString("%1$s维度中不存在编码为%2$s的维度成员！",
								 "CheckUpChkImportPlugin_41", "fi-bcm-formplugin", new Object[0]),
									 dimension.get("number"), memberNumber));
					 } 
					 chkMemEntry.put("number", member.getNumber());
					 chkMemEntry.put("name", member.getName());
					 chkMemEntry.put("membbound", MemberRangeUtil.covertRangeNumber(memberStr.substring(0,memberStr.indexOf("["))));
					 chkMemEntry.put("membboundtype", ChkMemberTypeEnum.DIMENSION.getMemberType());
					 // Keyed by member id, so a member repeated in one segment keeps only its last
					 // entry.
					 map.put(member.getId(), chkMemEntry);
				 } else { //自定义属性
					 memberNumber = memberNumber.substring(memberNumber.indexOf(":")+1); 
					 DynamicObject member = QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "id,propertyid,name,number", 
							 new QFilter[] { new QFilter("model","=",modelId),new QFilter("number","=",memberNumber)});
					 if (member == null) {
						 throw new KDBizException(String.format(ResManager.loadKDString("%1$s维度中不存在编码为%2$s的自定义属性成员！",
								 													"CheckUpChkImportPlugin_46",
								"fi-bcm-formplugin", new Object[0]), dimension.get("number"), memberNumber));
					}
					 DynamicObject custProp = QueryServiceHelper.queryOne("bcm_definedproperty", "id,name,number", new QFilter("id", "=", member.getLong("propertyid")).toArray());
					 chkMemEntry.put("number", custProp.getString("number") +":" + member.getString("number"));
					 chkMemEntry.put("name", custProp.getString("name") + ":" + member.getString("name"));
					 chkMemEntry.put("membbound", MemberRangeUtil.covertRangeNumber(memberStr.substring(0,memberStr.indexOf("["))));
					 chkMemEntry.put("membboundtype", ChkMemberTypeEnum.PROPERTY.getMemberType());
					 chkMemEntry.put("propertyid", member.getLong("propertyid")); 
					 map.put(member.getLong("id"), chkMemEntry);
				 }
			 }
			 // A dimension repeated in a later segment replaces the earlier segment's members.
			 vfixDimMap.put( dimension.getLong("id"),map);
		 }
		 data.put("vfixDimMap", vfixDimMap);
	 }
	 
 

	/**
	 * Moves the scenario (type 0) or process (type 1) segment from fixdimtxt into rangetxt,
	 * finding it by the dimension's localized label. A segment ends just after the last ";" before
	 * the next colon. With "A:a; L:b; C:c; " the search after label L skips L's own colon, finds
	 * the colon of C, and ends the segment after "b;". If no later colon exists, the segment runs
	 * to the end of the text.
	 */
	private void changeTxt(Map<String, Object> data,int type) {
		String rangetxt = (String) data.get("rangetxt");
		String fixdimtxt = (String) data.get("fixdimtxt");
		String dimName = type==0?(ResManager.loadKDString("情景", "CheckUpChkImportPlugin_26", "fi-bcm-formplugin", new Object[0])):
																				ResManager.loadKDString("过程", "CheckUpChkImportPlugin_28", "fi-bcm-formplugin", new Object[0]);
		int rgBegin  = rangetxt.indexOf(dimName);
		int rgEnd = 0;
		int nextDimIndex = rangetxt.indexOf(":",rgBegin+dimName.length()+1)+1;
		if(rgBegin>0&&nextDimIndex>0) {
			String subTxt = rangetxt.substring(rgBegin, nextDimIndex);
			// The offset is the distance from the last ";" to the next colon inside the substring,
			// so subtracting it from nextDimIndex lands right after that ";".
			int offset = subTxt.lastIndexOf(":")-subTxt.lastIndexOf(";");
			rgEnd = nextDimIndex-offset;
		}else {
			rgEnd = rangetxt.length();
		}
		int fdBegin = fixdimtxt.indexOf(dimName);
		int fdEnd = 0;
		nextDimIndex = fixdimtxt.indexOf(":",fdBegin+dimName.length()+1)+1;
		if(nextDimIndex>0) {
			String subTxt = fixdimtxt.substring(fdBegin, nextDimIndex);
			int offset = subTxt.lastIndexOf(":")-subTxt.lastIndexOf(";");
			fdEnd = nextDimIndex-offset;
		}else {
			fdEnd = fixdimtxt.length();
		}
		// When the label is found past the start of rangetxt, that segment is replaced by the
		// fixed one; otherwise the fixed segment is appended.
		if(rgBegin>0) {// 勾稽范围中有该维度信息			
			rangetxt = rangetxt.replace(rangetxt.substring(rgBegin, rgEnd), fixdimtxt.substring(fdBegin, fdEnd));
		}else {
			rangetxt = rangetxt + fixdimtxt.substring(fdBegin, fdEnd);
		}
		// The moved segment is removed from the fixed text so it appears only once.
		fixdimtxt = fixdimtxt.replace(fixdimtxt.substring(fdBegin, fdEnd), "");
		data.put("rangetxt", rangetxt);
		data.put("fixdimtxt", fixdimtxt);
	}
	 
	private String cutTmp(String rightFormular) {
		  
		while (rightFormular.contains("\"@TMP.")) {
			rightFormular = cutStr(rightFormular,"\"@TMP.");
		}
		return rightFormular; 
	}
	
	private String cutStr(String r,String string) {
		if (r.contains(string)) {
			int i = r.indexOf(string);

			int j = i + 1;
			for (; j < r.length(); j++) {
				if (r.charAt(j) == '"') {
					j++;
					break;
				}
			}

			if (r.charAt(j) == ',') {
				j++;
			} else {
				i--;
			}

			r.substring(i + string.length(), j - 2);
			String tmp = r.substring(0,i) + r.substring(j,r.length());
			// Recursion removes any further references in the same text.
			if (tmp.contains(string)) {
				return cutStr(tmp,string);
			} else {
				return tmp;
			} 
		} else {
			return r;
		}
	}
 
	/**
	 * Replaces the template entry rows with one row per id. A null or empty list returns before
	 * clearing, so existing rows stay.
	 */
	private void setMultitemplateData(DynamicObject dyn, List<Long> multitemplates) {
		if(CollectionUtils.isEmpty(multitemplates))return;
		DynamicObjectCollection entry = dyn.getDynamicObjectCollection("multitemplate");
		 if (!entry.isEmpty()) {entry.clear(); }
		 multitemplates.forEach(multitemplate -> {
			 DynamicObject newEntryObj = entry.addNew();
			 newEntryObj.set("fbasedataid_id",multitemplate);
		 });
	}
	
	/**
	 * Same replace logic for the consolidation scheme entry. A null or empty list leaves existing
	 * rows as they are.
	 */
	private void setMulCslSchemeData(DynamicObject dyn,List<Long> mulCslSchemes) {
		if(CollectionUtils.isEmpty(mulCslSchemes))return;
		DynamicObjectCollection entry = dyn.getDynamicObjectCollection("mulcslscheme");
		if (!entry.isEmpty()) { entry.clear(); }
		
		mulCslSchemes.forEach(mulCslScheme -> {
			DynamicObject newEntryObj = entry.addNew();
			newEntryObj.set("fbasedataid_id",mulCslScheme);
		});
		
	}
	
	
	/**
	 * Builds the mfixdimtxt format "Dim-Name@{number-name@range-rangeName;...}; " for each fixed
	 * dimension, using the enum short number and name for the entity dimension. Bound 10, or a
	 * range with an empty number, omits the range suffix. For example a scenario member Act named
	 * Actual with bound 10 gives "Scenario-<dimension name>@{Act-Actual}; ".
	 */
	private String buildMtxt(Map<Long, Map<Long, Map<String, Object>>> dimMap) {
		if(dimMap == null) {return "";}
		StringBuilder rangeTxt = new StringBuilder();
		dimMap.forEach((dimensionId, dimPropertyMap) -> {
			String dimNum = MemberReader.getDimensionNumById(dimensionId);
			String dimName = MemberReader.getDimensionNameById(dimensionId);
			if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
				rangeTxt.append(DimTypesEnum.ENTITY.getShortNumber()).append("-").append(DimTypesEnum.ENTITY.getName()).append("@{");
			} else {
				rangeTxt.append(dimNum).append("-").append(dimName).append("@{");
			}
			dimPropertyMap.forEach((k, v) -> {
				String number = v.get("number").toString();
				String name = v.get("name").toString();
				int scope = Integer.parseInt(v.get("membbound").toString());
				RangeEnum rangeEnum = RangeEnum.getRangeByVal(scope);
				if (scope == RangeEnum.VALUE_10.getValue() || "".equals(rangeEnum.getNumber())) {
					rangeTxt.append(number).append("-").append(name);
				} else {
					rangeTxt.append(number).append("-").append(name).append("@").append(rangeEnum.getNumber()).append("-")
							.append(rangeEnum.getName());
				}
				rangeTxt.append(";");
			});
			// Drops the ";" after the last member and closes the braces for this dimension.
			if (rangeTxt.length() > 0) {
				rangeTxt.deleteCharAt(rangeTxt.length()-1).append("};").append(' ');
			}
		});
		return rangeTxt.toString();
	}
	
	/**
	 * Builds the readable range text from parsed range members: scenario first, then entity
	 * include ranges, entity exclude ranges and process. Members of any other dimension are not
	 * shown.
	 */
	private String buildRangeTxt(List<Map<String, Object>> rangMemList) {
		
		StringBuilder rangetxt = new StringBuilder();
		StringBuilder entityRangetxt = new StringBuilder();
		StringBuilder excludeEntityRangetxt = new StringBuilder();
		StringBuilder processRangetxt = new StringBuilder();
		
		// The group key is the dimension id followed by the one-character limit type. For example
		// dimension 987 with limittype "2" gives "9872", which is split back into 987 and 2 below.
		Map<String, List<Map<String, Object>>> dim2RangListMap = rangMemList.stream().collect(Collectors.groupingBy(m -> (m.get("dimension") + (String) m.get("limittype"))));
		dim2RangListMap.forEach((k,rangeMap)->{
			long dimensionId =Long.parseLong(k.substring(0, k.length()-1));
			int limitType =Integer.parseInt(k.substring( k.length()-1));
			String dimNum = MemberReader.getDimensionNumById(dimensionId);
			// Entity members with a limit type other than 1 (InvalidEntities) go to the exclude
			// part.
			if (DimTypesEnum.ENTITY.getNumber().equals(dimNum) && limitType != 1) {
				appendByDim(excludeEntityRangetxt,rangeMap,limitType,dimNum);
			}else if(DimTypesEnum.ENTITY.getNumber().equals(dimNum)){
				appendByDim(entityRangetxt,rangeMap,limitType,dimNum);
			}else if(DimTypesEnum.SCENARIO.getNumber().equals(dimNum)){
				appendByDim(rangetxt,rangeMap,limitType,dimNum);
			}else if (DimTypesEnum.PROCESS.getNumber().equals(dimNum)) {
				appendByDim(processRangetxt,rangeMap,limitType,dimNum);	
			}
		});
		return rangetxt.append(entityRangetxt).append(excludeEntityRangetxt).append(processRangetxt).toString() ;
	}
	
	 
	/**
	 * Appends "header:member1,member2; " for one dimension and limit type, where the header comes
	 * from CheckedSettingUtil and each member is its name followed by its range text.
	 */
	private void appendByDim(StringBuilder singleRangetxt, List<Map<String, Object>> rangeMap,int limitType,String dimNum) {
		singleRangetxt.append(CheckedSettingUtil.convertDim2ChkRange(dimNum, limitType)).append(":");
		List<String> membList = new ArrayList<>(rangeMap.size());
		rangeMap.forEach(r -> {
			String membstr = r.get("membname") + MemberRangeUtil.getMemberRangeStr((int) r.get("membbound"));
			membList.add(membstr);
		});
		singleRangetxt.append(String.join(",", membList)).append(";").append(" ");
	}
	
	/**
	 * Builds "DimName:member1,member2;" per fixed dimension, using the dimension's name; changeTxt
	 * later looks for scenario and process segments in this text by label.
	 */
	private String bulidFixDimTxt(Map<Long, Map<Long, Map<String, Object>>> dimMap) {
		StringBuilder fixdimTxt = new StringBuilder();
		if(dimMap == null)return "";
		dimMap.forEach((dimensionId,membMap)->{
			String dimName = MemberReader.getDimensionNameById(dimensionId);
			fixdimTxt.append(dimName).append(":");
			List<String> membList = new ArrayList<>(membMap.size());
			membMap.forEach((k,v)->{
				String membstr = v.get("name") + MemberRangeUtil.getMemberRangeStr((int) v.get("membbound"));
				membList.add(membstr);
			}); 
			fixdimTxt.append(String.join(",",membList)).append(";");
		});
		return fixdimTxt.toString();
	}
 
	/**
	 * The number "Entity" skips the view check. Any other number with an empty view returns
	 * NotFoundTreeNode. When the main node's cslscheme differs from the requested view, a shared
	 * node with the matching view is searched, and NotFoundTreeNode is returned if none matches.
	 */
	private IDNumberTreeNode getOrgByNumberAndCslscheme(String number, String cslschemeNumber,long modelId) {
		if(StringUtils.isEmpty(cslschemeNumber) && !"Entity".equals(number)) {
			return IDNumberTreeNode.NotFoundTreeNode;
		}
		IDNumberTreeNode org = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(modelId), number);
		if (IDNumberTreeNode.NotFoundTreeNode != org && !"Entity".equals(number)
				&& !cslschemeNumber.equals(org.getProperty("cslscheme").toString())) {
			return org.getShareNodes().stream()
					.filter(o -> cslschemeNumber.equals(o.getProperty("cslscheme").toString())).findAny()
					.orElse(IDNumberTreeNode.NotFoundTreeNode);
		}
		return org;		
	}
	
	/**
	 * Picks one template id per number: versions are sorted ascending, and version 1 is taken if
	 * present, otherwise the highest version. For example versions [1,2,3] give the id of version
	 * 1, and [2,3] give the id of version 3.
	 */
	private Map<String, Long> templateNumber2FirstVersionId(List<DynamicObject> dys){
		Map<String, Long> templateNumber2FirstVersionId = new HashMap<String, Long>();
		Map<String, List<DynamicObject>> map = dys.stream()
				.collect(Collectors.groupingBy(dy -> dy.getString("number")));
		map.forEach((number,list)->{
			list.sort(Comparator.comparingInt(dy -> dy.getInt("versionnumber")));
		});
		map.forEach((number,list)->{
			if(1 == list.get(0).getInt("versionnumber")) {
				templateNumber2FirstVersionId.put(number, list.get(0).getLong("id"));
			}else {
				templateNumber2FirstVersionId.put(number, list.get(list.size()-1).getLong("id"));
			}
		});
		return templateNumber2FirstVersionId;
	}
	
	/**
	 * A check setting is unique by model and number, and getDbOld uses these filters.
	 */
	private QFilter[] getUniqueFilters(ImportBillData rowdata) {
		JSONObject data= rowdata.getData();
        QFilter modelFilter = new QFilter("model", "=", getModelIdFormData(data));
        QFilter qf = new QFilter("number", "=", data.getString("number"));
        return new QFilter[] { modelFilter, qf };
	}
	
	/////////////////////////////////////////////Query &Thread cache////////////////////////
	private DynamicObjectCollection getDimensions(Long modelId) {
		return ThreadCache.get("chk_importbcm_dimension" + modelId,
				() -> QueryServiceHelper.query("bcm_dimension", "number,shortnumber", new QFilter[]{new QFilter("model", "=", modelId)})
		);
	}

	/**
	 * Filters the model's cached templates to the requested numbers, excluding the MSN and OTHERWP
	 * template types, so such templates are reported by checkMulTemplate as not existing.
	 */
	private List<DynamicObject> getTemplates(Set<String> templateNumbers, Long modelId) {
		DynamicObjectCollection templates = getTemplates(modelId);
		return templates.stream()
				.filter(dy -> {
					boolean isAllowedType = !String.valueOf(TemplateTypeEnum.MSN.getType()).equals(dy.getString("templatetype")) && !String.valueOf((TemplateTypeEnum.OTHERWP.getType())).equals(dy.getString("templatetype"));
					return templateNumbers.contains(dy.getString("number")) && isAllowedType ;
				})
				.collect(Collectors.toList());
	}

	/**
	 * All templates of a model are queried once per thread and shared by the validation and build
	 * steps.
	 */
	private DynamicObjectCollection getTemplates(Long modelId) {
		return ThreadCache.get("chk_importbcm_templateentity" + modelId,
				() -> QueryServiceHelper.query("bcm_templateentity", "templatetype,number,name,id,versionnumber", new QFilter[]{new QFilter("model", "=", modelId)})
		);
	}

	/**
	 * All consolidation schemes of a model, queried once per thread.
	 */
	private DynamicObjectCollection getCslSchemes(Long modelId) {
		return ThreadCache.get("chk_importbcm_cslscheme" + modelId,
				() -> QueryServiceHelper.query("bcm_cslscheme", "number,name,id", new QFilter[]{new QFilter("model", "=", modelId)})
		);
	}

	/**
	 * Keeps the cached schemes whose number is in the requested set.
	 */
	private List<DynamicObject> getCslSchemes(Set<String> cslSchemeNumbers, Long modelId) {
		DynamicObjectCollection cslSchemes = getCslSchemes(modelId);
		return cslSchemes.stream()
				.filter(dy -> cslSchemeNumbers.contains(dy.getString("number")))
				.collect(Collectors.toList());
	}

	/**
	 * The display setting is cached per model; the key suffix keeps it apart from
	 * getDimNumberList, which reads the same setting.
	 */
	private DynamicObject getDimSetting(Long modelId) {
		return ThreadCache.get("chk_importbcm_chkdisplaysetting" + modelId+"getDimSetting", () ->
				ChkCheckServiceHelper.getDimSetting(new QFilter("model", "=", modelId))
		);
	}

	/**
	 * Collects the dimension number list through ChkCheckServiceHelper.getDimSetting and caches it
	 * per model under its own key.
	 */
	private List<String> getDimNumberList(Long modelId) {
		return ThreadCache.get("chk_importbcm_chkdisplaysetting" + modelId+"getDimNumberList", () -> {
			List<String> dimNumberList = new ArrayList<>();
			ChkCheckServiceHelper.getDimSetting(new QFilter("model", "=", modelId), dimNumberList);
			return dimNumberList;
		});
	}
	
	/**
	 * Returns the cached id for the row's model show number, or looks it up, swallowing errors.
	 * The result may be null, so callers that assign it to a long depend on checkModelExist having
	 * already passed.
	 */
	private Long  getModelIdFormData(JSONObject data) {
		Long modelId = modelSNum2Id.get(data.getJSONObject("model").getString("shownumber"));
		if(modelId == null) {
			try {
				modelId = MemberReader.findModelIdByNum( MemberReader.findModelNumberByShowNum(data.getJSONObject("model").getString("shownumber")));
			}catch(Exception e) {
			}
		}
		return modelId;
	}

}
