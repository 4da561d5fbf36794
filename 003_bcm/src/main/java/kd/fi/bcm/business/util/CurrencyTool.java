/*
 * Tells whether a currency number is one of three fixed transaction currency codes held in an
 * unmodifiable list.
 */
package kd.fi.bcm.business.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CurrencyTool {
	private  static final List<String> TRANS_CURRENCY = Collections.unmodifiableList(Arrays.asList("EC", "PC", "DC"));


	/**
	 * 是否交易货币
	 */
	public static boolean isTransCurrency(String currencyNum) {
		return TRANS_CURRENCY.contains(currencyNum);
	}

}
