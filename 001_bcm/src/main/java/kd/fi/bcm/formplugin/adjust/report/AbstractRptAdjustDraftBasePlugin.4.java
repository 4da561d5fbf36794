package kd.fi.bcm.formplugin.adjust.report;

import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.LinkageDataCollector;
import kd.fi.bcm.business.adjust.operation.AdjustAutoAuditOperation;
import kd.fi.bcm.business.adjust.operation.AdjustFlowCancelOperation;
import kd.fi.bcm.business.adjust.operation.AdjustFlowOperation;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin
		implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {

	protected static final List<String> interseq = Arrays.asList("a", "b", "c", "d", "e", "f", "g", "h", "i");

	/**
	 * Runs one flow operation on the current entry and, on success, copies the new status, actor
	 * and time onto the cached model. Nothing happens when the entry is no longer in the database.
	 * For auto audit, isCancelOpertaion is not consulted.
	 */
	private void flowStatusOperation(AdjustOperTypeEnum operTypeEnum, RptAdjustStatusEnum statusEnum,
			boolean isCancelOpertaion) {
		long id = getAdjustModel().getId();
		DynamicObject one = getRptAdjustById(id);
		if (one != null) {
			Object o;
			if (AdjustOperTypeEnum.AUTOAUDITOPERATION == operTypeEnum) {
				o = new AdjustAutoAuditOperation(getModelId(), Collections.singletonList(id));
			} else if (isCancelOpertaion) {
				o = new AdjustFlowCancelOperation(getModelId(), Collections.singletonList(id), operTypeEnum);
			} else {
				o = new AdjustFlowOperation(getModelId(), Collections.singletonList(id), operTypeEnum);
			}
			((AdjustFlowOperation) o).excute();
			OperationResult operationResult = ((AdjustFlowOperation) o).getOperationResult();
			// Success needs both the success flag and an empty error list. A success that still
			// carries errors is handled as a failure, and the cached model is left unchanged.
			if (operationResult.isSuccess() && operationResult.getAllErrorInfo().size() <= 0) {
				// Shows the target status text first. The audit, cancel-submit and cancel-ratify
				// branches then overwrite it and set the model status themselves. Ratify and back
				// keep this text and do not change the model status here.
				setDisplayContent(statusEnum.text());
				if (operTypeEnum == AdjustOperTypeEnum.AUDITOPERATION
						|| operTypeEnum == AdjustOperTypeEnum.AUTOAUDITOPERATION) {
					getAdjustModel().setStatus(RptAdjustStatusEnum.AUDIT.status());
					getAdjustModel().setReviewerId(getUserId());
					getAdjustModel().setReviewTime(TimeServiceHelper.now());
					setDisplayContent(RptAdjustStatusEnum.AUDIT.text());
				} else if (operTypeEnum == AdjustOperTypeEnum.RATIFYOPERATION) {
					getAdjustModel().setRatifierId(getUserId());
					getAdjustModel().setRatifyTime(TimeServiceHelper.now());
					afterRatify();
				} else if (operTypeEnum == AdjustOperTypeEnum.BACKOPERATION) {
					getAdjustModel().setCallBackerId(getUserId());
					getAdjustModel().setCallBackTime(TimeServiceHelper.now());
					afterBack();
				} else if (operTypeEnum == AdjustOperTypeEnum.CANCELCOMITOPERATION) {
					getAdjustModel().setStatus(RptAdjustStatusEnum.SAVE.status());
					getAdjustModel().setCancelSubmitterId(getUserId());
					getAdjustModel().setCancelSubmitTime(TimeServiceHelper.now());
					setDisplayContent(RptAdjustStatusEnum.SAVE.text());
				} else if (operTypeEnum == AdjustOperTypeEnum.CANCELRATIFYOPERATION) {
					getAdjustModel().setStatus(RptAdjustStatusEnum.COMMIT.status());
					setDisplayContent(RptAdjustStatusEnum.COMMIT.text());
				}
				// Stamped for every successful operation, after the branch-specific fields, so the
				// cache write below keeps both.
				getAdjustModel().setModifierId(getUserId());
				getAdjustModel().setModifyTime(TimeServiceHelper.now());
				cacheAdjustModel(adjust);
				writeOperationLogForConsole(operTypeEnum.getName(), true);
				// Re-applied after each transition so the sheet lock follows the new status.
				lockAuditedSheet();
				getView().showSuccessNotification(
						String.format(ResManager.loadKDString("%s成功。", "AbstractRptAdjustDraftBasePlugin_38",
								"fi-bcm-formplugin", new Object[0]), statusEnum.text()));
			} else {
				getErrorCatcher().collectErrorMsg(-1,
						String.format(ResManager.loadKDString("%s失败：", "AbstractRptAdjustDraftBasePlugin_39",
								"fi-bcm-formplugin", new Object[0]), operTypeEnum.getName()));
				getErrorCatcher().collectErrorMsg(-1,
						((OperateErrorInfo) operationResult.getAllErrorInfo().get(0)).getMessage());
				getErrorCatcher().collectErrorMsg(-1, operationResult.getMessage());
				writeOperationLogForConsole(operTypeEnum.getName(), false);
			}
		}
	}

	/**
	 * Effect rows are kept serialized in the page cache. An absent or empty entry yields a new
	 * empty list, never null.
	 */
	protected List<Integer> getEffectRows() {
		String cache = getPageCache().get("effectRow");
		if (kd.bos.util.StringUtils.isEmpty(cache)) {
			return new ArrayList<>(10);
		}
		return (List<Integer>) this.deSerializedBytes(cache);
	}

	/**
	 * Shows a tip and returns false when the action must stop. With no model loaded, every action
	 * passes.
	 */
	private boolean beforeActionCheck(String key, OperationResult operationResult) {
		if (getAdjustModel() == null) {
			return true;
		}
		boolean isExist = QueryServiceHelper.exists("bcm_rptadjust", getAdjustModel().getId());
		// Style refresh and a new, unsaved entry may pass even when the record is missing. Every
		// other action is blocked once the record is gone.
		if (!"btn_refresh_style".equals(key) && !isAddNew() && !isExist) {
			getView().showTipNotification(
					ResManager.loadKDString("该分录已经被删除或不存在，请退出或重新进入。",
							"AbstractRptAdjustDraftBasePlugin_40", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		// A missing record here means a new entry, and linkage can only be built from a saved one.
		if (!isExist && ("btn_createlinkage".equals(key) || "btn_createlinkage2".equals(key))) {
			getView().showTipNotification(ResManager.loadKDString("请先保存该分录。",
					"AbstractRptAdjustDraftBasePlugin_41", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		if (!"btn_createlinkage".equals(key) && !"btn_createlinkage2".equals(key)) {
			if ("btn_adddiffentry".equals(key) && isModifyStatus()) {
				getView().showTipNotification(ResManager.loadKDString("分录有了修改，请先保存。",
						"AbstractRptAdjustDraftBasePlugin_43", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
		} else {
			// Linkage may not be regenerated while the related entry is committed or audited, nor
			// while unsaved edits exist.
			if (checkLinkPageStatus(RptAdjustStatusEnum.COMMIT) || checkLinkPageStatus(RptAdjustStatusEnum.AUDIT)) {
				getView().showTipNotification(ResManager.loadKDString("联动分录已提交/已审核，不能重新生成联动分录。",
						"AbstractRptAdjustDraftBasePlugin_42", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
			if (isModifyStatus()) {
				getView().showTipNotification(ResManager.loadKDString("分录有了修改，请先保存。",
						"AbstractRptAdjustDraftBasePlugin_43", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
		}
		return true;
	}

	/**
	 * 检查联动等状态
	 */
	private boolean checkLinkPageStatus(RptAdjustStatusEnum status) {
		// A linkage-generated entry is checked against its own status. A non-linkage entry with a
		// linkage source is checked against that linked entry's status. The result is false when
		// the linked entry is not found.
		DynamicObject adjust = BusinessDataServiceHelper.loadSingle(getAdjustModel().getId(), "bcm_rptadjust");
		boolean isLinkageHeader = adjust.getString("entrysource").equals(ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue())
				|| adjust.getString("entrysource").equals(ElimHeaderSourceEnum.SHARE_LINKAGE.getValue());
		long sourceAdjustId = adjust.getLong("linkagelinksource");
		// With no linkage source and isCM017 true, no status is checked.
		if (sourceAdjustId == 0 && isCM017()) {
			return false;
		}
		if (!isLinkageHeader && sourceAdjustId != 0) {
			adjust = QueryServiceHelper.queryOne("bcm_rptadjust", "number,name,status",
					new QFBuilder("id", "=", sourceAdjustId).toArray());
		}
		return adjust != null && adjust.getString("status").equals(status.status());
	}

	@Override
	public AdjustOperationContext getCtx() {
		AdjustOperationContext ctx = super.getCtx();
		ctx.setCslId((Long) getView().getFormShowParameter().getCustomParam("cslscheme"));
		ctx.setScenarioId(getAdjustModel().getScenarioId());
		ctx.setFyId(getAdjustModel().getYearId());
		ctx.setPeriodId(getAdjustModel().getPeriodId());
		ctx.addUserObject("bcm_mergenode", getAdjustModel().getMergeId());
		ctx.addUserObject("src_page", "bcm_rptadjustdraft_adjust");
		return ctx;
	}

	/**
	 * 是否生成的是普通分录
	 */
	protected boolean isCommonAdjust() {
		return AdjustLinkCreateEnum.COMMONADJUST.getStatus().equals(getAdjustModel().getLinkCreateType());
	}

	/**
	 * 调用联动服务，生成或重建联动分录
	 */
	private void doRebuildLinkage(boolean isKeepModified) {
		AdjustModel model = getAdjustModel();
		// Common entries have no linkage to rebuild.
		if (isCommonAdjust()) {
			return;
		}
		LinkageMappingService linkageMappingService = new LinkageMappingService(getModelId(), model.getYearId(),
				model.getScenarioId(), model.getPeriodId(), Sets.newHashSet(model.getId()), isKeepModified);
		LinkageDataCollector linkageDataCollector = linkageMappingService.rebuildLinkage();
		// After a rebuild the model counts as unmodified. The linkage id falls back to 0 when the
		// service produced none for this entry.
		model.setModifyStatus("0");
		model.setLinkagelinksourceId(linkageDataCollector.getSourceId2LinkageIdMap().getOrDefault(model.getId(), 0L));
		if (!linkageDataCollector.createLinkageIsOk(model.getId())) {
			getView().showTipNotification(
					ResManager.loadKDString("生成的联动分录有维度成员不完整，请在联动分录界面查看。",
							"AbstractRptAdjustDraftBasePlugin_44", "fi-bcm-formplugin", new Object[0]),
					5000);
		} else {
			getView().showSuccessNotification(
					ResManager.loadKDString("执行生成联动分录完成。",
							"AbstractRptAdjustDraftBasePlugin_45", "fi-bcm-formplugin", new Object[0]));
		}
		// Cached before the refresh so the reload and later requests see the new linkage id.
		cacheAdjustModel(model);
		if (isLinkPage()) {
			// 联动分录页面需刷新重建后的分录内容
			refreshSpreadData();
		}
		writeLog(ResManager.loadKDString("生成联动分录", "AbstractRptAdjustDraftBasePlugin_30", "fi-bcm-formplugin", new Object[0]),
				ResManager.loadKDString("执行成功，已忽略提交、审核状态的分录。", "AbstractRptAdjustDraftBasePlugin_46", "fi-bcm-formplugin", new Object[0]));
	}

	/**
	 * 刷新分录电子表格数据
	 */
	protected void refreshSpreadData() {
		if (!QueryServiceHelper.exists("bcm_rptadjust", getAdjustModel().getId())) {
			getView().showTipNotification(
					ResManager.loadKDString("分录已经被删除或者还未保存，请检查状态。",
							"AbstractRptAdjustDraftBasePlugin_47", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// Clears the client sheet and drops the cached spread model so buildSpreadData rebuilds
		// from the stored json rather than stale state.
		SearchHelper.clearSheet(getEffectiveSheet(), "adjustreport", getClientViewProxy());
		getPageCache().remove(KEY_SPREAD_MODEL);
		spread = null;
		// 重新加载模型
		QFilter qfilter = new QFilter("model", "=", getModelId());
		qfilter.and("id", "=", getAdjustModel().getId());
		DynamicObject newAdjust = QueryServiceHelper.queryOne("bcm_rptadjust", "status,spreadjson,data",
				new QFilter[] { qfilter });
		String statusText = null;
		String status = newAdjust.getString("status");
		statusText = RptAdjustStatusEnum.getStatusEnumBy(newAdjust.getString("status")).text();
		setDisplayContent(statusText);
		getAdjustModel().setStatus(status);
		getAdjustModel().setSpreadJson(newAdjust.getString("spreadjson"));
		getAdjustModel().setData(newAdjust.getString("data"));
		buildSpreadData();
		// The reload discards unsaved edits, so the modified flag and the sort flag are reset.
		setModifyStatus(false);
		getPageCache().remove("sortFlag");
		cacheAdjustModel(adjust);
		setEnable();
	}

	/**
	 * 清除所有选中行分组号
	 */
	private void clearGroupNum(List<Integer> list) {
		// Row 0 is the header and is skipped. Cells are cleared in the server sheet and on the
		// client, then the spread model is cached again.
		Map<String, Integer> indexmap = createOrGetIndexMap();
		int groupCol = indexmap.get("groupnum");
		Sheet sheet = getEffectiveSheet();
		List<Map<String, Object>> cellValues = new ArrayList<Map<String, Object>>(list.size());
		for (int i : list) {
			if (i == 0) {
				continue;
			}
			Cell cell = sheet.getCell(i, groupCol);
			cell.setValue(null);
			cellValues.add(AdjustModelUtil.packedUpdateCellMap(i, groupCol, null));
		}
		SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "adjustreport", cellValues);
		cacheSpreadModel();
		getView().showSuccessNotification(
				ResManager.loadKDString("清除分组完成。", "AbstractRptAdjustDraftBasePlugin_48", "fi-bcm-formplugin", new Object[0]));
	}

	/**
	 * 获取下一个分组号（当前最大分组号加一）
	 */
	private int getMaxGroupNum() {
		// Only values made of "G" followed by digits count as group numbers; anything else is
		// ignored. For example, with G3 and G12 present it returns 13, and with no groups it
		// returns 1. The scan starts at row 1 to skip the header row.
		Map<String, Integer> indexmap = createOrGetIndexMap();
		int groupCol = indexmap.get("groupnum");
		int maxGroupNum = 0;
		Sheet sheet = getEffectiveSheet();
		for (int i = 1; i < sheet.getMaxRowCount(); i++) {
			Cell cell = sheet.getCell(i, groupCol);
			if (cell.getValue() != null) {
				String groupNumStr = cell.getValue().toString();
				int groupNum = 0;
				if (groupNumStr.startsWith("G")) {
					String temp = groupNumStr.substring(1);
					groupNum = temp.matches("^[0-9]+$") ? Integer.parseInt(temp) : 0;
					if (groupNum > maxGroupNum) {
						maxGroupNum = groupNum;
					}
				}
			}
		}
		return maxGroupNum + 1;
	}

	/**
	 * 是否对当前行数据进行计算
	 */
	protected boolean isCalcCurrentRow(Map<String, Integer> indexmap, Sheet effectiveSheet, int rowIndex) {
		// Base hook: every row is calculated.
		return true;
	}

	protected void afterBack() {}

	protected void afterRatify() {}

	protected void lockAuditedSheet() {
		hideContextMenuItems();
		if (getAdjustModel() != null) {
			if (RptAdjustStatusEnum.COMMIT.status().equals(getAdjustModel().getStatus())
					&& RptAdjustStatusEnum.RATIFY.status().equals(getAdjustModel().getStatus())
					&& RptAdjustStatusEnum.AUDIT.status().equals(getAdjustModel().getStatus())) {
				SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), "adjustreport",
						Collections.singletonList(getEffectiveSheet().getSheetName()));
			}
		}
		AdjustModel adm = getAdjustModel();
		if (adm != null) {
			String status = adm.getStatus();
			// Statuses "3", "4", "5" and any in interseq lock the whole sheet. Otherwise, with
			// operation permission, the sheet is unlocked and the first row, across all columns,
			// is passed to lockOrUnlockCell with true. Without permission, only the context menu
			// items are hidden.
			if ("3".equals(status) || "4".equals(status) || "5".equals(status) || interseq.contains(status)) {
				SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), "adjustreport",
						Collections.singletonList(getEffectiveSheet().getSheetName()));
			} else if (getOperationPerm()) {
				SpreadClientInvoker.invokeUnLockSheetMethod(getClientViewProxy(), "adjustreport",
						Collections.singletonList(getEffectiveSheet().getSheetName()));
				SearchHelper.lockOrUnlockCell(getClientViewProxy(), "adjustreport", true, 0, 0, 1,
						getEffectiveSheet().getMaxColumnCount());
			} else {
				hideContextMenuItems();
			}
		}
		// Runs whatever the status and permission.
		restAjustLockCell();
	}

	protected void restAjustLockCell() {
		Map<String, Integer> indexMap = createOrGetIndexMap();
		Integer currIndex = indexMap.get("Currency");// 币别列
		// The currency column is locked unless it is absent or the process is "RAdj".
		if (currIndex != null && !"RAdj".equals(getAdjustModel().getProcess())) {
			getAdjustSheetHandler().setColumnLock(currIndex, 1);
		}
		// The first row is locked in every case.
		getAdjustSheetHandler().setCellLock(0, 1, 0, getEffectiveSheet().getMaxColumnCount());// 锁定第一行
	}

	/**
	 * Sends one lock range: start row r, start column c, spanning rc rows and cc columns.
	 */
	protected void lockCell(int r, int c, int rc, int cc) {
		List<Map<String, Object>> cells = new ArrayList<>(10);
		Map<String, Object> cel = new HashMap<>(16);
		cel.put(SpreadProperties.LockCellMethod.R.k(), r);
		cel.put(SpreadProperties.LockCellMethod.C.k(), c);
		cel.put(SpreadProperties.LockCellMethod.RC.k(), rc);
		cel.put(SpreadProperties.LockCellMethod.CC.k(), cc);
		cells.add(cel);
		SpreadClientInvoker.invokeLockCellMethod(getClientViewProxy(), "adjustreport", cells);
	}

	/**
	 * 判断分录是否互斥锁定，没有锁定返回空
	 */
	protected String isMutexLocked() {
		// Only an entry with a number requests the mutex. When the mutex is held, p2 is returned.
		String number = getModel().getValue("number").toString();
		if (kd.bos.util.StringUtils.isNotEmpty(number)) {
			Pair<String, String> mutexPair = AdjustmentServiceHelper.requestMutex(getAdjustModel().getId());
			if (mutexPair.p2 != null) {
				return mutexPair.p2;
			}
		}
		return null;
	}

	public void setOperationPerm(boolean hasPerm) {
		getPageCache().put("OperationPermControl", hasPerm ? "1" : "0");
	}

	/**
	 * Needs both read-write data permission and the page flag "1". An absent flag means no
	 * operation permission.
	 */
	public boolean getOperationPerm() {
		return PermEnum.READWRITE.getValue() == getDataPerm()
				&& "1".equals(getPageCache().get("OperationPermControl"));
	}

	public void setDataPerm(int dataPerm) {
		getPageCache().put("DataPermControl", Integer.toString(dataPerm));
	}

	public int getDataPerm() {
		String dataPerm = getPageCache().get("DataPermControl");
		// An absent entry defaults to read-write.
		return dataPerm == null ? PermEnum.READWRITE.getValue() : Integer.parseInt(dataPerm);
	}

}
