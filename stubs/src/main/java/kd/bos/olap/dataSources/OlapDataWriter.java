// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.olap.dataSources;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.olap.common.MembersKey;

public class OlapDataWriter {
    private final OlapStore.Cube cube;
    private final SaveCommandInfo info;

    OlapDataWriter(OlapStore.Cube cube, SaveCommandInfo info) {
        this.cube = cube;
        this.info = info;
    }

    public void write(String[] dimensions, MembersKey key, String[] measures, Object[] values) {
        TreeMap<String, String> coords = new TreeMap<>();
        for (FixedDimension f : info.getFixedDimensions()) {
            coords.put(f.getName(), f.getValue());
        }
        for (int i = 0; i < dimensions.length; i++) {
            coords.put(dimensions[i], key.getKey(i));
        }
        synchronized (cube) {
            Map<String, Object> cell = cube.cells.computeIfAbsent(coords, k -> new LinkedHashMap<>());
            for (int j = 0; j < measures.length; j++) {
                Object v = values[j];
                Object old = cell.get(measures[j]);
                if (info.isIncrement() && v instanceof Number && old instanceof Number) {
                    v = new BigDecimal(old.toString()).add(new BigDecimal(v.toString()));
                }
                if (v == null) {
                    cell.remove(measures[j]);
                } else {
                    cell.put(measures[j], v);
                }
            }
            if (cell.isEmpty()) {
                cube.cells.remove(coords);
            }
        }
    }

    /**
     * Does nothing in this stub, because each write call has already changed the cube at once and
     * there is no server connection to flush or release.
     */
    public void close() {
    }
}
