/*
 * Holds, for each application number and dimension entity, a default member number and an integer
 * range. The constants are grouped under the CM, RPT, EB and BGMD application numbers, and each
 * group repeats a similar set of dimensions with its own defaults. Some ranges come from RangeEnum
 * and others are a literal 0. The static lookup finds the one setting for an entity within an
 * application. The returned constant exposes app, entity, number and range both as public final
 * fields and through getters.
 */
package kd.fi.bcm.common.enums.template;

import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.RangeEnum;

public enum DefaultDimSettingEnum {

    BCM_YEAR(ApplicationTypeEnum.CM.appnum, DimEntityNumEnum.YEAR.getEntityNum(), "AllYear",RangeEnum.VALUE_40.getValue()),
    BCM_PERIOD(ApplicationTypeEnum.CM.appnum, DimEntityNumEnum.PERIOD.getEntityNum(), "M_YearTotal", RangeEnum.VALUE_40.getValue()),
    BCM_SCENARIO(ApplicationTypeEnum.CM.appnum, DimEntityNumEnum.SCENARIO.getEntityNum(),"MRpt", RangeEnum.VALUE_10.getValue()),
    BCM_CURRENCY(ApplicationTypeEnum.CM.appnum, DimEntityNumEnum.CURRENCY.getEntityNum(),"Currency", RangeEnum.VALUE_40.getValue()),
    BCM_AUDITTRIAL(ApplicationTypeEnum.CM.appnum, DimEntityNumEnum.AUDITTRIAL.getEntityNum(),"EntityInput", RangeEnum.VALUE_50.getValue()),
    /**
     * A range of 0 is passed here directly instead of a RangeEnum value, as it is for every other
     * constant given 0.
     */
    BCM_MYCOMPANY(ApplicationTypeEnum.CM.appnum, DimEntityNumEnum.MYCOMPANY.getEntityNum(),"MCNone", 0),
    BCM_INTERCOMPANY(ApplicationTypeEnum.CM.appnum, DimEntityNumEnum.INTERCOMPANY.getEntityNum(),"ICNone", 0),
    BCM_DATASORT(ApplicationTypeEnum.CM.appnum, DimEntityNumEnum.DATASORT.getEntityNum(),"Actual", RangeEnum.VALUE_10.getValue()),
    
    /**
     * The RPT group repeats the CM defaults, values included, but has no DATASORT constant.
     */
    RPT_YEAR(ApplicationTypeEnum.RPT.appnum, DimEntityNumEnum.YEAR.getEntityNum(), "AllYear",RangeEnum.VALUE_40.getValue()),
    RPT_PERIOD(ApplicationTypeEnum.RPT.appnum, DimEntityNumEnum.PERIOD.getEntityNum(), "M_YearTotal", RangeEnum.VALUE_40.getValue()),
    RPT_SCENARIO(ApplicationTypeEnum.RPT.appnum, DimEntityNumEnum.SCENARIO.getEntityNum(),"MRpt", RangeEnum.VALUE_10.getValue()),
    RPT_CURRENCY(ApplicationTypeEnum.RPT.appnum, DimEntityNumEnum.CURRENCY.getEntityNum(),"Currency", RangeEnum.VALUE_40.getValue()),
    RPT_AUDITTRIAL(ApplicationTypeEnum.RPT.appnum, DimEntityNumEnum.AUDITTRIAL.getEntityNum(),"EntityInput", RangeEnum.VALUE_50.getValue()),
    RPT_MYCOMPANY(ApplicationTypeEnum.RPT.appnum, DimEntityNumEnum.MYCOMPANY.getEntityNum(),"MCNone", 0),
    RPT_INTERCOMPANY(ApplicationTypeEnum.RPT.appnum, DimEntityNumEnum.INTERCOMPANY.getEntityNum(),"ICNone", 0),
    
