/*
 * Empty subclass that takes all its behaviour from BcmUpgradeService.
 */
package kd.fi.bcm.business.upgrade;

public class ProcessMemberUpgradeService extends BcmUpgradeService {
}
