/*
 * Returns true when the character after index is absent or is not an uppercase letter A–Z.
 */
package kd.fi.bcm.business.serviceHelper;

public class ExpressionServiceHelper {
    public static boolean checkFactorComplete(int index, String expression) {
        if (index == expression.length() - 1) return true;
        return expression.charAt(index + 1) < 'A' || expression.charAt(index + 1) > 'Z';
    }
}
