/*
 * Holds a fixed list of process codes shared by script builtins.
 */
package kd.fi.bcm.computing.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ScriptBuiltinHelper {

    /**
     * Processes whose journals are kept on the parent entity: their org number carries the child
     * after "_".
     */
    public static final Set<String> PARENT_JOURNAL_BPS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("CCADJ", "EJE", "CADJ", "ADJ")));
}
