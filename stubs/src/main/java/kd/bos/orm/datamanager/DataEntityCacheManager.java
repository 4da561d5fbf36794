// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityCacheManager {
    private final String name;

    public DataEntityCacheManager(IDataEntityType type) {
        this(type == null ? null : type.getName());
    }

    public DataEntityCacheManager(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The body is empty, so this stub evicts nothing, whereas the host platform's cache manager
     * drops the cached entries for these primary keys.
     */
    public void removeByPrimaryKey(Object[] pks) {
    }
}
