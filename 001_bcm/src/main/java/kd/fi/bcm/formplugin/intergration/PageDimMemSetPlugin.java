/*
 * Lets a user choose one leaf member for each page dimension of a report template and saves those
 * choices as bcm_pageselect records, either for the template as a whole or for one organization.
 * When a new form opens, loadData reads the model, template and org ids from the form's custom
 * parameters. It builds one entry row for each usable page dimension or property dimension and
 * pre-fills the row with a saved or default member. It then stores the ordered dimension numbers
 * and their dimension objects in the page cache. beforeF7Select and saveData both read that cache
 * and match entry row i to the i-th cached dimension number. On confirm, the rows are checked,
 * saved, and a summary string is returned to the parent view.
 */
package kd.fi.bcm.formplugin.intergration;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.DefaultPageDimSettingUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

import org.apache.commons.collections.CollectionUtils;

public class PageDimMemSetPlugin extends AbstractBasePlugIn implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener {
	/**
	 * Entry grid key. Each row lines up, by position, with the dimension number at the same index
	 * in the cached list.
	 */
	private static final String entryentity = "entryentity";
	private static final String PAGEDIM = "pagedim";
	/**
	 * Shares the value "pagedim" with PAGEDIM. The column holds the dimension's member tree entity
	 * name (its membermodel), not the dimension number.
	 */
	private static final String PAGEDIM_COL = "pagedim";
	private static final String PAGEDIM_NAME_COL = "pagedim2";
	private static final String MEMBER_COL = "member";
	/**
	 * Page cache key for the serialized, ordered list of dimension numbers, with one element per
	 * entry row.
	 */
	private static final String CODEMAPPINGCONTROL = "codemappingcontrol";
	/**
	 * Page cache key for the serialized map from dimension number to dimension object.
	 */
	private static final String CODEMAPPINGMEMBER = "codemappingmember";

	@Override
	public void initialize() {
		this.addItemClickListeners("toolbarap");
		this.addClickListeners("bar_cancel", "bar_confirm");
	}

	/**
	 * The page cache holds strings, so objects are stored in serialized form. Readers must
	 * deserialize them and cast to the same type.
	 */
	private void cacheObject(String key, Object o) {
		getPageCache().put(key, ObjectSerialUtil.toByteSerialized(o));
	}

