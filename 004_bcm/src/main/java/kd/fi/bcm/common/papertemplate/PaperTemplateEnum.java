/*
 * An enum with no constants, so it has no values to use.
 */
package kd.fi.bcm.common.papertemplate;

public enum PaperTemplateEnum {
    ;
}
