/*
 * Declares an empty class with no fields, methods or superclass.
 */
package kd.fi.bcm.formplugin.disclosure.perm;

public class FidmUnionPermPlugin {

}
