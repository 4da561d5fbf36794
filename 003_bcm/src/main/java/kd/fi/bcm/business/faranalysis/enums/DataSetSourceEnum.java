/*
 * Names where a data-set request comes from, preview or normal, each with a lowercase key returned
 * by getSourceName.
 */
package kd.fi.bcm.business.faranalysis.enums;

/**
 * @description: 数据集请求的来源
 */
public enum DataSetSourceEnum {

    PREVIEW("preview"),NORMAL("normal");

    private String sourceName;

    DataSetSourceEnum(String souceName) {
        this.sourceName = souceName;
    }

    public String getSourceName() {
        return sourceName;
    }
}
