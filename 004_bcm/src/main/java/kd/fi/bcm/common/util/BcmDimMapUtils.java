/*
 * Returns the distinct values of one column of t_bcm_dsmapping, whose name is the argument
 * prefixed with f, so "x" reads column fx; the list follows the order in which the database
 * returns the groups.
 */
package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.fi.bcm.common.BCMConstant;

public class BcmDimMapUtils {
    public static List<String> distinctDatas(String selectProperties) {
        List<String> list = new ArrayList<String>();
        if (null == selectProperties) {
            throw new IllegalArgumentException();
        }
        // the value becomes part of a column name, so only identifier characters are accepted
        if (!selectProperties.matches("\\w*")) {
            throw new IllegalArgumentException();
        }
        // An empty argument passes the check and names the column f.
        String sql = "SELECT f"+selectProperties+" from t_bcm_dsmapping group by f"+selectProperties;
        DataSet dataSet = DB.queryDataSet("t_bcm_dsmapping", BCMConstant.DBROUTE, sql);
        try {
            for (Row object : dataSet) {
                String  value= object.getString("f"+selectProperties);
                list.add(value);
            }
        } finally {
            // The data set is closed even when reading a row fails.
            dataSet.close();
        }
        return list;
    }
}
