/*
 * Every put fills a forward map and a reverse map per entity, so a key can be turned new-to-old
 * from the same registration. Both lookups share one search routine and one list of failures,
 * which grows for the life of the instance.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Old to new primary keys of each transferred entity. A lookup without an entity searches all of
 * them; a failed lookup asked to be recorded is kept with its record for the transfer report.
 */
public class PKExchanger {
    private final Map<EntityName, Map<String, String>> oldToNew = new HashMap<>(16);
    private final Map<EntityName, Map<String, String>> newToOld = new HashMap<>(16);
    private final List<RecordLocator> missing = new ArrayList<>(16);

    public void put(EntityName entityName, Map<String, String> oldNewPkMap) {
        // Repeated puts for one entity merge into its map; an old key given again overwrites its
        // earlier new key.
        oldToNew.computeIfAbsent(entityName, k -> new HashMap<>(oldNewPkMap.size())).putAll(oldNewPkMap);
        Map<String, String> reverse = newToOld.computeIfAbsent(entityName, k -> new HashMap<>(oldNewPkMap.size()));
        // When two old keys map to one new key, the reverse map keeps whichever the forEach meets
        // last.
        oldNewPkMap.forEach((o, n) -> reverse.put(n, o));
    }

    private static String find(Map<EntityName, Map<String, String>> maps, Optional<EntityName> entityName, String pk) {
        if (entityName.isPresent()) {
            Map<String, String> map = maps.get(entityName.get());
            return map == null ? null : map.get(pk);
        }
        // Entities are scanned in HashMap order, so when several hold the same key the answer is
        // whichever is met first.
        for (Map<String, String> map : maps.values()) {
            String found = map.get(pk);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public Object getNewPK(RecordLocator locator, Optional<EntityName> entityName, String oldPk, boolean recordMissing) {
        String newPk = find(oldToNew, entityName, oldPk);
        if (newPk == null && recordMissing) {
            missing.add(locator);
        }
        return newPk;
    }

    public String getOldPK(Optional<EntityName> entityName, String newPk, boolean recordMissing) {
        String oldPk = find(newToOld, entityName, newPk);
        if (oldPk == null && recordMissing) {
            // The caller gives no locator here, so the recorded entry holds only the entity, if
            // any, and the new key, with a null property.
            missing.add(new RecordLocator(entityName.orElse(null), null, newPk));
        }
        return oldPk;
    }

    /**
     * The live list, not a copy, holding every failure recorded so far by either lookup.
     */
    public List<RecordLocator> getMissing() {
        return missing;
    }
}
