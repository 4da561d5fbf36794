/*
 * Turns a numeric aggregation code into an AggOperators value and wraps it with a member number in
 * an AggFactorMetadataItem for the OLAP data source. Both overloads map codes 1 to 5 the same way:
 * 1 PLUS, 2 SUBTRACT, 3 MULTIPLY, 4 DIVIDE and 5 NoConsolidationInCurrentDimension.
 */
package kd.fi.bcm.business.util;

import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.olap.dataSources.AggOperators;

public class OlapUtils {
    public static AggFactorMetadataItem createAggFactorMetadataItem(long id, String number, int aggOprt){
        // In this overload any other code, such as 0 or 6, becomes ERROR.
        AggOperators operator = null;
        switch (aggOprt)
        {
            case 1:
                operator = AggOperators.PLUS;
                break;
            case 2:
                operator = AggOperators.SUBTRACT;
                break;
            case 3:
                operator = AggOperators.MULTIPLY;
                break;
            case 4:
                operator = AggOperators.DIVIDE;
                break;
            case 5:
                operator = AggOperators.NoConsolidationInCurrentDimension;
                break;
            default:
                operator=AggOperators.ERROR;
                break;
        }
        // The long id is passed as its decimal string, so 1001 becomes "1001".
        return new AggFactorMetadataItem(String.valueOf(id),number,operator);
    }

    public static AggFactorMetadataItem createAggFactorMetadataItem(String number, int aggOprt){
        AggOperators operator;
        switch (aggOprt)
        {
            case 1:
                operator = AggOperators.PLUS;
                break;
            case 2:
                operator = AggOperators.SUBTRACT;
                break;
            case 3:
                operator = AggOperators.MULTIPLY;
                break;
            case 4:
                operator = AggOperators.DIVIDE;
                break;
            case 5:
                operator = AggOperators.NoConsolidationInCurrentDimension;
                break;
            // Here an unknown code becomes NoConsolidationInAnyDimension instead of ERROR, and the
            // item is built without an id.
            default:
                operator=AggOperators.NoConsolidationInAnyDimension;
               break;
        }
        return new AggFactorMetadataItem(number,operator);
    }
}
