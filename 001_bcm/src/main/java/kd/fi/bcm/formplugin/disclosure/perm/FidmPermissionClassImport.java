/*
 * Imports permission-class records for one disclosure model: each row is validated, then built
 * into a new entity or an update of an existing one. beforeSave loads the model from the
 * BcmModelId option and fills permClassMap with existing classes keyed by number, taken from both
 * this model and its original model. getDbOld and the NEW-mode check read that map, and validation
 * and insertion read model, so all of them depend on initData having run. repeatKeys persists
 * across rows so that a number repeated inside the file is caught.
 */
package kd.fi.bcm.formplugin.disclosure.perm;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;

/**
 * @description: 权限分类导入顺序，1.fidm  2.far
 */
public class FidmPermissionClassImport extends AbsCommonImport {

	/**
	 * Holds existing classes by number; the original model's entries are put in second, so they
	 * replace a model-level entry that has the same number.
	 */
	private Map<String, DynamicObject> permClassMap = Maps.newHashMap();
	private DynamicObject model;

	/**
	 * Holds the numbers already accepted during this import; a row adds its number only after it
	 * passes every earlier check.
	 */
	private final Set<String> repeatKeys = Sets.newHashSetWithExpectedSize(16);

	@Override
	protected Optional<String> validateBillData(ImportBillData bill) {
		String showNumber = ImportHelper.getImportBillProp(bill, "fidmmodel.number").toString();
		// The row's model number must equal the loaded model's number, so a row naming another
		// model is rejected.
		if (!Objects.equals(model.getString("number"), showNumber)) {
			return Optional
					.of(ResManager.loadKDString("不能导入其他体系！","PermissionClassImport_1","fi-bcm-formplugin",new Object[0]));
		}
		String number = ImportHelper.getImportBillProp(bill, "number").toString();

		// A 21-character number fails this check, while a 20-character one passes.
		if (number.length() > 20) {
			return Optional
					.of(ResManager.loadKDString("字段“编码 ”输入长度超出限定范围[0,20]。","PermissionClassImport_2","fi-bcm-formplugin",new Object[0]));
		}
		Object objRemark = ImportHelper.getImportBillProp(bill, "remark");
		// A blank remark skips the check; otherwise only the current-language value of the
		// multilingual map is measured, so a long value in another language is not checked here.
		if (Objects.nonNull(objRemark) && StringUtils.isNotEmpty(objRemark.toString())) {
			String remark = LocaleString.fromMap((Map<String, String>) objRemark).getLocaleValue();
			if (remark != null && remark.length() > 100) {
				return Optional.of(ResManager.loadKDString("字段“备注”输入长度超出限定范围[0,100]。","PermissionClassImport_3","fi-bcm-formplugin",new Object[0]));
			}
		}
		//导入的方式
		ImportOperateType importType = ImportHelper.getImportType(ctx);
		// Only in NEW mode does an existing number, in either this model or its original model,
		// fail the row.
		if (Objects.equals(importType, ImportOperateType.NEW)) {
			Optional<DynamicObject> dbOld = getDbOld(bill);
			if (dbOld.isPresent()) {
				return Optional.of(ResManager.loadKDString("本条数据已存在，无法新增。","PermissionClassImport_4","fi-bcm-formplugin",new Object[0]));
			}
		}
		// Set.add returns false on a second occurrence, so the first row with a number is kept and
		// later rows with that number fail.
		if (!repeatKeys.add(number)){
			return Optional.of(ResManager.loadKDString("当前记录在文件中重复。","PermissionClassImport_5","fi-bcm-formplugin",new Object[0]));
		}
		return Optional.empty();
	}

	private void initData()	{

		// The model is loaded once and then reused, but both class queries still use the option id
		// on every call.
		Long modelId = LongUtil.toLong(ctx.getOption().get("BcmModelId"));
		if (Objects.isNull(model)) {
			model = BusinessDataServiceHelper.loadSingleFromCache(modelId,"fidm_model");
		}
		//对应的原模型id
		Long oriModelId = model.getLong("model.id");

		DynamicObject[] fidmPermClass = PermClassEntityHelper.getPermissionClassByLoad(modelId,"fidmmodel.id");
		DynamicObject[] permClass = PermClassEntityHelper.getPermissionClassByLoad(oriModelId,"model.id");

		// Within each query, duplicate numbers keep the first record; between the two queries the
		// original model's record wins because its putAll runs last. For example, number A1
		// present in both leaves the original-model record in the map.
		permClassMap.putAll(Arrays.stream(fidmPermClass)
				.collect(Collectors.toMap(t -> t.getString("number"), Function.identity(), (k1,k2)->k1)));

		permClassMap.putAll(Arrays.stream(permClass)
				.collect(Collectors.toMap(t -> t.getString("number"), Function.identity(), (k1,k2)->k1)));
	}

	@Override
	protected DynamicObject[] buildUpdateDynamicObject(List<ImportBillData> billDataList) {
		Date now = new Date();
		DynamicObject[] dys = new DynamicObject[billDataList.size()];
		for (int i = 0; i < billDataList.size(); i++) {
			JSONObject data = billDataList.get(i).getData();
			// The existing entity attached to the row is updated in place; only remark, modifier
			// and modify time change, and a missing remark becomes an empty string.
			DynamicObject old =(DynamicObject) data.get("existingRecordDy");
			//更新备注 更新修改日期和修改人
			//备注为多语，取当前语言的值
			Object remarkObj = data.get("remark");
			old.set("remark",Objects.nonNull(remarkObj) ?LocaleString.fromMap((Map<String, String>) remarkObj).getLocaleValue():"");
			old.set("modifier", RequestContext.get().getCurrUserId());
			old.set("modifytime",now);
			dys[i] = old;
		}
		return dys;
	}

	@Override
	protected DynamicObject[] buildInsertDynamicObject(List<ImportBillData> billDataList) {
		DynamicObject[] dys = new DynamicObject[billDataList.size()];
		Date now = new Date();
		for (int i = 0; i < billDataList.size(); i++) {
			// Each new class takes its id and number from the row and is bound to the loaded model
			// and the current app.
			DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
			dynamicObject.set("id", billDataList.get(i).getData().getLong("id"));
			dynamicObject.set("number", billDataList.get(i).getData().getString("number"));
			dynamicObject.set("fidmmodel", model);
			dynamicObject.set("app",ctx.getAppId());
			dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
			dynamicObject.set("modifytime",now);
			//备注为多语，取当前语言的值
			Object remark = billDataList.get(i).getData().get("remark");
			dynamicObject.set("remark",Objects.nonNull(remark) ? LocaleString.fromMap((Map<String, String>) remark).getLocaleValue():"");
			//将数据加入集合
			dys[i] = dynamicObject;
		}
		return dys;
	}

	@Override
	protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
		super.beforeSave(billdatas, logger);
		// Runs after the base preparation and fills model and the lookup map before any rows are
		// built.
		initData();
	}

	@Override
	protected Optional<DynamicObject> getDbOld(ImportBillData rowData) {

		String number = ImportHelper.getImportBillProp(rowData, "number").toString();
		// The lookup is by number only and reads the preloaded map, with no database query per
		// row.
		DynamicObject old = permClassMap.get(number);
		return Optional.ofNullable(old);
	}


}
