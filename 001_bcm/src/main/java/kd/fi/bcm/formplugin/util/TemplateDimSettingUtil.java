/*
 * Converts dimension and member records into template model objects and looks them up by number
 * within a model. Page-dimension default members travel in two steps. initDefaultValue stores the
 * member id and range in the page cache under a sign. handlePageEntryFilltoTemplateModel later
 * reads that entry back while rebuilding the template's view point dimensions. Both steps must use
 * the same sign on the same page, and the first must run before the second for a member to appear.
 */
package kd.fi.bcm.formplugin.util;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 模板维度设置：维度、成员数据转模板模型；页面维默认成员按标识（sign）存入页面缓存
 * （"defaultview_" + sign -> 成员id,范围），再填回模板的视点维度。
 */
public class TemplateDimSettingUtil {

    /**
     * These are the fields loaded for dimension records, and they match what
     * convertDynaObj2Dimension reads.
     */
    private static final String DIM_FIELDS = "id,number,name,membermodel,fieldmapped";
    private static final String DEFAULT_VIEW = "defaultview_";

    public static Dimension convertDynaObj2Dimension(DynamicObject dynaObj) {
        Dimension dim = new Dimension();
        dim.setId(dynaObj.getLong("id"));
        dim.setNumber(dynaObj.getString("number"));
        dim.setName(dynaObj.getString("name"));
        // The data entity number comes from the record's entity type, not from a stored field.
        dim.setDataEntityNumber(dynaObj.getDataEntityType().getName());
        dim.setMemberEntityNumber(dynaObj.getString("membermodel"));
        // fieldmapped is read only when the record carries that property, so records loaded
        // without it still convert.
        if (dynaObj.containsProperty("fieldmapped")) {
            dim.setFieldmapped(dynaObj.getString("fieldmapped"));
        }
        return dim;
    }

    public static Member convertDynaObj2Member(DynamicObject dynaObj) {
        Member member = new Member();
        member.setId(dynaObj.getLong("id"));
        member.setNumber(dynaObj.getString("number"));
        member.setName(dynaObj.getString("name"));
        member.setDataEntityNumber(dynaObj.getDataEntityType().getName());
        return member;
    }

    /**
     * Tree nodes carry no entity type, so the caller supplies the entity name.
     */
    public static Member convertMemberTree2Member(IDNumberTreeNode node, String entityName) {
        Member member = new Member();
        member.setId(node.getId());
        member.setNumber(node.getNumber());
        member.setName(node.getName());
        member.setDataEntityNumber(entityName);
        return member;
    }

    public static DynamicObject loadMemberObject(String entityName, Object memberId) {
        Long id = LongUtil.toLong(memberId);
        // A null or zero id returns null without running a query.
        return id == null || id == 0L ? null : BusinessDataServiceHelper.loadSingle(id, entityName, "id,number,name");
    }

    public static Dimension getDimensionByNumber(String dimNumber, long modelId) {
        DynamicObject dim = BusinessDataServiceHelper.loadSingle("bcm_dimension", DIM_FIELDS,
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", dimNumber)});
        return dim == null ? null : convertDynaObj2Dimension(dim);
    }

    public static Member getMemberByNumber(String number, String entityName, long modelId) {
        DynamicObject member = BusinessDataServiceHelper.loadSingle(entityName, "id,number,name",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", number)});
        return member == null ? null : convertDynaObj2Member(member);
    }

    /** 维度（成员模型 entity）的默认成员（编码 number、范围 range）记入页面缓存 */
    public static void initDefaultValue(String sign, String entity, String number, int range, AbstractFormPlugin page, TemplateModel template) {
        // The member is looked up by number within the template's model. When nothing matches, no
        // entry is written and any earlier value for the sign stays.
        DynamicObject member = BusinessDataServiceHelper.loadSingle(entity, "id",
                new QFilter[]{new QFilter("model", "=", template.getModelId()), new QFilter("number", "=", number)});
        if (member != null) {
            // The value is stored as "id,range"; for example, member 501 with range 10 gives
            // "501,10".
            page.getPageCache().put(DEFAULT_VIEW + sign, member.getLong("id") + "," + range);
        }
    }

    /** 页面维（entity、sign、seq）连同缓存的默认成员填回模板视点维度 */
    public static void handlePageEntryFilltoTemplateModel(TemplateModel template, List<Map<String, String>> entries, AbstractFormPlugin page) {
        // Existing entries are cleared first, so the template ends up holding only the passed
        // entries that resolve to a dimension.
        template.getViewPointDimensionEntries().clear();
        for (Map<String, String> entry : entries) {
            DynamicObject dimDy = BusinessDataServiceHelper.loadSingle("bcm_dimension", DIM_FIELDS,
                    new QFilter[]{new QFilter("model", "=", template.getModelId()), new QFilter("membermodel", "=", entry.get("entity"))});
            if (dimDy == null) {
                continue;
            }
            ViewPointDimensionEntry viewEntry = new ViewPointDimensionEntry(template);
            // seq must be a numeric string; anything else throws NumberFormatException.
            viewEntry.setSeq(Integer.parseInt(entry.get("seq")));
            Dimension dim = convertDynaObj2Dimension(dimDy);
            viewEntry.setDimension(dim);
            String cached = page.getPageCache().get(DEFAULT_VIEW + entry.get("sign"));
            if (StringUtils.isNotEmpty(cached)) {
                // Splits the cached "id,range" value. For example, "501,10" loads member 501 from
                // the dimension's member entity and sets its scope to 10.
                String[] idAndRange = cached.split(",");
                DynamicObject memberDy = loadMemberObject(dim.getMemberEntityNumber(), idAndRange[0]);
                // If the member no longer loads, the entry is still added, but without a member.
                if (memberDy != null) {
                    Member member = convertDynaObj2Member(memberDy);
                    member.setDimension(dim);
                    member.setScope(Integer.parseInt(idAndRange[1]));
                    viewEntry.setMember(member);
                }
            }
            template.addViewPointDimensionEntries(viewEntry);
        }
    }
}
