/*
 * Rebuilds a Word (.docx) disclosure chapter from its stored template, fills it with freshly
 * computed module data, and returns the URL of the saved copy. replaceData reads the template from
 * the temp file cache and turns each module linked to the chapter into a properties JSON keyed by
 * module id, and that one map is shared by every later pass. The passes then run in a fixed order:
 * embedded charts, IF-field variables, bookmark variables for the modules the IF-field pass did
 * not handle, and finally bookmarked tables. The result is uploaded as a new attachment, or stored
 * as a one-day temp file when asked. getChangeModuleNameUrl is a separate path that only rewrites
 * template tags to new names through poi-tl.
 */
package kd.fi.bcm.formplugin.disclosure.report;

import com.alibaba.fastjson.JSONObject;
import com.deepoove.poi.XWPFTemplate;
import com.deepoove.poi.config.Configure;
import com.deepoove.poi.config.ConfigureBuilder;
import com.deepoove.poi.policy.AbstractRenderPolicy;
import com.deepoove.poi.render.RenderContext;
import com.deepoove.poi.xwpf.NiceXWPFDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.disclosure.enums.ModuleEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureFileHelper;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureJsonHelper;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureOldModuleHelper;
import kd.fi.bcm.formplugin.disclosure.calculate.ModuleDataGeneralHelper;
import kd.fi.bcm.formplugin.disclosure.poi.AreaPoi;
import kd.fi.bcm.formplugin.disclosure.poi.BarPoi;
import kd.fi.bcm.formplugin.disclosure.poi.DoughnutPoi;
import kd.fi.bcm.formplugin.disclosure.poi.LineColumnarPoi;
import kd.fi.bcm.formplugin.disclosure.poi.LinePoi;
import kd.fi.bcm.formplugin.disclosure.poi.PiePoi;
import kd.fi.bcm.formplugin.disclosure.poi.PoiHelper;
import kd.fi.bcm.formplugin.disclosure.poi.ReportSectionPoi;
import kd.fi.bcm.formplugin.disclosure.poi.TablePoi;
import kd.fi.bcm.formplugin.disclosure.poi.VarPoi;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.poi.ooxml.POIXMLDocumentPart;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFChart;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBookmark;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.w3c.dom.Node;

/**
 * Holds only static methods; the logger is its only state, so calls share nothing but the document
 * and module map they pass to each other.
 */
public class ReportGenerateUpdateService {
    
    private static final Log log = LogFactory.getLog(ReportGenerateUpdateService.class);
    
    
    /**
     * Renames template tags rather than filling them with data: each key is rendered as the
     * literal text "{{value}}", so the template keeps a tag under its new name. realCount counts
     * only entries whose name really changes. For example, {"a":"a","b":"c"} gives realCount 1,
     * and the output has {{c}} where {{b}} was and {{a}} unchanged. When the map is null or empty,
     * or when every entry maps to itself, the source URL is returned and nothing is uploaded.
     */
    public static String getChangeModuleNameUrl(Map<String, String> moduleNames, Map<String, Object> filePathDataMap) throws IOException {
        // filePathDataMap must hold "url" here and also "appId", "formId" and "fileName" for the
        // upload; a missing key fails with a NullPointerException on toString.
        String sourceUrl = filePathDataMap.get("url").toString();
        if(moduleNames==null||moduleNames.size()==0) {
            return sourceUrl;
        }
        Map<String, Object> args = new HashMap<>(12);
        int realCount = 0;
        for (Map.Entry<String, String> entry : moduleNames.entrySet()) {
            if(!entry.getKey().equals(entry.getValue())) {
                realCount ++;
            }
            // Entries that map to themselves are still bound and rendered, so their tags are
            // written back unchanged instead of being left to whatever poi-tl does with an unbound
            // tag.
            args.put(entry.getKey(), "{{" + entry.getValue() + "}}");
        }
        if(realCount==0) {
            return sourceUrl;
        }
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        try(InputStream inputStream = cache.getInputStream(sourceUrl)) {
            try(ByteArrayOutputStream outputStream = new ByteArrayOutputStream()){
                ConfigureBuilder builder = Configure.builder();
                for (Map.Entry<String, Object> entry : args.entrySet()) {
                    // The custom policy sets the tag's run text at position 0 to the plain string,
                    // which puts the new "{{name}}" text where the tag was.
                    builder.bind(entry.getKey(), new AbstractRenderPolicy<String>() {
                        @Override
                        public void doRender(RenderContext<String> context) throws Exception {
                            Object data = context.getThing();
                            XWPFRun run = context.getRun();
                            run.setText(data.toString(), 0);
                        }
                    });
                }
                XWPFTemplate template = XWPFTemplate.compile(inputStream
                        , builder.build())
                        .render(args);
                
                // writeAndClose flushes the rendered document into the buffer and closes the
                // template; the bytes are then wrapped in a new stream because the upload needs an
                // InputStream.
                template.writeAndClose(outputStream);
                byte[] outputStreamByte = outputStream.toByteArray();
                InputStream finalInputStream = new ByteArrayInputStream(outputStreamByte);
                // A fresh global id serves as the attachment's primary key, so each rename
                // produces a new attachment instead of overwriting the source.
                String result = saveAsNew(finalInputStream, filePathDataMap.get("appId").toString(), filePathDataMap.get("formId").toString(), GlobalIdUtil.genGlobalLongId(), filePathDataMap.get("fileName").toString());
                return result;
            }
        }catch (IOException ex) {
            log.error("refreshFileForChangeModuleName error ", ex);
            throw ex;
        }
    }
    
    
    /**
     * Defaults saveTempFile to false, so the result goes to the attachment file service rather
     * than the temp cache.
     */
    public static String replaceData(Long dmModelId, Long reportId, Long chapterId, Map<String, Object> filePathDataMap) throws IOException {
        return replaceData(dmModelId, reportId, chapterId, filePathDataMap, false);
    }
    
