/*
 * Both entry points run the same bcm_modelperm query, returning the model id plus each entry's
 * users and user type, and hand the rows to the inherited upgradeStart. upgrade() first sets app,
 * permType and appId, and it covers every model of the CM report type.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

public class ModelAdminPermDir2RoleUpgradeService extends CommonAdminPermDir2RoleUpgradeService {


	/**
	 * Limits the query to one model of the CM type and leaves app, permType and appId unset.
	 */
	public Map<String, Object> upgradeTest(Long modelId) {
		QFilter appfilter = new QFilter("model.ReportType", "=", ApplicationTypeEnum.CM.getOIndex());
		appfilter.and("model.id", "=", modelId);
		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_modelperm", "model.id as model,modelpermentry.eusers as user,modelpermentry.etype as usertype", new QFilter[]{appfilter});
		return upgradeStart(doc);
	}
	
	@Override
	public Map<String, Object> upgrade() {
		app=ApplicationTypeEnum.CM;
		permType="DIM_BCM_MODEL";
		appId="11H66HLOX4IC";
		QFilter appfilter = new QFilter("model.ReportType", "=", app.getOIndex());
		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_modelperm", "model.id as model,modelpermentry.eusers as user,modelpermentry.etype as usertype", new QFilter[]{appfilter});
		return upgradeStart(doc);
	}

	
}