	/**
	 * 获取页面维度
	 * 
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private List<String> getDimNums() {
		// Before loadData has cached anything, this returns an empty list, so callers that index
		// into it need loadData to have run first.
		if (Objects.nonNull(getPageCache().get(CODEMAPPINGCONTROL))) {
			return (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(CODEMAPPINGCONTROL));
		}
		return new ArrayList<>(16);
	}

	/**
	 * 获取维度和成员关联信息
	 * 
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private Map<String, DynamicObject> getDimDyo() {
		if (Objects.nonNull(getPageCache().get(CODEMAPPINGMEMBER))) {
			return (Map<String, DynamicObject>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(CODEMAPPINGMEMBER));
		}
		return new HashMap<>(16);
	}

	/**
	 * 维度的f7选择
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		// The row index also indexes the cached dimension list, because loadData appends one
		// number for every row it fills.
		int rowIndex = beforeF7SelectEvent.getRow();
		List<String> dimNums = getDimNums();
		String dimNum = dimNums.get(rowIndex);
		DynamicObject dyo = getDimDyo().get(dimNum);
		Long dimId = 0L;
		String dimName = "";
		if (Objects.nonNull(dyo)) {
			dimId = dyo.getLong("id");
			dimName = dyo.getString("name");
		}
		// Puts the dimension name into a localized caption pattern. If the dimension object is
		// missing, the name is empty and dimId stays 0.
		String caption = String.format(ResManager.loadKDString("%s\u6210\u5458", "PageDimMemSetPlugin_0", "fi-bcm-formplugin", new Object[0]), dimName);
		beforeF7SelectEvent.getFormShowParameter().setCaption(caption);
		ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		// The list is limited to members of this model that fall inside the template's range for
		// this dimension, are not label storage, are leaves, and belong to this dimension. The
		// currency tree also leaves out the member numbered "PC".
		List<QFilter> qFilterList = new ArrayList<>(10);
		String entityName = this.getModel().getValue(PAGEDIM_COL, rowIndex).toString();
		qFilterList.add(new QFilter("model", "=", getModelId()));
		qFilterList.add(TemplateUtil.getTemplatePageMemberFilter(dimNum, dimId, ModelDataProvider.getTemplateModel(getTemplateId())));
		qFilterList.add(new QFilter("storagetype", "!=", StorageTypeEnum.LABEL.index));
		if ("bcm_currencymembertree".equals(entityName)) {
			qFilterList.add(new QFilter("number", "!=", "PC"));
		}
		qFilterList.add(new QFilter("isleaf", "=", "1"));
		qFilterList.add(new QFilter("dimension.id", "=", dimId));
		showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
	}

	/**
	 * 回调
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// The returned data is the chosen member object. The target row comes from the "selectrow"
		// page cache entry, which must hold the row number as a decimal string.
		if (closedCallBackEvent.getReturnData() != null) {
			this.getModel().setItemValueByID(MEMBER_COL, ((DynamicObject) closedCallBackEvent.getReturnData()).getLong("id"),
					Integer.parseInt(this.getPageCache().get("selectrow")));

		}
		getPageCache().put("isBeforeInit", null);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers this plugin on the member column, so beforeF7Select runs for each row's
		// lookup.
		ItemClassEdit fieldEdit = this.getView().getControl(MEMBER_COL);
		fieldEdit.addBeforeF7SelectListener(this);
	}

	/**
	 * 按钮点击事件
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		// Any other key, such as bar_cancel, closes the view without saving.
		if ("bar_confirm".equals(key)) {
			// The empty-member check runs first, so every row read below has a non-null member.
			String message = checkNotNuLll();
			if (StringUtils.isNotEmpty(message)) {
				this.getView().showTipNotification(message);
				return;
			}
			DynamicObjectCollection dcs = getModel().getEntryEntity(entryentity);
			StringBuilder msg = new StringBuilder();
			String modelNum = MemberReader.findModelNumberById(getModelId());
			// Each row's member is looked up again through MemberReader. A member that is not
			// found or is label storage stops the confirm before anything is deleted or saved.
			for (DynamicObject e : dcs) {
				msg.append(e.getString(MEMBER_COL + ".name")).append(',');
				// entityname
				String entityname = e.getString(PAGEDIM_COL);
				IDNumberTreeNode treeNode = MemberReader.findMemberById(modelNum, entityname,
						LongUtil.toLong(e.getDynamicObject(MEMBER_COL).getLong("id")));
				if (treeNode == IDNumberTreeNode.NotFoundTreeNode || StorageTypeEnum.LABEL == treeNode.getStorageType()) {
					this.getView().showErrorNotification(ResManager.loadKDString("\u8be5\u7ef4\u5ea6\u6210\u5458\u7ec4\u5408\u4e2d\u5305\u542b\u201c\u6807\u7b7e\u201d\u5b58\u50a8\u7c7b\u578b\u7684\u6210\u5458\u3002",
							"PageDimMemSetPlugin_1", "fi-bcm-formplugin", new Object[0]));
					return;
				}
			}
			saveData();
			// Removes the trailing comma. For example, members named A and B, template T01 and org
			// O1 produce "A,B||T01||O1", and with no org it is "A,B||T01".
			if (msg.length() > 0) {
				msg.deleteCharAt(msg.length() - 1);
			}
			msg.append("||").append(getPageCache().get("templatenumber"));
			String orgNumber = getOrgNumber();
			if (StringUtils.isNotEmpty(orgNumber)) {
				msg.append("||").append(orgNumber);
			}
			this.getView().returnDataToParent(msg.toString());
			this.getView().close();
		} else {
			this.getView().close();
		}
	}

	private String getOrgNumber() {
		// Only a String parameter is used. Anything else gives an empty string, and then no org
		// part is added to the summary.
		Object parm = this.getView().getFormShowParameter().getCustomParam("orgnumber");
		if (parm instanceof String) {
			return parm.toString();
		}
		return "";
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		loadData();

		// The template is read-only. When the form is opened for an org, the clear checkbox is
		// hidden, so the wider delete in saveData is only offered at template level.
		getView().setEnable(Boolean.FALSE, new String[] { "template" });
		if (getOrgId() != 0) {
			getView().setVisible(false, new String[] { "clear" });
		}

	}

	private void loadData() {
		long modelId = getModelId();
		// The model is set before the rows are built, so beforeSingleMemberF7Select finds a model
		// value.
		getModel().setValue("model", modelId);
		long templateId = getTemplateId();
		TemplateModel template = ModelDataProvider.getTemplateModel(templateId);
		// 模板
		getModel().setValue("template", templateId);
		getPageCache().put("templatenumber", template.getNumber());
		Map<String, Long> tempPageSelects = new HashMap(16);
		Map<String, Long> orgTempPageSelects = new HashMap(16);
		getExitPageSelects(tempPageSelects, orgTempPageSelects);
		Map<String, DynamicObject> dimMap = MemberReader.getDimDyoByModelId(modelId);
		// Entity, scenario, year and period page dimensions are skipped and get no row.
		Set<String> notSetDims = Sets.newHashSet(DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.SCENARIO.getNumber(), DimTypesEnum.YEAR.getNumber(),
				DimTypesEnum.PERIOD.getNumber());
		// row is the entry row currently being filled. After each fill, createNewEntryRow appends
		// a row and its returned index becomes the next target, so one spare row is always left at
		// the end.
		int row = 0;
		// 维度设置
		List<String> dims = new ArrayList<>(16);
		Map<String, DynamicObject> map = new HashMap<>(16);
		for (PageDimensionEntry pDimEntry : template.getPageDimensionEntries()) {
			String dimNum = pDimEntry.getDimension().getNumber();
			if (notSetDims.contains(dimNum)) {
				continue;
			}
			DynamicObject dimDyo = dimMap.get(dimNum);

			// Dimensions missing from the model's dimension map get no row and no cache entry,
			// which keeps the cached list and the rows aligned.
			if (Objects.nonNull(dimDyo)) {
				dims.add(dimNum);
				map.put(dimNum, dimDyo);
				String entityName = dimDyo.getString("membermodel");
				Set<Long> ids = new HashSet<Long>(16);
				// Each configured member, together with its scope, is expanded into concrete
				// member ids. These ids are the allowed range that commonAction checks against.
				for (Member e : pDimEntry.getMembers()) {
					new MembRangeItem(entityName, e.getId(), e.getNumber(), e.getScope(), false, modelId)
							.matchItems(c -> ids.add(c.getId()));
				}
				getModel().getEntryRowEntity(entryentity, row);
				commonAction(dimDyo, ids, row, tempPageSelects, orgTempPageSelects);
				row = getModel().createNewEntryRow(entryentity);
			}
		}
		// 属性设置
		for (PageDimPropEntry pPropEntry : template.getPagePropEntries()) {
			String dimNum = pPropEntry.getDimension().getNumber();
			if (notSetDims.contains(dimNum)) {
				continue;
			}
			DynamicObject dimDyo = dimMap.get(dimNum);

			if (Objects.nonNull(dimDyo)) {
				dims.add(dimNum);
				map.put(dimNum, dimDyo);
				String entityName = dimDyo.getString("membermodel");
				Set<Long> ids = new HashSet<Long>(16);
				for (MembProperty membProperty : pPropEntry.getAllMembProperties()) {
					new MembRangeItem(entityName, membProperty.getId(), membProperty.getNumber(), membProperty.getScope(), true, modelId)
							.matchItems(c -> ids.add(c.getId()));
				}
				commonAction(dimDyo, ids, row, tempPageSelects, orgTempPageSelects);
				row = getModel().createNewEntryRow(entryentity);
			}
		}
		// The cache is written only after all rows exist, so the list order matches the row order.
		cacheObject(CODEMAPPINGCONTROL, dims);
		cacheObject(CODEMAPPINGMEMBER, map);
		// Deletes the spare trailing row. When no dimension qualifies, that is row 0.
		getModel().deleteEntryRow(entryentity, row);
	}

	/**
	 * 获取默认维度成员信息
	 * 
	 * @param dimDyo
	 * @param ids
	 * @param row
	 * @param tempPageSelects
	 * @param orgTempPageSelects
	 */
	private void commonAction(DynamicObject dimDyo, Set<Long> ids, int row, Map<String, Long> tempPageSelects, Map<String, Long> orgTempPageSelects) {
		Long memberId = null;
		long modelId = getModelId();
		// An org id of 0 means the settings are at template level.
		boolean isFromTemp = getOrgId() == 0;
		String dimName = dimDyo.getString("name");
		String entityName = dimDyo.getString("membermodel");
		String dimNum = dimDyo.getString("number");
		// 审计跟踪维度、流程维度取默认成员且不可修改
		if (Arrays.asList("bcm_audittrialmembertree", "bcm_processmembertree").contains(entityName)) {
			memberId = getDefaultMemberId(entityName, dimNum, modelId);
			getView().setEnable(Boolean.FALSE, row, new String[] { MEMBER_COL });
		}
		// 其他维度优先取已设置的页面成员，否则取默认成员
		else {
			// A template-level call always uses the template map. An org call uses the org map
			// unless it is empty, in which case it falls back to the template map.
			Map<String, Long> result = isFromTemp ? tempPageSelects : orgTempPageSelects.isEmpty() ? tempPageSelects : orgTempPageSelects;
			if (Objects.nonNull(result.get(dimNum))) {
				memberId = result.get(dimNum);
			} else {
				memberId = getDefaultMemberId(entityName, dimNum, modelId);
			}
			// 不在模板成员范围内
			if (!ids.contains(memberId)) {
				memberId = null;
			}
		}
		getModel().setValue(PAGEDIM, entityName, row);
		getModel().setValue(PAGEDIM_NAME_COL, dimName, row);
		getModel().setValue(MEMBER_COL, memberId, row);
	}

