/*
 * Identifies which page started a dynamic-control data request. Each constant carries a lowercase
 * page key that getSourceName returns.
 */
package kd.fi.bcm.business.faranalysis.enums;

/**
 * @description: 动态控件取数时，由哪一页面发起请求
 */
public enum DynamicControlSourceEnum {

    DESIGNANALYSIS("designanalysis"), MYANALYSIS("myanalysis"), THEMEANALYSIS("themeanalysis"), MODULEANALYSIS("moduleanalysis"),ICONPARAMETERS("iconparameters");

    private String sourceName;

    DynamicControlSourceEnum(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getSourceName() {
        return sourceName;
    }
}
