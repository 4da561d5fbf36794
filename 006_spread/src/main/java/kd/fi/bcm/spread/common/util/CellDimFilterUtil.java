/*
 * Sets assist dimensions on data-domain cells of the first sheet, based on which of Currency,
 * Entity and Process appear among the filter's page and view-point dimensions. The method pools
 * both domains' dimensions, flags which of the three are present, and picks a branch. Each branch
 * builds an assist member list from the dimensions found, using the lookup helper.
 */
package kd.fi.bcm.spread.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.util.CurrencyTool;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

public class CellDimFilterUtil {
	
	/**
	 * 根据页面和视点中的币别、组织、过程维度，设置数据区单元格的辅助维度
	 * Currency、Entity、Process
	 * 1. contain Currency 2. contain entity and process 3. only contain one 4. not contain
	 * */
	public static void cellDimFilterBuild(SpreadManager sm) {

		String curNum = null, orgNum = null, bpNum = null;
		// Page dimensions are added before view-point ones, so the lookup returns the page-domain
		// dimension when both domains hold one with the same number.
		List<IDimension> dimensionList = new ArrayList<>(10);
		dimensionList.addAll(sm.getFilter().getPageDomain().getDimensions());
		dimensionList.addAll(sm.getFilter().getViewPointDomain().getDimensions());
		boolean hasEntityDim = false;
		boolean hasCurrencyDim = false;
		boolean hasProcessDim = false;
		// Presence is tested by comparing each dimension's number with fixed strings; a repeated
		// dimension just sets its flag again.
		for (IDimension d : dimensionList) {
			if ("Entity".equals(d.getNumber())) {
				hasEntityDim = true;
			} 
			if ("Currency".equals(d.getNumber())) {
				hasCurrencyDim = true;
			} 
			if ("Process".equals(d.getNumber())) {
				hasProcessDim = true;
			}


		}
		// With Currency plus both others, or with none of the three, no cell is changed; each
		// remaining combination has its own branch below.
		if (hasCurrencyDim) {
			if (hasEntityDim && hasProcessDim) {
				// 都存在，不处理
				return;
			} else if (hasEntityDim || hasProcessDim) {
				// 存在一个
				if (hasEntityDim) {
					// Only sheet 0 is visited, and cells outside the data domain keep their assist
					// dimensions; a new list is built for each cell.
					sm.getBook().getSheet(0).iteratorCells(c -> {
						if (c.isMdDataDomain()) {
							List<IDimMember> list = new ArrayList<>(16);

							IDimension currencyIDimension = getDimensionInAllDomain(DimTypesEnum.CURRENCY, dimensionList);
							// Currency members come first, then Entity members, so the assist list
							// order follows the order of these calls.
							list.addAll(currencyIDimension.getMembers());

							IDimension entityIDimension = getDimensionInAllDomain(DimTypesEnum.ENTITY, dimensionList);
							list.addAll(entityIDimension.getMembers());

							c.setAssistDim(list);
						}
					});
				} else {
					sm.getBook().getSheet(0).iteratorCells(c -> {
						if (c.isMdDataDomain()) {
							List<IDimMember> list = new ArrayList<>(16);

							IDimension currencyIDimension = getDimensionInAllDomain(DimTypesEnum.CURRENCY, dimensionList);
							list.addAll(currencyIDimension.getMembers());

							IDimension processIDimension = getDimensionInAllDomain(DimTypesEnum.PROCESS, dimensionList);
							list.addAll(processIDimension.getMembers());

							c.setAssistDim(list);
						}
					});
				}

			} else {
				// 都不存在
				sm.getBook().getSheet(0).iteratorCells(c -> {
					if (c.isMdDataDomain()) {

						// The first currency member alone decides whether a cell gets an assist
						// currency, so the dimension must have at least one member here.
						String currencyNumber = getDimensionInAllDomain(DimTypesEnum.CURRENCY, dimensionList).getMembers().get(0).getNumber();
						if (CurrencyTool.isTransCurrency(currencyNumber)){
							// 仅折算币别需要设置辅助币别
							IDimension currencyIDimension = getDimensionInAllDomain(DimTypesEnum.CURRENCY, dimensionList);
							// The dimension's own member list is passed, not a new list as in the
							// other branches.
							c.setAssistDim(currencyIDimension.getMembers());
						}
					}
				});
			}
		} else {
			// 没有币别维度，只设置组织和过程维度
			if (hasEntityDim && hasProcessDim) {
				sm.getBook().getSheet(0).iteratorCells(c -> {
					if (c.isMdDataDomain()) {
						List<IDimMember> list = new ArrayList<>(16);


						// Without Currency, Entity members precede Process members in the assist
						// list.
						IDimension entityIDimension = getDimensionInAllDomain(DimTypesEnum.ENTITY, dimensionList);
						list.addAll(entityIDimension.getMembers());

						IDimension processIDimension = getDimensionInAllDomain(DimTypesEnum.PROCESS, dimensionList);
						list.addAll(processIDimension.getMembers());


						c.setAssistDim(list);
					}
				});

			} else if (hasEntityDim || hasProcessDim) {
				// 存在一个
				if (hasEntityDim) {
					sm.getBook().getSheet(0).iteratorCells(c -> {
						if (c.isMdDataDomain()) {

							IDimension entityIDimension = getDimensionInAllDomain(DimTypesEnum.ENTITY, dimensionList);
							 c.setAssistDim(entityIDimension.getMembers());
						}
					});
				} else {
					sm.getBook().getSheet(0).iteratorCells(c -> {
						if (c.isMdDataDomain()) {


							IDimension processIDimension = getDimensionInAllDomain(DimTypesEnum.PROCESS, dimensionList);
							 c.setAssistDim(processIDimension.getMembers());
						}
					});
				}
			}
		}
	}
	
	/**
	 * 从维度列表中获取该类型的维度，不存在时返回null
	 */
	protected static IDimension getDimensionInAllDomain(DimTypesEnum dimType,List<IDimension> list) {
		// This is a linear scan where the first number match wins; without a match the method
		// returns null.
		for (IDimension dimension : list) {
			if (dimType.getNumber().equals(dimension.getNumber())) {
				return dimension;
			}
		}
		return null;
	}
}
