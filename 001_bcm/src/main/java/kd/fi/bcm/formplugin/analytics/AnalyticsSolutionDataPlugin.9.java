package kd.fi.bcm.formplugin.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.fi.bcm.common.AnalyticsSolutionDataConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsDimMemService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSolutionService;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public class AnalyticsSolutionDataPlugin extends AbstractTemplateBasePlugin implements DynamicPage, MainPage {

	private boolean isDoubleClick;

	private void fillMoreCell(Sheet sheet, Cell cell, int insertCount, int dimSize, List<Map<String, Object>> cellValues, boolean isRow) {
		int colNumber = cell.getCol();
		int rowNumber = cell.getRow();
		int r = isRow ? rowNumber + insertCount : rowNumber;
		int c = isRow ? colNumber : colNumber + insertCount;
		for (int j = 0; j < dimSize; j++) {
			String value = "+  " + AnalyticsSolutionDataConstant.getMoreMessage();
			Cell moreCell = sheet.getCell(isRow ? r : j, isRow ? j : c);
			// For a column the header index j is matched against the row, and for a row it is
			// matched against the column. Only that header cell shows the "more" text and takes
			// over the expansion state.
			if (j == rowNumber && !isRow || isRow && j == colNumber) {
				moreCell.setValue(value);
				cellValues.add(packedUpdateCellMap(r, c, value));
				Integer curCol = (Integer) cell.getUserObject("solution_currentcell");
				// The cursor moves from the clicked cell to the "more" cell, so only the "more"
				// cell carries it for the next expansion.
				cell.removeUserObject("solution_currentcell");
				moreCell.setUserObject("solution_currentcell", curCol);
				moreCell.setUserObject("dimMember", cell.getUserObject("dimMember"));
				moreCell.setUserObject("id", cell.getUserObject("id"));
				moreCell.setUserObject("level", cell.getUserObject("level"));
				moreCell.setUserObject("ti", cell.getUserObject("ti"));
				moreCell.setUserObject("cellFlag", cell.getUserObject("cellFlag"));
				moreCell.setUserObject("openParent", cell.getUserObject("openParent"));
				moreCell.setUserObject("openCount", cell.getUserObject("openCount"));
			} else {
				// The other header cells copy the members of the clicked row or column, so the
				// "more" line keeps the same dimension context.
				Cell tabCell = sheet.getCell(isRow ? rowNumber : j, isRow ? j : colNumber);
				moreCell.setUserObject("dimMember", tabCell.getUserObject("dimMember"));
				moreCell.setUserObject("id", tabCell.getUserObject("id"));
				moreCell.setUserObject("level", tabCell.getUserObject("level"));
				moreCell.setUserObject("ti", tabCell.getUserObject("ti"));
			}
		}
	}

	private void lockMoreCell(Cell cell, int insertCount, Sheet sheet, boolean isRow) {
		int rowNumber = cell.getRow();
		int colNumber = cell.getCol();
		Map<String, Object> map = new HashMap<>(16);
		int r = isRow ? rowNumber + insertCount : 0;
		int c = isRow ? 0 : colNumber + insertCount;
		// Marks a whole row (1 x max columns) or a whole column (max rows x 1) at the "more"
		// position. The range is cached under "lock_more_cell" for later use.
		int rc = isRow ? 1 : sheet.getMaxRowCount();
		int cc = isRow ? sheet.getMaxColumnCount() : 1;
		map.put(SpreadProperties.UnlockCellMethod.R.k(), r);
		map.put(SpreadProperties.UnlockCellMethod.C.k(), c);
		map.put(SpreadProperties.UnlockCellMethod.RC.k(), rc);
		map.put(SpreadProperties.UnlockCellMethod.CC.k(), cc);
		getPageCache().put("lock_more_cell", ObjectSerialUtil.toByteSerialized(map));
		// 设置缩进
		if (isRow) {
			// Only rows are indented, two levels deeper than the member's "ti" value.
			SearchHelper.setIndent(this.getClientViewProxy(), "report", r, colNumber, 1, 1,
					(Integer) cell.getUserObject("ti", 0) + 2);
		}
		SearchHelper.setCellBackColor(this.getClientViewProxy(), "report", r, c, rc, cc, "#8594f0", false);
	}

	/**
	 * 方法功能描述: 删除“更多”所在的行或列
	 * 
	 */
	private void deleteMoreCell(boolean isRow, int rowNumber, int colNumber, Sheet sheet) {
		SpreadEasyInvoker easyInvoker = new SpreadEasyInvoker(this.getClientViewProxy(), "report");
		if (isRow) {
			// The client grid and the server-side sheet are both cut by one line, so their row and
			// column indexes stay aligned.
			easyInvoker.batchDelRow(rowNumber, 1);
			sheet.delRow(rowNumber);
		} else {
			easyInvoker.batchDelCol(colNumber, 1);
			sheet.delColumn(colNumber);
		}
	}

	/**
	 * 方法功能描述：获取选中单元格成员的下级成员
	 * 
	 */
	private List<IDNumberTreeNode> getSonDataBySelectRow(Cell cell, int colNumber, boolean isShowRow) {
		// 获取当前所点击单元格的成员id
		long memberId = (Long) cell.getUserObject("id");
		List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(getView(),
				getPageCache());
		String dimNum = rowColDimNumberList.get(colNumber);
		// 按id查找当前成员
		IDNumberTreeNode node = MemberReader.findMemberById(getModelId(),
				DimEntityNumEnum.getEntieyNumByNumber(dimNum), memberId);
		// If no children are found by id, the member is read again by its number from
		// "selfDimMem".
		if (node.getChildren().isEmpty()) {
			String modelNum = MemberReader.findModelNumberById(getModelId());
			// 无下级时以成员编码重查成员
			String dimMenNum = cell.getUserObject("selfDimMem").toString();
			node = MemberReader.findMemberByNumber(modelNum, dimNum, dimMenNum);
		}
		List<IDNumberTreeNode> childs = node.getChildren();
		List<IDNumberTreeNode> allchilds = node.getAllChildren();
		// 是否过滤汇总数据
		Object filteragg = getView().getModel().getValue("filteragg");
		boolean filterAgg = filteragg != null ? Boolean.parseBoolean(filteragg.toString()) : false;

		// 过滤当前年和上一年
		if (DimTypesEnum.YEAR.getNumber().equals(dimNum)) {
			childs = childs.stream().filter(
					child -> !StringUtil.equals(child.getNumber(), "LastYear") && !StringUtil.equals(child.getNumber(), "CurrentYear"))
					.collect(Collectors.toList());
			allchilds = allchilds.stream().filter(
					child -> !StringUtil.equals(child.getNumber(), "LastYear") && !StringUtil.equals(child.getNumber(), "CurrentYear"))
					.collect(Collectors.toList());
		} else if (DimTypesEnum.PERIOD.getNumber().equals(dimNum)) {
			childs = childs.stream()
					.filter(child -> !StringUtil.equals(child.getNumber(), "LastPeriod")
							&& !StringUtil.equals(child.getNumber(), "CurrentPeriod"))
					.collect(Collectors.toList());
			allchilds = allchilds.stream()
					.filter(child -> !StringUtil.equals(child.getNumber(), "LastPeriod")
							&& !StringUtil.equals(child.getNumber(), "CurrentPeriod"))
					.collect(Collectors.toList());
		} else if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
			// A double-click clears the org cache for the direct children only, while other
			// expansions clear it for all descendants.
			AnalyticsDimMemService.removeOrgCache(this, isDoubleClick ? childs : allchilds);
			List<Long> idList = AnalyticsDimMemService.getAnalyticsDimMemService().getDisableOrg(getView(), getPageCache(), getModelId(), null, filterAgg);
			childs = childs.stream().filter(n -> !StringUtil.equals(n.getNumber(), "RateEntity") && !idList.contains(n.getId())).collect(Collectors.toList());
			allchilds = allchilds.stream().filter(n -> !StringUtil.equals(n.getNumber(), "RateEntity") && !idList.contains(n.getId())).collect(Collectors.toList());
		}
		// Members with the SKIP aggregation are dropped only from the direct children. openCount
		// built from allchilds still counts them.
		if (filterAgg) {
			// 选中过滤汇总时，不显示聚合方式为忽略的成员
			childs = childs.stream()
					.filter(n -> !AggOprtEnum.SKIP.name.equals(n.getAggOprt()))
					.collect(Collectors.toList());
		}
		// 排序
		childs.sort(Comparator.comparingInt(IDNumberTreeNode::getdSeq));
		if (isDoubleClick) {
			// 设置阈值,每次最多只能取20000/列数（行数）个
			childs = filterThresholdChilds(cell, isShowRow, childs);
		} else {
			cell.setUserObject("openCount", allchilds.size());
		}
		// An empty result only shows a tip. Callers receive an empty list and must handle it.
		if (childs.isEmpty()) {
			this.getView().showTipNotification(ResManager
					.loadKDString("直接下级聚合算法是忽略，请切换维度成员后重试。", "AnalyticsSolutionDataPlugin_53", "fi-bcm-formplugin"));
		}
		return childs;
	}

	/**
	 * 设置阈值，展开时每次最多取20000/列数（行数）个下级，其余从上次读取的位置继续
	 */
	private List<IDNumberTreeNode> filterThresholdChilds(Cell cell, boolean isShowRow, List<IDNumberTreeNode> childs) {
		Sheet sheet = getEffectiveSheet();
		AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
		int exitRowOrColSize = isShowRow ? sheet.getMaxColumnCount() : sheet.getMaxRowCount();
		int row = (Integer) cell.getUserObject("solution_currentcell", 0);
		// Integer division, so Math.floor changes nothing. With 40 columns each expansion takes
		// 500 children. A row or column count above 20000 would give 0, which is raised to 1 so an
		// expansion always takes at least one child.
		int size = (int) Math.floor(20000 / exitRowOrColSize);
		if (size == 0) {
			size = 1;
		}
		// 是否首次展开
		boolean isFirst = row == 0;
		int count = row;// 已展开的节点数量
		int rowNum = cell.getRow();
		int colNum = cell.getCol();
		List<IDNumberTreeNode> nodeList = new ArrayList<>(16);
		int start = row;// 开始读取的节点数
		if (row != 0) {
			start = row - 1;
		}
		if (childs.size() > start + size) {
			for (int i = start; i < start + size; i++) {
				nodeList.add(childs.get(i));
			}
			childs = nodeList;
			// The stored cursor is the next start index plus one, so it is never 0 while children
			// remain, and 0 can mean "first expansion". For example, with size 500 and 1200
			// children: the first pass takes 0..499 and stores 501, the second takes 500..999 and
			// stores 1001, and the third takes 1000..1199 in the else branch.
			count = isFirst ? childs.size() + 1 : count + childs.size();
			cell.setUserObject("solution_currentcell", count);
		} else {
			// The last chunk clears the cursor, so the next expansion of this cell counts as a
			// first one again.
			cell.removeUserObject("solution_currentcell");
			count = childs.size();
			if (!isFirst) {
				for (int i = start; i < count; i++) {
					nodeList.add(childs.get(i));
				}
				childs = nodeList;
			}
		}
		// On later expansions the click comes from the "more" cell, so openCount is written to the
		// cell that lies the stored cursor value back along the expansion axis.
		if (isFirst) {
			cell.setUserObject("openCount", count);
		} else if (isShowRow) {
			sheet.getCell(rowNum - row, colNum).setUserObject("openCount", count);
		} else {
			sheet.getCell(rowNum, colNum - row).setUserObject("openCount", count);
		}
		return childs;
	}

	/**
	 * 方法功能描述: 获取插入行的每一个维度的成员
	 * 
	 */
	private List<IDNumberTreeNode>[] getInsertDimMemberInfo(int colNumber, Cell cell, Sheet sheet) {
		List<IDNumberTreeNode> col = getSonDataBySelectRow(cell, colNumber, true);
		// Returns null when there is nothing to insert.
		if (col.isEmpty()) {
			return null;
		}
		DynamicObject so = AnalyticsSolutionService.getAnalyticsSolutionService()
				.getAnalyticsSolutionDynamicObject(getView(), getPageCache());
		DynamicObjectCollection rowDimList = so.getDynamicObjectCollection("rowdim");
		// Sorting by roworderindex_id makes each array index match the sheet column of that row
		// dimension.
		Collections.sort(rowDimList, SearchHelper.getCompareMethod("roworderindex_id"));
		List<IDNumberTreeNode>[] result = new List[rowDimList.size()];
		// True when more than one child is inserted. The process member is forced to "Rpt" only
		// when a single child is inserted.
		boolean isleaf = col.size() > 1;
		for (int i = 0; i < result.length; i++) {
			if (i == cell.getCol()) {
				result[i] = col;
			} else {
				DynamicObject dimObj = (DynamicObject) rowDimList.get(i);
				DynamicObject dim = dimObj.getDynamicObject("rowdimid");
				if (getFormCustomParam("openFirstOrg") != null
						&& "process".equalsIgnoreCase(dim.getString("number")) && !isleaf) {
					IDNumberTreeNode node = MemberReader.findProcessMemberByNum(getModelNumber(), "Rpt");
					if (node != null) {
						result[i] = Collections.singletonList(node);
					}
				} else if (getFormCustomParam("openFirstOrg") != null
						&& "audittrail".equalsIgnoreCase(dim.getString("number"))) {
					IDNumberTreeNode node = MemberReader.findMemberByNumber(getModelNumber(),
							DimTypesEnum.AUDITTRIAL.getNumber(), "ATTotal");
					if (node != null) {
						result[i] = Collections.singletonList(node);
					}
				} else {
					Cell tempCell = sheet.getCell(cell.getRow(), i);
					IDNumberTreeNode node = MemberReader.findMemberById(getModelId(),
							DimEntityNumEnum.getEntieyNumByNumber(dim.getString("number")),
							(Long) tempCell.getUserObject("id"));
					// An entry stays null when no member is found for that dimension.
					if (node != null) {
						result[i] = Collections.singletonList(node);
					}
				}
			}
		}
		return result;
	}

	private void setNewRowDataCellStatus(int rowNumber, int rowDimSize, int colDimSize, Sheet sheet, List<Map<String, Object>> cellValues, int insertCount) {
		for (int i = rowNumber; i < rowNumber + insertCount; i++) {
			for (int j = rowDimSize; j < sheet.getMaxColumnCount(); j++) {
				Cell rowCell = sheet.getCell(i, rowDimSize - 1);
				Cell colCell = sheet.getCell(colDimSize - 1, j);
				Cell dataCell = sheet.getCell(i, j);
				if (rowCell.getUserObject("dimMember") != null && colCell.getUserObject("dimMember") != null) {
					// A data cell's member key is the last row-header member and the last
					// column-header member, joined by a comma. It is only set when both are
					// present.
					dataCell.setUserObject("dimMember",
							rowCell.getUserObject("dimMember") + "," + colCell.getUserObject("dimMember"));
				}
			}
		}
		SearchHelper.clearCellsStyle(this.getClientViewProxy(), "report", rowNumber, rowDimSize, insertCount,
				sheet.getMaxColumnCount() - rowDimSize);
	}

	private void setNewColDataCellStatus(int colNumber, int rowDimSize, int colDimSize, Sheet sheet, int insertCount) {
		for (int i = colDimSize; i < sheet.getMaxRowCount(); i++) {
			for (int j = colNumber; j < colNumber + insertCount; j++) {
				Cell rowCell = sheet.getCell(i, rowDimSize - 1);
				Cell colCell = sheet.getCell(colDimSize - 1, j);
				Cell dataCell = sheet.getCell(i, j);
				if (rowCell.getUserObject("dimMember") != null && colCell.getUserObject("dimMember") != null) {
					dataCell.setUserObject("dimMember",
							rowCell.getUserObject("dimMember") + "," + colCell.getUserObject("dimMember"));
				}
			}
		}
		SearchHelper.clearCellsStyle(this.getClientViewProxy(), "report", colDimSize, colNumber,
				sheet.getMaxRowCount() - colDimSize, insertCount);
	}

	private void setNewRowDim(int rowNumber, int colNumber, Sheet sheet, Cell cell, List<IDNumberTreeNode>[] dimAndMember,
			List<Map<String, Object>> cellValues) {
		// The insert position is shifted by the row offset cached under "cellSelectRow".
		int jumpCount = (Integer) SearchHelper.getObjectCache(this.getView(), "cellSelectRow");
		buildTableHead(dimAndMember, jumpCount + rowNumber, sheet, cellValues, false, 0,
				(String) cell.getUserObject("cellFlag"), null, cell);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		initSpreadListener();
		this.addClickListeners("btn_hide", "btn_float");
	}

	@Override
	protected void initBasedataEditSingleMemberF7(String f7Key, BasedataEditSingleMemberF7 f7) {
		super.initBasedataEditSingleMemberF7(f7Key, f7);
		Map<String, Object> customParam = new HashMap<String, Object>(16);
		customParam.put("queryExchangeRate", "true");
		customParam.put("showCurrencyPC", "true");
		customParam.put("from", "DimDesignerControlPlugin");
		f7.setCustomData(customParam);
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		// Nothing is handled when the model check fails.
		if (checkModel(false)) {
			return;
		}
		switch (key) {
		case "btn_hide":
			this.getView().setVisible(Boolean.FALSE, new String[] { "designerpanel" });
			// The embedded designer view is closed and the close action is sent, so the client
			// drops it as well.
			if (this.getPageCache().get("designer") != null) {
				String pageId = this.getPageCache().get("designer");
				this.getPageCache().remove("designer");
				IFormView childFormView = this.getView().getView(pageId);
				childFormView.close();
				this.getView().sendFormAction(childFormView);
			}
			this.showPageDim(false);
			break;
		case "btn_float":
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setCustomParam("model", getModelId());
			showParameter.setCustomParam("modelNumber", getModelNumber());
			showParameter.setFormId("bcm_analyticsdimdesign");
			showParameter.setCloseCallBack(new CloseCallBack(this, "dimcfgcallback"));
			showParameter.getOpenStyle().setShowType(ShowType.Floating);
			FormConfig formConfig = FormMetadataCache.getFormConfig("bcm_analyticsdimdesign");
			formConfig.setHeight(new LocaleString("500px"));
			showParameter.setFormConfig(formConfig);
			// The page id comes from the page cache, so reopening the floating designer reuses the
			// same page.
			String pageId = this.getPageIdAndCache(this.getPageCache(), "bcm_analyticsdimdesign");
			showParameter.setPageId(pageId);
			showParameter.setCaption(
					ResManager.loadKDString("设计器", "AnalyticsSolutionDataPlugin_41", "fi-bcm-formplugin"));
			this.getView().showForm(showParameter);
			this.getView().setVisible(Boolean.FALSE, new String[] { "designerpanel" });
			if (this.getPageCache().get("designer") != null) {
				String designPageId = this.getPageCache().get("designer");
				this.getPageCache().remove("designer");
				// The designer view is looked up on the main view here, unlike the hide branch,
				// which uses this view.
				IFormView childFormView = this.getView().getMainView().getView(designPageId);
				childFormView.close();
				this.getView().sendFormAction(childFormView);
			}
			break;
		default:
			break;
		}

	}
	
}
