/*
 * Moves one model's check-formula settings from the CS process member to Rpt. readyUpgradeData
 * loads the model's CS, Rpt, IRpt and EIRpt process members that are not shared storage. It then
 * rewrites quoted "BP.CS" references to "BP.RPT" in the formula texts of every check-formula
 * setting, replaces two label phrases in the display texts, and remaps process-dimension range
 * members. It also builds an SQL update that moves status rows to EIRpt. saveData persists the
 * settings and runs that update, so readyUpgradeData must run first; the fields setDys and
 * updateSql carry the state between the two calls.
 */
package kd.fi.bcm.business.upgrade;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.enums.StorageTypeEnum;

public class CHKUpgradeService extends AbstractUpgradeService {

	public CHKUpgradeService(List<String> parentNumbers, String number, LocaleString name, UpgradeContext context) {
		super(parentNumbers, number, name, context);
	}

	/**
	 * Settings rewritten by readyUpgradeData; while it is still null, saveData skips the save.
	 */
	DynamicObject[] setDys;

	@Override
	protected void saveData() {
		if (setDys != null) {
			SaveServiceHelper.save(setDys);
		}

		// updateSql stays empty when there is neither a deleted CS id nor a positive IRpt id, and
		// then no status update runs.
		if (StringUtils.isNotEmpty(updateSql)) {
			DB.execute(DBRoute.of("bcm"), updateSql);
		}
	}

	String updateSql = "";

	@Override
	protected void readyUpgradeData() {
		/*
		 * 更新 校验公式设置 中的公式
		 */
		QFilter bpFilter = new QFilter("number", "in", Lists.newArrayList("CS", "Rpt", "IRpt", "EIRpt"));
		// Shared-storage process members are left out, so only the model's own members are mapped.
		QFilter typeFilter = new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());

		DynamicObject[] bps = BusinessDataServiceHelper.load("bcm_processmembertree", "id,dimension.id,number",
				new QFilter[] { new QFilter("model", "=", context.getModelId()), bpFilter, typeFilter });

		// Keyed by member number; later lookups of "Rpt", "IRpt" or "EIRpt" return null when that
		// member was not loaded.
		Map<String, DynamicObject> num2bp = new HashMap<>(2);

		// Process dimension id, read from the loaded members; it stays 0 when none were loaded.
		long dim_bpid = 0L;
		for (DynamicObject bp : bps) {
			dim_bpid = bp.getLong("dimension.id");
			num2bp.put(bp.getString("number"), bp);
		}

		DynamicObject[] sets = BusinessDataServiceHelper.load("bcm_chkformulasetting",
				"leftformula,lformulatemp,rightformula,rformulatemp,vformula,chineseformula,fixdimtxt,memberrange.dimension,memberrange.memberid",
				new QFilter[] { new QFilter("model", "=", context.getModelId()) });

		for (DynamicObject set : sets) {
			// The match includes the surrounding double quotes, and the same rewrite is applied to
			// each formula and to its template text.
			set.set("leftformula", set.getString("leftformula").replaceAll("\"BP.CS\"", "\"BP.RPT\""));
			set.set("lformulatemp", set.getString("lformulatemp").replaceAll("\"BP.CS\"", "\"BP.RPT\""));
			set.set("rightformula", set.getString("rightformula").replaceAll("\"BP.CS\"", "\"BP.RPT\""));
			set.set("rformulatemp", set.getString("rformulatemp").replaceAll("\"BP.CS\"", "\"BP.RPT\""));
			set.set("vformula", set.getString("vformula").replaceAll("\"BP.CS\"", "\"BP.RPT\""));
			// The two label replacements run one after the other on the same field, and the second
			// reads the value written by the first.
			set.set("chineseformula",
					set.getString("chineseformula").replaceAll("合并报表", "报表调整后"));
			set.set("chineseformula",
					set.getString("chineseformula").replaceAll("个别报表", "报表"));

			set.set("fixdimtxt",
					set.getString("fixdimtxt").replaceAll("合并报表", "报表调整后"));
			set.set("fixdimtxt", set.getString("fixdimtxt").replaceAll("个别报表", "报表"));

			for (DynamicObject d : set.getDynamicObjectCollection("memberrange")) {
				Long bp_cs_id = context.getDel_bps().get("CS");
				// Only range entries in the process dimension whose member is the deleted CS id
				// are moved to the Rpt member id.
				if (d.getLong("dimension.id") == dim_bpid) {
					// When the model has no Rpt member, the range entry is left unchanged.
					if (bp_cs_id != null && d.getLong("memberid") == bp_cs_id && num2bp.get("Rpt") != null) {
						d.set("memberid", num2bp.get("Rpt").getLong("id"));
					}
				}
			}
		}

		Long bp_cs_id = context.getDel_bps().get("CS");

		DynamicObject bp_irpt = num2bp.get("IRpt");
		// The id falls back to the deleted-member map when IRpt is no longer loaded, so it may be
		// null.
		Long bp_irpt_id = bp_irpt != null ? bp_irpt.getLong("id") : context.getDel_bps().get("IRpt");

		DynamicObject eirptDy = num2bp.get("EIRpt");
		// Status rows are moved to this EIRpt member id.
		long eirptId = eirptDy.getLong("id");

		StringBuilder updateSqlBuilder = new StringBuilder("update t_bcm_status set fprocess = ");
		updateSqlBuilder.append(eirptId).append(" where fprocess in (");
		StringBuilder whereSql = new StringBuilder();

		// CS takes precedence and IRpt is used only without it; for example, deleted CS id 100
		// with IRpt 200 gives "where fprocess in (100);".
		if (bp_cs_id != null) {
			whereSql.append(bp_cs_id).append(",");
		} else if (bp_irpt_id > 0L) {
			whereSql.append(bp_irpt_id).append(",");
		}

		// The settings are handed to saveData even when no status update is built.
		this.setDys = sets;

		if (whereSql.length() > 0) {
			// Drops the trailing comma, so "100," becomes "100" inside the parentheses.
			this.updateSql = updateSqlBuilder.append(whereSql.substring(0, whereSql.length() - 1)).append(");")
					.toString();
		}

	}

}
