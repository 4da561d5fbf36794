// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.olap.dataSources;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

final class OlapStore {
    static final Map<String, Cube> CUBES = new ConcurrentHashMap<>();

    private OlapStore() {
    }

    static Cube cube(String name) {
        return CUBES.computeIfAbsent(name, k -> new Cube());
    }

    static final class Cube implements Serializable {
        boolean created;
        final Map<TreeMap<String, String>, Map<String, Object>> cells = new LinkedHashMap<>();
        final Set<String> names = new LinkedHashSet<>();
        final Map<String, String> aggShieldRules = new LinkedHashMap<>();
    }
}
