/*
 * Base for permission upgrades, reporting "base_perm_table" as their upgrade type.
 */
package kd.fi.bcm.business.upgrade;

public abstract class CommonPermItemsUpgradeService extends BcmUpgradeService {

    @Override
    protected String getUpgradeType() {
        return "base_perm_table";
    }
}
