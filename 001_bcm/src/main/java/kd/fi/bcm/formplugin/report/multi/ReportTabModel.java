/*
 * Wraps one report tab's data in the page cache under keys made of the tab key plus a suffix, and
 * holds the deserialized spread model in memory once read. A new layout is staged with
 * setSpreadJson and written only by cache(), which reuses the stored fromReport flag. Writes
 * through initReportTabModel clear the held model, so the next getSpreadModel rereads the serial
 * just stored.
 */
package kd.fi.bcm.formplugin.report.multi;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * The data of one report tab, kept in the page cache under keys made of the tab key: the spread
 * json shown, the serialized spread model and the template.
 */
public class ReportTabModel {
    private final String tabKey;
    private final IPageCache cache;
    private String spreadJson;
    private String spreadSerial;
    private SpreadManager spreadModel;
    private boolean loaded;

    public ReportTabModel(String tabKey, IPageCache cache) {
        this.tabKey = tabKey;
        this.cache = cache;
    }

    public String getTabKey() {
        return tabKey;
    }

    /** Keeps the layout of the tab; fromReport tells it came from stored report data, not the bare template. */
    public void initReportTabModel(String spreadJson, String spreadSerial, boolean fromReport) {
        cache.put(tabKey + "_spreadjson", spreadJson);
        cache.put(tabKey + "_spreadmodel", spreadSerial);
        cache.put(tabKey + "_fromreport", String.valueOf(fromReport));
        // Clearing the held model forces getSpreadModel to deserialize the serial just written
        // instead of returning a stale instance.
        spreadModel = null;
    }

    /** True when the tab's layout was just read from its report or template (not from the page cache). */
    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /** Sets a new layout to keep with {@link #cache()}. */
    public void setSpreadJson(String spreadJson, String spreadSerial) {
        this.spreadJson = spreadJson;
        this.spreadSerial = spreadSerial;
    }

    public void cache() {
        // With no serial staged by setSpreadJson, cache() writes nothing.
        if (spreadSerial != null) {
            // isFromReport reads the flag back from the cache, so a tab marked as coming from
            // report data keeps that mark after a re-cache.
            initReportTabModel(spreadJson, spreadSerial, isFromReport());
        }
    }

    public String getSpreadJson() {
        return cache.get(tabKey + "_spreadjson");
    }

    public boolean isFromReport() {
        // Boolean.parseBoolean returns false for a missing entry, so a tab never initialised
        // counts as not from a report.
        return Boolean.parseBoolean(cache.get(tabKey + "_fromreport"));
    }

    /** The tab's spread, read once from the cache and then held, so that changes made to it reach the next reader. */
    public SpreadManager getSpreadModel() {
        if (spreadModel == null) {
            String serial = cache.get(tabKey + "_spreadmodel");
            // An empty or missing serial leaves the field null, so the next call looks in the
            // cache again.
            spreadModel = StringUtils.isEmpty(serial) ? null : JsonSerializerUtil.toSpreadManager(serial);
        }
        return spreadModel;
    }

    public void setSpreadModel(SpreadManager spreadModel) {
        this.spreadModel = spreadModel;
        // The field and the cache entry are updated together, so later readers through either path
        // get the same spread.
        cache.put(tabKey + "_spreadmodel", JsonSerializerUtil.toJson(spreadModel));
    }

    public TemplateModel getTemplateModel() {
        String serial = cache.get(tabKey + "_template");
        return StringUtils.isEmpty(serial) ? null : (TemplateModel) ObjectSerialUtil.deSerializedBytes(serial);
    }

    public void setTemplateModel(TemplateModel templateModel) {
        cache.put(tabKey + "_template", ObjectSerialUtil.toByteSerialized(templateModel));
    }
}
