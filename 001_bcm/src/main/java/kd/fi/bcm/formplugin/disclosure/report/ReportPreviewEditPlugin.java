/*
 * Form plugin for a dialog where the user picks one member per dimension before a disclosure
 * document is generated. afterCreateNewData works out which dimensions to offer, builds their F7
 * fields on a dynamic panel, and stores the dimension maps and model data in the page cache as
 * JSON. onGetControl, beforeF7Select and click all read that data back, so they depend on this
 * setup having run. Default members come from the caller or from the template's latest report. On
 * btnpreview, the chosen members drive one of four generators picked by previewFormType, and the
 * resulting URL is returned to the parent before the view closes.
 */
package kd.fi.bcm.formplugin.disclosure.report;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.disclosure.DMDataReader;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.disclosure.Enums.PreviewFormType;
import kd.fi.bcm.formplugin.disclosure.chapter.DesignChapterHelper;
import kd.fi.bcm.formplugin.disclosure.module.ModuleServiceHelper;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

public class ReportPreviewEditPlugin extends AbstractBaseDMFormPlugin implements DynamicPage {
	
	private WatchLogger log = BcmLogFactory.getWatchLogInstance(true, this.getClass());

	/**
	 * Keys of custom parameters passed by the opener (MODEL, TEMPLATE and the three filter
	 * entries) and of page-cache entries (MODELTYPE, DIMF7MAP, TEMPLATEDIMMAP); FLEXPANELAP names
	 * the panel that receives the dimension fields.
	 */
	private static final String MODEL = "modelId";
	private static final String TEMPLATE = "templateId";
	private static final String FILTERDIMIDLIST = "filterDimIdList";
	private static final String FILTERMEMBERS = "filterMembers";
	private static final String FILTERREADDIMNUMBERS = "filterReadDimNumbers";
	private static final String MODELTYPE = "modeltype";
	private static final String DIMF7MAP = "dimf7map";
	private static final String TEMPLATEDIMMAP = "templatedimmap";
	private static final String FLEXPANELAP = "flexpanelap";

	@Override
	public void registerListener(EventObject e) {
		addClickListeners("btnpreview");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Both parameters are cast straight to Long, so the opener must pass Long values; a
		// missing or non-positive templateId turns off the template-based fallbacks below.
		Long templateId = (Long) this.getView().getFormShowParameter().getCustomParam(TEMPLATE);
		Long dmModelId = (Long) this.getView().getFormShowParameter().getCustomParam(MODEL);
		
		DynamicObject dmmodel = DMDataReader.getModel(dmModelId);
		String modelType = dmmodel.getString(MODELTYPE);
		Long sourceModelId = dmmodel.getLong("model.id");
		// KEY_MODEL_ID caches the source model behind this disclosure model, which the F7 fields
		// query, while click generates with the disclosure model id taken from the parameters.
		this.getPageCache().put("KEY_MODEL_ID", (sourceModelId.toString()));
		this.getPageCache().put(MODELTYPE, modelType);
		Map<String, Long> dimF7Map = new HashMap<>(10);
		
		List<String> filterDimIdList = new ArrayList<>(10);
		if (this.getView().getFormShowParameter().getCustomParam(FILTERDIMIDLIST) != null) {
			filterDimIdList = (List<String>) this.getView().getFormShowParameter().getCustomParam(FILTERDIMIDLIST);
		}
		if (filterDimIdList == null) {
			filterDimIdList = new ArrayList<>(10);
		}
		// When the caller gives no dimensions, the template's dimensions are used: each key is
		// split on '/' and its first part is taken as the dimension id.
		if (filterDimIdList.size() == 0 && templateId != null && templateId > 0L) {
			Map<String, Set<Long>> dimMap = DmSingleF7ServiceHelper.getTemplateDimKey(templateId, sourceModelId,
					modelType);
			for (Map.Entry<String, Set<Long>> entry : dimMap.entrySet()) {
				String[] splitDimKey = entry.getKey().split("/");
				if (splitDimKey.length > 0) {
					filterDimIdList.add(splitDimKey[0]);
				}
			}
		}
		List<Map<String, Object>> dimList = DmSingleF7ServiceHelper.getDimList(dmModelId);
		// Only ids that match a dimension of the model get an entry, keyed by the lower-cased
		// dimension number, which is the field key that onGetControl and click look up; unknown
		// ids are dropped silently.
		for (String dimId : filterDimIdList) {
			Map<String, Object> dim = dimList.stream().filter(x -> x.get("id").toString().equals(dimId)).findAny()
					.orElse(null);
			if (dim != null) {
				dimF7Map.put(dim.get("number").toString().toLowerCase(), LongUtil.toLong(dim.get("id")));
			}
		}

		Map<String, Set<Long>> templateDimMap = DmSingleF7ServiceHelper.getDimDataMap(dmModelId, filterDimIdList);
		// These JSON strings are the only state shared with later events, which each read the maps
		// back from the page cache.
		this.getPageCache().put(TEMPLATEDIMMAP, SerializationUtils.toJsonString(templateDimMap));
		this.getPageCache().put(DIMF7MAP, SerializationUtils.toJsonString(dimF7Map));

		DmSingleF7ServiceHelper.createDimensionPage(this, this, FLEXPANELAP, templateDimMap);
		Map<String, String> filterMembers = (Map<String, String>) this.getView().getFormShowParameter()
				.getCustomParam(FILTERMEMBERS);
		// Members supplied by the caller take precedence; the template's most recent report is
		// used for defaults only when none are given.
		if ((filterMembers == null || filterMembers.size() == 0) && templateId != null && templateId > 0L) {
			filterMembers = getRecentMembers(modelType, templateId);
		}
		setDefaultDimValue(filterMembers);
		setReadOnlyDim();

	}

