/*
 * Variant whose value cannot be replaced after construction: setObject and setEmpty leave it
 * unchanged and instead log an error with a stack trace.
 */
package kd.fi.bcm.spread.common.variant;

import kd.bos.logging.LogFactory;

class ConstantVariant extends Variant {
	private static final long serialVersionUID = 8408012622915876887L;

	ConstantVariant(Object src, int vt) {
		super(src, vt);
	}

	ConstantVariant(boolean src) {
		super(src);
	}

	ConstantVariant(int src) {
		super(src);

	}

	public void setObject(Object value, int vt) {
		catchThief();
	}

	public void setEmpty() {
		catchThief();
	}

	private void catchThief() {
		// Throwing and catching at once captures the caller's stack trace for the log entry.
		try {
			throw new RuntimeException("woo woo woo ~~~~~~catch a thief!!!!!help~~~~~~~");
		} catch (Throwable t) {
			LogFactory.getLog(Variant.class).error("=====================gr gr gr gr who touch my cheese!!!!!=============", t);
		}
	}
}
