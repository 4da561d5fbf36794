/*
 * Declares no members of its own; all behaviour is inherited from BcmUpgradeService.
 */
package kd.fi.bcm.business.upgrade;

public class AccountMemberUpgradeService extends BcmUpgradeService {
}
