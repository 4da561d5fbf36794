/*
 * Keeps records of the bcm_invchangestatus entity in step with investment data and supplies
 * helpers for investment amounts. updateInvChangeStatus finds the earliest invest date among the
 * given entries and sets status to false on every record of the model whose start time is on or
 * after that date. deleteInvChangeStatus replaces the record for one model, scenario, year and
 * period with a new one whose start and end times come from PeriodUtils. The remaining static
 * methods parse, range-check and convert amounts and share no state.
 */
package kd.fi.bcm.common.util;

import java.math.BigDecimal;
import java.util.Date;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class InvestUtils {

	public static final BigDecimal HUNDRED = new BigDecimal("100");
	
	public static void updateInvChangeStatus(long modelId, DynamicObject[] entryEntity) {
		// An empty array does nothing, with no query and no save.
		if (entryEntity.length > 0) {
			QFilter filters = QFilter.of("modelid = ?", modelId);
			Date early = null;
			// A single pass keeps the smallest investdate seen so far, so the order of the entries
			// does not matter.
			for (DynamicObject entry : entryEntity) {
				Date investDate = entry.getDate("investdate");
				if (early == null) {
					early = investDate;
				} else {
					if (early.after(investDate)) {
						early = investDate;
					}
				}
			}
			// Only records starting on or after the earliest changed date are loaded, so every
			// later period of the model is marked as changed.
			QFilter orFilter = QFilter.of("starttime >= ?", early);
			DynamicObject[] load = BusinessDataServiceHelper.load("bcm_invchangestatus", "id, status", filters.and(orFilter).toArray());
			if (load.length > 0) {
				Stream.of(load).forEach(v -> v.set("status", Boolean.FALSE));
				SaveServiceHelper.save(load);
			}
		}
	}
	
	public static void deleteInvChangeStatus(long model, long scenario, long year, long period){
		QFBuilder qfBuilder = new QFBuilder("modelid", "=", model);
		qfBuilder.add("scenarioid", "=", scenario);
		qfBuilder.add("fyid", "=", year);
		qfBuilder.add("periodid", "=", period);
		// Deleting first keeps at most one record per model, scenario, year and period before the
		// new one is saved with a fresh global id.
		if (QueryServiceHelper.exists("bcm_invchangestatus", qfBuilder.toArray()))
			DeleteServiceHelper.delete("bcm_invchangestatus", qfBuilder.toArray());
		ORM orm = ORM.create();
		DynamicObject dyna = orm.newDynamicObject("bcm_invchangestatus");
		// Index 0 is the period start and index 1 the period end; they become starttime and
		// endtime.
		Date[] from2End = PeriodUtils.calcStartAndEndDate(model, year, period);
		dyna.set("id", GlobalIdUtil.genGlobalLongId());
		dyna.set("modelid", model);
		dyna.set("scenarioid", scenario);
		dyna.set("fyid", year);
		dyna.set("periodid", period);
		dyna.set("starttime", from2End[0]);
		dyna.set("endtime", from2End[1]);
		dyna.set("status", "1");
		SaveServiceHelper.save(dyna.getDataEntityType(), new Object[]{dyna});
	}
	
	/**
	 * True when the amount has at most 6 decimals and at most 13 integer digits. For example,
	 * 1234.5678 has scale 4 and precision 8, so 4 integer digits and true, while 1.1234567 has
	 * scale 7 and gives false.
	 */
	public static boolean checkAmountOutOfRange(BigDecimal investAmount) {
    	int scale = investAmount.scale();
    	int precision = investAmount.precision() - investAmount.scale();
    	return (scale <= 6 && precision <= 13);
    }
	
	/**
	 * Parses the value's text, so numbers and numeric strings both work. Null gives 0.0, and
	 * non-numeric text throws NumberFormatException.
	 */
	public static double convertToDouble(Object investAmount) {
    	return investAmount == null ? BigDecimal.ZERO.doubleValue() :
    		new BigDecimal(investAmount.toString()).doubleValue();
    }

    //值为0时返回 true，否则返回 false
	public static boolean isNullDouble(Double investAmount) {
		return investAmount.compareTo(Double.valueOf("0")) == 0;
	}

    /**
     * Unlike convertToDouble, unparsable input returns null instead of throwing. Trailing zeros
     * are stripped, so "12.500" becomes 12.5 and "100" becomes 1E+2.
     */
    public static BigDecimal convertToBigDecimal(Object investAmount) {
    	BigDecimal bic=BigDecimal.ZERO;
    	try {
    		bic = investAmount == null ? BigDecimal.ZERO :
    			new BigDecimal(new BigDecimal(investAmount.toString()).toPlainString());
		} catch (Exception e) {
			bic=null;
		}finally {
			// The finally block runs on both paths, so a failed parse stays null.
			bic= bic==null ? null: bic.stripTrailingZeros();
		}
        return bic;
    	
    }
	
	/**
	 * Accepts 0 to 100 inclusive; null gives false.
	 */
	public static boolean isPercentNum(BigDecimal num) {
    	if (num != null) {
    		return (num.compareTo(new BigDecimal(100)) <= 0 && num.compareTo(new BigDecimal(0)) >= 0);
    	}
    	return false;
    }
}
