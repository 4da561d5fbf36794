/*
 * Converts 1-based column numbers to spreadsheet column letters.
 */
package kd.fi.bcm.formplugin.intergration.util;

/**
 * Spreadsheet column letters.
 */
public class TurnSystem26Util {

    private TurnSystem26Util() {
    }

    /** Column number (1-based) to its letters: 1 is A, 26 is Z, 27 is AA. */
    public static String ToNumberSystem26(int n) {
        StringBuilder sb = new StringBuilder();
        while (n > 0) {
            // Subtracting 1 makes the digits run 0..25. So 28 gives B, then A, which reads "AB",
            // and n <= 0 gives an empty string.
            int m = (n - 1) % 26;
            sb.insert(0, (char) ('A' + m));
            n = (n - 1) / 26;
        }
        return sb.toString();
    }
}
