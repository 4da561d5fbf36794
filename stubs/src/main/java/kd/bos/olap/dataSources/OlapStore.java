// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.olap.dataSources;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public final class OlapStore {
    static final Map<String, Cube> CUBES = new ConcurrentHashMap<>();

    private OlapStore() {
    }

    static Cube cube(String name) {
        return CUBES.computeIfAbsent(name, k -> new Cube());
    }

    /** The cells of every cube, for the launcher's data file: each cell is its members by dimension, then its measures. */
    public static Map<String, List<Map<String, Object>>> cells() {
        Map<String, List<Map<String, Object>>> all = new LinkedHashMap<>();
        CUBES.forEach((name, cube) -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            synchronized (cube) {
                cube.cells.forEach((coords, measures) -> {
                    Map<String, Object> row = new LinkedHashMap<>(coords);
                    row.putAll(measures);
                    rows.add(row);
                });
            }
            if (cube.created || !rows.isEmpty()) {
                all.put(name, rows);
            }
        });
        return all;
    }

    /** The cubes whose OLAP server has no dynamic computing configured (the data file writes them {"dynamic": false, "cells": [...]}). */
    public static Set<String> withoutDynamic() {
        Set<String> names = new LinkedHashSet<>();
        CUBES.forEach((name, cube) -> {
            if (!cube.dynamicEnabled) {
                names.add(name);
            }
        });
        return names;
    }

    /**
     * Puts back the cubes of a data file: a text value is a dimension's member, any other value a measure; a cube given as
     * {"dynamic": false, "cells": [...]} is one whose server has no dynamic computing configured.
     */
    public static void load(Map<String, ?> cubes) {
        CUBES.clear();
        cubes.forEach((name, value) -> {
            Cube cube = cube(name);
            cube.created = true;
            cube.dynamicEnabled = !(value instanceof Map) || !Boolean.FALSE.equals(((Map<?, ?>) value).get("dynamic"));
            Object rows = value instanceof Map ? ((Map<?, ?>) value).get("cells") : value;
            for (Object r : rows == null ? java.util.Collections.emptyList() : (List<?>) rows) {
                TreeMap<String, String> coords = new TreeMap<>();
                Map<String, Object> measures = new LinkedHashMap<>();
                ((Map<?, ?>) r).forEach((k, v) -> {
                    if (v instanceof String) {
                        coords.put((String) k, (String) v);
                        // a member holding cells is one of the cube's dimension members
                        cube.names.add(name + "." + k + "." + v);
                    } else if (v != null) {
                        measures.put((String) k, v instanceof Number ? new BigDecimal(v.toString()) : v);
                    }
                });
                cube.cells.put(coords, measures);
            }
        });
    }

    static final class Cube implements Serializable {
        boolean created;
        /** Whether the cube's OLAP server has dynamic computing configured (isEnableDynamic). */
        boolean dynamicEnabled = true;
        final Map<TreeMap<String, String>, Map<String, Object>> cells = new LinkedHashMap<>();
        final Set<String> names = new LinkedHashSet<>();
        final Map<String, String> aggShieldRules = new LinkedHashMap<>();
        /** By `<dim>.<member>`: its storage type ("" stored) and its aggregation factors (child → operator), as last altered. */
        final Map<String, String> storage = new LinkedHashMap<>();
        final Map<String, LinkedHashMap<String, String>> factors = new LinkedHashMap<>();

        boolean dynamic(String dim, String member) {
            return kd.bos.olap.metadata.MemberStorageTypes.DynamicCalc.getCode().equals(storage.get(dim + "." + member)) && factors.containsKey(dim + "." + member);
        }
    }
}
