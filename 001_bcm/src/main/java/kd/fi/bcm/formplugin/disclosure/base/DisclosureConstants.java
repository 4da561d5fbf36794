/*
 * Holds the shared string keys used in data exchanged between disclosure forms and their page
 * scripts, along with the app id, the table-of-contents key and the success and failure codes. The
 * PropsDataType enum names the kinds of data a page can be sent, such as initial data, saves,
 * previews, refreshes and error returns. CallBackType names the callback events, such as saving,
 * variable and dataset edits, dimension and module actions, and document-changed checks. Each enum
 * keeps only its constant names and carries no values of its own.
 */
package kd.fi.bcm.formplugin.disclosure.base;

public class DisclosureConstants {

    /**
     * JS通讯属性
     */
    public static final String KEY_DATATYPE = "dataType";
    /**
     * Each KEY_ constant is a distinct property name; giving two of them the same string would
     * make their entries collide in any map keyed by these names.
     */
    public static final String KEY_PAGECONFIG = "pageConfig";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_I18N = "i18n";
    public static final String KEY_DESIGNMODE = "designMode";
    public static final String KEY_DATA = "data";
    public static final String KEY_GBVARLIST = "gbVarList";//公共变量
    public static final String KEY_LOCALVARLIST = "localVarList";//所属变量（指报告本身的）
    public static final String KEY_GBDATASETLIST = "gbDatasetList";//公共数据集
    public static final String KEY_LOCALDATASETLIST = "localDatasetList";//所属数据集（指报告本身的）
    public static final String KEY_ITEMLIST = "itemList";
    public static final String KEY_BOOKMARKLIST = "bookmarkList";//书签
    public static final String KEY_DIMLIST = "dimList";//引用成员维度列表
    public static final String KEY_MODULELIST = "moduleList";//组件列表
    public static final String KEY_PRIMARYKEY = "primaryKey";
    /**
     * Unlike the other keys, the time key is the single letter "t".
     */
    public static final String KEY_TIME = "t";//时间
    public static final String KEY_ISRESET = "isReset";

    /**
     * Same value as the "fidm" prefix of entity numbers such as fidm_report and fidm_template used
     * by the plugins here.
     */
    public static final String APPID = "fidm";
    /**
     * 文档目录Key
     */
    public static final String TOC_CONTENTS = "Table of Contents";

    /**
     * 返回成功的参数值
     */
    public static final String DATARESULT = "dataResult";// 数据交互结果（后端之间交互）
    /**
     * Both codes are four-character strings, so "0000" is not the same as a numeric 0 and must be
     * compared as text.
     */
    public static final String SUCCESSCODE = "0000";
    public static final String FAILCODE = "0001";

    /**
     * 页面通讯时，data的type值
     */
    public enum PropsDataType {
        /**
         * 初始化数据(包括各下拉项、章节、文档)
         */
        DATA_INIT,
        /**
         * 保存数据(包括保存上一次章节、下一次章节、切换模板、保存文档)
         */
        DATA_SAVE,
        /**
         * 章节全量刷新(删除所有数据，重新从后台获取)
         */
        DATA_CLEAR,
        /**
         * 预览模板数据(可在父页面预览，也可在向导页预览)
         */
        DATA_PREVIEW,
        /**
         * 预览子节点
         */
        DATA_PREVIEW_CHAPTER,
        /**
         * 外置数据结束光标的返回结果
         */
        DATA_GETITEMID_RESULT,
        /**
         * 刷新变量下拉数据
         */
        DATA_VAR_REFRESH,
        /**
         * 刷新数据集下拉数据
         */
        DATA_DS_REFRESH,
        /**
         * 数据集选择F7，添加和新建重新加载数据
         */
        DATA_DS_F7_RESULT,
        /**
         * 数据集过滤后，返回的过滤结果
         */
        DATA_DS_FILTER_RESULT,
        /**
         * 数据集公式编辑结果
         */
        DATA_DATASET_FORMULA_RESULT,
        /**
         * 维度成员列表选择F7结果
         */
        DATA_DIM_F7_RESULT,
        /**
         * 刷新模块树数据
         */
        DATA_MODULE_REFRESH,
        /**
         * 插入模块结果
         */
        DATA_MODULE_ADDITEM_RESULT,
        /**
         * 插入条目结果，返回已存在的数据集和变量
         */
        DATA_ADDITEM_RESULT,
        /**
         * 关闭数据集编辑页面时，返回的基本信息，如局部数据集和变量列表、数据集列表、文档编号、name、模板列表、当前数据集当前变量信息、模板信息
         */
        DATA_INFO,
        /**
         * 错误信息返回
         */
        DATA_ERROR,
        /**
         * 当前文档是否已修改
         */
        DATA_DOCUMENT_CHANGED,
        /**
         * 页面交互中间数据
         */
        DATA_MIDDLE,
        /**
         * 设计页面打开文档
         */
        DATA_OPENDOC,
        /**
         * 模块条目重置
         */
        DATA_MODULEDATARESET;

    }

    /**
     * The callback event kinds; each has a matching comment naming the action it stands for, and
     * several pair with a PropsDataType result, such as EVENT_DS_F7 with DATA_DS_F7_RESULT.
     */
    public enum CallBackType {
        /**
         * 保存数据
         */
        EVENT_SAVE,
        /**
         * 根据数据集获取单行文本条目ID
         */
        EVENT_GETITEMID,
        /**
         * 新增变量
         */
        EVENT_VAR_ADD,
        /**
         * 删除变量
         */
        EVENT_VAR_DELETE,
        /**
         * 编辑变量
         */
        EVENT_VAR_EDIT,
        /**
         * 新增数据集
         */
        EVENT_DS_ADD,
        /**
         * 删除数据集
         */
        EVENT_DS_DELETE,
        /**
         * 编辑数据集
         */
        EVENT_DS_EDIT,
        /**
         * 添加数据集F7
         */
        EVENT_DS_F7,
        /**
         * 编辑数据集过滤
         */
        EVENT_DS_FILTER,
        /**
         * 数据集可视化视图
         */
        EVENT_DATASET_VIEW,
        /**
         * 数据集公式编辑
         */
        EVENT_DATASET_FORMULA,
        /**
         * 铁维度选择
         */
        EVENT_DIM_F7,
        /**
         * 模块条目保存
         */
        EVENT_MODULE_SAVE,
        /**
         * 插入模块条目(开启铁维度)
         */
        EVENT_MODULE_ADDITEM,
        /**
         * 编辑模块节点名称，并刷新模块树
         */
        EVENT_MODULE_CHANGENAME,
        /**
         * 删除模块节点
         */
        EVENT_MODULE_DELETE,
        /**
         * 重置组件的书签属性
         */
        EVENT_FOCUS_BOOKMARK,
        /**
         * 文档是否已修改
         */
        EVENT_DOCUMENT_CHANGED,
        /**
         * 模块条目重置
         */
        EVENT_MODULEDATARESET;
    }

}
