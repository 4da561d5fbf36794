/*
 * Importing plugin with no overrides; ImportingPlugin supplies all of its behavior.
 */
package kd.fi.bcm.formplugin.disclosure.perm;

import kd.bos.form.plugin.ImportingPlugin;

public class FidmBatchImportingPlugin extends ImportingPlugin {

}
