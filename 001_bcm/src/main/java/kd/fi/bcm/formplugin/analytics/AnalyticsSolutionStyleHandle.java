/*
 * Applies business-status control to the first sheet of an analytics spreadsheet: it locks,
 * colours, masks or flags data cells according to status results from BizStatusServer. Each public
 * entry point builds a QueryStatusCommandInfo from the page dimensions, the row/column dimensions
 * and the cells' comma-joined "dimMember" strings. It then reads back a map keyed by that same
 * comma-joined member string, so a cell matches a result by string equality. Every client-side
 * change is queued on a batched SpreadEasyInvoker and sent by startToInvoke.
 */
package kd.fi.bcm.formplugin.analytics;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizstatus.BizStatusServer;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory.StatusCodeEnum;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.bizstatus.model.StatusResult;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.CellColorRange;
import kd.fi.bcm.common.util.CellColorRangeUtils;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsDimMemService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSolutionService;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.CollectionUtils;

public class AnalyticsSolutionStyleHandle {

	private AnalyticsSolutionDataPlugin plugin;

	public AnalyticsSolutionStyleHandle(AnalyticsSolutionDataPlugin plugin) {
		this.plugin = plugin;
	}

	/**
	 * Status codes queried when parameter CM008 (saving data) is on; typeNoPerm is the smaller set
	 * used when it is off, and orgValid holds only the entity-validity code.
	 */
	protected static final List<Integer> types = new ArrayList<Integer>(16);
	protected static final List<Integer> typeNoPerm = new ArrayList<Integer>(16);
	protected static final List<Integer> orgValid = new ArrayList<Integer>(16);
	static {
		orgValid.add(StatusCodeEnum.ValidEntityControl.getCode());
		typeNoPerm.add(StatusCodeEnum.ValidEntityControl.getCode());
		typeNoPerm.add(StatusCodeEnum.NoPermControl.getCode());

		types.add(StatusCodeEnum.RootEntity.getCode());
		types.add(StatusCodeEnum.ValidEntityControl.getCode());
		types.add(StatusCodeEnum.ValidCrossControl.getCode());

		types.add(StatusCodeEnum.NoPermControl.getCode());

		// 员工自助填报校验
		types.add(StatusCodeEnum.MemberSelfControl.getCode());
		types.add(StatusCodeEnum.ValidCalAccControl.getCode());
		types.add(StatusCodeEnum.InnerLogicGenerate.getCode());

		types.add(StatusCodeEnum.PCControl.getCode());
		// 过程控制，编制归属的控制状态
		types.add(StatusCodeEnum.BLFYControl.getCode());
		types.add(StatusCodeEnum.InitPeriodControl.getCode());
		types.add(StatusCodeEnum.PeriodManageControl.getCode());
		types.add(StatusCodeEnum.InputMemberControl.getCode());
		types.add(StatusCodeEnum.DataFlowControl.getCode());
		types.add(StatusCodeEnum.PermissionControl.getCode());
	}

	/**
	 * 查询单据状态并调用控制逻辑 1、按照条件从查询状态服务中查询出所有的状态结果StatusResult 2、遍历控制单元格
	 */
	public void statusControl() {

		Sheet sheet = this.plugin.getSpreadModel().getBook().getSheet(0);
		boolean canSaveData = ConfigServiceHelper.getBoolParam(this.plugin.getModelId(), "CM008");

		int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(this.plugin.getView(),
				this.plugin.getPageCache());
		int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(this.plugin.getView(),
				this.plugin.getPageCache());
		int rc = sheet.getMaxRowCount() - colDimSize;
		int cc = sheet.getMaxColumnCount() - rowDimSize;
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.plugin.getClientViewProxy(), plugin.getSpreadKey());
		if (canSaveData) {
			invoker.unlockCell(colDimSize, rowDimSize, rc, cc);
			initColorBeforeLock(sheet);

		} else {
			invoker.lockCell(colDimSize, rowDimSize, rc, cc);
			setColorForDataDoMain(sheet, "#C5D9F1");
		}

