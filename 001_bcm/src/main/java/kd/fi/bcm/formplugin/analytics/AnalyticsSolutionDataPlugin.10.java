package kd.fi.bcm.formplugin.analytics;

import com.google.common.collect.Lists;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsDimMemService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSolutionService;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.model.StatusBarModel;

public class AnalyticsSolutionDataPlugin extends AbstractTemplateBasePlugin implements DynamicPage, MainPage {

	private boolean unNumTip = false;

	private void initSpreadListener() {
		// cell选择事件
		registerBeforeEvent(EventConstant.ActionName.CELL_SELECT, event -> {
			SpreadPostDataInfo selectCell = (SpreadPostDataInfo) event.getSource();
			// Caches the number of selected rows for later use by other handlers.
			SearchHelper.setObjectCache(getView(), "cellSelectRow", selectCell.getSelRows().size());
			setReportStatusBar();
			checkAndSendMsgToAnalysisHelper();
		});

		// 值修改事件
		registerBeforeEvent(EventConstant.ActionName.UPDATE_VALUE, e -> {
			Cell cell = (Cell) e.getSource();
			if (cell.isMdDataDomain()) {
				Variant val = new Variant((Object) e.getParam());
				if (!val.isNull()) {
					if (!val.isNumber()) {
						// Cancels the edit, clears the cell on the server and sends a matching
						// empty-value command so the client shows the cell cleared as well.
						e.setCancel(true);
						cell.setValue(null);
						this.mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), null)));
						// The tip is shown only once per plugin instance, however many non-numeric
						// entries follow.
						if (!unNumTip) {
							unNumTip = true;
							String message = ResManager.loadKDString("不支持填入非数值内容!",
									"AnalyticsSolutionDataPlugin_42", "fi-bcm-formplugin", new Object[0]);
							this.getView().showTipNotification(message);
						}
					}
				}
			}
		});

		// 值修改事件
		registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, event -> {
			Cell cell = (Cell) event.getSource();
			//更新 F7控件展示值
			Object value = cell.getValue();
			if(value != null) {
				int row = cell.getRow();
				int col = cell.getCol();
				int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
				int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
				Sheet sheet = this.getEffectiveSheet();
				boolean isRow = true;
				boolean isRowOrColDim = false;
				// Layout rule: the first rowDimSize columns hold row-dimension members and the
				// first colDimSize rows hold column-dimension members. With rowDimSize=2 and
				// colDimSize=3, (4,1) is a row dimension, (1,5) is a column dimension, and the
				// corner cell (1,1) is neither.
				if(colDimSize <= row && col < rowDimSize){//行维度
					isRowOrColDim = true;
				}else if(rowDimSize <= col && row < colDimSize) {//列维度
					isRow = false;
					isRowOrColDim = true;
				}
				if(isRowOrColDim){
					String dimName = getDinNumberByCell(row, col);
					Object showtype = this.getModel().getValue("showtype");
					// 维度是F7控件
					long memberId = AnalyticsSolutionService.getAnalyticsSolutionService().getMemberIdByName(showtype.toString(), dimName, value.toString(), this.getModelId());
					// A non-positive id means no member has this name; only a found member updates
					// the F7 display and re-caches the spread model.
					if (memberId > 0L) {
						showF7CellValue(this.getModelId(), row, col, sheet, colDimSize, memberId, dimName, isRow);
						//单元格序列化到缓存
						cacheSpreadModel();
					} else {
						this.getView().showTipNotification(ResManager.loadKDString("当前维度成员不存在。","AnalyticsSolutionDataPlugin_43", "fi-bcm-formplugin", new Object[0]));
					}
				}
			}

			// Runs whether or not the value is null, so clearing a data cell is also recorded.
			if (isDataCell(cell.getRow(), cell.getCol())) {
				if (cell.isChangeVal()) {
					// isModified is only ever set to true here; afterSpreadEventHandle then pushes
					// it out.
					this.isModified = true;
				}
				Map<String, Object> updateMap = this.getUpdateMapFromCache();
				// The key has the form "row,col", for example "5,3". A later edit of the same cell
				// overwrites the earlier value, and null values are stored too.
				updateMap.put(cell.getRow() + "," + cell.getCol(), cell.getValue());
				this.cacheUpdateDataMap();
			}
		});
	}

	@Override
	public void afterSpreadEventHandle(EventConstant.ActionName actionName) {
		super.afterSpreadEventHandle(actionName);
		if (this.isModified) {
			setModified(true);
		}
	}

	private boolean isModified;

	/**
	 * Stores the flag in the page cache and also notifies the bcm_analyticsdimdesign page.
	 */
	private void setModified(boolean isModified) {
		this.cacheTrueOrFalseFlag("is_modify", isModified);
		CommandParam commandParam = new CommandParam("bcm_analyticssolutiondata", "bcm_analyticsdimdesign",
				"setModified", isModified);
		this.sendMsg(this.getView(), commandParam);
	}

	/**
	 * Reports modified only when model parameter CM008 is enabled and the cached flag is true.
	 */
	private boolean isModified() {
		boolean canSaveData = ConfigServiceHelper.getBoolParam(this.getModelId(), "CM008");
		return canSaveData && this.isTrueFlagInCache("is_modify");
	}

	private void setReportStatusBar() {
		StatusBarModel statusBarModel = new StatusBarModel();
		statusBarModel.setCellNameStr(this.getSelectCellMessage(false, null, ":"));
		SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), "report", statusBarModel);
	}


	/**
	 * 获取选中单元格的信息,不是选中的多个维度,而是选中的某个单元格
	 *
	 * @param needLineFeed      是否需要换行
	 * @param dimNumber2MembNumber  维度和成员编码的map
	 * @param str               维度成员连接符
	 * @return 单元格信息
	 */
	private String getSelectCellMessage(boolean needLineFeed, Map<String, String> dimNumber2MembNumber, String str) {
		// A start row or column of -1 means nothing is selected, so an empty string is returned.
		if (this.getSpreadSelector().getStartRow() != -1 && this.getSpreadSelector().getStartCol() != -1) {
			int rowNumber = this.getSpreadSelector().getStartRow();
			int colNumber = this.getSpreadSelector().getStartCol();
			Sheet sheet = this.getEffectiveSheet();
			Cell cell = sheet.getCell(rowNumber, colNumber);
			// For a data cell, lists the members of every row dimension and then every column
			// dimension. Any other cell yields "number name", or "" when either is missing.
			if (cell.isMdDataDomain() && Objects.nonNull(cell.getUserObject("dimMember"))) {
				int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), this.getPageCache());
				int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), this.getPageCache());
				StringBuilder sb = new StringBuilder();
				Cell rowCell;
				Cell colCell;
				String connector = " , ";
				if(needLineFeed) {
					connector = ";\n";
				}
				for (int i = 0; i < rowDimSize; i++) {
					rowCell = sheet.getCell(rowNumber, i);
					sb.append(getDinNameByCell(rowNumber, i)).append(str).append((Object) rowCell.getUserObject("selfDimMem")).append("  ").append((Object) rowCell.getUserObject("memName")).append(connector);
					if (needLineFeed) {
						AnalyticsSolutionService.getAnalyticsSolutionService().addParentEntityInfo(rowCell, sb, str, this.getModelId());
					}
					// The map is optional; members without selfDimMem are left out, and a
					// dimension number that repeats keeps the column-axis member written last.
					if (Objects.nonNull(dimNumber2MembNumber) && (rowCell.getUserObject("selfDimMem") != null)) {
						String dimNumber = getDinNumberByCell(rowNumber, i);
						dimNumber2MembNumber.put(dimNumber, rowCell.getUserObject("selfDimMem").toString());
					}
				}
				for (int i = 0; i < colDimSize; i++) {
					colCell = sheet.getCell(i, colNumber);
					sb.append(getDinNameByCell(i, colNumber)).append(str).append((Object) colCell.getUserObject("selfDimMem")).append("  ").append((Object) colCell.getUserObject("memName")).append(connector);
					if (needLineFeed) {
						AnalyticsSolutionService.getAnalyticsSolutionService().addParentEntityInfo(colCell, sb, str, this.getModelId());
					}
					if (Objects.nonNull(dimNumber2MembNumber) && colCell.getUserObject("selfDimMem") != null) {
						String dimNumber = getDinNumberByCell(i, colNumber);
						dimNumber2MembNumber.put(dimNumber, colCell.getUserObject("selfDimMem").toString());
					}
				}
				// Without line feed this drops the second-to-last character, which is the comma of
				// a trailing " , ": "A:x  n , B:y  m , " becomes "A:x  n , B:y  m  ". With line
				// feed it drops only the last character appended.
				return needLineFeed ? sb.deleteCharAt(sb.length() - 1).toString()
						: sb.deleteCharAt(sb.length() - 2).toString();
			} else {
				String number = (String) cell.getUserObject("selfDimMem");
				String name = (String) cell.getUserObject("memName");
				if (Objects.nonNull(number) && Objects.nonNull(name)) {
						return cell.getUserObject("selfDimMem") + " " + cell.getUserObject("memName");
				} else {
					return "";
				}
			}
		} else {
			return "";
		}
	}

	/**
	 * Reads the given cell rather than the selection start, but still returns "" when there is no
	 * selection.
	 */
	private String getSelectCellMessage(boolean needLineFeed, Map<String, String> dimNumber2MembNumber, String str,int rowNumber, int colNumber) {
		if (this.getSpreadSelector().getStartRow() != -1 && this.getSpreadSelector().getStartCol() != -1) {
			Sheet sheet = this.getEffectiveSheet();
			Cell cell = sheet.getCell(rowNumber, colNumber);
			if (cell.isMdDataDomain() && Objects.nonNull(cell.getUserObject("dimMember"))) {
				int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), this.getPageCache());
				int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), this.getPageCache());
				StringBuilder sb = new StringBuilder();
				Cell rowCell;
				Cell colCell;
				String connector = " , ";
				if(needLineFeed) {
					connector = ";\n";
				}
				for (int i = 0; i < rowDimSize; i++) {
					rowCell = sheet.getCell(rowNumber, i);
					sb.append(getDinNameByCell(rowNumber, i)).append(str).append((Object) rowCell.getUserObject("selfDimMem")).append("  ").append((Object) rowCell.getUserObject("memName")).append(connector);
					if (needLineFeed) {
						AnalyticsSolutionService.getAnalyticsSolutionService().addParentEntityInfo(rowCell, sb, str, this.getModelId());
					}
					if (Objects.nonNull(dimNumber2MembNumber) && (rowCell.getUserObject("selfDimMem") != null)) {
						String dimNumber = getDinNumberByCell(rowNumber, i);
						dimNumber2MembNumber.put(dimNumber, rowCell.getUserObject("selfDimMem").toString());
					}
				}
				for (int i = 0; i < colDimSize; i++) {
					colCell = sheet.getCell(i, colNumber);
					sb.append(getDinNameByCell(i, colNumber)).append(str).append((Object) colCell.getUserObject("selfDimMem")).append("  ").append((Object) colCell.getUserObject("memName")).append(connector);
					if (needLineFeed) {
						AnalyticsSolutionService.getAnalyticsSolutionService().addParentEntityInfo(colCell, sb, str, this.getModelId());
					}
					if (Objects.nonNull(dimNumber2MembNumber) && colCell.getUserObject("selfDimMem") != null) {
						String dimNumber = getDinNumberByCell(i, colNumber);
						dimNumber2MembNumber.put(dimNumber, colCell.getUserObject("selfDimMem").toString());
					}
				}
				return needLineFeed ? sb.deleteCharAt(sb.length() - 1).toString()
						: sb.deleteCharAt(sb.length() - 2).toString();
			} else {
				String number = (String) cell.getUserObject("selfDimMem");
				String name = (String) cell.getUserObject("memName");
				if (Objects.nonNull(number) && Objects.nonNull(name)) {
					return cell.getUserObject("selfDimMem") + " " + cell.getUserObject("memName");
				} else {
					return "";
				}
			}
		} else {
			return "";
		}
	}

	/**
	 * True only for cells below the column headers and right of the row headers, inside the sheet
	 * bounds.
	 */
	private boolean isDataCell(int rowNumber, int colNumber) {
		int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), this.getPageCache());
		int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), this.getPageCache());
		Sheet sheet = this.getEffectiveSheet();
		return colDimSize <= rowNumber && rowNumber < sheet.getMaxRowCount() && colNumber >= rowDimSize && colNumber < sheet.getMaxColumnCount();
	}

	/**
	 * 获取需要更新的单元格
	 *
	 * @return
	 */
	private Map<String, Object> getUpdateMapFromCache() {
		// ThreadCache hands every call in the same thread the same map instance, so all edits
		// within one thread collect in one map.
		return (Map<String, Object>) ThreadCache.get("updateDataMap", () -> {
			@SuppressWarnings({"unchecked"})
			Map<String, Object> updateMap = (Map<String, Object>) SearchHelper.getObjectCache(getView(), "updateDataMap");
			if (updateMap == null) {
				updateMap = new HashMap<>(16);
			}
			return updateMap;
		});
	}

	/**
	 * 获取更新前的值
	 *
	 * @return
	 */
	private Map<String, Object> getUpdateBeforeValueFromCache() {
		// A newly created map is not put back in the cache; the caller has to store it.
		@SuppressWarnings({"unchecked"})
		Map<String, Object> updateMap = (Map<String, Object>) SearchHelper.getObjectCache(getView(), "updateBeforeValueMap");
		if (updateMap == null) {
			updateMap = new HashMap<>(16);
		}
		return updateMap;
	}

	@Override
	public void showFormulaPanel(int row, int col) {
		this.getView().showTipNotification(ResManager.loadKDString("本页面暂不支持公式向导。","AnalyticsSolutionDataPlugin_44", "fi-bcm-formplugin", new Object[0]));
	}

	/**
	 * Rewrites the comma-separated dimMember of every data cell so that EC, PC or DC resolves to
	 * the organisation's actual currency. Segment i of dimMember matches entry i of
	 * rowColDimNumberList.
	 */
	private void modifySheet(Sheet sheet, int rowDimSize, int beginRow, int maxRowCount) {
		List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(getView(), this.getPageCache());
		int orgIndex = -1;
		int currencyIndex = -1;
		int processIndex = -1;
		for (int i = 0; i < rowColDimNumberList.size(); i++) {
			// Currency and Entity match case-sensitively, Process ignoring case; if a name
			// repeats, the last index wins.
			if("Currency".equals(rowColDimNumberList.get(i))) {
				currencyIndex = i;
			}

			if("Entity".equals(rowColDimNumberList.get(i))) {
				orgIndex = i;
			}

			if("Process".equalsIgnoreCase(rowColDimNumberList.get(i))) {
				processIndex = i;
			}
		}

		Map<Long, String> orgECMap = new HashMap<>(16);
		Map<Long, String> orgPCMap = new HashMap<>(16);
		boolean orgInRowCol = (orgIndex != -1);

		// When Entity is not on an axis, one organisation from the page field applies to every
		// cell; otherwise orgId is replaced per cell below.
		Long orgId = 0L;
		if(!orgInRowCol){
			DynamicObject entityObj = (DynamicObject) this.getValue("entity");
			orgId = entityObj.getLong("id");
			Set<Long> orgIdSet = new HashSet<Long>(16);
			orgIdSet.add(orgId);
			orgECMap = TransMemberUtil.getOrgECCurrencyByOrgId(orgIdSet,this.getModelNumber());
			orgPCMap = TransMemberUtil.getOrgPCCurrencyByOrgId(orgIdSet,this.getModelNumber());
		}

		if(currencyIndex != -1) {

			String processNum = "";
			if(processIndex == -1){
				DynamicObject processObj = (DynamicObject) this.getValue("process");
				processNum = processObj.getString("number");
			}

			// Walks the data columns from rowDimSize onward and rows beginRow up to maxRowCount,
			// which is excluded.
			for (int i = rowDimSize; i < sheet.getMaxColumnCount(); i++) {
				for (int j = beginRow; j < maxRowCount; j++) {
					Cell cell = sheet.getCell(j, i);
					if (cell.getUserObject("dimMember") != null) {
						//获取单元格维度成员编码
						String dimMember = cell.getUserObject("dimMember").toString();
						String[] dimMembers = dimMember.split(",");
						if (dimMembers.length != 0) {
							// 不是完整组合
							if (dimMembers.length < (AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(
									getView(), this.getPageCache()) + AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), this.getPageCache()))) {
								cell.setUserObject("notcomb", true);
							} else {
								cell.removeUserObject("notcomb");
								//取币种维度成员
								String currencyMemberNumber = dimMembers[currencyIndex];
								if (currencyMemberNumber.equals("EC") || currencyMemberNumber.equals("PC") || currencyMemberNumber.equals("DC")) {

									if(orgInRowCol) {
										String orgNumber = dimMembers[orgIndex];
										Cell orgCell;
										// An index of rowDimSize or more is a column dimension
										// held in header row index-rowDimSize of this column; a
										// smaller index is a row dimension held in that column of
										// this row. With rowDimSize=2, index 3 reads header row 1.
										if (orgIndex >= rowDimSize) {
											orgCell = sheet.getCell(orgIndex - rowDimSize, cell.getCol());
										} else {
											orgCell = sheet.getCell(cell.getRow(), orgIndex);
										}
										orgId = (Long) orgCell.getUserObject("id");

										Set<Long> orgIdSet = new HashSet<Long>(16);
										orgIdSet.add(orgId);

										// Results accumulate by org id across cells, so earlier
										// organisations' currencies stay in the maps.
										orgECMap.putAll(TransMemberUtil.getOrgECCurrencyByOrgId(orgIdSet,this.getModelNumber()));
										orgPCMap.putAll(TransMemberUtil.getOrgPCCurrencyByOrgId(orgIdSet,this.getModelNumber()));
									}

									StringBuilder sb = new StringBuilder();
									boolean isUpdate = false;
									Map<Long, String> currencyMap = new HashMap<>(16);

									if (currencyMemberNumber.equals("EC")) {
										currencyMap = orgECMap;
									}else if(currencyMemberNumber.equals("PC")) {
										currencyMap = orgPCMap;
									}else if(currencyMemberNumber.equals("DC")) {
										if(processIndex != -1){
											Cell proCell;
											if (processIndex >= rowDimSize) {
												proCell = sheet.getCell(processIndex - rowDimSize, cell.getCol());
											} else {
												proCell = sheet.getCell(cell.getRow(), processIndex);
											}
											processNum = (String) proCell.getUserObject("selfDimMem");
										}
										// DC resolves to the PC or EC currency depending on the
										// process member, taken from the cell's axis when Process
										// is on one, else from the page field.
										if (TransMemberUtil.isPCByProcess(processNum)) {
											currencyMap = orgPCMap;
										}else {
											currencyMap = orgECMap;
										}
									}

									for (int m = 0; m < dimMembers.length; m++) {
										// The currency segment is replaced only when the
										// organisation has a mapped currency; otherwise isUpdate
										// stays false and dimMember is not rewritten.
										if (m == currencyIndex && currencyMap.get(orgId) != null) {
											sb.append(currencyMap.get(orgId));
											sb.append(',');
											isUpdate = true;
										} else {
											sb.append(dimMembers[m]);
											sb.append(',');
										}
									}
									if (isUpdate) {
										// Drops the trailing comma added after the last segment.
										cell.setUserObject("dimMember", sb.substring(0,sb.length()-1));
									}
								}
							}
						}
					}
				}
			}
		} else if (this.isNeedAddCurrency()) {

			String processNum = "";
			if(processIndex == -1){
				DynamicObject processObj = (DynamicObject) this.getValue("process");
				processNum = processObj.getString("number");
			}

			String currencyMemberNumber = ((DynamicObject) this.getValue("currency")).getString("number");
			for (int i = rowDimSize; i < sheet.getMaxColumnCount(); i++) {
				for (int j = beginRow; j < maxRowCount; j++) {
					Cell cell = sheet.getCell(j, i);
					if (cell.getUserObject("dimMember") != null) {
						String dimMember = cell.getUserObject("dimMember").toString();
						String[] dimMembers = dimMember.split(",");
						if (dimMembers.length != 0) {
							if (dimMembers.length
									< (AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(this.getView(), this.getPageCache())
									+ AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(this.getView(), this.getPageCache()))) {
								cell.setUserObject("notcomb", true);
							} else {
								//取模型上的币种维度成员
								cell.removeUserObject("notcomb");
								if(orgInRowCol) {
									Cell orgCell;
									if (orgIndex >= rowDimSize) {
										orgCell = sheet.getCell(orgIndex - rowDimSize, cell.getCol());
									} else {
										orgCell = sheet.getCell(cell.getRow(), orgIndex);
									}
									orgId = (Long) orgCell.getUserObject("id");

									Set<Long> orgIdSet = new HashSet<Long>(16);
									orgIdSet.add(orgId);

									orgECMap.putAll(TransMemberUtil.getOrgECCurrencyByOrgId(orgIdSet,this.getModelNumber()));
									orgPCMap.putAll(TransMemberUtil.getOrgPCCurrencyByOrgId(orgIdSet,this.getModelNumber()));
								}

								Map<Long, String> currencyMap = new HashMap<>(16);

								if (currencyMemberNumber.equals("EC")) {
									currencyMap = orgECMap;
								}else if(currencyMemberNumber.equals("PC")) {
									currencyMap = orgPCMap;
								}else if(currencyMemberNumber.equals("DC")) {
									if(processIndex != -1){
										Cell proCell;
										if (processIndex >= rowDimSize) {
											proCell = sheet.getCell(processIndex - rowDimSize, cell.getCol());
										} else {
											proCell = sheet.getCell(cell.getRow(), processIndex);
										}
										processNum = (String) proCell.getUserObject("selfDimMem");
									}
									if (TransMemberUtil.isPCByProcess(processNum)) {
										currencyMap = orgPCMap;
									}else {
										currencyMap = orgECMap;
									}
								}

								// A currency that is not EC, PC or DC leaves currencyMap empty, so
								// the page's own currency number is appended unchanged.
								if (currencyMap.get(orgId) != null) {
									cell.setUserObject("dimMember", dimMember.concat(",").concat(currencyMap.get(orgId)));
								} else {
									cell.setUserObject("dimMember",dimMember.concat(",").concat(currencyMemberNumber));
								}

							}
						}
					}
				}
			}
		}
	}



}
