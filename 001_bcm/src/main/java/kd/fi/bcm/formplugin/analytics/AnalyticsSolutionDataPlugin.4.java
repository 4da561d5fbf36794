package kd.fi.bcm.formplugin.analytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsDimMemService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSheetService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSolutionService;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public class AnalyticsSolutionDataPlugin extends AbstractTemplateBasePlugin implements DynamicPage, MainPage {

	
	@Override
	public Object getValue(String sign) {
		
		// Results are cached per thread under "asdgv" + sign, so repeated reads in one request
		// skip the lookup. For entity member tree values the number is cut to the second "_"
		// segment: "A_B" and "A_B_C" both become "B". A number without "_" is kept. The object
		// from super is changed in place.
		return ThreadCache.get("asdgv" + sign, () -> {
			Object value = super.getValue(sign);
			if (value != null) {
				DynamicObject object = (DynamicObject) value;
				if ("bcm_entitymembertree".equalsIgnoreCase(object.getDynamicObjectType().getName())) {
					String number = object.getString("number");
					String[] codes = number.split("_");
					if(codes.length>1) {
						number = codes[1];
					}
					object.set("number", number);
				}
				return object;
			}else {
				return null;
			}
			
		});
		
	}

	@Override
	public void setValue(String sign, Object value,boolean hasDefaultValue) {
		super.setValue(sign, value, hasDefaultValue);

		// The cache entry is dropped after the new value is stored, so the next getValue in this
		// thread reads the new value instead of the cached old one.
		ThreadCache.remove("asdgv" + sign);
	}

	
	/**
	 * saveMap keys are "row,col". Only cells with no "isData" marker and a non-empty
	 * comma-separated "dimMember" are saved. A negative orgPos, proPos or curPos means that
	 * dimension is a page dimension and is read from the page value. logInfoList is filled only
	 * for saved cells, so it must have room for every such cell.
	 */
	private  List<String> buildSaveCellSet(Map<String, Object> saveMap,StringBuilder dimMemberInfo,
			DynamicObject[] logInfoList,List<String> rowColDimNumberList,int orgPos,int proPos,int curPos,CellSet cellSet,Sheet sheet,Map<String, Object> updateBeforeValueMap,SaveCommandInfo info) {
		List<String> updateCellInfo = new ArrayList<String>(10);
		int pos = 0;
		for (Map.Entry entry : saveMap.entrySet()) {
			String k = (String) entry.getKey();
			String[] rowcol = k.split(",");
			int row = Integer.parseInt(rowcol[0]);
			int col = Integer.parseInt(rowcol[1]);

			Cell cell = sheet.getCell(row, col);
			Object obj = cell.getUserObject("isData");
			if (obj == null && cell.getUserObject("dimMember") != null && StringUtils.isNotEmpty(cell.getUserObject("dimMember").toString())) {
				String[] dimMenber = cell.getUserObject("dimMember").toString().split(",");
				int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(),getPageCache());
				String proNum = "";
				String actualCurNum = "";
				Long orgId = 0l;
				if (orgPos >= 0) {
					Cell orgCell;
					// A position at or past the row dimension count means the organisation is a
					// column dimension. Its member is read from header row orgPos - rowDimSize in
					// the same column; for example, rowDimSize 2 and orgPos 3 give row 1.
					// Otherwise it is read from column orgPos in the same row.
					if (orgPos >= AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(),getPageCache())) {
						orgCell = sheet.getCell(orgPos - rowDimSize, cell.getCol());
					} else {
						orgCell = sheet.getCell(cell.getRow(), orgPos);
					}
					orgId = (Long)orgCell.getUserObject("id");
				} else {
					DynamicObject org =(DynamicObject)getValue("entity");
					orgId = org.getLong("id");
				}
				if (proPos >= 0) {
					proNum = dimMenber[proPos];
				} else {
					DynamicObject process =(DynamicObject)getValue("process");
					proNum = process.getString("number");
				}

				if (curPos >= 0) {
					actualCurNum = dimMenber[curPos];
				} else {
					DynamicObject process =(DynamicObject)getValue("currency");
					actualCurNum = process.getString("number");
				}

				// 获取被穿透的币种和组织
				Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), orgId, proNum,
						actualCurNum, 0L, 0L);
				// Currency is handled before entity, so when both are page dimensions the currency
				// member is appended first and the entity member last.
				dimMenber = dealSpecialCurrencySave(pair, curPos, dimMenber, info);
				dimMenber = dealSpecialEntitySava(pair, orgPos, dimMenber, info);
				// The check uses the process number as read from the cell or page, before any
				// mapping.
				if ("ERpt".equalsIgnoreCase(proNum) || "EIRpt".equalsIgnoreCase(proNum)
						|| "ERAdj".equalsIgnoreCase(proNum)) {
					dimMenber = dealSpecialProcessSava(proNum, proPos, dimMenber, info);
				}
			

				cellSet.set(dimMenber, FacTabFieldDefEnum.FIELD_MONEY.getField(), entry.getValue());

				StringBuilder tempInfo = new StringBuilder();
				for (int i = 0; i < dimMenber.length; i++) {
					// rowColDimNumberList needs at least as many entries as dimMenber after the
					// appends, or get(i) fails.
					tempInfo.append(rowColDimNumberList.get(i)).append('(').append(dimMenber[i]).append(")-");
				}
				// The log is built before updateBeforeValueMap is updated, so it still sees the
				// previous value. The trailing "-" of the cell part is removed, while
				// dimMemberInfo keeps its own.
				logInfoList[pos] = AnalyticsSolutionService.getAnalyticsSolutionService()
						.buildSingleSaveLog(updateBeforeValueMap, entry, row, col,
								String.format("%s%s", dimMemberInfo, tempInfo.deleteCharAt(tempInfo.length() - 1)),
								getUserId(), getModelId());
				// Null is stored as "" so the next save compares against an empty value.
				updateBeforeValueMap.put(row + "," + col, entry.getValue() == null ? "" : entry.getValue());
				updateCellInfo.add(row + "," + col);
				pos++;
			}

		}
		return updateCellInfo;
	}


	/**
	 * The fixed Currency dimension is removed on every call. After the first saved cell nothing
	 * matches, so the removal does no further harm. The member is appended only when
	 * isNeedAddCurrency() is false.
	 */
	private String[] dealSpecialCurrencySave(Pair<String, String> pair, int curPos, String[] dimMenber,
			SaveCommandInfo info) {
		if (curPos >= 0) {
			dimMenber[curPos] = pair.p2;
		} else {
			Iterator<FixedDimension> iterator = info.getFixedDimensions().iterator();
			while (iterator.hasNext()) {
				FixedDimension next = iterator.next();
				if ("Currency".equalsIgnoreCase(next.getName())) {
					iterator.remove();
				}

			}
			if (!isNeedAddCurrency()) {
				String[] temDimMember = Arrays.copyOf(dimMenber, dimMenber.length + 1);
				temDimMember[dimMenber.length] = pair.p2;
				dimMenber = temDimMember;
			}
		}
		return dimMenber;
	}


	/**
	 * Like the currency step, except the entity member is always appended once the fixed Entity
	 * dimension is removed.
	 */
	private String[] dealSpecialEntitySava(Pair<String, String> pair,int orgPos,String[] dimMenber,
			SaveCommandInfo info) {
		if (orgPos>=0) {
			dimMenber[orgPos] = pair.p1;
		} else {
			Iterator<FixedDimension> iterator = info.getFixedDimensions().iterator();
			while (iterator.hasNext()) {
				FixedDimension next = iterator.next();
				if ("Entity".equalsIgnoreCase(next.getName())) {
					iterator.remove();
				}

			}
			String[] temDimMember = Arrays.copyOf(dimMenber, dimMenber.length + 1);
			temDimMember[dimMenber.length] = pair.p1;
			dimMenber = temDimMember;
		}
		return dimMenber;
	}
	
	/**
	 * Maps ERpt to Rpt, EIRpt to IRpt and ERAdj to RAdj. Any other number gives "", so callers
	 * pass only these three.
	 */
	private String[] dealSpecialProcessSava(String processNum,int proPos,String[] dimMember,
			SaveCommandInfo info) {
		String tarProNum= "";
		if("ERpt".equalsIgnoreCase(processNum)) {
			tarProNum = "Rpt";
		}else if("EIRpt".equalsIgnoreCase(processNum)) {
			tarProNum = "IRpt";
		}else if("ERAdj".equalsIgnoreCase(processNum)) {
			tarProNum = "RAdj";
		}
		if (proPos>=0) {
			dimMember[proPos] =tarProNum;
		} else {
			Iterator<FixedDimension> iterator = info.getFixedDimensions().iterator();
			FixedDimension fixedDimension =null;
			while (iterator.hasNext()) {
				FixedDimension next = iterator.next();
				if ("Process".equalsIgnoreCase(next.getName())) {
					iterator.remove();
					fixedDimension = new FixedDimension("Process", tarProNum);
				}
			}
			// The replacement is added after iteration ends, because adding during the loop would
			// break the iterator. It is added only if a fixed Process dimension existed.
			if(fixedDimension!=null) {
				info.getFixedDimensions().add(fixedDimension);
			}
		}
		return dimMember;
	}
	
	
	/**
	 * Each dimension number, lower-cased, is the page field sign. Every dimension must have a
	 * selected member. Each entry ends with "-" so the cell part can follow directly.
	 */
	private void dealCommonDim(List<String> dimNumberList,SaveCommandInfo info,StringBuilder dimMemberInfo) {
		for (String dimNumber:dimNumberList) {
			DynamicObject obj =(DynamicObject) getValue(dimNumber.toLowerCase(Locale.ENGLISH));
			info.addfixedDimension(new String[]{dimNumber,obj.getString("number")});
			dimMemberInfo.append(dimNumber).append('(').append(obj.getString("number")).append(")-");
		}
	}
	

	@Override
	public void afterCreateNewData(EventObject e){
		
		// The context menu is hidden before the base setup runs.
		AnalyticsSheetService.getService().hideContextMenu(this.getClientViewProxy(), "report");
		super.afterCreateNewData(e);

		String bizAppId = getBizAppId();
		if (StringUtil.equals(bizAppId, ApplicationTypeEnum.RPT.getAppnum())) {
			getView().setVisible(false, "btn_analysishelper");
		}
		getPageCache().put("mainpageid", this.getView().getPageId());
		Long solutionId = (Long) this.getView().getFormShowParameter().getCustomParam("key_analyid");
		Long modelId;
		// When opened for a saved solution ("key_analyid"), the model comes from the page.
		// Otherwise it comes from the user's selection, and a "model" form parameter overrides it.
		if (solutionId != null) {
			modelId = getModelId();
		} else {
			String modelIdStr = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model");
			if (StringUtil.isEmptyString(modelIdStr)) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择一个体系", "AnalyticsSolutionDataPlugin_22",
						"fi-bcm-formplugin", new Object[0]));
				hidePageDim();
				return;
			}
			modelId = (Long) this.getFormCustomParam("model");
			if (modelId == null) {
				modelId = Long.parseLong(modelIdStr);
			}
		}

		// 锁定前景色/背景色工具栏项
		lockToolbarItems();

		this.getModel().setValue("model", modelId);
		updateModelCache(modelId);

		showToolBtn(modelId);

		this.getModel().setValue("showtype", "btn_numname");
		// Members with no data are filtered unless the page was opened from a report.
		this.getModel().setValue("filternodatamember", !getFormCustomParam("open_from_report", false));
		initParam();
		buildAllData();
		showDimDesigner();
		this.settingControlIsVisibleByConfigParam();
		Object openFirstOrg = getFormCustomParam("openFirstOrg");
		// Simulates a double-click on the first data row (row colDimSize, column 0) to open the
		// first organisation. The "openFirstOrg" flag is set only for the length of that call.
		if (openFirstOrg != null) {
			getPageCache().put("openFirstOrg", "open");
			SearchHelper.setObjectCache(getView(), "cellSelectRow", 1);
			AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(),getPageCache());
			int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(),getPageCache());
			doubleClickLockedCell(colDimSize, 0);
			getPageCache().put("openFirstOrg", null);
		}

		if (solutionId != null) {
			changeAnalytisSolutionScheme(solutionId);
		}
		// The log button is hidden on every open; the "query" log entry is written after the data
		// is built.
		this.getView().setVisible(false, "btn_savelog");
		this.writeLog(ResManager.loadKDString("查询", "AnalyticsSolutionDataPlugin_23", "fi-bcm-formplugin", new Object[0]),
				ResManager.loadKDString("查询成功", "AnalyticsSolutionDataPlugin_24", "fi-bcm-formplugin", new Object[0]));

	
		
	}

	private void lockToolbarItems() {
		List<Map<String, Object>> toolbarItems = new ArrayList<>(10);
		toolbarItems.add(MapInitHelper.ofMap(SpreadProperties.LockToolbarItemsMethod.NAME.k(),SpreadProperties.ToolbarItemNamesEnum.ForeAndBackColor,
				SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(),true));
		SpreadClientInvoker.invokeLockToolbarItems(getClientViewProxy(), "report", toolbarItems);
	}

	private void updateModelCache(long modelId)
	{
		// Caches the model id and number in the page cache for later lookups on this page.
		QFilter qfilter = new QFilter("id", "=", modelId);
		DynamicObject md = QueryServiceHelper.queryOne("bcm_model", "id,number", new QFilter[]{qfilter});
		getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
		getPageCache().put("KEY_MODEL_NUMBER", md.getString("number"));
	}

	private void settingControlIsVisibleByConfigParam() {	
		// The source-data query button shows only when ConfigServiceHelper.isHwApp() is true.
		if(!ConfigServiceHelper.isHwApp()) {
			this.getView().setVisible(false, "btn_querysrcdata");	
		}
	
	}

	


	/**
	 * 获取当前选择单元格维度成员的信息
	 */
	public void fetchCellInfo() {
		Map<String, Object> cellInfo = this.getCellInfo();
		if (cellInfo == null) {
			return;
		}
		FormShowParameter formparam = new FormShowParameter();
		formparam.setFormId("bcm_crossdiminfo");
		formparam.setParentPageId(this.getView().getPageId());
		formparam.getOpenStyle().setShowType(ShowType.Modal);
		formparam.setCustomParam("showMessage", cellInfo.get("infoText").toString());
		this.getView().showForm(formparam);
	}

	/**
	 * 获取当前选择单元格的信息
	 * 
	 * @return
	 */
	private Map<String, Object> getCellInfo() {
		// Only the start cell of the selection is used.
		SpreadSelector selector = getSpreadSelector();
		int rowNumber = selector.getStartRow();
		int colNumber = selector.getStartCol();
		Sheet sheet = this.getEffectiveSheet();
		Cell cell = sheet.getCell(rowNumber, colNumber);
		// 如果是数据区域
		if (cell.isMdDataDomain()) {
			Map<String, String> dimNumber2MembNumber = new HashMap<>();
			StringBuilder info = new StringBuilder();
			for (Element e : getPage(getView()).findAreaBySign("pagedimpanel").getElementListList()) {
				DynamicObject mem = (DynamicObject) getValue(e.getSign());
				if (mem != null) {
					DynamicObject dim = (DynamicObject) mem.get("dimension");
					dimNumber2MembNumber.put(dim.getString("number"), mem.getString("number"));
					info.append(dim.getString("name")).append("|").append(mem.getString("number"))
							.append("  ").append(mem.getString("name")).append(";\n");
					// 找到上级
					if ("bcm_entitymembertree".equalsIgnoreCase(dim.getString("membermodel"))) {
						IDNumberTreeNode numberTreeNode = MemberReader.findMemberById(this.getModelId(),
								"bcm_entitymembertree", mem.getLong("id"));
						if (numberTreeNode != null && numberTreeNode.getId().longValue() != -1) {
							IDNumberTreeNode parent = numberTreeNode.getParent();
							if (parent != null) {
								info.append(ResManager.loadKDString("上级组织|", "AnalyticsSolutionDataPlugin_26",
										"fi-bcm-formplugin", new Object[0])).append(parent.getNumber()).append("  ")
										.append(parent.getName()).append(";\n");
							}
						}
					}
				}
			}
			info.append(getSelectCellMessage(true, dimNumber2MembNumber, "|"));
			Map<String, Object> cellInfo = new HashMap<>();
			// The value is the StringBuilder itself; callers use toString.
			cellInfo.put("infoText", info);
			cellInfo.put("dimNumber2MembNumber", dimNumber2MembNumber);
			return cellInfo;
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请选择数据区域的单元格。", "AnalyticsSolutionDataPlugin_25",
					"fi-bcm-formplugin", new Object[0]));
			return null;
		}
	}

	/**
	 * Same as getCellInfo() but for a given cell instead of the selection.
	 */
	private Map<String, Object> getCellInfo(int rowNumber, int colNumber) {
		Sheet sheet = this.getEffectiveSheet();
		Cell cell = sheet.getCell(rowNumber, colNumber);
		// 如果是数据区域
		if (cell.isMdDataDomain()) {
			Map<String, String> dimNumber2MembNumber = new HashMap<>();
			StringBuilder info = new StringBuilder();
			for (Element e : getPage(getView()).findAreaBySign("pagedimpanel").getElementListList()) {
				DynamicObject mem = (DynamicObject) getValue(e.getSign());
				if (mem != null) {
					DynamicObject dim = (DynamicObject) mem.get("dimension");
					dimNumber2MembNumber.put(dim.getString("number"), mem.getString("number"));
					info.append(dim.getString("name")).append("|").append(mem.getString("number"))
							.append("  ").append(mem.getString("name")).append(";\n");
					// 找到上级
					if ("bcm_entitymembertree".equalsIgnoreCase(dim.getString("membermodel"))) {
						IDNumberTreeNode numberTreeNode = MemberReader.findMemberById(this.getModelId(),
								"bcm_entitymembertree", mem.getLong("id"));
						if (numberTreeNode != null && numberTreeNode.getId().longValue() != -1) {
							IDNumberTreeNode parent = numberTreeNode.getParent();
							if (parent != null) {
								info.append(ResManager.loadKDString("上级组织|", "AnalyticsSolutionDataPlugin_26",
										"fi-bcm-formplugin", new Object[0])).append(parent.getNumber()).append("  ")
										.append(parent.getName()).append(";\n");
							}
						}
					}
				}
			}
			info.append(getSelectCellMessage(true, dimNumber2MembNumber, "|", rowNumber, colNumber));
			Map<String, Object> cellInfo = new HashMap<>();
			cellInfo.put("infoText", info);
			cellInfo.put("dimNumber2MembNumber", dimNumber2MembNumber);
			return cellInfo;
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请选择数据区域的单元格。", "AnalyticsSolutionDataPlugin_25",
					"fi-bcm-formplugin", new Object[0]));
			return null;
		}
	}

	/**
	 * 
	 * 绑定行列维度单元格F7
	 * 
	 */
	private void bindCellF7Mapping() {
		List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService()
				.getRowColDimNumberList(this.getView(), getPageCache());
		int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(this.getView(),getPageCache());
		int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(this.getView(),getPageCache());
		// No F7 binding is sent when there are no row or column dimensions.
		if (rowColDimNumberList.isEmpty()) {
			return;
		}
		// 1. 绑定行维度区域F7
		Sheet sheet = this.getEffectiveSheet();
		// 绑定 从 维度行结束 到 sheet结束行+2000 ，行维 从0开始到 ，维度列 结束列+50 的F7
		int maxRow = 2000;
		int maxCol = 50;

		Map<String, Object> features = new HashMap<>(16);
		List<Map<String, Object>> items = new ArrayList<>(10);
		// The row dimension area covers rows colDimSize to maxRowCount + 1999 and columns 0 to
		// rowDimSize - 1. For example, colDimSize 2, rowDimSize 3 and 10 sheet rows give rows
		// 2–2011 × 3 columns, or 6030 cells. The margin keeps F7 working on rows added later.
		for (int r = colDimSize; r < maxRow + sheet.getMaxRowCount(); r++) {
			for (int c = 0; c < rowDimSize; c++) {
				Map<String, Object> feature = new HashMap<>(16);
				feature.put(SpreadProperties.SetF7TypeCellMethod.R.k(), r);
				feature.put(SpreadProperties.SetF7TypeCellMethod.C.k(), c);
				items.add(feature);
			}
		}
		features.put(SpreadProperties.SetF7TypeCellMethod.CELL.k(), items);
		features.put(SpreadProperties.SetF7TypeCellMethod.SELECTTYPE.k(), 0);
		features.put(SpreadProperties.SetF7TypeCellMethod.LOCKCLICKABLE.k(), true);
		SpreadClientInvoker.invokeSetF7TypeCellMethod(getClientViewProxy(), "report", features);

		// 2. 绑定列维度区域F7
		Map<String, Object> features2 = new HashMap<>(16);
		List<Map<String, Object>> items2 = new ArrayList<>(10);
		for (int r = 0; r < colDimSize; r++) {
			// The column dimension area covers the header rows and runs 50 columns past the
			// sheet's current width.
			for (int c = rowDimSize; c < sheet.getMaxColumnCount() + maxCol; c++) {
				Map<String, Object> feature = new HashMap<>(16);
				feature.put(SpreadProperties.SetF7TypeCellMethod.R.k(), r);
				feature.put(SpreadProperties.SetF7TypeCellMethod.C.k(), c);
				items2.add(feature);
			}
		}
		features2.put(SpreadProperties.SetF7TypeCellMethod.CELL.k(), items2);
		features2.put(SpreadProperties.SetF7TypeCellMethod.SELECTTYPE.k(), 0);
		features2.put(SpreadProperties.SetF7TypeCellMethod.LOCKCLICKABLE.k(), true);
		SpreadClientInvoker.invokeSetF7TypeCellMethod(getClientViewProxy(), "report", features2);

	}

	
}
