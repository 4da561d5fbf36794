/*
 * Creates the template catalog tree of a model: setDefaultRootNode saves the "root" record and
 * then calls upgradeWorkPaperNode, which adds the work-paper catalog nodes unless the model
 * already has one. The work-paper nodes are built from TemplateCatalogEnum entries, given
 * generated ids and linked to parents by number through a shared map seeded with the root id.
 * Last, every MSN-type template of the model is moved under the MERGE_WP node.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;

/**
 * Description:  模板分类的服务
 */
public class TemplateCatalogServiceHelper {

	/**
	 * 添加默认模板分类根节点
	 *
	 * @param model 模型
	 */
	public static void setDefaultRootNode(DynamicObject model, long orgId) {
		DynamicObject catalogTree = BusinessDataServiceHelper.newDynamicObject("bcm_templatecatalog");
		catalogTree.set("number", "root");
		catalogTree.set("model", model.get("id"));
		catalogTree.set("name", LanguageUtil.getValue("模板分类", "TemplateCatalogServiceHelper_0", "fi-bcm-business"));
		catalogTree.set("parent", 0);
		catalogTree.set("longnumber", "root");
		catalogTree.set("status", "C");
		catalogTree.set("enable", Integer.valueOf(1));
		catalogTree.set("catalogtype", Integer.valueOf(0));
		catalogTree.set("modifier", RequestContext.get().getUserId());
		catalogTree.set("creator", RequestContext.get().getUserId());
		catalogTree.set("modifytime", TimeServiceHelper.getCurrentSystemTime());
		catalogTree.set("createtime", TimeServiceHelper.getCurrentSystemTime());
		// An orgId of -1 leaves modelorg unset.
		if (orgId != -1) {
			catalogTree.set("modelorg", orgId);
		}
		BusinessDataWriter.save(catalogTree.getDynamicObjectType(), new DynamicObject[] { catalogTree });

		// Runs after the save so the root record can be queried by number.
		upgradeWorkPaperNode(model.getLong("id"), orgId);
	}

	/**
	 * 底稿分类节点不存在时补全该节点
	 */
	public static void upgradeWorkPaperNode(long modelid, long orgId) {
		boolean isFalse = false;
		QFilter filter = new QFilter("model", QCP.equals, modelid);
		QFilter wpFilter = new QFilter("catalogtype", QCP.equals, TemplateCatalogTypeEnum.WPCATALOG.getType());
		// Any existing work-paper catalog for the model makes the whole upgrade, including the
		// template move, a no-op.
		if(QueryServiceHelper.exists("bcm_templatecatalog", new QFilter[]{filter, wpFilter})) {
			return;
		}
		Map<String, Long> map = new HashMap<>(TemplateCatalogEnum.values().length);
		filter.and("number", QCP.equals, "root");
		DynamicObject root = QueryServiceHelper.queryOne("bcm_templatecatalog","id,isleaf", new QFilter[]{filter});
		// Seeds the number-to-id map so nodes whose parent is "root" resolve to the saved root
		// record.
		map.put("root", root.getLong("id"));
		root.set("isleaf", isFalse);
		List<DynamicObject> catalogs = new ArrayList<>();
		// Ids are assigned in enum order, so a parent must be declared before its children or the
		// map lookup returns null.
		for (TemplateCatalogEnum catalog : TemplateCatalogEnum.values()) {
			if (catalog.getType() == TemplateCatalogTypeEnum.WPCATALOG.getType()) {
				DynamicObject obj = BusinessDataServiceHelper
						.newDynamicObject("bcm_templatecatalog");
				obj.set("number", catalog.getNumber());
				obj.set("model", modelid);
				obj.set("name", LanguageUtil.getValue(catalog.getName(), "TemplateCatalogServiceHelper"+"_" + catalog.getNumber(), "fi-bcm-business"));
				obj.set("level", catalog.getLevel());
				obj.set("sequence", catalog.getSeq());
				obj.set("longnumber", catalog.getLongnumber());
				obj.set("status", "C");
				obj.set("enable", Integer.valueOf(1));
				obj.set("catalogtype", catalog.getType());
				obj.set("modifier", RequestContext.get().getUserId());
				obj.set("creator", RequestContext.get().getUserId());
				obj.set("modifytime", TimeServiceHelper.getCurrentSystemTime());
				obj.set("createtime", TimeServiceHelper.getCurrentSystemTime());
				obj.set("isleaf", catalog.isIsleaf());
				if (orgId != -1) {
					obj.set("modelorg", orgId);
				}
				// The id is set before saving so later enum entries can use it as their parent.
				long id = DBServiceHelper.genGlobalLongId();
				obj.set("id", id);
				map.put(catalog.getNumber(), id);
				obj.set("parent", map.get(catalog.getParent()));
				catalogs.add(obj);
			}
		}
		// Saves all new nodes in one batch, using the type of the first.
		BusinessDataWriter.save(catalogs.get(0).getDynamicObjectType(), catalogs.toArray());

		upgradeWorkPaperTemplate(modelid, map.get(TemplateCatalogEnum.MERGE_WP.getNumber()));
	}

	/**
	 * 将底稿模板挂到底稿分类节点下
	 *
	 * @param modelId
	 * @param catalogId
	 */
	private static void upgradeWorkPaperTemplate(long modelId, long catalogId) {
		QFilter filter = new QFilter("model", QCP.equals, modelId);
		QFilter typeFilter = new QFilter("templatetype", QCP.equals, String.valueOf(TemplateTypeEnum.MSN.getType()));
		DynamicObject[] col = BusinessDataServiceHelper.load("bcm_templateentity",
				"id,templatecatalog", new QFilter[]{filter, typeFilter});
		// Only templatecatalog is changed and saved back; nothing is written when the model has no
		// MSN templates.
		if (col.length > 0) {
			for (DynamicObject dot : col) {
				dot.set("templatecatalog", catalogId);
			}
			BusinessDataWriter.save(col[0].getDynamicObjectType(), col);
		}
	}
}
