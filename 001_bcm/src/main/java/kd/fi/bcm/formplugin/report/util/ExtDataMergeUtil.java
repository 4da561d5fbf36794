/*
 * Writes and clears extension data for the extended areas of a report sheet during a merge.
 * mergeExtData queries one result set per area position and skips areas that have no extend info
 * or whose extension model is disabled. For each remaining area it builds an EDSaveComInfo from
 * the page and viewpoint filters and the header row's column order, then saves it in its own new
 * transaction. clearExtData walks the sheet's areas with the same filter build and deletes
 * instead, also skipping a non-leaf organization when the area's group takes part in the merge.
 * Both methods cast the supplier to OrgRelaMembSupplier.
 */
package kd.fi.bcm.formplugin.report.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.extdata.sql.exception.EDSaveException;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.Domain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.ExtDataHandleService;
import kd.fi.bcm.spread.model.dao.Tuple;

public class ExtDataMergeUtil {

	/**
	 * Each data set maps its position to its result set; a later data set with an equal position
	 * replaces the earlier one in the map. The page size comes from the model's settings.
	 */
	private static Map<PositionInfo, EDResultSet> queryExtData(SpreadManager sm, String cube, IRelaMembSupplier<String, String> orgSupplier) {

		List<ExtDataHandleService.DataModelDataSetInfo> list = ExtDataHandleService.queryExtDataByDataSet(false, sm, cube, (OrgRelaMembSupplier) orgSupplier, false, true,
				ExtDataHandleService.getPageSizeSetting(MemberReader.findModelIdByNum(cube).longValue()).intValue());
		// 查询点位和扩展数据集的映射关系
		Map<PositionInfo, EDResultSet> pos2EDResult = new HashMap(16);
		for (ExtDataHandleService.DataModelDataSetInfo ds : list) {
			pos2EDResult.put(ds.positionInfo, ds.edResultSet);
		}
		return pos2EDResult;
	}

	public static void mergeExtData(SpreadManager sm, String showNumber, IRelaMembSupplier<String, String> orgSupplier) {
		// showNumber is passed as the cube number for the query.
		Map<PositionInfo, EDResultSet> data = queryExtData(sm, showNumber, orgSupplier);
		for (Map.Entry<PositionInfo, EDResultSet> res : data.entrySet()) {
			// 扩展表数据
			EDResultSet re = res.getValue();
			// 停用的扩展模型不写入
			Map<String, String> disableExtModels = ExtDataUtil.getAllDisableEXTModel(((OrgRelaMembSupplier) orgSupplier).get_modelId());

			PositionInfo posInfo = res.getKey();
			ExtendInfo extendInfo = posInfo.getExtendInfo();
			if (extendInfo == null || disableExtModels.containsKey(extendInfo.getExtModelNumber())) {
				continue;
			}
			// The save info is keyed by the report number, the extension group and the extension
			// model number.
			EDSaveComInfo edSaveComInfo = new EDSaveComInfo(showNumber, extendInfo.getExtGroup(), extendInfo.getExtModelNumber());

			// 构造保存信息，关键字段：扩展模型编号，扩展来源组，扩展动态列下标，结果集
			buildSaveInfo(sm, (OrgRelaMembSupplier) orgSupplier, edSaveComInfo, posInfo, re);
			// The result rows are already added to the save info when this check runs; a refused
			// area is just skipped.
			boolean canSave = ExtDataHandleService.checkMergeOrgSave((OrgRelaMembSupplier) orgSupplier, posInfo);
			if (!canSave) continue;

			// Each area commits on its own. A failure rolls back only the current area and the
			// thrown EDSaveException stops the loop, so earlier areas stay saved.
			try (TXHandle th = TX.requiresNew()) {
				try {
					// 保存数据
					ExtDataServiceHelper.saveData(edSaveComInfo);
				} catch (Exception e) {
					th.markRollback();
					throw new EDSaveException(e, new ErrorCode("", "Extend Data Error."), new Object[0]);
				}
			}
		}
	}

	/**
	 * buildSaveFilter registers the fixed dimensions directly on edSaveComInfo; the other page and
	 * viewpoint members go into the returned map.
	 */
	private static void buildSaveInfo(SpreadManager sm, OrgRelaMembSupplier orgSupplier, EDSaveComInfo edSaveComInfo, PositionInfo posInfo, EDResultSet re) {
		Map<String, String> mddPVDim = buildSaveFilter(sm.getFilter().getPageDomain(), edSaveComInfo);
		mddPVDim.putAll(buildSaveFilter(sm.getFilter().getViewPointDomain(), edSaveComInfo));
		// 修正过滤条件
		ExtDataHandleService.correctFilter(orgSupplier, edSaveComInfo);

		// 浮动维度编码
		List<String> mddColDims = posInfo.getExtendInfo().getFloatdims().stream().map(f -> f.getDimension().getNumber()).collect(Collectors.toList());
		// 扩展列中除浮动维度外的列
		List<String> extCols = posInfo.getExtendInfo().getCols().stream().filter(c -> !mddColDims.contains(c)).collect(Collectors.toList());
		// 表头行取区域起始行的上一行
		int startRowIndex = ExcelUtils.pos2Y(posInfo.getAreaRange().split(":")[0]);
		// The header row is the row above the area's first row, or that same row when it is
		// already at index 0. For example, a start index of 4 gives header row 3.
		int headerCol = startRowIndex >= 1 ? startRowIndex - 1 : startRowIndex;
		List<String> headSeqMddCols = new ArrayList<>(16);
		List<String> headSeqExtCols = new ArrayList<>(16);
		// Only sheet 0 is scanned. Header cells are split into floating-dimension columns and
		// other extension columns in header order, and cells matching neither list are dropped.
		for (Cell cell : sm.getBook().getSheet(0).getRow(headerCol)) {
			if (!cell.getEXTColNumber().isEmpty()) {
				if (mddColDims.contains(cell.getEXTColNumber())) {
					headSeqMddCols.add(cell.getEXTColNumber());
				} else if (extCols.contains(cell.getEXTColNumber())){
					headSeqExtCols.add(cell.getEXTColNumber());
				}
			}
		}

		edSaveComInfo.setCols(headSeqExtCols.toArray(new String[0]));
		edSaveComInfo.setDims(headSeqMddCols.toArray(new String[0]));

		// The value and dimension arrays follow the order of getCols and getDims, so setCols and
		// setDims must run before this loop. Values are read raw, dimensions as strings.
		re.iteratorRows(r -> {
			Object[] valueRow = new Object[edSaveComInfo.getCols().length];
			int i = 0;
			for (String c : edSaveComInfo.getCols()) {
				valueRow[i++] = r.getOriginalValue(c);
			}
			i = 0;
			String[] dimValueRow = new String[edSaveComInfo.getDims().length];
			for (String c : edSaveComInfo.getDims()) {
				// 维度值取字符串
				dimValueRow[i++] = r.getString(c);
			}
			edSaveComInfo.addValue(valueRow, dimValueRow);
		});
	}

