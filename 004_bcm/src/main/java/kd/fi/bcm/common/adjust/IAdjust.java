/*
 * Key-value contract for adjustment objects: implementors supply raw get, set and getData, and the
 * defaults expose model, scenario, year and period ids.
 */
package kd.fi.bcm.common.adjust;

public interface IAdjust {

	default Long getModelId() {
		// Casts directly, so a stored value that is not a Long throws ClassCastException, and a
		// missing value returns null.
		return (Long) get("model");
	}

	default void setModelId(Long modelId) {
		set("model", modelId);
	}

	default Long getScenarioId() {
		return (Long) get("scenario");
	}

	default void setScenarioId(final Long scenarioId) {
		set("scenario", scenarioId);
	}

	default Long getYearId() {
		return (Long) get("year");
	}

    default void setYearId(final Long yearId) {
		set("year", yearId);
	}

	default Long getPeriodId() {
		return (Long) get("period");
	}
	
	default void setPeriodId(final Long periodId) {
		set("period", periodId);
	}

	void set(String key, Object value);

	Object get(String key);

    Object getData();
}
