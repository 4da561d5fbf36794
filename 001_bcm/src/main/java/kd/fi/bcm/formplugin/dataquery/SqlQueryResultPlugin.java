/*
 * Shows a query result in an entry grid whose columns are built at runtime, either from a
 * multidimensional model query or from a raw SQL statement passed in the form's custom parameters.
 * afterCreateNewData picks the mode, builds the columns with createTable, fetches at most 5000
 * rows and loads them through fillData. It then puts the column codes into the page cache under
 * "colNames", and in model mode the model number under "modelNum". The toolbar export, the
 * insert-script generation and the write-back of edited amounts all read these cached values, so
 * they depend on afterCreateNewData having run first.
 */
package kd.fi.bcm.formplugin.dataquery;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.sqlscript.PreInsDataScriptBuilder;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.page.model.entry.DynamicEntry;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Adds DynamicPage's runtime page building to MainQueryPlugin's query form behaviour; setMsg
 * overrides the parent's message hook so messages land in the information text area.
 */
public class SqlQueryResultPlugin extends MainQueryPlugin implements DynamicPage {
    private static final String KEY_ENTRYENTITY = "entryentity";
    private static String KEY_MSG = "msgflex";

    /**
     * Dimensions whose selected member list may not be empty; createSQLBuilder checks each
     * dimension key against this list and aborts the query when one of them has no values.
     */
    private static final List<String> MUSTINPUT = Arrays.asList("Entity", "Account", "Scenario", "Year", "Period");

    public SqlQueryResultPlugin() {
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes the advanced toolbar's buttons to itemClick, where export and script generation
        // are handled.
        addItemClickListeners("advcontoolbarap");
    }

    // olap查询
    private Boolean isOlap() {
        // Model mode is chosen exactly when the caller passed no "sql" parameter.
        return getView().getFormShowParameter().getCustomParam("sql") == null;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        getView().setVisible(Boolean.FALSE, KEY_MSG);
        List<String> colNames = null;

        Map<String, Object> paramValues = getView().getFormShowParameter().getCustomParams();
        // When the inherited isHideSql is set, both the tab navigation and the advanced toolbar
        // are hidden.
        if (isHideSql()) {
            getView().updateControlMetadata("tabap", new HashMap<String, Object>(16) {{
                put("hideNav", true);
            }});
            getView().setVisible(false, "advcontoolbarap");
        }
        if (isOlap()) {
            // The casts unbox, so in model mode the caller must supply all three flags as Boolean
            // values.
            boolean excludeDynaData = (boolean) paramValues.get("excludeDynaData");
            boolean excludeNullData = (boolean) paramValues.get("excludeNullData");
            boolean includeCalType = (boolean) paramValues.remove("includeCalType");
            getView().getFormShowParameter().getCustomParams().remove("excludeDynaData");
            paramValues.remove("hidesql");
            getView().setVisible(Boolean.FALSE, "btn_sql");
            // The model and dimensionKey entries are taken out of the map before it is handed to
            // createSQLBuilder, which scans the remaining entries for dimension filters.
            String model = (String) paramValues.remove("model");
            List<String> dimensionKey = (List) paramValues.remove("dimensionKey");
            // Returns the column codes (the part before "=" in each key) plus "fmoney"; these
            // codes are the field keys the rows are filled into.
            colNames = createTable(dimensionKey, true);
            SQLBuilder sqlBuilder = createSQLBuilder(model, dimensionKey, paramValues, includeCalType);
            // Null means a mandatory dimension was empty or no non-calculation account remained.
            // The grid then keeps its columns but gets no rows, and colNames is never cached.
            if (sqlBuilder == null) {
                return;
            }
            sqlBuilder.setExcludeDynaData(excludeDynaData);
            sqlBuilder.setExcludeNullData(excludeNullData);
            // Caps the result at 5000 rows, the same limit the SQL branch applies.
            sqlBuilder.setTop(5000);
            MDResultSet data = OlapServiceHelper.queryData(sqlBuilder);
            fillData(data.asMap(), colNames);
            // propertyChanged reads this model number back when it saves an edited amount.
            autoInCache("modelNum", model);
            setMsg(sqlBuilder.toString());
        } else {
            colNames = new ArrayList<>(20);
            String sql = (String) paramValues.get("sql");
            DBRoute dbRoute = new DBRoute((String) paramValues.get("dbRoute"));
            List<List<Object>> queryData = excuteSql(dbRoute, sql, colNames);
            // In SQL mode the column names only exist after the query has run, so the table is
            // built afterwards. The returned list is not needed because a name without "=" is used
            // as its own code.
            createTable(colNames, false);
            fillData(queryData, colNames);
        }
        // Later requests such as export, script generation and write-back recover the column list
        // from the page cache through getColNames.
        autoInCache("colNames", colNames);
    }

