/*
 * Collects the entity and field names used by dimension mapping, grouped as the existing comments
 * show into the mapping list, the mapping settings and the settings' fields.
 */
package kd.fi.bcm.common;

public class DimMappingFieldConstant {
    /**
     * 维度映射
     */
    public static final String BCM_ISBASEENTLIST = "bcm_isbaseentlist";
    public static final String BCM_DIMENSION = "bcm_dimension";
    public static final String BCM_ISDIMMAP = "bcm_isdimmap";

    /**
     * 维度映射设置
     */
    public static final String TAGDIMENSION_ID = "tagdimension_id";
    /**
     * Source and target dimension appear twice: as "*dimension_id" names in this group and as
     * plain "srcdimension"/"tagdimension" names in the field group below.
     */
    public static final String SRCDIMENSION_ID = "srcdimension_id";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String NUMBER = "number";

    /**
     * 维度映射设置(字段)
     */
    public static final String TAGMEMB = "tagmemb";
    public static final String TARGETMEMNUM = "targetmemnum";
    public static final String TAGMEMNAME = "tagmemname";
    public static final String MAPPEDTYPE = "mappedtype";
    public static final String SRC_DIMENSION = "srcdimension";
    public static final String TAG_DIMENSION = "tagdimension";
}
