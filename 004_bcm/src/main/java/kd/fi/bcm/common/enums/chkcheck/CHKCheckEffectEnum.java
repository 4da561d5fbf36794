/*
 * Defines three effects a check result can have on reporting, keyed by the codes "1", "2" and "3".
 * Each constant stores a name loaded when the enum class is initialised, but getName loads the
 * ResManager text again on every call instead of returning that fixed copy.
 * getCHKCheckEffectByIndex maps a stored code back to its constant.
 */
package kd.fi.bcm.common.enums.chkcheck;

import kd.bos.dataentity.resource.ResManager;

public enum CHKCheckEffectEnum {

	TipAndNotReport(getTipAndNotReport(), "1"), // 提示且禁止上报
	NoteAndReport(getNoteAndReport(), "2"), // 批注后可上报
	TipAndReport(getTipAndReport(), "3"); // 仅提示可上报

	private String name;
	private String index;

	private CHKCheckEffectEnum(String name, String index) {
		this.name = name;
		this.index = index;
	}

	public String getName() {
		switch (index) {
		case "1":
			return getTipAndNotReport();
		case "2":
			return getNoteAndReport();
		case "3":
			return getTipAndReport();
		default:
			break;
		}
		// Reached only for a code without a case above; each of the three constants has one.
		return name;
	}

	public String getIndex() {
		return index;
	}

	public static CHKCheckEffectEnum getCHKCheckEffectByIndex(String index) {
		for (CHKCheckEffectEnum p : CHKCheckEffectEnum.values()) {
			if (p.getIndex().equals(index)) {
				return p;
			}
		}
		// An unknown or null code ends here with an exception rather than returning null, so
		// callers must pass one of "1", "2" or "3".
		throw new RuntimeException("error permEnum value : " + index);
	}

	private static String getTipAndNotReport() {
		return ResManager.loadKDString("提示且禁止上报", "CHKCheckEffectEnum_0", "fi-bcm-common", new Object[0]);
	}
	private static String getNoteAndReport() {
		return ResManager.loadKDString("批注后可上报", "CHKCheckEffectEnum_1", "fi-bcm-common", new Object[0]);
	}
	private static String getTipAndReport() {
		return ResManager.loadKDString("仅提示可上报", "CHKCheckEffectEnum_2", "fi-bcm-common", new Object[0]);
	}
}
