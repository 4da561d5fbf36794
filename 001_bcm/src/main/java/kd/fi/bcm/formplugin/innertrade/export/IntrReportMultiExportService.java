package kd.fi.bcm.formplugin.innertrade.export;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.grapecity.documents.excel.SaveFileFormat;
import com.grapecity.documents.excel.Workbook;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.business.innertrade.model.IntrTable;
import kd.fi.bcm.business.innertrade.model.IntrTplDimScope;
import kd.fi.bcm.business.innertrade.report.IntrReportHelper;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.innertrade.report.QueryIntrDataHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.SheetInfo;
import kd.fi.bcm.formplugin.util.POIUtil;
import kd.fi.bcm.formplugin.util.SXSSFUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.util.GZIPUtils;
import kd.fi.bcm.spread.util.SpreadUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbookType;

public class IntrReportMultiExportService implements Serializable {
    private final static Log log = LogFactory.getLog(IntrReportMultiExportService.class);

    private static final long serialVersionUID = -2591357818293491255L;

    private Long modelId;
    private String modelNum;
    private Long userId;

    private DynamicObject scene;
    private List<FYPeriodPair> fyPeriodPairs;
    private int dataunit = 0;
    private Integer scale = null;
    private BigDecimal divisor = BigDecimal.ONE;

    private String exportType;
    private String excelType;

    private DynamicObjectCollection effectOrgs;
    private DynamicObjectCollection effectTmpls;

    private boolean isPackDownload;
    private String fileRuleStr;
    private String sheetRuleStr;
    private String filetxt;
    private String sheettxt;
    private Map<String, String> fileMap = new HashMap<>(16);
    private Integer allSheetCount;
    private AtomicInteger completeSheet = new AtomicInteger(0);
    private Consumer<Integer> taskConsumer;
    private HashMultimap<String, String> sheetName2Name = HashMultimap.create();

    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    private SimpleDateFormat sdfss = new SimpleDateFormat("yyyyMMddHHmmss");

    public IntrReportMultiExportService(IntrReportMultiExportPlugin plugin) {
        modelId = plugin.getModelId();
        modelNum = MemberReader.findModelSNumberById(modelId);
        userId = plugin.getUserId();
        scene = plugin.scene;
        fyPeriodPairs = plugin.fyPeriodPairs;
        dataunit = plugin.viewDataunit;
        scale = plugin.scale;
        divisor = BigDecimal.valueOf(Math.pow(10.0, dataunit));
        exportType = plugin.excelfiletype;
        excelType = plugin.filetype;
        effectOrgs = plugin.effectOrgs;
        effectTmpls = plugin.effectTmpls;
        isPackDownload = plugin.isPackDownload;
        fileRuleStr = plugin.fileruleStr;
        sheetRuleStr = plugin.sheetruleStr;
        filetxt = plugin.filetxt;
        sheettxt = plugin.sheettxt;
        allSheetCount = effectOrgs.size() * fyPeriodPairs.size() * effectTmpls.size();
    }

