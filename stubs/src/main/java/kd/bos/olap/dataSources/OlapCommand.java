// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.olap.dataSources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.metadata.MetadataTypes;

/**
 * Runs every command against the in-process OlapStore cube named by the connection, under a lock
 * on that cube, instead of sending it to an OLAP server as the platform class does.
 */
public class OlapCommand {
    private final OlapConnection connection;
    private final CommandInfo info;

    public OlapCommand(OlapConnection connection, CommandInfo info) {
        this.connection = connection;
        this.info = info;
    }

    private OlapStore.Cube cube() {
        return OlapStore.cube(connection.getCubeName());
    }

    public OlapDataWriter CreateWriter() {
        return new OlapDataWriter(cube(), (SaveCommandInfo) info);
    }

    public OlapDataReader ExecuteReader() {
        SelectCommandInfo q = (SelectCommandInfo) info;
        List<String> dims = q.getDimensions();
        List<String> measures = q.getMeasures();
        Map<List<String>, Object[]> grouped = new LinkedHashMap<>();
        OlapStore.Cube cube = cube();
        synchronized (cube) {
            // a dynamic member the filter names reads as its factor children's cells combined, not cells of its own
            Map<TreeMap<String, String>, Map<String, Object>> cells = new LinkedHashMap<>(cube.cells);
            for (DimensionFilterItem f : q.getFilter()) {
                for (String m : f.getValues() == null ? new ArrayList<String>() : f.getValues()) {
                    if (cube.dynamic(f.getName(), m)) {
                        cells.keySet().removeIf(c -> m.equals(c.get(f.getName())));
                        cells.putAll(computed(cube, f.getName(), m, 0));
                    }
                }
            }
            for (Map.Entry<TreeMap<String, String>, Map<String, Object>> e : cells.entrySet()) {
                if (!matches(e.getKey(), q.getFilter())) {
                    continue;
                }
                List<String> members = dims.stream().map(e.getKey()::get).collect(Collectors.toList());
                Object[] row = grouped.computeIfAbsent(members, k -> new Object[measures.size()]);
                for (int j = 0; j < measures.size(); j++) {
                    row[j] = add(row[j], e.getValue().get(measures.get(j)));
                }
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (Map.Entry<List<String>, Object[]> e : grouped.entrySet()) {
            if (q.getTop() > 0 && rows.size() >= q.getTop()) {
                break;
            }
            Object[] row = new Object[measures.size() + dims.size()];
            System.arraycopy(e.getValue(), 0, row, 0, measures.size());
            for (int i = 0; i < dims.size(); i++) {
                row[measures.size() + i] = e.getKey().get(i);
            }
            rows.add(row);
        }
        return new OlapDataReader(rows);
    }

    /** A dynamic member's cells: its factor children's (a dynamic child's computed the same way), added or subtracted by their operator. */
    private static Map<TreeMap<String, String>, Map<String, Object>> computed(OlapStore.Cube cube, String dim, String member, int depth) {
        Map<TreeMap<String, String>, Map<String, Object>> out = new LinkedHashMap<>();
        for (Map.Entry<String, String> factor : cube.factors.get(dim + "." + member).entrySet()) {
            String child = factor.getKey();
            Map<TreeMap<String, String>, Map<String, Object>> from = cube.dynamic(dim, child) && depth < 32 ? computed(cube, dim, child, depth + 1) : new LinkedHashMap<>();
            if (!cube.dynamic(dim, child)) {
                cube.cells.forEach((c, v) -> {
                    if (child.equals(c.get(dim))) {
                        from.put(c, v);
                    }
                });
            }
            boolean minus = AggOperators.SUBTRACT.name().equals(factor.getValue());
            from.forEach((c, v) -> {
                TreeMap<String, String> at = new TreeMap<>(c);
                at.put(dim, member);
                Map<String, Object> sum = out.computeIfAbsent(at, k -> new LinkedHashMap<>());
                v.forEach((mea, x) -> sum.put(mea, x instanceof Number ? add(sum.get(mea), minus ? new BigDecimal(x.toString()).negate() : x) : x));
            });
        }
        return out;
    }

    private static boolean matches(Map<String, String> coords, List<DimensionFilterItem> filters) {
        for (DimensionFilterItem f : filters) {
            if (f.getValues() != null && !f.getValues().isEmpty() && !f.getValues().contains(coords.get(f.getName()))) {
                return false;
            }
        }
        return true;
    }

    private static Object add(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).add(new BigDecimal(b.toString()));
        }
        return b == null ? a : b;
    }

