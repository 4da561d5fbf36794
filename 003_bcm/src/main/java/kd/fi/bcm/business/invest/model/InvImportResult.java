/*
 * Serializable result of a template import, holding the templates imported, those that need
 * replacing, and those that failed.
 */
package kd.fi.bcm.business.invest.model;

import java.io.Serializable;
import java.util.List;

/**
 * 投资导入结果
 */
public class InvImportResult implements Serializable {

	private static final long serialVersionUID = -6958385346158677464L;
	
	/*
	 * 成功导入的模板
	 */
	private List<InvTmplImportInfo> successTmpls;
	/*
	 * 需要替换的模板
	 */
	private List<InvTmplImportInfo> needUpdateTmpls;
	/*
	 * 导入失败的模板
	 */
	private List<InvTmplImportInfo> failTmpls;
	
	/**
	 * Each list is null until its setter runs, and setters keep the caller's list rather than a
	 * copy.
	 */
	public List<InvTmplImportInfo> getSuccessTmpls() {
		return successTmpls;
	}
	public void setSuccessTmpls(List<InvTmplImportInfo> successTmpls) {
		this.successTmpls = successTmpls;
	}
	public List<InvTmplImportInfo> getNeedUpdateTmpls() {
		return needUpdateTmpls;
	}
	public void setNeedUpdateTmpls(List<InvTmplImportInfo> needUpdateTmpls) {
		this.needUpdateTmpls = needUpdateTmpls;
	}
	public List<InvTmplImportInfo> getFailTmpls() {
		return failTmpls;
	}
	public void setFailTmpls(List<InvTmplImportInfo> failTmpls) {
		this.failTmpls = failTmpls;
	}
}