		try {
			QueryStatusCommandInfo comm = getQueryStatusCommandInfo(canSaveData);
			BizStatusContext ct = new BizStatusContext(comm);
			Map<String, StatusResult> re = BizStatusServer.queryStatus(ct);

			lockCell(sheet, re);
			invisibleCell(sheet, re);

		} catch (Exception e) {
			this.plugin.getView().showTipNotification(String.format(
					ResManager.loadKDString("流程状态控出错%s", "AnalyticsSolutionStyleHandle_1", "fi-bcm-formplugin", new Object[0]),
					ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 10)));
		}
	}

	/**
	 * 仅执行隐藏单元格的动作
	 */
	public void UnitDataControl() {
		Sheet sheet = this.plugin.getSpreadModel().getBook().getSheet(0);
		QueryStatusCommandInfo comm = getQueryStatusCommandInfo(false);
		BizStatusContext ct = new BizStatusContext(comm);
		Map<String, StatusResult> re = BizStatusServer.queryStatus(ct);
		invisibleCell(sheet, re);
	}

	private QueryStatusCommandInfo getQueryStatusCommandInfo(boolean canSaveData) {
		return getQueryStatusCommandInfo(null, canSaveData);
	}

	/**
	 * With detailCell null the query covers every qualifying cell of the sheet; with a cell it
	 * covers only that cell, which getLockMsg relies on.
	 */
	private QueryStatusCommandInfo getQueryStatusCommandInfo(Cell detailCell, boolean canSaveData) {
		// 参数准备
		Sheet sheet = this.plugin.getSpreadModel().getBook().getSheet(0);
		QueryStatusCommandInfo comm = new QueryStatusCommandInfo(this.plugin.getModelNumber());

		// 状态查询配置
		if (canSaveData) {
			comm.setBizStatusQueryTypes(types);
		} else {

			if (MemberPermHelper.ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(),
					String.valueOf(this.plugin.getModelId()))) {
				comm.setBizStatusQueryTypes(orgValid);
			}
			comm.setBizStatusQueryTypes(typeNoPerm);
		}

		// 找到页面维下的成员添加状态数据的查询维度成员条件，不在行列维中的固定条件
		Map<String, Pair<Long, String>> pageDimParam = plugin.getPageDimParam();
		// Page members become fixed conditions. Currency is skipped when the plugin adds it as a
		// cross dimension instead, and the entity is sent as its parent-son number rather than the
		// page value's number.
		pageDimParam.forEach((k, v) -> {
			if (!plugin.isNeedAddCurrency() || !DimTypesEnum.CURRENCY.getNumber().equals(k)) {
				String memNum = v.p2;
				if (DimTypesEnum.ENTITY.getNumber().equals(k)) {
					memNum = MemberReader.findEntityMemberById(plugin.getModelNumber(), v.p1).getParent_SonNumber();
				}
				comm.addFixDimension(k, memNum);
			}
		});

		// 添加的交叉维度，即行列维度
		List<String> rowColDims = AnalyticsDimMemService.getAnalyticsDimMemService()
				.getRowColDimNumberList(this.plugin.getView(), this.plugin.getPageCache());
		if (plugin.isNeedAddCurrency()) {
			rowColDims.add(DimTypesEnum.CURRENCY.getNumber()); // 如果需要生成币别维 则行列维里需要添加币别维
		}
		comm.setCrossDimensions(rowColDims);

		if (detailCell != null) {
			addCrossMembersByCell(comm, detailCell);
		} else {
			// 添加的交叉维度的各个成员，
			sheet.iteratorCells((cell) -> {
				addCrossMembersByCell(comm, cell);
			});
		}

		// 计算最后的key，用交叉维度的成员以逗号连接成字符串
		comm.setKeyPacker((membs) -> {
			List<String> list = new ArrayList<String>(10);
			comm.getCrossDimensions().forEach(d -> {
				if (membs.get(d) != null) {
					list.add(membs.get(d));
				}
			});
			return Joiner.on(',').join(list);
		});
		return comm;
	}

	private void addCrossMembersByCell(QueryStatusCommandInfo comm, Cell cell) {
		// Cells marked "notcomb" still get styled later but add no members to the query.
		if (cell.isMdDataDomain() && cell.getUserObject("dimMember") != null
				&& cell.getUserObject("notcomb") == null) {
			String colDimMem = cell.getUserObject("dimMember").toString();
			String colDimMems[] = colDimMem.split(",");
			comm.addCrossMembers(Arrays.asList(colDimMems));
		}
	}

	/**
	 * 仅调用单元格锁定的方法
	 */
	private void lockCell(Sheet sheet, Map<String, StatusResult> re) {
		// 锁定单元格
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.plugin.getClientViewProxy(), this.plugin.getSpreadKey());
		invoker.setBatch(true);
		Map<String, List<String>> colorLockMap = new HashMap<>(16);
		sheet.iteratorCells((cell) -> {
			if (cell.isMdDataDomain() && cell.getUserObject("dimMember") != null) {
				String colDimMem = cell.getUserObject("dimMember").toString();
				if (re.containsKey(colDimMem)) {
					invoker.lockCell(cell.getRow(), cell.getCol(), 1, 1);
					CellColorRangeUtils.addColorLockCell(colorLockMap, re.get(colDimMem).getColor(), cell.getRow(),
							cell.getCol());
				}
			}
		});

		colorLockMergeCell(invoker, colorLockMap);
		invoker.startToInvoke();
	}

	/**
	 * 仅调用单元格隐藏的方法
	 */
	private void invisibleCell(Sheet sheet, Map<String, StatusResult> re) {

		// Only NoPermControl and PermissionControl results matter here. When neither code is
		// present, no cell is touched.
		if (!re.isEmpty()) {
			Map<String, StatusResult> noPermMap = new HashMap<String, StatusResult>(16);
			Map<String, StatusResult> onlyReadPermMap = new HashMap<String, StatusResult>(16);
			for (Entry<String, StatusResult> entry : re.entrySet()) {
				if (entry.getValue().getStatusCode() == StatusCodeEnum.NoPermControl.getCode()) {
					noPermMap.put(entry.getKey(), entry.getValue());
				} else if (entry.getValue().getStatusCode() == StatusCodeEnum.PermissionControl.getCode()) {
					onlyReadPermMap.put(entry.getKey(), entry.getValue());
				}
			}

			if (!noPermMap.isEmpty() || !onlyReadPermMap.isEmpty()) {
				SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.plugin.getClientViewProxy(),
						this.plugin.getSpreadKey());
				invoker.setBatch(true);
				sheet.iteratorCells((cell) -> {
					if (cell.isMdDataDomain() && cell.getUserObject("dimMember") != null) {
						String colDimMem = cell.getUserObject("dimMember").toString();
						if (noPermMap.containsKey(colDimMem)) {
							// No-permission cells show "******" on the client and get user object
							// "p". Read-only cells get "r". Any other data cell has both flags
							// removed, so the two flags never coexist.
							invoker.updataValue(cell.getRow(), cell.getCol(), "******");
							cell.setUserObject("p", 1);
							cell.removeUserObject("r");
						} else if (onlyReadPermMap.containsKey(colDimMem)) {

							cell.setUserObject("r", 1);
							cell.removeUserObject("p");
						} else {
							cell.removeUserObject("r");
							cell.removeUserObject("p");
						}
					}
				});
				invoker.startToInvoke();
			}

		}

	}

	/**
	 * 按颜色合并需锁定的单元格区域，并为各区域设置背景色
	 */
	private void colorLockMergeCell(SpreadEasyInvoker invoker, Map<String, List<String>> colorLockMap) {
		// Cell positions are grouped by status colour, and each group is merged into rectangles
		// before it is styled.
		if (MapUtils.isNotEmpty(colorLockMap)) {
			List<String> sameColorCellList = null;
			for (Entry<String, List<String>> color : colorLockMap.entrySet()) {
				sameColorCellList = color.getValue();
				if (CollectionUtils.isNotEmpty(sameColorCellList)) {
					List<CellColorRange> colorCellLockList = CellColorRangeUtils.mergeCell(sameColorCellList);
					colorLockInvoke(colorCellLockList, color.getKey(), invoker);
				}
			}

		}
	}

	private void colorLockInvoke(List<CellColorRange> colorCellLockList, String color, SpreadEasyInvoker invoker) {
		Map<String, Object> styleMap = new HashMap<>(16);
		styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), color);

		for (CellColorRange cellRange : colorCellLockList) {
			invoker.setStyle(cellRange.getR(), cellRange.getC(), cellRange.getRc(), cellRange.getCc(), styleMap);
		}
	}

	private void setColorForDataDoMain(Sheet sheet, String color) {
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.plugin.getClientViewProxy(), plugin.getSpreadKey());
		Map<String, Object> styleMap = new HashMap<>(16);
		styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), color);

		// The style rectangle is anchored at the first data-domain cell and sized like the region
		// in statusControl. If no such cell exists, nothing is sent.
		Cell cell = getFirstCellForDataDomain(sheet);
		int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(this.plugin.getView(),
				this.plugin.getPageCache());
		int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(this.plugin.getView(),
				this.plugin.getPageCache());
		if (cell != null) {
			invoker.setStyle(cell.getRow(), cell.getCol(), sheet.getMaxRowCount() - colDimSize,
					sheet.getMaxColumnCount() - rowDimSize, styleMap);
			invoker.startToInvoke();
		}
	}

	/**
	 * 初始化颜色为白色，避免多次查询原有颜色的影响
	 * 
	 * @param sheet
	 *            页签sheet
	 */
	private void initColorBeforeLock(Sheet sheet) {
		String initColor = "#FFFFFF";
		setColorForDataDoMain(sheet, initColor);
	}

	private Cell getFirstCellForDataDomain(Sheet sheet) {
		// Scans row by row, skipping null cells, so the top-left-most data cell in reading order
		// is returned.
		List<List<Cell>> list = sheet.getTable();
		for (List<Cell> row : list) {
			for (Cell cell : row) {
				if (cell != null && cell.isMdDataDomain()) {
					return cell;
				}
			}
		}
		return null;
	}

	/**
	 * 获取单元格锁定原因，查不到具体原因时返回默认的锁定提示
	 */
	public String getLockMsg(Cell cell) {
		// Without CM008 the whole data region was locked by statusControl, so the parameter
		// message is returned without any query.
		boolean canSaveData = ConfigServiceHelper.getBoolParam(this.plugin.getModelId(), "CM008");
		String lockMsg = ResManager.loadKDString("单元格已被锁定，请检查多维保存数据参数是否开启。", "AnalyticsSolutionStyleHandle_2",
				"fi-bcm-formplugin", new Object[0]);

		if (canSaveData) {
			QueryStatusCommandInfo comm = getQueryStatusCommandInfo(cell, canSaveData);
			BizStatusContext ct = new BizStatusContext(comm);

			try {
				Map<String, StatusResult> re = BizStatusServer.queryStatus(ct);
				if (!re.isEmpty()) {
					// Only one cell is queried, but several statuses may apply to it. The first
					// value in the map's iteration order decides the message.
					int code = re.values().iterator().next().getStatusCode();// 取map中第一个状态
					String msg = BizStatusServer.getLockMsg(ct, code);
					if (StringUtils.isNotEmpty(msg)) {
						lockMsg = msg;
					}
				}
			} catch (Exception e) {
				// 查询失败时返回默认提示
			}
		}

		return lockMsg;
	}

}
