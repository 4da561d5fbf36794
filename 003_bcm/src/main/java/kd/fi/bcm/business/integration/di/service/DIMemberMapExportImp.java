/*
 * Exports a scheme's dimension mappings into an XLSX workbook with one sheet per mapping, or an
 * empty template with headers only. getDimMaps loads the mappings and getColHeadMap builds a
 * column-index-to-property map from each mapping's type and its target and source dimension
 * entries. renderHead and exportData both walk that same map, so header and data cells line up by
 * the parsed column key. Data rows come from getMemberMapData, one row per group mapping starting
 * at row 2. Skipped mappings are recorded in errorMsgCollection, which getErrors returns
 * afterwards.
 */
package kd.fi.bcm.business.integration.di.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.integration.mapping.Tuple;
import kd.fi.bcm.business.integration.model.MemMapExportColProperty;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFDataValidationConstraint;
import org.apache.poi.xssf.usermodel.XSSFDataValidationHelper;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class DIMemberMapExportImp implements IDIExportService {
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DIMemberMapExportImp.class);
    // 计算关系
    protected static final String calculateNumber = "computeoprt";
    // 权重
    protected static final String weightNumber = "weight";
    // 执行顺序
    protected static final String orderNumber = "order";
    // 优先级
    protected static final String levelNumber = "level";
    // 加
    protected static final String add = "+";
    // 减
    protected static final String sub = "-";

    /**
     * Holds user-facing messages for mappings skipped because of sheet-name clashes; nothing here
     * clears it, so it keeps messages from every export call made on the same instance.
     */
    protected List<String> errorMsgCollection = new ArrayList<>(16);

    /**
     * Loads every mapping of the scheme only to collect their ids, then delegates so the whole
     * scheme is exported; the overload loads the mappings again itself.
     */
    public XSSFWorkbook exportData(Long diSchemeId, String modelNumber) {
        // 获取方案下所有维度映射
        List<Long> dimMapIds = Arrays.stream(getDimMaps(diSchemeId)).map(x -> x.getLong("id")).collect(Collectors.toList());
        return exportData(diSchemeId, modelNumber, dimMapIds);
    }

    @Override
    public XSSFWorkbook exportData(Long diSchemeId, String modelNumber, List<Long> dimMapIds) {
        // 创建Excel文档

        XSSFWorkbook workBook = new XSSFWorkbook();

        // Mappings are loaded for the whole scheme and filtered by dimMapIds below, so ids not
        // belonging to the scheme are ignored and an empty list yields a workbook with no sheets.
        DynamicObject[] dimMappings = getDimMaps(diSchemeId);
        for (DynamicObject dimMapping : dimMappings) {
            if (!dimMapIds.contains(dimMapping.getLong("id"))) {
                continue;
            }

            String dimName = dimMapping.getString("name");
            // The sheet name is the type code plus the mapping name, e.g. mappedtype 4 and name
            // "Revenue" give "C|Revenue".
            String sheetName = getDimmappingTypeCode(dimMapping.getInt("mappedtype")) + "|" + dimName;

            // 名称必须在Excel文档中唯一，需要处理名称截取后可能会重复的情况，如果Excel文档中已经存在名称，则忽略当前维度映射，并记录错误日志，提示用户。
            if (isExitsSheetName(workBook, sheetName)) {
                // The mapping is skipped rather than failing the export, and the message is left
                // for the caller to read through getErrors.
                errorMsgCollection.add(String.format(ResManager.loadKDString("维度映射[%1$s]的名称截取后已存在于工作簿中，已自动忽略该维度映射", "DIDimMemImpAndExpService21", "fi-bcm-business", new Object[]{}), dimName));
                continue;
            }

            // Sheet名称不能超过31个字符，会自动截取，会导致名称重复的问题
            // 创建对应维度映射的sheet
            XSSFSheet sheet = workBook.createSheet(sheetName);

            // 填充表头
            HashMap<String, MemMapExportColProperty> colProperties = getColHeadMap(dimMapping);
            // Rows 0 and 1 are taken by the two-level header, which is why data rows start at
            // index 2 below.
            renderHead(colProperties, sheet);
            // 自适应列宽
            setAutoSizeColumn(sheet, 1);

            // 填充数据
            Integer dataStartIndex = 2;
            // 获取维度映射下面所有组分组
            DynamicObject[] groupMapping = getMemberMapData(diSchemeId, dimMapping.getLong("id"));

            // Rows are written in the order getMemberMapData returns them, which is sorted by the
            // group's order field.
            for (DynamicObject row : groupMapping) {
                // Each group mapping occupies one row, e.g. the third group lands on row index 4.
                Integer rowIndex = dataStartIndex++;
                XSSFRow currentRow = sheet.createRow(rowIndex);

                // 目标
                Map<String, DynamicObject> targetEntryMap = row.getDynamicObjectCollection("isgrouptargmapentry")
                        .stream()
                        .collect(Collectors.toMap(x -> x.getString("tardimension"), x -> x, (v1, v2) -> v1));

                // 源
                Map<String, List<DynamicObject>> srcEntryMap = row.getDynamicObjectCollection("isgroupsrcmapentry")
                        .stream()
                        .collect(Collectors.toMap(x -> x.getString("srcdimension"), x -> {
                            List<DynamicObject> result = new ArrayList<>(1);
                            result.add(x);
                            return result;
                        }, (v1, v2) -> {
                            v1.addAll(v2);
                            return v1;
                        }));

                // HashMap iteration order is not column order, but each cell is placed at the
                // parsed key, so the columns still land in the positions getColHeadMap assigned.
                for (Map.Entry<String, MemMapExportColProperty> colProperty : colProperties.entrySet()) {
                    XSSFCell cell = currentRow.createCell(Integer.parseInt(colProperty.getKey()));
                    // Numeric columns get the numeric cell type before any value is written.
                    if (colProperty.getValue().isNum())
                        cell.setCellType(CellType.NUMERIC);

                    // 通用信息
                    if (colProperty.getValue().getFieldType() == 0) {
                        setCellValueByProperty(cell, row, colProperty.getValue());
                    }
                    // 目标系统
                    else if (colProperty.getValue().getFieldType() == 1) {
                        // The column's dimension id is turned into text to match the keys built
                        // from tardimension; a missing entry gives null and leaves the cell empty.
                        DynamicObject targetMem = targetEntryMap.get(colProperty.getValue().getDimId().toString());
                        setTarCellValueByProperty(cell, targetMem, colProperty.getValue());
                    }
                    // 源系统
                    else if (colProperty.getValue().getFieldType() == 2) {
                        List<DynamicObject> srcgetMem = srcEntryMap.get(colProperty.getValue().getDimId().toString());
                        setSrcCellValueByProperty(cell, srcgetMem, colProperty.getValue());
                    }
                }
            }
        }
        return workBook;
    }

    /**
     * Builds the same headers as exportData but writes no data rows; the sheet is named by the
     * mapping name alone, without the type prefix.
     */
    @Override
    public XSSFWorkbook exportTemplate(Long diSchemeId) {
        XSSFWorkbook workBook = new XSSFWorkbook();

        DynamicObject[] dimMappings = getDimMaps(diSchemeId);
        for (DynamicObject dimMapping : dimMappings) {
            String dimName = dimMapping.getString("name");
            // 名称必须在Excel文档中唯一，如果Excel文档中已经存在名称，则忽略当前维度映射，并记录错误日志，提示用户。
            if (isExitsSheetName(workBook, dimName)) {
                errorMsgCollection.add(String.format(ResManager.loadKDString("维度映射[%1$s]的名称截取后已存在于工作簿中，已自动忽略该维度映射", "DIDimMemImpAndExpService21", "fi-bcm-business", new Object[]{}), dimName));
                continue;
            }
            // 创建对应维度映射的sheet
            XSSFSheet sheet = workBook.createSheet(dimName);

            // 填充表头
            HashMap<String, MemMapExportColProperty> colProperties = getColHeadMap(dimMapping);
            renderHead(colProperties, sheet);
            // 自适应列宽
            setAutoSizeColumn(sheet, 1);
        }

        return workBook;
    }

    /**
     * Maps mappedtype to the sheet-name prefix: 4 gives "C", 5 gives "S", 6 gives "SP", and any
     * other value gives "O".
     */
    protected String getDimmappingTypeCode(int type) {
        if (type == 4) {
            return "C";
        } else if (type == 5) {
            return "S";
        } else if (type == 6) {
            return "SP";
        } else {
            return "O";
        }
    }

    /**
     * 根据特性设置单元格值
     */
    protected void setCellValueByProperty(XSSFCell cell, DynamicObject source, MemMapExportColProperty colProperty) {
        // The calculation relation is stored as text; "-1" is exported as "-" and every other
        // value as "+", matching the drop-down list renderHead adds to that column.
        if (colProperty.getNumber().equals(calculateNumber)) {
            String value = source.getString(colProperty.getNumber());
            value = value.equals("-1") ? sub : add;
            cell.setCellValue(value);
        }
        // 如果是数字型
        else if (colProperty.isNum())
            cell.setCellValue(source.getBigDecimal(colProperty.getNumber()).doubleValue());
        else {
            cell.setCellValue(source.getString(colProperty.getNumber()));
        }
    }

    /**
     * Writes nothing when the group has no target entry for this column's dimension; otherwise the
     * name column gets the member name and the code column the member number.
     */
    protected void setTarCellValueByProperty(XSSFCell cell, DynamicObject targetMem, MemMapExportColProperty colProperty) {
        if (null != targetMem) {
            if (colProperty.isNameCol()) {
                String memName = targetMem.getString("tarmembname");
                cell.setCellValue(memName);
            } else {
                String memNumber = targetMem.getString("tarmembnumber");
                cell.setCellValue(memNumber);
            }
        }
    }

    /**
     * An empty or missing list leaves the cell blank.
     */
    protected void setSrcCellValueByProperty(XSSFCell cell, List<DynamicObject> srcgetMem, MemMapExportColProperty colProperty) {
        if (null != srcgetMem && srcgetMem.size() > 0) {
            if (colProperty.isNameCol()) {
                // 名称列只取第一个源成员的名称
                Optional<String> SrcName = srcgetMem.stream().map(x -> x.getString("srcmembname")).findFirst();
                if (SrcName.isPresent())
                    cell.setCellValue(SrcName.get());
            } else {
                // The code column joins every source member number and wraps them by the scope of
                // the first entry, e.g. numbers 1001 and 1099 with a range scope give
                // "between(1001,1099)".
                List<String> SrcNumbers = srcgetMem.stream().map(x -> x.getString("srcmembnumber")).collect(Collectors.toList());
                cell.setCellValue(restoreSrcMember(SrcNumbers, MapScopeEnum.getEnumByindex(srcgetMem.get(0).getInt("scope"))));
            }
        }

    }

    /**
     * 填充表头并设置列的数据格式
     */
    protected void renderHead(HashMap<String, MemMapExportColProperty> colProperties, XSSFSheet sheet) {
        // 填充表头
        Integer rowStartIndex = 0;
        // Row 0 holds the group captions (target system, source system) and the vertically merged
        // general headers; row 1 holds the per-dimension headers.
        Integer headMergeRowIndex = rowStartIndex++;
        XSSFRow headRowMerge = sheet.createRow(headMergeRowIndex);

        Integer headRowIndex = rowStartIndex++;
        XSSFRow headRow = sheet.createRow(headRowIndex);
        CellStyle cellStyle = createHeaderCellStyle(sheet.getWorkbook());

        // Both tuples start at -1 and are widened in the loop to the lowest and highest column
        // index of their side, giving the span merged under one caption in row 0.
        Tuple<Integer, Integer> tarMergeRange = new Tuple<>(-1, -1);
        Tuple<Integer, Integer> srcMergeRange = new Tuple<>(-1, -1);
        for (Map.Entry<String, MemMapExportColProperty> entry : colProperties.entrySet()) {
            int colIndex = Integer.parseInt(entry.getKey());

            // Both header rows get a styled cell in every column so merged regions and borders
            // show even where a cell holds no text.
            XSSFCell mergeCell = headRowMerge.createCell(colIndex);
            mergeCell.setCellStyle(cellStyle);

            XSSFCell cell = headRow.createCell(colIndex);
            cell.setCellStyle(cellStyle);

            // 通用属性列纵向合并两行表头
            if (entry.getValue().getFieldType() == 0) {
                // General columns span both header rows, so their title is written into the row-0
                // cell.
                sheet.addMergedRegion(new CellRangeAddress(0, 1, colIndex, colIndex));
                mergeCell.setCellValue(entry.getValue().getName());
            }
            // 目标系统
            else if (entry.getValue().getFieldType() == 1) {
                if (tarMergeRange.getF() == -1 || colIndex < tarMergeRange.getF()) {
                    tarMergeRange.setF(colIndex);
                }
                if (tarMergeRange.getB() == -1 || colIndex > tarMergeRange.getB()) {
                    tarMergeRange.setB(colIndex);
                }
                cell.setCellValue(entry.getValue().getName());
            }
            // 源系统
            else if (entry.getValue().getFieldType() == 2) {
                if (srcMergeRange.getF() == -1 || colIndex < srcMergeRange.getF()) {
                    srcMergeRange.setF(colIndex);
                }
                if (srcMergeRange.getB() == -1 || colIndex > srcMergeRange.getB()) {
                    srcMergeRange.setB(colIndex);
                }
                cell.setCellValue(entry.getValue().getName());
            }

            //数据格式设置
            CellStyle cellDataStyle = sheet.getWorkbook().createCellStyle();
            XSSFDataFormat format = sheet.getWorkbook().createDataFormat();
            cellDataStyle.setDataFormat(format.getFormat(getDataFormate(entry.getValue())));
            sheet.setDefaultColumnStyle(colIndex, cellDataStyle);

            //设置计算关系特殊的单元格格式
            if (entry.getValue().getNumber().equals(calculateNumber)) {
                // The calculation relation column gets a drop-down restricted to "+" and "-"
                // covering rows 2 to 10000, with an error box on invalid input.
                String[] calItems = {"+", "-"};
                XSSFDataValidationHelper helper = new XSSFDataValidationHelper(sheet);
                XSSFDataValidationConstraint constraint = (XSSFDataValidationConstraint) helper.createExplicitListConstraint(calItems);
                CellRangeAddressList regions = new CellRangeAddressList(2, 10000, colIndex, colIndex);
                XSSFDataValidation validation = (XSSFDataValidation) helper.createValidation(constraint, regions);
                validation.setSuppressDropDownArrow(true);
                validation.setShowErrorBox(true);
                sheet.addValidationData(validation);
            }
        }

        // 合并目标系统列的合并列
        if (tarMergeRange.getF() != tarMergeRange.getB()) {
            sheet.addMergedRegion(new CellRangeAddress(0, 0, tarMergeRange.getF(), tarMergeRange.getB()));
        }
        // The target caption is written into the leftmost target column of row 0, which is the
        // top-left cell of the merged span.
        headRowMerge.getCell(tarMergeRange.getF()).setCellValue(ResManager.loadKDString("目标系统", "DIDimMemImpAndExpService2", "fi-bcm-business", new Object[]{}));
        // 合并源系统列的合并列
        if (srcMergeRange.getF() != tarMergeRange.getB()) {
            sheet.addMergedRegion(new CellRangeAddress(0, 0, srcMergeRange.getF(), srcMergeRange.getB()));
        }
        headRowMerge.getCell(srcMergeRange.getF()).setCellValue(ResManager.loadKDString("源系统", "DIDimMemImpAndExpService8", "fi-bcm-business", new Object[]{}));
    }

    /**
     * 获取所有表头属性集合
     */
    protected HashMap<String, MemMapExportColProperty> getColHeadMap(DynamicObject dimMapping) {
        HashMap<String, MemMapExportColProperty> colHeadMap = new HashMap<>(16);
        int cursor = 0;

        int mapType = dimMapping.getInt("mappedtype");
        // 映射类型4和6不存在优先级
        if (mapType != 4 && mapType != 6) {
            colHeadMap.put(Integer.toString(cursor++), new MemMapExportColProperty(levelNumber, ResManager.loadKDString("优先级", "DIDimMemImpAndExpService9", "fi-bcm-business", new Object[]{}), true));
        }

        // 映射类型6不存在执行顺序
        if (mapType != 6) {
            colHeadMap.put(Integer.toString(cursor++), new MemMapExportColProperty(orderNumber, ResManager.loadKDString("执行顺序", "DIDimMemImpAndExpService10", "fi-bcm-business", new Object[]{}), true));
        }

        // 目标分录数据处理
        DynamicObjectCollection tars = dimMapping.getDynamicObjectCollection("isdimmaptargentry");
        boolean isExistAccountDim = false;
        for (DynamicObject tar : tars) {
            // Each target dimension contributes two columns, code then name, both carrying the
            // dimension id that exportData uses to look up the group's target entry.
            String tarName = tar.getDynamicObject("tagdimension").getString("name");
            String tarNumber = tar.getDynamicObject("tagdimension").getString("number");
            // Only a target dimension whose number is exactly "Account" switches on the
            // calculation relation and weight columns.
            if (tarNumber.equals("Account"))
                isExistAccountDim = true;
            Long tarDimId = tar.getDynamicObject("tagdimension").getLong("id");

            colHeadMap.put(Integer.toString(cursor++), new MemMapExportColProperty(tarNumber, String.format(ResManager.loadKDString("%1$s成员编码", "DIDimMemImpAndExpService11", "fi-bcm-business", new Object[]{}), tarName), 1, tarDimId, false));
            colHeadMap.put(Integer.toString(cursor++), new MemMapExportColProperty(tarNumber, String.format(ResManager.loadKDString("%1$s成员名称", "DIDimMemImpAndExpService12", "fi-bcm-business", new Object[]{}), tarName), 1, tarDimId, true));
        }

        // 目标包含科目维度时才有计算关系和权重
        if (isExistAccountDim) {
            colHeadMap.put(Integer.toString(cursor++), new MemMapExportColProperty(calculateNumber, ResManager.loadKDString("计算关系", "DIDimMemImpAndExpService13", "fi-bcm-business", new Object[]{})));
            colHeadMap.put(Integer.toString(cursor++), new MemMapExportColProperty(weightNumber, ResManager.loadKDString("权重", "DIDimMemImpAndExpService14", "fi-bcm-business", new Object[]{}), true));
        }

        // 源分录数据处理
        DynamicObjectCollection srcs = dimMapping.getDynamicObjectCollection("isdimmapsrcentry");
        // Source columns always come after all target and account-related columns, again as a code
        // and name pair per dimension.
        for (DynamicObject src : srcs) {
            String srcName = src.getDynamicObject("srcdimension").getString("name");
            String srcNumber = src.getDynamicObject("srcdimension").getString("number");
            Long srcDimId = src.getDynamicObject("srcdimension").getLong("id");
            colHeadMap.put(Integer.toString(cursor++), new MemMapExportColProperty(srcNumber, String.format(ResManager.loadKDString("%1$s成员编码", "DIDimMemImpAndExpService11", "fi-bcm-business", new Object[]{}), srcName), 2, srcDimId, false));
            colHeadMap.put(Integer.toString(cursor++), new MemMapExportColProperty(srcNumber, String.format(ResManager.loadKDString("%1$s成员名称", "DIDimMemImpAndExpService12", "fi-bcm-business", new Object[]{}), srcName), 2, srcDimId, true));
        }

        return colHeadMap;
    }

    //表头单元格样式创建
    protected CellStyle createHeaderCellStyle(XSSFWorkbook workBook) {
        // Every header cell in a sheet shares this one style: centred, thin borders, solid grey
        // fill, locked.
        CellStyle headerStyle = workBook.createCellStyle();
        headerStyle.setAlignment(HorizontalAlignment.CENTER); // 水平居中
        headerStyle.setVerticalAlignment(VerticalAlignment.CENTER); // 垂直居中
        headerStyle.setBorderTop(BorderStyle.THIN);
        headerStyle.setBorderRight(BorderStyle.THIN);
        headerStyle.setBorderBottom(BorderStyle.THIN);
        headerStyle.setBorderLeft(BorderStyle.THIN);

        headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headerStyle.setFillForegroundColor(IndexedColors.GREY_40_PERCENT.getIndex());
        headerStyle.setBottomBorderColor(IndexedColors.BLACK.getIndex());
        headerStyle.setLocked(true);
        return headerStyle;
    }

    //自适应列宽动态调整
    protected void setAutoSizeColumn(XSSFSheet sheet, int headRowIndex) {

        // Widths come from the header row only, so data values do not widen columns.
        int lastCellNum = sheet.getRow(headRowIndex).getLastCellNum();//表头行的列数
        for (int i = 0; i <= lastCellNum; i++) {
            int maxColSize = sheet.getColumnWidth(i);
            XSSFCell cell = sheet.getRow(headRowIndex).getCell(i);
            if (cell != null) {
                // Width is estimated from the header's byte length in the platform default
                // charset, in units of 1/256 character plus two characters of padding; e.g. a
                // 6-byte header gives 6*256+512 = 2048.
                int colSize = cell.getStringCellValue().getBytes().length * 256 + 512;//按字节数估算列宽
                if (colSize > maxColSize) {
                    maxColSize = colSize;
                }
                // 65280 is 255*256, the widest column Excel allows.
                if (maxColSize > 65280) {
                    maxColSize = 65280;//超出最大列宽度
                }
                // The width never shrinks below the current column width, because the start value
                // is the existing width.
                sheet.setColumnWidth(i, maxColSize);
            }
        }

    }

    //根据映射的起始成员、结束成员和范围类型，还原成用户在界面输入的成员信息。
    public String restoreSrcMember(List<String> srcTexts, MapScopeEnum scopeType) {
        // An empty list yields an empty string whatever the scope.
        if (srcTexts.size() == 0)
            return "";

        String srcInnerText = String.join(",", srcTexts);

        // An equals scope, or any scope not listed, returns the plain comma-joined members; the
        // other scopes wrap them in their keyword and parentheses.
        if (scopeType.getNumber().equals(MapScopeEnum.EQUALS.getNumber())) {
            return srcInnerText;
        } else if (scopeType.getNumber().equals(MapScopeEnum.RANGE.getNumber())) {
            return "between(" + srcInnerText + ")";
        } else if (scopeType.getNumber().equals(MapScopeEnum.LIKE.getNumber())) {
            return "like(" + srcInnerText + ")";
        } else if (scopeType.getNumber().equals(MapScopeEnum.INCLUDE.getNumber())) {
            return "in(" + srcInnerText + ")";
        } else if (scopeType.getNumber().equals(MapScopeEnum.NOT_EQUALS.getNumber())) {
            return "notequals(" + srcInnerText + ")";
        } else if (scopeType.getNumber().equals(MapScopeEnum.NOT_RANGE.getNumber())) {
            return "notbetween(" + srcInnerText + ")";
        } else if (scopeType.getNumber().equals(MapScopeEnum.NOT_LIKE.getNumber())) {
            return "notlike(" + srcInnerText + ")";
        } else if (scopeType.getNumber().equals(MapScopeEnum.NOT_INCLUDE.getNumber())) {
            return "notin(" + srcInnerText + ")";
        }
        return srcInnerText;
    }


    //  确定映射中所有的维度。
    protected DynamicObject[] getDimMaps(Long schemeId) {
        // Only the fields needed for sheet names and header building are selected, including the
        // target and source dimension entries.
        String selectField = "id,name,number,sequence,mappedtype," +
                "isdimmaptargentry.tagdimension,isdimmaptargentry.tagdimtype," +
                "isdimmapsrcentry.srcdimension,isdimmapsrcentry.srcdimtype";
        QFilter qFilter = new QFilter("scheme.id", "=", LongUtil.toLong(schemeId));
        // 数据合法性检查，源系统设置不能为空
        qFilter.and(new QFilter("isdimmapsrcentry.id", "!=", null));
        return BusinessDataServiceHelper.load("bcm_isdimmap", selectField, qFilter.toArray());
    }

    // 获取映射中所有的基础数据（组分组）
    protected DynamicObject[] getMemberMapData(Long schemeId, Long dimMapId) {
        String dataSelectField = "srctype,level,order,weight,computeoprt," +
                "isgrouptargmapentry,isgrouptargmapentry.tardimension,isgrouptargmapentry.tarmember,isgrouptargmapentry.tarmembnumber,isgrouptargmapentry.tarmembname," +
                "isgroupsrcmapentry,isgroupsrcmapentry.seq,isgroupsrcmapentry.srcdimension,isgroupsrcmapentry.srcmember,isgroupsrcmapentry.srcmembnumber,isgroupsrcmapentry.scope,isgroupsrcmapentry.srcmembname";
        QFilter qf = new QFilter("schemeid", "=", schemeId);
        qf.and(new QFilter("dimmapid", "=", dimMapId));
        // Groups are sorted by execution order and their source entries by sequence, which fixes
        // both the row order and the order of joined source numbers.
        return BusinessDataServiceHelper.load("bcm_isgroupmap", dataSelectField, new QFilter[]{qf}, "order asc,isgroupsrcmapentry.seq");
    }

    /**
     * 数值字段返回格式"0"，其余字段返回文本格式"@"
     */
    private String getDataFormate(MemMapExportColProperty colProperty) {
        // Level, weight and order get the integer format "0"; every other column is formatted as
        // text "@" so codes keep leading zeros.
        String filedNumber = colProperty.getNumber();

        if (filedNumber.equals(levelNumber) || filedNumber.equals(weightNumber) || filedNumber.equals(orderNumber))
            return "0";

        return "@";
    }

    /**
     * Cuts the name to Excel's 31-character sheet-name limit and compares it case-insensitively
     * with the existing sheets, so two names differing only after character 31 or only in case
     * count as a clash.
     */
    private boolean isExitsSheetName(XSSFWorkbook book, String dimName) {

        String name = dimName;
        if (name.length() > 31)
            name = name.substring(0, 31);

        for (int i = 0; i < book.getNumberOfSheets(); i++) {
            String ctName = book.getSheetAt(i).getSheetName();
            if (ctName.equalsIgnoreCase(name))
                return true;
        }

        return false;
    }

    /**
     * 获取导出的异常
     */
    public List<String> getErrors() {
        // Returns the live list rather than a copy, so callers see messages added by later
        // exports.
        return errorMsgCollection;
    }
}
