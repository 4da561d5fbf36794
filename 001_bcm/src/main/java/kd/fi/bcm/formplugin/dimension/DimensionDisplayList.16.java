package kd.fi.bcm.formplugin.dimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper;
import kd.fi.bcm.business.olap.shield.ShieldRuleBulider;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.upgrade.StoredMemberFetch;
import kd.fi.bcm.common.enums.DimShowPropertyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PeriodLangENEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.dimension.util.TreeEntryNewUtil;

public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener,
        TreeNodeQueryListener, SelectRowsEventListener, IListPlugin {

	protected static String dimensionCacheKey = "select";

	protected static String memberformCacheKey = "memberformCache";
	/**
	 * 打开显示方式配置
	 */
	private void openShowConfig() {
		String dimensionID = (String) this.getPageCache().get(dimensionCacheKey);
		if(StringUtils.isEmpty(dimensionID)){
			throw new KDBizException(ResManager.loadKDString("请选择体系。", "ICEntityDisplayList_1", "fi-bcm-formplugin", new Object[0]));
		}
		DynamicObject dimension = getDimension(dimensionID);
		String membermodel = dimension.getString("membermodel");
		// Structure and IC models are already lists; only the entity, account and user-defined
		// models can switch display mode.
		if ("bcm_structofextend".equals(membermodel) || "bcm_icmembertree".equals(membermodel)) {
			this.getView().showTipNotification(String.format(ResManager.loadKDString("%s已是列表模式，无需转换。", "DimensionDisplayList_199", "fi-bcm-formplugin", new Object[0]), dimension.getString("name")));
			return;
		}
		if(!"bcm_entitymembertree".equals(membermodel) && !"bcm_accountmembertree".equals(membermodel)
				&& !"bcm_userdefinedmembertree".equals(membermodel)){
			this.getView().showTipNotification(String.format(ResManager.loadKDString("目前不支持此操作。", "ExtDimEditPlugin_10", "fi-bcm-formplugin", new Object[0]), dimension.getString("name")));
			return;
		}else{
			FormShowParameter showParameter = new FormShowParameter();
			// When no display mode is cached, the dialog opens on tree mode.
			String showconfig = this.getPageCache().get("pageItem")==null?"show_tree":(String) this.getPageCache().get("pageItem");
			showParameter.setCustomParam("pageItem", showconfig);
			showParameter.setFormId("bcm_dim_showconfig");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			CloseCallBack closeCallBack = new CloseCallBack(this,"show_config_callback");
			showParameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(showParameter);
		}
	}

	private void buildMembersData(DynamicObject dimension) {
		String dimensionNumber = dimension.getString("number");
		String dimMemberSign = dimension.getString("membermodel");
		getPageCache().put("dimensionNum", dimensionNumber);
		String pageItem = (String) getPageCache().get("pageItem");
		// In table mode only the three switchable models reload; for any other model this method
		// caches only the number.
		if ("show_table".equals(pageItem)) {
			if("bcm_entitymembertree".equals(dimMemberSign)
					|| "bcm_accountmembertree".equals(dimMemberSign)
					|| "bcm_userdefinedmembertree".equals(dimMemberSign)){
				getPageCache().put(memberformCacheKey, dimMemberSign);
				TreeView tree = (TreeView) this.getView().getControl("treeviewap");
				treeOnClick(tree);
			}
		} else if (DimTypesEnum.ENTITY.getNumber().equals(dimensionNumber) && isCM()) {
			getPageCache().put(memberformCacheKey, "bcm_entitymembertree");
			buildCslTree();
			this.getView().setVisible(false, new String[] { "splitcontainerap1", "splitcontainerap3", "flexpanelap7" });
			this.getView().setVisible(true, new String[] { "splitcontainerap2", "flexpanelap3" });
			SplitContainer container = (SplitContainer) this.getControl("splitcontainerap2");
			container.hidePanel(SplitDirection.left, false);
			this.getView().setEnable(true, new String[] { "baritemaddsub", "baritemaddlevel", "baritemaddshare",
					"baritemaddscheme", "baritemmove", "baritemap" });
		} else {
			TreeView tree = (TreeView) this.getView().getControl("treeviewap");
			treeOnClick(tree);
			this.getView().setVisible(true, new String[] { "splitcontainerap2", "flexpanelap3" });
			this.getView().setVisible(false, new String[] { "splitcontainerap1" });
			this.getView().setVisible(false, new String[] { "splitcontainerap3" });
			this.getView().setVisible(false, new String[] { "flexpanelap7" });
			SplitContainer container = (SplitContainer) this.getControl("splitcontainerap2");
			container.hidePanel(SplitDirection.left, true);
		}
	}

	/**
	 * 组织树形维度
	 * @param dimension
	 */
	protected void buildMemberTrees(DynamicObject dimension, String dimensionID) {
		String membEntityId = null;
		String dimensionNum = dimension.getString("number");
		getPageCache().put("dimensionNum", dimensionNum);
		// Extended dimensions show only the dimension itself, so no member query is made.
		if ("true".equals(getPageCache().get("isExtDim"))) {
			getPageCache().put(memberformCacheKey, "bcm_dimension_ext"); // 扩展维度只有一个本身
			return;
		}
		membEntityId = dimension.getString("membermodel");
		String menberentityid = membEntityId;
		getPageCache().put(memberformCacheKey, menberentityid);
		handleOnClickCommonEvent(dimensionNum);
		QFBuilder memberFilters = new QFBuilder();
		memberFilters.add("model", "=", LongUtil.toLong(getPageCache().get("KEY_MODEL_ID")));
		memberFilters.add("status", "!=", "A");
		QFilter qcd = new QFilter("dimension", "=", LongUtil.toLong(dimensionID));
		ExchageRateServiceHelper.delExchangeRatePlanFilter(qcd, menberentityid);
		memberFilters.add(qcd);
		boolean isVirtual = DimensionUtil.isExpand2SecondLevel(menberentityid);
		// Dimensions expanded to the second level load only levels 1 and 2, and the tree is then
		// collapsed with only the first row expanded.
		if (isVirtual) {
			memberFilters.add("level", "in", Arrays.asList(Integer.valueOf(1), Integer.valueOf(2)));
		}
		if ("bcm_entitymembertree".equals(menberentityid)) {
			memberFilters.add(QFilter.isNull("bizchangerds.bizexpdate"));
		}
		String selectMemberFields = getSelectMemberFields(menberentityid);
		DynamicObjectCollection members = QueryServiceHelper.query(this.getClass().getName(), menberentityid,
				selectMemberFields, memberFilters.toArray(), "dseq");
		// Loads members by id with the same fields and dseq order as the main query, so rows
		// fetched later fit the tree built from the first result.
		StoredMemberFetch fetch = (ids) -> {
			QFilter[] filters = new QFilter[] { new QFilter("id", "in", ids) };
			return QueryServiceHelper.query(menberentityid, selectMemberFields, filters, "dseq")
					.toArray(new DynamicObject[0]);
		};
		// 如果成员空，不加载。
		if (members.size() == 0)
			return;

		if ("bcm_periodmembertree".equals(menberentityid)) {
			members.stream().forEach(dynamicObject -> {
				String effdate = dynamicObject
						.getString("effdate");
				String expdate = dynamicObject
						.getString("expdate");
				if (StringUtils.isNotEmpty(effdate) && StringUtils.isNotEmpty(expdate)
						&& effdate.substring(0, 1).matches("[0-9]+")) {
					String effmouth = effdate.substring(0, effdate.indexOf("月"));
					String effday = effdate.substring(effdate.indexOf("月") + 1, effdate.indexOf("日"));
					String expmouth = expdate.substring(0, expdate.indexOf("月"));
					String expday = expdate.substring(expdate.indexOf("月") + 1, expdate.indexOf("日"));

					String neweffdate = PeriodLangENEnum.getMouthDayByIndex(Integer.parseInt(effmouth),
							Integer.parseInt(effday));
					String newexpdate = PeriodLangENEnum.getMouthDayByIndex(Integer.parseInt(expmouth),
							Integer.parseInt(expday));
                    // A month of 0 on both dates clears the pair rather than formatting it; the
                    // converted values are still computed first, so getMouthDayByIndex must accept
                    // 0.
                    if("0".equals(effmouth) && "0".equals(expmouth)){
                        dynamicObject.set("effdate","");
                        dynamicObject.set("expdate","");
                    }else{
                        dynamicObject.set("effdate",neweffdate);
                        dynamicObject.set("expdate",newexpdate);
                    }
				}
			});
		}

		String appId = getView().getFormShowParameter().getAppId();
		List<String> properties = getProperties(menberentityid, appId);
		TreeEntryGrid treeEntry = this.getControl("treeentryentity");
		String keepTree = (String) this.getPageCache().get("keepTree");
		// This runs before the tree entry is rebuilt from the already queried members.
		updateMember(menberentityid, memberFilters.toArray(), selectMemberFields);
		TreeEntryNewUtil.newTreeEntry(this.getModel(), members, properties, fetch);
		// 只展开到第二级，或按需折叠
		if (isVirtual) {
			treeEntry.setCollapse(true);
			treeEntry.expandOne(0);
		} else if (!"true".equals(keepTree)) {
			treeEntry.setCollapse(false);
		}

		// 匹配成员树的列属性
		DimShowPropertyEnum showpro = DimShowPropertyEnum.getEnumBySign(menberentityid, appId);
		DimShowPropertyEnum allp = DimShowPropertyEnum.getEnumBySign("all", appId);
		// All columns are hidden first and then the ones for this member model are shown, so the
		// order of these two calls matters.
		this.getView().setVisible(false, allp.getShowlist());
		this.getView().setVisible(true, showpro.getShowlist());
		if (!"true".equals(keepTree)) {
			this.getPageCache().put("expendIds", null);
		}
		// The cycle column is hidden on the client for every dimension except DataType.
		if (!SysDimensionEnum.DataType.getNumber().equals(dimension.getString("number"))) {
			List<String> list = new ArrayList<String>();
			list.add("cycle");
			Map<String, Object> visableMap = new HashMap<String, Object>();
			visableMap.put("visible", Boolean.valueOf(false));
			visableMap.put("keys", list.toArray());
			getClientViewProxy().addAction("setVisible", visableMap);
		}
		// Selects the first row; members is known to be non-empty here.
		treeEntry.selectRows(0);
	}

	/**
	 * 列表成员
	 */
	protected void buildMemberList() {
		BillList billlist = (BillList) this.getControl("billlistapcom");
		QFilter qf = new QFilter("model", "=", Long.valueOf(this.getModelId()));
		// Shared members are excluded from the list, and rows are ordered by level and then dseq.
		qf.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
		billlist.setClearSelection(Boolean.TRUE);
		billlist.setOrderBy("level,dseq");
		billlist.setFilter(qf);
		billlist.refresh();
	}

	/**
	 * 清除指向这些成员的关联存储成员
	 */
	private void updateRedirectMember(DynamicObjectCollection docs,String entityNumber) {
		// 非共享成员ID
		Set<Long> ids = docs.stream()
				.filter(x -> !StorageTypeEnum.SHARE.index.equals(x.getString("storagetype")))
				.map(x -> x.getLong("id")).collect(Collectors.toSet());

		QFilter qf = new QFilter("assostoremem", "in", ids);
		DynamicObject[] load = BusinessDataServiceHelper.load(entityNumber, "id, assostoremem", qf.toArray());
		// When nothing points to these members, no save is made.
		if(load == null || load.length ==0) {
			return;
		}
		List<DynamicObject> assostoremem = Arrays.stream(load).map(x -> {
			// An assostoremem of 0 marks a member as having no associated store member.
			x.set("assostoremem", Long.valueOf(0L));
			return x;
		}).collect(Collectors.toList());
		SaveServiceHelper.update( assostoremem.toArray(new DynamicObject[0]));
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		args.setListDataProvider(new ListDataProvider() {
			@Override
			public DynamicObjectCollection getData(int arg0, int arg1) {
				DynamicObjectCollection rows = super.getData(arg0, arg1);
				String dimMemberSign = DimensionDisplayList.this.getPageCache().get(memberformCacheKey);
				// Rows are rewritten only in table mode and only for entity, account and
				// user-defined member lists; every other case returns the provider's rows
				// unchanged.
				if (!"show_table".equals(DimensionDisplayList.this.getPageCache().get("pageItem"))){
					return rows;
				}
				if(!"bcm_entitymembertree".equals(dimMemberSign)
						&& !"bcm_accountmembertree".equals(dimMemberSign)
						&& !"bcm_userdefinedmembertree".equals(dimMemberSign)){
					return rows;
				}
				if (rows.isEmpty()){
					return rows;
				}
				for (DynamicObject row : rows) {
					StringBuilder dpropertyId = new StringBuilder();
					// Properties are read from the fixed slots dpropertyid1 to dpropertyid10; the
					// joined names replace the status column, for example "A;B;".
					for (int i = 1; i <= 10; i++) {
						if (Objects.isNull(row.get("dpropertyid" + i + ".name"))){
							// A null name is skipped; the next check also skips an empty one, so a
							// missing property never adds a stray ";".
							continue;
						}
						String str = row.getString("dpropertyid" + i + ".name");
						if (!StringUtils.isNotEmpty(str)){
							continue;
						}
						// The first name containing ";" stops the scan, so later properties are
						// dropped even if they are plain; names before it are kept.
						if (!str.contains(";")){
							dpropertyId.append(str).append(";");
						} else {
							break;
						}
					}
					if (StringUtils.isNotEmpty(dpropertyId.toString())) {
						row.set("status", dpropertyId.toString());
					} else {
						row.set("status", "");
					}
				}
				return rows;
			}
		});
	}

	/**
	 * Maps a tree member model to its list form; any other model yields null, and
	 * setBillListFormId passes that on unchanged.
	 */
	private String mappedList2TreeOfDim(String membermodel) {
		switch (membermodel){
			case "bcm_entitymembertree":
				return "bcm_entitymember_list";
			case "bcm_accountmembertree":
				return "bcm_accountmember_list";
			case "bcm_userdefinedmembertree":
				return "bcm_udefinedmember_list";
			default:
				return null;
		}
	}

	protected void setBillListFormId() {
		String memberModel = getCacheSource();
		String memberList = mappedList2TreeOfDim(memberModel);
		BillList billList = (BillList) this.getView().getControl("billlistapcom");
		billList.setBillFormId(memberList);
		// Entry DTOs are cleared before the entity is switched, so entries of the earlier model
		// are not reused.
		billList.getContext().getEntryEntityDtos().clear();
		billList.setEntityId(memberModel);
		billList.setEntryEntity(memberModel);
	}

	/**
	 * When presource is missing, it defaults to bcm_entitymembertree and is cached for later
	 * calls.
	 */
	protected String getCacheSource() {
		if (this.getPageCache().get("presource") != null)
			return this.getPageCache().get("presource");
		else
			this.getPageCache().put("presource", "bcm_entitymembertree");
		return "bcm_entitymembertree";
	}

	/**
	 * 设置列表字段对应的值
	 */
	private void setValueOfDim(PackageDataEvent e,BillList billlistap){
		ColumnDesc cd=(ColumnDesc) e.getSource();
		String key=	cd.getKey();
		String entityName = billlistap.getEntityId();
		if("bcm_accountmembertree".equals(entityName) && "accountscale".equals(key)){
			String selectField = "accountnumber,scale";
			QFBuilder qfBuilder = new QFBuilder("model", "=", Long.valueOf(this.getModelId()));
			// Every scale row of the model is scanned for each cell; when several rows share an
			// account number, the last one wins.
			Map<Object, DynamicObject> accountMap = BusinessDataServiceHelper.loadFromCache("bcm_accountscale",selectField,qfBuilder.toArray());
			if(accountMap!=null&&accountMap.size()>0){
				Iterator<Map.Entry<Object, DynamicObject>> iterator=accountMap.entrySet().iterator();
				while(iterator.hasNext()){
					DynamicObject value=iterator.next().getValue();
					if(value!=null&&e.getRowData().getString("number").equals(value.getString("accountnumber"))){
						e.setFormatValue(value.getInt("scale"));
					}
				}
			}
		}

		else if("bcm_userdefinedmembertree".equals(entityName)){
			if("shielddim".equals(key)){
				// The shield rule is built from the dimension id held in the page cache and the
				// row's member id.
				String value = ShieldRuleBulider.getRuleStrByMem(getPageCache().get(dimensionCacheKey) , e.getRowData().getLong("id"));
				e .setFormatValue(value);
			}
			if("permclass.number".equals(key)){
				QFilter qFilter = new QFilter("model", "=", Long.valueOf(this.getModelId()));
				qFilter.and("entityname", "=", billlistap.getEntityId());
				Map<Object, DynamicObject> dyMaps = BusinessDataServiceHelper.loadFromCache("bcm_permclass_entity",
						"permclass.number, entityid",qFilter.toArray());
				if(dyMaps==null|| dyMaps.size()==0)return;
				Iterator<Map.Entry<Object, DynamicObject>> iterator=dyMaps.entrySet().iterator();
				while(iterator.hasNext()){
					DynamicObject value=iterator.next().getValue();
					// The matching rows are read from the cache for the current model and entity
					// name; when several match, the last one wins.
					if(value!=null&&value.getLong("entityid")==e.getRowData().getLong("id")){
						e .setFormatValue(value.getString("permclass.number"));
					}
				}
			}
		}

	}
	private void setStatusOfBaritem(){
		String cslSchemeId = (String) this.getPageCache().get("csltreenodeclick");
		// Throws NumberFormatException if no dimension id is cached.
		Long dimId = Long.parseLong((String) this.getPageCache().get(dimensionCacheKey));
		DynamicObject dimension = getDimension(dimId.longValue());
		String number = dimension.getString("number");
		if (cslSchemeId != null && DimTypesEnum.ENTITY.getNumber().equals(number)) {
			DynamicObject org = QueryServiceHelper.queryOne("bcm_cslscheme", "islegalorgview", new QFilter("id", "=", Long.valueOf(Long.parseLong(cslSchemeId))).toArray());
			// Legal-organisation views, or a scheme that cannot be found, leave the bar items as
			// they are.
			if (org == null || org.getBoolean("islegalorgview")) {
				return;
			}
			this.getView().setEnable(false, "baritemaddsub", "baritemaddlevel");
			// Adding shares on a non-statutory view depends on the model's
			// isAllowImpNonStatutoryView parameter.
			if (ConfigServiceHelper.getBoolParam(Long.valueOf(this.getModelId()), "isAllowImpNonStatutoryView")) {
				this.getView().setEnable(true, "baritemaddshare");
			}else{
				this.getView().setEnable(false, "baritemaddshare");
			}
		}
	}

}
