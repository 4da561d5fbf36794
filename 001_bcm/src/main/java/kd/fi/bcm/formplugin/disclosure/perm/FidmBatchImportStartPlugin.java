/*
 * Import start plugin that takes all of its behavior from ImportStartPlugin unchanged.
 */
package kd.fi.bcm.formplugin.disclosure.perm;

import kd.bos.form.plugin.ImportStartPlugin;

public class FidmBatchImportStartPlugin extends ImportStartPlugin{

}
