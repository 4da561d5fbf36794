/*
 * Placeholder formula named "CVT": fillBack ignores the result map and getKey returns null, so
 * this fillBack never sets a value.
 */
package kd.fi.bcm.business.formula.model;

import java.util.Map;

/**
*
* @Description 转换公式, 占个位
*/
public class CvtFormula extends Formula{
    @Override
    public void fillBack(Map<String, Object> result) {

    }

    @Override
    public String getKey() {
        return null;
    }

    @Override
    public String getName() {
        return "CVT";
    }
}
