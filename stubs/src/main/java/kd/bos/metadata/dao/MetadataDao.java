// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.metadata.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {
    private static final Map<String, Object> META = new ConcurrentHashMap<>();

    public static String getIdByNumber(String number, MetaCategory category) {
        return category + ":" + number;
    }

    /**
     * Unlike the platform, which loads deployed metadata, this stub fabricates an empty object per
     * id.
     */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return META.computeIfAbsent(id, k -> {
            String number = k.substring(k.indexOf(':') + 1);
            if (category == MetaCategory.Form) {
                FormMetadata form = new FormMetadata();
                form.setId(k);
                form.setEntityId(getIdByNumber(number, MetaCategory.Entity));
                return form;
            }
            EntityMetadata entity = new EntityMetadata();
            entity.setId(k);
            return entity;
        });
    }
}
