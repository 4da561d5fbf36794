/*
 * Reverses the review-complete mark on consolidation orgs. It inherits init and doSubmit from the
 * parent, so the org scope, the status rows and the period settings load the same way. Only the
 * per-org screening and the write are overridden. An org passes unless its flow is submitted or
 * its checkstatus is already "B", and every passing row gets checkstatus "B" in one update.
 */
package kd.fi.bcm.business.mergecontrol.check;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.mergecontrol.MergeMessage;
import kd.fi.bcm.common.model.ResultBox;

public class CheckCancelCompleteExecutor extends CheckCompleteExecutor {
    @Override
    public ResultBox check() {
        ResultBox result = ResultBox.of();
        if (needOrgList.isEmpty()) {
            result.add(MergeMessage.EMPTY_DATA.getText());
            return result;
        }

        Set<String> dealOrgNumber = new HashSet<>(needOrgList.size());
        for (DynamicObject org : needOrgList) {
            long orgId = org.getLong("id");
            String orgNumber = org.getString("number");
            // A repeated org number is screened only once; later copies are skipped without a
            // message.
            if (!dealOrgNumber.add(orgNumber)) {
                continue;
            }

            if (OPEN_CM012 && !periodStatusOpenOrgNumbers.contains(orgNumber)) {
                result.add(String.format(MergeMessage.NOT_OPENPERIOD.getText(), orgNumber));
                continue;
            }

            MergeData mergeData = mcStatusMap.get(orgId);
            McStatus mcStatus = mergeData.getMergeStatus();
            DynamicObject ecData = mergeData.getEcData();

            // 归并中 无法操作
            if (mcStatus.getFlow().isSubmit()) {
                result.addError(String.format(MergeMessage.HAS_SUBMIT.getText(), orgNumber));
                continue;
            }

            // 只有复核通过 才可以取消复核
            if ("B".equals(ecData.getString("checkstatus"))) {
                result.addError(String.format(MergeMessage.NO_CHECKSTATUS.getText(), orgNumber));
                continue;
            }

            checkedList.add(org);
        }

        return result;
    }

    @Override
    public ResultBox submit() {
        ResultBox result = ResultBox.of();
        List<DynamicObject> mcList = new ArrayList<>(checkedList.size());
        for (DynamicObject dyn : checkedList) {
            long memberId = dyn.getLong("id");
            MergeData mergeData = mcStatusMap.get(memberId);

            DynamicObject mcData = mergeData.getEcData();
            // Writing "B" makes these rows pass the parent's check again, because that check
            // rejects only "C".
            mcData.set("checkstatus", "B");
            mcList.add(mcData);
        }

        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.update(mcList.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                tx.markRollback();
                result.addError(e.toString());
            }
        }
        return result;
    }
}
