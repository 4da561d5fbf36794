/*
 * Runs as a scheduled task that exports cube data to a file. It reads the SQL template, field
 * lists, currency maps and entity list from the job parameters, then queries the cube once per
 * entity and appends each result row as one separated line. A rows's process becomes EIRpt or
 * ERAdj when it is in the entity's own currency. When all entities are done, or the hour runs out,
 * the text is uploaded as a UTF-8 .csv attachment. The url, the timeout flag, success and a row
 * count go back through feedbackCustomdata, and progress is reported after each entity.
 */
package kd.fi.bcm.formplugin.intergration;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.FileNameUtils;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSetReader;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;

import org.apache.commons.lang3.StringUtils;

/**
 * 接收参数导出文件：the push scheme's data (as EADataPushDBTask writes into its table) written as a separated text file, one
 * line a cube row, and put in the attachment store; hands back its path (url), whether the export stopped at the job's
 * timeout (allExportedFlag), success and message.
 */
public class EADataPushDownloadFile extends AbstractTask {

    /** The job form's timeout (EADataPushBillPlugin.dispatch: 3600 s); rows past it are left out. */
    private static final long TIMEOUT_MILLIS = 3600 * 1000L;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        String sqlStr = map.get("sql").toString();
        List<String> tableFieIdList = (List<String>) map.get("tableFieIdList");
        List<String> selectFieldList = (List<String>) map.get("selectFieldList");
        Long modelId = Long.valueOf(map.get("modelId").toString());
        // The currency maps and entity list arrive as JSON strings and are parsed back into
        // collections here.
        Map<String, List<String>> DCCurrencyMap = SerializationUtils.fromJsonString(map.get("DCCurrencyMap").toString(), Map.class);
        Map<String, String> nodeCurrMap = SerializationUtils.fromJsonString(map.get("nodeCurrMap").toString(), Map.class);
        List<String> orgEntityList = SerializationUtils.fromJsonString(map.get("orgEntityList").toString(), List.class);
        String separator = map.get("separator").toString();
        // Both "1" and "true" (in any case) turn on the title line; any other value, including a
        // missing one read as "null", leaves it out.
        String containTitle = String.valueOf(map.get("containTitle"));
        // The position in selectFieldList of the entity value, used below to look up each row's
        // own currency.
        int entityIndex = Integer.parseInt(map.get("entityIndex").toString());
        // An empty or missing filename falls back to the table name, so the file is called
        // "<table>.csv".
        String filename = StringUtils.isEmpty((String) map.get("filename")) ? map.get("table").toString() : (String) map.get("filename");

        EADataPushDBTask dbTask = new EADataPushDBTask();
        // The position in each output line of the process column, where EIRpt or ERAdj is written.
        int processIndex = dbTask.getSelectFieldIndex(selectFieldList, "process");
        StringBuilder text = new StringBuilder();
        if ("1".equals(containTitle) || "true".equalsIgnoreCase(containTitle)) {
            // The title line lists the table field names, not the select fields, with the same
            // separator and CRLF ending as the data lines.
            text.append(String.join(separator, tableFieIdList)).append("\r\n");
        }
        // One start time serves the whole job, so the hour limit covers all entities together, not
        // each one.
        long startTime = System.currentTimeMillis();
        boolean timedOut = false;
        int total = 0;
        Gson gson = new Gson();
        for (int done = 0; done < orgEntityList.size() && !timedOut; done++) {
            String entity = orgEntityList.get(done);
            // A fresh SQLBuilder is parsed for every entity, so the filter and currency changes
            // made for one entity do not carry over to the next.
            SQLBuilder sql = gson.fromJson(sqlStr, SQLBuilder.class);
            // Any Entity filter in the template is replaced by one naming only the current entity;
            // with entities [A, B] this runs two queries, one per entity.
            sql.getFilters().removeIf(pair -> "Entity".equalsIgnoreCase(pair.p1));
            sql.getFilters().add(new Pair<>("Entity", new String[]{entity}));
            // The keys isContainsEIRpt and isContainsERAdj in this map decide the process
            // relabeling below.
            Map<String, String> dataMap = dbTask.dealWithDataByProcess(sql, modelId);
            dbTask.transformSqlByECOrDC(sql, DCCurrencyMap, nodeCurrMap, entity);
            MDResultSetReader resultSet = OlapServiceHelper.queryDataReader(sql);
            try {
                while (resultSet.next()) {
                    // The limit is checked before each row. Lines already written are kept, and
                    // timedOut also ends the entity loop after this entity's progress is reported.
                    if (System.currentTimeMillis() - startTime > TIMEOUT_MILLIS) {
                        timedOut = true;
                        break;
                    }
                    Row row = resultSet.getRow();
                    List<String> values = new ArrayList<>(selectFieldList.size());
                    // Values follow selectFieldList order, which matches the title line only when
                    // the two lists line up.
                    selectFieldList.forEach(field -> values.add(row.getString(field)));
                    // IRpt / RAdj rows in the entity's own currency go out as EIRpt / ERAdj when those were asked for
                    String ownCurrency = nodeCurrMap.get(values.get(entityIndex));
                    String process = row.getString("Process");
                    // Example: with isContainsEIRpt present, a row with process IRpt and currency
                    // CNY, for an entity whose own currency is CNY, is written with EIRpt in the
                    // process column.
                    if (dataMap.containsKey("isContainsEIRpt") && "IRpt".equals(process) && row.getString("Currency").equalsIgnoreCase(ownCurrency)) {
                        values.set(processIndex, "EIRpt");
                    } else if (dataMap.containsKey("isContainsERAdj") && "RAdj".equals(process)
                            && row.getString("Currency").equalsIgnoreCase(ownCurrency)) {
                        values.set(processIndex, "ERAdj");
                    }
                    text.append(String.join(separator, values)).append("\r\n");
                    total++;
                }
            } finally {
                // The reader is closed in finally, so the timeout break and any failure while
                // reading still release it.
                resultSet.close();
            }
            // Integer percentage after each entity; with three entities it reports 33, 66, then
            // 100. An empty entity list skips the loop, so there is no division by zero.
            feedbackProgress(100 * (done + 1) / orgEntityList.size(), "", null);
        }
        String fileName = filename + ".csv";
        // The attachment path is built from the tenant, account, the bcm app, the
        // bcm_ea_datapushbill form and the model id.
        String path = FileNameUtils.getAttachmentFileName(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(),
                "bcm", "bcm_ea_datapushbill", modelId, fileName);
        FileItem fileItem = new FileItem(fileName, path, new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.UTF_8)));
        fileItem.setCreateNewFileWhenExists(true);
        String url = FileServiceFactory.getAttachmentFileService().upload(fileItem);
        Map<String, Object> result = new HashMap<>(8);
        result.put("url", url);
        // "true" here means the timeout cut the export short, not that everything was exported.
        result.put("allExportedFlag", String.valueOf(timedOut));
        result.put("success", "true");
        // The message ends with the number of data lines written; the title line is not counted.
        result.put("message", ResManager.loadKDString("数据导出成功,总数据:", "EADataPushDBTask_1", "fi-bcm-formplugin") + total);
        feedbackCustomdata(result);
    }
}
