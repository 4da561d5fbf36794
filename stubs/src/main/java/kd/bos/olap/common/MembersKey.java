// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.olap.common;

import java.io.Serializable;
import java.util.Arrays;

public class MembersKey implements Serializable {
    private final String[] keys;

    public MembersKey(String... keys) {
        this.keys = keys.clone();
    }

    public Object get(int index) {
        return keys[index];
    }

    public String getKey(int index) {
        return keys[index];
    }

    public int getCount() {
        return keys.length;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MembersKey && Arrays.equals(keys, ((MembersKey) o).keys);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(keys);
    }

    @Override
    public String toString() {
        return String.join("|", keys);
    }
}
