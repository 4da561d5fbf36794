/*
 * String keys shared by catalog tree code. The first five name record fields and the last three
 * name page-cache entries, while ROOT_ID is a value rather than a key.
 */
package kd.fi.bcm.spread.common;

/**
 * Field names and page-cache keys of the template catalog tree.
 */
public class TemplateConstant {

    public static final String ID = "id";
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String PARENT = "parent";
    public static final String PARENTID = "parentid";
    /** Parent id of the top catalog. */
    public static final String ROOT_ID = "0";
    public static final String FOCUSNODEID = "focusnodeid";
    public static final String HEADNODEID = "headnodeid";
    public static final String TREELIST = "treelist";
}
