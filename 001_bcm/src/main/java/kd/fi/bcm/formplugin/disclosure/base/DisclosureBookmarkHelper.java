/*
 * Builds bookmark names for disclosure documents, either unique ones from a prefix and a global id
 * or cell names from a table bookmark plus row and column.
 */
package kd.fi.bcm.formplugin.disclosure.base;

import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * Names of bookmarks in disclosure documents: a letter first, no spaces, parts joined by "_".
 */
public class DisclosureBookmarkHelper {

    /** A new unique bookmark name starting with the prefix. */
    public static String createBookmarName(String prefix) {
        // Uniqueness comes from GlobalIdUtil.genStringId, appended after an underscore.
        return prefix + "_" + GlobalIdUtil.genStringId();
    }

    /** The bookmark of the cell at row and column of a table placed at the module bookmark. */
    public static String createBookmarName(String bookmarkKey, int row, int column) {
        // Deterministic, so the same cell always maps to the same bookmark. For example, ("M5_x",
        // 2, 3) gives "M5_x_2_3".
        return bookmarkKey + "_" + row + "_" + column;
    }

    /** A new unique bookmark name for a module of the given type. */
    public static String createBookmarNameByModule(String moduleType) {
        // The "M" prefix keeps the name starting with a letter even when the type is numeric. For
        // example, type "5" gives "M5_<id>".
        return createBookmarName("M" + moduleType);
    }
}
