/*
 * Holds the model, entity, year, period and scenario members, plus four boolean switches, and
 * travels as JSON via toString and cast2Self. Each member is stored as an id with its number. They
 * are set in pairs, so the two always change together. addDimension picks the matching pair setter
 * from a dimension type. setBooleanValue sets all four switches in one call.
 */
package kd.fi.bcm.common.msservice.param;

import java.io.IOException;

import kd.bos.exception.KDBizException;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.common.enums.DimTypesEnum;

public class MergeControlParam {

	private long modelId;
	private String modelNum;
	private long orgId;
	private String orgNum;
	private long fyId;
	private String fyNum;
	private long periodId;
	private String periodNum;
	private long scenarioId;
	private String scenarioNum;

	private boolean calcAll;
	private boolean check;
	private boolean elim;
	private boolean recordShare;

	/**
	 * Maps ENTITY to the org pair, YEAR to fy, PERIOD to period and SCENARIO to scenario. For
	 * example, addDimension(PERIOD, 7L, "M07") sets periodId 7 and periodNum "M07".
	 */
	public void addDimension(DimTypesEnum dim, long memberId, String memberNum) {
		switch (dim) {
		case ENTITY:
			setOrg(memberId, memberNum);
			break;
		case YEAR:
			setFy(memberId, memberNum);
			break;
		case PERIOD:
			setPeriod(memberId, memberNum);
			break;
		case SCENARIO:
			setScenario(memberId, memberNum);
			break;
		// Any other dimension type is ignored without error. Members never set keep id 0 and a
		// null number.
		default:
			// do nothing

		}
	}

	public void setModel(long modelId, String modelNum) {
		this.modelId = modelId;
		this.modelNum = modelNum;
	}

	public void setOrg(long orgId, String orgNum) {
		this.orgId = orgId;
		this.orgNum = orgNum;
	}

	public void setFy(long fyId, String fyNum) {
		this.fyId = fyId;
		this.fyNum = fyNum;
	}

	public void setPeriod(long periodId, String periodNum) {
		this.periodId = periodId;
		this.periodNum = periodNum;
	}

	public void setScenario(long scenarioId, String scenarioNum) {
		this.scenarioId = scenarioId;
		this.scenarioNum = scenarioNum;
	}

	/**
	 * There is no setter for a single flag, so changing one switch means passing all four again.
	 */
	public void setBooleanValue(boolean calcAll, boolean check, boolean elim, boolean recordShare) {
		this.calcAll = calcAll;
		this.check = check;
		this.elim = elim;
		this.recordShare = recordShare;
	}

	public long getModelId() {
		return modelId;
	}

	public String getModelNum() {
		return modelNum;
	}

	public long getOrgId() {
		return orgId;
	}

	public String getOrgNum() {
		return orgNum;
	}

	public long getFyId() {
		return fyId;
	}

	public String getFyNum() {
		return fyNum;
	}

	public long getPeriodId() {
		return periodId;
	}

	public String getPeriodNum() {
		return periodNum;
	}

	public long getScenarioId() {
		return scenarioId;
	}

	public String getScenarioNum() {
		return scenarioNum;
	}

	public boolean isCalcAll() {
		return calcAll;
	}

	public boolean isCheck() {
		return check;
	}

	public boolean isElim() {
		return elim;
	}

	public boolean isRecordShare() {
		return recordShare;
	}

	@Override
	public String toString() {
		try{
			return JSONUtils.toString(this);
		}catch (IOException e){
			throw new KDBizException(e.getMessage());

		}
	}

	public static MergeControlParam cast2Self(String json){
		try {
			return JSONUtils.cast(json, MergeControlParam.class);
		}catch (IOException e){
			throw new KDBizException(e.getMessage());
		}
	}
}
