/*
 * Marks stored translation status records as updated for one entity, scenario, year, period and
 * process, stamping each with the current user and time. The overload taking a process number
 * resolves it to a process member id through MemberReader and delegates to the id-based overload.
 */
package kd.fi.bcm.business.convert.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ConvertStatusEnum;
import kd.fi.bcm.common.util.QFBuilder;

public class ConvertStatusHelper {

	/**
	 * 按过程编码将折算状态置为已更新
	 */
	public static void resetConvertStatus(long modelId, long orgId, long scenarioId, long yearId, long periodId,
			String processNumber) {
		String modelNumber = MemberReader.findModelNumberById(modelId);
		IDNumberTreeNode processMember = MemberReader.findProcessMemberByNum(modelNumber, processNumber);
		// An unknown process number changes nothing and reports nothing.
		if (processMember != null) {
			resetConvertStatus(modelId, orgId, scenarioId, yearId, periodId, processMember.getId());
		}
	}

	/**
	 * 将折算状态置为已更新；共享主体取其基础主体
	 */
	public static void resetConvertStatus(long modelId, long orgId, long scenarioId, long yearId, long periodId,
			long processId) {
		String modelNumber = MemberReader.findModelNumberById(modelId);
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelNumber, orgId);
		long baseOrgId = orgId;
		// Status rows are keyed by the base entity, so a shared entity node is mapped to its base
		// node's id before querying.
		if (orgNode.isShare()) {
			baseOrgId = orgNode.getBaseTreeNode().getId();
		}
		QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
		qfBuilder.add("entity", "=", baseOrgId).add("scene", "=", scenarioId).add("year", "=", yearId)
				.add("period", "=", periodId).add("process", "=", processId);

		// Every row matching the keys is loaded, whatever its currency or translated currency, and
		// all of them are marked.
		DynamicObject[] dos = BusinessDataServiceHelper.load("bcm_convertstatus",
				"scene.id, scene.number, year.id, year.number, period.id, period.number, entity.id, entity.number, currency.id, currency.number, process.id, process.number, cvtcurrency.id, cvtcurrency.number, status, modifier, modifytime",
				qfBuilder.toArray());

		if (dos != null && dos.length > 0) {
			for (DynamicObject dynamicObject : dos) {
				dynamicObject.set("status", ConvertStatusEnum.UPDATED.getIndex());
				dynamicObject.set("modifier", RequestContext.get().getUserId());
				dynamicObject.set("modifytime", TimeServiceHelper.now());
			}
			// All changed rows are saved in one call; when nothing matches, no save happens.
			SaveServiceHelper.save(dos);
		}
	}
}
