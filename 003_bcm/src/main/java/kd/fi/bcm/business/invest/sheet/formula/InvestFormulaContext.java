/*
 * Holds shared state for parsing investment sheet formulas: the consolidation scheme, the merge
 * org (looked up lazily), the spread manager whose first sheet is always used, the row/column
 * orientation flag and the relation headers. It also records cell-to-cell references and finds
 * circular ones by depth-first search. Positions found on or leading into a cycle are cached in
 * circularRefSet until clear() is called.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import com.google.common.collect.HashMultimap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.invest.sheet.InvLimSheetHeadInfo;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.InvestConstant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * 投资上下文
 */
public class InvestFormulaContext extends AbstractContext {

	private Long cslschemeId;
	private Long mergeOrgId;
	private IDNumberTreeNode mergeNode = null;
	// 是否是横向投资台帐
	private boolean isFlowRow = false;
	// 关联关系
	private List<InvLimSheetHeadInfo> relas = null;
	private SchemeContext sctx;


	private SpreadManager sm = null;
	/**
	 * Maps a source cell position to every position it references. HashMultimap keeps each source
	 * and target pair once.
	 */
	private final HashMultimap<String, String> refPathParserPool = HashMultimap.create();
	/**
	 * Checked first in each search, so a position already known to reach a cycle answers
	 * immediately.
	 */
	private final Set<String> circularRefSet = new HashSet<>();
	Integer maxFloatCount;

	public InvestFormulaContext(long modelId, long scenarioId, long fyId, long periodId) {

		super(modelId,scenarioId,fyId,periodId);
	}

	public void setSheet(SpreadManager sm) {

		this.sm = sm;
	}

	public SpreadManager getSheet() {
		return sm;
	}

	public Cell getCell(int row, int col) {
		return getCell(row, col, true);
	}

	/**
	 * Returns null when no spread manager is set. isCreated is passed straight to the first
	 * sheet's getCell, and the two-argument overload passes true.
	 */
	public Cell getCell(int row, int col, boolean isCreated) {
		if (sm == null)
			return null;
		return sm.getBook().getSheet(0).getCell(row, col, isCreated);
	}

	/**
	 * 校验单元格引用是否有循环引用
	 */
	public boolean addExrToRefPosPool(String srcPos, String tarPos) {
		// The edge is stored before the check, so it stays in the pool even when it closes a
		// cycle. Example: after A1->B1, adding B1->A1 walks B1, A1, B1, finds A1 already on the
		// path, marks A1 and B1, and returns false. A self-reference A1->A1 is caught one level
		// deep.
		refPathParserPool.put(srcPos, tarPos);
		List<String> pahList = new ArrayList<>(16);
		if (checkCircularReference(srcPos, pahList)) {
			circularRefSet.add(srcPos);
			return false;
		}
		return true;
	}

	/**
	 * 校验是否循环引用
	 * @param tarPos 指向单元格
	 * @param pahList 单元格引用路径列表（从开始至当前）
	 */
	private boolean checkCircularReference(String tarPos, List<String> pahList) {
		if (circularRefSet.contains(tarPos))
			return true;
		Set<String> refPosSet = refPathParserPool.get(tarPos);
		if (CollectionUtils.isEmpty(refPosSet))
			return false;
		for (String refPos : refPosSet ) {
			// The start position is not placed on the path, so a cycle is detected when a position
			// reached from it repeats, one step later than the start.
			if (pahList.contains(refPos)) {
				circularRefSet.add(refPos);
				return true;
			}
			pahList.add(refPos);
			if (checkCircularReference(refPos, pahList)) {
				circularRefSet.add(refPos);
				// The path is popped before returning, so it always matches the current recursion
				// depth.
				pahList.remove(pahList.size() - 1);
				return true;
			}
			pahList.remove(pahList.size() - 1);
		}
		return false;
	}

	/**
	 * Both the cycle cache and the reference pool are emptied, so the next round of checks starts
	 * with no edges.
	 */
	public void clear() {
		circularRefSet.clear();
		refPathParserPool.clear();
	}

	public boolean isFlowRow() {

		return isFlowRow;
	}

	public void setFlowRow(boolean flowRow) {

		isFlowRow = flowRow;
	}

	public IDNumberTreeNode queryMergeOrg() {
		if (mergeNode == null) {
			// Cached after the first lookup. setCslschemeId and setMergeOrgId clear the cache.
			mergeNode = MemberReader.findEntityMemberById(getModelNum(),getMergeOrgId());
		}
		return mergeNode;
	}

	public SchemeContext getSctx() {
		// Created on first call from the model id and reused afterwards.
		if (sctx == null) {
			sctx = new SchemeContext(getModelId());
		}
		return sctx;
	}

	public Long getCslschemeId() {
		return cslschemeId;
	}

	public void setCslschemeId(Long cslschemeId) {
		this.cslschemeId = cslschemeId;
		this.mergeNode = null;
	}

	public Long getMergeOrgId() {
		return mergeOrgId;
	}

	public void setMergeOrgId(Long mergeOrgId) {
		this.mergeOrgId = mergeOrgId;
		this.mergeNode = null;
	}

	/**
	 * Recomputed on every call and also stored in maxFloatCount. The head length comes from the
	 * sheet's "dimSetting_V2.0" user object. In flow-row mode it is the maximum column count minus
	 * the head length (for example 20 - 3 = 17), otherwise the maximum row count minus the head
	 * length.
	 */
	public int getMaxFloatCount() {
		Sheet sheet = this.getSheet().getBook().getSheet(0);
		int sheetHeadLength = InvestConstant.getSheetHeadLength((String)sheet.getUserObject("dimSetting_V2.0"));
		if (this.isFlowRow()) {
			maxFloatCount = sheet.getMaxColumnCount() - sheetHeadLength;
		}else{
			maxFloatCount = sheet.getMaxRowCount() -  sheetHeadLength;
		}
		return maxFloatCount;
	}

	public void setRelas(List<InvLimSheetHeadInfo> relas) {

		this.relas = relas;
	}

	public List<InvLimSheetHeadInfo> getRelas() {

		return relas;
	}

	/**
	 * The startRow, startCol and inv_relation_count user objects must be set on the first sheet,
	 * because the casts unbox them. Flow-row mode compares the row, otherwise the column. Example:
	 * startCol 2 and count 5 accept columns up to 7.
	 */
	public boolean isRefInDataPos(int row,int col) {
		int startRow = (int) this.getSheet().getBook().getSheet(0).getUserObject("startRow");
		int startCol = (int) this.getSheet().getBook().getSheet(0).getUserObject("startCol");
		int floatCount = (int)this.getSheet().getBook().getSheet(0).getUserObject("inv_relation_count");
		if (isFlowRow()) {
			return row <= startRow + floatCount;
		}
		return col <= startCol + floatCount;
	}
}
