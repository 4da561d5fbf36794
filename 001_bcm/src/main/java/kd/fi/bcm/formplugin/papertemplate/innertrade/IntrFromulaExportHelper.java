/*
 * Builds an .xls export of formula settings for template field entries, and collects the merge
 * nodes and extension models that templates refer to. export writes two header rows from
 * headerMap, first the keys and then the localized titles. It then writes one row per field entry,
 * filling the number and name columns from the IntrField whose ref id matches the entry's field
 * id. queryUsedExtDataModelIds runs two independent queries and merges their hits into one
 * id-keyed map.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.papertemplate.PaperTemplateFieldEntry;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;

/**
 * 拓展业务单公式模板导出附件
 *
 */
public class IntrFromulaExportHelper {


    /**
     * Insertion order fixes the column index in both header rows and in every data row. Each key
     * must also be matched in getCellValue, or that column stays empty.
     */
    private static Map<String, MultiLangEnumBridge> headerMap = new LinkedHashMap<>(16);

    static {
        headerMap.put("executeseq", new MultiLangEnumBridge("执行顺序", "IntrFromulaFileHelper_0", "fi-bcm-formplugin"));
        headerMap.put("modelfield.number", new MultiLangEnumBridge("拓展成员编码", "IntrFromulaFileHelper_3", "fi-bcm-formplugin"));
        headerMap.put("modelfield.name", new MultiLangEnumBridge("拓展成员名称", "IntrFromulaFileHelper_4", "fi-bcm-formplugin"));
        headerMap.put("formula", new MultiLangEnumBridge("计算公式", "IntrFromulaFileHelper_2", "fi-bcm-formplugin"));
        headerMap.put("formulaname", new MultiLangEnumBridge("计算公式名称", "IntrFromulaFileHelper_2", "fi-bcm-formplugin"));
        headerMap.put("formuladesc", new MultiLangEnumBridge("说明", "IntrFromulaFileHelper_2", "fi-bcm-formplugin"));
    }

    public static String export(List<PaperTemplateFieldEntry> fieldEntries, List<IntrField> extFieldInfo) throws IOException {
        // Keyed by getExtFieldRefId. When two IntrField objects share a ref id, the merge function
        // keeps the first one.
        Map<Long, IntrField> intrFieldMap = extFieldInfo.stream().collect(Collectors.toMap(k -> k.getExtFieldRefId(), v -> v, (v1, v2) -> v1));
        String fileName = String.format("%s.xls", ResManager.loadKDString("拓展数据公式设置", "InnerTradeTemplatePlugin_6", "fi-bcm-formplugin"));
        HSSFWorkbook wb = new HSSFWorkbook();
        Sheet sheet = wb.createSheet("sheet1");
        // The header gets its own style instance because buildTableHeader adds a grey fill to it.
        // Data rows use the separate style from the next line, so they stay unfilled. The returned
        // value is 2, so entries start at row index 2.
        int rowNum = buildTableHeader(sheet, getCellStyle(wb));
        CellStyle cellCenterStyle = getCellStyle(wb);
        for (PaperTemplateFieldEntry entry : fieldEntries) {
            Row tempRow = sheet.createRow(rowNum++);
            tempRow.setHeight((short) 300);
            String[] keys = headerMap.keySet().toArray(new String[0]);
            for (int i = 0; i < keys.length; i++) {
                Cell tempCell = tempRow.createCell(i);
                tempCell.setCellStyle(cellCenterStyle);
                // Keys are read in the same order as the header, so each value lands under its
                // matching title.
                tempCell.setCellValue(getCellValue(keys[i], entry, intrFieldMap));
            }
        }
        return ExportUtil.writeFile(wb, fileName);
    }

    private static String getCellValue(String key, PaperTemplateFieldEntry entry, Map<Long, IntrField> intrFieldMap) {
        // If no IntrField matches the entry's field id, the number and name branches are skipped
        // and both columns fall through to the empty string.
        IntrField intrField = intrFieldMap.get(entry.getFieldId());
        if ("executeseq".equals(key)) {
            // String concatenation turns the sequence value into text for the cell.
            return entry.getExecuteSeq() + "";
        } else if (intrField != null && "modelfield.number".equals(key)) {
            return intrField.getNumber();
        } else if (intrField != null && "modelfield.name".equals(key)) {
            return intrField.getName();
        } else if ("formula".equals(key)) {
            return entry.getFormula();
        } else if ("formulaname".equals(key)) {
            return entry.getFormulaName();
        } else if ("formuladesc".equals(key)) {
            return entry.getFormulaDes();
        }
        // Reached for an unknown key, or for number and name when intrField is null.
        return "";
    }

