/*
 * Shapes how rows of the check-result list are shown. createListColumns inserts the left and right
 * result columns, keyed leftresultcol and rightresultcol, into the column list before it is built.
 * packageData is then called per cell. For template-text columns it builds a TemplateTextItem: a
 * template string plus data maps that give each placeholder key an id and the text to show. The
 * text comes from the row's formula and its calculated result. For other columns it reformats
 * amounts, formulas, blank notes and formula descriptions.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.ListColumnContext;
import kd.bos.list.TemplateTextListColumn;
import kd.bos.list.column.ListTemplateTextColumnDesc;
import kd.bos.list.column.TemplateTextItem;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.model.ChkResultMapFormulaModel;
import kd.fi.bcm.business.chkcheck.util.CheckedFormulaUtil;
import kd.fi.bcm.business.chkcheck.util.FormulaAnalyseUtil;
import kd.fi.bcm.business.chkcheck.util.NumberQuantileValueUtil;

/**
 * 核对检查结果工具
 *
 */
public class ChkCheckReportListHelper {

    /**
     * 这里动态修改列文字样式
     *
     */
    public static void packageData(PackageDataEvent e) {
        // Four cases are tried in order. They are: no formula; a result that holds an
        // InvalidParamException message; a non-judging formula whose row has a resultmap; and,
        // otherwise, the normal formula-to-result mapping.
        if (e.getSource() instanceof ListTemplateTextColumnDesc) {
            TemplateTextItem templateTextItem = new TemplateTextItem();
            List<Map<String, Object>> data = new ArrayList<>(10);
            String fieldKey = ((ListTemplateTextColumnDesc) e.getSource()).getFieldKey();
            String result = FormulaAnalyseUtil.getResult(e, fieldKey);
            //获取当前行公式
            String formula = FormulaAnalyseUtil.getFullFormula(e, fieldKey);
            // With no formula, the cell gets an empty template and one placeholder entry keyed r
            // with empty text, so it shows blank.
            if (StringUtils.isEmpty(formula)) {
                templateTextItem.setTem("");
                Map<String, Object> map = new HashMap<>();
                map.put("key", "r");
                map.put("id", "rid");
                map.put("text", "");
                data.add(map);
            } else if (result.contains("kd.fi.bcm.business.formula.calculate.exception.InvalidParamException: ")) {
                // The exception message, with the class-name prefix removed, becomes the template
                // text itself. No data entries are added, so the cell shows just that message.
                templateTextItem.setTem(result.replace("kd.fi.bcm.business.formula.calculate.exception.InvalidParamException: ", ""));
            } else if (!CheckedFormulaUtil.isJudgeFormula(formula.toUpperCase(Locale.ENGLISH)) &&
                    StringUtils.isNotEmpty(e.getRowData().getString("resultmap"))) {
                //若为总增总减公式
                String resultMap = e.getRowData().getString("resultmap");
                // 总增减 显示逻辑
                FormulaAnalyseUtil.packageFormulaResult(e, data, result, resultMap, fieldKey, templateTextItem);
            } else {
                //正常显示逻辑
                ChkResultMapFormulaModel mapFormulaModel = new ChkResultMapFormulaModel(formula, result);
                // Each model entry pairs a placeholder key in the expression with a value. The row
                // id is stored alongside, so every placeholder in the cell carries the same id.
                templateTextItem.setTem(mapFormulaModel.getFormulaExpression());
                for (Map.Entry entry : mapFormulaModel.entrySet()) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("key", entry.getKey());
                    map.put("id", e.getRowData().getLong("id"));
                    // An empty value falls back to the whole result string rather than leaving the
                    // placeholder blank.
                    if(StringUtils.isEmpty((String)entry.getValue())){
                        map.put("text",result);
                    }else {
                        //数值按用户设置显示千分位小数位
                        map.put("text",NumberQuantileValueUtil.change2QuantileValue((String)entry.getValue()));
                    }
                    data.add(map);
                }
            }
            // Set on every branch; in the exception branch the list is still empty.
            templateTextItem.setData(data);
            e.setFormatValue(templateTextItem);
        }

        // 这里维护其他普通列的显示逻辑(非固定列)
        if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            String key = ((ColumnDesc) e.getSource()).getKey();
            if ("chkformula.allowamount".equals(key) || "calcresultexpr".equals(key)) {
                // The row value is converted with toString, so the field must be present and
                // non-null for these keys. It is then shown with digit grouping and without
                // trailing zeros.
                String value = e.getRowData().get(key).toString();
                String finalValue = NumberQuantileValueUtil.change2QuantileValueNoEndZero(value);
                e.setFormatValue(finalValue);
            }

            // 公式和结果预览
            if ("fulllformula".equals(key) || "fullrformula".equals(key)) {
                String orginalFormula = e.getRowData().get(key).toString();
                // The stored full left or right formula is turned into its display form before
                // being shown.
                String finalFormula = ChkCheckServiceHelper.transferXFromula(orginalFormula);
                e.setFormatValue(finalFormula);
            }

            // 差异描述
            if ("note".equals(key) && StringUtils.isEmpty(e.getFormatValue().toString())) {
                e.setFormatValue(ResManager.loadKDString("无", "ChkCheckReportListHelper_1", "fi-bcm-business", new Object[0]));
            }
            // 公式描述
            if ("chkformula.chineseformula".equals(key)) {
                // The description is read from the row's chineseformula field, not from the column
                // key. The default value is kept when that field is empty.
                String chineseFormula = e.getRowData().getString("chineseformula");
                if(StringUtils.isNotEmpty(chineseFormula)){
                    e.setFormatValue(chineseFormula);
                }
            }
        }
    }

    public static void createListColumns(BeforeCreateListColumnsArgs e) {
        TemplateTextListColumn leftResultColumn = new TemplateTextListColumn();
        leftResultColumn.setListFieldKey("leftresultcol");
        leftResultColumn.setKey("leftresultcol");
        leftResultColumn.setCaption(new LocaleString(ResManager.loadKDString("左等式结果", "ChkCheckReportListHelper_2", "fi-bcm-business", new Object[0])));
        // Each column gets its own ListColumnContext; a new one is created for the right column
        // instead of reusing the left column's.
        ListColumnContext listColumnContext = new ListColumnContext(null, false);
        leftResultColumn.setContext(listColumnContext);
        TemplateTextListColumn rightResultColumn = new TemplateTextListColumn();
        rightResultColumn.setListFieldKey("rightresultcol");
        rightResultColumn.setKey("rightresultcol");
        rightResultColumn.setCaption(new LocaleString(ResManager.loadKDString("右等式结果", "ChkCheckReportListHelper_3", "fi-bcm-business", new Object[0])));
        listColumnContext = new ListColumnContext(null, false);
        rightResultColumn.setContext(listColumnContext);
        // Left is inserted before right, so right lands directly after it. Inserting at index 4
        // needs at least four columns already in the list.
        e.getListColumns().add(4, leftResultColumn);
        e.getListColumns().add(5, rightResultColumn);

    }

}