	private Long getDefaultMemberId(String entityNum, String dimNum, Long modelId) {
		Long id = null;
		String number = "";
		String modelNum = MemberReader.findModelNumberById(modelId);
		// Maps each member tree entity to a fixed default member number. The account tree and any
		// tree not listed leave the number empty, so the method returns null.
		switch (entityNum) {
		case "bcm_accountmembertree":
			number="";
			break;
		case "bcm_changetypemembertree":
			// Change type gets its default only when the model has a change type dimension.
			if(MemberReader.isExistChangeTypeDimension(modelNum)) {
				number = "EndingBalance"; 
			}
			break;
		case "bcm_audittrialmembertree":
			number = "EntityInput";
			break;
		case "bcm_processmembertree":
			number ="EIRpt";
			break;
		case "bcm_icmembertree":
			number ="ICNone";
			break;
		case "bcm_mycompanymembertree":
			number ="MCNone";
			break;
		case "bcm_rulemembertree":
			number ="PRCGAAP";
			break;		
		case "bcm_currencymembertree":
			number ="DC";
			break;	
		case "bcm_datasortmembertree":
			number ="Actual";
			break;	
		case "bcm_userdefinedmembertree":
			// A user-defined dimension uses its short number plus "None"; for example, short
			// number "C1" gives "C1None".
			number =getDefaultDefineNumber(dimNum, modelId);
			break;
		}
		// The default number is looked up within this dimension of the model.
		if (org.apache.commons.lang3.StringUtils.isNotEmpty(number)) {
			id = MemberReader.findMemberByNumber(modelNum, dimNum, number).getId();
		}
		return id;
	}