    public void executeNonQuery() {
        if (!(info instanceof MetadataCommandInfo)) {
            return;
        }
        MetadataCommandInfo cmd = (MetadataCommandInfo) info;
        String cubeName = connection.getCubeName();
        if (cmd.getMetadataType() == MetadataTypes.Cube) {
            if (cmd.getAction() == CommandTypes.drop) {
                OlapStore.CUBES.remove(cubeName);
            } else {
                cube().created = true;
            }
            return;
        }
        OlapStore.Cube cube = cube();
        String owner = cmd.getOwnerUniqueName() == null ? cubeName : cmd.getOwnerUniqueName();
        List<String> names = new ArrayList<>();
        for (MetadataItem item : cmd.getItems()) {
            names.add(item.getName());
        }
        if (names.isEmpty() && cmd.getName() != null) {
            names.add(cmd.getName());
        }
        String dim = owner.substring(owner.lastIndexOf('.') + 1);
        synchronized (cube) {
            cube.created = true;
            for (MetadataItem item : cmd.getItems()) {
                // an altered member keeps the storage type and the aggregation factors sent last
                if (item instanceof MemberMetadataItem && cmd.getAction() == CommandTypes.alter && cmd.getMetadataType() == MetadataTypes.Member) {
                    if (item.getProperties().get("storageType") != null) {
                        cube.storage.put(dim + "." + item.getName(), item.getProperties().get("storageType"));
                    }
                    if (!((MemberMetadataItem) item).getFactors().isEmpty()) {
                        LinkedHashMap<String, String> factors = new LinkedHashMap<>();
                        ((MemberMetadataItem) item).getFactors().forEach(f -> factors.put(f.getName(), String.valueOf(f.getOperator())));
                        cube.factors.put(dim + "." + item.getName(), factors);
                    }
                }
            }
            for (String name : names) {
                String full = owner + "." + name;
                if (cmd.getMetadataType() == MetadataTypes.AggShieldRule) {
                    if (cmd.getAction() == CommandTypes.drop) {
                        cube.aggShieldRules.remove(name);
                    } else {
                        cube.aggShieldRules.put(name, "{\"name\":\"" + name + "\"}");
                    }
                } else if (cmd.getAction() == CommandTypes.drop) {
                    cube.names.removeIf(n -> n.equals(full) || n.startsWith(full + "."));
                    if (cmd.getMetadataType() == MetadataTypes.Member) {
                        cube.cells.keySet().removeIf(c -> name.equals(c.get(dim)));
                    }
                } else {
                    String newName = cmd.getProperties().get("newName");
                    if (cmd.getAction() == CommandTypes.alter && newName != null) {
                        cube.names.remove(full);
                        cube.names.add(owner + "." + newName);
                        renameMember(cube, dim, name, newName);
                    } else {
                        cube.names.add(full);
                    }
                }
            }
        }
    }

    private static void renameMember(OlapStore.Cube cube, String dim, String oldName, String newName) {
        Map<TreeMap<String, String>, Map<String, Object>> renamed = new LinkedHashMap<>();
        cube.cells.entrySet().removeIf(e -> {
            if (!oldName.equals(e.getKey().get(dim))) {
                return false;
            }
            TreeMap<String, String> coords = new TreeMap<>(e.getKey());
            coords.put(dim, newName);
            renamed.put(coords, e.getValue());
            return true;
        });
        cube.cells.putAll(renamed);
    }

    public void updateMetadata() {
        executeNonQuery();
    }

