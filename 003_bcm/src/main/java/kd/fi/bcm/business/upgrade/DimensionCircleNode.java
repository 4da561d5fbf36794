/*
 * Identity rests only on the final key, so nodes work as stable hash keys in sets and maps. A null
 * key is allowed: it equals another null key and hashes to 0.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Objects;

/**
 * A node of a dimension tree in a circle check; nodes with the same key are the same node.
 */
public class DimensionCircleNode {

    private final String key;

    public DimensionCircleNode(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof DimensionCircleNode && Objects.equals(key, ((DimensionCircleNode) o).key);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key);
    }

    @Override
    public String toString() {
        return key;
    }
}