    @Override
    void setMsg(String msg) {
        getModel().setValue("infomationtextarea", msg);
    }

    private List<List<Object>> excuteSql(DBRoute rout, String sql, List<String> colNames) {
        if (sql.indexOf('*') > -1) {
            sql = "/*dialect*/" + sql;
        }
        // If the query throws, rs stays this empty list and the error text goes to the message
        // area. The caller then builds columns from whatever names were already added to colNames.
        List<List<Object>> rs = new ArrayList<>(10);
        try {
            rs = DB.query(rout, sql,
                    new ResultSetHandler<List<List<Object>>>() {
                        @Override
                        public List<List<Object>> handle(ResultSet rs)
                                throws Exception {
                            List<List<Object>> data = new ArrayList<>(10);
                            ResultSetMetaData meta = rs.getMetaData();
                            int colNum = meta.getColumnCount();
                            // 获取列名
                            for (int i = 1; i <= colNum; i++) {
                                // Column names are appended to the caller's list, which is how
                                // excuteSql returns the header together with the rows.
                                colNames.add(meta.getColumnName(i));
                            }
                            int i = 0;
                            while (rs.next()) {
                                List<Object> row = new ArrayList<>(10);
                                i++;
                                for (int n = 1; n <= colNum; n++) {
                                    // Every value is stored as its string form and null becomes an
                                    // empty string. Grid rows therefore hold only text, which the
                                    // String cast in handleExportData relies on.
                                    row.add(rs.getObject(n) == null ? "" : rs.getObject(n).toString());
                                }
                                data.add(row);
                                // Reading stops once 5000 rows are collected; a query returning
                                // 12000 rows shows only the first 5000.
                                if (data.size() >= 5000) {
                                    break;
                                }
                            }
                            return data;
                        }
                    });
        } catch (Exception e) {
            setMsg(e.getMessage());
        }
        return rs;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String url = "";
        switch (evt.getItemKey()) {
            case "btn_export":
                // handleExportData throws a KDBizException when the grid is empty, so no download
                // action is added in that case.
                url = handleExportData();
                if (StringUtils.isNotEmpty(url)) {
                    getClientViewProxy().addAction("download", url);
                }
                break;
            case "btn_sql":
                // The first group is greedy, so the table name is the word after the last "from "
                // in the lowercased statement. For example, "select fid from t_a where fid=1"
                // yields "t_a" in group 2.
                Pattern p2 = Pattern.compile("(.*from\\s)(\\w*)(.*)");
                Matcher m2 = p2.matcher(getView().getFormShowParameter().getCustomParam("sql").toString().toLowerCase(Locale.ENGLISH));

                if (!m2.find()) {
                    setMsg(ResManager.loadKDString("语句不规范","SqlQueryResultPlugin_0", "fi-bcm-formplugin", new Object[0]));
                    break;
                }
                List<String> colNames = getColNames();

                List<String> pkids = new ArrayList<>(10);
                // The script covers every cached column, joined by commas.
                String fields = String.join(",", colNames);

                // 获取导出数据
                DynamicObjectCollection toExportData = getModel().getEntryEntity(KEY_ENTRYENTITY);
                // 获取勾选行
                final int[] toLoadDatas = ((EntryGrid) getView().getControl(KEY_ENTRYENTITY)).getSelectRows();
                // Selected rows take priority; with no selection every grid row is scripted. Each
                // row must carry a value under the FID field.
                if (toLoadDatas.length > 0) {
                    // The ids are joined as they are into the IN list; ids 1 and 2 give "FID IN
                    // (1,2)".
                    Arrays.stream(toLoadDatas).forEach(p -> pkids.add(toExportData.get(p).get("FID") + ""));
                } else {
                    toExportData.forEach(p -> pkids.add(p.get("FID") + ""));
                }
                // An empty grid produces no script and opens nothing.
                if (toExportData.size() > 0) {
                    DBRoute dbRoute = new DBRoute((String) getView().getFormShowParameter().getCustomParam("dbRoute"));
                    PreInsDataScriptBuilder pa = new PreInsDataScriptBuilder();
                    // The builder reads the matching rows from the same route, and its result map
                    // carries the generated insert script under the "sql" key.
                    Map<String, Object> params = pa.genInsertSQLScript(dbRoute, m2.group(2), fields, String.format("FID IN (%s)", String.join(",", pkids)),"","");
                    url = params.get("sql").toString();
                    // The file name is the table name plus the current day; table t_a gives a name
                    // such as "t_a_20240131.sql".
                    String sqlFileName = String.format("%s_%s.sql", m2.group(2), new SimpleDateFormat("yyyyMMdd").format(new Date()));
                    try {
                        InputStream ins = new ByteArrayInputStream(url.getBytes("UTF-8"));
                        getView().openUrl(CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(sqlFileName, ins, 5000));
                    } catch (UnsupportedEncodingException e) {
                        setMsg(e.getMessage());
                    }
                }
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only changes on entry-entity rows are written back to the model; other property changes
        // are ignored.
        String dataType = e.getChangeSet()[0].getDataEntity().getDataEntityType().getName();
        if (KEY_ENTRYENTITY.equals(dataType)) {
            DynamicObject row = e.getChangeSet()[0].getDataEntity();
            SaveCommandInfo info = new SaveCommandInfo();
            // The list is deserialized from the cache on each call, so removing entries here
            // leaves the cached list intact.
            List<String> colNames = getColNames();
            colNames.remove(FacTabFieldDefEnum.FIELD_MONEY.getField().toLowerCase(Locale.ENGLISH));
            // After the amount column is dropped, the first remaining column becomes the single
            // row dimension and the others become fixed. For example,
            // ["Entity","Account","Year","fmoney"] yields row dimension Entity, with Account and
            // Year fixed to this row's values.
            String firstDim = colNames.remove(0);
            // 设置维度范围
            for (String colName : colNames) {
                info.addfixedDimension(new String[]{colName, row.getString(colName)});
            }
            info.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
            info.setDimensions(new String[]{firstDim});
            CellSet cellSets = new CellSet(new String[]{firstDim}, new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
            cellSets.setFromQuery(false);

            // An empty amount is saved as null, which clears the cell.
            String newValueStr = row.get(FacTabFieldDefEnum.FIELD_MONEY.getField().toLowerCase(Locale.ENGLISH)).toString();
            if (StringUtils.isEmpty(newValueStr)) {
                cellSets.set(new String[]{row.getString(firstDim)}, FacTabFieldDefEnum.FIELD_MONEY.getField(), null);
            } else {
                try {
                    //尝试转成数值类型
                    cellSets.set(new String[]{row.getString(firstDim)}, FacTabFieldDefEnum.FIELD_MONEY.getField(), InvestUtils.convertToBigDecimal(newValueStr));
                } catch (Exception e1) {
                    cellSets.set(new String[]{row.getString(firstDim)}, FacTabFieldDefEnum.FIELD_MONEY.getField(), newValueStr);
                }
            }
            // Uses the model number cached in afterCreateNewData.
            OlapServiceHelper.saveData(info, cellSets, getPageCache().get("modelNum"));
            getView().showSuccessNotification(ResManager.loadKDString("修改成功", "SqlQueryResultPlugin_1", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * An entry written as "code=name" gives the field key code and the header name; for
     * "Entity=Org", "Entity" is the key and "Org" the header. With dynamic width, 90 is divided by
     * the column count using integer division, so four dimensions get "22%" each and the amount
     * column gets the remaining 10%.
     */
    private List<String> createTable(List<String> cols, boolean isDynamicWidth) {
        List<String> colNames = new ArrayList<>(10);
        Page page = new Page();
        DynamicEntry entry = new DynamicEntry("entryentity");
        LocaleString width = isDynamicWidth ? new LocaleString(90 / cols.size() + "%") : new LocaleString("10%");
        String sign = "", name = "";
        for (String param : cols) {
            if (param.contains("=")) {
                sign = param.split("=")[0];
                name = param.split("=")[1];
            } else {
                name = param;
                sign = param;
            }
            TextEditElement textEditElement = createTextEditElement(name, sign, width, 1);
            // Replaces the "new,edit,view" lock set by createTextEditElement with "new,edit" for
            // dimension columns.
            textEditElement.setLock("new,edit");
            entry.addElement(textEditElement);
            colNames.add(sign);
        }
        if (isDynamicWidth) {
            TextEditElement textEditElement = createTextEditElement("FMONEY", "fmoney", new LocaleString("10%"), 1);
            // When the global isSupportDML flag is false, the amount column gets the same
            // "new,edit" lock as the dimensions; otherwise it keeps the lock from
            // createTextEditElement.
            if(!ConfigServiceHelper.getGlobalBoolParam("isSupportDML")){
                textEditElement.setLock("new,edit");
            }
            entry.addElement(textEditElement);
            colNames.add("fmoney");
        }
        page.addEntry(entry);
        // The page is registered with the view first and then rendered into it.
        setPage(getView(), page);
        page.updatePage(getView());
        return colNames;
    }

    /**
     * @param name        名称
     * @param sign        编码
     * @param width       宽度
     * @param lockStyLock 编辑类型
     */
    private TextEditElement createTextEditElement(String name, String sign, LocaleString width, int lockStyLock) {
        // Every element starts with the "new,edit,view" lock; callers override it as needed.
        TextEditElement textEditElement = new TextEditElement(name, sign, "");
        textEditElement.setEditStyle(lockStyLock);
        textEditElement.setWidth(width);
        textEditElement.setLock("new,edit,view");
        return textEditElement;
    }

    /**
     * For each requested dimension, every parameter whose key before "=" equals that dimension
     * adds a select field and a filter. The parameter values must be a JSONArray. An empty array
     * selects the dimension without filtering it, and records an error when the dimension is
     * mandatory.
     */
    public SQLBuilder createSQLBuilder(String model, List<String> dimensionKey, Map<String, Object> paramValues, boolean includeCalType) {
        SQLBuilder sql = new SQLBuilder(model);
        Recorder<String> errMsg = new Recorder<>("");
        Recorder<Boolean> noAccount = new Recorder<>(false);
        for (String key : dimensionKey) {
            for (Map.Entry<String, Object> entry : paramValues.entrySet()) {
                String k = entry.getKey();
                if (k.split("=")[0].equals(key)) {
                    JSONArray values = (JSONArray) paramValues.get(k);
                    sql.addSelectField(key);
                    if (values.size() == 0) {
                        if (MUSTINPUT.contains(key))
                            errMsg.setRecord(ResManager.loadKDString("必录项不能为空", "SqlQueryResultPlugin_3", "fi-bcm-formplugin", new Object[0]));
                        continue;
                    }
                    // Without calculation types, the requested account numbers are checked against
                    // the model's account tree and only members with iscaltype '0' are kept. For
                    // example, [A1, A2] where A2 is a calculation account becomes the filter [A1].
                    if ("Account".equals(key) && !includeCalType) {
                        Set<String> accounts = new HashSet<>(10);
                        QFBuilder builder = new QFBuilder("model", "=", MemberReader.findModelIdByNum(model));
                        builder.add("number", "in", values);
                        builder.add("iscaltype", "=", '0');
                        DynamicObjectCollection col = QueryServiceHelper.query("bcm_accountmembertree", "number,iscaltype", builder.toArray());
                        col.forEach(e -> {
                            accounts.add(e.getString("number"));
                        });
                        if (accounts.isEmpty()) {
                            noAccount.setRecord(true);
                            continue;
                        }
                        sql.addFilter(key, accounts.toArray(new String[0]));
                    } else {
                        sql.addFilter(key, values.toArray(new String[0]));
                    }
                }
            }
        }
        // This check runs before the mandatory-field check, so a query with no usable account
        // returns null without any notification.
        if (noAccount.getRecord()) {
            return null;
        }
        if (!StringUtils.isEmpty(errMsg.getRecord())) {
            getView().showTipNotification(ResManager.loadKDString("必录项不能为空", "SqlQueryResultPlugin_3", "fi-bcm-formplugin", new Object[0]));
            setMsg(ResManager.loadKDString("必录项不能为空", "SqlQueryResultPlugin_3", "fi-bcm-formplugin", new Object[0]));
            return null;
        }
        // The amount measure is always added, whatever dimensions were selected.
        sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        return sql;
    }

    /**
     * The fields are registered in the order of colNames, so each row's values must follow the
     * same order. Rows are created in one batch between beginInit and endInit, and the grid is
     * refreshed afterwards.
     */
    private void fillData(Object entryData, final List<String> colNames) {
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        for (String colName : colNames) {
            vs.addField(colName);
        }
        vs = fillDataToVs(entryData, vs);
        model.batchCreateNewEntryRow(KEY_ENTRYENTITY, vs);
        model.endInit();
        getView().updateView(KEY_ENTRYENTITY);
    }

    private TableValueSetter fillDataToVs(Object entryData, TableValueSetter vs) {
        // Model results are keyed by member codes joined with "|" and map to the amount. For
        // example, key "E1|A1|P1" with value 100 becomes the row [E1, A1, P1, 100]. The list is
        // reused and cleared for each entry.
        if (entryData instanceof Map) {
            List<Object> dimCombineList = new ArrayList<>(16);
            ((Map) entryData).forEach((BiConsumer<String, Object>) (key, value) -> {
                if (value instanceof String)
                    value = String.format("\\\"%s\\\"", value);
                dimCombineList.addAll(Arrays.asList(key.split("\\|")));
                dimCombineList.add(value);
                vs.addRow(dimCombineList.toArray());
                dimCombineList.clear();
            });
        } else if (entryData instanceof List) {
            ((List<List>) entryData).forEach(p -> vs.addRow(p.toArray()));
        }
        return vs;
    }

    private List<String> getColNames() {
        final String cloNamesCache = getPageCache().get("colNames");
        // An empty list is returned when nothing was cached, for example after an aborted model
        // query.
        if (StringUtil.isEmptyString(cloNamesCache)) {
            return new ArrayList<>(20);
        }
        return (List<String>) ObjectSerialUtil.deSerializedBytes(cloNamesCache);
    }

    /**
     * Writes a single-sheet workbook: a header row holding the cached column codes, then one row
     * per grid row with the values read by those codes. It returns the URL produced by
     * ImportAndExportUtil.writeFile, which itemClick sends to the client as a download.
     */
    public String handleExportData() {
        // 获取导出数据
        DynamicObjectCollection toExportData = getModel().getEntryEntity(KEY_ENTRYENTITY);
        if (toExportData == null || 0 == toExportData.size()) {
            throw new KDBizException(ResManager.loadKDString("没有可导出的数据","SqlQueryResultPlugin_4", "fi-bcm-formplugin", new Object[0]));
        }
        try (XSSFWorkbook workBook = new XSSFWorkbook()) {
            XSSFCellStyle style = workBook.createCellStyle();
            style.setAlignment(HorizontalAlignment.LEFT);
            style.setVerticalAlignment(VerticalAlignment.CENTER);

            CellStyle headerStyle = workBook.createCellStyle();
            headerStyle.setAlignment(HorizontalAlignment.CENTER);
            headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            headerStyle.setBorderTop(BorderStyle.THIN);
            headerStyle.setBorderRight(BorderStyle.THIN);
            headerStyle.setBorderBottom(BorderStyle.THIN);
            headerStyle.setBorderLeft(BorderStyle.THIN);

            short s = 0;
            headerStyle.setFillForegroundColor(s);
            headerStyle.setBottomBorderColor(s);
            headerStyle.setLocked(true);

            XSSFSheet xssfSheet = workBook.createSheet();

            // 获取表头
            List<String> headerList = getColNames();
            int rowNum = 0;
            XSSFRow headerRow1 = xssfSheet.createRow(rowNum);
            XSSFCell cell = null;
            for (int i = 0; i < headerList.size(); i++) {
                cell = headerRow1.createCell(i, CellType.STRING);
                cell.setCellValue(headerList.get(i));
                cell.setCellStyle(headerStyle);
            }

            // 填充数据
            rowNum = rowNum + 1;
            for (DynamicObject rowData : toExportData) {
                List<Object> row = Lists.newArrayListWithExpectedSize(headerList.size());
                for (int i = 0; i < headerList.size(); i++) {
                    row.add(rowData.get(headerList.get(i)));
                }
                XSSFRow xssfRow = xssfSheet.createRow(rowNum);
                for (int j = 0; j < row.size(); j++) {
                    cell = xssfRow.createCell(j);
                    // Each value is cast to String, so every exported field must hold text.
                    cell.setCellValue((String) row.get(j));
                    cell.setCellStyle(style);
                }
                rowNum++;
            }
            // 写出文件
            return ImportAndExportUtil.writeFile(workBook, ResManager.loadKDString("查询结果", "SqlQueryResultPlugin_5", "fi-bcm-formplugin", new Object[0]));
        } catch (IOException e) {
            // A failure while writing or closing the workbook is rethrown as a system error.
            throw new KDException(e, BosErrorCode.systemError);
        }
    }

}
