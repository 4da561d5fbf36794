/*
 * Splits an entity name into a main part and an optional entry part, then compares, hashes and
 * prints by those two parts. Equal names therefore make equal map keys, as the maps in PKExchanger
 * need.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import java.util.Objects;

/**
 * Name of a transferred entity: a main entity, or "main.entry" for an entry of a bill.
 */
public class EntityName {
    private final String mainEntityName;
    private final String entryName;

    public EntityName(String name) {
        // Only the first dot splits: "a.b.c" gives main "a" and entry "b.c", and toString joins
        // them back to "a.b.c"; a name without a dot has a null entry.
        int dot = name.indexOf('.');
        this.mainEntityName = dot < 0 ? name : name.substring(0, dot);
        this.entryName = dot < 0 ? null : name.substring(dot + 1);
    }

    public String getMainEntityName() {
        return mainEntityName;
    }

    public String getEntryName() {
        return entryName;
    }

    public boolean isBillEntry() {
        return entryName != null;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EntityName)) {
            return false;
        }
        EntityName other = (EntityName) o;
        // mainEntityName is never null, because the constructor calls a method on name; entryName
        // may be null, so Objects.equals compares it.
        return mainEntityName.equals(other.mainEntityName) && Objects.equals(entryName, other.entryName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mainEntityName, entryName);
    }

    @Override
    public String toString() {
        return isBillEntry() ? mainEntityName + '.' + entryName : mainEntityName;
    }
}
