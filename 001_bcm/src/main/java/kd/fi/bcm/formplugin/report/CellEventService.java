/*
 * Supplies enum choices for lookup cells on sheet 0 of a report and checks posted values against
 * those choices, for both ordinary data cells and extension-area cells. For ordinary cells, the
 * data type is resolved through CellDataTypeUtil with a type cache that is read from the page
 * cache and written back to it. The model's enum members are cached, serialized, in the page cache
 * and looked up by a "dimension|member" key. Extension cells take their enum values from the
 * extension dimension named on the header cell just above the area. Float-dimension lookups open
 * an F7 list limited to a fixed member or to dynamic member scopes.
 */
package kd.fi.bcm.formplugin.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.enumvalue.EnumAndMembModel;
import kd.fi.bcm.business.dimension.enumvalue.EnumItemServiceHelper;
import kd.fi.bcm.business.dimension.enumvalue.Enumvalue;
import kd.fi.bcm.business.dimension.enumvalue.MemberEnum;
import kd.fi.bcm.business.dimension.helper.ExtDimensionHelper;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.FloatDimInfo;

import org.apache.commons.collections.MapUtils;

public class CellEventService {
	
	/**
	 * Page-cache key for the serialized map of all enum members of the model, shared by
	 * setEnumValues and validateEnumValues.
	 */
	private static final String MEMENUM = "memenum";

