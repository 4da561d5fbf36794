/*
 * Collects the string keys and markers the analysis-solution code uses for cached cell attributes
 * and page state, plus two cell-count limits and one localized label. The keys are plain
 * constants, so the code that writes a cache entry and the code that reads it stay in step only by
 * referring to the same field.
 */
package kd.fi.bcm.common;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.CommonConstant;

/**
 * 战情分析配置常量
 * 
 */
public class AnalyticsSolutionDataConstant {

    /** 单元格总数阈值 */
    public static final int THRESHOLDCELLS = 20000;
    /** 最大单元格数量 */
    public static final int MAXCELL = 200000;
    /** 判断是否是双击行数据 */
    public static final String DOUBLECLICK = "isDoubleClick";
    /** 判断拖动了多行或者多列数据 */
    public static final String MOREROWORMORECOL = "MoreRowOrMoreCol";
    /**
     * 锁定选中缓存区
     */
    public static final String LOCK_MORE_CELL = "lock_more_cell";
    /** 记录当前所编辑的单元格 */
    public static final String ANALY_CURRENTCELL = "solution_currentcell";

    /** 新版openlevel标志符. */
    public static final String ANALY_OPEN_SIGN = "+  ";
    /**
     * Paired with ANALY_OPEN_SIGN: each is one sign followed by two spaces, so both prefixes are
     * three characters long.
     */
    public static final String ANALY_FOLD_SIGN = "-  ";

    /** 展开选中 -- 缓存. 纬度成员需要展开的条数，需要区分各个纬度. */
    public static final String ANALY_OPENCOUNT = "openCount";
    /** 折叠选中 -- 缓存. 是否是折叠合并标志位 */
    public static final String ANALY_ISMERGE = "isMerge";
    /** 折叠选中 -- 缓存. 纬度成员需要折叠的条数 */
    public static final String ANALY_MERGECOUNT = "mergeCount";

    // 缓存，报表数据单元格的相关属性
    /** 维度对应的自身成员 */
    public static final String ANALY_SELFDIMMEM = "selfDimMem";
    /** 纬度成员在维度树的深度(层次). */
    public static final String ANALY_LEVEL = "level";
    /** 每个单元格对应的纬度成员标志 */
    public static final String ANALY_CELLFLAG = "cellFlag";
    /** 是否是数据单元格 */
    public static final String ANALY_ISDATA = "isData";
    /** 需要展开的纬度所在报表的位置. */
    public static final String ANALY_DIMNUM = "dimNum";
    /** 拖拽出来的数据的纬度成员名称 -- 缓存. */
    public static final String ANALY_MEMNAME = "memName";
    /** 该纬度展开的父纬度成员，例如：产品；收入、成本、当点击展开的是----收入时，收入的父节点就是该产品. */
    public static final String ANALY_OPENPARENT = "openParent";
    /** 需要展开的纬度成员是否是子节点 */
    public static final String ANALY_ISLEAF = "isleaf";
    /** 模板的id */
    public static final String ANALY_ID = "id";
    /** 成员-Number */
    public static final String ANALY_NUMBER = "number";
    /** 成员-ti */
    public static final String ANALY_TI = "ti";
    /** 维度成员-是否参与联合主键. */
    public static final String ANALY_NOTCOMB = "notcomb";
    /** 维度成员，默认为自身成员 */
    public static final String ANALY_DIMMENBER = "dimMember";
    /** 实时查询时，记录展开节点的维度number与纬度下所有成员的number */
    public static final String DIMNUMBER2MEMBNUMBER = "dimNumber2MembNumber";

    /** 私有写回数据变更的模板id-数据模型Number**/
    public static final String INFOTEXT = "infoText";

    public static final String ANALY_ROW_MEMBER = "rowdimmember";
    public static final String ANALY_COL_MEMBER = "coldimmember";

    public static final String ANALY_FILTER_NODATA_MEMBER = "filternodatamember";

    public static final String OPEN_FROM_REPORT = "open_from_report";

    /**
     * Resolved through ResManager at each call rather than held in a constant; the label is looked
     * up under key AnalyticsSolutionDataConstant_0 in the common resource project, with 更多 as the
     * default text.
     */
    public static String getMoreMessage(){
        return ResManager.loadKDString("更多","AnalyticsSolutionDataConstant_0",CommonConstant.FI_BCM_COMMON);
    }

}
