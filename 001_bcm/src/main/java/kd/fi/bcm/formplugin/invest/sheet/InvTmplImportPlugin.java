/*
 * Drives the dialog that imports investment elimination templates from an uploaded json file. The
 * attachment panel's upload callbacks store the file's URL and type in the page cache. Clicking OK
 * reads them back and checks the type. It then loads the file from the temp-file cache, reads it
 * as UTF-8 text and passes that text to InvTmplImportExportHelper.importTmpls. The outcome is
 * summed up in a message box and written to the operation log, and the dialog closes. When the
 * form opens it checks the model, scenario and catalog parameters, and if any converts to zero the
 * OK button is disabled.
 */
package kd.fi.bcm.formplugin.invest.sheet;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.invest.helper.InvTmplImportExportHelper;
import kd.fi.bcm.business.invest.model.InvImportResult;
import kd.fi.bcm.business.invest.model.InvTmplImportInfo;
import kd.fi.bcm.business.papertemplate.PaperTemplateService;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.apache.commons.io.IOUtils;

/**
 * 权益抵销模板导入插件
 *
 */
public class InvTmplImportPlugin extends AbstractBaseFormPlugin implements UploadListener {
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, InvTmplImportPlugin.class);
    private static final String BTNOK = "btnok";
    private static final String ATTACHMENTPANELAP = "attachmentpanelap";
    /**
     * Page-cache keys written by afterUpload, cleared by afterRemove and read by click and
     * checkFileType.
     */
    private static final String CACHEKEY_FILE_TYPE = "file_type";
    private static final String CACHEKEY_FILE_URL = "file_url";
    /**
     * The only upload type checkFileType accepts; a missing type is not rejected.
     */
    private static final String JSON_FILETYPE = "json";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTNOK);
        AttachmentPanel attach = this.getControl(ATTACHMENTPANELAP);
        attach.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = LongUtil.toLong(getFormCustomParam("KEY_MODEL_ID"));
        Long catalog = LongUtil.toLong(getFormCustomParam("templatecatalog"));
        Long sceneid = LongUtil.toLong(getFormCustomParam("KEY_SCENARIO_ID"));
        // With any parameter at zero the import has no context, so OK is disabled and the model id
        // is not cached.
        if (modelId == 0 || catalog == 0 || sceneid == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("导入参数有问题，请检查体系、情景和模板分类。", "InvTmplImportPlugin_2", "fi-bcm-formplugin", new Object[0]));
            this.getView().setEnable(false, new String[]{BTNOK});
            return;
        }
        this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button control = (Button) evt.getSource();
        String key = control.getKey();
        if (BTNOK.equals(key)) {
            TempFileCacheDownloadable fileCache = ((TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache());
            try {
                String fileUrl = this.getPageCache().get(CACHEKEY_FILE_URL);
                // Null when nothing was uploaded or the upload was removed through afterRemove.
                if (fileUrl == null) {
                    throw new KDBizException(ResManager.loadKDString("请先上传导入数据。", "TemplateImportPlugin_0", "fi-bcm-formplugin", new Object[0]));
                }
                // The type check runs before the URL is parsed, so a wrong-format file is rejected
                // before its content is fetched.
                checkFileType();
                // Splits the upload URL's query into a key/value map, e.g. "configKey=a&id=b"
                // gives {configKey=a, id=b}.
                String[] reqParams = new URL(fileUrl).getQuery().split("&");
                Map<String, String> map = new HashMap<>(reqParams.length);
                Arrays.stream(reqParams).forEach((String param) -> {
                    String[] p = param.split("=");
                    map.put(p[0], p[1]);
                });

                // The configKey and id values from the query locate the uploaded content in the
                // temp-file cache.
                TempFileCacheDownloadable.Content content = fileCache.get(map.get("configKey"), map.get("id"));
                InputStream inputStream = content.getInputStream();
                Long catalog = LongUtil.toLong(getFormCustomParam("templatecatalog"));
                Long sceneid = LongUtil.toLong(getFormCustomParam("KEY_SCENARIO_ID"));
                // A blank template type means the catalog is not a specific one, so the import is
                // refused with a notification.
                String templateType = PaperTemplateService.getTemplateType(catalog.toString());
                if (!StringUtils.isBlank(templateType)) {
                    String jsonString = getStringFromInputStream(inputStream);
                    InvImportResult result = InvTmplImportExportHelper.importTmpls(getModelId(), sceneid, catalog, jsonString);

                    String title = "";
                    StringBuilder message = new StringBuilder();
                    // Title choice: successes and failures together give the partial title plus
                    // counts, failures only give the failed title, and successes only give the
                    // all-succeeded title. When both lists are empty the title stays empty.
                    if (!CollectionUtils.isEmpty(result.getSuccessTmpls()) && !CollectionUtils.isEmpty(result.getFailTmpls())) {
                        title = ResManager.loadKDString("部分模板导入成功。", "InvTmplImportPlugin_3", "fi-bcm-formplugin", new Object[0]);
                        // For example, 3 successes and 1 failure give "成功个数：3 失败个数：1" followed by
                        // a blank line.
                        message.append(String.format(ResManager.loadKDString("成功个数：%1$s 失败个数：%2$s", "TemplateImportPlugin_9", "fi-bcm-formplugin", new Object[0]), result.getSuccessTmpls().size(), result.getFailTmpls().size()));
                        message.append("\r\n");
                        message.append("\r\n");
                    } else if (!CollectionUtils.isEmpty(result.getFailTmpls())) {
                        title = ResManager.loadKDString("模板导入失败。", "InvTmplImportPlugin_4", "fi-bcm-formplugin", new Object[0]);
                    } else if (!CollectionUtils.isEmpty(result.getSuccessTmpls())) {
                        title = ResManager.loadKDString("全部模板导入成功。", "InvTmplImportPlugin_8", "fi-bcm-formplugin", new Object[0]);
                    }

                    if (!CollectionUtils.isEmpty(result.getNeedUpdateTmpls())) {
                        // Template numbers go through a set, so duplicates appear once, joined by
                        // commas in no fixed order.
                        message.append(String.format(ResManager.loadKDString("编码为[%s]的模板导入成功，但需要维护版本的生效日期，请点击版本化按钮进行维护。", "InvTmplImportPlugin_5", "fi-bcm-formplugin", new Object[0]),
                                String.join(",", result.getNeedUpdateTmpls().stream().map(InvTmplImportInfo::getNumber).collect(Collectors.toSet()))));
                        message.append("\r\n");
                    }

                    if (!CollectionUtils.isEmpty(result.getFailTmpls())) {
                        message.append(ResManager.loadKDString("导入失败的原因如下：", "InvTmplImportPlugin_7", "fi-bcm-formplugin", new Object[0]));
                        message.append("\r\n");
                        for (InvTmplImportInfo failTmpl : result.getFailTmpls()) {
                            // One line per failure, e.g. number T01, version 2 and a reason give
                            // "T01-V2：reason".
                            message.append(String.format("%s-V%s：%s", failTmpl.getNumber(), failTmpl.getVersion(), failTmpl.getFailMsg()));
                            message.append("\r\n");
                        }
                    }
                    // The log is written before the message is shown and the dialog closed.
                    writeImportLog(result);
                    this.getView().showMessage(title, message.toString(), null);
                    this.getView().close();
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择具体的模板分类。", "PaperTemplateListPlugin_38", "fi-bcm-formplugin", new Object[0]));
                }
            } catch (Exception e) {
                log.error("invest template import error", e);
                throw new KDBizException(ResManager.loadKDString("导入失败。", "InvTmplImportPlugin_6", "fi-bcm-formplugin", new Object[0]));
            }
        }

    }

    /**
     * Writes at most two operation-log entries, one for successes and one for failures. Each lists
     * number_name pairs separated by spaces, then the import item name and the status name.
     */
    private void writeImportLog(InvImportResult result) {
        if (!CollectionUtils.isEmpty(result.getSuccessTmpls())) {
            String successLog = result.getSuccessTmpls().stream().map(e -> String.format("%s_%s", e.getNumber(), e.getName())).collect(Collectors.joining(" "));
            OperationLogUtil.writeOperationLog(OpItemEnum.IMPORT.getName(), successLog + " " + OpItemEnum.IMPORT.getName() + ResultStatusEnum.SUCCESS.getName(),
                    Long.valueOf(getModelId()), "bcm_invtmplimport");
        }
        if (!CollectionUtils.isEmpty(result.getFailTmpls())) {
            String failLog = result.getFailTmpls().stream().map(e -> String.format("%s_%s", e.getNumber(), e.getName())).collect(Collectors.joining(" "));
            OperationLogUtil.writeOperationLog(OpItemEnum.IMPORT.getName(), failLog + " " + OpItemEnum.IMPORT.getName() + ResultStatusEnum.FAIL.getName(),
                    Long.valueOf(getModelId()), "bcm_invtmplimport");
        }
    }


    /**
     * Reads the whole stream as UTF-8 text; an IOException is logged and rethrown as a business
     * exception.
     */
    private String getStringFromInputStream(InputStream inputStream) {
        StringWriter writer = new StringWriter();
        try {
            IOUtils.copy(inputStream, writer, StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            log.error("invest template import io error", e);
            throw new KDBizException(ResManager.loadKDString("IO异常", "TemplateImportPlugin_1", "fi-bcm-formplugin", new Object[0]));
        }
        return writer.toString();
    }

    private void checkFileType() {
        String type = this.getPageCache().get(CACHEKEY_FILE_TYPE);

        // A failed entry is logged before the exception, and the catch block in click then turns
        // it into the generic failure.
        if (type != null && !InvTmplImportPlugin.JSON_FILETYPE.equals(type)) {
            writeLog(false);
            throw new KDBizException(ResManager.loadKDString("文件格式不正确或已损坏，请检查。", "TemplateImportPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }
    }

    private void writeLog(boolean isSuccess) {
        // Logs against bcm_templateimport, while writeImportLog uses bcm_invtmplimport.
        OperationLogUtil.writeOperationLog(OpItemEnum.IMPORT.getName(), String.format(ResManager.loadKDString("权益抵销模板导入%s", "InvTmplImportPlugin_1", "fi-bcm-formplugin", new Object[0]), isSuccess ? ResultStatusEnum.SUCCESS.getName() : ResultStatusEnum.FAIL.getName()), Long.valueOf(getModelId()), "bcm_templateimport");
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // Each entry overwrites the same two keys, so after a multi-file upload only the last
        // file's URL and type remain.
        for (Object url : evt.getUrls()) {
            this.getPageCache().put(CACHEKEY_FILE_URL, (String) ((Map<?, ?>) url).get("url"));
            this.getPageCache().put(CACHEKEY_FILE_TYPE, (String) ((Map<?, ?>) url).get("type"));
        }
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        // Both keys are cleared, so a later OK click reports that data must be uploaded first.
        this.getPageCache().remove(CACHEKEY_FILE_URL);
        this.getPageCache().remove(CACHEKEY_FILE_TYPE);
    }
}