	/**
	 * 设置枚举选项
	 * 
	 * @param modelId
	 * @param sm 
	 * @param pageCache 
	 * @param args
	 * @return
	 */
	public static Map<String, Object> setEnumValues(Long modelId, SpreadManager sm, IPageCache pageCache,LookUpDataArgs args) {
		// Stays empty when the cell is not enum-typed or no enum member matches its key, so the
		// caller then gets no "data" entry.
		Map<String, Object> data = new HashMap<>(16);

		Cell cell = sm.getBook().getSheet(0).getCell(args.getR(), args.getC());
		// A cell whose row lies inside any extension area takes its choices from the extension
		// column header instead of the cell's data type.
		if (isInExtAreaRecord(sm, Collections.singletonList(cell.getRow()))) {
			return setEnumForExtCell(modelId, sm, args);
		}
		HashMap<String, DataTypeAcctCacheInfo> cachemap = CellDataTypeUtil.getDataTypeCache(pageCache);
		EnumAndMembModel enumAndMembModel = CellDataTypeUtil.getCellDataType4EnumStyle(modelId, cell, pageCache, sm,cachemap);

		// Written back after type resolution so that entries added to the map are reused by later
		// lookups on the same page.
		CellDataTypeUtil.cacheDataTypeInfo(pageCache, cachemap);
		if(DataTypeEnum.ENUMTP.index == enumAndMembModel.getDataTypeEnum().index ) {
			Map<String, MemberEnum> map;
			
			// The first call on a page loads every enum member of the model and stores it
			// serialized; later calls only deserialize it.
			if (pageCache.get(MEMENUM)!=null) {
				map = (Map<String, MemberEnum>) ObjectSerialUtil.deSerializedBytes(pageCache.get(MEMENUM));
				
			}else {
				map = EnumItemServiceHelper.getAllEnumDimensionMember(modelId);

				pageCache.put(MEMENUM, ObjectSerialUtil.toByteSerialized(map));
			}
			// For example, dimension "D1" and member "M1" give the key "D1|M1", which must match
			// the keys of the enum-member map.
			String key = enumAndMembModel.getDimNum()+String.valueOf('|')+enumAndMembModel.getMemNum();
			
			MemberEnum memberEnum = map.get(key);
			if(memberEnum!=null){
				List<Object> arrs = new ArrayList<>(10);
				
				for (Enumvalue enumvalue : memberEnum.getEnumItem().getEnumvalues()) {
					// Empty typed text lists every value; otherwise a name is kept when it
					// contains the text as a case-sensitive substring, so "ab" matches "xabc".
					if (StringUtils.isEmpty(args.getValue())
							|| enumvalue.getName().contains(args.getValue())) {
						List<Object> arr = new ArrayList<>();
						// Each option row is [id as text, inner number, name].
						arr.add(String.valueOf(enumvalue.getId()));
						arr.add(enumvalue.getInnerNum());
						arr.add(enumvalue.getName());
						arrs.add(arr);
					}
				}
				
				data.put("data", arrs);
				data.put("r", args.getR());
				data.put("c", args.getC());
			}
		}
		return data;
	}
	/**
	 * Returns the posted entries that must be cleared; for values outside the enum set it also
	 * sets "v" to null in the posted map itself, and the type cache is saved to the page cache at
	 * the end.
	 */
	@SuppressWarnings("unchecked")
	public static List<LinkedHashMap<String, Object>> validateEnumValues(Long modelId,
			SpreadManager sm,IPageCache pageCache,SpreadPostDataInfo data) {
		HashMap<String, DataTypeAcctCacheInfo> cachemap = CellDataTypeUtil.getDataTypeCache(pageCache);
		
		Map<String, MemberEnum> map;
		
		if (pageCache.get(MEMENUM)!=null) {
			map = (Map<String, MemberEnum>) ObjectSerialUtil.deSerializedBytes(pageCache.get(MEMENUM));
			
		}else {
			map = EnumItemServiceHelper.getAllEnumDimensionMember(modelId);

			pageCache.put(MEMENUM, ObjectSerialUtil.toByteSerialized(map));
		}
		List<LinkedHashMap<String, Object>> clearValues = new ArrayList<>(16);
		for (LinkedHashMap<String, Object> value : data.getValues()) {
			int row = (Integer) value.get("r");
			int col = (Integer) value.get("c");
			Object updatevalue = value.get("v");
			Cell cell = sm.getBook().getSheet(0).getCell(row, col);
			// The area position is used only in the extension branch below, to reach the extension
			// group.
			PositionInfo positionInfo = sm.getInAreaPositionByRow(cell.getRow(), cell.getCol());
			// 非扩展区
			if (cell.isMdDataDomain()) {
				EnumAndMembModel enumAndMembModel = CellDataTypeUtil.getCellDataType4EnumStyle(modelId, cell, pageCache, sm,cachemap);
				if(DataTypeEnum.ENUMTP.index == enumAndMembModel.getDataTypeEnum().index ) {
					String key = enumAndMembModel.getDimNum()+String.valueOf('|')+enumAndMembModel.getMemNum();
					
					MemberEnum memberEnum = map.get(key);
					// When the member has no enum definition, the entry is returned for clearing
					// but its "v" is left as posted.
					if(memberEnum==null||memberEnum.getEnumItem()==null||memberEnum.getEnumItem().getEnumvalues()==null){
						clearValues.add(value);
						continue;
					}
					// Data-domain cells are matched by enum name with List.contains, which
					// compares by equals.
					List<Object> values = memberEnum.getEnumItem().getEnumvalues().stream().map(v->v.getName()).collect(Collectors.toList());
					if (memberEnum!=null&&!values.contains(updatevalue)) {
						value.put("v", null);
						clearValues.add(value);
					}
				}
		   } else {
			   // Cells that are neither in the data domain nor in an extension area are not
			   // checked.
			   if (positionInfo != null && positionInfo.getExtendInfo() != null) {
				   DataTypeEnum datatype = CellDataTypeUtil.getCellDataType(modelId, cell, pageCache, sm,cachemap);
					if (datatype == DataTypeEnum.ENUMTP) {
						// The header gives the extension column number, which together with the
						// group selects that column's enum values.
						String headCol = sm.getExtHeadCol2(cell.getRow(), cell.getCol());
						List<Object> enumItems = getExtColEnumItems(modelId, positionInfo.getExtendInfo().getExtGroup() , headCol);
						// An extension cell whose column has no enum values is skipped and keeps
						// its value.
						if (enumItems.isEmpty()) {
							continue;
						}
						if (updatevalue instanceof Number) {
							// 数值等于操作，兼容带格式和不带格式的，比如123.33和"123.33"这两个其实是相等的
							boolean isEqualValue = enumItems.stream().anyMatch(e -> new Variant(e).equals(updatevalue));
							if (!isEqualValue) {
								value.put("v", null);
								clearValues.add(value);
							}
						} else if(updatevalue != null && !enumItems.contains(updatevalue)&&!enumItems.contains(updatevalue.toString())){
							value.put("v", null);
							clearValues.add(value);
						}
					}
				}
			}
		}
		CellDataTypeUtil.cacheDataTypeInfo(pageCache, cachemap);
		return clearValues;
	}
	
