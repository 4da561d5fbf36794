/*
 * Drives a currency-conversion dialog for one entity. It reads the model, scenario, year, period
 * and entity ids from the form's custom parameters. It then prefills the source currency with the
 * entity's own currency and the target with its parent currency, and locks the source when the
 * entity's rate setting reports auto-conversion. Changing the conversion scope swaps the source
 * between the currency member numbered EC and the entity's currency. On OK it runs three checks in
 * order and returns a ReportConvertParam to the parent view; any KDBizException from them is shown
 * as a tip and keeps the dialog open.
 */
package kd.fi.bcm.formplugin.convertscheme;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.convert.ReportConvertParam;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

public class ReportConvertPlugin extends AbstractBaseFormPlugin implements SingleMemberF7Util.ISingleMemberF7Handle {

	/**
	 * Used both as the form custom-parameter name for the model id and as the page-cache key under
	 * which afterCreateNewData stores it.
	 */
	private static final String model_id = "KEY_MODEL_ID";
	/**
	 * These four keys name both the form custom parameters and the entries of the map built by
	 * getQueryParam.
	 */
	private static final String scene_id = "bcm_scenemembertree";
	private static final String year_id = "bcm_fymembertree";
	private static final String period_id = "bcm_periodmembertree";
	private static final String org_id = "bcm_entitymembertree";
	/**
	 * Field keys of the two currency F7 fields, registered together with the currency dimension in
	 * initialize.
	 */
	private static final List<String> keys = Lists.newArrayList("sourcecurrency", "targetcurrency");
	/**
	 * Page-cache key for the entity's own currency number, written in setModelValue and read in
	 * checkCurrencyValueNotEmpty.
	 */
	private static final String CUR_EC = "cur_ec";

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Each call builds a fresh map from the custom parameters, so the ids here always match
		// what the caller passed in.
		Map<String, Long> param = getQueryParam();
		boolean isAutoConvert = (boolean) ExchangeQueryService
				.queryOrgRate(param.get(model_id), param.get(org_id), param.get(scene_id), param.get(year_id),
						param.get(period_id))
				.get("isautoconvert");
		this.setModelValue(isAutoConvert, param);

	}

	@Override
	public void initialize() {
		super.initialize();
		this.addClickListeners("btn_ok");
		long modelId = (long) getQueryParam().get(model_id);
		// The currency dimension id is kept in the page cache, so the bcm_dimension lookup runs
		// only when no id is cached yet.
		String currencyDimId = this.getPageCache().get("currencyDimId");
		if (currencyDimId == null) {
			QFilter filter1 = new QFilter("model", "=", modelId);
			QFilter filter2 = new QFilter("number", "=", DimTypesEnum.CURRENCY.getNumber());// 取币别维度
			DynamicObject dimObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_dimension",
					"id,number,name,dseq,membermodel", // 查询字段
					new QFilter[] { filter1, filter2 });
			currencyDimId = dimObj.getString("id");
			this.getPageCache().put("currencyDimId", currencyDimId);
		}
		// 直接缓存了
		SingleMemberF7Util.cacheSingleMemberF7ByModelId(getView(), this.getModel(), modelId,
				Long.parseLong(currencyDimId), keys, this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		long modelId = (long) getQueryParam().get(model_id);
		// Stored as a string because the page cache holds string values.
		this.getPageCache().put(model_id, String.valueOf(modelId));
		SingleMemberF7Util.cacheModelPrem(this.getPageCache(), modelId, this.getApplicationType());
		// An optional "tip" parameter from the caller is shown for 5000 ms when the form opens.
		if (this.getFormCustomParam("tip") != null) {
			this.getView().showTipNotification((String) this.getFormCustomParam("tip"), 5000);
		}
		showOrgScope();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		// Only the first entry of the change set is read.
		ChangeData newValue = e.getChangeSet()[0];
		switch (key) {
		case "sourcecurrency":
		case "targetcurrency":
			DynamicObject obj = (DynamicObject) newValue.getNewValue();
			propertyChangedDimUse(key, obj);
			break;
		case "cvtscope":
			String scope = (String) newValue.getNewValue();
			// For any scope other than single-entity, the source is forced to the EC member and
			// disabled. If the model has no EC member, the field keeps its value and enabled
			// state.
			if (!ConvertServiceHelper.isSingleOrgConvert(scope)) {
				IDNumberTreeNode ecCurNode = MemberReader.findCurrencyMemberByNum(
						MemberReader.findModelNumberById(this.getModelId()), "EC");
				if (ecCurNode != IDNumberTreeNode.NotFoundTreeNode) {
					setValueOnModel("sourcecurrency", ecCurNode.getId());
					this.getView().setEnable(Boolean.FALSE, "sourcecurrency");
				}
			} else {
				// For single-entity scope, the source goes back to the entity's own currency
				// member. It is then re-enabled only when the rate setting is not auto-conversion,
				// which matches the state set in setModelValue.
				IDNumberTreeNode currentOrgNode = getCurrentOrgNode();
				if (currentOrgNode != IDNumberTreeNode.NotFoundTreeNode) {
					IDNumberTreeNode ecNode = MemberReader.findCurrencyMemberByNum(
							MemberReader.findModelNumberById(this.getModelId()), currentOrgNode.getCurrency());
					if (ecNode != IDNumberTreeNode.NotFoundTreeNode) {
						setValueOnModel("sourcecurrency", ecNode.getId());
					}
				}
				Map<String, Long> param = getQueryParam();
				boolean isAutoConvert = (boolean) ExchangeQueryService
						.queryOrgRate(param.get(model_id), param.get(org_id), param.get(scene_id), param.get(year_id),
								param.get(period_id))
						.get("isautoconvert");
				this.getView().setEnable(!isAutoConvert, "sourcecurrency");

			}

			break;
		default:
			break;
		}

	}

	private void setModelValue(boolean isautoconvert, Map<String, Long> param) {
		this.setValueOnModel("isautoconvert", isautoconvert);
		// Sets the convertpath field to the fixed value 2.
		this.setValueOnModel("convertpath", 2);
		Long orgId = param.get(org_id);
		Long yearId = param.get(year_id);
		Long periodId = param.get(period_id);
		// The entity currency becomes the source, and its number is cached so that
		// checkCurrencyValueNotEmpty can reject it as a target.
		DynamicObject ecobj = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId, yearId, periodId);
		if (Objects.nonNull(ecobj)) {
			setValueOnModel("sourcecurrency", ecobj.getLong("id"));
			getPageCache().put(CUR_EC, ecobj.getString("number"));
		}

		// The parent currency becomes the default target. If either lookup gives null, that field
		// is left unchanged.
		DynamicObject pcobj = OrgCurrencyServiceHelper.getParentCurrencyDynByIdThrow(orgId, yearId, periodId);
		if (Objects.nonNull(pcobj)) {
			setValueOnModel("targetcurrency", pcobj.getLong("id"));
		}
		// 是自动折算则将币别设为灰显
		if (isautoconvert) {
			this.getView().setEnable(false, "sourcecurrency");
			this.getView().setEnable(true, "targetcurrency");
		} else {
			this.getView().setEnable(true, "sourcecurrency", "targetcurrency");
		}
	}

	/**
	 * Builds a two-item path, source first and then target. It assumes both fields are filled,
	 * which click guarantees by running checkCurrencyValueNotEmpty first.
	 */
	private ReportConvertParam getCurrentConvertPath() {
		List<Pair<Long, String>> path = new ArrayList<>(2);
		path.add(getCurrencyIdAndNumberByKey("sourcecurrency"));
		path.add(getCurrencyIdAndNumberByKey("targetcurrency"));
		String cvtScope = (String) this.getModel().getValue("cvtscope");
		ReportConvertParam param = new ReportConvertParam(path, cvtScope);
		return param;
	}

	private void checkCurrencyValueNotEmpty() {
		DynamicObject source = (DynamicObject) this.getModel().getValue("sourcecurrency");
		DynamicObject target = (DynamicObject) this.getModel().getValue("targetcurrency");
		if (source == null || target == null) {
			throw new KDBizException(ResManager.loadKDString("存在未设置的币别。", "ReportConvertPlugin_0", "fi-bcm-formplugin", new Object[0]));
		}
		String sourceCurNumber = source.getString("number");
		String targetCurNumber = target.getString("number");
		String cvtScope = (String) this.getModel().getValue("cvtscope");
		boolean isSingleOrgCvt = ConvertServiceHelper.isSingleOrgConvert(cvtScope);
		// The source must be a leaf member and not PC, DC or OC. EC is refused only for
		// single-entity scope, because other scopes set EC as the source themselves.
		if (!source.getBoolean("isleaf") || (isSingleOrgCvt && "EC".equals(sourceCurNumber)) || "PC".equals(sourceCurNumber) || "DC".equals(sourceCurNumber) || "OC".equals(sourceCurNumber)) {
			throw new KDBizException(ResManager.loadKDString("折算前币别，请选择具体币别", "ReportConvertPlugin_6", "fi-bcm-formplugin", new Object[0]));
		} else if (!target.getBoolean("isleaf") || "EC".equals(targetCurNumber) || "PC".equals(targetCurNumber) || "DC".equals(targetCurNumber) || "OC".equals(targetCurNumber)) {
			throw new KDBizException(ResManager.loadKDString("折算后币别，请选择具体币别", "ReportConvertPlugin_7", "fi-bcm-formplugin", new Object[0]));
		}
		// With single-entity scope, the target may not equal the entity's own currency number
		// cached in setModelValue. If nothing was cached, this comparison is against null and
		// never matches.
		if(isSingleOrgCvt && Objects.equals(targetCurNumber, getPageCache().get(CUR_EC))) {
			throw new KDBizException(ResManager.loadKDString("折算后币别不允许为当前组织本位币。", "ReportConvertPlugin_5", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * Compares ids: for example source id 100 and target id 100 throw, while 100 and 200 pass.
	 */
	private void checkCurrencyIsNotSame() {
		Long sourcecurrency = getCurrencyIdFromModel("sourcecurrency");
		Long targetcurrency = getCurrencyIdFromModel("targetcurrency");
		if (sourcecurrency.equals(targetcurrency)) {
			throw new KDBizException(ResManager.loadKDString("折算前后币别相同，不执行折算，如需折算，请检查并修改折算币别。", "ReportConvertPlugin_2", "fi-bcm-formplugin", new Object[0]));
		}
	}

	private Long getCurrencyIdFromModel(String f7Key) {
		Object o = this.getModel().getValue(f7Key);
		// Returns 0 for an empty field instead of null, so the equality check above never gets a
		// null receiver.
		return o != null ? (((DynamicObject) o).getLong("id")) : 0L;
	}

	private Pair<Long, String> getCurrencyIdAndNumberByKey(String key) {
		DynamicObject curr = (DynamicObject) this.getModel().getValue(key);
		return Pair.onePair(curr.getLong("id"), curr.getString("number"));
	}

	private Map<String, Long> getQueryParam() {
		Map<String, Long> map = new HashMap<>();
		map.put(model_id, (Long) this.getFormCustomParam(model_id));
		map.put(scene_id, (Long) this.getFormCustomParam(scene_id));
		map.put(year_id, (Long) this.getFormCustomParam(year_id));
		map.put(period_id, (Long) this.getFormCustomParam(period_id));
		map.put(org_id, (Long) this.getFormCustomParam(org_id));
		return map;
	}

	/**
	 * Looks up the entity member by model id and entity id from the custom parameters. The result
	 * may be NotFoundTreeNode, which callers check for where they need to.
	 */
	private IDNumberTreeNode getCurrentOrgNode() {
		long modelId = (long) this.getQueryParam().get(model_id);
		long orgId = (long) this.getQueryParam().get(org_id);
		IDNumberTreeNode currentOrgNode = MemberReader.findEntityMemberById(Long.valueOf(modelId),
				Long.valueOf(orgId));
		return currentOrgNode;
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String itemkey = control.getKey();
		// The order matters: the empty check runs first so that the later checks and
		// getCurrentConvertPath can dereference both currency objects. The parent view receives
		// data only after all checks pass.
		if ("btn_ok".equals(itemkey)) {
			try {
				checkCurrencyValueNotEmpty();
				checkCurrencyIsNotSame(); // 检查是否前后折算币别相同
				checkPCMergeStatus(); // 检查父币流程状态
				this.getView().returnDataToParent(getCurrentConvertPath());
				this.getView().close();
			} catch (KDBizException e) {
				this.getView().showTipNotification(e.getMessage());
			}
		}
	}

	/**
	 * Adds no filtering before the currency F7 opens.
	 */
	@Override
	public void beforeSingleMemberF7Select(BeforeF7SelectEvent event) {

	}

	/**
	 * Reads the merge status for the target currency. A null status means no status exists, and
	 * the conversion is allowed.
	 */
	private void checkPCMergeStatus() {
		long modelId = (long) this.getQueryParam().get(model_id);
		long orgId = (long) this.getQueryParam().get(org_id);
		long sceneId = (long) this.getQueryParam().get(scene_id);
		long yearId = (long) this.getQueryParam().get(year_id);
		long periodId = (long) this.getQueryParam().get(period_id);
		DynamicObject targetCurrencyDy = (DynamicObject) this.getModel().getValue("targetcurrency");
		String targetCurrencyNumber = targetCurrencyDy.getString("number");
		McStatus status = McStatus.getMcStatusByCurrencyNumber(modelId, orgId, sceneId, yearId, periodId,
				targetCurrencyNumber);
		// 智能合并的折算币流程状态为已提交时，不允许执行数据折算操作
        if (status != null && status.getPcFlow().isSubmit()) {
            throw new KDBizException(ResManager.loadKDString("当前折算币在智能合并的折算币流程状态为已提交，不允许折算。", "ReportConvertPlugin_3", "fi-bcm-formplugin", new Object[0]));
        }
	}

	private void showOrgScope() {
		// 判断是否组织，是否上一个界面是数据报表，决定是否显示组织范围字段
		IDNumberTreeNode currentOrgNode = getCurrentOrgNode();
		// The two scope panels appear only when the dialog was opened from bcm_report_list and the
		// entity is not a leaf, that is, when it has children that a wider scope could cover.
		getView().setVisible((isFromReportList() && !currentOrgNode.isLeaf()), "flexpanelap5", "flexpanelap6");
	}

	private boolean isFromReportList() {
		// Compares the parent view's entity id against the report list form.
		String parentViewId = this.getView().getParentView().getEntityId();
		return "bcm_report_list".equals(parentViewId);
	}

}
