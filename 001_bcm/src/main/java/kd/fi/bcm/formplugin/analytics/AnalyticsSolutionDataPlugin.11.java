package kd.fi.bcm.formplugin.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromService;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.linkquery.LinkQueryService;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTraceSourceEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsCheckService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsDimMemService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSheetService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSolutionService;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.util.LinkFormulaUtil;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;

public class AnalyticsSolutionDataPlugin extends AbstractTemplateBasePlugin implements DynamicPage, MainPage {
	
	/**
	 * This is read once, when the plugin instance is created.
	 */
	private boolean supportNewLink =  ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_SUPPORT_NEWLINK.getNumber());
	
	/** 获取页面维度下的成员，并封装成维度编码-成员编码的对应 */
	private Map<String, String> getPageDimValueNumberMap() {
		Map<String, String> dimValueNumberMap = new HashMap<>(16);
		List<Element> pageDimElementList = getPage(getView()).findAreaBySign("pagedimpanel").getElementListList();
		Map<String,String> dimMap = DimensionUtil.getDimIgnoreCaseMapByModelId(getModelId());
		for(Element e:pageDimElementList) {
			String sign = e.getSign();
			DynamicObject col = (DynamicObject) getValue(sign);
			if(col!=null) {
				String memberNumber = col.getString("number");
				// Dimensions with no member selected are left out of the map.
				dimValueNumberMap.put(dimMap.get(sign), memberNumber);
			}
		}
		return dimValueNumberMap;
	}
	
	/** 隐藏页面维度 */
	private void hidePageDim() {
		SplitContainer splitContainer = this.getControl("splitcontainerap");
		splitContainer.hidePanel(SplitDirection.up, true);
	}
	
	/** 显示页面维度  并且打开页面维度则需要关闭被view面板*/
	private void showPageDim(boolean Width) {
		if(Width) {
			// An open designer panel is closed first and its cache key removed, so the check below
			// can show the filter panel.
			if (getPageCache().get("designer")!=null){
				getView().setVisible(false,"designerpanel");
				if (getPageCache().get("designer")!=null) {
					String pageId = getPageCache().get("designer");
					IFormView childFormView = getView().getMainView()==null ?
							getView().getView(pageId) : getView().getMainView().getView(pageId);
					childFormView.close();

					// The child view's close is sent to the client explicitly.
					getView().sendFormAction(childFormView);
					getPageCache().remove("designer");
				}
			}
		}
		// The filter panel is shown only while neither a POV nor a designer view is cached.
		if (getPageCache().get("POV")==null && getPageCache().get("designer")==null) {
			SplitContainer splitContainer = this.getControl("splitcontainerap");
			splitContainer.hidePanel(SplitDirection.up, false);
			Map<String, Object> prop = new HashMap<>(16);
			prop.put("k", "pagedimpanel");
			prop.put("floatDrag", true);
			// Wide mode (true) allows flexible float dragging and uses 270px F7s. Otherwise they
			// are 150px.
			if (Width) {
				prop.put("isFlexDragFloat", true);
			}
			prop.put("floatFlexTitle", ResManager.loadKDString("筛选器", "AnalyticsSolutionDataPlugin_45", "fi-bcm-formplugin", new Object[0]));
			Map<String, Integer> winStyle = new HashMap<>(16);
			winStyle.put("h", 5);
			prop.put("docWinStyle", winStyle);
			IClientViewProxy proxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
			proxy.addAction("u", prop);
			if (Width){
				setPageDimF7Width("pagedimpanel",270);
			}else {
				setPageDimF7Width("pagedimpanel",150);
			}
		}
	}

	/**
	 * 处理其他页面发来的消息
	 * @param com 消息参数
	 */
	@Override
	public void dealMsg(CommandParam com) {
		if ("queryData".equals(com.getOperation())) {
			// The queryData flag stays in the page cache only while the incoming page-dimension
			// values are being applied.
			getPageCache().put("queryData","queryData");
			List<Object> param = com.getParam();
			if(param !=null && !param.isEmpty()) {
				@SuppressWarnings("unchecked")
				Map<Long,Object> pageDimValueMap = (Map<Long, Object>) param.get(0);
				List<Element> pageDimElementList = getPage(getView()).findAreaBySign("pagedimpanel").getElementListList();
				for(Element e:pageDimElementList) {
					Long dimId = (Long) e.getUserObject("id");
					Object memberValue = pageDimValueMap.get(dimId);
					if(memberValue!=null) {
						setValue(e.getSign(),memberValue);
					}
					
				}
			}
			getPageCache().remove("queryData");
			boolean isOpenFliterNoDataMmeber =  isOpenFliterNoDataMmeber();
			// With filtering of no-data members on, the whole sheet is rebuilt instead of only
			// reloading data.
			if(isOpenFliterNoDataMmeber) {
				clearSpreadModel();
				buildAllData();
			}else {
				refreshData(false,true);
			}
			
		}else if ("dimdesigner".equals(com.getOperation())) {
			String solutionSerial = (String) com.getParam().get(0);
			if(StringUtils.isNotEmpty(solutionSerial)) {
				getPageCache().put("queryData","queryData");
				DynamicObject oldSolution = AnalyticsSolutionService.getAnalyticsSolutionService().getAnalyticsSolutionDynamicObject(getView(), getPageCache());
				boolean isChange = AnalyticsCheckService.getCheckService().checkSolutionIsChange(solutionSerial,oldSolution);
				String checkTableCount = getPageCache().get("checkTableHeadCount");
		        //布局方案或表头维改变时重建报表
				if(isChange || "true".equals(checkTableCount) || isOpenFliterNoDataMmeber()) {
				    // The new serial is cached before the rebuild, which reads it.
				    AnalyticsSolutionService.getAnalyticsSolutionService().cacheAnalyticsSolutionSerial(getPageCache(),solutionSerial);
       			    clearSpreadModel();
       			    buildAllData();	
				}else {
					DynamicObject newSolution = (DynamicObject) deSerializedBytes(solutionSerial);
					DynamicObjectCollection pageDimList = newSolution.getDynamicObjectCollection("pagedim");
					Map<Long,Long> pageDimMember = new HashMap<Long,Long>(16);
					for(DynamicObject dy:pageDimList) {
						pageDimMember.put(dy.getLong("dimid.id"), dy.getLong("menberid"));
					}
					List<Element> pageDimElementList = getPage(getView()).findAreaBySign("pagedimpanel").getElementListList();
					for(Element e:pageDimElementList) {
						Long dimId = (Long) e.getUserObject("id");
						Object memberValue = pageDimMember.get(dimId);
						if(memberValue!=null) {
							setValue(e.getSign(),memberValue,false);
						}
					}
					setPage(getView(),getPage(getView()));
					AnalyticsSolutionService.getAnalyticsSolutionService().cacheAnalyticsSolutionSerial(getPageCache(),solutionSerial);

					refreshData(true,true);
				}
				// This is reached on both branches, so the spread model is cached even after the
				// lighter refresh.
				cacheSpreadModel();
				getPageCache().remove("queryData");
			}
			
		}else if("setModified".equals(com.getOperation())) {
			List<Object> param = com.getParam();
			cacheTrueOrFalseFlag("is_modify", (Boolean) param.get(0));
		}else if("savedataAndRefresh".equals(com.getOperation())) {
			saveDataEvent();
			CommandParam commandParam = new CommandParam("bcm_analyticssolutiondata", "bcm_analyticsdimdesign", "refresh");
			sendMsg(getView(), commandParam);
		}
	}
	/** 根据页面维度所选成员进行刷新 */
	private void refreshData(boolean isShowMsg,boolean isRefresh) {
		showLoading();
		try {
			// An empty sheet has nothing to refresh, so it is built from scratch.
			if(isEmptySheet(false)) {
				buildAllData();
		     }else {
		    	 AnalyticsCheckService analyticsCheckService = AnalyticsCheckService.getCheckService();
				 boolean isPageDim = analyticsCheckService.checkPageDimAllSelect(this,isShowMsg);
				 // Row and column members are checked only once all page dimensions are selected.
				 boolean isRowColDim = isPageDim && analyticsCheckService.checkRowColDimHasMember(this);
				 if (isPageDim  && isRowColDim) {
					Sheet sheet = getEffectiveSheet();
				    buildOrgCurrencyMap(sheet);
				    AnalyticsSheetService.getService().clearDataAreaData(getClientViewProxy(), "report",getView(), getPageCache(), sheet);
					loadSpreadData(sheet,isRefresh?false:true);
					if (isRefresh) {
						getPageCache().remove("saveDataFlag");
						// The data unit defaults to btn_unit0 and is reapplied after the reload.
						// btn_unit0 uses the normal status control; any other unit uses the
						// unit-data control.
						String key = getPageCache().get("dataunit") == null?
								"btn_unit0" : getPageCache().get("dataunit");
						AnalyticsSheetService.getService().changeDataUnit(getClientViewProxy(), "report",
								getView(), getPageCache(), key ,getEffectiveSheet(),getSpreadModel(),getTemplateModel(), false);
						if ("btn_unit0".equals(key)) {
							new AnalyticsSolutionStyleHandle(this).statusControl();
						}else {
							new AnalyticsSolutionStyleHandle(this).UnitDataControl();
						}
					}
					cacheSpreadModel();
			    }
		      }
		} catch(Exception e) {
			// Errors are shown as a notification rather than rethrown. The loading mask is still
			// cleared in finally.
			getView().showErrorNotification(ThrowableHelper.generateFirstThreadCauseMessageInfo(e,20));
		}finally {
			hideLoading();
		}
		
	}
	
	@Override
	public void customEvent(CustomEventArgs e) {
		String key = e.getKey();
		String eventName = e.getEventName();
		
		// 拖动时加宽页面维度F7
		if("flexpanelDrag".equals(eventName))
		{
			setPageDimF7Width(key,290);
		}
		if("flexpanelDrop".equals(eventName)|| "flexpanelClose".equals(eventName)) {
			setPageDimF7Width(key,150);
		}
	}

	/**
	 * 设置页面维度面板中各F7控件的宽度。
	 */
	private void setPageDimF7Width(String key,int width) {
		Page page = getPage(getView());
		Area area = (Area) page.seaechSign(key);
		List<Element> elementList = area.getElementListList();
		for (Element element : elementList) {
			// Every element in the area must be a BaseEditElement, or this cast fails.
			BaseEditElement baseEditElement = (BaseEditElement)element;
			baseEditElement.setStyle(SearchHelper.getStyleForQueryPanel());
			baseEditElement.setWidth(new LocaleString(width + "px"));
		}
		// Changes to the page model reach the view only through updatePage.
		page.updatePage(getView());
	}
	

	public void openDataTrace() {
		Sheet sheet = this.getEffectiveSheet();
		SpreadSelector selector = this.getSpreadSelector();
		List<Map<String, Object>> selectDimCell = new ArrayList<Map<String, Object>>(10);
		String realCurrency = null;
		String[] dimMemberKeyArray = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(getView(), getPageCache()).toArray(new String[0]);
		Set<String> noPermMembers = new LinkedHashSet<String>(16);
		Pair<List<Integer>, List<Integer>> pair = getMoreRowOrMoreCol();
		// Selector bounds are inclusive, hence the +1.
		for (int i = selector.getStartRow(); i < selector.getEndRow() + 1; i++) {
			for (int j = selector.getStartCol(); j < selector.getEndCol() + 1; j++) {
				Cell cell = sheet.getCell(i, j);
				// Rows in p1 and columns in p2 are skipped even when they fall inside the
				// selection.
				if (pair.p1.contains(i) || pair.p2.contains(j)) {
					continue;
				}
				if (cell.getUserObject("dimMember") != null) {
					Map<String, Object> map = new HashMap<String, Object>(16);
					// dimMember is comma-separated in the same order as dimMemberKeyArray. One
					// extra trailing value is read as the cell's currency, e.g. keys [Entity,
					// Account] and values [E1, A1, CNY] give Entity=E1, Account=A1, Currency=CNY.
					String[] dimMemberValueArray = cell.getUserObject("dimMember").toString().split(",");
					if (dimMemberKeyArray.length > dimMemberValueArray.length) {
						// 单元格自带维度不全则不支持数据追溯
						continue;
					}
					if (dimMemberKeyArray.length != dimMemberValueArray.length) {
						// Only the last such cell's currency is kept here. Its only later use is
						// to decide whether the page-level Currency is dropped.
						realCurrency = dimMemberValueArray[dimMemberValueArray.length - 1];
						map.put("Currency", realCurrency);
					}
					for (int k = 0; k < dimMemberKeyArray.length; k++) {
						map.put(dimMemberKeyArray[k], dimMemberValueArray[k]);
					}
					
					boolean modelManage = MemberPermHelper.isModelAdmin(getModelId());
					if(modelManage) {
						map.put("cellValue", cell.getValue());
						selectDimCell.add(map);
					} else {
					    //过滤无权限的数据追溯
						Boolean noPermCellflag = Boolean.TRUE;
						for (Map.Entry<String, Object> entry: map.entrySet()) {
							if(PermEnum.NOPERM == IntegrationUtil.getMemePerm(getModelId(), entry.getKey(), entry.getValue().toString())) {
								noPermMembers.add(entry.getValue().toString());
								noPermCellflag = false;
							}
							if (PermEnum.NOPERM == IntegrationUtil.getMemeClassPerm(getModelId(), entry.getKey(), entry.getValue().toString())){
								noPermMembers.add(entry.getValue().toString());
								noPermCellflag = false;
							}
						}
						// cellValue is added after the permission loop, so it is never checked as
						// a member.
						map.put("cellValue", cell.getValue());
						 if (noPermCellflag) {
				          selectDimCell.add(map);
				       }
					}
				}
			}
		}
		
		int size = selectDimCell.size();
		// 没有数据追溯权限时，若选中范围内无可追溯数据，则提示无权限
		if (size < 1 && !noPermMembers.isEmpty()) {
			String message = String.format(ResManager.loadKDString("当前用户对%s成员无权，因此无权联查该成员的数据。",
					"AnalyticsSolutionDataPlugin_46", "fi-bcm-formplugin", new Object[0]),
					noPermMembers.iterator().next());
			getView().showTipNotification(message);
			return;
		}
		
		if (size < 1) {
			getView().showTipNotification(ResManager.loadKDString("请选择有效的单元格。", "AnalyticsSolutionDataPlugin_38",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}

		// 将页面维度和通用维度转化为联查要求的成员数
		Map<String, String> commonMemberMap = this.getPageDimValueNumberMap();
		Map<String, Long> orgNumberIdMap = new HashMap<String, Long>();
		// This runs before Currency is removed, so the org lookup still sees the page currency.
		this.buildOrgIdNumberMap(commonMemberMap, selectDimCell, orgNumberIdMap);

		// A currency carried by the cells overrides the page-dimension currency.
		if (realCurrency != null) {
			commonMemberMap.remove("Currency");
		}
		// 当币种是EC或DC时，需将其转换为具体的组织币种
		if (commonMemberMap.get("Currency") != null && ("EC".equalsIgnoreCase(commonMemberMap.get("Currency"))
				|| "DC".equalsIgnoreCase(commonMemberMap.get("Currency"))) && commonMemberMap.get("Entity") != null) {
			Map<Long, String> orgCurrencyMap = this.getOrgCurrencyMapFromCache();
			DynamicObject org = (DynamicObject) this.getValue("Entity");
			if (orgCurrencyMap.get(org.getLong("id")) != null) {

				commonMemberMap.put("Currency", orgCurrencyMap.get(org.getLong("id")));
			}
		}

		// 通用维度成员都有权限才能够进行数据追溯
		boolean modelManage = MemberPermHelper.isModelAdmin(getModelId());
		// Common dimensions are checked only for non-admins. The first denied member stops the
		// trace.
		if (!modelManage) {
			String commonDimNoPerm = null;
			for (Map.Entry<String, String> entry : commonMemberMap.entrySet()) {
				if (PermEnum.NOPERM == IntegrationUtil.getMemePerm(getModelId(), entry.getKey(), entry.getValue())) {
					commonDimNoPerm = entry.getValue();
					break;
				}
				if (PermEnum.NOPERM == IntegrationUtil.getMemeClassPerm(getModelId(), entry.getKey(), entry.getValue())){
					commonDimNoPerm = entry.getValue();
					break;
				}
			}
			if (commonDimNoPerm != null) {
				String message = String.format(ResManager.loadKDString("当前用户对%s成员无权，因此无权联查该成员的数据。",
						"AnalyticsSolutionDataPlugin_46", "fi-bcm-formplugin", new Object[0]),
						commonDimNoPerm);
				getView().showTipNotification(message);
				return;
			}
		}
		
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setCustomParam("model", this.getModelId());
		long schemeId = this.getSchemeId();
		showParameter.setCustomParam("schemeId", schemeId);
		// 处理年
		this.dealYearPeriodScenario(selectDimCell, commonMemberMap, showParameter, "Year");
		// 处理期间
		this.dealYearPeriodScenario(selectDimCell, commonMemberMap, showParameter, "Period");
		// 处理场景
		this.dealYearPeriodScenario(selectDimCell, commonMemberMap, showParameter, "Scenario");
		

		showParameter.setCustomParam("orgNumberIdMap", orgNumberIdMap);
		showParameter.setCustomParam("selectDimCell", selectDimCell);
		showParameter.setCustomParam("commonMemberList", commonMemberMap);
		showParameter.setCaption(ResManager.loadKDString("多维查询分析：数据追溯", "AnalyticsSolutionDataPlugin_47",
				"fi-bcm-formplugin", new Object[0]));
		showParameter.setFormId("bcm_datatrace");
		// 打开一个标签页
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		
		// The new trace path runs only for exactly one selected cell whose members are all leaves.
		// Otherwise, or when no trace source is found, it falls through to the classic
		// bcm_datatrace tab below.
		if (supportNewLink && size == 1){//新版数据追溯 仅查询单个单元格
		    // Cell members overwrite common members of the same dimension. cellValue is left out
		    // so memberMap holds only dimension-to-member numbers.
		    Map<String, String> memberMap = new HashMap<>(commonMemberMap);
		    selectDimCell.get(0).forEach((k,v) -> {if(!"cellValue".equals(k)){ memberMap.put(k, v.toString()); }});
			if(MemberReader.isAllLeaf4DataTrace(getModelNumber(), memberMap)){
				DataTrace2FromService service = new DataTrace2FromService(this.getModelId());
				DataTraceFrom dtf = service.queryDataTraceFrom(memberMap);
				if(dtf != null) {
					// DI_OUTPUT sources go to the integration link. Every other source replaces
					// showParameter with the formula link-query form. The return stops the classic
					// form from opening as well.
					if(DataTraceSourceEnum.DI_OUTPUT.getCode().equals(dtf.getF())){
						new LinkQueryService(this.getModelId(), getView()).linkByDataTrace(dtf, memberMap);
					}else{
						Map<String, Object> commonParamId = getCommonParamId(getModelNumber(), memberMap);
					    showParameter = LinkFormulaUtil.getLinkQueryParameter(JacksonUtils.toJson(dtf), memberMap.get("Entity"), memberMap.get("Year"), 
						memberMap.get("Period"), commonParamId);
					    getView().showForm(showParameter);
					}
					return;
				}
			}
		}
		getView().showForm(showParameter);
	}

}