    public Map<String, String> doExportExcels() {
        Set<Long> yearIds = new HashSet<>(16);
        Set<Long> periodIds = new HashSet<>(16);
        for (FYPeriodPair fyPeriodPair : fyPeriodPairs) {
            yearIds.add(fyPeriodPair.getFy().getLong("id"));
            periodIds.add(fyPeriodPair.getPeriod().getLong("id"));
        }
        Set<Long> orgIds = effectOrgs.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
        Set<Long> tmplIds = effectTmpls.stream().map(t -> t.getLong("intr_template_number_id")).collect(Collectors.toSet());
        LinkedHashMultimap<Long, Long> orgTmplIds = IntrTemplateHelper.queryDispensedTmpls(modelId, scene.getLong("id"), orgIds, tmplIds);
        // 是否填报
        DynamicObjectCollection doc = IntrReportHelper.getFillReocrd(modelId, scene.getLong("id"), yearIds, periodIds, orgIds, tmplIds);
        Set<String> fillRecordKeys = doc.stream()
                .map(fr -> getFillKey(fr.getLong("year"), fr.getLong("period"), fr.getLong("entity"), fr.getLong("papertemplate")))
                .collect(Collectors.toSet());

        //每个sheet代表一个方案模板一个组织一个年度期间，每个文件代表一个组织,一个年度期间
        if ("0".equals(exportType)) {
            for (Iterator iterator = effectOrgs.iterator(); iterator.hasNext(); ) {
                DynamicObject org = (DynamicObject) iterator.next();
                Set<Long> assignTmplIds = orgTmplIds.get(org.getLong("id"));

                for (FYPeriodPair fyPeriodPair : fyPeriodPairs) {
                    SXSSFWorkbook workbook = new SXSSFWorkbook(500);
                    this.sheetName2Name = HashMultimap.create();
                    for (DynamicObject effectTmpl : effectTmpls) {
                        if (!assignTmplIds.contains(effectTmpl.getLong("intr_template_number_id"))
                                && !fillRecordKeys.contains(getFillKey(fyPeriodPair.getFy().getLong("id"), fyPeriodPair.getPeriod().getLong("id"), 
                                        org.getLong("id"), effectTmpl.getLong("intr_template_number_id")))) {
                            continue;
                        }
                        createSheet(workbook, org, fyPeriodPair, effectTmpl, sheetRuleStr, sheettxt);
                    }
                    String fileName = getFileName(org, fyPeriodPair, null, fileRuleStr, filetxt);
                    addToResultMap(createFileDownloadUrl(fileName, workbook), fileName);
                }
            }
        }
        //每个sheet代表一个组织，每个文件代表一个方案模板，一个年度期间
        if ("1".equals(exportType)) {
            for (FYPeriodPair fyPeriodPair : fyPeriodPairs) {
                for (DynamicObject effectTmpl : effectTmpls) {
                    SXSSFWorkbook workbook = new SXSSFWorkbook(500);
                    this.sheetName2Name = HashMultimap.create();
                    for (Iterator orgIterator = effectOrgs.iterator(); orgIterator.hasNext(); ) {
                        DynamicObject org = (DynamicObject) orgIterator.next();
                        Set<Long> assignTmplIds = orgTmplIds.get(org.getLong("id"));
                        if (!assignTmplIds.contains(effectTmpl.getLong("intr_template_number_id"))
                                && !fillRecordKeys.contains(getFillKey(fyPeriodPair.getFy().getLong("id"), fyPeriodPair.getPeriod().getLong("id"),
                                        org.getLong("id"), effectTmpl.getLong("intr_template_number_id")))) {
                            continue;
                        }
                        createSheet(workbook, org, fyPeriodPair, effectTmpl, sheetRuleStr, sheettxt);
                    }
                    String fileName = getFileName(null, fyPeriodPair, effectTmpl, fileRuleStr, filetxt);
                    addToResultMap(createFileDownloadUrl(fileName, workbook), fileName);
                }
            }
        }
        //每个sheet代表一个年度期间，每个文件代表一个组织一个方案模板
        if ("2".equals(exportType)) {
            for (Iterator orgIterator = effectOrgs.iterator(); orgIterator.hasNext(); ) {
                DynamicObject org = (DynamicObject) orgIterator.next();
                Set<Long> assignTmplIds = orgTmplIds.get(org.getLong("id"));

                for (DynamicObject effectTmpl : effectTmpls) {
                    SXSSFWorkbook workbook = new SXSSFWorkbook(500);
                    this.sheetName2Name = HashMultimap.create();
                    for (FYPeriodPair fyPeriodPair : fyPeriodPairs) {
                        //模板已下发给该组织或已有填报记录
                        if (assignTmplIds.contains(effectTmpl.getLong("intr_template_number_id"))
                                || fillRecordKeys.contains(getFillKey(fyPeriodPair.getFy().getLong("id"), fyPeriodPair.getPeriod().getLong("id"),
                                        org.getLong("id"), effectTmpl.getLong("intr_template_number_id")))) {
                            createSheet(workbook, org, fyPeriodPair, effectTmpl, sheetRuleStr, sheettxt);
                        }
                    }
                    String fileName = getFileName(org, null, effectTmpl, fileRuleStr, filetxt);
                    addToResultMap(createFileDownloadUrl(fileName, workbook), fileName);
                }
            }
        }
        return fileMap;
    }
    
