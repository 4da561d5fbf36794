/*
 * Holds the string keys and enum values that make up the JSON messages exchanged with the analysis
 * designer page. The KEY_ constants name the fields of each message. PropsDataType values go into
 * the dataType field of results sent to the page, and CallBackType lists callback event kinds.
 * AnalysisDesignHelper builds its messages from these keys, so renaming a value changes the field
 * names the page must read.
 */
package kd.fi.bcm.formplugin.faranalysis;

/**
 *
 * @Description: 财务分析-设计器常量类
 */
public class AnalysisDesignConstants {

	/**
	 * Every message built by AnalysisDesignHelper puts one PropsDataType value under this key,
	 * which is how the page tells one result from another.
	 */
	public static final String KEY_DATATYPE    = "dataType";//数据通讯数据标志
	public static final String KEY_PAGECONFIG  = "pageConfig";// 页面的配置信息
	public static final String KEY_QUERYCONFIG = "queryConfig";// 取数方式 选择普通预算、普通决算、迭代预算、迭代决算、交互式决算
	public static final String KEY_I18N        = "i18n";// 国际化资源
	public static final String KEY_DESIGNMODE        = "designMode";// 设计器模式
	public static final String KEY_DATA        = "data";// 内容
	public static final String KEY_GBVARLIST        = "gbVarList";// 全局变量
	public static final String KEY_LOCALVARLIST        = "localVarList";// 本地变量列表
	public static final String KEY_GBDATASETLIST        = "gbDatasetList";// 全局数据集列表
	public static final String KEY_LOCALDATASETLIST        = "localDatasetList";// 本地数据集列表
	public static final String KEY_ITEMLIST        = "itemList";// 控件列表
	public static final String CHAPTER_ID       = "chapterId";
	public static final String KEY_ITEM        = "item";
	public static final String KEY_DIMLIST        = "dimList";// 维度集合信息
	public static final String KEY_MODULELIST        = "moduleList";// 模块主题列表
	public static final String KEY_THEME        = "theme";// 主题
	
	public static final String KEY_PRIMARYKEY        = "primaryKey";// 控件的主键
	/**
	 * Short key for the current server time; each message built by AnalysisDesignHelper sets it to
	 * TimeServiceHelper.now().
	 */
	public static final String KEY_TIME             = "t";// 数据时间
	
	public static final String KEY_ISRESET             = "isReset";// 是否重置联动
	/**
	 * The enum constant itself is placed in the JSON object, so its name is what the page sees
	 * once serialized; renaming or removing a constant changes that contract.
	 */
	public enum PropsDataType {
		//Home页面加载
		DATA_HOME_INIT,
		
		//设计器初始化
		DATA_INIT,
		//设计器保存数据（根据返回dataType为DATA_THEME_SAVE判断是否为保存成功返回）
		DATA_SAVE,
		//设计器预览
		DATA_PREVIEW,
		DATA_PREVIEW_RESULT,
		//设计器刷新结果
		DATA_THEME_PAGE_REFRESH_RESULT,
		//双击OK返回维度层级信息
		EVENT_DIM_PARAM_F7_RESULT,
		//设计器预览关闭
		DATA_PREVIEW_CLOSE,
		//控件清除数据集后
		DATA_CLEAR,
		// 图形控件刷新，事件返回
		DATA_ITEM_REFRESH_RESULT,
		EVENT_INDIVIDUALIZED_SETTING_RWSULT,
		DATA_GETITEMID_RESULT,
		//控件变量刷新，控件变量删除，控件变量修改确定后
		DATA_VAR_REFRESH,
		//设计器-数据集列表刷新，设计器-数据集列表编辑  设计器-数据集列表删除，数据集转换关系修改保存
		DATA_DS_REFRESH,
		//数据集选择取数列表，公式定位选择维度成员
		DATA_DS_F7_RESULT,
		DATA_DS_FILTER_RESULT,
		//数据集公式选择主体时改变维度、数据按钮确定事件
		DATA_DATASET_FORMULA_RESULT,
		DATA_DIM_F7_RESULT,
		// 模板设计器-模块刷新，设计器-模板数据集列表编辑
		DATA_MODULE_REFRESH,
		//右键另存为章节之后，模块选择模式添加之后，用于添加到界面
		DATA_MODULE_ADDITEM_RESULT,
		//选择图片返回
		DATA_SELECTIMAGE_RESULT,
		//全屏显示
		DATA_FULLSCREEN,
		//主题
		DATA_THEME_INIT,
		DATA_THEME_SAVE,
		
		DATA_ERROR,
		//复制模块
		DATA_COPY_RESULT,
		
		DATA_UNDO,
		
		DATA_REDO
		
	}
	//回调事件
	public enum CallBackType {
		//保存
		EVENT_SAVE,
		//预览
		EVENT_PREVIEW,
		EVENT_PREVIEW2,
		//搜索
		EVENT_DOSEARCH,
		//页面头查询面板定位选择成员
		EVENT_DIM_PARAM_F7,
		DATA_THEME_PAGE_REFRESH,
		EVENT_GETITEMID,
		//图形控件的更新
		EVENT_ITEM_REFRESH,
        //图形动态下钻
        EVENT_ITEM_DRILLING,
		//图形联动
		EVENT_ITEM_LINKAGE,
		//设计器-控件变量添加
		EVENT_VAR_ADD,
		//设计器-控件变量删除
		EVENT_VAR_DELETE,
		//设计器-控件变量编辑
		EVENT_VAR_EDIT,
		//设计器-数据集添加
		EVENT_DS_ADD,
		//设计器-数据集删除
		EVENT_DS_DELETE,
		//设计器-数据集编辑
		EVENT_DS_EDIT,
		EVENT_DS_F7,
		EVENT_DS_FILTER,
		EVENT_DATASET_VIEW,
		//数据集公式选择主体时改变维度
		EVENT_DATASET_FORMULA,
		EVENT_DIM_F7,
		EVENT_MODULE_SAVE,
		EVENT_MODULE_ADDITEM,
		EVENT_SELECTIMAGE,
		//保存主题
		EVENT_THEME_SAVE,
		EVENT_MYANALYSIS,
		EVENT_INDIVIDUALIZED_SETTING,
		//复制控件
		EVENT_COPY,
		EVENT_ITEM_REFRESHANDSAVE
	}

}
