/*
 * Declares a class with no members, so its instances hold no state and add no behaviour.
 */
package kd.fi.bcm.formplugin.mergecontrol;

public class MergeControlListPlugin {
}
