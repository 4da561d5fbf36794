/*
 * A class with no fields or methods; it has no behaviour.
 */
package kd.fi.bcm.formplugin.invest;

public class InvShareRelaImportNewPlugin {
}
