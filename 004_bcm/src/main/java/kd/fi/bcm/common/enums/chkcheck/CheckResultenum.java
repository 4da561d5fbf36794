/*
 * Lists six check outcomes coded 1 to 6, from success through errors to completion. The
 * constructor stores a label loaded at class initialisation, but getName reloads the label through
 * ResManager on each call. It falls back to that stored copy only for a code without a case.
 */
package kd.fi.bcm.common.enums.chkcheck;

import kd.bos.dataentity.resource.ResManager;

public enum CheckResultenum {
	SUCCESS(getSuccess(), 1), REMIND(getRemind(), 2), FAIL(getFail(), 3), NOFORMULA(getNoFormula(), 4),ERROR(getError(),5),COMPLETE(getComplete(),6);

	private String name;
	private int index;

	private CheckResultenum(String name, int index) {
		this.name = name;
		this.index = index;
	}

	public String getName() {
		// Each of the codes 1 to 6 has its own case here. The stored name below is returned only
		// if a constant is added without a matching case, and in that case the label stays in the
		// language loaded at class initialisation.
		switch (index) {
		case 1:
			return getSuccess();
		case 2:
			return getRemind();
		case 3:
			return getFail();
		case 4:
			return getNoFormula();
		case 5:
			return getError();
		case 6:
			return getComplete();
		default:
			break;
		}
		return name;
	}

	public int getIndex() {
		return index;
	}
	
	private static String getSuccess() {
		return ResManager.loadKDString("成功", "CheckResultenum_0", "fi-bcm-common", new Object[0]);
	}
	
	private static String getRemind() {
		return ResManager.loadKDString("提示", "CheckResultenum_1", "fi-bcm-common", new Object[0]);
	}
	
	private static String getFail() {
		return ResManager.loadKDString("失败", "CheckResultenum_2", "fi-bcm-common", new Object[0]);
	}
	
	private static String getNoFormula() {
		return ResManager.loadKDString("未设置勾稽检查公式", "CheckResultenum_3", "fi-bcm-common", new Object[0]);
	}
	
	private static String getError() {
		return ResManager.loadKDString("校验异常", "CheckResultenum_4", "fi-bcm-common", new Object[0]);
	}
	private static String getComplete() {
		return ResManager.loadKDString("校验完成", "CheckResultenum_5", "fi-bcm-common", new Object[0]);
	}
}
