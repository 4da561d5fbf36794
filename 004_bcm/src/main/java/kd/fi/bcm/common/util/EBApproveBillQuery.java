/*
 * Checks whether the approve bills for a template list a given task process id. It loads bills in
 * any status other than "A" that have an entry for the template. Their serialized task-process id
 * sets are gathered one bill at a time. The bill entity is chosen by getFormidByAppId from the
 * application number.
 */
package kd.fi.bcm.common.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * 差异申请单数据装载类
 */
public class EBApproveBillQuery {

	private static final String CON_BILLAPPID = "appindexid";

	/**
	 * 差异申请单是否包含该差异ID
	 * 
	 * @param appID
	 *            当前体系
	 * @param tempId
	 *            当前报告表
	 * @param taskProcessId
	 *            差异ID
	 */
	public Boolean isApproveBillContainsTaskProcessId(String appID,Long tempId, String taskProcessId) {
		// 加载包含当前新建报告表的差异申请单
		QFilter qFilter = new QFilter("entryentity.tempid", "=", tempId).and("billstatus", "!=", "A");
		QFilter qAppFilter = getApproveBilFilter(appID);
		// The application filter is combined only when one is returned.
		if(qAppFilter!=null) {
			qFilter.and(qAppFilter);
		}
		QFilter[] qfilterArray = new QFilter[] { qFilter };

		String selectFiled = "id,dim_datatype,dimensionjson,dim_year,dim_period,dim_version,entryentity.tempid,entryentity.taskprocessjson,entryentity.pagedimjson ";
		// The form id comes from getFormidByAppId, which returns an empty string for application
		// numbers other than EB and BGM.
		DynamicObject[] approvebills = BusinessDataServiceHelper.load(getFormidByAppId(appID), selectFiled, qfilterArray);
		Set<String> taskProcessIdSet = new HashSet<>();
		// 加载差异
		for (DynamicObject doc : approvebills) {
			DynamicObjectCollection dt = (DynamicObjectCollection) doc.get("entryentity");
			for (int i = 0; i < dt.size(); i++) {
				// String.valueOf turns a null field into the text "null", which the next check
				// skips.
				String strTaskProcessIdjson = String.valueOf(dt.get(i).get("taskprocessjson"));// 差异Id
				if (!strTaskProcessIdjson.equalsIgnoreCase("null")) {
					@SuppressWarnings("unchecked")
					Set<String> taskSet = (Set<String>) ObjectSerialUtil.deSerializedBytes(strTaskProcessIdjson);
					taskProcessIdSet.addAll(taskSet);
				}
			}
			// Ids accumulate across bills, so after each bill the check covers every bill loaded
			// so far and returns true at the first hit.
			if (taskProcessIdSet.contains(taskProcessId))
				return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	public QFilter getApproveBilFilter(String appID) {
		QFilter qFilter = null;
		if(!ApplicationTypeEnum.EB.getAppnum().equalsIgnoreCase(appID) && ApplicationTypeEnum.EB.getOIndex().equalsIgnoreCase(appID)) {
		}else {
		}
		if(!ApplicationTypeEnum.BGM.getAppnum().equalsIgnoreCase(appID) && ApplicationTypeEnum.BGM.getOIndex().equalsIgnoreCase(appID)) {
		}else {
		}
		
		return qFilter;
	}
	
	
	private String getFormidByAppId(String appID) {
		String strReturn="";
		// Both checks ignore case; EB maps to bcm_eb_approvebill and BGM to eb_approvebill.
		if(ApplicationTypeEnum.EB.getAppnum().equalsIgnoreCase(appID)) {
			strReturn = "bcm_eb_approvebill";
		}
		if(ApplicationTypeEnum.BGM.getAppnum().equalsIgnoreCase(appID)) {
			strReturn = "eb_approvebill";
		}
			
		return strReturn;
	}
	
}
