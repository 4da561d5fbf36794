/*
 * Looks up EPM client packages for the current user and answers either with the record that
 * exactly matches a given version or, in latest mode, with the newest record above it.
 * getEpmClientPackageInfoByVersion queries enabled records and normalizes both version strings.
 * For upgrades it filters them with compareVersion, tags each hit through getFullVersion, and
 * passes the list to GetLatestVersion, which merges the remarks into the winner. No state is kept
 * between calls.
 */
package kd.fi.bcm.formplugin.excel.action;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.excel.dto.EpmClientVersion;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 版本升级Action类
 */
public class ExcelVersionAction {

	/**
	 * Returns null when no enabled record is visible to the user, when no record matches in exact
	 * mode, or when no record is newer in latest mode. The param map must hold a Boolean under
	 * isLatest and a non-null value under version.
	 */
	public static EpmClientVersion getEpmClientPackageInfoByVersion(Map<String, Object> param) {

		String selectFields = "version,remark,attach.fbasedataid.url url";
		List<QFilter> qFilters = new ArrayList<QFilter>(4);
		qFilters.add(new QFilter("status", "=", true));
		// A record is visible if its whitelist names the current user or has no entries at all.
		qFilters.add(
				new QFilter("userwhitelist.fbasedataid", "=", RequestContext.get().getCurrUserId()).or(new QFilter("userwhitelist.fbasedataid", "is null", null)));
		DynamicObjectCollection clientInfos = QueryServiceHelper.query("bcm_epmclient_info", selectFields, qFilters.toArray(new QFilter[0]), "version desc");
		if (clientInfos.isEmpty())
			return null;

		boolean isLatest = (Boolean) param.get("isLatest");
		List<EpmClientVersion> epmVersions = new ArrayList<EpmClientVersion>(16);
		// Both sides drop every V and are upper-cased and trimmed, so "v5.0.1 " and "5.0.1"
		// compare equal.
		String version = param.get("version").toString().toUpperCase().replace("V", "").trim();
		for (DynamicObject clientInfo : clientInfos) {
			String versionTarget = clientInfo.getString("version").toUpperCase().replace("V", "").trim();
			if (isLatest) {
				int compareRes = compareVersion(version, versionTarget);
				// A negative result means the record's version is newer than the caller's.
				if (compareRes < 0) {
					EpmClientVersion epmClientVersion = new EpmClientVersion();
					epmClientVersion.setVersion(clientInfo.getString("version"));
					epmClientVersion.setRemark(clientInfo.getString("remark"));
					epmClientVersion.setUrl(clientInfo.getString("url"));
					epmClientVersion.setFullVersion(getFullVersion(versionTarget));
					epmVersions.add(epmClientVersion);
				}
			} else {
				// Exact mode returns the first match in descending version order and leaves
				// fullVersion unset.
				if (version.equals(versionTarget)) {
					EpmClientVersion epmClientVersion = new EpmClientVersion();
					epmClientVersion.setVersion(clientInfo.getString("version"));
					epmClientVersion.setRemark(clientInfo.getString("remark"));
					epmClientVersion.setUrl(clientInfo.getString("url"));
					return epmClientVersion;
				}
			}
		}
		if (isLatest && epmVersions.size() > 0)
			return GetLatestVersion(epmVersions);
		return null;
	}

	/**
	 * Returns negative, zero or positive like compareTo, but only for two three-part strings; any
	 * other shape yields 0, so such records are never treated as newer. Major and minor parts
	 * compare first by length and then by characters, so "10" beats "9" without parsing.
	 */
	private static int compareVersion(String version1, String version2) {
		// 版本格式：主版本号.次版本号.修复号
		String[] versionArray1 = version1.split("\\.");
		String[] versionArray2 = version2.split("\\.");
		int diff = 0;
		if (versionArray1.length == 3 && versionArray2.length == 3) {
			for (int index = 0; index < 2; index++) {
				diff = versionArray1[index].length() - versionArray2[index].length();
				if (diff != 0) {
					return diff;
				}

				diff = versionArray1[index].compareTo(versionArray2[index]);
				if (diff != 0) {
					return diff;
				}
			}

			// The patch part is read like a decimal fraction: "1" pads to 1000 and "12" to 1200,
			// so 5.0.1 is older than 5.0.12.
			String thridStr1 = StringUtils.rightPad(versionArray1[2], 4, "0");
			String thridStr2 = StringUtils.rightPad(versionArray2[2], 4, "0");
			diff = Integer.parseInt(thridStr1) - Integer.parseInt(thridStr2);
			diff = diff != 0 ? diff : versionArray1.length - versionArray2.length;
		}
		return diff;
	}

	/**
	 * Builds a fixed-width form, so 5.1.2 becomes 0005.0001.2000. It needs three parts, which
	 * holds here because it is only called after compareVersion returned a negative result.
	 */
	private static String getFullVersion(String version) {
		String[] versionArray = version.split("\\.");
		String first = StringUtils.leftPad(versionArray[0], 4, "0");
		String second = StringUtils.leftPad(versionArray[1], 4, "0");
		String third = StringUtils.rightPad(versionArray[2], 4, "0");
		return String.format("%s.%s.%s", first, second, third);
	}
	
	private static EpmClientVersion GetLatestVersion(List<EpmClientVersion> versions) {
		// Relies on EpmClientVersion's natural ordering, and the last element after sorting is the
		// one returned.
		Collections.sort(versions);
		String remarks = "";
		// Non-empty remarks are joined in sorted order with no separator, so the returned record
		// carries the notes of every collected newer release.
		for (EpmClientVersion version : versions) {
			if(!StringUtil.isEmptyString(version.getRemark()))
				remarks = remarks.concat(version.getRemark());
		}
        EpmClientVersion latest = versions.get(versions.size() - 1);
        latest.setRemark(remarks);
        return latest;
	}
}
