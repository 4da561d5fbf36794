/*
 * Records and prepares data-collection runs. It saves collect records, works out each template's
 * default page and viewpoint members for one organization, and keeps one status record per model,
 * scenario, year, period, org and template. It also reads a collect plan's filters.
 * collectPageSelect builds on getTemplateVewPage and getDefautMem: organization page settings are
 * laid over template defaults, and fixed member numbers are used when a template has no setting.
 * The formula helpers read flags from FormulaConfig. The period helper sends a comma-separated
 * period string to one of three callbacks, chosen by how many parts it has.
 */
package kd.fi.bcm.business.util;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.service.thread.IHook;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.exception.NotificationException;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.exception.EvalException;

import org.apache.commons.collections.CollectionUtils;

/**
 * 数据采集相关方法
 */
public class DataCollectUtil {

    /**
     * 保存数据采集记录（新增与更新分开保存）
     */
    public static void saveDataCollects(List<DynamicObject> list) {
        // An empty list saves nothing. Records whose id is 0 have not been stored yet, so they are
        // saved apart from those that already hold an id, and each save call gets only one kind.
        if (!list.isEmpty()) {
            List<DynamicObject> updateList = new ArrayList<>(10);
            List<DynamicObject> newList = new ArrayList<>(10);
            for (DynamicObject dynamicObject : list) {
                if (dynamicObject.getLong("id") == 0) {
                    newList.add(dynamicObject);
                } else {
                    updateList.add(dynamicObject);
                }
            }
            if (newList.size() > 0) {
                // Each batch takes its entity type from its first element, so every record in the
                // list must share that entity type.
                SaveServiceHelper.save(newList.get(0).getDataEntityType(), newList.toArray());
            }
            if (updateList.size() > 0) {
                SaveServiceHelper.save(updateList.get(0).getDataEntityType(), updateList.toArray());
            }
        }
    }

    /**
     * 获取模板的默认页面维度
     */
    public static Map<String, String> getTemplateVewPage(long templateId) {
        TemplateModel model = TemplateServiceHelper.getTemplateModelById(templateId);
        Map<String, String> map = new HashMap<>(16);
        if (model != null) {
            // Viewpoint dimensions carry fixed members. A viewpoint entry without a member is left
            // out of the map entirely.
            List<ViewPointDimensionEntry> viewDimension = model.getViewPointDimensionEntries();
            if (!viewDimension.isEmpty()) {
                for (ViewPointDimensionEntry dimEntry : viewDimension) {
                    if (null != dimEntry.getMember()) {
                        String memNum = dimEntry.getMember().getNumber();
                        map.put(dimEntry.getDimension().getNumber(), memNum);
                    }
                }
            }
            List<PageDimensionEntry> pageDimension = model.getPageDimensionEntries();
            if (!pageDimension.isEmpty()) {
                for (PageDimensionEntry dimEntry : pageDimension) {
                    String dimnum = dimEntry.getDimension().getNumber();
                    // Each page dimension is entered with a null member, which overwrites any
                    // viewpoint value for the same dimension. The null marks a member still to be
                    // chosen, as collectPageSelect does.
                    map.put(dimnum, null);
                    // Only the change-type page dimension gets a preset, its first listed member.
                    // A change-type entry with no members stays null.
                    if (DimTypesEnum.CHANGETYPE.getNumber().equals(dimnum) && dimEntry.getMembers().size() > 0) {
                        String memNum = dimEntry.getMembers().get(0).getNumber();
                        map.put(dimnum, memNum);
                    }
                }
            }
        }
        // A template that cannot be found yields an empty map.
        return map;
    }

