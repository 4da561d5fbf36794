/*
 * Lists, for each application number, which dimension numbers go in the "page" area and which go
 * in the "rank" area. Most of these numbers come from DimTypesEnum. The static lookup picks a
 * constant by area and application. For the CM page area, it chooses between two lists using a
 * work-paper flag.
 */
package kd.fi.bcm.common.enums.template;

import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;

public enum DefaultDimAreaEnum {
    BCM_PAGE(ApplicationTypeEnum.CM.appnum, "page", new String[] {DimTypesEnum.SCENARIO.getNumber(), DimTypesEnum.DATASORT.getNumber(),
        DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.CURRENCY.getNumber(), DimTypesEnum.PROCESS.getNumber(),
        DimTypesEnum.AUDITTRIAL.getNumber(), DimTypesEnum.MULTIGAAP.getNumber()}),
    BCM_RANK(ApplicationTypeEnum.CM.appnum, "rank", new String[] {DimTypesEnum.ACCOUNT.getNumber(), DimTypesEnum.CHANGETYPE.getNumber()}),
    /**
     * This has the same app and area as BCM_PAGE, which comes first, so the matching loop never
     * stops on it and it is reached only through the work-paper branch. Compared with BCM_PAGE, it
     * leaves out currency, process and audit trial.
     */
    BCM_WP_PAGE(ApplicationTypeEnum.CM.appnum, "page", new String[] {DimTypesEnum.SCENARIO.getNumber(), DimTypesEnum.DATASORT.getNumber(),
            DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.MULTIGAAP.getNumber()}),

	/**
	 * "Project11" is a literal dimension number that does not come from DimTypesEnum.
	 */
	EB_PAGE(ApplicationTypeEnum.EB.appnum, "page", new String[] {DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.YEAR.getNumber(),
			DimTypesEnum.CURRENCY.getNumber(), DimTypesEnum.AUDITTRIAL.getNumber(), "Project11"}),
	EB_RANK(ApplicationTypeEnum.EB.appnum, "rank", new String[] {DimTypesEnum.ACCOUNT.getNumber(), DimTypesEnum.PERIOD.getNumber()}),

	RPT_PAGE(ApplicationTypeEnum.RPT.appnum, "page", new String[] {DimTypesEnum.SCENARIO.getNumber(), DimTypesEnum.ENTITY.getNumber(),
			DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.CURRENCY.getNumber(), DimTypesEnum.PROCESS.getNumber(),
			DimTypesEnum.AUDITTRIAL.getNumber(), DimTypesEnum.MULTIGAAP.getNumber()}),
	RPT_RANK(ApplicationTypeEnum.RPT.appnum, "rank", new String[] {DimTypesEnum.ACCOUNT.getNumber(), DimTypesEnum.CHANGETYPE.getNumber()}),
    
    BGMD_PAGE(ApplicationTypeEnum.BGMD.appnum, "page", new String[] {DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.YEAR.getNumber(), DimTypesEnum.CURRENCY.getNumber()}),
    BGMD_RANK(ApplicationTypeEnum.BGMD.appnum, "rank", new String[] {DimTypesEnum.ACCOUNT.getNumber(), DimTypesEnum.PERIOD.getNumber()});
    private String app;
    private String[] numbers;
    private String area;

    public String getApp() {
        return app;
    }

    /**
     * Callers get the constant's own array, not a copy.
     */
    public String[] getNumbers() {
        return numbers;
    }

    public String getArea() {
        return area;
    }

    DefaultDimAreaEnum(String app, String area, String[] numers) {
        this.app = app;
        this.area = area;
        this.numbers = numers;
    }

    /**
     * Returns the first constant whose area and app equal the arguments, or null when none does; a
     * null area matches nothing. For "page" with the CM number, isWorkPaper true gives BCM_WP_PAGE
     * and false gives BCM_PAGE. For other pairs the flag is ignored, so "rank" with the EB number
     * gives EB_RANK.
     */
    public static DefaultDimAreaEnum getDefaultDimAreaEnumByArea(String area, String app, boolean isWorkPaper) {
        for (DefaultDimAreaEnum d : DefaultDimAreaEnum.values()) {
            if (d.getArea().equals(area) && d.getApp().equals(app)) {
                if ("page".equals(d.getArea()) && ApplicationTypeEnum.CM.appnum.equals(d.getApp())) {
                    return isWorkPaper ? DefaultDimAreaEnum.BCM_WP_PAGE : DefaultDimAreaEnum.BCM_PAGE;
                }
                return d;
            }
        }
        return null;
    }
}
