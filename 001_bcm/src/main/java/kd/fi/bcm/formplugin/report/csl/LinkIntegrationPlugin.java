/*
 * List plugin that shows integration detail rows for a model in one of two bill lists, chosen by
 * the form parameter "view". Both lists are filtered by modelid plus every entry of the
 * "resultMap" form parameter. Their captions are replaced by a fixed header set chosen by the
 * model's type, FIN or LG. The export button runs the same filter against bcm_datacomparisontable,
 * selecting the fields of the first list, and writes the rows to an xlsx file that the client
 * downloads. Any model type other than FIN or LG raises a business exception when headers are
 * built.
 */
package kd.fi.bcm.formplugin.report.csl;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListField;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.HWModelParamUtil;
import kd.fi.bcm.common.enums.HWModelTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 联查集成明细
 *
 */
public class LinkIntegrationPlugin extends AbstractBaseListPlugin
{
    protected static final String CTL_BILLLISTAP = "billlistap";
    protected static final String CTL_BILLLISTAPC = "billlistap1";
    /**
     * Reassigned on each getColNames call; being static, it is shared by every instance of the
     * plugin.
     */
    private static String[] headArr;

    @Override
    public void initialize()
    {
        super.initialize();
        BillList billList = this.getControl(CTL_BILLLISTAP);
        BillList billList_c = this.getControl(CTL_BILLLISTAPC);
        billList.addSetFilterListener(this::setFilter);
        billList.addCreateListColumnsListener( this::beforeCreateListColumns);

        billList_c.addSetFilterListener(this::setFilter);
        billList_c.addCreateListColumnsListener( this::beforeCreateListColumns);
    }

    @Override
    public void afterCreateNewData(EventObject e)
    {
        super.afterCreateNewData(e);
        String view = getFormCustomParam("view");
        // A "view" of "1" shows billlistap and hides billlistap1; any other value, including none,
        // does the reverse.
        if("1".equals(view)) {
            this.getView().setVisible(false, CTL_BILLLISTAPC);
            this.getView().setVisible(true, CTL_BILLLISTAP);
        } else {
            this.getView().setVisible(false, CTL_BILLLISTAP);
            this.getView().setVisible(true, CTL_BILLLISTAPC);
        }
    }

    /**
     * 过滤数据
     */
    @Override
    public void setFilter(SetFilterEvent e)
    {
        List<QFilter> filterl = e.getQFilters();
        Long modelId = (Long)getFormCustomParam("modelId");
        Map<String, Object> resultMap = (Map<String, Object>)getFormCustomParam("resultMap");
        QFilter filter = new QFilter("modelid", "=", modelId);
        // Builds modelid = modelId AND key = value for every resultMap entry; an empty map leaves
        // only the model condition.
        resultMap.keySet().forEach(key -> filter.and(new QFilter(key, "=", resultMap.get(key))));
        filterl.add(filter);
    }

    /**
     * 字段列表前事件
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args)
    {
        Long modelId = (Long)getFormCustomParam("modelId");
        String modelType = HWModelParamUtil.getModelType(modelId);
        List<IListColumn> listColumns = args.getListColumns();
        handleColumnsFieldKeys(listColumns, modelType);
    }

    /**
     * Captions are assigned by position. For FIN, column i takes name i, so the 22 FIN names must
     * cover every column. For LG, the dim5 and md_dim5 columns are skipped and temp counts them,
     * so later columns take name i - temp. For example, with dim5 at index 9, the column at index
     * 10 gets name 9. Any other type has already thrown in getColNames.
     */
    private void handleColumnsFieldKeys(List<IListColumn> listColumns, String modelType)
    {
        // 读取数动态设置字段别名
        List<String> colNames = getColNames(modelType);
        //已跳过的列数
        int temp = 0;
        if(HWModelTypeEnum.FIN.getNumber().equals(modelType)) {
            for (int i = 0; i < listColumns.size(); i++) {
                listColumns.get(i).setCaption(new LocaleString(colNames.get(i - temp)));
            }
            // FIN shows the dim5 columns, which LG hides.
            this.getView().setVisible(true, "dim5");
            this.getView().setVisible(true, "md_dim5");
        } else if(HWModelTypeEnum.LG.getNumber().equals(modelType)) {
            for (int i = 0; i < listColumns.size(); i++) {
                if (listColumns.get(i).getListFieldKey().equals("dim5") || listColumns.get(i).getListFieldKey().equals("md_dim5")) {
                    temp += 1;
                    continue;
                }
                listColumns.get(i).setCaption(new LocaleString(colNames.get(i - temp)));
                this.getView().setVisible(false, "dim5");
                this.getView().setVisible(false, "md_dim5");
            }
        }
    }

