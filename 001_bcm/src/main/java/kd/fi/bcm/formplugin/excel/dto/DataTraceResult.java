/*
 * Pairs a trace number and trace text with the list of source items behind a traced value. The
 * list is stored and returned as the same object, with no copy.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.List;

import kd.fi.bcm.business.integrationnew.model.DataTraceFromItem;

public class DataTraceResult {
    private String traceNum;
    private String tractInfo;
    private List<DataTraceFromItem> dataTraceFromList;

    public String getTraceNum() {
        return traceNum;
    }

    public void setTraceNum(String traceNum) {
        this.traceNum = traceNum;
    }

    public String getTractInfo() {
        return tractInfo;
    }

    public void setTractInfo(String tractInfo) {
        this.tractInfo = tractInfo;
    }

    public List<DataTraceFromItem> getDataTraceFromList() {
        return dataTraceFromList;
    }

    /**
     * Callers that change the list after setting it also change what this result holds.
     */
    public void setDataTraceFromList(List<DataTraceFromItem> dataTraceFromList) {
        this.dataTraceFromList = dataTraceFromList;
    }
}
