/*
 * Creates and looks up chapter records in "fidm_chapter" for a model and template pair. Lookups
 * treat a null id as 0.
 */
package kd.fi.bcm.formplugin.faranalysis;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AnalysisDesignChapterServiceHelper {
    private final static String MODEL = "model";
    private final static String TEMPLATE = "template";

    /**
     * Saves a new chapter whose number and name are both "DefaultChapter" and returns the id it
     * receives on save.
     */
    public static Long initDefaultChapter(Long modelId, Long templateId) {
        DynamicObject chapter = BusinessDataServiceHelper.newDynamicObject("fidm_chapter");
        chapter.set(MODEL, modelId);
        chapter.set(TEMPLATE, templateId);
        chapter.set("number", "DefaultChapter");
        chapter.set("name", "DefaultChapter");
        SaveServiceHelper.save(chapter.getDynamicObjectType(),new Object[] {chapter});

        return Objects.nonNull(chapter.getLong("id")) ? chapter.getLong("id") : null;
    }
    /**
     * True if any chapter exists for the pair, whatever its number.
     */
    public static boolean isHavDefaultChapter(Long modelId, Long templateId) {
        QFilter filter = new QFilter(MODEL, "=", Objects.nonNull(modelId) ? modelId : 0);
        filter.and(TEMPLATE, "=", Objects.nonNull(templateId) ? templateId : 0);
        return QueryServiceHelper.exists("fidm_chapter", filter.toArray());
    }

    /**
     * Returns the id of the one chapter queryOne finds for the pair; it does not filter on the
     * "DefaultChapter" number.
     */
    public static Long getDefaultChapterId(Long modelId, Long templateId) {
        QFilter filter = new QFilter(MODEL, "=", Objects.nonNull(modelId) ? modelId : 0);
        filter.and(TEMPLATE, "=", Objects.nonNull(templateId) ? templateId : 0);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("fidm_chapter", "id", filter.toArray());
        Long id = dynamicObject.getLong("id");

        return Objects.nonNull(id) ? id : 0;
    }

}
