/*
 * Fills the inherited paramMap with two entity names and the member data for a single member: code
 * ATNone, a localized name, parent AuditTrail and sequence 2.
 */
package kd.fi.bcm.business.upgrade;

import kd.bos.dataentity.resource.ResManager;

public class ATNoneUpgradeService extends DimensionUpgradeService {

    @Override
    public void initParamMap() {
        this.paramMap.put("metaMemberTree","bcm_audittrialmembertree");
        this.paramMap.put("metaMember","bcm_audittrialmember");
        this.paramMap.put("memberNumber","ATNone");
        this.paramMap.put("memberName", ResManager.loadKDString("不区分", "ATNoneUpgradeService_0", "fi-bcm-business", new Object[0]));
        this.paramMap.put("memberParentNumber","AuditTrail");
        // The sequence is stored as a string, like every other value in the map.
        this.paramMap.put("memberSeq","2");

    }
}
