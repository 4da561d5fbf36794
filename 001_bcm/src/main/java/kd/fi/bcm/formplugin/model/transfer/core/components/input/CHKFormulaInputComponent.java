/*
 * Remaps member references in check-formula settings (bcm_chkformulasetting) on the target side.
 * After the base class has handled keys and references, each memberrange entry record gets
 * memberid set to the new key the PKExchanger returns. The lookup uses the record's primary key as
 * the locator.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.RecordLocator;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

@TransferComponent(entityNumber = "bcm_chkformulasetting")
public class CHKFormulaInputComponent extends CommonBillInputComponent {


    public CHKFormulaInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updateEntityReferPK() {
        super.updateEntityReferPK();
        // The header and any other entries keep only the base class results; no member remapping
        // happens for them.
        if ("memberrange".equals(entityName.getEntryName())) {
            iteratorBatchProcess(dataObj -> {
                dataObj.set("memberid", pkExchanger.getNewPK(
                        new RecordLocator(entityName, "id", dataObj.getPkValue()),
                        Optional.empty(), dataObj.getString("memberId"), true));
            });
        }
    }
}
