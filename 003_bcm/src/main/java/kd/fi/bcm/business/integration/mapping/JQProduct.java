/*
 * JQ product whose preset base data is a single Entity row backed by the org unit entity; it adds
 * nothing after presetting and has no combine order.
 */
package kd.fi.bcm.business.integration.mapping;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * JQ
 *
 */
class JQProduct extends AbstractOutProduct {

    @Override
    public boolean isMulti(String entityName) {
        // Checks containment within the empty string, so the result is true only when entityName
        // is empty.
        return "".contains(entityName);
    }

    @Override
    protected String[][] initPreData() {
        // Each row is number, localized name and entity number.
        return new String[][]{
                {"Entity", ResManager.loadKDString("组织", "IProduct_1", "fi-bcm-business", new Object[0]), "ds_orgunit"}
        };
    }

    @Override
    public String[][] getCombineSeq() {
        return new String[][]{
        };
    }

    @Override
    public boolean hasExpr() {
        return false;
    }

    /**
     * No extra work is done after the base data is preset.
     */
    @Override
    protected void afterPreBaseEntityData(DynamicObject scheme) {
    }

}