    /**
     * Runs the whole fill pipeline on one in-memory document and writes it out once at the end.
     * Every pass edits the same NiceXWPFDocument, so the order of the numbered steps below decides
     * which pass gets to handle a module.
     */
    public static String replaceData(Long dmModelId, Long reportId, Long chapterId, Map<String, Object> filePathDataMap, boolean saveTempFile) throws IOException {
        log.info("replaceData begin chapterId=" + chapterId);
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String sourceUrl = filePathDataMap.get("url").toString();
        try(InputStream in = cache.getInputStream(sourceUrl)){
         try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()){
             NiceXWPFDocument newDoc = new NiceXWPFDocument(in);
             // An unknown chapter id stops the whole call with a business exception, before any
             // module is read.
             DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
             if(chapter==null) {
                 throw new KDBizException("chapterId not exists");
             }
             // Each entry row links one module (module.id) and may carry a bookmark key ("key")
             // that names where the module sits in the Word file.
             DynamicObjectCollection chapterModule = chapter.getDynamicObjectCollection("entryentity");
             List<Long> moduleIds = chapterModule.stream().map(m -> m.getLong("module.id")).collect(Collectors.toList());
             // The modules are loaded in one batch from the module repository by the ids collected
             // from the chapter entries.
             DynamicObject[] chapterEntities = BusinessDataServiceHelper.load(moduleIds.toArray(), EntityMetadataCache.getDataEntityType("fidm_modulerepository"));
             // Insertion order is kept so that later passes, such as the first-match search in
             // getTableKey, visit modules in a stable order.
             Map<String, JSONObject> moduleList = new LinkedHashMap<>(2);
             for (DynamicObject entity : chapterEntities) {
                 String moduleId = entity.getString("id");

                 // Only id, number, name and the raw properties string are handed to the
                 // converter, which returns the properties JSON that the later passes read
                 // ("type", "id", "bookmark").
                 Map<String, Object> moduleMap = new HashMap<>(2);
                 moduleMap.put("id", entity.getString("id"));
                 moduleMap.put("number", entity.getString("number"));
                 moduleMap.put("name", entity.getString("name"));
                 moduleMap.put("properties", entity.getString("properties"));

                 JSONObject moduleProperties = DisclosureOldModuleHelper.converToNewVersion(dmModelId, 0L, moduleMap);
                 if(moduleProperties!=null){
                     // When the converted properties have no bookmark, the chapter entry's key is
                     // copied in as bookmark.key, so getTableArrays can find the module's table by
                     // that key; a blank key leaves no bookmark, and the module id is then the
                     // only name that is searched for.
                     JSONObject bookmark = moduleProperties.getJSONObject("bookmark");
                     if(bookmark == null){
                         DynamicObject chapterModuleItem = chapterModule.stream().filter(m -> moduleId.equals(m.getString("module.id"))).findAny().orElse(null);
                         String bookmarkKey = chapterModuleItem == null ? "" :  chapterModuleItem.getString("key");
                         if(!StringUtil.isEmptyString(bookmarkKey)){
                             bookmark = new JSONObject();
                             bookmark.put("key", bookmarkKey);
                             moduleProperties.put("bookmark", bookmark);
                         }
                     }
                 }
                 // A null properties value is not stored, so every pass that calls getString on
                 // the values is given only non-null entries.
                 if(moduleProperties!=null){
                     moduleList.put(entity.getString("id"), moduleProperties);
                 }
             }
             // The size is logged before the early return, so an empty chapter shows up in the log
             // with its source URL.
             log.info("replaceData moduleList chapterId=" + chapterId + ",moduleList.size()=" + moduleList.size() + ",sourceUrl=" + sourceUrl);
             // Nothing convertible means nothing to fill, so the original URL is returned and no
             // file is written.
             if(moduleList.size()==0) {
                 return sourceUrl;
             }
             // 1.替换word中的图表
             updateChart(dmModelId, reportId, chapterId, moduleList, newDoc);
             // 2.替换word中的变量,对于已经配置的变量直接用生成的值进行替换
             List<String> successModuleIds = updateVarData(dmModelId, reportId, chapterId, newDoc.getXWPFDocument(), moduleList);
             // 3.针对变量数据没有配置或者替换不成功的进行处理
             Map<String, JSONObject> lastModuleList = new LinkedHashMap<>(2);
             // Every module not in that list, including non-VAR modules, is passed on, and
             // updateVarDataByBookmark itself keeps only the VAR ones.
             for (Map.Entry<String, JSONObject> entry : moduleList.entrySet()) {
                 if(!successModuleIds.contains(entry.getKey())) {
                     lastModuleList.put(entry.getKey(), entry.getValue());
                 }
             }
             // The chapter entries are passed as well because this pass looks bookmarks up by the
             // entry key and not by the module's own bookmark JSON.
             updateVarDataByBookmark(dmModelId, reportId, chapterId, newDoc.getXWPFDocument(), lastModuleList, chapterModule);
             // 4.替换表格中内容
             updateTableData(dmModelId, reportId, chapterId, newDoc, moduleList);

             // Writing serialises the underlying XML, which already holds the direct DOM edits
             // made by the field and bookmark passes.
             newDoc.write(outputStream);
             byte[] outputStreamByte = outputStream.toByteArray();
             InputStream finalInputStream = new ByteArrayInputStream(outputStreamByte);
             // With saveTempFile the copy goes to the temp cache and expires after a day;
             // otherwise it becomes a permanent attachment with a new global id.
             if(saveTempFile) {
                 return saveAsNew(finalInputStream, filePathDataMap.get("fileName").toString());
             }else {
                 String result = saveAsNew(finalInputStream, filePathDataMap.get("appId").toString(), filePathDataMap.get("formId").toString(), GlobalIdUtil.genGlobalLongId(), filePathDataMap.get("fileName").toString());
                 return result;
             }
         }
        }catch (Exception ex) {
            // Every failure is logged with the chapter id and then rethrown to the caller.
            log.error("replaceData error chapterId=" + chapterId, ex);
            throw ex;
        }
    }

    /**
     * Appends ".docx" to fileName. The URL-encoded name becomes the file item's name, while the
     * storage path from DisclosureFileHelper is built from the unencoded name. Returns the URL
     * given back by the upload.
     */
    public static String saveAsNew(InputStream in, String appId, String formId, Object pkId, String fileName) {
        FileService service = FileServiceFactory.getAttachmentFileService();
        FileItem fileItem = null;

        String suffix = ".docx";
        fileName += suffix;
        String utf8FileName = fileName;
        try {
            // UTF-8 is a charset that every Java platform must support, so the fallback that keeps
            // the raw name is not expected to be taken.
            utf8FileName = URLEncoder.encode(utf8FileName, "utf-8");
        } catch (UnsupportedEncodingException ex) {
            log.info(ex.getMessage());
        }
        fileItem = new FileItem(utf8FileName, DisclosureFileHelper.getAttachmentFileName(appId, formId, pkId, fileName), in);

        fileItem.setCreateNewFileWhenExists(false);
        String fileUrl = service.upload(fileItem);
        return fileUrl;
    }
    
    /**
     * Saves to the temp file cache for 86400, the number of seconds in a day, and closes the input
     * stream once it is saved. A full URL is requested only when a request context with a client
     * context path exists; otherwise the cache's relative form is returned.
     */
    private static String saveAsNew(InputStream in, String fileName) throws IOException {
        fileName += ".docx";
        String newUrl = "";
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        if(RequestContext.get() != null && RequestContext.get().getClientFullContextPath() != null){
            newUrl = cache.saveAsFullUrl(fileName, in, 24 * 60 * 60);
        } else {
            newUrl = cache.saveAsUrl(fileName, in, 24 * 60 * 60);
        }
        in.close();
        return newUrl;
    }
    
    
    /**
     * 更新表格数据
     * @param dmModelId
     * @param reportId
     * @param chapterId
     * @param newDoc
     * @param moduleList
     * @throws IOException
     */
    private static void updateTableData(Long dmModelId, Long reportId, Long chapterId, NiceXWPFDocument newDoc, Map<String, JSONObject> moduleList) throws IOException {
          // Tables are matched to TABLE and REPORT_SECTION modules through bookmarks in their
          // cells; when no table matches, no module data is fetched at all.
          List<Map<String, Object>> tableMaps = getTableArrays(newDoc.getXWPFDocument(), moduleList);
          if(tableMaps.size()==0){
              return;
          }
          // Data is fetched once per module, even when the same module is bookmarked in several
          // tables, and then drawn into each of those tables.
          List<String>  moduleIds = tableMaps.stream().map(m -> m.get("moduleId").toString()).distinct().collect(Collectors.toList());
            for (String moduleId : moduleIds){
                try {
                    JSONObject module = moduleList.get(moduleId);
                    if(module==null){
                        continue;
                    }
                    String moduleType = module.getString("type");
                    ModuleEnum moduleEnum = ModuleEnum.getModuleByType(moduleType);
                    if(module==null){
                        log.warn("chapterId=" +chapterId + ",moduleId="+ moduleId + " property is null");
                        continue;
                    }
                    // A null result means there is nothing to draw, and the tables keep their
                    // template content.
                    JSONObject dataResult = ModuleDataGeneralHelper.getData(dmModelId, reportId, chapterId, module);
                    if(dataResult==null){
                        continue;
                    }
                    List<Map<String, Object>> tableMap = tableMaps.stream().filter(m -> moduleId.equals(m.get("moduleId").toString())).collect(Collectors.toList());
                    if(tableMap.size()==0) {
                        continue;
                    }
                    // A missing code defaults to "0000" and so counts as success.
                    String code = DisclosureJsonHelper.getValue(dataResult, "dataResult", "code", "0000");
                    if(!"0000".equals(code)) {
                        String errorStr = DisclosureJsonHelper.getValue(dataResult, "dataResult", "message","");
                        List<String[]> errorData = new ArrayList<>(2);
                        errorData.add(new String[]{"error", errorStr});
                        // 模板
                        for (Map<String, Object> item : tableMap) {
                            XWPFTable table = (XWPFTable)item.get("table");
                            TablePoi.createChart(table, dataResult, null);
                        }
                        continue;
                    }
                    // 模板
                    for (Map<String, Object> item : tableMap) {
                        XWPFTable table = (XWPFTable)item.get("table");
                        // Success is drawn by type: TablePoi for TABLE and ReportSectionPoi for
                        // REPORT_SECTION; any other type leaves the table untouched.
                        if(moduleEnum== ModuleEnum.TABLE){
                            TablePoi.createChart(table, dataResult, null);
                            continue;
                        }
                        // 报表章节
                        if(moduleEnum==ModuleEnum.REPORT_SECTION ) {
                            ReportSectionPoi.createChart(table, dataResult, null);
                        }
                    }
                } catch (Exception ex) {
                    // Failures are caught per module, so one bad module is logged and the
                    // remaining tables are still filled.
                    log.error("replaceData updateTableData chapterId=" + chapterId + ",moduleId=" + moduleId + ",error", ex);
                }
            }
    }

   /**
    * 获取word 中表格和书签的对应关系
    * @param document 文档
    * @param moduleList 模板
    * @return
    */
    private static List<Map<String, Object>> getTableArrays(XWPFDocument document, Map<String, JSONObject> moduleList) {
         // Each result entry holds moduleId, the matched bookmark start under "bookmarkkStart" and
         // the table; a table appears at most once.
         List<Map<String, Object>> result = new ArrayList<>(2);
         try {
             Map<String, String> tableModuleList = new LinkedHashMap<>(2);
             for (Map.Entry<String, JSONObject> entry : moduleList.entrySet()) {
                 String moduleType = entry.getValue().getString("type");
                 String moduleId = entry.getValue().getString("id");
                 String bookMarkKey = DisclosureJsonHelper.getValue(entry.getValue(), "bookmark", "key", moduleId);
                 ModuleEnum moduleEnum = ModuleEnum.getModuleByType(moduleType);
                 if (moduleEnum != ModuleEnum.TABLE && moduleEnum != ModuleEnum.REPORT_SECTION) {
                     continue;
                 }
                 tableModuleList.put(moduleId, (StringUtil.isEmptyString(bookMarkKey) ? moduleId : bookMarkKey));
             }
             if(tableModuleList.size() == 0) {
                 return result;
             }
             List<XWPFTable> tableList = document.getTables();
             // Only tables returned by getTables are scanned; a table whose cells hold no matching
             // bookmark is skipped.
             for (XWPFTable xwpfTable : tableList) {
                 Map<String, Object> findKey = getTableKey(xwpfTable, tableModuleList);
                 if(findKey!=null) {
                    String moduleId = findKey.get("moduleId").toString();
                    Map<String, Object> item = new HashMap<>(2);
                    item.put("moduleId", moduleId);
                    item.put("bookmarkkStart", findKey.get("bookmarkkStart"));
                    item.put("table",xwpfTable);
                    result.add(item);
                 }
             }
             return result;
         }catch (Exception ex) {
             log.error("replaceData getTableArrays error", ex);
             throw ex;
         }
    }
    
    /**
     * Scans rows, then cells, then paragraphs in document order, and tries each module in map
     * order on every paragraph; the first paragraph with a bookmark named after either the module
     * id or its key decides the table's module. Returns null when nothing matches.
     */
    private static Map<String, Object> getTableKey(XWPFTable xwpfTable,  Map<String, String> tableModuleList) {
        List<XWPFTableRow> rows =  xwpfTable.getRows();
        for(XWPFTableRow xwpfTableRow : rows){
            List<XWPFTableCell> tableCells = xwpfTableRow.getTableCells();
            for (XWPFTableCell xwpfTableCell : tableCells){
                List<XWPFParagraph> paragraphs = xwpfTableCell.getParagraphs();
                for(XWPFParagraph x: paragraphs){
                    CTP ctp = x.getCTP();
                    for (Map.Entry<String, String> item : tableModuleList.entrySet()) {
                        CTBookmark bookmark =  PoiHelper.findBookMark(ctp,new String[]{item.getKey(), item.getValue()});
                        if(bookmark!=null) {
                            Map<String, Object> result = new LinkedHashMap<String, Object>(2);
                            result.put("moduleId", item.getKey());
                            result.put("bookmarkkStart", bookmark);
                            return result;
                        }

                    }
                }
            }
        }
        return null;
    }

    /**
     * Fills VAR modules placed in the document as Word IF fields whose instruction text contains
     * the module id. Both the field code and its displayed result are rewritten, so the value
     * shows now and stays the same if Word recalculates the field.
     */
    private static List<String> updateVarData(Long dmModelId, Long reportId, Long chapterId, XWPFDocument document, Map<String, JSONObject> moduleList) {
        List<String> successModuleIds = new ArrayList<>(2);
         // 获取变量模板
         Map<String, JSONObject> varModuleList = new LinkedHashMap<>(2);
         for (Map.Entry<String, JSONObject> entry : moduleList.entrySet()) {
             String moduleType = entry.getValue().getString("type");
             ModuleEnum moduleEnum = ModuleEnum.getModuleByType(moduleType);
             if (moduleEnum == ModuleEnum.VAR) {
                 varModuleList.put(entry.getKey(), entry.getValue());
             }
         }
         if(varModuleList.size() == 0){
             return successModuleIds;
         }
         // 获取公式的位置
        List<Map<String, Node>>  formulaResults = getFormulaList(document, new ArrayList<>(varModuleList.keySet()));
         if(formulaResults.size() == 0){
             return successModuleIds;
         }
         // 获取公式数据
         List<Map<String, Object> > replaceResult = new ArrayList<>(2);
         for (Map.Entry<String, JSONObject> varEntity : varModuleList.entrySet()) {
             String moduleId = varEntity.getKey() ;
             List<Node> cTexts = new ArrayList<>(2);
             // A module id may sit in several fields, so every run found for it is collected and
             // filled with the same value.
             formulaResults.stream().filter(m -> m.containsKey(moduleId)).forEach(m -> cTexts.add(m.get(moduleId)));
             if(cTexts.size() == 0) {
                 continue;
             }
             // A null result leaves the module out of replaceResult, so it is not counted as done
             // and falls through to the bookmark pass.
             JSONObject dataResult = ModuleDataGeneralHelper.getData(dmModelId, reportId, chapterId, varEntity.getValue());
             if(dataResult==null) {
                 continue;
             }
             String errorStr = "";
             String  code = DisclosureJsonHelper.getValue(dataResult, "dataResult", "code", "0000");
             if(!"0000".equals(code)){
                 errorStr =  DisclosureJsonHelper.getValue(dataResult, "dataResult", "message","");
             }else {
                 // On success the display text comes from VarPoi.getVar; on failure the error
                 // message itself is shown in the document.
                 errorStr = VarPoi.getVar(dataResult);
             }
             Map<String, Object> r = new HashMap<>(2);
             r.put("moduleId", moduleId);
             r.put("cTexts", cTexts);
             r.put("result", errorStr);
             replaceResult.add(r);
         }
         for(Map<String, Object> r : replaceResult){
             List<Node> cTexts = (List<Node>)r.get("cTexts");
             String result = r.get("result").toString();
             // Double quotes would end the field's string literal, so they become single quotes in
             // the field code, while the displayed result keeps the raw text.
             String formularResult = result.replace("\"", "'");
             String moduleId =r.get("moduleId").toString();
             for (Node runNode : cTexts){
                 // Both branches carry the same text, so the field shows the value whichever way
                 // the test on the id goes. For id "123" and value 5"x this gives =IF(123>0 ,
                 // "5'x" ,"5'x" ).
                 String formularStr = "=IF(" + moduleId + ">0 , \"" + formularResult  + "\" ,\"" + formularResult  + "\" )";
                 // runNode is the w:r that holds w:instrText, and its text node is rewritten in
                 // place.
                 Node formularNode = findFirstNodeByNodeName(runNode, "w:instrText");
                 if(formularNode==null){
                     continue;
                 }
                 Node formularTxt = findFirstNodeByNodeName(formularNode, "#text");
                 if(formularTxt==null){
                     continue;
                 }
                 formularTxt.setNodeValue(formularStr);
                 // 向后查找
                 formularTxt.setNodeValue(formularStr);
                 replaceFormulaNode(runNode, result);
             }
         }
        // Ids are de-duplicated; any module that reached replaceResult is reported as done, even
        // if none of its runs could be rewritten.
        return replaceResult.stream().map(m -> m.get("moduleId").toString()).distinct().collect(Collectors.toList());
    }


    /**
     * 将公式域 separate 之后的结果 run 文本替换为 result，并删除其后直到 end 之前的节点
     * @param formulaRun
     * @param result
     */
    private static void replaceFormulaNode(Node formulaRun, String result){
         Node parent =  formulaRun.getParentNode();
         if(parent==null){
             return;
         }
         int nodeIndex = 0;
         // -100 keeps the +1 and +2 checks from matching any real index before the formula run is
         // found.
         int formulaRunIndex = -100;
         Node nextNode;
         for(int i=0;i < parent.getChildNodes().getLength();) {
             nextNode = parent.getChildNodes().item(nodeIndex);
              if(nextNode == null){
                  i  = ++nodeIndex;
                  continue;
              }
             if( nextNode == formulaRun){
                 formulaRunIndex = nodeIndex;
                 i  = ++nodeIndex;
                 continue;
             }
             // If the node right after the formula run is not a separate field char, the walk
             // stops without changing anything.
             if(nodeIndex == formulaRunIndex + 1 ){
                 if(isFldCharNode(nextNode, "separate")){
                     i  = ++nodeIndex;
                     continue;
                 }
                 // 结束
                 formulaRunIndex = -100;
                 break;
             }
             if(nodeIndex == formulaRunIndex + 2 ){
                 // If the node two places after the formula run is not a run with w:t text, it is
                 // left as it is and the walk goes on.
                 if(nextNode.getNodeName().equals("w:r")){
                     Node wt = findFirstNodeByNodeName(nextNode,"w:t");
                     if(wt!=null){
                         Node text = findFirstNodeByNodeName(wt,"#text");
                         if(text!=null){
                             text.setNodeValue(result);
                             text.setNodeValue(result);
                             i  = ++nodeIndex;
                             continue;
                         }
                     }
                 }
                 i  = ++nodeIndex;
                 continue;
             }
             if(formulaRunIndex > 0){
                 // 判断是否是结束
                 if(isFldCharNode(nextNode, "end")) {
                     return;
                 }else {
                     // i is not advanced because the next sibling has just moved into this index;
                     // the loop condition reads the shrinking child count on every pass.
                     parent.removeChild(nextNode);
                     i  = nodeIndex;
                     continue;
                 }
             }
             i  = ++nodeIndex;
         }
    }

    /**
     * Returns true only when the node's first direct w:fldChar child carries w:fldCharType equal
     * to the given type, such as "separate" or "end".
     */
    private static boolean isFldCharNode(Node node, String fldCharType){
        Node fldCharNode =  findFirstNodeByNodeName(node, "w:fldChar");
        if(fldCharNode!=null){
            Node attribute = findNodeByAttributeName(fldCharNode,"w:fldCharType",fldCharType);
            return attribute !=null;
        }
        return false;
    }

    /**
     * Looks at direct children only, not deeper descendants, and matches the qualified DOM name,
     * such as "w:t", or "#text" for text nodes; returns null when none matches.
     */
    private static Node findFirstNodeByNodeName(Node node, String nodeName){
        int childCount = node.getChildNodes().getLength();
        for(int i=0;i<childCount;i++){
            Node child = node.getChildNodes().item(i);
            if(child==null) {
                continue;
            }
            if(nodeName.equals(child.getNodeName())){
                return child;
            }
        }
        return null;
    }
    

    /**
     * Matches the attribute's qualified name, prefix included, and its exact value, and returns
     * the attribute node or null.
     */
    private static Node findNodeByAttributeName(Node node, String attributeName, String attributeValue){
        int childCount = node.getAttributes().getLength();
        for(int i=0;i<childCount;i++){
            Node attributeNode = node.getAttributes().item(i);
            if(attributeNode == null){
                continue;
            }
            if(attributeName.equals(attributeNode.getNodeName()) && attributeValue.equals(attributeNode.getNodeValue())){
                return attributeNode;
            }
        }
        return null;
    }
    
    
    /**
     * Searches body paragraphs first and then the paragraphs in the cells of body tables. Each
     * entry is a single-entry map from module id to run node, and the same module may appear many
     * times.
     */
    private static List<Map<String, Node>> getFormulaList(XWPFDocument document,List<String>  varModuleIdList){
         List<Map<String, Node>> result = new ArrayList<>(2);
         List<XWPFParagraph>  paragraphList = document.getParagraphs();
         for(XWPFParagraph x : paragraphList) {
             List<Map<String, Node>>  r = getFormularCTText(x, varModuleIdList);
             if(r.size()>0){
                 result.addAll(r);
             }
         }
        // 处理表格
        List<XWPFTable> tableList = document.getTables();
        for (XWPFTable xwpfTable : tableList) {
            List<XWPFTableRow> rows =  xwpfTable.getRows();
            for(XWPFTableRow xwpfTableRow : rows){
                List<XWPFTableCell> tableCells = xwpfTableRow.getTableCells();
                for (XWPFTableCell xwpfTableCell : tableCells){
                    List<XWPFParagraph> cellParagraphs = xwpfTableCell.getParagraphs();
                    for(XWPFParagraph x: cellParagraphs){
                        List<Map<String, Node>>  r = getFormularCTText(x, varModuleIdList);
                        if(r.size()>0){
                            result.addAll(r);
                        }
                    }
                }
            }
        }
        return result;
    }

   /**
    * Keeps only w:r runs whose first w:instrText text starts with "=IF" and contains one of the
    * VAR module ids; one containing id is chosen per run, and runs with no id are skipped.
    */
   private static List<Map<String, Node>> getFormularCTText(XWPFParagraph xwpfParagraph, List<String>  varModuleIdList){
        List<Map<String, Node>> result = new ArrayList<>(2);
        List<XWPFRun> runs = xwpfParagraph.getRuns();
        for (XWPFRun run : runs){
            Node runNode = run.getCTR().getDomNode();
            if(runNode==null){
                continue;
            }
            if(!runNode.getNodeName().equals("w:r")){
                continue;
            }
            Node formularNode = findFirstNodeByNodeName(runNode, "w:instrText");
            if(formularNode == null){
                continue;
            }
            Node formularTxt = findFirstNodeByNodeName(formularNode, "#text");
            if(formularTxt == null){
                continue;
            }
            if(formularTxt.getNodeValue()== null){
                continue;
            }
            String formularStr = formularTxt.getNodeValue();
            if(formularTxt.getNodeValue().startsWith("=IF")){
               String moduleId =  varModuleIdList.stream().filter(x -> formularStr.contains(x)).findAny().orElse(null);
                if(!StringUtil.isEmptyString(moduleId)){
                   Map<String, Node> ct = new HashMap<>(2);
                   ct.put(moduleId, runNode);
                   result.add(ct);
                }
            }
        }
        return result;
   }
    /**
     * 通过word 书签 key 更新文档数据
     * @param dmModelId
     * @param reportId
     * @param chapterId
     * @param document
     * @param moduleList
     */
    private static void updateVarDataByBookmark(Long dmModelId, Long reportId, Long chapterId, XWPFDocument document, Map<String, JSONObject> moduleList, DynamicObjectCollection chapterModules) {

        Map<String, JSONObject> varModuleList = new LinkedHashMap<>(2);
        // The map is keyed by the entry's key, and the type is read from the entry's module.type;
        // an entry whose module is not in moduleList, for example one already filled through an IF
        // field, is skipped. Two entries with the same key leave only the later module.
        for (DynamicObject chapterModule: chapterModules){
            String moduleId = chapterModule.getString("module.id");
            String moduleType = chapterModule.getString("module.type");
            String key = chapterModule.getString("key");
            JSONObject module = moduleList.get(moduleId);
            if(module!=null){
                ModuleEnum moduleEnum = ModuleEnum.getModuleByType(moduleType);
                if (moduleEnum == ModuleEnum.VAR) {
                    varModuleList.put(key, module);
                }
            }
        }
        if(varModuleList.size() == 0){
            return;
        }

        List<XWPFParagraph> paragraphList = new ArrayList<>(2);
        List<String> bookmarks = new ArrayList<>(2);
        // A paragraph is added once for each matching bookmark it holds, so paragraphList and
        // bookmarks stay the same length.
        for(XWPFParagraph xwpfParagraph : document.getParagraphs() ){
            CTP ctp = xwpfParagraph.getCTP();
            for (CTBookmark bookmark : ctp.getBookmarkStartArray()) {
                if(varModuleList.containsKey(bookmark.getName())) {
                    bookmarks.add(bookmark.getName());
                    paragraphList.add(xwpfParagraph);
                }
            }
        }
        List<XWPFTable> tableList = document.getTables();
        for (XWPFTable xwpfTable : tableList) {
            List<XWPFTableRow> rows =  xwpfTable.getRows();
            for(XWPFTableRow xwpfTableRow : rows){
                List<XWPFTableCell> tableCells = xwpfTableRow.getTableCells();
                for (XWPFTableCell xwpfTableCell : tableCells){
                    List<XWPFParagraph> cellParagraphs = xwpfTableCell.getParagraphs();
                    for(XWPFParagraph x: cellParagraphs){
                        CTP ctp = x.getCTP();
                        for(int dwi = 0;dwi< ctp.sizeOfBookmarkStartArray();dwi++){
                            CTBookmark bookmark =  ctp.getBookmarkStartArray(dwi);
                            if(varModuleList.containsKey(bookmark.getName())) {
                                bookmarks.add(bookmark.getName());
                                paragraphList.add(x);
                            }
                        }
                    }
                }
            }
        }
        // With no matching bookmark anywhere in the document, no data is fetched.
        if(bookmarks.size() ==0){
            return;
        }
        Map<String, String> bookTagMap = new LinkedHashMap<>(2);
        for (Map.Entry<String, JSONObject> varEntity : varModuleList.entrySet()) {
            // Data is fetched for every key in varModuleList, including keys whose bookmark was
            // not found; the values for those keys are simply never used.
            JSONObject dataResult = ModuleDataGeneralHelper.getData(dmModelId, reportId, chapterId, varEntity.getValue());
            if(dataResult==null) {
                continue;
            }
            String errorStr = "";
            String  code = DisclosureJsonHelper.getValue(dataResult, "dataResult", "code", "0000");
            if(!"0000".equals(code)){
                errorStr =  DisclosureJsonHelper.getValue(dataResult, "dataResult", "message","");
            }else {
                errorStr = VarPoi.getVar(dataResult);
            }
            bookTagMap.put(varEntity.getKey(), errorStr);
        }
        replaceBookTag(paragraphList, bookTagMap);
    }

    /**
     * For each bookmarkStart with a value, a run is created (createRun appends it to the
     * paragraph) and the siblings after the start are deleted up to the bookmarkEnd. DOM
     * insertBefore moves the already attached run to just before that end. If the paragraph has no
     * bookmarkEnd after the start, every following sibling is deleted, the new run included, and
     * the run is then inserted before the bookmarkStart.
     */
    private static void replaceBookTag(List<XWPFParagraph> paragraphList, Map<String, String> bookTagMap){
        for (XWPFParagraph xwpfParagraph : paragraphList) {
            CTP ctp = xwpfParagraph.getCTP();
            for (int i = 0; i < ctp.sizeOfBookmarkStartArray(); i++) {
                CTBookmark bookmark = ctp.getBookmarkStartArray(i);
                // 变量
                if (bookTagMap.containsKey(bookmark.getName())) {
                    XWPFRun run = xwpfParagraph.createRun();
                    run.setText(bookTagMap.get(bookmark.getName()));
                    Node firstNode = bookmark.getDomNode();
                    Node nextNode = firstNode.getNextSibling();
                    while (nextNode != null) {
                        String nodeName = nextNode.getNodeName();
                        if (nodeName.equals("w:bookmarkEnd")) {
                            break;
                        }
                        Node delNode = nextNode;
                        // The next sibling is read before removal, because a removed node no
                        // longer links to its old siblings.
                        nextNode = nextNode.getNextSibling();
                        ctp.getDomNode().removeChild(delNode);
                    }
                    if(nextNode == null){
                        ctp.getDomNode().insertBefore(run.getCTR().getDomNode(), firstNode);
                    }else {
                        ctp.getDomNode().insertBefore(run.getCTR().getDomNode(), nextNode);
                    }
                }
            }
        }
   }

   /**
    * 更新图表数据
    * @param dmModelId
    * @param reportId
    * @param chapterId
    * @param moduleList
    * @param newDoc
    */
    private static void updateChart(Long dmModelId, Long reportId, Long chapterId, Map<String, JSONObject> moduleList, NiceXWPFDocument newDoc) {
        // Each embedded chart is handled on its own, and a chart that fails only logs and draws an
        // error chart for itself.
        if(moduleList.size() ==0){
            return;
        }
        List<XWPFChart> charts = newDoc.getCharts();
        for (XWPFChart chart : charts) {
            updateWordChartData(dmModelId, reportId, chapterId, moduleList, chart);
        }
    }
    
    /**
     * Reads the owning module id from the chart's embedded workbook, skips VAR, TABLE and
     * REPORT_SECTION modules, fetches the data, clears the chart and redraws it with the renderer
     * that matches the module type. The stacked, clustered column and bar types share BarPoi, and
     * the two line-plus-column types share LineColumnarPoi.
     */
    private static void updateWordChartData(Long dmModelId, Long reportId, Long chapterId, Map<String, JSONObject> moduleList, XWPFChart chart) {
        String moduleId ="";
        String msg ="";
        JSONObject dataResult  = null;
        try {
            if(chart.getRelations().size() ==0){
                log.warn("replaceData updateWordChartData chapterId=" + chapterId + ",chart.getRelations().size()=0" );
                return;
            }
            moduleId = getModuleIdFromChart(chart, "chapterId="+chapterId);
            if(StringUtil.isEmptyString(moduleId)){
                return;
            }
            if(!moduleList.containsKey(moduleId)){
                log.warn("replaceData updateWordChartData  chapterId=" + chapterId + "," + "moduleId=" + moduleId + " not moduleList.containsKey(moduleId)" );
                return;
            }
            JSONObject module = moduleList.get(moduleId);
            String moduleType = module.getString("type");
            ModuleEnum moduleEnum = ModuleEnum.getModuleByType(moduleType);
            // These types are filled by the variable and table passes, so their ids found in a
            // chart are left alone.
            if (moduleEnum==ModuleEnum.VAR || moduleEnum == ModuleEnum.REPORT_SECTION || moduleEnum == ModuleEnum.TABLE) {
                return;
            }
            dataResult = ModuleDataGeneralHelper.getData(dmModelId, reportId, chapterId, module);
            if(dataResult==null) {
                return;
            }
            String  code = DisclosureJsonHelper.getValue(dataResult, "dataResult", "code", "0000");
            // An error code redraws the chart as a one-point error pie titled with the message,
            // instead of leaving stale template data.
            if(!"0000".equals(code)){
                msg =  DisclosureJsonHelper.getValue(dataResult, "dataResult", "message","");
                createChartError(chart, dataResult, msg);
                return;
            }
            chart.clear();
            switch (moduleEnum){
                case PIE: PiePoi.createChart(chart, dataResult);break;
                case STACKED_COLUMNAR:
                case STACKED_BAR:
                case CLUSTERED_COLUMNAR:
                case CLUSTERED_BAR:BarPoi.createChart(chart, dataResult);break;
                case LINE:LinePoi.createChart(chart, dataResult);break;
                case DOUGHNUT:DoughnutPoi.createChart(chart, dataResult);break;
                case AREA:AreaPoi.createChart(chart, dataResult);break;
                case LINE_STACKED_COLUMNAR:
                case LINE_CLUSTERED_COLUMNAR:LineColumnarPoi.createChart(chart, dataResult);break;
                default:
                    break;
            }
        } catch (Exception ex) {
            log.error("replaceData updateWordChartData  chapterId=" + chapterId + ",error", ex);
            // The error chart is drawn only if data had already been fetched, because
            // createChartError writes into that result; earlier failures are only logged.
            if(dataResult != null){
                msg = ResManager.loadKDString("数据重置异常，详情请查看日志", "ModuleDataGeneralHelper_10", "fi-bcm-formplugin");
                createChartError(chart, dataResult, msg);
            }
        }
    }

    /**
     * Takes the module id from cell A1 of the first sheet in the workbook behind the chart's first
     * relation. Returns "" when there is no relation, no first row, an empty A1, or any exception,
     * such as a part that is not an xlsx workbook or a non-text cell.
     */
    private static String getModuleIdFromChart(XWPFChart chart, String logTitle) {
        String moduleId ="";
        try {
            if(chart.getRelations().size() ==0){
                log.warn("replaceData getModuleIdFromChart  logTitle=" + logTitle + ",chart.getRelations().size()=0" );
                return moduleId;
            }
            POIXMLDocumentPart xlsPart = chart.getRelations().get(0);
            InputStream xlsInput = xlsPart.getPackagePart().getInputStream();
            XSSFWorkbook workbook = new XSSFWorkbook(xlsInput);
            XSSFSheet sheet = workbook.getSheetAt(0);
            XSSFRow row = sheet.getRow(0);
            if (row == null){
                log.warn("replaceData getModuleIdFromChart logTitle=" + logTitle + ",row=null" );
                return moduleId;
            }
            XSSFCell cell = row.getCell(0);
            if (cell == null || StringUtil.isEmptyString(cell.getStringCellValue())){
                log.warn("replaceData getModuleIdFromChart logTitle=" + logTitle + ",row=null" );
                return moduleId;
            }
             moduleId = cell.getStringCellValue();
            workbook.close();
        }catch (Exception ex) {
            log.error("replaceData getModuleIdFromChart  logTitle=" + logTitle + ",error", ex);
        }
        return moduleId;
    }

    
    /**
     * Overwrites dataResult's "dataResult" with a success wrapper around a single point (x
     * "Error", y 0) and stores a visible title with the message at size 10 under the key "tilte".
     * The chart is then cleared and redrawn as a pie, so the message appears whatever the module's
     * chart type was. The caller's JSON object is changed in place.
     */
    private static void createChartError(XWPFChart chart, JSONObject dataResult, String errorStr){
        JSONObject title = new JSONObject();
        title.put("name", errorStr);
        title.put("visible", true);
        title.put("fontSize", 10);

        List<String> xList = new ArrayList<>(2);
        xList.add("Error");
        List<BigDecimal> yList = new ArrayList<>(2);
        yList.add(new BigDecimal(0));
        Map<String, Object> dataMap = new HashMap<>(2);
        dataMap.put("x", xList);
        dataMap.put("y", yList);
        dataResult.put("dataResult", ModuleDataGeneralHelper.dataResultSuccess(dataMap));
        dataResult.put("tilte", title);
        // 模板
        chart.clear();
        PiePoi.createChart(chart, dataResult);
    }
}
