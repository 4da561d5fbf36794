/*
 * Helpers for template versions. Every template belongs to a group holding its versions. They find
 * the earliest version of a template, expand ids to all versions in their groups, and pass
 * versioned-rule lookups on to TemplateUtil.
 */
package kd.fi.bcm.business.util;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 模板相关方法的实现
 */
public class TemplateUtils {

	/**
	 * 获取模板的最低版本
	 */
	public static long getTemplateFirstVersionId(Long templateId) {
		// The result is cached per template id for the current thread, so repeated calls do not
		// query again.
		return ThreadCache.get("getTemplateFirstVersionId" + templateId, () -> {
			DynamicObject template = QueryServiceHelper.queryOne("bcm_templateentity",
					"number,group", new QFilter("id", "=", templateId).toArray());
			if (template == null) {
				throw new KDBizException(String.format("template id = %s not exist", templateId));
			}
			// Takes the single first key in the template's group ordered by sequence then version
			// number ascending. An unknown id or an empty group throws KDBizException.
			List<Object> templateArray = QueryServiceHelper.queryPrimaryKeys(
					"bcm_templateentity",
					new QFBuilder("group", "=", template.getLong("group")).toArray(),
					"sequence,versionnumber asc", 1);
			if (templateArray != null && templateArray.size() > 0) {
				return (Long) templateArray.get(0);
			}
			throw new KDBizException(String.format("template number %s not min version", template.getString("number")));
		});
	}

	/**
	 * 获取不同版本模板标识
	 */
	public static Collection<Long> getAllVersionTemplateIds(Collection<Long> templateIds) {
		Set<Long> result = Sets.newHashSet();
		try (DataSet dateSet = QueryServiceHelper.queryDataSet(
				"kd.fi.bcm.business.util.TemplateUtils.getTemplateIds(Collection<Long>).one",
				"bcm_templateentity", "group",
				new QFilter("id", "in", templateIds).toArray(), null);) {
			// The first query turns the ids into their group ids. The second replaces them in the
			// same set with every template id in those groups. For example, id 5 in group 9
			// holding {5,6,7} returns {5,6,7}.
			propertyValue2Collection(dateSet, result, "group");
			try (DataSet allDataSet = QueryServiceHelper.queryDataSet(
					"kd.fi.bcm.business.util.TemplateUtils.getTemplateIds(Collection<Long>).two",
					"bcm_templateentity", "id",
					new QFilter("group", "in", result).toArray(), null);) {
				result.clear();
				propertyValue2Collection(allDataSet, result, "id");
			}
		}
		return result;
	}

	/**
	 * 转Long类型集合
	 * 
	 * @param dateSet   记录集
	 * @param groupIds  结果集
	 * @param property  取值的字段
	 */
	private static void propertyValue2Collection(DataSet dateSet, Set<Long> groupIds, String property) {
		dateSet.forEach(row -> {
			groupIds.add(row.getLong(property));
		});
	}

	/**
	 * 获取符合布版规则的模板标识
	 * 
	 * @param modelId     模型标识
	 * @param yearId      年标识
	 * @param periodId    期间标识
	 * @param templateIds 模板标识
	 */
	public static Map<Long, Long> getRightTplIdByVersioned(Long modelId, Long yearId, Long periodId,
			Set<Long> templateIds) {
		// Delegates unchanged to TemplateUtil.getRightTplIdByVersioned.
		return TemplateUtil.getRightTplIdByVersioned(modelId, yearId, periodId, templateIds);
	}

}
