// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.mvc.export;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.service.metadata.export.ExportWriterFormat;

public class ListDataExporter {
    private static final Map<String, List<JSONObject>> FILES = new ConcurrentHashMap<>();
    private final String entityNumber;
    private final List<ExportWriterFormat> formats;

    public ListDataExporter(String entityNumber, List<ExportWriterFormat> formats, boolean withTitle) {
        this.entityNumber = entityNumber;
        this.formats = formats;
    }

    public void handleData(JSONObject bill, DynamicObjectType type, DynamicObject data) {
        if (type == null || data == null) {
            return;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (!bill.containsKey(p.getName())) {
                bill.put(p.getName(), data.get(p.getName()));
            }
        }
    }

    /**
     * Stores the bill in memory under the file name and returns 1, whatever the other arguments
     * are. The platform's exporter writes the rows out to an export file.
     */
    public int writeData(JSONObject bill, int rowIndex, ExportWriterFormat format, boolean isSingle, String fileName, boolean withEntry) {
        FILES.computeIfAbsent(fileName, k -> new ArrayList<>()).add(bill);
        return 1;
    }

    public String flush(String fileName, int timeoutSeconds) {
        return fileName;
    }

    public String flush(MainEntityType entityType, String fileName) {
        return fileName;
    }
}
