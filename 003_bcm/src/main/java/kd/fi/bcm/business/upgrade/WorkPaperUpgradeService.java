/*
 * Marks the model's work paper templates as old templates and then upgrades them. readyUpgradeData
 * loads every bcm_templateentity of the current model whose template type is the MSN type and sets
 * isoldtemplate to 1 on each. saveData writes those objects back one at a time, drops their cached
 * copies, and then calls the work paper template upgrade for the model.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.util.UpgradeWorkPaperTemplateUtil;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.TemplateTypeEnum;

/**
 * 工作底稿模板升级服务.
 */
public class WorkPaperUpgradeService extends AbstractUpgradeService {

	/**
	 * Filled by readyUpgradeData; saveData needs that to have run first, because a null list is
	 * not handled.
	 */
	List<DynamicObject> uppdateDys;
	List<Object> pks;

	/**
	 * Instantiates a new Work paper upgrade service.
	 *
	 * @param parentNumbers the parent numbers
	 * @param number the number
	 * @param name the name
	 * @param context the context
	 */
	public WorkPaperUpgradeService(List<String> parentNumbers, String number, LocaleString name,
			UpgradeContext context) {
		super(parentNumbers, number, name, context);
	}

	@Override
	protected void saveData() {
		if (!uppdateDys.isEmpty()) {
			for (DynamicObject t : uppdateDys) {
				try {
					BusinessDataWriter.update(t.getDataEntityType(), new Object[] { t });
					//刷新缓存
					AppCacheServiceHelper.remove(t.getString("id"));
					// Both caches are cleared by template id after each write, so later reads load
					// the flagged template.
					GlobalCacheServiceHelper.invalidateTemplateModel(t.getString("id"));
				} catch (Throwable e) {
					throw e;
				}
			}
		}

		//升级工作底稿模板
		UpgradeWorkPaperTemplateUtil.upgradeWpTemplate(context.getModelId());

	}

	@Override
	protected void readyUpgradeData() {
		pks = QueryServiceHelper.queryPrimaryKeys("bcm_templateentity",
				new QFilter("model", "=", Long.valueOf(context.getModelId()))
						.and("templatetype", "=", String.valueOf(TemplateTypeEnum.MSN.getType()))
						.toArray(),
				null, -1);
		DynamicObject[] workDys = BusinessDataServiceHelper.load(pks.toArray(),
				EntityMetadataCache.getDataEntityType("bcm_templateentity"));
		Map<Long, List<DynamicObject>> workMaps = Arrays.stream(workDys)
				.collect(Collectors.groupingBy((work) -> work.getLong("model.id")));
		uppdateDys = new ArrayList<>(10);
		workMaps.forEach((model, workList) -> {
			for (DynamicObject dyna : workList) {
				dyna.set("isoldtemplate", "1");
				uppdateDys.add(dyna);
			}
		});
	}

}