    /**
     * The EB group has no PERIOD or MYCOMPANY constant. Its scenario default is "NoScenario" with
     * range 0, and it adds DATETYPE, CHANGETYPE, PROCESS and a version entry.
     */
    EB_YEAR(ApplicationTypeEnum.EB.appnum, DimEntityNumEnum.YEAR.getEntityNum(),"AllYear", RangeEnum.VALUE_40.getValue()),
    EB_SCENARIO(ApplicationTypeEnum.EB.appnum, DimEntityNumEnum.SCENARIO.getEntityNum(),"NoScenario", 0),
    EB_CURRENCY(ApplicationTypeEnum.EB.appnum, DimEntityNumEnum.CURRENCY.getEntityNum(),"Currency", RangeEnum.VALUE_40.getValue()),
    EB_AUDITTRIAL(ApplicationTypeEnum.EB.appnum, DimEntityNumEnum.AUDITTRIAL.getEntityNum(),"EntityInput", RangeEnum.VALUE_50.getValue()),
    EB_DATETYPE(ApplicationTypeEnum.EB.appnum, DimEntityNumEnum.DATETYPE.getEntityNum(),"Budget", 0),
    EB_CHANGETYPE(ApplicationTypeEnum.EB.appnum, DimEntityNumEnum.CHANGETYPE.getEntityNum(),"CurrentPeriod", 0),
    EB_INTERCOMPANY(ApplicationTypeEnum.EB.appnum, DimEntityNumEnum.INTERCOMPANY.getEntityNum(),"ICNone", 0),
    EB_PROCESS(ApplicationTypeEnum.EB.appnum, DimEntityNumEnum.PROCESS.getEntityNum(),"IRpt", 0),
    /**
     * The entity here is a literal string rather than a value from DimEntityNumEnum.
     */
    EB_VERSION(ApplicationTypeEnum.EB.appnum, "bcm_eb_versionmembertree","VNone", 0),
    
    /**
     * BGMD gives AUDITTRIAL a range of 0, where the CM, RPT and EB groups use VALUE_50. Its
     * DATETYPE default is "Actual" with VALUE_10, where EB uses "Budget" with 0.
     */
    BGMD_YEAR(ApplicationTypeEnum.BGMD.appnum, DimEntityNumEnum.YEAR.getEntityNum(), "AllYear", RangeEnum.VALUE_40.getValue()),
    BGMD_PERIOD(ApplicationTypeEnum.BGMD.appnum, DimEntityNumEnum.PERIOD.getEntityNum(), "M_YearTotal", RangeEnum.VALUE_40.getValue()),
    BGMD_SCENARIO(ApplicationTypeEnum.BGMD.appnum, DimEntityNumEnum.SCENARIO.getEntityNum(), "NoScenario", 0),
    BGMD_CURRENCY(ApplicationTypeEnum.BGMD.appnum, DimEntityNumEnum.CURRENCY.getEntityNum(), "Currency", RangeEnum.VALUE_40.getValue()),
    BGMD_AUDITTRIAL(ApplicationTypeEnum.BGMD.appnum, DimEntityNumEnum.AUDITTRIAL.getEntityNum(), "EntityInput", 0),
    BGMD_INTERCOMPANY(ApplicationTypeEnum.BGMD.appnum, DimEntityNumEnum.INTERCOMPANY.getEntityNum(), "ICNone", 0),
    BGMD_DATETYPE(ApplicationTypeEnum.BGMD.appnum, DimEntityNumEnum.DATETYPE.getEntityNum(), "Actual", RangeEnum.VALUE_10.getValue()),
    BGMD_PROCESS(ApplicationTypeEnum.BGMD.appnum, DimEntityNumEnum.PROCESS.getEntityNum(), "IRpt", 0),
    BGMD_CHANGETYPE(ApplicationTypeEnum.BGMD.appnum, DimEntityNumEnum.CHANGETYPE.getEntityNum(), "CurrentPeriod", 0);

    public  final String app;
    public  final String entity;
    public  final String number;
    public  final int range;

    DefaultDimSettingEnum(String app,String entity, String number, int range){
        this.app = app;
        this.entity = entity;
        this.number = number;
        this.range = range;
    }

    public int getRange() {
		return range;
	}

	public String getApp() {
        return app;
    }

    public String getEntity() {
        return entity;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Scans the constants in declaration order and returns the first whose entity and app both
     * equal the arguments, or null if none does. For example, the YEAR entity number with the CM
     * number reaches BCM_YEAR first, because it is the first constant, giving number "AllYear" and
     * the range of RangeEnum.VALUE_40.
     */
    public static DefaultDimSettingEnum getDefaultDimSettingEnumByEntity(String entity, String app) {
        for (DefaultDimSettingEnum d : DefaultDimSettingEnum.values()) {
            if (d.getEntity().equals(entity) && d.getApp().equals(app)) { return d; }
        }
        return null;
    }
}
