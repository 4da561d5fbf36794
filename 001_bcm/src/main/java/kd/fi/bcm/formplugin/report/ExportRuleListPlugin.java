/*
 * Lists the current user's exported report files for a model and lets the user download them one
 * by one or packed into a single zip. When the form opens, rows whose file URL is empty or no
 * longer held in the temp-file cache are deleted before the list is refreshed. Both download
 * buttons send download actions for the selected rows, then delete those rows and write an
 * operation log naming the files. The list is refreshed and the selection cleared after every
 * click of either button, even when nothing was selected.
 */
package kd.fi.bcm.formplugin.report;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * @Description 导出规则表单插件
 */
public class ExportRuleListPlugin extends AbstractBaseListPlugin {

    /**
     * Created lazily on the first afterCreateNewData, which is its only initializer here.
     */
    transient TempFileCache cache;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("bar_download");
        this.addItemClickListeners("bar_packdownload");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Model id and the optional ExportPageSource type come from the form's show parameters;
        // the type filter is added only when it is non-empty.
        Object modelId = this.getView().getFormShowParameter().getCustomParam("modelId");
        Object type = this.getView().getFormShowParameter().getCustomParam("ExportPageSource");
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("creater", "=", getUserId());
        if (type != null && StringUtils.isNotEmpty(type.toString())) {
            filter.and("type", "=", type);
        }
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_exporturllist", "id,url", new QFilter[]{filter});
        if (cache == null) {
            cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        }
        // 若 缓存中的文件不存在，则删除实体数据
        List<Long> notExistsData = new ArrayList<>(doc.size());
        for (DynamicObject dy : doc) {
            String url = dy.getString("url");
            // A row is kept only when its URL is non-empty and still present in the temp-file
            // cache; every other row is collected for deletion.
            if (!StringUtil.isEmptyString(url) && cache.exists(url)) {
                continue;
            }
            notExistsData.add(dy.getLong("id"));
        }
        DeleteServiceHelper.delete("bcm_exporturllist", new QFilter[]{new QFilter("id", "in", notExistsData)});
        BillList billList = this.getControl("billlistap");
        billList.refreshData();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("bar_download".equals(key)) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // With nothing selected, only the refresh and selection clearing below take place.
            if (!selectedRows.isEmpty()) {
                DynamicObjectCollection doc = QueryServiceHelper.query("bcm_exporturllist", "url,filename", new QFilter[]{new QFilter("id", "in", selectedRows.getPrimaryKeyValues())});
                // One download action is sent per selected file, and the rows are deleted right
                // afterwards, so downloaded files leave the list.
                for (DynamicObject dy : doc) {
                    IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                    proxy.addAction("download", dy.getString("url"));
                }

                DeleteServiceHelper.delete("bcm_exporturllist", new QFilter[]{new QFilter("id", "in", selectedRows.getPrimaryKeyValues())});

                List<String> names = doc.stream().map(o -> o.getString("filename")).collect(Collectors.toList());
                writeOpLog(names, OpItemEnum.BATCHEXPORT_DOWNLOAD.getName(), ResultStatusEnum.SUCCESS.getName());
            }
            billList.refreshData();
            billList.clearSelection();
        }
        if ("bar_packdownload".equals(key)) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (!selectedRows.isEmpty()) {
                DynamicObjectCollection doc = QueryServiceHelper.query("bcm_exporturllist", "filename,url", new QFilter[]{new QFilter("id", "in", selectedRows.getPrimaryKeyValues())});
                // Keyed by file name, so if two selected rows share a file name, only the URL read
                // last goes into the zip.
                HashMap<String, String> fileNmUrlMap = new HashMap<>();
                for (DynamicObject dy : doc) {
                    fileNmUrlMap.put(dy.getString("filename"), dy.getString("url"));
                }
                NewReportMultiExportService newReportMultiExportService = new NewReportMultiExportService();
                // The zip name ends with a 14-digit timestamp in the pattern yyyyMMddHHmmss.
                String zipUrl = newReportMultiExportService.zipFile(String.format(ResManager.loadKDString("批量导出报表文件%s", "ExportRuleListPlugin_0", "fi-bcm-formplugin", new Object[0])
                                , new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())), fileNmUrlMap);
                // When no zip URL comes back, nothing is downloaded, yet the rows are still
                // deleted and the log is still written.
                if (zipUrl != null) {
                    IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                    proxy.addAction("download", zipUrl);
                }
                DeleteServiceHelper.delete("bcm_exporturllist", new QFilter[]{new QFilter("id", "in", selectedRows.getPrimaryKeyValues())});

                List<String> names = doc.stream().map(o -> o.getString("filename")).collect(Collectors.toList());
                writeOpLog(names, OpItemEnum.BATCHEXPORT_DOWNLOAD.getName(), ResultStatusEnum.SUCCESS.getName());
            }
            billList.refreshData();
            billList.clearSelection();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    /**
     * Builds the log as model short number, a space, the names joined by " | ", a space, then the
     * operation name and status with no separator; for example, model "M" with names "a" and "b"
     * gives "M a | b " followed by the name and status.
     */
    private void writeOpLog(List<String> names, String opName, String status) {
        StringBuilder nameStr = new StringBuilder(MemberReader.findModelSNumberById(this.getView().getFormShowParameter().getCustomParam("modelId"))).append(" ");
        // Every name except the last gets a trailing separator and the last is appended alone; an
        // empty list leaves only the model number and a space.
        for (int i = 0; i < names.size() - 1; i++) {
            nameStr = nameStr.append(names.get(i)).append(" | ");
        }
        if (!names.isEmpty()) {
            nameStr = nameStr.append(names.get(names.size() - 1));
        }
        String logs = String.format("%s %s%s", nameStr.toString(), opName, status);
        writeLog(opName, logs);
    }
}
