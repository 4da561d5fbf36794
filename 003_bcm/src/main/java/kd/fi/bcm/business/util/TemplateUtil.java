/*
 * Static helpers for report templates and related objects. They move templates, investment
 * elimination templates, analysis helpers and change cases to another catalog, and read
 * TemplateModel objects through AppCacheServiceHelper, loading from the database on a miss. They
 * also pick the version of each template group that is valid for a period by its effective and
 * expiring dates, and filter templates by distributed orgs and permission flags.
 * saveTemplateMemberInfo writes a member snapshot of a template's viewpoint, page and data-domain
 * cells. getRightVersionTemplateForOrgs chains these steps: org and template permission filtering,
 * getRightTplIdByVersioned, the distribution filter and then batchGetTemplateModel, before it
 * groups the surviving ids per org. Several methods share a per-call Table through getDTProperty,
 * so each property of a query result is resolved from its entity type only once.
 */
package kd.fi.bcm.business.util;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.RightVersionTemplateParams;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.DimMember;

import org.apache.commons.collections.CollectionUtils;

public class TemplateUtil {
    /**
     * Used only by saveTemplateMemberInfo, which logs the message of any exception it catches
     * instead of rethrowing it.
     */
    private static final Log log = LogFactory.getLog(TemplateUtil.class);
    /**
     * Entry-count threshold for the snapshot save. Above it, entries are written in slices of this
     * size. For example, 12001 entries give 12001 / 5000 = 2 plus one for the remainder, which is
     * 3 slices: 0–5000, 5000–10000 and 10000–12001.
     */
    private static final int SAVESIZE = 5000;

    /**
     * 移动报表到新的分组下
     *
     * @param model
     * @param reportNumbers
     * @param newnodeId
     */
    public static void moveReportTemplate(long model, Set<Object> reportNumbers, String newnodeId) {
        // Only templates of this model whose number is in the set and whose type is one of the
        // common template types are moved. Other template types with the same number are left
        // where they are.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", QCP.equals, model);
        qfBuilder.add("number", QCP.in, reportNumbers);
        qfBuilder.add("templatetype", QCP.in, TemplateTypeEnum.getCommonTemplateType());
        // Only id and templatecatalog are loaded. The save therefore writes the catalog change,
        // and the ids feed the cache removal below.
        DynamicObject[] dos = BusinessDataServiceHelper.load("bcm_templateentity", "id,templatecatalog", qfBuilder.toArray());
        List<Long> ids = new ArrayList<>(dos.length);
        Arrays.stream(dos).forEach(p -> {
            p.set("templatecatalog", newnodeId);
            ids.add(p.getLong("id"));
        });
        // The save runs before the cache removal. A reload triggered by that removal then reads
        // the new catalog, not the old one.
        SaveServiceHelper.save(dos);
        TemplateServiceHelper.removeTemplateModelCacheByIds(model, ids.toArray());
    }

    /**
     * 移动投资抵销模板到新的分组下
     *
     * @param model
     * @param reportNumbers
     * @param newnodeId
     */
    public static void moveInvTemplate(long model, Set<Object> reportNumbers, String newnodeId) {
        // Investment elimination templates are matched by billno, not number. Name and billno are
        // loaded only to build the operation log text.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("billno", QCP.in, reportNumbers);
        qfBuilder.add("model", QCP.equals, model);
        DynamicObject[] dos = BusinessDataServiceHelper.load("bcm_invelimtemplate", "templatecatalog,name,billno", qfBuilder.toArray());
        Arrays.stream(dos).forEach(p -> p.set("templatecatalog", newnodeId));
        SaveServiceHelper.save(dos);
        String opName = ResManager.loadKDString("移动", "TemplateUtil_1", "fi-bcm-business", new Object[0]);
        // Builds one log line per moved record from the localized message, filled with "billno
        // name". All lines are written in one batch under the localized move operation name. If
        // nothing matched, the list is empty.
        List<String> opDesc = Arrays.asList(dos).stream().map(d -> String.format(ResManager.loadKDString("%1$s 移动成功", "TemplateUtil_0", "fi-bcm-business", new Object[0]), d.getString("billno") + " " + d.getString("name"))).collect(Collectors.toList());
        OperationLogUtil.batchWriteOperationLog(opName, opDesc, model, "bcm_invelimtemplate");
    }

    /**
     * 移动分析助手模板到新的分组下
     *
     * @param model
     * @param reportIds
     * @param newnodeId
     */
    public static void moveAnalysisHelperTemplate(long model, Object[] reportIds, String newnodeId) {
        // Analysis helpers are matched by id within the model. Unlike the other move methods, this
        // one writes no operation log and removes no cache entry.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", QCP.equals, model);
        qfBuilder.add("id", QCP.in, reportIds);
        DynamicObject[] analysisHelper = BusinessDataServiceHelper.load("bcm_analysishelper", "id,templatecatalog", qfBuilder.toArray());
        Arrays.stream(analysisHelper).forEach(p -> {
            p.set("templatecatalog", newnodeId);
        });
        SaveServiceHelper.save(analysisHelper);
    }

    /**
     * 移动投资变动案例模板到新的分组下
     *
     * @param model
     * @param reportNumbers
     * @param newnodeId
     */
    public static void moveChangCaseTemplate(long model, Set<Object> reportNumbers, String newnodeId) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("number", QCP.in, reportNumbers);
        qfBuilder.add("model", QCP.equals, model);
        // Change case templates are matched by number. The name is loaded only for the log line
        // built below.
        DynamicObject[] dos = BusinessDataServiceHelper.load("bcm_invchangecaseentity", "templatecatalog,name,number", qfBuilder.toArray());
        Arrays.stream(dos).forEach(p -> p.set("templatecatalog", newnodeId));
        SaveServiceHelper.save(dos);