	/**
	 * 设置扩展列枚举值
	 * @param modelId
	 * @param sm
	 * @param args
	 * @return
	 */
	public static Map<String, Object> setEnumForExtCell(Long modelId, SpreadManager sm, LookUpDataArgs args) {
		Map<String, Object> data = new HashMap<>(16);
		// Stays 0 when no area contains the cell, so row 0 is then read as the header.
		int headerRowIndex = 0;
		for (PositionInfo posInfo : sm.getAreaManager().getPostionInfoSet()) {
			// The cell address is built from column and row, as ExcelUtils.xy2Pos expects.
			String position = ExcelUtils.xy2Pos(args.getC(), args.getR());
			if (ExcelUtils.isWithInScope(posInfo.getAreaRange(), position)) {
				int startRowIndex = ExcelUtils.pos2Y(posInfo.getAreaRange().split(":")[0]); // 开始行
				// The header row is the row just above the area's first row; for example, a start
				// index of 4 gives header row 3, while an area starting at index 0 uses row 0
				// itself.
				headerRowIndex = startRowIndex >= 1 ? startRowIndex - 1 : startRowIndex;
				break;
			}
		}
		Cell headCell = sm.getBook().getSheet(0).getCell(headerRowIndex, args.getC());
		Map<String, Object> extCellMap = null;
		/**
		 * 扩展列枚举类型属性
		 */
		Object extCell = headCell.getUserObject().get("extdim_cell_enumtype");
		if (extCell != null) {
			String extCellStr = (String)extCell;
			extCellMap = (Map<String, Object>)ObjectSerialUtil.deSerializedBytes(extCellStr);
		}
		// Without this header property, an empty map is returned and no choices are shown.
		if (extCellMap != null && !extCellMap.isEmpty()) {
			String number = (String)extCellMap.get("number");
			String extGroup = (String)extCellMap.get("extGroup");
			
			Map<String, List<DynamicObject>> extMemberEnumValueMap = ExtDimensionHelper.getExtMemberEnumValueByNumber(modelId, extGroup, Collections.singletonList(number));
			List<Object> arrs = new ArrayList<>(extMemberEnumValueMap.size());
			if(MapUtils.isNotEmpty(extMemberEnumValueMap)) {
				List<DynamicObject> enumValues = extMemberEnumValueMap.get(number);
				for (DynamicObject enumvalue : enumValues) {
					// Filtering here runs on the "enumvalue" text rather than on the name, and
					// rows are built as [id, name, enumvalue].
					if (StringUtils.isEmpty(args.getValue())
							|| (enumvalue.getString("enumvalue") != null && enumvalue.getString("enumvalue").contains(args.getValue()))) {
						List<Object> arr = new ArrayList<>();
						arr.add(String.valueOf(enumvalue.getLong("id")));
						arr.add(enumvalue.getString("name"));
						arr.add(enumvalue.getString("enumvalue"));
						arrs.add(arr);
					} 
				}
			}
			data.put("data", arrs);
			data.put("r", args.getR());
			data.put("c", args.getC());
		} 
		return data;
	}
	/**
	 * 取扩展列对应维度的枚举值集合
	 * @param modelId
	 * @param groupNum
	 * @param number
	 * @return
	 */
	public static List<Object> getExtColEnumItems(Long modelId, String groupNum, String number) {
		  // Results are cached per thread under modelId, group and number joined as text; for
		  // example, 12, "G" and "X" give the key "12GX".
		  return ThreadCache.get(modelId + groupNum + number, () -> {
			  Map<String, List<DynamicObject>>  extMemberEnumValueMap = ExtDimensionHelper.getExtMemberEnumValueByNumber(modelId, groupNum, Collections.singletonList(number));
			  List<Object> arrs = new ArrayList<>(extMemberEnumValueMap.size());
			  if(MapUtils.isNotEmpty(extMemberEnumValueMap)) {
				  List<DynamicObject> enumValues = extMemberEnumValueMap.get(number);
				  // Values are sorted in ascending order of their "enumvalue" text, and this sort
				  // reorders the list returned by the helper.
				  enumValues.sort(Comparator.comparing(c -> c.getString("enumvalue")));
				  for (DynamicObject enumvalue : enumValues) {
					  arrs.add(enumvalue.get("enumvalue"));
				  }
			  }
			  return arrs;
		  });
	}

	/***
	 * 框选判断行是否在扩展区
	 */
	public static boolean isInExtAreaRecord(SpreadManager sm, List<Integer> selrows) {
		// True when any given row lies within the row span of any extension area; columns are not
		// considered.
		Boolean isInExt = Boolean.FALSE;
		List<RangeModel> rangeInExts = new ArrayList<>();

		for (PositionInfo position : sm.getAreaManager().getPostionInfoSet()) {
			if (position.getExtendInfo() == null)
				continue;
			RangeModel rangemodel = SpreadAreaUtil.getRangModel(position.getAreaRange());
			rangeInExts.add(rangemodel);
		}
		for (RangeModel rangemodel : rangeInExts) {
			for (Iterator<Integer> rowiterator = selrows.iterator(); rowiterator.hasNext();) {
				Integer it = rowiterator.next();
				// Both bounds are inclusive, so for an area spanning rows 5 to 9, rows 5 and 9
				// both count.
				if (it >= rangemodel.getY_start() && it <= rangemodel.getY_end()) {
					isInExt = Boolean.TRUE;
					break;
				}
			}
		}
		return isInExt;
	}