	private String getDefaultDefineNumber(String dimNum, long modelId) {
		DynamicObject dy=MemberReader.getDimDyoByModelId(modelId).get(dimNum);
		String noneNumber = "";
		// If the model has no dimension with this number, the result stays empty and there is no
		// default member.
		if(Objects.nonNull(dy)) {
			noneNumber = dy.getString("shortnumber") + "None";
		}
		return noneNumber;
	}

	/**
	 * 获取已设置的页面维度成员值
	 * 
	 * @param tempPageSelects
	 *            公共
	 * @param orgTempPageSelects
	 *            组织
	 */
	private void getExitPageSelects(Map<String, Long> tempPageSelects, Map<String, Long> orgTempPageSelects) {
		// Asks for settings of this template and this org id. Each returned row goes into the
		// template map when its org id is 0 and into the org map otherwise; a later row for the
		// same dimension overwrites an earlier one.
		DynamicObjectCollection pageDimSetting = DefaultPageDimSettingUtil.getPageDimSetting(Collections.singleton(getTemplateId()),
				Collections.singleton(getOrgId()), null);
		if (CollectionUtils.isNotEmpty(pageDimSetting)) {
			pageDimSetting.forEach((dyo) -> {
				if (dyo.getLong("org.id") == 0L) {
					tempPageSelects.put(dyo.getString("dimension.number"), dyo.getLong(MEMBER_COL));
				} else {
					orgTempPageSelects.put(dyo.getString("dimension.number"), dyo.getLong(MEMBER_COL));
				}
			});
		}
	}

