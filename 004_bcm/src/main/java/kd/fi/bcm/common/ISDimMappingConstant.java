/*
 * Collects the field and entry keys used by dimension-mapping schemes, along with the
 * source-system codes and the special member values a mapping can use. Every member is a plain
 * String constant, so the class holds no state and needs no setup.
 */
package kd.fi.bcm.common;

public class ISDimMappingConstant {

	public static final String DIMMAP_TYPE = "mappedtype";//映射类型
	public static final String SCHEME = "scheme";//维度映射方案
	public static final String TAG_DIM_DEF_VALUE = "tagdimdefvalue";//默认成员
	public static final String SRC_DIM_DEF_VALUE = "srcdimdefvalue";//默认成员
	public static final String SRC_MEM_NUM = "srcmemnum";//源维度成员
	public static final String FIELD = "field";//取数公式

	public static final String DIMMAP_TARG_ENTRY = "isdimmaptargentry";//维度映射出方案
	public static final String DIMMAP_SRC_ENTRY = "isdimmapsrcentry";//维度映射入方案
	public static final String DIMMAP_TARG_DEF_ENTRY = "isdimmaptargdefval";//维度映射出方案，默认出方案
	public static final String DIMMAP_SRC_DEF_ENTRY = "isdimmapsrcdefval";//维度映射入方案，默认入方案

	/**
	 * Keys naming the source and target dimension fields of a mapping, matching the src and tag
	 * prefixes used by the default-value keys above.
	 */
	public static final String SRC_DIMENSION = "srcdimension";
	public static final String TAG_DIMENSION = "tagdimension";

	//系统数据源定义
	public static final String SRC_MIDLIB = "MIDLIB";
	public static final String SRC_XEXTEND = "XEXTEND";
	public static final String SRC_NGACC = "NGACC";
	public static final String SRC_JQ = "JQ";
	public static final String SRC_JQONLINE = "JQONLINE";
	public static final String SRC_EASACC = "EASACC";
	public static final String SRC_EXCEL = "EXCEL";
	public static final String SRC_NGBGMODEL = "NGBGMODEL";
	public static final String SRC_NGCMMODEL = "NGCMMODEL";
	public static final String SRC_NGFRMODEL = "NGFRMODEL";


	public static final String TAG_STAR = "*";//维度成员的取数公式，默认用“*”
	/**
	 * TAG_IGNORE is a literal token kept beside the default star formula; both are member values,
	 * not field keys.
	 */
	public static final String TAG_IGNORE = "IGNORE";

	public static final String TAG_MYCOMPANY = "$ECur";//映射成本集的表全局公司字段，取本单位
}
