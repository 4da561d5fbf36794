/*
 * Adjusts analytics-solution data (bcm_analyticssoluentry) on the target side of a transfer. It
 * first runs the common reference remapping. It then rewrites the comma-separated member id lists
 * in the row, column and page dimension entries through the shared PKExchanger. On the bill header
 * itself it stamps the current user as creator and updater. It also makes the base class skip
 * three ordering properties in its generic reference loop.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.RecordLocator;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

@TransferComponent(entityNumber = "bcm_analyticssoluentry")
public class AnalyticsSolutionInputComponent extends CommonBillInputComponent {

    /**
     * Names of base-data properties that the six-argument updateEntityReferPK override reports as
     * already handled, so their values stay as imported.
     */
    private static final Set<String> invalidBasedataProps;

    static {
        invalidBasedataProps = new HashSet<>(Arrays.asList("orderindex", "roworderindex", "colorderindex"));
    }

    public AnalyticsSolutionInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updateEntityReferPK() {
        super.updateEntityReferPK();
        long currUserId = RequestContext.get().getCurrUserId();
        if ("rowdim".equals(entityName.getEntryName())) {
            iteratorBatchProcess(dataObj -> {
                dataObj.set("rowmenberid", replaceNewIds(dataObj.getString("rowmenberid"), "rowmenberid", dataObj.getLong("id")));
            });

        } else if ("coldim".equals(entityName.getEntryName())) {
            iteratorBatchProcess(dataObj -> {
                dataObj.set("columnmenberid", replaceNewIds(dataObj.getString("columnmenberid"), "columnmenberid", dataObj.getLong("id")));
            });

        } else if ("pagedim".equals(entityName.getEntryName())) {
            iteratorBatchProcess(dataObj -> {
                dataObj.set("menberid", replaceNewIds(dataObj.getString("menberid"), "menberid", dataObj.getLong("id")));
            });

        } else if (!entityName.isBillEntry()) {
            iteratorBatchProcess(dataObj -> {
                dataObj.set("createuserid", currUserId);
                dataObj.set("updateuserid", currUserId);
            });
        }
    }

    @Override
    protected boolean updateEntityReferPK(EntityName curEntityName, DynamicObject dynamicObject, String dyOriginPk, String referIdPropName, IDataEntityProperty basedataProp, String propEntityName) {
        // Returning true makes the caller's loop move on without changing the value; false lets
        // the base rules run.
        if (invalidBasedataProps.contains(basedataProp.getName())) {
            return true;
        }
        return false;
    }

    /**
     * For input "11;a,22;b", each comma item is split on ';' and only the part before the first
     * ';' is treated as an old member id. If the exchanger gives 12 for 11 and null for 22, the
     * result is "12;a,22;b". Null or empty input comes back unchanged.
     */
    private String replaceNewIds(String memberIdStr, String processProp, Long pk) {
        if (StringUtils.isEmpty(memberIdStr)) {
            return memberIdStr;
        }
        String[] items = memberIdStr.split(",");
        for (int j = 0; j < items.length; j++) {
            String[] temMem = items[j].split(";");
            if (temMem.length > 0) {
                String memberId = temMem[0];
                Object newMemberId = pkExchanger.getNewPK(new RecordLocator(entityName, processProp, pk), Optional.empty(), memberId, true);
                if (newMemberId != null) {
                    items[j] = items[j].replace(memberId, newMemberId.toString());
                }
            }
        }
        return String.join(",", Arrays.asList(items));
    }
}