    private String getFillKey(long year, long period, long entity, long papertemplate) {
        return String.format("%s_%s_%s_%s", year, period, entity, papertemplate);
    }

    private void addToResultMap(String fileDownloadUrl, String fileName) {
        if (StringUtils.isNotBlank(fileDownloadUrl)) {
            fileMap.put(fileDownloadUrl, fileName);
        }
    }

    private String getFileName(DynamicObject org, FYPeriodPair fyPeriodPair, DynamicObject effectTmpl, String nameRuleStr, String fixTxt) {
        return getCustomName(org, fyPeriodPair, effectTmpl, nameRuleStr, fixTxt) + "." + getFileSuffix();
    }

    private String getCustomName(DynamicObject org, FYPeriodPair fyPeriodPair, DynamicObject effectTmpl, String nameRuleStr, String fixTxt) {
        String customName = nameRuleStr;
        if (effectTmpl != null) {
            DynamicObject tmplDoc = effectTmpl.getDynamicObject("intr_template_number");
            customName = customName.replace("reportnumber", StringUtils.isBlank(effectTmpl.getString("intr_definednumber")) ? tmplDoc.getString("number") : effectTmpl.getString("intr_definednumber"));
            customName = customName.replace("reportname", StringUtils.isBlank(effectTmpl.getString("intr_definedname")) ? tmplDoc.getString("name") : effectTmpl.getString("intr_definedname"));
            customName = customName.replace("tempcatalog", tmplDoc.getString("templatecatalog.name"));
        }
        if (org != null) {
            customName = customName.replace("orgnumber", org.getString("number"));
            customName = customName.replace("orgname", org.getString("name"));
            customName = customName.replace("orgcode", org.getString("orgcode"));
            customName = customName.replace("orgsimplename", org.getString("simplename"));
            customName = customName.replace("currencynumber", org.getString("number"));
            customName = customName.replace("currencyname", org.getString("name"));
        }
        if (fyPeriodPair != null) {
            if (fyPeriodPair.getFy() != null) {
                customName = customName.replace("yearnumber", fyPeriodPair.getFy().getString("number"));
                customName = customName.replace("yearname", fyPeriodPair.getFy().getString("name"));
            }
            if (fyPeriodPair.getFy() != null) {
                customName = customName.replace("periodnumber", fyPeriodPair.getPeriod().getString("number"));
                customName = customName.replace("periodname", fyPeriodPair.getPeriod().getString("name"));
            }
        }
        customName = customName.replace("systemtime", sdf.format(new Date()));
        customName = customName.replace("txt", StringUtils.isEmpty(fixTxt) ? "" : fixTxt);

        return customName;
    }

