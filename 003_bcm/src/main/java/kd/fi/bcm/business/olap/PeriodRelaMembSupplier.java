/*
 * Resolves relative period and year keywords against a fixed cube, year and period. The previous
 * period and previous year are computed on first request and then cached. Any other member name
 * passes through unchanged.
 */
package kd.fi.bcm.business.olap;

import java.util.Optional;

import kd.fi.bcm.common.util.PeriodUtils;

public class PeriodRelaMembSupplier implements IRelaMembSupplier<String, String> {

    private static final long serialVersionUID = 1L;
    private String cube;
    private String year;
    private String period;
    private String scenario;

    private boolean isIncludeAdjust = false;
    /**
     * Null means not yet computed; an empty string records that PeriodUtils found no previous
     * value.
     */
    private String lastPeriod;
    private String lastYear;

    public PeriodRelaMembSupplier(String cube, String year, String period, boolean isIncludeAdjust) {
        this.cube = cube;
        this.year = year;
        this.period = period;
        this.isIncludeAdjust = isIncludeAdjust;
    }

    /**
     * Only this constructor sets a scenario; the others leave it null.
     */
    public PeriodRelaMembSupplier(String cube, String year, String period, String scenario) {
        this.cube = cube;
        this.year = year;
        this.period = period;
        this.scenario = scenario;
        this.isIncludeAdjust = false;
    }

    public PeriodRelaMembSupplier(String cube, String year, String period) {
        this(cube, year, period, false);
    }

    @Override
    public String access(String member) {
        if ("CurrentPeriod".equals(member)) {
            return this.period;
        } else if ("LastPeriod".equals(member)) {
            if (this.lastPeriod == null) {
                // The isIncludeAdjust flag is passed to the lookup; it is false unless the first
                // constructor set it.
                Optional<String> opt = PeriodUtils.getLastPeriod(this.cube, this.period, this.isIncludeAdjust);
                this.lastPeriod = opt.isPresent() ? opt.get() : "";
            }

            return this.lastPeriod;
        } else if ("CurrentYear".equals(member)) {
            return this.year;
        } else if ("LastYear".equals(member)) {
            // Uses the same lazy caching as LastPeriod, based on the stored year.
            if (this.lastYear == null) {
                Optional<String> opt = PeriodUtils.getLastYear(this.cube, this.year);
                this.lastYear = opt.isPresent() ? opt.get() : "";
            }

            return this.lastYear;
        }

        // Unrecognized names, including null, are returned as they are; for example, access("M01")
        // yields M01.
        return member;
    }

    @Override
    public String getCurrentPeriod() {
        return this.period;
    }

    @Override
    public String getCurrentYear() {
        return this.year;
    }

    @Override
    public String getCurrentScenario() {
        return this.scenario;
    }

    @Override
    public String getModelNumber() {
        return this.cube;
    }
}
