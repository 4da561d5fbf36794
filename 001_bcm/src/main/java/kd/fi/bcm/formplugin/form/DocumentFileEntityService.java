/*
 * Loads two entity lists for one model and returns them in a map keyed by entity name.
 */
package kd.fi.bcm.formplugin.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** 模型下报表分录配置：模板分类与文件清单分录，按实体标识返回 */
public class DocumentFileEntityService {

    public static Map<String, DynamicObjectCollection> getDocumentFileEntity(long modelId) {
        // Both queries share this one model filter, so each returns only rows of the given model.
        QFilter[] filters = new QFilter[]{new QFilter("model", "=", modelId)};
        Map<String, DynamicObjectCollection> result = new HashMap<>(2);
        // Catalogs come back ordered by sequence. File-list rows have no sort order and point to
        // their catalog through templatecatalog.
        result.put("bcm_templatecatalog", QueryServiceHelper.query("bcm_templatecatalog", "id,number,name,parent", filters, "sequence"));
        result.put("bcm_filelistentity", QueryServiceHelper.query("bcm_filelistentity", "id,number,name,templatecatalog", filters));
        return result;
    }
}
