/*
 * Hands out sequential codes by passing a thread-safe counter, starting at 0, to
 * ExcelUtils.int2pos; reset restarts the sequence.
 */
package kd.fi.bcm.spread.formula;

import java.util.concurrent.atomic.AtomicInteger;

import kd.fi.bcm.common.util.ExcelUtils;

public class EncoderService {
	private AtomicInteger incrementer = new AtomicInteger(0);

	public String getCode() {
		return ExcelUtils.int2pos(incrementer.getAndIncrement());
	}

	public void reset() {
		incrementer.set(0);
	}
}
