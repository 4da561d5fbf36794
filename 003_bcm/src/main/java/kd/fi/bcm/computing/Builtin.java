/*
 * getArgs returns the map itself, so callers put and read arguments directly. It is an
 * unsynchronized HashMap.
 */
package kd.fi.bcm.computing;

import java.util.HashMap;
import java.util.Map;

/**
 * Arguments a run hands to the built-in functions of its scripts.
 */
public class Builtin {

    private final Map<String, Object> args = new HashMap<>(16);

    public Map<String, Object> getArgs() {
        return args;
    }
}
