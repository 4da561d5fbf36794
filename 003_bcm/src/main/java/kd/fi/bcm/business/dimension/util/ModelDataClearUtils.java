/*
 * Deletes all data belonging to one or more models and then the model records themselves. The
 * candidate entities come from entity metadata of the consolidation application, limited to bcm_
 * bill and base forms minus several listed exclusions. For each entity a filter linking its rows
 * to a model is chosen from its properties and the matching rows are deleted; the intercompany
 * member tree is cleared with direct SQL instead. Helpers are also provided to clear the common
 * cache and to drop OLAP cubes by number.
 */
package kd.fi.bcm.business.dimension.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.mq.consumer.MQMessagePublisherServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;

public class ModelDataClearUtils {

	private static WatchLogger LOG = BcmLogFactory.getWatchLogInstance(ModelDataClearUtils.class);
	private static final String[] modelTypes = {"BillFormModel", "BaseFormModel"};
	/**
	 * Entities in this list are skipped by clearModels, so their rows survive a model clear.
	 */
	private static final List<String> ignoreEntitys = Arrays.asList("bcm_checkrecord_inh", "bcm_epmclient_info",
			"bcm_invcasepagedimrun","bcm_tdp_datacenter");

	/**
	 * Reads entity metadata rather than business data: ids starting with bcm_, not bcm_eb_,
	 * outside four named forms, and of bill or base form type.
	 */
	public static Set<String> getAllEntityTable() {
		QFBuilder qf = new QFBuilder("bizappid.number", "=", ApplicationTypeEnum.CM.getAppnum());
		qf.add("id", "like", "bcm_%");
		qf.add("id", "not like", "bcm_eb_%");
		qf.add("id", "not in", new String[] {"bcm_currencytmpl", "bcm_analysischart", "bcm_analysischartaccount","bcm_analysisthemetype"});
		qf.add("modeltype", "in", modelTypes);
		DynamicObjectCollection doc = QueryServiceHelper.query("bos_entityobject", "id", qf.toArray());
		Set<String> tableEntitys = new HashSet<>();
		for (DynamicObject dy : doc) {
			tableEntitys.add(dy.getString("id"));
		}

		return tableEntitys;
	}

	public static void clearModelData(long modelId) {

		clearModels(modelId);

	}

