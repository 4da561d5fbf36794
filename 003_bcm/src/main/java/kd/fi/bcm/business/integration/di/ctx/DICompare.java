/*
 * Decides whether a string matches a mapping row's source condition, choosing the test by the
 * row's scope. Each NOT_ scope negates its positive test, and any scope not handled falls through
 * to false. All tests are plain String operations, so they are case-sensitive and lexicographic.
 */
package kd.fi.bcm.business.integration.di.ctx;

import java.util.List;
import java.util.Set;

import kd.fi.bcm.common.enums.integration.MapScopeEnum;

public class DICompare {

    private DICompare(){};


    public static boolean isMatch(DIMappedRowSrc compareRow,String compareStr) {
        MapScopeEnum scope=compareRow.getScope();
        if(MapScopeEnum.EQUALS==scope){
            return compareEquals(compareRow.getValue(),compareStr);
        }else if (MapScopeEnum.INCLUDE==scope){
            return compareInclude(compareRow.getInValue(),compareStr);
        }else if (MapScopeEnum.LIKE==scope){
            return compareLike(compareRow.getValue(),compareStr);
        }else if (MapScopeEnum.RANGE==scope){
            return compareBetween(compareRow.getValue(),compareStr);
        }else if (MapScopeEnum.NOT_EQUALS==scope){
            return !compareEquals(compareRow.getValue(),compareStr);
        }else if (MapScopeEnum.NOT_INCLUDE==scope){
            return !compareInclude(compareRow.getInValue(),compareStr);
        }else if (MapScopeEnum.NOT_LIKE==scope){
            return !compareLike(compareRow.getValue(),compareStr);
        }else if (MapScopeEnum.NOT_RANGE==scope){
            return !compareBetween(compareRow.getValue(),compareStr);
        }
        return false;
    }

    public static boolean compareInclude(Set<String> inValue,String compareStr) {
        return inValue.contains(compareStr);
    }

    /**
     * Inclusive range whose bounds may come in either order: for ["B", "A"] the larger bound is
     * "B", so "AB" matches because "A" <= "AB" <= "B".
     */
    public static boolean compareBetween(List<String> values,String compareStr) {
        String small=values.get(0);
        String big=values.get(1);
        if(big.compareTo(small) > 0){
            return big.compareTo(compareStr) >= 0 && small.compareTo(compareStr) <= 0;
        }else{
            return small.compareTo(compareStr) >= 0 && big.compareTo(compareStr) <= 0;
        }
    }

    private static boolean compareLike(List<String> values,String compareStr) {
        String valueStr=values.get(0);
        return DICompare.compareLike(valueStr, compareStr);
    }

    /**
     * Only a leading or trailing % acts as a wildcard: "%AB%" tests contains, "%AB" tests endsWith
     * and "AB%" tests startsWith. A pattern with no % at either end never matches. For "%" alone
     * the inner text is empty, so every string matches.
     */
    public static boolean compareLike(String valueStr,String compareStr) {
        if(valueStr.startsWith("%") && valueStr.endsWith("%")){
            return compareStr.contains(valueStr.substring(1,Math.max(1,valueStr.length() - 1)));
        }else if(valueStr.startsWith("%")){
            return compareStr.endsWith(valueStr.substring(1));
        }else if(valueStr.endsWith("%")){
            return compareStr.startsWith(valueStr.substring(0,valueStr.length() - 1));
        }
        return false;
    }

    /**
     * EQUALS matches when the string equals any entry of the row's value list.
     */
    private static boolean compareEquals(List<String> values,String compareStr) {
        return values.contains(compareStr);
    }
}