	/**
	 * 扩展动态成员 浮动维查看
	 * 
	 * @param args
	 * @param plugin
	 * @param sm
	 * @param spreadKey
	 * @param viewProxy
	 */
	public static boolean extFloatF7LookUpData(LookUpDataArgs args, AbstractMultiReportPlugin plugin, SpreadManager sm,
			String spreadKey, IClientViewProxy viewProxy) {
		// The area is found through the plugin's spread model, while the header cell is read from
		// sm.
		PositionInfo posInfo = plugin.getSpreadModel().getInAreaPositionByRow(args.getR(), args.getC());
		// Cells outside an extension area with float dimensions return false and open no lookup.
		if (posInfo == null || posInfo.getExtendInfo() == null || posInfo.getExtendInfo().getFloatdims() == null)
			return Boolean.FALSE;
		int startRowIndex = ExcelUtils.pos2Y(posInfo.getAreaRange().split(":")[0]); // 开始行
		// Same header-row rule as in setEnumForExtCell: the row above the area start, or row 0
		// when the area starts there.
		int headerRow = startRowIndex >= 1 ? startRowIndex - 1 : startRowIndex;
		String dimNumber = sm.getBook().getSheet(0).getCell(headerRow, args.getC()).getEXTColNumber();
		// Only the first float dimension whose number equals the header's extension column number
		// handles the lookup.
		for (FloatDimInfo floatdim : posInfo.getExtendInfo().getFloatdims()) {
			if (!floatdim.getDimension().getNumber().equals(dimNumber))
				continue;
			// A fixed member with no dynamic scopes limits the F7 list to that member number
			// within the model.
			if (floatdim.getMember() != null && floatdim.getDynaMembScopes().isEmpty()) {
				String entityNum = DimEntityNumEnum.getEntieyNumByNumber(dimNumber);
				QFilter filterdetail = new QFilter("number", "=", floatdim.getMember().getNumber())
						.and("model", "=", plugin.getModelId());
				SpreadUtils.spreadF7lookUpData(viewProxy, spreadKey, entityNum, dimNumber, args, plugin.getModelId(),
						filterdetail, null, null, null);
				return Boolean.TRUE;
			}
			// 动态成员操作
			setFloatLookUpMembers(args, plugin, spreadKey, viewProxy, dimNumber, floatdim.getDynaMembScopes());
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	public static void setFloatLookUpMembers(LookUpDataArgs args, AbstractMultiReportPlugin plugin, String spreadKey,
			IClientViewProxy viewProxy, String dimNumber, List<DynaMembScopeInfo> dynaMembScopes) {
		// 先找维度
		QFilter numberFilter = new QFilter("number", "=", dimNumber);
		// The dimension is loaded by number within the plugin's model, so that its member entity
		// ("membermodel") and id can be read.
		DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension",
				"id,number,name,dseq,membermodel", new QFilter[] {
						new QFilter("model", "=", plugin.getModelId()), numberFilter });
		String entityNum = dimObj.getString("membermodel");
		String dimNum = dimObj.getString("number");
		// When no member entity or number is found, an error is shown and no lookup is opened.
		if (entityNum == null || dimNum == null) {
			plugin.getView().showErrorNotification(ResManager.loadKDString("找不到维度实体。", "AbstractMultiReportPlugin_18", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// 动态成员操作
		try {
			// The filter is built with the template model's id, and any failure is reported as a
			// tip naming the template, with no lookup opened.
			QFilter filterdetail = TemplateFloatUtil.getFloatQFilter(plugin.getTemplateModel().getModelId(), dimObj.getLong("id"),dynaMembScopes,dimNumber);
			SpreadUtils.spreadF7lookUpData(viewProxy, spreadKey, entityNum, dimNum, args, plugin.getModelId(), filterdetail, null, null, null);
		} catch (Exception e) {
			plugin.getView().showTipNotification(String.format(ResManager.loadKDString("“%1$s”模板浮动设置异常，异常原因：%2$s", "AbstractMultiReportPlugin_17", "fi-bcm-formplugin", new Object[0]),
					plugin.getTemplateModel().getName(), e.getMessage()));
		}
	}
}