	/**
	 * Each entity is cleared in its own try block, so a failure is logged and the loop goes on
	 * with the next entity. The model records are deleted last, outside any try block, so a
	 * failure there reaches the caller.
	 */
	public static void clearModels(Object... modelId) {
		Set<String> forms = getAllEntityTable();
		// The filter is reassigned before every delete; an entity that matches no rule is skipped
		// instead of reusing the previous filter.
		QFilter filter = null;
		for (String entity : forms) {
			if (ignoreEntitys.contains(entity))
				continue;
			//往来成员树直接通过SQL按模型清理
			if("bcm_icmembertree".equals(entity)){
				try{
					List<String> mIds = Arrays.stream(modelId).map(String::valueOf).collect(Collectors.toList());
					// Example: model ids 7 and 8 become "7,8" inside both IN clauses.
					String modelStr = String.join(",", mIds);
					String sql = "delete from t_bcm_structoficentity where fmodelid in ("+modelStr+")";
					// The localized rows go first, while the subquery still finds the main rows'
					// fid.
					String sql_l = "delete from t_bcm_structoficentity_l where fid in (select fid from t_bcm_structoficentity where fmodelid in ("+modelStr+"))";
					LOG.info("model_transfer_rollback clear data: t_bcm_structoficentity_l, begin");
					DB.execute(DBRoute.of("bcm"), sql_l);
					LOG.info("model_transfer_rollback clear data: t_bcm_structoficentity, begin");
					DB.execute(DBRoute.of("bcm"), sql);
				} catch (Exception e){
					LOG.error("model_transfer_rollback clear data: t_bcm_structoficentity, error", e);
				}
				continue;
			}
			try{
				String table = EntityMetadataCache.getDataEntityType(entity).getAlias();
				// Entities without a physical table in the bcm route are skipped.
				if (StringUtils.isEmpty(entity) || !DB.exitsTable(BCMConstant.DBROUTE, table))
					continue;
				DataEntityPropertyCollection dy = EntityMetadataCache.getDataEntityType(entity).getProperties();
				// Prefers the first base-data property that references bcm_model and has a column
				// alias; only without one are the named model paths tried, in order.
				List<IDataEntityProperty> modelList = dy.stream().filter(x -> x instanceof BasedataProp
						&& ((BasedataProp) x).getBaseEntityId().equals("bcm_model") && StringUtils.isNotEmpty(x.getAlias()))
						.collect(Collectors.toList());
				if (!CollectionUtils.isEmpty(modelList))
					filter = new QFilter(modelList.get(0).getName(), "in", modelId);
				else if (dy.get("taskcatalog.model") != null)
					filter = new QFilter("taskcatalog.model", "in", modelId);
				else if (dy.get("template.model") != null)
					filter = new QFilter("template.model", "in", modelId);
				else if (dy.get("noteinfo.model") != null)
					filter = new QFilter("noteinfo.model", "in", modelId);
				else if (dy.get("modelid") != null)
					filter = new QFilter("modelid", "in", modelId);
				else if (dy.get("issueid") != null)
					filter = new QFilter("issueid", "in", modelId);
				else if (dy.get("guidemenuids.model") != null)
					filter = new QFilter("guidemenuids.model", "in", modelId);
				else if("bcm_extenddata".equals(entity) || "bcm_extenddata_bus".equals(entity)){
					// Extended data is linked to the model's show number rather than its id, so
					// the numbers are looked up first and the entity is skipped if no model
					// matches.
					QFilter qf = new QFilter("id", "in", modelId);
					DynamicObjectCollection modelNums =QueryServiceHelper.query("bcm_model", "id, shownumber",qf.toArray());
					if(modelNums == null || modelNums.isEmpty()){
						continue;
					}
					Set<String> shownumbers = modelNums.stream().map(x -> x.getString("shownumber")).collect(Collectors.toSet());
					filter = new QFilter("modelnumber", "in", shownumbers);
				}
				else
					continue;
				LOG.info(String.format("model_transfer_rollback clear data: %s, begin", entity));
				DeleteServiceHelper.delete(entity, new QFilter[] {filter});
			}catch (Exception e){
				LOG.error(String.format("model_transfer_rollback clear data: %s, error", entity), e);
				continue;
			}
		}
		// Removes the model records after their dependent rows have been handled.
		DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_model"), modelId);
	}

	public static void deleteModel(long modelId) {
		// Deletes only the model record, with no dependent data cleared.
		BusinessDataServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_model"), new Object[] {modelId});
	}

	/**
	 * 刷新缓存
	 * @param catalog 缓存键
	 */
	public static void reMoveCatalogCache(String catalog) {
		// Clears the key in the local _bcm. application cache, invalidates the global common
		// cache, and publishes a clear message for the same cache type.
		AppCache.get("_bcm.").remove(catalog);
		GlobalCacheServiceHelper.invalidateAnyCache(CacheTypeEnum.CommonCache);
		MQMessagePublisherServiceHelper.publishClearAllCacheByType(CacheTypeEnum.CommonCache);
	}

	/**
	 * 删除已存在的立方
	 *
	 * @param numbers 立方编码
	 */
	public static void clearCubes(DynamicObjectCollection numbers) {
		// Each row's number is used as the cube name, and only cubes that exist are dropped, so
		// missing ones are skipped without error.
		numbers.iterator().forEachRemaining(obj -> {
			String cubeName = obj.getString("number");
			if (OlapServiceHelper.isExistCube(cubeName)) {
				OlapServiceHelper.dropCubeSchemes(cubeName);
			}
		});
	}
}
