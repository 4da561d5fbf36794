/*
 * Callback that adds extra scope to an AggScriptBuilder.
 */
package kd.fi.bcm.business.allinone.service;

import kd.fi.bcm.business.script.AggScriptBuilder;

@FunctionalInterface
public interface IAggSpecialScopeAdd {

	void  accept(AggScriptBuilder aggBuilder);
}
