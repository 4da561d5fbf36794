/*
 * Holds the constants for check templates, check runs and intercompany reconciliation: form
 * identifiers, parameter keys, and the code values stored in status and option fields. Four
 * unmodifiable lists hold six parallel field names each; position i names the field for dimension
 * i+1. Flag values are Strings in some groups and ints in others, so each must be compared with
 * equals or == to match its own type.
 */
package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Unlike BCMConstant, this class has no private constructor, so it can be instantiated, although
 * every member is static.
 */
public final class CheckConstant {

    /**
     * 内部交易检查--核对类型--常量值
     */

    /** 检查项维度字段*/
    public static final List<String> PRESET_COM_DIMFIELDS = Collections
            .unmodifiableList(Arrays.asList("com_dim1", "com_dim2", "com_dim3", "com_dim4", "com_dim5", "com_dim6"));
    /**
     * Index 0 holds "elimdim1" and index 5 holds "elimdim6". Because the list is wrapped as
     * unmodifiable, add or set throws UnsupportedOperationException.
     */
    public static final List<String> PRESET_ELIM_DIMFIELDS = Collections
            .unmodifiableList(Arrays.asList("elimdim1", "elimdim2", "elimdim3", "elimdim4", "elimdim5", "elimdim6"));
    /**
     * Uses the same 1-to-6 numbering as the other lists, so one index selects the matching entry
     * in each list.
     */
    public static final List<String> PRESET_DIMFIELDS = Collections
            .unmodifiableList(Arrays.asList("dim1", "dim2", "dim3", "dim4", "dim5", "dim6"));
    /**
     * Six entries, like the other three lists and like BCMConstant.MAX_DIMENSION_COUNT.
     */
    public static final List<String> PRESET_DIMNUMBERS = Collections
            .unmodifiableList(Arrays.asList("dimNumber1", "dimNumber2", "dimNumber3", "dimNumber4", "dimNumber5", "dimNumber6"));

    /** 检查模板*/
    public static final String FORM_CHECKTMPL = "bcm_checktmpl";

    /** 检查模板分录*/
    public static final String FORM_CHECKTMPLENTRY = "bcm_checktmplentry";

    /** 检查模板分配*/
    public static final String FORM_CHECKTMPL_ASSIGN = "bcm_checktmplassign";

    /** 检查模板分配分录*/
    public static final String FORM_CHECKTMPLASSIGN_ENTRY = "bcm_checktmplassignentry";

    /** 检查模板集*/
    public static final String FORM_CHECKTMPLCATALOG = "bcm_checktmplcatalog";

    /** 检查方案执行实体记录*/
    public static final String FORM_CHECKRECORD_ENT = "bcm_checkrecord";

    /** 检查方案执行 记录*/
    public static final String FORM_CHECKRECORD = "bcm_checkrecord";

    /** 检查方案执行 记录分录*/
    public static final String FORM_CHECKRECORDENTRY = "bcm_checkrecordentry";

    /** 关联执行的编号*/
    public static final String BCM_CHECKRECORDID = "bcm_checkrecordid";


    /** 检查平衡检查页面 记录*/
    public static final String FORM_CHECKBALANCE = "bcm_checkbalance";

    /** 检查模板布局表单*/
    public static final String FORM_CHECKTMPLLAYOUT = "bcm_checktmpl_layout";

    /** 检查简单提醒*/
    public static final String FORM_CHECKSMARTNOTICE = "bcm_checksmartnotice";

    /** 自定义检索范围控制类型--begin*/
    public static final char SPLIT_KEY = '@';

    /**
     * A char separator, like SPLIT_KEY; it must be compared as a char or turned into a String
     * before it is used in split.
     */
    public static final char SPLIT_ENT = '&';
    /**
     * Also the leading text of every PRESET_DIMFIELDS entry, for example "dim" + "3" gives "dim3".
     */
    public static final String KEY_DIM = "dim";
    /**
     * Plus a number gives the PRESET_ELIM_DIMFIELDS entries, for example "elimdim1". Note that
     * "elimdim1".startsWith("dim") is false.
     */
    public static final String KEY_ELIMDIM = "elimdim";
    /**
     * Its counterpart below is "elim" plus this value, the same pattern as KEY_ELIMDIM and
     * KEY_DIM.
     */
    public static final String CTL_DETAILSCOPE = "detailscope";
    /**
     * Equals "elim" + CTL_DETAILSCOPE.
     */
    public static final String CTL_ELIMDETAILSCOPE = "elimdetailscope";
    /** 自定义检索范围控制类型--end*/

