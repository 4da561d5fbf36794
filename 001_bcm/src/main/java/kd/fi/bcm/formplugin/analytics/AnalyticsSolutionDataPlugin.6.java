package kd.fi.bcm.formplugin.analytics;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsDimMemService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSheetService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSolutionService;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public class AnalyticsSolutionDataPlugin extends AbstractTemplateBasePlugin implements DynamicPage, MainPage {


	private void buildSpreadData(int beginRow, int maxRowCount, Sheet sheet, boolean isControlLocked) {
	    // 设置Sheet初始值
	    setSpreadInitValue(sheet);
	    // 查询数据
	    Map<String, Object> cellValueMap = getDataFromOLAP();
	    // 获取单元格的数据更新信息
	    List<Map<String, Object>> cellValues = new ArrayList<>(10);
	    int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
	    int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
	    List<String> rowColDims = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(getView(), getPageCache());
	    Map<String, Object> updateBeforeValueMap = getUpdateBeforeValueFromCache();
	    // 修改Sheet行列数
	    modifySheet(sheet, rowDimSize, colDimSize, sheet.getMaxRowCount());
	    // 当多列数据时获取哪些列多列
	    Pair<List<Integer>, List<Integer>> pair = getMoreRowOrMoreCol();
	    
	    // Data columns start after the rowDimSize header columns. Rows and columns flagged by
	    // getMoreRowOrMoreCol are skipped.
	    for (int i = rowDimSize; i < sheet.getMaxColumnCount(); i++) {
	        if (pair.p2.contains(i)) {
	            continue;
	        }
	        for (int j = beginRow; j < maxRowCount; j++) {
	            if (pair.p1.contains(j)) {
	                continue;
	            }
	            // 单元格数据赋值
	            Cell cell = sheet.getCell(j, i);
	            cell.setMdDataDomain(true);
	            String userObject = (String) cell.getUserObject("dimMember");
	            if (userObject != null) {
	                // 关联组织时 添加单体与关联的判断
	                if (rowColDims.contains(PresetConstant.ENTITY_DIM) && rowColDims.contains(PresetConstant.PROCESS_DIM)) {
	                    String[] split = userObject.split(",");
	                    // A single-member key is never rewritten.
	                    if (split.length > 1) {
	                        int index = rowColDims.indexOf(PresetConstant.ENTITY_DIM);
	                        int index1 = rowColDims.indexOf(PresetConstant.PROCESS_DIM);
	                        if (split.length > index && split.length > index1) {
	                            String proess = split[index1];
	                            if (!OrgRelaProcessMembPool.isRelaProcess(proess)) {
	                                // Only an entity member of exactly two "_" parts is reduced to
	                                // its second part, e.g. "A_B" becomes "B". It is then rejoined
	                                // so the key matches the OLAP result key.
	                                if (split[index].split("_").length == 2) {
	                                    split[index] = split[index].split("_")[1];
	                                }
	                                userObject = String.join(",", split);
	                            }
	                        }
	                    }
	                }
	                // If the exact key has no value and Entity is on the axes, a second lookup is
	                // tried with the entity part reduced, whatever the process.
	                Object value = cellValueMap.get(userObject);
	                if (value == null) {
	                    if (rowColDims.contains(PresetConstant.ENTITY_DIM)) {
	                        String[] split = userObject.split(",");
	                        int index = rowColDims.indexOf(PresetConstant.ENTITY_DIM);
	                        if (split.length > 1 && split.length > index) {
	                            if (split[index].split("_").length == 2) {
	                                split[index] = split[index].split("_")[1];
	                            }
	                            userObject = String.join(",", split);
	                        }
	                    }
	                    value = cellValueMap.get(userObject);
	                }
	                if (value != null) {
	                    cellValues.add(packedUpdateCellMap(j, i, value));
	                    // Stored under "row,col", e.g. "5,3", as the value before any edit.
	                    updateBeforeValueMap.put(j + "," + i, value);
	                    cell.setValue(value);
	                } else {
	                    cellValues.add(packedUpdateCellMap(j, i, null));
	                    updateBeforeValueMap.put(j + "," + i, null);
	                    cell.setValue(null);
	                }
	            }
	        }
	    }
	    // 缓存聚合数据到PageCache和调用客户端更新表格单元格数据方法
	    SearchHelper.setObjectCache(getView(), "updateBeforeValueMap", updateBeforeValueMap);
	    SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", Lists.newArrayList(cellValues));

	    // 缓存单元格更新后的数据到PageCache
	    Map<String, Object> updateMap = new HashMap<>(16);
	    SearchHelper.setObjectCache(getView(), "updateDataMap", updateMap);
	    
	    AnalyticsSheetService.getService().setTwoPoint(getClientViewProxy(), "report", getView(), getPageCache(),sheet.getMaxRowCount(),sheet.getMaxColumnCount());
	    
	    // 清除Sheet单元格样式
	    for (Map<String, Object> cellValue : cellValues) {
	        Object value = cellValue.get(SpreadProperties.UpdataValueMethod.V.k());
	        /**
	         * 1.自定义值才加清除样式
	         * 2.value值为string类型才加清除样式
	         */
	        if (value != null && value.toString().length() > 0 && value instanceof String) {
	            int r = (int) cellValue.get(SpreadProperties.UpdataValueMethod.R.k());
	            int c = (int) cellValue.get(SpreadProperties.UpdataValueMethod.C.k());
	            SearchHelper.clearCellsStyle(getClientViewProxy(), "report", r, c, 1, 1);
	        }
	    }
	    SearchHelper.setSpreadBorder(getClientViewProxy(), "report",0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
		if (isControlLocked) {
	      // 批量处理收集单元格锁定样式
	      new AnalyticsSolutionStyleHandle(this).statusControl();
	      // "btn_unit0" is the default when no unit is cached; only another unit triggers a unit
	      // change.
	      String key = getPageCache().get("dataunit") == null ? "btn_unit0" : getPageCache().get("dataunit");
	      if (!"btn_unit0".equals(key)) {
	        AnalyticsSheetService.getService().changeDataUnit(getClientViewProxy(), "report", getView(), getPageCache(),
	            key, getEffectiveSheet(), getSpreadModel(), getTemplateModel(), false);
	      }
	    }
	    // 全量缓存Spread数据
	    cacheSpreadModel();
	  }
	
	private Pair<List<Integer>, List<Integer>> getMoreRowOrMoreCol() {
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
        int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
        Sheet sheet = getEffectiveSheet();
        List<Integer> rows = new ArrayList<>(16);
        List<Integer> cols = new ArrayList<>(16);
        // Scans the row-header block (data rows, first rowDimSize columns) for cells whose
        // solution_currentcell is non-zero. A row can be added more than once; only contains is
        // used on it.
        sheet.iteratorRangeCells(colDimSize, sheet.getMaxRowCount() - 1, 0 , rowDimSize - 1, cell -> {
            if (((Integer) cell.getUserObject("solution_currentcell", 0)) != 0) {
                rows.add(cell.getRow());
            }
        });

        // Scans the column-header block (first colDimSize rows, data columns) in the same way.
        sheet.iteratorRangeCells(0, colDimSize - 1, rowDimSize , sheet.getMaxColumnCount() -1, cell -> {
            if (((Integer) cell.getUserObject("solution_currentcell", 0)) != 0) {
                cols.add(cell.getCol());
            }
        });
        Pair<List<Integer>, List<Integer>> pair = Pair.onePair(rows,cols);
        return pair;
    }

	  private Map<String, Object> getDataFromOLAP() {
	    Map<String, Object> cellValues = new HashMap<>(16);
	    // 初始化SQlBuilder
	    MDResultSet set = OlapServiceHelper.queryData(initSQLBuilder(true,null,null));
	    // 结果集不为空，获取结果集信息
	    if (set != null) {
	      // The last result column is excluded from the key; the measure is read by field name
	      // instead.
	      int columnSize = set.getMetaData().getMetaDatas().size() - 1;
	      dealOlapDataForSpread(cellValues, (Boolean)ThreadCache.get("isNeedCurrency"),  (Integer)ThreadCache.get("orgPos"),  (Integer)ThreadCache.get("processPos"), set, columnSize,  (Boolean)ThreadCache.get("isRemoveEntity"));
	    }
	    return cellValues;
	  }

	  private boolean isOpenFliterNoDataMmeber() {
	    Object value = getModel().getValue("filternodatamember");
	    // False unless the field holds Boolean true; null gives false.
	    return ((value instanceof Boolean)) && ((boolean)value);
	  }

	  private void firstFilterRCMember(DynamicObjectCollection rowDimList, DynamicObjectCollection colDimList) {
	    if (isOpenFliterNoDataMmeber()) {
	      SQLBuilder sqlBuilder = initSQLBuilder(false,rowDimList,colDimList);
	      MDResultSet set = OlapServiceHelper.queryData(sqlBuilder);
	      Map<String, List<String>> exitDataMap = new HashMap<>(16);
	      if (set != null) {
	        exitDataMap = set.getRCDimMemberMap(Arrays.asList(sqlBuilder.getSelectField()));
	      }
	      AnalyticsDimMemService service = AnalyticsDimMemService.getAnalyticsDimMemService();
	      List<IDNumberTreeNode>[] rowDimAndMember = service.getAllDimMemberInfo(rowDimList, "rowdimid",
	          "rowmenberid", getModelId(), this);
	      List<IDNumberTreeNode>[] colDimAndMember = service.getAllDimMemberInfo(colDimList, "columndimid",
	          "columnmenberid", getModelId(), this);
	      service.filterNoDataRCMember(exitDataMap, rowDimAndMember, true);
	      service.filterNoDataRCMember(exitDataMap, colDimAndMember, false);
	    }
	  }

	  /**
	   * 初始化SQLBuilder
	   */
	  private SQLBuilder initSQLBuilder(boolean flag ,DynamicObjectCollection rowDimList , DynamicObjectCollection colDimList) {
	    // These empty arrays are used only when flag is false, which replaces them.
	    List<IDNumberTreeNode>[] rowDimAndMember = new List[0];
	    List<IDNumberTreeNode>[] colDimAndMember = new List[0];
	    if(!flag){
	        rowDimAndMember = AnalyticsDimMemService.getAnalyticsDimMemService().getAllDimMemberInfo(rowDimList, "rowdimid",
	                "rowmenberid", getModelId(), this);
	        colDimAndMember = AnalyticsDimMemService.getAnalyticsDimMemService().getAllDimMemberInfo(colDimList, "columndimid",
	                "columnmenberid", getModelId(), this);
	    }
	    List<String> dimNumberList = getDimNumberList(true);
	    // 初始化SQLBuilder
	    SQLBuilder sql = new SQLBuilder(getModelNumber());
	    sql.addMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
	    boolean isNeedCurrency = isNeedCurrency(sql, dimNumberList);

	    // 取行列上所有维度编码，并添加到查询字段中
	    List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(getView(), getPageCache());
	    sql.addSelectField(rowColDimNumberList.toArray(new String[] {}));
	    
	    // Each position is an index into rowColDimNumberList, which is also the order of the
	    // select fields added just above. -1 means the dimension is not on rows or columns.
	    int orgPos = -1, processPos = -1, currencyPos = -1;
	    for (int i = 0; i < rowColDimNumberList.size(); i++) {
	      if ("Entity".equalsIgnoreCase(rowColDimNumberList.get(i))) {
	        orgPos = i;
	      } else if ("Process".equalsIgnoreCase(rowColDimNumberList.get(i))) {
	        processPos = i;
	      } else if (DimTypesEnum.CURRENCY.getNumber().equalsIgnoreCase(rowColDimNumberList.get(i))) {
	        currencyPos = i;
	      }
	    }

	    boolean isRemoveEntity = false;

	    // 行列上没选组织维度
	    if (orgPos == -1) {
	      DynamicObject entity = (DynamicObject) getValue("entity");
	      String entityNum = entity.getString("number");
	      String newEntityNum = entityNum;
	      // The member numbered "entity" (any case) is filtered as is, with no related-member
	      // lookup.
	      if ("entity".equalsIgnoreCase(entityNum)) {
	        sql.addFilter("Entity", new String[]{newEntityNum});
	      } else {
	        // 正常过滤 判断组织 关联 模式添加 1-关联科目单元编码
	        if (processPos == -1) {
	          // Process is not on the axes, so the header process decides whether the related
	          // entity member is queried.
	          DynamicObject process = (DynamicObject) getValue("process");
	          if (process != null && OrgRelaProcessMembPool.isRelaProcess(process.getString("number"))) {
	            OrgRelaMembSupplier supplier = new OrgRelaMembSupplier(entity.getLong("id"), entityNum, getModelId());
	            newEntityNum = supplier.access(entityNum);
	          }
	          sql.addFilter("Entity", new String[]{newEntityNum});
	        } else {
	          // 关联组织取消 单体 关联体母关联关系成员过滤
	          Set<String> set = new HashSet<>(16);
	          set.add(entityNum);
	          OrgRelaMembSupplier supplier = new OrgRelaMembSupplier(entity.getLong("id"), entityNum, getModelId());
	          newEntityNum = supplier.access(entityNum);
	          set.add(newEntityNum);
	          sql.addFilter("Entity", set.toArray(new String[]{}));
	          // Plain and related entity numbers are both queried, so Entity must come back as a
	          // column for dealOlapDataForSpread to tell the rows apart.
	          sql.addSelectField(new String[] { "Entity" });
	          isRemoveEntity = true;
	        }
	      }

	    } else {
	      /**
	       * When you select a single column dimension is not an entity, you need
	       * to get the columns on the current, but if you select both the entity
	       * and process of the columns, or is selected as the process entities
	       * columns need to judge correctness.
	       */
	      if(flag){
	          // Entity filters built from axis cells are needed only for the data query; the flag
	          // false path filters through the dimension service.
	          setRowOrColOrgFilter(sql, orgPos, processPos);
	      }
	    }
	    if (isNeedCurrency) {
	      sql.addSelectField(new String[] { "Currency" });
	    }
	    if(flag){
	        setRowColFilter(sql);
	    }else{
	        AnalyticsDimMemService.getAnalyticsDimMemService().setRowColFilter(sql, rowDimAndMember, colDimAndMember, orgPos, processPos, currencyPos, this);
	    }
	    
	    // getDataFromOLAP reads these four values back from ThreadCache and unboxes them.
	    // initSQLBuilder must run on the same thread just before that, or the stale or missing
	    // values are used.
	    ThreadCache.put("isNeedCurrency", isNeedCurrency);
	    ThreadCache.put("isRemoveEntity", isRemoveEntity);
	    ThreadCache.put("orgPos", orgPos);
	    ThreadCache.put("processPos", processPos);
	    
	    return sql;
	  }

	  /**
	   * 行列上的维度成员转为Filter
	   */
	  private void setRowColFilter(SQLBuilder sql) {
	    List<Pair<String, String[]>> filters = sql.getFilters();
	    // 已存在的维度或维度成员key集合，用于去重
	    Set<String> hasKey = new HashSet<>(16);
	    for (Pair<String, String[]> filter : filters) {
	      hasKey.add(filter.p1);
	    }

	    Map<String, Set<String>> rowColFilterMap = getRowColDimFilter();

	    for (Map.Entry<String, Set<String>> entry : rowColFilterMap.entrySet()) {
	      String dimNumber = entry.getKey();
	      // Currency is skipped here. It is handled by the select field added in initSQLBuilder.
	      if ("Currency".equals(dimNumber))
	        continue;
	      Set<String> filter = entry.getValue();
	      if (filter == null || filter.isEmpty())
	        continue;
	      // 行列上的维度取sheet数据设置filter
	      if (!hasKey.contains(dimNumber))
	        sql.addFilter(dimNumber, filter.toArray(new String[] {}));
	    }
	  }
	  
	  /**
	   * 获取行列上维度允许的维度成员Filter
	   */
	  private Map<String, Set<String>> getRowColDimFilter() {
	    Map<String, Set<String>> rowColFilterMap = new HashMap<>(16);
	    int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
	    int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());

	    Sheet sheet = getEffectiveSheet();
	    List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService()
	                                                             .getRowColDimNumberList(getView(), getPageCache());
	    Cell cell;
	    // 获取所有数据单元格所对应的维度成员集合
	    for (int i = 0; i < rowColDimNumberList.size(); i++) {
	      String dimNumber = rowColDimNumberList.get(i);
	      // Entity is excluded; its filter comes from initSQLBuilder.
	      if ("Entity".equals(dimNumber)) continue;
	      Set<String> set = new HashSet<>(16);
	      // 行维度成员集合
	      if (i < rowDimSize) {
	        for (int rowIndex = colDimSize; rowIndex < sheet.getMaxRowCount(); rowIndex++) {
	          cell = sheet.getCell(rowIndex, i);
	          if (cell.getUserObject("selfDimMem") != null) {
	            set.add(cell.getUserObject("selfDimMem").toString());
	          }
	        }
	        rowColFilterMap.put(dimNumber, set);
	      } else {
	        // 纵维度成员集合
	        for (int colIndex = rowDimSize; colIndex < sheet.getMaxColumnCount(); colIndex++) {
	          cell = sheet.getCell(i - rowDimSize, colIndex);
	          if (cell.getUserObject("selfDimMem") != null) {
	            set.add(cell.getUserObject("selfDimMem").toString());
	          }
	        }
	        rowColFilterMap.put(dimNumber, set);
	      }
	    }
	    return rowColFilterMap;
	  }

	  private void setRowOrColOrgFilter(SQLBuilder sql, int orgPos, int processPos) {

	    int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
	    int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
	      
	    Sheet sheet = getEffectiveSheet();

	      Set<String> orgNumberSet = new HashSet<>(16);

	      // 行列上没选过程维度
	      if (processPos == -1) {
	          // 取表头上选的过程
	    	  DynamicObject process = (DynamicObject) getValue("process");
	    	  if(orgPos < rowDimSize){
	                 setOLAPOrgFilterForRowOrColDim(orgNumberSet, sheet, process.getString("number"), colDimSize, sheet.getMaxRowCount(), orgPos, true);
	    	  }else{
	                 // orgPos counts row dimensions too; subtracting rowDimSize gives the header
	                 // row index.
	                 setOLAPOrgFilterForRowOrColDim(orgNumberSet, sheet, process.getString("number"), rowDimSize, sheet.getMaxColumnCount(), orgPos - rowDimSize, false);
	    	  }
	      } else {
	          // 行列上选了过程维度 取多个过程
	          Set<String> processNumberSet;
	          if(processPos < rowDimSize){
	        	  processNumberSet = getProcessNumberForRowOrColDim(sheet, colDimSize, sheet.getMaxRowCount(), processPos, true);
	          }else{
	        	  processNumberSet = getProcessNumberForRowOrColDim(sheet, rowDimSize, sheet.getMaxColumnCount(), processPos - rowDimSize, false);
	          }
	        // 取行列上选择的过程（多个）
	        for (String processNumber : processNumberSet) {
	          if(orgPos < rowDimSize){
	        	  setOLAPOrgFilterForRowOrColDim(orgNumberSet, sheet, processNumber, colDimSize, sheet.getMaxRowCount(), orgPos, true);
	          }else{
	        	  setOLAPOrgFilterForRowOrColDim(orgNumberSet, sheet, processNumber, rowDimSize, sheet.getMaxColumnCount(), orgPos - rowDimSize, false);
	          }
	        }
	      }
	      // This member is never sent as an entity filter value.
	      orgNumberSet.remove("Entity_RateEntity");
	      sql.addFilter("Entity", orgNumberSet.toArray(new String[] {}));
	    }
	  
	  private Set<String> getProcessNumberForRowOrColDim(Sheet sheet,int beginCount,int endCount,int processPos,boolean isRow){
		  Set<String> processNumberSet = new HashSet<>(16);
		  for (int i = beginCount; i < endCount; i++) {
		      Cell cell;
			  if(isRow){
			      cell = sheet.getCell(i, processPos);
			  }else{
				  cell = sheet.getCell(processPos, i);
			  }
		      String processNumber = (String) cell.getUserObject("selfDimMem");
		      // Empty and null process numbers are ignored.
		      if (!StringUtil.isEmptyString(processNumber)) {
		        processNumberSet.add(processNumber);
		      }
		    }
		  return processNumberSet;
	  }
	  
	  /**
	   * 行列组织维度时，如果行列中存在过程维度，则与行列上选择的过程关联取值，若存在多个过程，则会存在多个组织。
	   * 若行列上不存在过程维度，则对表头选择的过程取多个组织
	   */
	  private void setOLAPOrgFilterForRowOrColDim(Set<String> orgNumberSet,Sheet sheet,String processNumber,int beginCount,int endCount, int orgPos,boolean isRow){
		  Set<String> set = new HashSet<>(16);
		  for (int i = beginCount; i < endCount; i++) {
			  Cell cell;
			  if(isRow){
				  cell = sheet.getCell(i, orgPos);
			  }else{
				  cell = sheet.getCell(orgPos, i);
			  }
	          if (cell.getUserObject("selfDimMem") != null) {
	            String entityNum = cell.getUserObject("selfDimMem").toString();
	            String newEntityNum = entityNum;
	            // The root "Entity" is never mapped to a related member.
	            if (!"Entity".equals(entityNum)) {
	              if (OrgRelaProcessMembPool.isRelaProcess(processNumber)) {
	                // Each entity cell must carry its id as a Long under "id".
	                OrgRelaMembSupplier supplier = new OrgRelaMembSupplier((Long) cell.getUserObject("id"), entityNum, getModelId());
	                newEntityNum = supplier.access(entityNum);
	              }
	            }
	            set.add(newEntityNum);
	          }
	        }
		  // Adds to what earlier processes collected, so several processes can yield several
		  // entities.
		  orgNumberSet.addAll(set);
	  }
	  
	  private void dealOlapDataForSpread(Map<String, Object> cellValues, boolean isNeedCurrency, int orgPos, int processPos, MDResultSet set, int columnSize, boolean isRemoveEntity) {
	    int entityIndex = set.getMetaData().getColIndex(PresetConstant.ENTITY_DIM);
	    int processindex = set.getMetaData().getColIndex(PresetConstant.PROCESS_DIM);
	    while (set.next()) {
	      Row row = set.getRow();
	      Object value = row.getOriginalValue(FacTabFieldDefEnum.FIELD_MONEY.getField());
	      if (value != null) {
	        StringBuilder key = new StringBuilder();
	        // The key is the first columnSize result values joined by commas, e.g. "A,B,C" for
	        // members A, B, C. If two rows build the same key, the later one wins.
	        for (int i = 0; i < columnSize; i++) {
	          // When isRemoveEntity is set, the Entity column was added only so rows can be told
	          // apart. It is left out of the key so the key matches the sheet's dimMember string,
	          // which has no entity part.
	          if (isRemoveEntity && entityIndex == i) continue;
	          String rowVal = row.getValue(i).toString();
	          key.append(rowVal).append(",");
	        }
	        // An empty key (no columns, or every column skipped) is dropped rather than stored
	        // under "".
	        if (key.length() > 0) {
	          key = new StringBuilder(key.substring(0, key.length() - 1));
	          if (row.getValue(processindex) != null && row.getValue(entityIndex) != null) {
	            String rowProVal = row.getValue(processindex).toString();
	            String rowEnVal = row.getValue(entityIndex).toString();
	            // A rela process with the entity column left out of the key gives both the plain
	            // entity row and its related row the same key. Only the related row (entity
	            // holding "_") is kept, so the plain row cannot overwrite it.
	            if (!(OrgRelaProcessMembPool.isRelaProcess(rowProVal) && isRemoveEntity && !rowEnVal.contains("_"))) {
	              cellValues.put(key.toString(), value);
	            }
	          } else {
	            cellValues.put(key.toString(), value);
	          }
	        }
	      }
	    }
	  }
	
}
