/*
 * Holds one dimension-mapping import error, made up of the sheet name, the row number and the
 * message, and formats it as one localised line of text. toString leaves out the row part when the
 * row number is 0.
 */
package kd.fi.bcm.business.integration.model;

import kd.bos.dataentity.resource.ResManager;

/**
 * 维度导入，错误信息封装
 *
 */
public class ImportFailData {

    /**
     * Excel sheet 名称
     */
    private String sheetName;
    /**
     * 错误行号
     */
    private int rowNum;
    /**
     * 错误详细描述
     */
    private String failMsg;


    public ImportFailData(String sheetName, int rowNum, String failMsg) {
        this.sheetName = sheetName;
        this.rowNum = rowNum;
        this.failMsg = failMsg;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public int getRowNum() {
        return rowNum;
    }

    public void setRowNum(int rowNum) {
        this.rowNum = rowNum;
    }

    @Override
    public String toString() {
        // A row number of 0 is taken to mean the error has no row, so only the sheet and message
        // are shown. Otherwise, for example, sheet "A", row 3 and message "x" fill the second
        // pattern. Both forms end with a line break.
        if (0 == rowNum) {
            return String.format(ResManager.loadKDString("维度映射[%1$s]: %2$s", "ImportFialData2", "fi-bcm-business"), sheetName, failMsg) +
                    "\n";
        } else {
            return String.format(ResManager.loadKDString("维度映射[%1$s]第[%2$s]行: %3$s", "ImportFialData1", "fi-bcm-business"), sheetName, rowNum, failMsg) +
                    "\n";
        }
    }
}
