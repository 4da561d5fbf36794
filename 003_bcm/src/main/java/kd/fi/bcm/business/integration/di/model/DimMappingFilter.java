/*
 * Collects cell filter conditions in the order they are added; isEmpty reports whether none were
 * added.
 */
package kd.fi.bcm.business.integration.di.model;

import java.util.ArrayList;
import java.util.List;

public class DimMappingFilter {

    private List<CellFilterInfo> cellInfo = new ArrayList<>();

    public DimMappingFilter(){
    }

    public void addCellInfo(CellFilterInfo cellInfo){
        this.cellInfo.add(cellInfo);
    }


    public List<CellFilterInfo> getCellInfo() {
        return cellInfo;
    }

    /**
     * Replaces the whole list; passing null makes later addCellInfo and isEmpty calls throw.
     */
    public void setCellInfo(List<CellFilterInfo> cellInfo) {
        this.cellInfo = cellInfo;
    }

    public boolean isEmpty(){
        return cellInfo.isEmpty();
    }
}
