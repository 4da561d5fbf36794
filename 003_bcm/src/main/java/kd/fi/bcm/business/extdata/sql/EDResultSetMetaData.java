/*
 * Keeps the ordered list of result columns together with a name-to-index map that is built
 * alongside it, so rows can find a column's position by name.
 */
package kd.fi.bcm.business.extdata.sql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EDResultSetMetaData {

    private List<EDColumn> colMetaDatas;
    private Map<String, Integer> snapshot;


    public EDResultSetMetaData() {
        this.colMetaDatas = new ArrayList<>();
        this.snapshot = new HashMap<>();
    }

    public boolean addColumnMeta(String colName){
        // The index is the list size before the add, so the first column gets 0; adding a
        // duplicate name appends another column and points the name at the newer index.
        this.snapshot.put(colName,colMetaDatas.size());
        return colMetaDatas.add(new EDColumn(colName,colMetaDatas.size()));
    }

    /**
     * 获取列下标，不存在时返回-1
     * @param colName
     * @return
     */
    public int getColIndex(String colName){
        return this.snapshot.getOrDefault(colName,-1) ;
    }

    public int getColumCount(){
      return  colMetaDatas.size();
    }

    public List<EDColumn> getColMetaDatas() {
        return colMetaDatas;
    }


}