    private static int buildTableHeader(Sheet sheet, CellStyle cellCenterStyle) {
        //表头样式
        int rowNum = 0;
        // This changes the style object passed in, which is why export never reuses it for data
        // cells.
        cellCenterStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellCenterStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        for (int i = 0; i < headerMap.size(); i++) {
            // POI measures width in 1/256 of a character, so 6000 units is about 23 characters per
            // column.
            sheet.setColumnWidth(i, 3000 * 2);
        }
        Row r1 = sheet.createRow(rowNum++);
        r1.setHeight((short) 500);
        String[] keys = headerMap.keySet().toArray(new String[0]);
        for (int i = 0; i < keys.length; i++) {
            Cell tempCell = r1.createCell(i);
            tempCell.setCellStyle(cellCenterStyle);
            // The first header row holds the raw field keys rather than display text.
            tempCell.setCellValue(keys[i]);
        }
        Row r2 = sheet.createRow(rowNum++);
        r2.setHeight((short) 400);
        MultiLangEnumBridge[] names = headerMap.values().toArray(new MultiLangEnumBridge[0]);
        for (int i = 0; i < names.length; i++) {
            Cell tempCell = r2.createCell(i);
            tempCell.setCellStyle(cellCenterStyle);
            // The second header row holds each column's title text, loaded through its
            // MultiLangEnumBridge.
            tempCell.setCellValue(names[i].loadKDString());
        }
        // Two header rows were created, so this is always 2.
        return rowNum;

    }

    private static CellStyle getCellStyle(HSSFWorkbook wb) {
        CellStyle cellCenterStyle = wb.createCellStyle();
        cellCenterStyle.setAlignment(HorizontalAlignment.CENTER);
        cellCenterStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        // Locking only has an effect once the sheet is protected.
        cellCenterStyle.setLocked(true);
        cellCenterStyle.setWrapText(false);
        cellCenterStyle.setBorderBottom(BorderStyle.THIN);
        cellCenterStyle.setBorderLeft(BorderStyle.THIN);
        cellCenterStyle.setBorderTop(BorderStyle.THIN);
        cellCenterStyle.setBorderRight(BorderStyle.THIN);
        return cellCenterStyle;
    }


    /**
     * 查询被引用的拓展成员和业务单模板
     *
     * @param modelId 模型ID
     * @param group 需排除的分组
     */
    public static Map<Long, DynamicObject> queryUsedExtDataModelIds(Long modelId, Long group) {
        // Merge node ids from the first query and extension model ids from the second share this
        // one key space. Because both loops use putIfAbsent, an id found by the template query
        // keeps its template row over a later ref row.
        Map<Long, DynamicObject> result = new HashMap<>(16);
        // 查询被其他分组模板引用的拓展成员
        Set<Long> catalogIds = TemplateCatalogEnum.getInnerTemplateCatalogIds(modelId);
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("templatecatalog", "in", catalogIds);
        // Templates of the given group are left out, so only other groups' references count.
        qfBuilder.add("group", "!=", group);
        DynamicObjectCollection templateList = QueryServiceHelper.query("bcm_papertemplate", "id,number,name,seller,purchaser,mergenode", qfBuilder.toArray());
        for (DynamicObject template : templateList) {
            // Only mergenode values greater than zero are recorded, and the template row is the
            // map value.
            if (template.getLong("mergenode") > 0) {
                result.putIfAbsent(template.getLong("mergenode"), template);
            }
        }

        // 查询被模板引用的拓展数据模型
        QFilter tempQFilter = new QFilter("model", "=", modelId);
        // These conditions filter on the referenced template's usage, status and read-only flag
        // through the template join.
        tempQFilter.and("template.usage", "=", "1");
        tempQFilter.and("template.status", "=", "1");
        tempQFilter.and("template.isonlyread", "=", "0");
        DynamicObjectCollection refTemplates = QueryServiceHelper.query("bcm_extmodelref", "id,extmodel.id,template.id,template.number,template.name", tempQFilter.toArray());
        for (DynamicObject template : refTemplates) {
            if (template.getLong("extmodel.id") > 0) {
                // Values here are bcm_extmodelref rows, whose fields (extmodel.id,
                // template.number, template.name) differ from the bcm_papertemplate rows stored
                // above. Callers must read whichever fields match the row type.
                result.putIfAbsent(template.getLong("extmodel.id"), template);
            }
        }
        return result;
    }
}