    private String createFileDownloadUrl(String fileName, SXSSFWorkbook workbook) {
        if (workbook != null && workbook.iterator().hasNext()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                workbook.write(out);
                return downloadFile(out, fileName);
            } catch (IOException e) {
                log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
                return "";
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                    if (workbook != null) {
                        try {
                            workbook.dispose();
                            workbook.close();
                        } catch (IOException e) {
                            log.warn("导出Excel文件关闭输出流失败", e);
                        }
                    }
                } catch (IOException e) {
                    log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
                }
            }
        }
        return "";
    }

    public String getFileSuffix() {
        switch (excelType) {
            case "0":
                return "xls";
            case "3":
            default:
                return "xlsx";
        }
    }

    public String downloadFile(ByteArrayOutputStream out, String fileName) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        return cache.saveAsUrl(fileName, out.toByteArray(), 5000);
    }

    private void createSheet(SXSSFWorkbook workbook, DynamicObject org, FYPeriodPair fyPeriodPair, DynamicObject effectTmpl, String sheetRuleStr, String sheettxt) {
        ByteArrayOutputStream spreadJsonOut = null;
        try {
            Long verionTemplateId = IntrTemplateHelper.getVerionTemplateId(this.modelId, fyPeriodPair.getFy().getLong("id"), fyPeriodPair.getPeriod().getLong("id"), effectTmpl.getLong("intr_template_number_id"));
            DynamicObject tmplInfo = IntrTemplateHelper.getAllTemplateInfo(this.modelId, verionTemplateId);
            String sheetName = getCustomName(org, fyPeriodPair, effectTmpl, sheetRuleStr, sheettxt);
            SheetInfo sheetInfo = new SheetInfo(0, sheetName, null);

            if (tmplInfo == null) {
                return;
            }
            RangeModel range = SpreadAreaUtil.getRangModel(tmplInfo.getString("areapoint"));
            Pair<Integer, Integer> startPoint = Pair.onePair(range.getY_start() + 1, range.getX_start());
            int maxColIndex = range.getColSize() + startPoint.p2;
            sheetInfo.setMaxRow(range.getY_start());
            List<IntrField> fields = QueryIntrDataHelper.queryMergeFields(tmplInfo.getLong("id"));

            Map<String, Integer> fieldIndexMap = getFieldIndexMap(tmplInfo, startPoint);
            Map<String, IntrTplDimScope> dimScopeMap = IntrTemplateHelper.getDimScope(verionTemplateId);

            String realSpreadJson = getRealSpreadJson(tmplInfo.getString("spreadjson"));
            String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(realSpreadJson)), StandardCharsets.UTF_8);
            int freeRow = 0;
            int freecol = 0;
            JSONArray columns = new JSONArray();
            JSONObject jsonMap = JSONObject.parseObject(ssjson, Feature.OrderedField);
            JSONObject sheets = jsonMap.getJSONObject("sheets");
            boolean isChange = false;
            if (sheets != null) {
                Optional<Map.Entry<String, Object>> sheetObjEntry = sheets.entrySet().stream().findFirst();
                JSONObject sheetObj = null;
                if (sheetObjEntry.isPresent()) {
                    sheetObj = (JSONObject) sheetObjEntry.get().getValue();
                }

                if (sheetObj != null) {
                    if (sheetObj.containsKey("rowFilter")) {
                        isChange = true;
                        sheetObj.remove("rowFilter");
                    }
                    columns = sheetObj.getJSONArray("columns");
                }

                Workbook gcbook = SpreadUtils.getWorkbook(isChange ? jsonMap.toString() : ssjson);
                freeRow = gcbook.getActiveSheet().getFreezeRow();
                freecol =gcbook.getActiveSheet().getFreezeColumn();
                spreadJsonOut = SpreadUtils.getByteArrayOutputStream(gcbook, SaveFileFormat.Xlsx);
            }

            if (spreadJsonOut != null) {
                TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                String excelUrl = cache.saveAsUrl(sheetName + "." + XSSFWorkbookType.XLSX.getExtension(), spreadJsonOut.toByteArray(), 1000);
                XSSFWorkbook tempWorkboox = new XSSFWorkbook(cache.getInputStream(excelUrl));
                tempWorkboox.setMissingCellPolicy(Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
                tempWorkboox.setForceFormulaRecalculation(false);
                XSSFSheet sheet = tempWorkboox.getSheetAt(0);


                if (columns != null && columns.size() > 0) {
                    for (int i = 0; i < columns.size(); i++) {
                        if (null != columns.getJSONObject(i) && null != columns.getJSONObject(i).get("size")) {
                            int size = Double.valueOf(columns.getJSONObject(i).get("size").toString()).intValue();
                            sheet.autoSizeColumn(i);
                            sheet.setColumnWidth(i, size * 35);
                        }
                    }
                }

                //设置冻结报表查询条件
                sheet.createFreezePane(freeRow, freecol);

                String modelNumber = MemberReader.findModelNumberById(this.modelId);

                //计算表内公式
                int tbForumlaMaxCol = caculateRptInfoFormula(sheet, sheetInfo, modelNumber, verionTemplateId, org, scene, fyPeriodPair);
                maxColIndex = Math.max(maxColIndex, tbForumlaMaxCol);
                sheetInfo.setMaxCol(maxColIndex);

                IntrMergeParam queryParam = new IntrMergeParam(Pair.onePair(this.modelId, this.modelNum), verionTemplateId,
                        Tuple.create(org.getLong("id"), org.getString("number"), org.getString("longnumber")),
                        Pair.onePair(this.scene.getLong("id"), this.scene.getString("number")),
                        Pair.onePair(fyPeriodPair.getFy().getLong("id"), fyPeriodPair.getFy().getString("number")),
                        Pair.onePair(fyPeriodPair.getPeriod().getLong("id"), fyPeriodPair.getPeriod().getString("number")),
                        //币种取组织固定币种
                        Pair.onePair(null, org.getString("currency.number")));
                queryParam.setModelNumber(modelNumber);
                IntrTable table = QueryIntrDataHelper.queryIntrDataConvertName(queryParam);
                Integer maxRow = table.getMaxRow();
                if ("0".equals(tmplInfo.getString("usage"))) {
                    maxRow = range.getY_start() + maxRow;
                }
                if (maxRow > sheetInfo.getMaxRow()) {
                    sheetInfo.setMaxRow(maxRow);
                }

                setSheetValue(tempWorkboox, table, startPoint, fields, fieldIndexMap, "1".equals(tmplInfo.getString("usage")), dimScopeMap);
                setCellStyle(tempWorkboox, startPoint, maxRow, maxColIndex);
                copyWorkbook(tempWorkboox, workbook, sheetInfo);
            }
        } catch (Throwable e) {
            log.error("生成sheet失败，组织：%s，财年：%s，期间：%s，模板：%s",
                    org.getString("number"),
                    fyPeriodPair.getFy().getString("number"),
                    fyPeriodPair.getPeriod().getString("number"),
                    effectTmpl.getDynamicObject("intr_template_number").getString("number"), e);
        } finally {
            try {
                if (spreadJsonOut != null) {
                    spreadJsonOut.close();
                }
            } catch (IOException e) {
                log.warn(ThrowableHelper.toString(e));
            }
            closeBackCompleteOneSheet();
        }
    }

    /**
     * 表内公式计算
     */
    private int caculateRptInfoFormula(XSSFSheet sheet, SheetInfo sheetInfo, String modelNumber, Long verionTemplateId, DynamicObject org, DynamicObject scene, FYPeriodPair fyPeriodPair) {
        int maxCol = 0;
        CalContext calContext = new CalContext(modelNumber, org.getString("number"),
                fyPeriodPair.getFy().getString("number"), fyPeriodPair.getPeriod().getString("number"),
                this.scene.getString("number"), org.getString("currency.number"));
        DynamicObject currencyDyn = OrgCurrencyServiceHelper.getCurrencyDyn(org.getString("currency.number"), getModelId());
        DynamicObject report = IntrReportHelper.getReport(verionTemplateId, org.getLong("id"), scene.getLong("id"), fyPeriodPair.getFy().getLong("id"), fyPeriodPair.getPeriod().getLong("id"), currencyDyn.getLong("id"), "modifier.name");
        String intrModifyName = null;
        if (report != null && StringUtils.isNotBlank(report.getString("modifier.name"))) {
            intrModifyName = report.getString("modifier.name");
        }
        calContext.setProperty("intrModifyName", intrModifyName);

        CalculateService calculateService = new CalculateService(calContext);
        int rowCount = Math.max(sheetInfo.getMaxRow(), sheet.getLastRowNum());
        for (int i = 0; i <= rowCount; i++) {
            XSSFRow row = getOrCreateRow(sheet, i);
            Iterator<Cell> it = row.cellIterator();
            while (it.hasNext()) {
                XSSFCell cell = (XSSFCell) it.next();

                if (CellType.FORMULA == cell.getCellType()) {
                    String formula = cell.getCellFormula();
                    if (kd.fi.bcm.fel.common.StringUtils.isBlank(formula)) {
                        continue;
                    }

                    Object value = calculateService.singleCalculate(formula);
                    cell.removeFormula();
                    maxCol = Math.max(maxCol, cell.getColumnIndex());
                    SXSSFUtil.setCellValue(cell, value);
                }
            }
        }
        return maxCol;
    }

    private void setCellStyle(XSSFWorkbook workbook, Pair<Integer, Integer> startPoint, Integer maxRow, Integer maxCol) {
        XSSFSheet sheet = workbook.getSheetAt(0);
        XSSFRow formateRow = getOrCreateRow(sheet, startPoint.p1);
        for (Integer i = startPoint.p1; i <= maxRow; i++) {
            XSSFRow row = getOrCreateRow(sheet, i);
            row.setHeight(formateRow.getHeight());
            for (int colIndex = 0; colIndex < maxCol; colIndex++) {
                XSSFCell cell = formateRow.getCell(colIndex);
                if (cell != null) {
                    row.getCell(colIndex).setCellStyle(cell.getCellStyle());
                }
            }
        }
    }

    private XSSFRow getOrCreateRow(XSSFSheet sheet, int rowIndex) {
        XSSFRow row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        return row;
    }

    private XSSFCell getCell(XSSFRow row, int colIndex) {
        return row.getCell(colIndex, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
    }

    private void setSheetValue(XSSFWorkbook tempWorkboox, IntrTable table, Pair<Integer, Integer> startPoint, List<IntrField> fields, Map<String, Integer> fieldIndexMap, boolean isCslReport, Map<String, IntrTplDimScope> dimScopeMap) {
        if (table == null || CollectionUtils.isEmpty(table.getRows())) {
            return;
        }
        XSSFSheet sheet = tempWorkboox.getSheetAt(0);
        int rowIndex = startPoint.p1;
        for (IntrRow data : table.getRows()) {
            if (isCslReport) {
                rowIndex = data.getRowNumber();
            }
            for (IntrField field : fields) {
                XSSFRow row = getOrCreateRow(sheet, rowIndex);
                XSSFCell cell = getCell(row, fieldIndexMap.get(field.getNumber()));
                Object value = data.getData().get(field.getNumber());
                if (value instanceof Number && DataTypeEnum.CURRENCY.getOIndex().equals(field.getDataType())) {
                    BigDecimal srcval = new BigDecimal(value.toString());
                    final BigDecimal newval;
                    if (scale != null) {
                        // 设置小数位数
                        newval = srcval.divide(divisor, scale, RoundingMode.HALF_UP);
                    } else {
                        newval = srcval.divide(divisor, RoundingMode.HALF_UP);
                    }
                    SXSSFUtil.setCellValue(cell, newval);
                } else {
                    if (value instanceof Pair) {
                        @SuppressWarnings("unchecked")
                        Pair<String, String> temp = (Pair<String, String>) value;
                        value = IntrReportHelper.getDisplayName(temp.p1, temp.p2, dimScopeMap.get(field.getNumber()) == null ? null : dimScopeMap.get(field.getNumber()).getDisplayMode());
                    }
                    SXSSFUtil.setCellValue(cell, value);
                }
            }
            rowIndex++;
        }
    }

    private Map<String, Integer> getFieldIndexMap(DynamicObject versionTmpl, Pair<Integer, Integer> startPoint) {
        Map<String, Integer> fieldIndexMap = new HashMap<>(16);
        SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(versionTmpl.getString("data"));
        if (startPoint != null) {
            fieldIndexMap = new HashMap<>(16);
            List<kd.fi.bcm.spread.domain.Cell> headRow;
            // 取第一个sheet页
            headRow = spreadManager.getBook().getSheet(0).getRow(startPoint.p1 - 1, true);
            fieldIndexMap.put("entity", startPoint.p2);
            fieldIndexMap.put("internalcompany", startPoint.p2 + 1);
            for (int i = startPoint.p2 + 2; i < headRow.size(); i++) {
                kd.fi.bcm.spread.domain.Cell cell = headRow.get(i);
                if (cell.getUserObject() != null && cell.getUserObject().size() > 0 && null != cell.getUserObject("number")) {
                    //字段编号作为key
                    fieldIndexMap.put(cell.getUserObject("number").toString(), i);
                }
            }
        }
        return fieldIndexMap;
    }

    private void copyWorkbook(XSSFWorkbook sourceWorkbook, SXSSFWorkbook targetWorkbook, SheetInfo sheetInfo) {
        XSSFSheet sheet = sourceWorkbook.getSheetAt(0);
        String safeSheetName = createSafeSheetName(sheetInfo.getReal_sheetName(), '_');
        sheetInfo.setReal_sheetName(safeSheetName);
        String addr = "";
        if (!sheetName2Name.get(sheetInfo.getReal_sheetName()).isEmpty()) {
            addr = "(" + sheetName2Name.get(sheetInfo.getReal_sheetName()).size() + ")";
        }
        if(!StringUtils.isEmpty(addr)){
            //追加序号后截断名称，避免超过31个字符
            int length  = safeSheetName.length();
            int addrLength = addr.length();
            if(length  >= 29){
                safeSheetName  = safeSheetName.substring(0,31 - addrLength);
            }
        }
        XSSFSheet newSheet = targetWorkbook.getXSSFWorkbook().createSheet(safeSheetName + addr);
        newSheet.setForceFormulaRecalculation(false);
        sheetName2Name.put(sheetInfo.getReal_sheetName(), safeSheetName + addr);
        for (int row = sheetInfo.getMaxRow() + 1; row < sheet.getLastRowNum(); row++) {
            if (sheet.getRow(row) != null) {
                sheet.removeRow(sheet.getRow(row));
            }
        }
        POIUtil.copySheet(targetWorkbook.getXSSFWorkbook(), sheet, newSheet, sheetInfo, null);
        try {
            sourceWorkbook.close();
        } catch (IOException e) {
            log.warn("导出Excel文件关闭输出流失败", e);
        }
    }

    /**
     * 截断为31个字符并替换sheet名中不允许的字符
     */
    public static String createSafeSheetName(String nameProposal, char replaceChar) {
        if (nameProposal == null) {
            return "null";
        }
        if (nameProposal.length() < 1) {
            return "empty";
        }
        nameProposal = nameProposal.replaceAll("\n", "");
        int length = Math.min(31, nameProposal.length());
        String shortenname = nameProposal.substring(0, length);
        StringBuilder result = new StringBuilder(shortenname);
        for (int i = 0; i < length; i++) {
            char ch = result.charAt(i);
            switch (ch) {
                case '\0':
                case '\u0003':
                case '*':
                case '/':
                case ':':
                case '?':
                case '[':
                case '\\':
                case ']':
                case '\uff1a':
                    result.setCharAt(i, replaceChar);
                    break;
                case '\'':
                    // 单引号只在首尾位置替换
                    if (i != 0 && i != length - 1) {
                        break;
                    }
                    result.setCharAt(i, replaceChar);
                    break;
                default:
                    break;
            }
        }
        return result.toString();
    }

    private String getRealSpreadJson(String spreadjson) {
        if (spreadjson.startsWith("#MERGE#")) {
            spreadjson = StringUtils.substring(spreadjson, "#MERGE#".length());
        }
        return spreadjson.substring(6);
    }


    private void closeBackCompleteOneSheet() {
        taskConsumer.accept(completeSheet.incrementAndGet() * 100 / allSheetCount);
    }

    public Map<String, String> zipFiles() {
        Map<String, String> result = new HashMap<>(1);
        String fileName = String.format(ResManager.loadKDString("批量导出报表文件%s.zip", "IntrReportMultiExportService_1", "fi-bcm-formplugin", new Object[0]), sdfss.format(new Date()));
        byte[] buffer = new byte[512];
        int readLength = 0;
        ByteArrayOutputStream zipBuffer = new ByteArrayOutputStream();
        InputStream inputStream = null;
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        if (!fileMap.isEmpty()) {
            try (ZipOutputStream zipOutputStream = new ZipOutputStream(zipBuffer, Charset.forName("GBK"))) {
                for (Map.Entry<String, String> entry : fileMap.entrySet()) {
                    ZipEntry zipEntry = new ZipEntry(entry.getValue());
                    zipOutputStream.putNextEntry(zipEntry);
                    inputStream = cache.getInputStream(entry.getKey());
                    while ((readLength = inputStream.read(buffer, 0, 512)) != -1) {
                        zipOutputStream.write(buffer, 0, readLength);
                    }
                    inputStream.close();
                    zipOutputStream.closeEntry();
                }
                zipOutputStream.finish();
                result.put(cache.saveAsUrl(fileName, zipBuffer.toByteArray(), 5000), fileName);
            } catch (IOException e) {
                log.warn(e);
            } finally {
                try {
                    zipBuffer.close();
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
                }
            }
        }
        return result;
    }

    public void setTaskConsumer(Consumer<Integer> taskConsumer) {
        this.taskConsumer = taskConsumer;
    }

    public boolean isPackDownload() {
        return isPackDownload;
    }

    public Long getModelId() {
        return modelId;
    }
}