    /**
     * Returns, for each template id, a map from dimension number to member number for the given
     * org. The org number must exist in the model, because its node's id is read without a check.
     */
    public static Map<Long, Map<String, String>> collectPageSelect(String modelNum, String orgNum, List<Long> allExcuteTempIds) {
        Map<Long, Map<String, String>> comMemMaps = new HashMap<>(16);
        Map<String, String> dimShortNumber2NumberMap = MemberReader.getDimensionShortNumber2NumberMap(modelNum);
        // Reverses the short-number-to-number map into number-to-short-number. Collectors.toMap
        // throws IllegalStateException if two short numbers map to the same dimension number.
        final Map<String, String> dimNum2shortNum = dimShortNumber2NumberMap.entrySet().stream()
                .collect(Collectors.toMap(e -> e.getValue(), e -> e.getKey()));
        IDNumberTreeNode byId = MemberReader.findEntityMemberByNum(modelNum, orgNum);
        long orgId = byId.getId();


        DynamicObjectCollection pageDimSetting = DefaultPageDimSettingUtil.getPageDimSetting(allExcuteTempIds, Sets.newHashSet((orgId)), null);

        Map<Long, List<DynamicObject>> tempPageSelectMap = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(pageDimSetting)) {
            // 如果公司维度现获取公司维度选项，如果有再区分,部分公司没有设置
            boolean isExitOrgSetting = pageDimSetting.stream().anyMatch(e -> e.getLong("org.id") != 0);
            pageDimSetting.forEach(dy -> {
                long templateId = dy.getLong("template.id");
                if (!isExitOrgSetting || (isExitOrgSetting && dy.getLong("org.id") != 0)) {
                    if (tempPageSelectMap.get(templateId) == null) {
                        tempPageSelectMap.put(templateId, new ArrayList<>(16));
                    }
                    tempPageSelectMap.get(templateId).add(dy);
                }
            });
        }
        // 遍历所有模板
        for (long templateId : allExcuteTempIds) {
            Map<String, String> map = getTemplateVewPage(templateId);
            //  去自定义的维度设置
            Map<String, String> orgTemMap = new HashMap<>(map);
            if (CollectionUtils.isNotEmpty(tempPageSelectMap.get(templateId))) {
                for (DynamicObject dy : tempPageSelectMap.get(templateId)) {
                    // A row with no member leaves the template's value in place, and that value
                    // may still be null.
                    if (dy.getString("member") != null) {
                        String dimnum = dy.getString("dimension.number");
                        // Example: for the currency dimension, a stored member id of 0 resolves to
                        // DC through getDefautMem rather than through an id lookup.
                        String memnum = getDefautMem(modelNum, dimnum, dy.getLong("member")).getNumber();
                        orgTemMap.put(dimnum, memnum);
                    }
                }
            } else {
                // 设置默认值
                Set<Map.Entry<String, String>> set = orgTemMap.entrySet();
                for (Map.Entry<String, String> entry : set) {
                    // Calling put on a key already in the map only replaces its value, so the loop
                    // over the entry set is not disturbed.
                    if (entry.getValue() == null) {
                        if (DimTypesEnum.PROCESS.getNumber().equals(entry.getKey())) {
                            orgTemMap.put(entry.getKey(), "EIRpt");
                        } else if (DimTypesEnum.AUDITTRIAL.getNumber().equals(entry.getKey())) {
                            orgTemMap.put(entry.getKey(), "EntityInput");
                        } else if (DimTypesEnum.MULTIGAAP.getNumber().equals(entry.getKey())) {
                            orgTemMap.put(entry.getKey(), "PRCGAAP");
                        } else if (DimTypesEnum.DATASORT.getNumber().equals(entry.getKey())) {
                            orgTemMap.put(entry.getKey(), "Actual");
                        } else if (DimTypesEnum.CURRENCY.getNumber().equals(entry.getKey())) {
                            orgTemMap.put(entry.getKey(), "DC");
                        } else if (DimTypesEnum.INTERCOMPANY.getNumber().equals(entry.getKey())) {
                            orgTemMap.put(entry.getKey(), "ICNone");
                        } else {
                            // Any other dimension stored in the user-defined member tree gets its
                            // short number plus None; for example, short number UD1 gives UD1None.
                            // All remaining dimensions stay null.
                            if (DimEntityNumEnum.getEntieyNumByNumber(entry.getKey()).equalsIgnoreCase("bcm_userdefinedmembertree")) {
                                orgTemMap.put(entry.getKey(), dimNum2shortNum.get(entry.getKey()) + "None");
                            }
                        }
                    }

                }
            }
            // Every requested template gets an entry, even when its map is empty.
            comMemMaps.put(templateId, orgTemMap);
        }
        return comMemMaps;
    }

    /**
     * Resolves a page setting's member. Process always resolves to EIRpt and audit trail to
     * EntityInput, whatever memId holds. Currency falls back to DC only when memId is 0. Every
     * other case looks up the id in the dimension's member entity.
     */
    public static IDNumberTreeNode getDefautMem(String modelnumber, String dimnum, long memId) {
        if (DimTypesEnum.CURRENCY.getNumber().equals(dimnum) && memId == 0l) {
            return MemberReader.findMemberByNumber(modelnumber, dimnum, "DC");
        } else if (DimTypesEnum.PROCESS.getNumber().equals(dimnum)) {
            return MemberReader.findMemberByNumber(modelnumber, dimnum, "EIRpt");
        } else if (DimTypesEnum.AUDITTRIAL.getNumber().equals(dimnum)) {
            return MemberReader.findMemberByNumber(modelnumber, dimnum, "EntityInput");
        }
        return MemberReader.findMemberById(modelnumber, DimEntityNumEnum.getEntieyNumByNumber(dimnum), memId);
    }

    /**
     * 获取异常信息
     *
     * @param res 异常
     * @return 异常信息
     */
    public static String getErrorMsg(Exception res) {
        String msg;
        // A message that already contains the KDBizException text is passed through unchanged,
        // whatever the exception type.
        if (res.getMessage() != null && res.getMessage().contains("KDBizException")) {
            msg = res.getMessage();
        } else if (res instanceof KDBizException) {
            msg = res.getMessage();
        } else if (res instanceof EvalException) {
            msg = res.getMessage();
        } else if (res instanceof NotificationException) {
            msg = res.getMessage();
        } else {
            // Any other exception goes through ThrowableHelper, with 10 passed as its limit
            // argument, instead of using its own message.
            msg = ThrowableHelper.generateFirstThreadCauseMessageInfo(res, 10);
        }
        return msg;
    }

    /**
     * 设置计算时的数据采集日志记录
     *
     * @param status     状态
     * @param modelId    模型
     * @param scenarioId 场景
     * @param fyId       年
     * @param periodId   期间
     * @param orgId      组织
     * @param templateId 模板
     */
    public static void setCaculateStatus(char status, long modelId, long scenarioId, long fyId, long periodId, long orgId, long templateId, long group) {
        // These six equality conditions identify a record. Group is written but is not part of the
        // lookup, so a call with another group updates the same record.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", modelId);
        qfBuilder.add("scenario", "=", scenarioId);
        qfBuilder.add("fy", "=", fyId);
        qfBuilder.add("period", "=", periodId);
        qfBuilder.add("org", "=", orgId);
        qfBuilder.add("template.id", "=", templateId);
        // Only the listed fields are loaded, which is enough for the update branch to set and save
        // them.
        DynamicObject collect = BusinessDataServiceHelper.loadSingle("bcm_datacollect", "collectstatus,modifydate,modifier,starttime,group", qfBuilder.toArray());
        if (collect != null) {
            collect.set("collectstatus", status);
            collect.set("modifydate", TimeServiceHelper.now());
            collect.set("modifier", RequestContext.get().getUserId());
            collect.set("group", group);
            // The start time is stamped only when the status equals the executing index. Other
            // statuses keep the earlier start time.
            if (status == DataCollectRecordEnum.EXCUTING.index) {
                collect.set("starttime", TimeServiceHelper.now());
            }
            SaveServiceHelper.save(new DynamicObject[]{collect});
        } else {
            // No record matches yet, so a new one is created with all six key fields. For a
            // non-executing status it gets no start time.
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_datacollect");
            dynamicObject.set("org", orgId);
            dynamicObject.set("template", templateId);
            dynamicObject.set("scenario", scenarioId);
            dynamicObject.set("fy", fyId);
            dynamicObject.set("period", periodId);
            dynamicObject.set("model", modelId);
            dynamicObject.set("modifydate", TimeServiceHelper.now());
            dynamicObject.set("modifier", RequestContext.get().getUserId());
            dynamicObject.set("collectstatus", status);
            dynamicObject.set("group", group);
            if (status == DataCollectRecordEnum.EXCUTING.index) {
                dynamicObject.set("starttime", TimeServiceHelper.now());
            }
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }
    }

    /**
     * 处理单个维度多时间期间
     * 单期间交给 consumer2，两个期间以 list 交给 consumer，更多期间执行 supplier
     */
    public static void dealScopePeriodByCommonDim(String orignPeriod, IHook supplier, Consumer<List<String>> consumer, Consumer<String> consumer2) {
        // A string without a comma is one period and goes to consumer2. A null string throws
        // NullPointerException here.
        if (orignPeriod.contains(",")) {
            // String.split drops trailing empty parts, so "P1," splits into one part and takes the
            // first branch. "P1,P2,P3" has three parts and runs the hook, while "P1,P2" passes the
            // list [P1, P2] to consumer.
            String[] periods = orignPeriod.split(",");
            if (periods.length < 2) {    // 一个期间，当单层次处理时，代表单个
                // consumer2 receives the original string, commas included, not the split part.
                if (consumer2 != null)
                    consumer2.accept(orignPeriod);
            } else if (periods.length != 2) {   // 2个以上期间
                // Any callback may be null, and then its case does nothing.
                if (supplier != null) {
                    supplier.doHook();
                }
            } else {
                // Arrays.asList gives a fixed-size list backed by the array, so consumer cannot
                // add or remove periods.
                List<String> periodList = Arrays.asList(periods);
                if (consumer != null)
                    consumer.accept(periodList);
            }
        } else
            // 单期间
            if (consumer2 != null)
                consumer2.accept(orignPeriod);
    }

    /**
     * 获取支持浮动参数的公式
     *
     * @return 支持浮动参数的公式
     */
    public static List<Formula> getCanParamFloatFormulas() {
        List<Formula> formulas = new ArrayList<>(10);
        // Boolean.parseBoolean treats a missing flag, or any value other than true in any letter
        // case, as false. Numbers keep their original case here, and each is loaded through
        // ResourcesLoaderUtil.
        FormulaConfig.getInstance().getFormulaList().stream()
                .filter(f -> Boolean.parseBoolean(f.get("isSupportFloat")))
                .map(f -> f.get("number"))
                .forEach(f -> formulas.add(ResourcesLoaderUtil.getFormulaByNumber(f)));
        return formulas;
    }

    /**
     * 获取支持浮动参数的公式编码（小写，线程内缓存）
     *
     * @return 支持浮动参数的公式编码
     */
    public static List<String> getCanParamFloatFormulaNums() {
        // The list is built by the supplier and cached in ThreadCache under the key
        // isSupportFloat, so later calls within the same cache scope read it instead of rescanning
        // the config. Numbers are lowercased so callers can compare them without regard to case.
        List<String> formulaNums = ThreadCache.get("isSupportFloat",
                () -> FormulaConfig.getInstance().getFormulaList().stream()
                        .filter(f -> Boolean.parseBoolean(f.get("isSupportFloat")))
                        .map(f -> f.get("number").toLowerCase())
                        .collect(Collectors.toList()));

        return formulaNums;
    }

    /**
     * 获取支持批量处理的公式编码
     *
     * @return 支持批量处理的公式编码（小写）
     */
    public static Set<String> getCanBatchFormulaNums() {
        // Unlike the float lookup, this result is not cached and the config is rescanned on each
        // call. Lowercasing into a set merges numbers that differ only in case.
        Set<String> formulas = FormulaConfig.getInstance().getFormulaList().stream()
                .filter((formula) -> Boolean.parseBoolean(formula.get("isSupportedBatch")))
                .map((f) -> f.get("number").toLowerCase())
                .collect(Collectors.toSet());
        return formulas;
    }
    /**
     * 获取任务的过滤条件
     */
    public static Map<String, List> datacollectscreenById(Long planId) {
        // The plan must exist, because the queryOne result is used without a null check.
        DynamicObject plan = QueryServiceHelper.queryOne("bcm_datacollectplan", "mulentity, multemplate, mulcatalog, execstatus, model",
                new QFilter[]{new QFilter("id", "=", planId)});
        List<String> numberList = new ArrayList<>(10);
        List<Long> orgIdList = new ArrayList<>(10);
        List<String> templateClassNameList = new ArrayList<>(10);
        List<Long> templateClassIdList = new ArrayList<>(10);
        List<String> templateList = new ArrayList<>(10);
        List<String> tempNumberList = new ArrayList<>(10);
        List<Long> templateIdList = new ArrayList<>(10);
        List<Integer> execStatus = new ArrayList<>(5);
        if (StringUtils.isNotEmpty(plan.getString("mulentity"))){
            // Each multi-select field holds a JSON array of ids, which is used directly as the in
            // filter.
            List mulentity = JSON.parseObject(plan.getString("mulentity"), List.class);
            if (mulentity.size() > 0) {
                DynamicObjectCollection entitys = QueryServiceHelper.query("bcm_entitymembertree", "id, number",
                        new QFilter[]{new QFilter("id", "in", mulentity)});
                collectPropertys(numberList, orgIdList, entitys, "number");
            }
        }

        if (StringUtils.isNotEmpty(plan.getString("multemplate"))){
            List multemplate = JSON.parseObject(plan.getString("multemplate"), List.class);
            if (multemplate.size() > 0) {
                DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", "id, number,name",
                        new QFilter[]{new QFilter("id", "in", multemplate)});
                // Template numbers and names come from the same query in the same order. The
                // result key templateNums holds the names, while templateNumbers holds the
                // numbers.
                tempNumberList = templates.stream().map(t->t.getString("number")).collect(Collectors.toList());
                collectPropertys(templateList, templateIdList, templates, "name");
            }
        }

        if (StringUtils.isNotEmpty(plan.getString("mulcatalog"))){
            List mulcatalog = JSON.parseObject(plan.getString("mulcatalog"), List.class);
            if (mulcatalog.size() > 0) {
                long modelId = plan.getLong("model");
                QFilter qFilter = new QFilter("id", "in", mulcatalog);
                DynamicObjectCollection templateCatelog = QueryServiceHelper.query("bcm_templatecatalog",
                        "id, longnumber", qFilter.toArray());
                QFBuilder qf = new QFBuilder("model", "=", modelId);
                // The 1 = 1 condition is a base for the catalog conditions to attach to. The first
                // catalog is joined with and, and later ones with or.
                QFBuilder qfBuilder = new QFBuilder("1", "=", 1);
                boolean isfirst = true;
                for (DynamicObject catelog : templateCatelog) {
                    if (isfirst) {
                        // Each catalog matches itself and its descendants: longnumber 01 matches
                        // 01 and 01.02 but not 010, because the like pattern requires the dot.
                        qfBuilder.and(new QFilter("longnumber", "like", catelog.getString("longnumber") + ".%").or("longnumber", "=", catelog.getString("longnumber")));
                        isfirst = false;
                    } else {
                        qfBuilder.or(new QFilter("longnumber", "like", catelog.getString("longnumber") + ".%").or("longnumber", "=", catelog.getString("longnumber")));
                    }
                }
                // The matched catalogs are then restricted to the plan's model.
                qf.and(qfBuilder);
                DynamicObjectCollection catalogDys = QueryServiceHelper.query("bcm_templatecatalog", "id,name", qf.toArray());
                collectPropertys(templateClassNameList, templateClassIdList, catalogDys, "name");
            }
        }
        if (StringUtils.isNotEmpty(plan.getString("execstatus"))) {
            // execstatus also holds a JSON array, which replaces the empty default.
            execStatus = JSON.parseObject(plan.getString("execstatus"), List.class);
        }
        Map<String, List> result = new HashMap<>(7);
        result.put("orgNums", numberList);
        result.put("orgIds", orgIdList);
        result.put("catalogNames", templateClassNameList);
        result.put("catalogIds", templateClassIdList);
        result.put("templateNums", templateList);
        result.put("templateIds", templateIdList);
        result.put("templateNumbers", tempNumberList);
        result.put("status", execStatus);
        // check is true only when the org, catalog, template and status lists are all empty. A
        // catalog selection that matches no catalog therefore counts as no filter.
        boolean check = orgIdList.size()==0&&templateClassIdList.size()==0&&templateIdList.size()==0&&execStatus.size()==0;
        // The flag is wrapped in a one-element list so it fits the map's List values.
        result.put("check", Collections.singletonList(check));
        return result;
    }
    /**
     * Appends the chosen property and the id to two parallel lists, so position i in one list
     * matches position i in the other.
     */
    private static void collectPropertys(List<String> numberList, List<Long> idList, DynamicObjectCollection dys, String property) {
        for (DynamicObject value : dys) {
            numberList.add(value.getString(property));
            idList.add(value.getLong("id"));
        }
    }
}