	/**
	 * 获取自定义参数-实体id
	 * 
	 * @param key
	 * @return
	 */
	private long getEntityId(String key) {
		// Only a Long parameter is accepted. A missing parameter or any other type gives 0, which
		// the callers treat as "no org" or as an unset id.
		Object modelId = this.getView().getFormShowParameter().getCustomParam(key);
		if (modelId instanceof Long) {
			return LongUtil.toLong(modelId);
		}
		return 0;
	}

	/**
	 * 体系id
	 * 
	 * @return
	 */
	private long getModelId() {
		return getEntityId("modelId");
	}

	/**
	 * 页面模板id
	 * 
	 * @return
	 */
	private long getTemplateId() {
		return getEntityId("pkId");
	}

	/**
	 * 组织id
	 * 
	 * @return
	 */
	private long getOrgId() {
		return getEntityId("orgid");
	}

	@Override
	public void beforeSingleMemberF7Select(BeforeF7SelectEvent event) {
		// Stops the single-member lookup when the model field is empty. loadData normally fills
		// it.
		DynamicObject modelF7 = (DynamicObject) this.getModel().getValue("model");
		if (modelF7 == null) {
			throw new KDBizException(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u4f53\u7cfb\u3002", "PageDimMemSetPlugin_2", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * 检查必填项
	 * 
	 * @return
	 */
	private String checkNotNuLll() {
		DynamicObjectCollection dcs = getModel().getEntryEntity(entryentity);
		boolean isNull = false;
		// Flags any row without a member. A null or empty entry collection returns an empty
		// string, which click treats as passing.
		if (dcs != null && dcs.size() > 0) {
			for (DynamicObject dy : dcs) {
				if (dy.getDynamicObject(MEMBER_COL) == null) {
					isNull = true;
				}
			}
		}

		if (isNull) {
			return ResManager.loadKDString("\u5fc5\u5f55\u9879\u4e0d\u80fd\u4e3a\u7a7a\u3002", "PageDimMemSetPlugin_3", "fi-bcm-formplugin", new Object[0]);
		}
		return "";
	}

	/**
	 * 保存
	 */
	private void saveData() {
		// When clear is checked, the delete covers every org's settings for this template.
		// Otherwise it covers only this org, or org 0 at template level.
		boolean isNeedClear = (boolean) getModel().getValue("clear");
		// 模板
		QFilter filter = new QFilter("template", "=", getTemplateId());
		// 组织
		QFilter orgfilter = new QFilter("org", "=", getOrgId());
		if (isNeedClear) {
			orgfilter = new QFilter("1", "=", 1);
		}
		// The delete runs before any new record is built, so old settings are removed even if
		// nothing is saved afterward.
		DeleteServiceHelper.delete("bcm_pageselect", new QFilter[] { filter, orgfilter });
		List<DynamicObject> list = new ArrayList<>(16);
		DynamicObjectCollection dcs = getModel().getEntryEntity(entryentity);
		if (CollectionUtils.isEmpty(dcs)) {
			return;
		}
		Map<String, DynamicObject> map = getDimDyo();
		List<String> dimNums = getDimNums();
		dcs.forEach((dy) -> {
			DynamicObject dyObj = BusinessDataServiceHelper.newDynamicObject("bcm_pageselect");
			// Records are built only when the cached list and the rows have the same count. The
			// row's position then picks its dimension; for example, with dims [A, B] the second
			// row maps to B.
			if (dimNums.size() == dcs.size()) {
				String dimNum = dimNums.get(dcs.indexOf(dy));
				Long dimId = 0L;
				if (Objects.nonNull(map.get(dimNum))) {
					dimId = map.get(dimNum).getLong("id");
				}
				dyObj.set("dimension", dimId);
				// checkNotNuLll has already ensured that every row has a member.
				dyObj.set(MEMBER_COL, dy.getDynamicObject(MEMBER_COL).getLong("id"));
				dyObj.set("template", getTemplateId());
				dyObj.set("org", getOrgId());
				list.add(dyObj);
			}
		});
		if (list.isEmpty()) {
			return;
		}
		// All new records are saved in one call, using the entity type of the first record.
		BusinessDataServiceHelper.save(list.get(0).getDataEntityType(), list.toArray());
	}
}