    /**
     * 获取列名
     */
    protected List<String> getColNames(String modelType)
    {
        // FIN yields 22 names and LG 20, the last one a localized caption. The two-name gap
        // matches the two dim5 columns that LG skips.
        if(HWModelTypeEnum.FIN.getNumber().equals(modelType)) {
            headArr = new String[]{"Batchname", "Year", "Period",
                    "Entity", "EntityX", "Account",
                    "AccountX", "ICP", "ICPX",
                    "C1", "C1X", "C2",
                    "C2X", "C3", "C3X",
                    "C4", "C4X", "C5",
                    "C5X", "Amount", "AmountX",
                    ResManager.loadKDString("集成方案", "LinkIntegrationPlugin_0", "fi-bcm-formplugin", new Object[0])
            };
            // A new list is returned on each call, so callers may change it; handleExportData
            // clears and refills it.
            ArrayList<String> headList = new ArrayList<>(headArr.length);
            Collections.addAll(headList, headArr);
            return headList;
        } else if(HWModelTypeEnum.LG.getNumber().equals(modelType)) {
            headArr = new String[]{"Location-Name", "Year", "Period",
                    "Source-Company", "Entity", "Source-Account",
                    "Account", "Source-Intercompany", "ICP",
                    "Source-Department", "Custom1", "Source-Custom2",
                    "Custom2", "Source-Custom3", "Custom3",
                    "Source-Custom4", "Custom4", "Source-Amount",
                    "Amount",
                    ResManager.loadKDString("集成方案", "LinkIntegrationPlugin_0", "fi-bcm-formplugin", new Object[0])
            };
            ArrayList<String> headList = new ArrayList<>(headArr.length);
            Collections.addAll(headList, headArr);
            return headList;
        } else {
            // Reached for a null or unrecognised model type.
            throw new KDBizException(ResManager.loadKDString("获取“体系类型”参数失败，请在“参数管理-示例公司参数设置”中配置相关参数信息后重试", "LinkIntegrationPlugin_1", "fi-bcm-formplugin", new Object[0]));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt)
    {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Only btn_export is handled; other items fall through after the base handling.
        switch (key)
        {
            case "btn_export":
                handleExportData();
                break;
            default:
                break;
        }
    }

    /**
     * Queries the filtered rows, writes a header row from getColNames and one row per record, then
     * sends a download action for the saved file. No rows raises a business exception before any
     * workbook is made.
     */
    public void handleExportData()
    {
        // Field keys always come from billlistap, even when billlistap1 is the visible list.
        List<String> list = getAllCols();
        String selectFields = StringUtils.join(list, ",");
        String joinTable = "bcm_datacomparisontable";

        Long modelId = (Long)getFormCustomParam("modelId");
        Map<String, Object> resultMap = (Map<String, Object>)getFormCustomParam("resultMap");
        QFilter filter = new QFilter("modelid", "=", modelId);
        // Same condition as setFilter, so the export holds the rows the list shows.
        resultMap.keySet().forEach(key -> filter.and(new QFilter(key, "=", resultMap.get(key))));
        DynamicObjectCollection toExportData = QueryServiceHelper.query(joinTable, selectFields, new QFilter[] {filter});
        if (toExportData == null || toExportData.size() == 0)
        {
            throw new KDBizException(ResManager.loadKDString("没有可导出的数据", "LinkIntegrationPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }
        String modelType = HWModelParamUtil.getModelType(modelId);
        List<String> headerList = getColNames(modelType);
        // Try-with-resources closes the workbook whether writing succeeds or fails.
        try (XSSFWorkbook workBook = new XSSFWorkbook())
        {
            XSSFCellStyle style = workBook.createCellStyle();
            XSSFDataFormat format = workBook.createDataFormat();
            style.setAlignment(HorizontalAlignment.LEFT);
            style.setVerticalAlignment(VerticalAlignment.CENTER);
            // Text format "@" makes every data cell text, so values are written as shown and not
            // parsed as numbers.
            style.setDataFormat(format.getFormat("@"));

            CellStyle headerStyle = workBook.createCellStyle();
            headerStyle.setAlignment(HorizontalAlignment.CENTER);
            headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            headerStyle.setBorderTop(BorderStyle.THIN);
            headerStyle.setBorderRight(BorderStyle.THIN);
            headerStyle.setBorderBottom(BorderStyle.THIN);
            headerStyle.setBorderLeft(BorderStyle.THIN);
            headerStyle.setFillForegroundColor((short)0);
            headerStyle.setBottomBorderColor((short)0);
            headerStyle.setLocked(true);

            XSSFSheet xssfSheet = workBook.createSheet();
            // 写入列头
            int rowNum = 0;
            // Row 0 holds the captions; data rows start at 1.
            XSSFRow headerRow1 = xssfSheet.createRow(rowNum);
            for (int i = 0; i < headerList.size(); i++)
            {
                XSSFCell cell = headerRow1.createCell(i, CellType.STRING);
                cell.setCellValue(headerList.get(i));
                cell.setCellStyle(headerStyle);
            }
            rowNum++;

            // 写入行数据
            //获取查询字段的列表
            String[] split = selectFields.split(",");
            // The header list is reused to hold field keys in query order. For LG it drops dim5
            // and md_dim5, so data column j lines up with the header caption at j.
            headerList.clear();
            for (String field : split)
            {
                // LG models skip the dim5 columns, matching the header names.
                if (HWModelTypeEnum.LG.getNumber().equals(modelType) && ("dim5".equals(field) || "md_dim5".equals(field)))
                {
                    continue;
                }
                headerList.add(field);
            }
            for (DynamicObject rowData : toExportData)
            {
                List<Object> row = Lists.newArrayListWithExpectedSize(headerList.size());
                for (int i = 0; i < headerList.size(); i++)
                {
                    row.add(rowData.get(headerList.get(i)));
                }
                XSSFRow xssfRow = xssfSheet.createRow(rowNum);
                for (int j = 0; j < row.size(); j++)
                {
                    XSSFCell cell = xssfRow.createCell(j);
                    Object obj = row.get(j);
                    // Null or empty values leave the cell blank, though it still gets the text
                    // style.
                    if (obj != null && !StringUtils.isEmpty(obj.toString()))
                    {
                        cell.setCellValue(obj.toString());
                    }
                    cell.setCellStyle(style);
                }
                rowNum++;
            }
            String url = ImportAndExportUtil.writeFile(workBook,
                    ResManager.loadKDString("联查集成导出", "LinkIntegrationPlugin_3", "fi-bcm-formplugin", new Object[0]));
            // The download action is sent only when writeFile returns a non-empty address.
            if (StringUtils.isNotEmpty(url))
            {
                getClientViewProxy().addAction("download", url);
            }
        }
        catch (IOException e)
        {
            throw new KDBizException(ResManager.loadKDString("数据导出出错,请联系管理员！", "LinkIntegrationPlugin_4", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Returns the list field keys of billlistap in display order; these are joined with commas as
     * the query's select fields.
     */
    private List<String> getAllCols()
    {
        ArrayList<String> fieldlist = new ArrayList<>();
        BillList billList = (BillList)this.getControl(CTL_BILLLISTAP);
        List<ListField> listFields = billList.getListFields();
        for (ListField listField : listFields)
        {
            fieldlist.add(listField.getListFieldKey());
        }
        return fieldlist;
    }
}