    public PropertyBag executeFunction() {
        FunctionCommandInfo f = (FunctionCommandInfo) info;
        PropertyBag params = f.getParameters();
        PropertyBag result = new PropertyBag();
        OlapStore.Cube cube = OlapStore.CUBES.get(connection.getCubeName());
        String fn = f.getFunctionName();
        if ("getMetadataNames".equals(fn)) {
            String path = params.get("path");
            String full = connection.getCubeName() + (path == null || path.isEmpty() ? "" : "." + path);
            boolean exist = cube != null && (full.equals(connection.getCubeName()) ? cube.created || !cube.cells.isEmpty()
                    : cube.names.stream().anyMatch(n -> n.equalsIgnoreCase(full) || n.regionMatches(true, 0, full + ".", 0, full.length() + 1)));
            result.set("exist", String.valueOf(exist));
            if (exist && "true".equals(params.get("children"))) {
                result.set("children", cube.names.stream()
                        .filter(n -> n.regionMatches(true, 0, full + ".", 0, full.length() + 1) && n.indexOf('.', full.length() + 1) < 0)
                        .map(n -> n.substring(full.length() + 1)).collect(Collectors.joining("\n")));
            }
        } else if ("getAggShieldRules".equals(fn)) {
            result.set("result", cube == null ? "[]" : "[" + String.join(",", cube.aggShieldRules.values()) + "]");
        } else if ("isEnableDynamic".equals(fn)) {
            result.set("isEnable", String.valueOf(cube == null || cube.dynamicEnabled));
        } else {
            result.set("result", "[]");
        }
        return result;
    }

    /**
     * A multi-dimension aggregation: per axis, its left member is the sum of its right members (signed by their
     * operator), over the cells that match the filters of the other dimensions; the main measure is written.
     */
    public void executeCompute() {
        if (!(info instanceof ComputingCommandInfo)) {
            return;
        }
        ComputingCommandInfo c = (ComputingCommandInfo) info;
        OlapStore.Cube cube = cube();
        synchronized (cube) {
            for (AggExpressionItem expr : c.getExpressions()) {
                List<AggAxis> axes = expr instanceof MultiDimensionAggExpressionItem ? ((MultiDimensionAggExpressionItem) expr).getAxes() : new ArrayList<>();
                List<String> axisDims = axes.stream().map(AggAxis::getMainDimensionName).collect(Collectors.toList());
                List<DimensionFilterItem> filters = c.getFilter().stream().filter(f -> !axisDims.contains(f.getName())).collect(Collectors.toList());
                Map<TreeMap<String, String>, BigDecimal> sums = new LinkedHashMap<>();
                for (Map.Entry<TreeMap<String, String>, Map<String, Object>> e : cube.cells.entrySet()) {
                    Object v = e.getValue().get(c.getMainMeaName());
                    if (axes.isEmpty() || !(v instanceof Number) || !matches(e.getKey(), filters)) {
                        continue;
                    }
                    BigDecimal value = new BigDecimal(v.toString());
                    TreeMap<String, String> target = new TreeMap<>(e.getKey());
                    for (AggAxis axis : axes) {
                        String member = e.getKey().get(axis.getMainDimensionName());
                        AggExpressionItem item = axis.getExpressionItems().stream()
                                .filter(i -> i.getRight().stream().anyMatch(p -> p.getMember().equals(member))).findFirst().orElse(null);
                        if (item == null) {
                            target = null;
                            break;
                        }
                        boolean minus = item.getRight().stream().anyMatch(p -> p.getMember().equals(member) && "-".equals(p.getOperator()));
                        value = minus ? value.negate() : value;
                        target.put(axis.getMainDimensionName(), item.getLeft());
                    }
                    if (target != null) {
                        sums.merge(target, value, BigDecimal::add);
                    }
                }
                sums.forEach((coords, sum) -> cube.cells.computeIfAbsent(coords, k -> new LinkedHashMap<>()).put(c.getMainMeaName(), sum));
            }
        }
    }

    /**
     * Writes the cube with Java serialization to a file named after the cube with ".backup" in the
     * target folder, where the platform command has the OLAP server make the backup;
     * executeRecovery reads back only this format.
     */
    public void executeBackup() {
        BackupCommandInfo b = (BackupCommandInfo) info;
        File file = new File(b.getTarget().getPath(), connection.getCubeName() + ".backup");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(cube());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void executeRecovery() {
        RecoveryCommandInfo r = (RecoveryCommandInfo) info;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(r.getSource().getPath()))) {
            OlapStore.CUBES.put(r.getTargetCubeName(), (OlapStore.Cube) in.readObject());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