	/**
	 * Sets only keys that exist as properties on the model, so members for dimensions not placed
	 * on the page are skipped.
	 */
	private void setDefaultDimValue(Map<String, String> filterMembers) {
		if (filterMembers == null || filterMembers.size() == 0) {
			return;
		}
		for (Map.Entry<String, String> entry : filterMembers.entrySet()) {
			if (this.getModel().getProperty(entry.getKey()) != null) {
				this.getModel().setValue(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Disables the fields named in the filterReadDimNumbers parameter, checking the name as given
	 * but disabling it in lower case; a failure on one name is logged and the rest are still
	 * processed.
	 */
	private void setReadOnlyDim() {
		List<String> filterReadDimNumbers = new ArrayList<>(10);
		if (this.getView().getFormShowParameter().getCustomParam(FILTERREADDIMNUMBERS) != null) {
			filterReadDimNumbers = (List<String>) this.getView().getFormShowParameter()
					.getCustomParam(FILTERREADDIMNUMBERS);
		}
		if (filterReadDimNumbers == null || filterReadDimNumbers.size() == 0) {
			return;
		}
		for (String number : filterReadDimNumbers) {
			try {
				if (this.getModel().getProperty(number) != null) {
					this.getView().setEnable(false, new String[] { number.toLowerCase() });
				}
			} catch (Exception ex) {
				log.error("setReadOnlyDim filterReadDimNumbers:" + JSON.toJSONString(filterReadDimNumbers), ex);
			}
		}

	}

	/**
	 * Reads the dimension members of the newest report built from the template (ordered by
	 * createtime descending, limited to one). With no report, or on any error, it returns an empty
	 * map and the fields get no defaults.
	 */
	private Map<String, String> getRecentMembers(String modelType, Long templateId) {
		Map<String, String> filterMembers = new HashMap<>(2);
		try {
			QFilter tempalteQf = new QFilter("template.id", "=", templateId);
			DynamicObjectCollection reports = QueryServiceHelper.query("fidm_report", "id", tempalteQf.toArray(),
					"createtime desc", 1);
			if (reports.size() > 0) {
				filterMembers = DmReportGenerateHelper.getReportDim(modelType, reports.get(0).getLong("id"));
			}
		} catch (Exception ex) {
			log.error(ex);
		}
		return filterMembers;
	}

	/**
	 * Replaces each control the dynamic page knows by key with a single-member F7 over the source
	 * model. The F7 is limited to the dimension mapped to that key in DIMF7MAP, and this plugin is
	 * registered on it so beforeF7Select runs on selection.
	 */
	@Override
	public void onGetControl(OnGetControlArgs e) {
		if (getPage(this.getView()) == null)
			return;
		Element c = getPage(this.getView()).findElementBySign(e.getKey());
		if (c != null) {
			Map<String, Long> f7DimMap = (Map<String, Long>) SerializationUtils
					.fromJsonString(this.getPageCache().get(DIMF7MAP), Map.class);

			Long dimId = f7DimMap.get(e.getKey());
			String modelType = this.getPageCache().get(MODELTYPE);
			BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBaseDataEditSingleMemberF7Dm(this.getView(),
					this.getModel(),
					LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID")),
					dimId, e.getKey(), null, false, SingleF7TypeEnum.DM, false,
					Integer.parseInt(modelType));
			f7.setDisplayProp("name");
			f7.addBeforeF7SelectListener(this);
			e.setControl(f7);
		}
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if ("btnpreview".equals(key)) {
			Map<String, Long> f7DimMap = (Map<String, Long>) SerializationUtils
					.fromJsonString(this.getPageCache().get(DIMF7MAP), Map.class);
			Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam(MODEL);
			Long templateId = (Long) this.getView().getFormShowParameter().getCustomParam(TEMPLATE);
			String modelType = this.getPageCache().get(MODELTYPE);
			Map<String, Set<Long>> templateDimMap = (Map<String, Set<Long>>) SerializationUtils
					.fromJsonString(this.getPageCache().get(TEMPLATEDIMMAP), Map.class);
			Map<String, DynamicObject> keyValue = new HashMap<>(16);
			// Every template dimension must have a member. Keys are split on '/': the second part,
			// lower-cased, is the field key and the third is the name shown in the tip. For
			// example, a key such as id/Entity/Company needs a value in field entity, otherwise
			// the tip names Company and nothing is generated.
			for (String F7Key : templateDimMap.keySet()) {
				String[] F7Split = F7Key.split("/");
				String F7Number = F7Split[1];
				String F7Name = F7Split[2];

				if (this.getModel().getValue(F7Number.toLowerCase()) == null) {
					this.getView().showTipNotification(String.format(
							ResManager.loadKDString("%s不能为空。", "ReportPreviewEditPlugin_1",
									"fi-bcm-formplugin", new Object[0]),
							F7Name));
					return;
				}
				keyValue.put(F7Number.toLowerCase(),
						(DynamicObject) this.getModel().getValue(F7Number.toLowerCase()));

			}

			String previewFormType = (String) this.getView().getFormShowParameter()
					.getCustomParam("previewFormType");
			// previewFormType picks the generator: Desgin renders the chapter passed as chapter
			// within the template, Module loads the module and renders it alone, Chapter renders
			// the chapter passed as chapterId, and any other value renders the whole template.
			// Module and Chapter leave the url empty when their id is missing or not positive.
			String url = "";
			if (PreviewFormType.Desgin.getType().equals(previewFormType)) {
				url = DmReportGenerateHelper.generateReportOfChapter(modelId, templateId, f7DimMap, modelType, keyValue, (Long) this.getView().getFormShowParameter().getCustomParam("chapter"));
				
			}
			else if (PreviewFormType.Module.getType().equals(previewFormType)) {
				Long moduleId = (Long) this.getView().getFormShowParameter().getCustomParam("moduleId");
				if (moduleId != null && moduleId > 0L) {
					DynamicObject moduleDy = BusinessDataServiceHelper.loadSingle(moduleId, "fidm_modulerepository");
					url = ModuleServiceHelper.generateReport(modelId, modelType, moduleDy, f7DimMap, keyValue);
				}
			}

			else if (PreviewFormType.Chapter.getType().equals(previewFormType)) {
				Long chapterId = (Long) this.getView().getFormShowParameter().getCustomParam("chapterId");
				if (chapterId != null && chapterId > 0L) {
					url = DesignChapterHelper.generateReport(modelId, chapterId, f7DimMap, keyValue);
				}
			} else {
				url = DmReportGenerateHelper.generateReport(modelId, templateId, f7DimMap, modelType, keyValue);
			}
			// The url, possibly empty, is returned to the parent before closing, serialized as its openers read it.
			returnDataToParent(ObjectSerialUtil.toByteSerialized(url));
			this.getView().close();
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);
		Long modelId = LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID"));
		Map<String, Set<Long>> templateDimMap = (Map<String, Set<Long>>) SerializationUtils
				.fromJsonString(this.getPageCache().get(TEMPLATEDIMMAP), Map.class);
		Map<String, Long> f7DimMap = (Map<String, Long>) SerializationUtils
				.fromJsonString(this.getPageCache().get(DIMF7MAP), Map.class);
		String dimKey = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
		Object scenario = f7DimMap.containsKey("scenario")
				? this.getModel().getValue("scenario")
				: null;
		DmSingleF7ServiceHelper.beforeF7Select(beforeF7SelectEvent, modelId, templateDimMap, f7DimMap, scenario, dimKey);
	}
}