        String opName = ResManager.loadKDString("移动", "TemplateUtil_1", "fi-bcm-business", new Object[0]);
        // Each moved record yields one "number name" line. They are written together under the
        // same operation name used for elimination templates, but with this entity's form id.
        List<String> opDesc = Arrays.asList(dos).stream().map(d -> String.format(ResManager.loadKDString("%1$s 移动成功", "TemplateUtil_0", "fi-bcm-business", new Object[0]), d.getString("number") + " " + d.getString("name"))).collect(Collectors.toList());
        OperationLogUtil.batchWriteOperationLog(opName, opDesc, model, "bcm_invchangecaseentity");
    }

    /**
     * 根据主键ID获取模板模型，若缓存存在则从缓存获取，若不存在则从数据库加载并放入缓存
     *
     * @param id
     * @return TemplateModel
     */
    public static TemplateModel getTempModel(Object id) {
        // The cache key is String.valueOf(id), the same key batchGetTemplateModel uses when it
        // stores models. Both methods therefore read and fill the same cache entries.
        TemplateModel template = new TemplateModel();
        String template_serial = AppCacheServiceHelper.get(String.valueOf(id), String.class);
        // On a miss, the entity is loaded, copied into a fresh TemplateModel and stored in
        // serialized form. Later calls then take the deserialize branch.
        if (StringUtils.isEmpty(template_serial)) {
            DynamicObject templateDy = BusinessDataServiceHelper.loadSingle(id, "bcm_templateentity");
            template.loadDynaObj2Model(templateDy);
            AppCacheServiceHelper.put(String.valueOf(id), ObjectSerialUtil.toByteSerialized(template));
        } else {
            template = (TemplateModel) ObjectSerialUtil.deSerializedBytes(template_serial);
        }
        return template;
    }

    /**
     * 模型下根据编码查询模板实体
     *
     * @param tempNums
     * @param modelId
     * @param selProps
     * @return
     */
    public static DynamicObjectCollection getTempByNumber(Collection<String> tempNums, long modelId, String selProps) {
        QFilter modelQF = new QFilter("model", QCP.equals, modelId);
        QFilter numQF = new QFilter("number", QCP.in, tempNums);
        // Restricts the query to fixed and dynamic templates. Their type codes are passed as
        // strings, because templatetype is compared as a string column here.
        QFilter tmpTypeQF = new QFilter("templatetype", QCP.in, Lists.newArrayList(String.valueOf(TemplateTypeEnum.FIX.getType()), String.valueOf(TemplateTypeEnum.DYNA.getType())));
        return QueryServiceHelper.query("bcm_templateentity", selProps, new QFilter[]{modelQF, numQF, tmpTypeQF});
    }

    /**
     * Returns true when any page dimension entry's dimension number equals the process dimension
     * number. An empty list gives false.
     */
    public static boolean isProcessInPageDim(List<PageDimensionEntry> pageDimensionEntries) {
        List<String> list = new ArrayList<>();
        pageDimensionEntries.forEach(pageDimensionEntry -> {
            list.add(pageDimensionEntry.getDimension().getNumber());
        });
        return list.contains(DimTypesEnum.PROCESS.getNumber());
    }

    /**
     * Keeps, for each template number, only the template with the largest versionnumber and
     * removes all others from the caller's collection in place. With equal version numbers, the
     * stable sort keeps the one that came first in the collection.
     */
    public static void filterVersionTemplateTree(Collection<DynamicObject> templateColls) {
        // 按模板编码分组，找出每组版本号最大的模板id存入集合
        // 遍历templateColls，不在集合中的模板将其删除

        Set<Long> passes = new HashSet<>();
        // One property table is shared by the grouping, the sort and removeIf. Each key is
        // resolved from the entity type of the first object that asks for it, so all objects are
        // expected to share one entity type.
        Table<String, String, IDataEntityProperty> form2key2DTProps = HashBasedTable.create();
        Map<String, List<DynamicObject>> templateGroups = templateColls.stream().collect(Collectors.groupingBy(e ->
                e.getString(getDTProperty(form2key2DTProps, "bcm_templateentity", "number", e))));
        templateGroups.forEach((number, tmpList) -> {
            // A number with a single template needs no sort; its id is kept directly.
            if (tmpList.size() == 1) {
                // 直接放行
                passes.add(tmpList.get(0).getLong(getDTProperty(form2key2DTProps, "bcm_templateentity", "id", tmpList.get(0))));
            } else {
                // 后版本号放前面
                tmpList.sort(new Comparator<DynamicObject>() {
                    @Override
                    public int compare(DynamicObject o1, DynamicObject o2) {
                        // Negating compareTo sorts descending, so index 0 holds the highest
                        // version. For example, versions 1, 3 and 2 sort as 3, 2, 1, and the id of
                        // version 3 is kept.
                        return -1 * o1.getBigDecimal(getDTProperty(form2key2DTProps, "bcm_templateentity", "versionnumber", o1)).compareTo(
                                o2.getBigDecimal(getDTProperty(form2key2DTProps, "bcm_templateentity", "versionnumber", o2)));
                    }
                });
                // 拿到版本号最大的第一位模板
                passes.add(tmpList.get(0).getLong(getDTProperty(form2key2DTProps, "bcm_templateentity", "id", tmpList.get(0))));
            }
        });


        // Every object whose id was not chosen as its group's highest version is removed.
        templateColls.removeIf(t -> {
            if (passes.contains(t.getLong(getDTProperty(form2key2DTProps, "bcm_templateentity", "id", t)))) {
                return false;
            } else {
                return true;
            }
        });
    }

    /**
     * 通过模型和模板目录获取所有模板ID（目录下所有子目录都去）
     *
     * @param modelId
     * @param templatecatalogId
     * @return
     */
    public static List<Long> getTemplateIds(Long modelId, Long templatecatalogId) {
        // Without a catalog with this id, there is nothing to expand, so an empty list is
        // returned.
        DynamicObject cataLog = QueryServiceHelper.queryOne("bcm_templatecatalog", "longnumber", new QFilter[]{new QFilter("id", QCP.equals, templatecatalogId)});
        if (cataLog == null) {
            return new ArrayList<>();
        }
        QFBuilder qf = new QFBuilder("model", QCP.equals, modelId);
        // The like pattern matches every descendant and the or adds the catalog itself. For
        // example, "A.B" matches "A.B.C" and "A.B" but not "A.BC", because the dot separates
        // levels.
        qf.add("longnumber", "like", cataLog.getString("longnumber") + ".%");
        qf.or("longnumber", QCP.equals, cataLog.getString("longnumber"));
        // 查询出对应目录下的所有目录
        Set<Long> cataLogIds = QueryServiceHelper.query("bcm_templatecatalog", "id", qf.toArray()).stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
        // Templates are selected only by the collected catalog ids. The model filter applies to
        // the catalog lookup, not to this query.
        return QueryServiceHelper.query("bcm_templateentity", "id", new QFBuilder("templatecatalog", "in", cataLogIds).toArray()).stream().map(t -> t.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 通过模板ID获取相同模板组的模板ID
     *
     * @param templateId
     * @return
     */
    public static List<Long> getTemplateIds(Long templateId) {
        // Reads the template's group. An unknown id yields an empty list.
        DynamicObject template = QueryServiceHelper.queryOne("bcm_templateentity", "group", new QFilter[]{new QFilter("id", QCP.equals, templateId)});
        if (template == null) {
            return new ArrayList<>();
        }

        // Returns every template in the same group, the given id included, whatever its version or
        // status.
        return QueryServiceHelper.query("bcm_templateentity", "id", new QFBuilder("group", "=", template.getLong("group")).toArray()).stream().map(t -> t.getLong("id")).collect(Collectors.toList());
    }


    /**
     * 通过模板主键ID集合获取模板编码集合内存中去重 同一个模板不能重复处理
     *
     * @param templateIds 模板主键ID集合
     * @return 模板编码对应的模板主键ID
     */
    public static Map<String, Long> getTemplateNumbersByIds(Set<Long> templateIds) {
        // Keys are template numbers, so ids sharing a number collapse to one entry. Whichever row
        // the query returns last wins.
        Map<String, Long> number2Id = new HashMap<>();
        QueryServiceHelper.query("bcm_templateentity", "id,number", new QFBuilder("id", "in", templateIds).toArray()).forEach(dy -> {
            number2Id.put(dy.getString("number"), dy.getLong("id"));
        });
        return number2Id;
    }

    /**
     * 报表分发存量报表去重
     *
     * @param reportColls 查询到的引用记录
     * @param number2Id   模板编码对应的模板主键ID
     * @return
     */
    public static Set<Long> getExistReportIds(DynamicObjectCollection reportColls, Map<String, Long> number2Id) {
        // For each report whose template number is still in number2Id, the report's template field
        // is added and that number is removed from the caller's map. A second report with the same
        // number is therefore skipped. After the call, number2Id holds only numbers that had no
        // report.
        Set<Long> existReport = new HashSet<>();
        Table<String, String, IDataEntityProperty> form2key2DTProps = HashBasedTable.create();
        reportColls.forEach(rpt -> {
            String number = rpt.getString(getDTProperty(form2key2DTProps, "bcm_reportentity", "template.number", rpt));
            Long id = number2Id.get(number);
            if (id != null) {
                existReport.add(rpt.getLong(getDTProperty(form2key2DTProps, "bcm_reportentity", "template", rpt)));
                number2Id.remove(number);
            }
        });
        return existReport;
    }


    /**
     * 通过缓存表获取动态对象的属性，缓存中没有则从实体类型中取出并放入缓存
     *
     * @param form2key2DTProps
     * @param form 动态对象起始标识
     * @param key
     * @param obj
     * @return
     */
    public static IDataEntityProperty getDTProperty(Table<String, String, IDataEntityProperty> form2key2DTProps, String form, String key, DynamicObject obj) {
        // The form argument is only part of the cache key and is not checked against obj's type.
        // The key must be a property of obj's entity type, because Guava tables reject null values
        // and an unknown key would fail at the put.
        IDataEntityProperty property = form2key2DTProps.get(form, key);
        if (property == null) {
            property = obj.getDataEntityType().getProperties().get(key);
            form2key2DTProps.put(form, key, property);
        }
        return property;
    }

    /**
     * 根据时间戳校验模板版本
     *
     * @param modelId
     * @param yearId
     * @param templateIds
     * @return
     */
    public static Map<Long, Long> getRightTplIdByVersioned(Long modelId, Long yearId, Long periodId, Set<Long> templateIds, boolean includeEnable) {
        // 记录返回的期间模板ID
        Map<Long, Long> source2Right = new HashMap<>();
        // The model, period, fiscal-year number and the two boundary dates computed from them fix
        // one date window. Every template version below is tested against that window.
        DynamicObject modelDo = EntityVersioningUtil.getModelFilter(modelId);
        // 根据期间查询期间维度数据对象
        DynamicObject periodDo = EntityVersioningUtil.getPeriodFilter(periodId);
        // 从成员缓存中获取对应的财年数据
        String yearNum = MemberReader.findMemberById(modelId, "bcm_fymembertree", yearId).getNumber();
        // 比较变量日期的待匹配的有效开始日期和有效结束日期
        Date firstDate = EntityVersioningUtil.getFilterDay(true, modelDo, yearNum, periodDo);
        Date lastDate = EntityVersioningUtil.getFilterDay(false, modelDo, yearNum, periodDo);
        // If either boundary cannot be derived, no version can be tested and an empty map is
        // returned.
        if (null == firstDate || null == lastDate) {
            return source2Right;
        }
        Table<String, String, IDataEntityProperty> form2key2DTProps = HashBasedTable.create();
        Map<Long, Long> group2SourceId = new HashMap<>();
        // Maps each group to one of the given ids. If two given ids share a group, the one queried
        // last stays as the key used in the result.
        QueryServiceHelper.query("bcm_templateentity", "id,group", new QFBuilder("id", "in", templateIds).toArray()).forEach(t -> {
            group2SourceId.put(t.getLong(getDTProperty(form2key2DTProps, "bcm_templateentity", "group", t)), t.getLong("id"));
        });
        QFBuilder builder = new QFBuilder("group", "in", group2SourceId.keySet());
        // With includeEnable false, only status "1" versions are candidates. With true, versions
        // of any status are considered.
        if (!includeEnable) {
            // 添加启用限制
            builder.add("status", QCP.equals, "1");
        }
        // The next query selects different fields, so its rows have a different entity type.
        // Properties cached from the first query must not be reused for them.
        form2key2DTProps.clear();
        // Rows are ordered by group and then ascending versionnumber. Within a group, later
        // versions overwrite earlier matches in source2Right. For example, with version 1 valid
        // since before the window and version 2 starting inside it, both pass isRange, and version
        // 2's id is stored last.
        Map<Long, List<DynamicObject>> templateGroups = QueryServiceHelper.query("bcm_templateentity", "id,group,effectivedate, expiringdate,versionnumber", builder.toArray(), "group, versionnumber").stream().collect(Collectors.groupingBy(e -> e.getLong(getDTProperty(form2key2DTProps, "bcm_templateentity", "group", e))));
        templateGroups.forEach((group, tpls) -> {
            for (DynamicObject t : tpls) {
                Long id = t.getLong(getDTProperty(form2key2DTProps, "bcm_templateentity", "id", t));
                Date effectivedate = t.getDate(getDTProperty(form2key2DTProps, "bcm_templateentity", "effectivedate", t));
                // A version without an effective date is mapped to itself, keyed by its own id
                // rather than by the group's source id.
                if (effectivedate == null) {
                    source2Right.put(id, id);
                    continue;
                }
                // An in-range version is stored under the source id of its group, so callers can
                // translate a requested id into the valid version's id.
                if (isRange(firstDate, lastDate, t)) {
                    source2Right.put(group2SourceId.get(group), t.getLong(getDTProperty(form2key2DTProps, "bcm_templateentity", "id", t)));
                }

            }

        });

        return source2Right;
    }

    /**
     * Does the same version matching as getRightTplIdByVersioned, but for several periods at once.
     * The result has period id as row, source template id as column and the valid version's id as
     * value.
     */
    public static Table<Long, Long, Long> getRightTplIdByVBatchPeriod(Long modelId, Long yearId, Collection<Long> periodIds, Collection<Long> templateIds, boolean includeEnable) {
        // 记录返回的期间模板ID
        Table<Long, Long, Long> source2Right = HashBasedTable.create();
        DynamicObject modelDo = EntityVersioningUtil.getModelFilter(modelId);
        Map<Long, Long> group2SourceId = new HashMap<>();
        QueryServiceHelper.query("bcm_templateentity", "id,group", new QFBuilder("id", "in", templateIds).toArray()).forEach(t -> {
            group2SourceId.put(t.getLong("group"), t.getLong("id"));
        });
        QFBuilder builder = new QFBuilder("group", "in", group2SourceId.keySet());

        if (!includeEnable) {
            builder.add("status", QCP.equals, "1");
        }
        // Versions are queried once and grouped by group, ascending by versionnumber. Every
        // period's loop reuses them, and for each period the highest in-range version overwrites
        // earlier ones.
        Map<Long, List<DynamicObject>> templateGroups = QueryServiceHelper.query("bcm_templateentity", "id, group, effectivedate, expiringdate,versionnumber", builder.toArray(), "group, versionnumber").stream().collect(Collectors.groupingBy(e -> e.getLong("group")));
        // The periods are loaded and the year number is resolved once. Only the date window is
        // recomputed per period.
        DynamicObject[] periodDos = EntityVersioningUtil.getSPeriods(periodIds);
        String yearNum = MemberReader.findMemberById(modelId, "bcm_fymembertree", yearId).getNumber();
        for (DynamicObject periodDo : periodDos) {
            // 比较变量日期的待匹配的有效开始日期和有效结束日期
            Date firstDate = EntityVersioningUtil.getFilterDay(true, modelDo, yearNum, periodDo);
            Date lastDate = EntityVersioningUtil.getFilterDay(false, modelDo, yearNum, periodDo);
            // A period whose boundary dates cannot be derived contributes no row and does not stop
            // the other periods.
            if (null == firstDate || null == lastDate) {
                continue;
            }
            templateGroups.forEach((group, tpls) -> {
                for (DynamicObject t : tpls) {
                    Long id = t.getLong("id");
                    Date effectivedate = t.getDate("effectivedate");
                    if (effectivedate == null) {
                        // As in the single-period version, a version without an effective date is
                        // stored under its own id for this period.
                        source2Right.put(periodDo.getLong("id"), id, id);
                        continue;
                    }
                    Date expiringdate = t.getDate("expiringdate");
                    if (isRange(firstDate, lastDate, t)) {
                        source2Right.put(periodDo.getLong("id"), group2SourceId.get(group), t.getLong("id"));
                    }
                }
            });
        }
        return source2Right;
    }

    /**
     * 根据时间戳校验模板版本
     *
     * @param modelId
     * @param yearId
     * @param templateIds
     * @return
     */
    public static Map<Long, Long> getRightTplIdByVersioned(Long modelId, Long yearId, Long periodId, Set<Long> templateIds) {
        // Defaults includeEnable to false, so only status "1" versions can be chosen.
        return getRightTplIdByVersioned(modelId, yearId, periodId, templateIds, false);
    }

    /**
     * 校验当前给定的时间范围是否满足模板的有效期开始和有效期截至范围
     *
     * @param firstDate 当前年度设置的有效期开始时间
     * @param lastDate  当前年度设置的有效期结束时间
     * @param t         待检验的模板实体
     * @return true 满足生效时间条件
     */
    public static boolean isRange(Date firstDate, Date lastDate, DynamicObject t) {
        Date effectivedate = t.getDate("effectivedate");
        // A template without an effective date counts as valid for any window.
        if (effectivedate == null) {
            return true;
        }
        Date expiringdate = t.getDate("expiringdate");
        // Formatting with yyyy-MM-dd and parsing back drops the time of day. For example, 14:30 on
        // some day becomes 00:00 of that day in the default time zone, so the day comparisons
        // below ignore clock time.
        DateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
        try {
            effectivedate = sdf2.parse(sdf2.format(effectivedate));
            if (expiringdate != null) {
                expiringdate = sdf2.parse(sdf2.format(expiringdate));
            }
        } catch (ParseException e) {
        }
        // First case: the template is already effective on firstDate and has no expiring date or
        // expires on or after firstDate.
        if (effectivedate.getTime() <= firstDate.getTime() &&
                (expiringdate == null || expiringdate.getTime() >= firstDate.getTime())) {
            return true;
        } else if (effectivedate.getTime() >= firstDate.getTime() &&
                effectivedate.getTime() <= lastDate.getTime())
            return true;
        return false;
    }

    /**
     * 获取模板所在模板组下所有启用的版本，按源模板ID分组
     *
     * @param templateIds
     * @return
     */
    public static Map<Long, List<DynamicObject>> getAllInPeriodTmpl(Set<Long> templateIds) {
        // Maps each template group to one requested id. Requested ids sharing a group collapse to
        // the last one queried.
        Map<Long, Long> group2SourceId = new HashMap<>();
        QueryServiceHelper.query("bcm_templateentity", "id,group",
                new QFBuilder("id", "in", templateIds).toArray()).forEach(t -> {
            group2SourceId.put(t.getLong("group"), t.getLong("id"));
        });
        // Only status "1" versions are read, ordered by group and ascending versionnumber, so each
        // grouped list runs from lowest to highest version.
        Map<Long, List<DynamicObject>> templateGroups = QueryServiceHelper.query("bcm_templateentity",
                "id, group, effectivedate, expiringdate,versionnumber",
                new QFBuilder("group", "in", group2SourceId.keySet()).add("status",
                        "=", "1").toArray(), "group, versionnumber").stream().collect(Collectors.groupingBy(e -> (e.getLong("group"))));
        Map<Long, List<DynamicObject>> srctempGroups = new HashMap<Long, List<DynamicObject>>(16);
        // Re-keys the grouped lists from group id to the requested template id of that group.
        for (Map.Entry<Long, List<DynamicObject>> entry : templateGroups.entrySet()) {
            srctempGroups.put(group2SourceId.get(entry.getKey()), entry.getValue());
        }

        return srctempGroups;
    }

    /**
     * 根据模板id查询模板名称
     *
     * @param templateIds
     * @return
     */
    public static Map<Long, String> batchFindTemplateNameByIds(List<Long> templateIds) {
        Map<Long, String> id2NameMap = new HashMap<>();
        // Ids not found in the table are simply absent from the map.
        QueryServiceHelper.query("bcm_templateentity", "id,name", new QFBuilder("id", "in", templateIds).toArray()).forEach(dy -> {
            String s = id2NameMap.put(dy.getLong("id"), dy.getString("name"));
        });
        return id2NameMap;
    }

    public static void addFilterForUserAuth(Set<Long> tempIds, Long modelId, Long userId) {
    }

    public static void setUserAuth(Long modelId, Long userId, Set<String> hasAuthTmpNums, Set<String> notHasAuthTmpNums, QFilter qf) {
    }

    public static void setGroupAuth(Long modelId, Long userId, Set<String> groupHasAuthTempNums, Set<String> groupNotHasAuthTempNums, QFilter qf) {
    }

    /**
     * 判断模板是否被过滤出
     *
     * @param tempNum                          模板编码
     * @param isdefaulthasauth                 模板是否默认有权限
     * @param notHasAuthTmpNums                用户不具有权限的模板编码
     * @param groupNotHasAuthTempNums          分组不具有权限的模板编码
     * @param hasAuthOfGroupOrUserTmpNumsOfTmp 用户或者分组下设置了权限的模板编码
     * @return 是否被过滤出
     */
    public static boolean isFilter(String tempNum, boolean isdefaulthasauth, Set<String> notHasAuthTmpNums, Set<String> groupNotHasAuthTempNums, Set<String> hasAuthOfGroupOrUserTmpNumsOfTmp) {

        // When a template has access by default, it is filtered out only if the user set or the
        // group set explicitly denies it.
        if (isdefaulthasauth) {
            // 默认有权限，过滤权限列表，没权限的过滤
            if (notHasAuthTmpNums.contains(tempNum) || groupNotHasAuthTempNums.contains(tempNum)) {
                return true;
            }
        } else {
            // 默认无权限，没权限的和未设置权限的都过滤掉
            if (notHasAuthTmpNums.contains(tempNum)) {
                return true;
            }
            if (groupNotHasAuthTempNums.contains(tempNum)) {
                return true;
            }
            if (!hasAuthOfGroupOrUserTmpNumsOfTmp.contains(tempNum)) {
                return true;
            }
        }
        return false;
    }

    public static void addFilterForUserAuth(QFilter qFilter, Long modelId, Long userId) {
    }

    public static void addFilterForOrgDis(QFilter qFilter, Long modelId, Long orgId) {
        // Adds an id-in condition to the caller's filter in place, restricting it to templates
        // distributed to this org.
        Set<Long> tempIds = getTempDisOrgs(modelId, orgId);
        qFilter.and(new QFilter("id", QCP.in, tempIds));
    }


    /**
     * 获取指定单位下对应的模板ID
     *
     * @param modelId
     * @param orgId
     * @return
     */
    public static Set<Long> getTempDisOrgs(Long modelId, Long orgId) {
        return TemplateDistributionOrgUtil.getDisTemplateByOrg(modelId, orgId);
    }

    /**
     * 获取指定单位下对应的模板ID
     *
     * @param modelId
     * @param orgId
     * @return
     */
    public static Set<Long> getTempDisOrgs(Long modelId, Long orgId, boolean includeSameNumOrg) {
        // Without includeSameNumOrg, only templates distributed to this exact org id are returned.
        if (!includeSameNumOrg) {
            return getTempDisOrgs(modelId, orgId);
        }
        Set<Long> tempIds = new HashSet<>(16);
        // The org is looked up in the member cache. If it is not found, the empty set is returned.
        IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(modelId, orgId);
        if (treeNode != IDNumberTreeNode.NotFoundTreeNode) {
            QFBuilder builder = new QFBuilder("model", QCP.equals, modelId);
            // Collects the ids of every entity member in the model that shares this org's number.
            builder.add("number", QCP.equals, treeNode.getNumber());
            DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", "id", builder.toArray());
            Set<Long> orgIds = orgs.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
            // A template is included when its distribution set contains any of those same-number
            // org ids.
            Map<Long, Set<Long>> temp2OrgIds = TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(modelId);
            for (Map.Entry<Long, Set<Long>> tOrgEntry : temp2OrgIds.entrySet()) {
                for (Long id : orgIds) {
                    if (tOrgEntry.getValue().contains(id)) {
                        tempIds.add(tOrgEntry.getKey());
                    }
                }
            }
        }
        return tempIds;
    }

    /**
     * 获取指定模板分组下最大版本模板的默认的权限继承属性
     *
     * @param groups 指定模板分组集合
     * @return
     */
    public static Map<String, Boolean> getMaxVersionDefault(Set<Long> groups) {
        QFilter qFilter = new QFilter("group", "in", groups);
        // Only status "1" versions are read, sorted by number descending and versionnumber
        // ascending, so the put below keeps the highest version per number.
        qFilter.and(new QFilter("status", QCP.equals, "1"));
        DynamicObjectCollection temps =
                QueryServiceHelper.query("bcm_templateentity", "number,isdefaulthasauth", new QFilter[]{qFilter},
                        "number desc,versionnumber asc");
        Map<String, Boolean> numAndDefault = new HashMap<>(16);
        // With no rows, the initial empty map is returned. Otherwise the map is sized to the row
        // count.
        if (CollectionUtils.isNotEmpty(temps)) {
            numAndDefault = new HashMap<>(temps.size());
            for (DynamicObject temp : temps) {
                numAndDefault.put(temp.getString("number"), temp.getBoolean("isdefaulthasauth"));
                // 版本号升序，后面的覆盖前面的，只保留最高版本的设置
            }
        }
        return numAndDefault;
    }

    /**
     * 判断模板的所有维度是否都在行列上
     *
     * @param templateModel 模板模型
     * @return
     */
    public static boolean isAllDimInRC(TemplateModel templateModel) {
        // True only when the viewpoint, page, page-property and filter entry lists are all empty,
        // that is, every dimension sits on rows or columns.
        return templateModel.getViewPointDimensionEntries().size() == 0 &&
                templateModel.getPageDimensionEntries().size() == 0 &&
                templateModel.getPagePropEntries().size() == 0 &&
                templateModel.getFilterDimensionEntries().size() == 0;
    }

    /**
     * 取得是否过滤标记
     *
     * @param templates
     * @param modelId
     * @param userId
     * @return
     */
    public static Map<String, Boolean> getIsFilterMap(Collection<TemplateModel> templates, Long modelId, Long userId) {
        List<String> tempNums = templates.stream().map(t -> t.getNumber()).collect(Collectors.toList());
        // 需要处理权限继承属性的模板编码
        QFilter qf = new QFilter("template.number", "in", tempNums);
        // 分组授权过滤
        QFilter groupQf = new QFilter("template.number", "in", tempNums);
        Set<String> hasAuthTmpNums = new HashSet<>(16);
        Set<String> notHasAuthTmpNums = new HashSet<>(16);
        setUserAuth(modelId, userId, hasAuthTmpNums, notHasAuthTmpNums, qf);
        Set<String> groupHasAuthTempNums = new HashSet<>(16);
        Set<String> groupNotHasAuthTempNums = new HashSet<>(16);
        setGroupAuth(modelId, userId, groupHasAuthTempNums, groupNotHasAuthTempNums, groupQf);

        // The union of all four sets is the set of numbers with any explicit user or group
        // setting. isFilter uses it in the no-default-access case.
        Set<String> allTempNums = new HashSet<>(hasAuthTmpNums);
        allTempNums.addAll(notHasAuthTmpNums);
        allTempNums.addAll(groupHasAuthTempNums);
        allTempNums.addAll(groupNotHasAuthTempNums);
        Set<Long> groups = templates.stream().map(TemplateModel::getGroup).collect(Collectors.toSet());
        // Keys are template numbers. The value is the default-access flag of each number's highest
        // enabled version.
        Map<String, Boolean> maxVersionDefault = getMaxVersionDefault(groups);
        Map<String, Boolean> result = Maps.newHashMap();

        tempNums.forEach(n -> {
            // A number with no enabled version in its groups gets no entry, so callers must treat
            // a missing key as undecided, not as false.
            if (maxVersionDefault.get(n) != null) {
                boolean isDefaultHasAuth = maxVersionDefault.get(n);
                boolean isFilter = isFilter(n, isDefaultHasAuth, notHasAuthTmpNums, groupNotHasAuthTempNums, allTempNums);
                result.put(n, isFilter);
            }
        });
        return result;
    }


    /**
     * 查询指定的点包含的模板区域信息
     *
     * @param spmodel 模板模型
     * @param r       行
     * @param c       列
     * @return 满足条件的区域信息
     */
    public static PositionInfo getPositionInfo(SpreadManager spmodel, int r, int c) {
        PositionInfo base = null;
        // xy2Pos takes the column first. The cell is turned into a one-cell range such as "P:P"
        // and checked against each area. The first area containing it wins, and null means the
        // cell is in no area.
        String position = ExcelUtils.xy2Pos(c, r);
        for (PositionInfo positionInfo : spmodel.getAreaManager().getPostionInfoSet()) {
            String spreadArea = positionInfo.getAreaRange();
            if (SpreadAreaUtil.isInArea(position + ":" + position, spreadArea)) {
                base = positionInfo;
                break;
            }
        }
        return base;
    }

    /**
     * 验证当前点的数据域是否存在组织维度扩展列
     *
     * @param spmodel 模板模型
     * @param r       行下标
     * @param c       列下标
     * @return true 存在组织维度扩展列
     */
    public static boolean isExtEntity(SpreadManager spmodel, int r, int c) {
        PositionInfo po = getPositionInfo(spmodel, r, c);
        if (po != null) {
            // The header row is the row just above the area's start cell. pos2Y gives the start
            // row and one is subtracted.
            int headrow = ExcelUtils.pos2Y(po.getAreaRange().split(":")[0]) - 1;
            // With no row above the area, there is no header to inspect and the result is false.
            if (headrow >= 0) {
                // True only when the header cell in the same column on the first sheet has its
                // ext_col user object equal to the entity dimension number.
                return DimTypesEnum.ENTITY.getNumber().equals(spmodel.getBook().getSheet(0).getCell(headrow, c).getUserObject("ext_col"));
            }
        }
        return false;
    }

    /**
     * 批量更新模板成员快照信息
     */
    public static void updateTemplateMemberInfos(Collection<Long> templateIds) {
        // Each template id is handed to ThreadPoolService as its own task. The task reads the
        // model through getTempModel, rebuilds the spreadsheet from its report data and writes the
        // snapshot.
        for (Long id : templateIds) {
            ThreadPoolService.runInUpdateTemplateLinkInfoThread(() -> {
                TemplateModel template = getTempModel(id);
                SpreadManager sm = JsonSerializerUtil.toSpreadManager(template.getRptData());
                saveTemplateMemberInfo(template, sm);
            });
        }
    }

    /**
     * 保存成员快照
     */
    public static void saveTemplateMemberInfo(TemplateModel template, SpreadManager sm) {
        try {
            // Snapshots are written only for templates saved by dimension that have data areas,
            // are fixed or dynamic, and have an area that is not extended. Otherwise the method
            // returns without touching storage.
            if (!template.isSaveByDim()) {
                return;
            }
            //是否有数据域
            if (template.getAreaRangeEntries().isEmpty()) {
                return;
            }
            //是否是静态动态模板
            int type = template.getTemplateType();
            if (type != TemplateTypeEnum.FIX.getType() && type != TemplateTypeEnum.DYNA.getType()) {
                return;
            }
            //取第一个非扩展区域的数据域
            PositionInfo positionInfo = sm.getFirstUnExtendInfo();
            if (positionInfo == null) {
                return;
            }
            long templateId = template.getId();
            QFilter filter = new QFilter("template", "=", templateId);
            // Loads the existing snapshot for the template, with its page/view fields and
            // row-column entries, so it can be rewritten rather than duplicated.
            DynamicObject memberInfo = BusinessDataServiceHelper.loadSingle("bcm_templatemember", "memberInfoId," +
                            "pageviewdim,pageviewmember,rowcolinfo,rowcolinfo.dimension,rowcolinfo.member,rowcolinfo.isfloat",
                    filter.toArray());
            boolean isNew = false;
            // A new snapshot gets its model, template and a generated global id. isNew later
            // selects the insert SQL instead of the update SQL.
            if (memberInfo == null) {
                memberInfo = BusinessDataServiceHelper.newDynamicObject("bcm_templatemember");
                memberInfo.set("modelid", template.getModelId());
                memberInfo.set("template", templateId);
                memberInfo.set("id", GlobalIdUtil.genGlobalLongId());
                isNew = true;
            }
            long memberInfoId = memberInfo.getLong("id");

            StringBuilder pageViewDim = new StringBuilder();
            StringBuilder pageViewMember = new StringBuilder();
            // Each viewpoint entry appends "dimNumber|" and "memberNumber|", keeping dimensions
            // and members aligned by position.
            template.getViewPointDimensionEntries().forEach(e -> {
                pageViewDim.append(e.getDimension().getNumber()).append("|");
                pageViewMember.append(e.getMember().getNumber()).append("|");
            });
            //页维度
            template.getPageDimensionEntries().forEach(e -> {
                pageViewDim.append(e.getDimension().getNumber()).append("|");
                List<Member> members = e.getMembers();
                // A page dimension without members records "null@", so its slot in the member
                // string is still present.
                if (members.isEmpty()) {
                    pageViewMember.append("null@");
                }
                members.forEach(m -> {
                    // Members are joined with "@". The scope is appended after "#" unless it
                    // equals 10. For example, members A with scope 10 and B with scope 20 become
                    // "A@B#20|", and no members become "null|".
                    if (m.getScope() != 10) {
                        pageViewMember.append(m.getNumber()).append("#").append(m.getScope());
                    } else {
                        pageViewMember.append(m.getNumber());
                    }
                    pageViewMember.append("@");
                });
                // Removes the trailing "@" of the last member before closing this dimension's slot
                // with "|".
                pageViewMember.deleteCharAt(pageViewMember.length() - 1);
                pageViewMember.append("|");
            });
            // Drops the final "|" from both strings, or stores null when nothing was appended. For
            // example, viewpoint D1/m1 plus the page dimension D2 above give "D1|D2" and
            // "m1|A@B#20".
            String dimString = pageViewDim.length() == 0 ? null : pageViewDim.substring(0, pageViewDim.length() - 1);
            String member = pageViewMember.length() == 0 ? null : pageViewMember.substring(0, pageViewMember.length() - 1);
            memberInfo.set("pageviewdim", dimString);
            memberInfo.set("pageviewmember", member);
            Object[] param;
            // The parameter order matches the SQL used later: fid, model, template, dims and
            // members for the insert, or dims, members and fid for the update.
            if (isNew) {
                param = new Object[]{memberInfoId, template.getModelId(), templateId, dimString, member};
            } else {
                param = new Object[]{dimString, member, memberInfoId};
            }
            DynamicObjectCollection entrys = memberInfo.getDynamicObjectCollection("rowcolinfo");
            // Entries are rebuilt from scratch on every save, so the stored entries always reflect
            // the current sheet.
            entrys.clear();
            String dim;
            //多行多列维度
            StringBuilder rowColDim = new StringBuilder();
            // Only the area whose range equals the first unextended area supplies the dimension
            // list: row dimensions first, then column dimensions, each followed by "|".
            for (AreaRangeEntry rangeEntry : template.getAreaRangeEntries()) {
                if (rangeEntry.getAreaRange().equals(positionInfo.getAreaRange())) {
                    rangeEntry.getRowDimEntries().forEach(row -> rowColDim.append(row.getDimension().getNumber())
                            .append("|"));
                    rangeEntry.getColDimEntries().forEach(col -> rowColDim.append(col.getDimension().getNumber())
                            .append("|"));
                    break;
                }
            }
            // The matched area must supply at least one dimension. An empty builder makes this
            // substring throw, and the outer catch then only logs the error.
            dim = rowColDim.substring(0, rowColDim.length() - 1);
            List<String> members = new ArrayList<>(10);
            Sheet sheet = sm.getBook().getSheet(0);
            StringBuilder temp = new StringBuilder();
            // Each data-domain cell carrying KEY_DIM_FLAG produces one string of its DimMember
            // values joined by "#". temp is reset per cell and reused.
            sheet.iteratorCells(c -> {
                if (c.isMdDataDomain() && c.getUserObject("KEY_DIM_FLAG") != null) {
                    temp.setLength(0);
                    List<DimMember> dimMembers = (List<DimMember>) c.getUserObject("KEY_DIM_FLAG");
                    dimMembers.forEach(m -> temp.append(m).append("#"));
                    members.add(temp.substring(0, temp.length() - 1));
                }
            });
            // One entry per such cell, each with a new global id and the same dimension string.
            members.forEach(m -> {
                DynamicObject entry = entrys.addNew();
                entry.set("id", GlobalIdUtil.genGlobalLongId());
                entry.set("dimension", dim);
                entry.set("member", m);
            });
            //动态模板多一条浮动行
            if (type == TemplateTypeEnum.DYNA.getType()) {
                DynamicObject entry = entrys.addNew();
                entry.set("id", GlobalIdUtil.genGlobalLongId());
                entry.set("dimension", dim);
                entry.set("isfloat", 1);
            }
            // Above SAVESIZE, the snapshot is written in slices. Old entry rows are deleted first,
            // each slice is saved and then tied to the snapshot by updateFid, and the header row
            // is written by SQL. Otherwise one save of memberInfo writes it together with its
            // entries.
            if (entrys.size() > SAVESIZE) {
                //size大于5000时
                int start = 0;
                int end = SAVESIZE;
                int part = entrys.size() / SAVESIZE;
                if (entrys.size() % SAVESIZE != 0) {
                    part++;
                }
                //分批保存前先删除旧的分录数据
                deleteOldEntry(memberInfoId);
                for (int i = 0; i < part; i++) {
                    // Clamps the last slice to the entry count, so the final subList never runs
                    // past the end.
                    if (end > entrys.size()) {
                        end = entrys.size();
                    }
                    List<DynamicObject> saveList = entrys.subList(start, end);
                    BusinessDataWriter.save(entrys.getDynamicObjectType(), saveList.toArray(new DynamicObject[0]));
                    //分录表批量保存sql，更新fid
                    List<Object[]> params = new ArrayList<>(SAVESIZE);
                    saveList.forEach(obj -> {
                        Object[] p = new Object[]{memberInfoId, obj.getLong("id")};
                        params.add(p);
                    });
                    // Binds every entry row saved in this slice to memberInfoId through its
                    // fentryid.
                    updateFid(params);
                    start += SAVESIZE;
                    end += SAVESIZE;
                }
                // In the sliced path, the header is not saved through BusinessDataWriter, so it is
                // inserted or updated here with the parameters prepared above.
                if (isNew) {
                    saveMemberInfo(param);
                } else {
                    updateMemberInfo(param);
                }
            } else {
                BusinessDataWriter.save(memberInfo.getDataEntityType(), new Object[]{memberInfo});
            }
        } catch (Exception e) {
            log.error("TemplateUtil-saveTemplateMemberInfo: " + e.getMessage());
        }
    }

    /**
     * 更新分录表的fid
     *
     * @param params [fid,entryid]
     */
    private static void updateFid(List<Object[]> params) {
        // Each parameter array is [fid, entryid]. A null or empty list skips the database call.
        String updateSql = "update t_bcm_template_areamember set fid = ? where fentryid = ?";
        if (params != null && params.size() > 0) {
            DB.executeBatch(DBRoute.of("bcm"), updateSql, params);
        }
    }

    /**
     * 删除fid所关联的分录表记录
     *
     * @param fid
     */
    private static void deleteOldEntry(Long fid) {
        // Removes every entry row of this snapshot before the sliced save writes the new ones.
        String deleteSql = "delete from t_bcm_template_areamember where fid = " + fid;
        DB.execute(DBRoute.of("bcm"), deleteSql);
    }

    /**
     * 保存
     *
     * @param param [fid,modelid,templateid,pageviewdim,pageviewmember]
     */
    private static void saveMemberInfo(Object[] param) {
        // The parameters must follow the column order fid, model id, template id, page/view dims,
        // page/view members.
        String sql =
                "insert into t_bcm_template_basemember (fid,fmodelid,ftemplateid,fpageviewdim,fpageviewmember) values (?,?,?,?,?)";
        if (param != null && param.length > 0) {
            DB.execute(DBRoute.of("bcm"), sql, param);
        }
    }

    /**
     * 更新
     *
     * @param param
     */
    private static void updateMemberInfo(Object[] param) {
        // The parameters must be dims, members, then fid.
        String sql = "update t_bcm_template_basemember set fpageviewdim = ?,fpageviewmember = ? where fid = ?";
        if (param != null && param.length > 0) {
            DB.execute(DBRoute.of("bcm"), sql, param);
        }
    }


    /**
     * 获取维度名称
     *
     * @param modelId
     * @param dimNum
     * @return
     */
    public static String getDimName(Long modelId, String dimNum) {
        // Looks the dimension up by number in the model's dimension map. If it is found, its name
        // is returned. If not, a KDBizException naming the number is thrown.
        Map<String, DynamicObject> map = MemberReader.getDimDyoByModelId(modelId);
        DynamicObject object = map.get(dimNum);
        String name = dimNum;
        if (Objects.nonNull(object)) {
            name = object.getString("name");
            return name;
        }
        throw new KDBizException(String.format("getDimName_dimNum 【%s】 not exit", dimNum));
    }

    /**
     * 获取模板页维度相关的权限过滤器
     *
     * @param dimNum
     * @param dimId  维度id
     * @param tm
     * @return
     */
    public static QFilter getTemplatePageMemberFilter(String dimNum, long dimId, TemplateModel tm) {
        long modelId = tm.getModelId();
        // The returned filter starts from the model condition. Member and permission conditions
        // are ANDed into it below.
        QFilter modelFilter = new QFilter("model", "=", tm.getModelId());

        boolean isHit = false;
        List<QFilter> qFilters = new ArrayList<>(16);
        String entityName = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
        // Uses the first page dimension entry with this number. Each of its members becomes a
        // scope filter built by MembRangeItem with the property flag false.
        for (PageDimensionEntry pde : tm.getPageDimensionEntries()) {
            if (!pde.getDimension().getNumber().equals(dimNum)) {
                continue;
            }
            for (Member member : pde.getMembers()) {
                qFilters.add(
                        (new MembRangeItem(entityName, member.getId(), member.getNumber(), member.getScope(), false,
                                modelId)).buildFilterByScope());
                isHit = true;
            }

            break;
        }

        // Falls back to page property entries only when the page dimension supplied no member.
        // Each property becomes a scope filter with the property flag true.
        if (!isHit) {
            for (PageDimPropEntry pagePropEntry : tm.getPagePropEntries()) {
                if (pagePropEntry.getDimension().getNumber().equals(dimNum)) {
                    for (MembProperty membProperty : pagePropEntry.getAllMembProperties()) {
                        qFilters.add(
                                (new MembRangeItem(entityName, membProperty.getId(), membProperty.getNumber(),
                                        membProperty.getScope(), true, modelId)).buildFilterByScope());
                    }

                    break;
                }
            }
        }

        if (CollectionUtils.isNotEmpty(qFilters)) {
            QFilter memFilter = null;
            // The first member filter becomes the base, and every later one is ORed into it in
            // place. The combined condition is then ANDed with the model filter.
            for (QFilter qFilter : qFilters) {
                if (memFilter == null) {
                    memFilter = qFilter;
                } else {
                    memFilter.or(qFilter);
                }
            }
            if (memFilter != null) {
                modelFilter.and(memFilter);
            }
        }
        // Users who are not model managers also get the read-or-write permission filter of this
        // dimension, when one is returned.
        if (!MemberPermHelper.isModelManager(modelId)) {
            QFilter hasPermFilter;
            hasPermFilter = PermissionServiceImpl.getInstance(modelId)
                    .getReadOrWritePermFilter(dimId, entityName, "id");
            if (hasPermFilter != null) {
                modelFilter.and(hasPermFilter);
            }
        }
        return modelFilter;
    }


    /**
     * 批量获得模板模型
     *
     * @param templateIds 模板id
     * @param modelId
     * @return
     */
    public static List<TemplateModel> batchGetTemplateModel(List<Long> templateIds, Long modelId) {
        List<TemplateModel> templateModelList = new ArrayList<>(16);

        // An empty id list returns an empty list without touching cache or database.
        if (!templateIds.isEmpty()) {
            List<Long> notCacheId = new ArrayList<>(16);
            for (Long templateId : templateIds) {
                String templateIdStr = templateId.toString();
                // Cache hits are deserialized first and misses are loaded afterwards. The returned
                // list is therefore not in the order of templateIds.
                String templateSerial = AppCacheServiceHelper.get(templateIdStr, String.class);
                if (StringUtils.isEmpty(templateSerial)) {
                    notCacheId.add(templateId);
                } else {
                    templateModelList.add(ObjectSerialUtil.deSerializedBytes(templateSerial));
                }
            }

            if (!notCacheId.isEmpty()) {
                DynamicObject[] dynas = BusinessDataServiceHelper.load(notCacheId.toArray(),
                        MetadataServiceHelper.getDataEntityType("bcm_templateentity"));

                // 缓存权限项
                Map<Long, DynamicObject> permissionClassMap = new HashMap<>(16);
                // Permission class rows for the uncached templates are loaded in one query and
                // keyed by template id. A later row for the same template replaces an earlier one.
                QFilter qFilter = new QFilter("model", "=", modelId);
                qFilter.and("entityname", "=", "bcm_templateentity");
                qFilter.and("entityid", "in", notCacheId);
                DynamicObject[] load = BusinessDataServiceHelper.load("bcm_permclass_entity", "permclass.id,entityname,permclass,entityid", qFilter.toArray());

                //数据缓存
                if (load.length > 0) {
                    Arrays.stream(load).forEach(permClass -> {
                        DynamicObject object = permissionClassMap.put(permClass.getLong("entityid"), permClass);
                    });
                }

                //维度成员缓存
                Map<String, Set<Long>> idMap = new HashMap<>();
                Map<String, Set<Long>> idViewPointMap = new HashMap<>();
                // Gathers page and viewpoint member ids per member entity, taken from each
                // dimension's membermodel, so each entity is queried once.
                for (DynamicObject dyna : dynas) {
                    DynamicObjectCollection entries = dyna.getDynamicObjectCollection("pagemembentry");
                    for (DynamicObject entry : entries) {
                        DynamicObject dim = entry.getDynamicObject("pagedimension");
                        Long memId = entry.getLong("pagemembid");
                        Set<Long> memIds = idMap.computeIfAbsent(dim.getString("membermodel"), key -> {
                            return new HashSet<>();
                        });
                        memIds.add(memId);
                    }

                    DynamicObjectCollection viePointEntries = dyna.getDynamicObjectCollection("viewpointmembentry");
                    for (DynamicObject entry : viePointEntries) {
                        DynamicObject dim = entry.getDynamicObject("viewdimension");
                        Long memId = entry.getLong("viewmembid");
                        Set<Long> memIds = idViewPointMap.computeIfAbsent(dim.getString("membermodel"), key -> {
                            return new HashSet<>();
                        });
                        memIds.add(memId);
                    }
                }

                Map<String, DynamicObject> memMap = new HashMap<>();
                Map<String, DynamicObject> viewPointMap = new HashMap<>();
                String selectFields = "id,name,number";
                for (Map.Entry<String, Set<Long>> entry : idMap.entrySet()) {
                    // Members are read per entity and keyed as "entity|id", separately for page
                    // and viewpoint members.
                    Map<Object, DynamicObject> memCollMap = BusinessDataServiceHelper.loadFromCache(entry.getKey(), selectFields, new QFilter[]{new QFilter("id", QCP.in, entry.getValue())});
                    memCollMap.forEach((k, v) -> {
                        DynamicObject object = memMap.put(entry.getKey() + "|" + v.getLong("id"), v);
                    });
                }
                for (Map.Entry<String, Set<Long>> entry : idViewPointMap.entrySet()) {
                    Map<Object, DynamicObject> memCollMap = BusinessDataServiceHelper.loadFromCache(entry.getKey(), selectFields, new QFilter[]{new QFilter("id", QCP.in, entry.getValue())});
                    memCollMap.forEach((k, v) -> {
                        DynamicObject object = viewPointMap.put(entry.getKey() + "|" + v.getLong("id"), v);
                    });
                }
                // The three maps are placed in ThreadCache under these keys while
                // genImmutableModel runs for each loaded entity, and removed right after the loop.
                ThreadCache.put("template_dis_permclass", permissionClassMap);
                ThreadCache.put("dim-mem", memMap);
                ThreadCache.put("dim-mem-viewpoint", viewPointMap);
                for (DynamicObject dynamicObject : dynas) {
                    TemplateModel templateRef = TemplateModel.genImmutableModel(dynamicObject);
                    templateModelList.add(templateRef);
                    // Stores each new model under its id string, the same key getTempModel reads.
                    AppCacheServiceHelper.put(dynamicObject.getString("id"), ObjectSerialUtil.toByteSerialized(templateRef));
                }
                ThreadCache.remove("template_dis_permclass");
                ThreadCache.remove("dim-mem");
                ThreadCache.remove("dim-mem-viewpoint");
            }
        }
        return templateModelList;
    }

    public static String getListEntryOrderBy(boolean isTemplate) {
        // Template lists sort by sequence, number and newest version first. Report lists sort by
        // entity long number, then template sequence and number, then cycle table sequence.
        return isTemplate ? "sequence,number,versionnumber desc"
                : "entity.longnumber,template.sequence,template.number,cycletable.sequence";
    }


    public static List<Long> getRightVersionTemplateForOrg(RightVersionTemplateParams params) {
        // Returns the list of the base org. If that org is not a base member key in the result,
        // get yields null.
        return getRightVersionTemplateForOrgs(params).get(params.getBaseOrg());
    }


    public static Map<Long, List<Long>> getRightVersionTemplateForOrgs(RightVersionTemplateParams params) {
        Map<Long, List<Long>> result = new HashMap<>(16);
        long modelId = params.getModelId();

        // 获取基础成员
        Set<Long> orgIds = MemberReader.change2BaseMember(modelId, "bcm_entitymembertree", params.getOrgIds());
        // Every base member gets an empty list up front. Early returns then yield a map of empty
        // lists, not a missing key.
        orgIds.forEach(id -> result.put(id, new ArrayList<>(16)));


        // 获取当前用户当前模型管理权限
        boolean isSuperUser = MemberPermHelper.ifUserHasRootPermByModel(params.getUserId(), Long.toString(modelId));
        // Non-super users are narrowed to orgs they can read or write. The result keys still
        // include every base org, so unreadable orgs keep empty lists.
        if (!isSuperUser) {
            Long dimensionId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.ENTITY.getNumber());
            orgIds = PermissionServiceImpl.getInstance(modelId).matchReadOrWritePermMembers(dimensionId, "bcm_entitymembertree", orgIds);
            if (CollectionUtils.isEmpty(orgIds)) {
                return result;
            }
        }
        Table<String, String, IDataEntityProperty> form2key2DTProps = HashBasedTable.create();
        // 获取查询模板
        Set<Long> templates =
                QueryServiceHelper.query("bcm_templateentity",
                        "id", TemplatePermCrossUtil.getCommonTemplateQfilter(params.isQuery(), modelId, false).toArray()
                ).stream().map(e -> e.getLong(getDTProperty(form2key2DTProps, "bcm_templateentity", "id", e)))
                        .collect(Collectors.toSet());
        Set<Long> templateIds = params.getTemplateIds();
        if (CollectionUtils.isNotEmpty(templateIds)) {
            // Requested ids are intersected with the templates the common filter allows. With no
            // request, all allowed templates are used.
            templateIds = templateIds.stream().filter(id -> templates.contains(id)).collect(Collectors.toSet());
        } else {
            templateIds = new HashSet<>(16);
            templateIds.addAll(templates);
        }
        if (CollectionUtils.isEmpty(templateIds)) {
            return result;
        }

        // 位于分组下的模板过滤 获取可以查询的模板ID
        List<Long> noCatalogPermIds = new ArrayList<>(16);
        if (!isSuperUser) {
            List<Long> tids = Lists.newArrayList(templateIds);
            // Removes templates the user may not see from tids and fills noCatalogPermIds. Its
            // contents are later compared with each template's catalog id.
            TemplatePermCrossUtil.filterNoPermTemplateByUserPermCross(tids, modelId, noCatalogPermIds, params.isQuery(), params.getUserId());
            if (CollectionUtils.isEmpty(tids)) {
                return result;
            }
            templateIds = tids.stream().collect(Collectors.toSet());
        }


        // 根据时间戳校验模板版本
        Long yearId = params.getYearId();
        Long scenarioId = params.getScenarioId();
        Long periodId = params.getPeriodId();
        // Replaces the ids with the version valid in the chosen period, keeping only enabled
        // versions.
        Map<Long, Long> source2Right = getRightTplIdByVersioned(modelId, yearId, periodId, templateIds);
        templateIds = new HashSet<>(source2Right.values());
        if (CollectionUtils.isEmpty(templateIds)) {
            return result;
        }

        //根据分发单位过滤模板
        Map<Long, Set<Long>> template2OrgMapOfDispense
                = TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(modelId, new HashSet<Long>(source2Right.values()), orgIds);
        // Templates distributed to none of the permitted orgs are dropped. A template missing from
        // this map stays but later finds no orgs, so it is never added.
        for (Map.Entry<Long, Set<Long>> entry : template2OrgMapOfDispense.entrySet()) {
            if (CollectionUtils.isEmpty(entry.getValue())) {
                templateIds.remove(entry.getKey());
            }
        }
        if (CollectionUtils.isEmpty(templateIds)) {
            return result;
        }

        // 过滤报表分组 时间范围 生成模板模型
        List<TemplateModel> templateModels = new ArrayList<>(templateIds.size());
        batchGetTemplateModel(templateIds.stream().collect(Collectors.toList()), modelId)
                .forEach(o -> {
                    // Templates in a denied catalog are skipped. A template not saved by dimension
                    // is kept. One saved by dimension is kept only when the year, scenario and
                    // period all lie in its range.
                    if (!noCatalogPermIds.contains(o.getTemplateCatalog().getId())) {
                        boolean flag = !o.isSaveByDim();
                        if (o.isSaveByDim() && TemplateRangeService.isInnerRange("bcm_fymembertree", o, yearId, true)
                                && TemplateRangeService.isInnerRange("bcm_scenemembertree", o, scenarioId, true)
                                && TemplateRangeService.isInnerRange("bcm_periodmembertree", o, periodId, true)) {
                            flag = true;
                        }
                        if (flag) {
                            templateModels.add(o);
                        }
                    }
                });
        // Templates are ordered by sequence and then versionnumber. Each template id is appended
        // to the list of every distributed org that is a result key, so each org's list follows
        // that order.
        Comparator<TemplateModel> seqComparator = Comparator.comparingInt(TemplateModel::getSequence);
        Comparator<TemplateModel> numberComparator = Comparator.comparing(TemplateModel::getVersionNumber);
        templateModels.stream()
                .sorted(seqComparator.thenComparing(numberComparator))
                .collect(Collectors.toList())
                .forEach(e -> {
                    Set<Long> orgs = template2OrgMapOfDispense.get(e.getId());
                    if (CollectionUtils.isNotEmpty(orgs)) {
                        orgs.forEach(id -> {
                            if (result.get(id) != null) {
                                result.get(id).add(e.getId());
                            }
                        });
                    }
                });

        return result;
    }
}