	// 构建EDSaveComInfo保存参数
	private static Map<String, String> buildSaveFilter(Domain domain, EDSaveComInfo edSaveComInfo) {
		Map<String, String> mddDim = new LinkedHashMap<>(16);
		for (IDimension d : domain.getDimensions()) {
			for (IDimMember m : d.getMembers()) {
				// 是否是指定可写的非平台维度
				if (ExtDataUtil.fixDims.contains(m.getDimension().getNumber())) {
					// 特殊处理，个别维度的值不是平台定义的值
					buildFilter(edSaveComInfo, d.getNumber(), m.getNumber());
				} else {
					mddDim.put(d.getNumber(), m.getNumber());
				}
			}
		}
		return mddDim;
	}

	/**
	 * Process and audit-trail values are replaced with fixed members whatever the page shows;
	 * other fixed dimensions keep the given value.
	 */
	private static void buildFilter(EDSaveComInfo edSaveComInfo, String dim, String value) {
		if (DimTypesEnum.PROCESS.getNumber().equals(dim)) {
			// 特殊处理，设置流程值到合并录入节点
			value = "EIRpt";
		}
		if (DimTypesEnum.AUDITTRIAL.getNumber().equals(dim)) {
			// 特殊处理，默认保存录入数据
			value = "EntityInput";
		}
		edSaveComInfo.addfixedDimension(dim, value);
	}

	/**
	 * This walks the sheet's area manager, not queried data, so areas that returned no rows are
	 * also cleared.
	 */
	public static void clearExtData(SpreadManager sm, String showNumber, IRelaMembSupplier<String, String> orgSupplier) {
		// 停用的扩展模型不处理
		Map<String, String> disableExtModels = ExtDataUtil.getAllDisableEXTModel(((OrgRelaMembSupplier) orgSupplier).get_modelId());
		// 参与合并的扩展分组
		List<String> extInMergeGroups = ExtDataUtil.getExtInMergeGroups(((OrgRelaMembSupplier) orgSupplier).get_modelId());
		// 清除多余的数据
		Iterator<Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> it = sm.getAreaManager().iterator();
		while (it.hasNext()) {
			Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> entry = it.next();
			PositionInfo posInfo = entry.getKey();
			ExtendInfo extendInfo = posInfo.getExtendInfo();
			if (extendInfo == null || disableExtModels.containsKey(extendInfo.getExtModelNumber())) {
				continue;
			}
			// The main organization's node depends only on the supplier, so each pass gets the
			// same answer.
			IDNumberTreeNode member = MemberReader.findMemberById(((OrgRelaMembSupplier) orgSupplier).get_modelId(), "bcm_entitymembertree", ((OrgRelaMembSupplier) orgSupplier).get_mainOrgId());
			// 当前组织不是末级且扩展分组参与合并时不处理
			if (!member.isLeaf() && extInMergeGroups.contains(extendInfo.getExtGroup())) {
				continue;
			}
			// No rows are added to this info, so the delete is bounded by the report number,
			// group, model and filter dimensions.
			EDSaveComInfo edclearComInfo = new EDSaveComInfo(showNumber, extendInfo.getExtGroup(), extendInfo.getExtModelNumber());

			// 构造清除条件
			Map<String, String> mddPVDim = buildSaveFilter(sm.getFilter().getPageDomain(), edclearComInfo);
			mddPVDim.putAll(buildSaveFilter(sm.getFilter().getViewPointDomain(), edclearComInfo));
			// 修正过滤条件
			ExtDataHandleService.correctFilter((OrgRelaMembSupplier) orgSupplier, edclearComInfo);

			boolean canSave = ExtDataHandleService.checkMergeOrgSave((OrgRelaMembSupplier) orgSupplier, posInfo);
			if (!canSave) {
				// As in mergeExtData, a refused area is skipped and the later areas are still
				// cleared.
				continue;
			}
			// As in the save, each area's delete has its own transaction and a failure ends the
			// loop.
			try (TXHandle th = TX.requiresNew()) {
				try {
					// 删除数据
					ExtDataServiceHelper.deleteDataBySaveInfo(edclearComInfo);
				} catch (Exception e) {
					th.markRollback();
					throw new EDSaveException(e, new ErrorCode("", "Extend Data Error."), new Object[0]);
				}
			}
		}
	}
}