    /**检查模板权限分类*/
    public static final String CHECKTMPL_PERM = "checkTmplPerm";

    /**检查模板表单（移动）*/
    public static final String CHECKTMPL_LEMOVE = "bcm_checktmplmove";


    /**检查模板表单（按模板检查界面布局）*/
    public static final String CHECKTMPL_LAYOUT = "bcm_checktmpllayout";

    /**检查模板从层级引用表单（按模板检查界面布局）*/
    public static final String CHECKTMPL_LAYOUTFROM = "bcm_checktmpllayoutfrom";

    /** 配置具体的成员编码*/
    public static final List<String> noLeafNodeList = Arrays.asList("ICEntity","ICOEntity","ICTotal","InternalCompany");

    /** 差异项：差异帐款*/
    public static final String DIFFITEM_1 = "1001";
    /** 差异项：状态差异*/
    public static final String DIFFITEM_2 = "1002";

    /** 借贷方向：借方*/
    public static final String DC_0 = "101";
    /** 借贷方向：贷方*/
    public static final String DC_1 = "102";

    /** 是否自动联动*/
    public static final int CHECKTMPL_ISLINKAGE_AUTO = 1;
    /**
     * The linkage codes are ints: 1 automatic, 0 manual, 2 none.
     */
    public static final int CHECKTMPL_ISLINKAGE_MANNAL = 0;
    /**
     * Comes after automatic and manual even though its value, 2, is the highest of the three.
     */
    public static final int CHECKTMPL_ISLINKAGE_NONE = 2;

    /** 是否启用*/

    public static final String CHECKTMPL_DISABLE = "0";

    /**
     * The enable flags are Strings ("0" and "1"), unlike the int linkage codes, so compare them
     * with equals.
     */
    public static final String CHECKTMPL_ENABLE = "1";

    /** 检查方案执行类型： 按报表检查*/
    public static final String CHECKEXECUTETYPE_MAINPAGE = "0";

    /** 检查方案执行类型： 按模板检查界面中合并检查 */
    public static final String CHECKEXECUTETYPE_MERGE = "1";

    /** 对账的时候，被删除的明细对应的关联调整分录*/
    public static final String KEY_CHECK_DELETED_ADJUSTDATAS = "deleted_AdjustDatas";

    /** 对账的时候，新增被新增明细对应的关联调整分录*/
    public static final String KEY_CHECK_ADDED_ADJUSTDATAS = "addeded_AdjustDatas";

    /** 过滤框的条件：本方及对方*/
    public static final String CHECK_DATA_MYOP = "0";

    /**
     * Filter code "1" means own side only; "0" above means both sides.
     */
    public static final String CHECK_DATA_MY = "1";

    /**
     * Filter code "2" means counterpart only.
     */
    public static final String CHECK_DATA_OP = "2";

    /**
     * An int row count for batched database work; as a compile-time constant it is inlined into
     * the classes that read it.
     */
    public static final int DB_BATCH_SIZE = 10000;


    /** 是否需要自动抵销----开始*/
    /** 0-手工提交到抵销表*/
    public static final String ISAUTOELIM_MANUAL = "0";
    /** 1-自动提交到抵销表*/
    public static final String ISAUTOELIM_AUTO = "1";
    /** 2-按层级求和提交到抵销表*/
    public static final String ISAUTOELIM_SUM = "2";
    /** 是否需要自动抵销----结束*/


    /** 内部交易对账-年初数和或期初处理-开始*/
    /** 0-不采取任何处理，下期再处理*/
    public static final String CHECK_ORG_DISPOSAL_NEXTPERIOD = "0";
    /** 1-本期处理*/
    public static final String CHECK_ORG_DISPOSAL_CURRPERIOD = "1";
    /** 2-下年处理*/
    public static final String CHECK_ORG_DISPOSAL_NEXTYEAR = "2";
    /** 内部交易对账-年初数和或期初处理-结束*/

}
