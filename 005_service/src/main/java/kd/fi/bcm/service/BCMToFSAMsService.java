package kd.fi.bcm.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * BCM系统提供给FSA中台的接口
 */
public interface BCMToFSAMsService {

	/**
	 * 查询模型的全部维度成员
	 * 
	 * @param modelId
	 * @return
	 */
	Map<String, String> loadModuleAllDimensionMetas(long modelId);

	/**
	 * 查询合并方案
	 * 
	 * @param filter
	 * @return
	 */
	List<String> loadCslscheme(QFilter filter);

	/**
	 * 查询报表模板
	 *
	 * @param filter
	 * @return
	 */
	List<String> loadModules(QFilter filter) ;

	/**
	 * 查询默认合并方案
	 * 
	 * @param modelId
	 * @return
	 */
	List<String> loadDefaultCslscheme(long modelId);

	/**
	 * 查询模板的维度信息
	 * 
	 * @param modelId
	 * @param modelNumber
	 * @return
	 */
	String loadModuleDimensionMeta(long modelId, String modelNumber);

	/**
	 * 查询OLAP模型的维度信息
	 * 
	 * @param viewId
	 *            必选
	 * @param viewNumber
	 *            必选
	 * @param viewName
	 *            必选
	 * @param dimensionSelectedMap
	 *            必选
	 * @return
	 */
	String loadModuleOlapDimensionLookupMetaInfo(long modelId, Long viewId, String[] viewNumber, String[] viewName,
			Map<String, Set<Long>> dimensionSelectedMap);

	/**
	 * 查询维度的数据
	 * 
	 * @param modelId
	 * @param dimensionId
	 * @param dimensionNumber
	 * @param viewId
	 * @param viewNumber
	 * @param memberFilterIds
	 * @param includeChild
	 * @param parentMemId
	 * @return
	 */
	Map<String, String> loadDimensionMembers(Long modelId, Long dimensionId, String dimensionNumber, Long viewId,
			String viewNumber, Collection<?> memberFilterIds, Boolean includeChild, Long parentMemId);

	/**
	 * 查询主体维度的成员
	 * 
	 * @param modelId
	 * @param dimensionId
	 * @param dimensionNumber
	 * @param viewNumber
	 * @param memberFilterIds
	 * @param includeChild
	 * @param parentMemId
	 * @return
	 */
	Map<String, String> loadDimensionMembers(Long modelId, Long dimensionId, String dimensionNumber, String viewNumber,
			Collection<?> memberFilterIds, Boolean includeChild, Long parentMemId);

	/**
	 * 查询当前用户可见的主体
	 * 
	 * @param modelId
	 * @param scheme
	 * @return
	 */
	Map<String, String> loadCurrentUserVisiableEntities(long modelId, Long scheme);

	/**
	 * 查询维度成员的编码名称
	 * 
	 * @param dimensionNumber
	 * @param modelId
	 * @param memberIds
	 *            成员的id
	 * @param memberNumber
	 *            true的时候，memberIds就是成员的编码
	 * @return
	 */
	Map<String, String> loadDimensionMemberNumberNames(String dimensionNumber, long modelId, Collection<Long> memberIds,
			boolean memberNumber);

	/**
	 * 查询维度成员的编码名称
	 * 
	 * @param dimensionNumber
	 * @param modelId
	 * @param memberIds
	 *            成员的id
	 * @param memberNumber
	 *            true的时候，memberIds就是成员的编码
	 * @return
	 */
	Map<String, String> loadDimensionMemberNumberId(String dimensionNumber, long modelId, Collection<Long> memberIds,
			boolean memberNumber);

	/**
	 * 库：查询模型的编码
	 * 
	 * @param modelId
	 * @return
	 */
	String getModelNumber(Long modelId);

	/**
	 * 库: 获取OLAP的服务地址信息
	 * 
	 * @param connectionUrl
	 * @param userName
	 * @return
	 */
	public Map<String, String> getOlapConnectionInformation(String connectionUrl, String userName);

	/**
	 * 1: 报表
	 * 
	 * @param modelId
	 * @param accessibleTemplateIds
	 * @param printType
	 * @param param
	 * @return
	 */
	public List<String> loadTemplates(long modelId, Set<Long> accessibleTemplateIds, int[] printType, Object[][] param);

	/**
	 * 2: 报表相关目录
	 * 
	 * @param modelId
	 * @param types
	 *            [0]文件夹 [1]报表模板分类
	 * @param param
	 * @return
	 */
	public List<String> loadTemplateCatalogs(long modelId, int[] types, Object[][] param);

	/**
	 * 3: 加载模板对应的维度成员
	 * 
	 * @param templateId
	 * @return
	 */
	public String loadDimMemberFromTemplate(long templateId);
}
