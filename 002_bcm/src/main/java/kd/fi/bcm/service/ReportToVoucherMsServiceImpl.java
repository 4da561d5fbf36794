/*
 * Decides whether reversing a period closing (反结账) for an organization must be refused because
 * reports or approval flows for that period are already committed. Only models whose CM018 setting
 * is switched on are checked, and organizations that model's CM018 entity configuration exempts
 * are skipped. For the rest, it resolves the org, fiscal year and period to member ids and looks
 * for reports in a blocking status whose template has status checking on and does not exempt the
 * org. It then checks whether the MRpt scenario's flow is submitted through McStatus. The boolean
 * entry points stop at the first model that blocks, while the map entry point reports the block as
 * status true with a message carried by a KDBizException. Date inputs, and the map entry point,
 * widen the check to a window of fiscal years and periods reaching up to today.
 */
package kd.fi.bcm.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.ReportToVoucherServiceHelper;
import kd.fi.bcm.business.serviceHelper.ScenePeriodServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.util.DimMemberSortUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.config.ProcessSelectionEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * Apart from the shared logger, this class keeps no state of its own between calls. Every call
 * rereads the CM018 settings, member trees and report rows through QueryServiceHelper.
 */
public class ReportToVoucherMsServiceImpl implements ReportToVoucherMsService {

    /**
     * Shared by every method here, including the static helpers. Each step logs with the 反结账
     * prefix, so one run can be followed through the log.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, ReportToVoucherMsServiceImpl.class);

    /**
     * Passes the JSON request straight to ReportToVoucherServiceHelper.query and returns its
     * string unchanged. None of the un-closing checks below take part.
     */
    @Override
    public String execute(String json) {
        return ReportToVoucherServiceHelper.query(json);
    }

    /**
     * Dispatches on the runtime type of period. A Date takes the window check, which covers every
     * period from that date up to today; a String takes the single-period check. true means
     * un-closing must be refused.
     */
    @Override
    public boolean isAuditted(String org, String book, String year, Object period) {
        logger.info("反结账 -- 入参org:" + org + " book：" + book + " year：" + year + " period：" + period);
        if (period instanceof Date) {
            return isAuditted(org, book, year, (Date) period);
        }
        if (period instanceof String) {
            return isAuditted(org, book, year, String.valueOf(period));
        }
        // Any other type, null included, falls through to false, so un-closing is allowed when the
        // period type is not recognised.
        return false;
    }

    /**
     * Used when the caller needs a reason. It expects String org, year and period plus a Date
     * under date, and answers with status false to allow un-closing or status true with msg to
     * refuse it. The first model that refuses ends the loop, so msg describes only that model's
     * blocking reports or flow.
     */
    @Override
    public Map<String, Object> isAuditted(Map<String, Object> param) {
        // Starts as allowed; status only becomes true in the catch blocks below.
        Map<String, Object> result = new HashMap<>(2);
        result.put("status", false);
        String org1 = null;
        String year = null;
        String period = null;
        Date date = null;
        // These are plain casts, so a value of the wrong type throws here and is turned into a
        // refusal rather than an error to the caller. Missing keys simply leave nulls.
        try {
            org1 = (String) param.get("org");
            year = (String) param.get("year");
            period = (String) param.get("period");
            date = (Date) param.get("date");
        } catch (Exception e) {
            // The message template takes the exception text through %s. Status true makes a badly
            // typed parameter block un-closing instead of allowing it.
            String msg = ResManager.loadKDString("参数类型异常，不能反结账 %s", "ReportToVoucherMsServiceImpl_4", "fi-bcm-formplugin");
            result.put("status", true);
            result.put("msg", String.format(msg, e));
            return result;
        }

        // 获取无需校验组织
        Map<Long, List<DynamicObject>> excludeOrgsByModel = getCM018Entitys();
        // Only models whose CM018 configsetting row has config = 1 are checked. With none of them,
        // the default status false is returned and un-closing is allowed.
        Map<Long, Pair<Boolean, String>> cm018s = getCM018s();
        if (MapUtils.isEmpty(cm018s)) {
            return result;
        }
        for (Map.Entry<Long, Pair<Boolean, String>> entry : cm018s.entrySet()) {
            Long modelId = entry.getKey();
            // 期间转化
            Long periodDimId = MemberReader.getDimensionIdByNum(modelId, "Period");
            // Translates the caller's period into this model's Period member number through the
            // member mapping table, matching asstmember against the raw period value. The first
            // mapped row wins.
            QFilter qFilter = new QFilter("model", "=", modelId)
                    .and("bcmdim", "=", periodDimId)
                    .and("asstmember", "=", period);
            DynamicObjectCollection memberDims = QueryServiceHelper.query("bcm_membermapentity", "bcmmember", qFilter.toArray());
            String periodNumber;
            if (!memberDims.isEmpty()) {
                DynamicObject next = memberDims.get(0);
                periodNumber = next.getString("bcmmember");
            } else {
                // 没有对应期间处理
                if (period.length() == 1) {
                    // Without a mapping, the number is built from the period text. A one-digit
                    // value is zero-padded, so 3 becomes M_M03, while 12 becomes M_M12.
                    periodNumber = "M_M0" + period;
                } else {
                    periodNumber = "M_M" + period;
                }
            }

            try {
                // The helper signals a refusal by throwing KDBizException. A normal return means
                // this model allows un-closing and the loop moves on. The exempt-org list is null
                // for a model without CM018 entity rows.
                this.audittedByModelWithPeriod(modelId, org1, year, date, periodNumber, entry.getValue().p2, excludeOrgsByModel.get(entry.getKey()));
            } catch (Exception e) {
                result.put("status", true);
                // A KDBizException already carries the formatted refusal text and is passed on as
                // it is. Any other exception is wrapped in the generic system-error text but still
                // refuses.
                if (e instanceof KDBizException) {
                    result.put("msg", e.getMessage());
                } else {
                    String msg = ResManager.loadKDString("系统异常，不能反结账 %s", "ReportToVoucherMsServiceImpl_5", "fi-bcm-formplugin");
                    result.put("msg", String.format(msg, e));
                }
                logger.error(e);
                return result;
            }
        }

        return result;
    }

    /**
     * Applies the same type dispatch as the single-org variant to each org in the list. The result
     * maps each org to its refusal flag.
     */
    @Override
    public Map<String, Boolean> isAudittedBatch(List<String> org, String book, String year, Object period) {
        if (period instanceof Date) {
            return isAudittedBatch(org, book, year, (Date) period);
        }
        if (period instanceof String) {
            return isAudittedBatch(org, book, year, String.valueOf(period));
        }
        // Unlike the single-org variant, an unrecognised period type yields null rather than a map
        // of false values, so callers must handle null.
        return null;
    }

    // 底稿校验未通过不能反结账，按组织做校验
    private boolean isAuditted(String org, String bookType, String year, String period) {

        // 获取无需校验组织
        Map<Long, List<DynamicObject>> cm018Entitys = getCM018Entitys();
        // String-period check for one org. It walks each enabled model and returns true at the
        // first one that has, for exactly that fiscal year and period, either a committed report
        // under a checked template or a submitted MRpt flow. It returns false when no model
        // blocks.
        logger.info("反结账 -- CM018配置过无需交验组织的体系集合:" + cm018Entitys);
        Map<Long, Pair<Boolean, String>> cm018s = getCM018s();
        logger.info("反结账 -- CMO18是否开启校验的体系集合:" + cm018s);
        // With no enabled model nothing is checked and un-closing is allowed.
        if (cm018s != null && cm018s.size() > 0) {
            for (Map.Entry<Long, Pair<Boolean, String>> entry : cm018s.entrySet()) {

                Long modelId = entry.getKey();

                logger.info("反结账 -- 体系:" + modelId);

                // The model's CM018 json holds processselection, and a null json defaults it to 1.
                // The single-period report query below filters on committed status only, whatever
                // this value is.
                JSONObject json = JSONObjectUtil.parseObjectOrder(entry.getValue().p2);
                // 默认上报表
                String processSelection = json == null ? "1" : (String) json.get("processselection");

                // Exempt orgs come from this model's CM018 checkledgersetting rows. Each row names
                // an entity member and a range value, which queryMemberNumbersByRange expands into
                // member numbers; their union is matched against the org number.
                List<DynamicObject> dyc_CM018 = cm018Entitys.get(modelId);
                if (dyc_CM018 != null) {
                    Set<String> allEntityIdSet = new HashSet<>(dyc_CM018.size());
                    dyc_CM018.forEach(p -> {
                        Set<String> entitySet = QueryMemberDetailsHelper.queryMemberNumbersByRange(
                                "bcm_entitymembertree",
                                LongUtil.toLong(p.getString("dentity.oid")),
                                p.getString("dentity.num"),
                                Integer.parseInt(p.getString("dentity.rangevalue")),
                                String.valueOf(modelId),
                                DetailTypeEnum.MEMBERPERM
                        );
                        allEntityIdSet.addAll(entitySet);
                    });
                    if (allEntityIdSet.contains(org)) {
                        // 如果传过来的组织就是无需校验的组织
                        logger.info("反结账 -- 传过来的组织在无需校验组织集合里:" + org);
                        // An exempt org skips only this model, and the remaining models are
                        // still checked.
                        continue;
                    }
                }

                // Pads a one-digit period, so 3 becomes 03 and the number below becomes M_M03.
                // period is reassigned, so later models see the padded value, which has two
                // characters and is not padded again.
                if (!StringUtils.isEmpty(period) && period.length() == 1) {
                    period = "0" + period;
                }
                // Each lookup returns 0 when the number is not in this model. The entity lookup
                // also requires storagetype 2.
                long orgId = getIdByNameAndModel(modelId, org, "bcm_entitymembertree");
                logger.info("反结账 -- 组织:" + orgId);
                // Fiscal year members are looked up as FY followed by the caller's year text.
                long yearId = getIdByNameAndModel(modelId, "FY" + year, "bcm_fymembertree");
                logger.info("反结账 -- 财年:" + yearId);
                long periodId = getIdByNameAndModel(modelId, "M_M" + period, "bcm_periodmembertree");
                logger.info("反结账 -- 期间:" + periodId);
                // If the org, year or period is not found in this model, this model is skipped and
                // the remaining models are tried.
                if (orgId == 0 || yearId == 0 || periodId == 0) {
                    continue;
                }
                // 查询场景
                long scenarioId = getIdByNameAndModel(modelId, "MRpt", "bcm_scenemembertree");
                logger.info("反结账 -- 情景ID:" + scenarioId);
                // Finds committed reports for this exact entity, fiscal year, period and MRpt
                // scenario. A missing MRpt member gives scenario id 0, which becomes the scene
                // filter.
                DynamicObjectCollection dynamicObjects = getReportWithCheckreportstatus(orgId, yearId, periodId, scenarioId, processSelection);
                logger.info("反结账 -- 查询已上报报表:" + dynamicObjects);
                if (dynamicObjects != null && dynamicObjects.size() > 0) {
                    List<DynamicObject> reportList = new ArrayList<>(10);
                    // reportList is only needed for messages in the map path; here only the
                    // boolean matters. It is true when a returned report's template has status
                    // checking on and does not exempt this org.
                    boolean templateObj = getTemplateWithCheckStatus(dynamicObjects, modelId, org, reportList);
                    // 存在已上报报表不能反结账，cm018中的不校验组织除外
                    if (templateObj) {
                        return true;
                    }
                }
                // 判断是否存在审批完成的提交流程
                if (scenarioId == 0) {
                    // Without an MRpt scenario there is no flow to check, so this model allows
                    // un-closing and the next one is tried.
                    continue;
                }
                // The flow status is keyed on the entity's base member id rather than on the tree
                // id found above.
                long entityBaseMemberId = TreeStructureServiceHelper.getEntityBaseMemberId(orgId);
                McStatus mcStatus = McStatus.getMcStatus(
                        modelId,
                        entityBaseMemberId,
                        scenarioId,
                        yearId,
                        periodId);
                logger.info("反结账 -- 查询流程:" + mcStatus);
                // A submitted flow blocks even when every report passed the template check above.
                if (mcStatus.getFlow().isSubmit()) {
                    // 流程已提交不允许反结账
                    logger.info("反结账 -- 流程已提交不允许反结账:" + mcStatus);
                    return true;
                }
            }
        } else {
            return Boolean.FALSE;
        }
        // Reached when no enabled model refused, so un-closing is allowed.
        return Boolean.FALSE;
    }

    /**
     * Checks one model for the map entry point and reports a refusal by throwing KDBizException
     * with a readable message; returning false means this model allows un-closing. period is the
     * Period member number from which the window starts. periodDate is used instead when that
     * number is not among the model's periods.
     */
    private boolean audittedByModelWithPeriod(Long modelId, String org1, String year, Date periodDate, String period, String jsonStr, List<DynamicObject> excludOrgs) {
        JSONObject json = JSONObjectUtil.parseObjectOrder(jsonStr);
        String processSelection = json == null ? "1" : (String) json.get("processselection");
        logger.info("反结账 -- 体系:" + modelId);
        if (excludOrgs != null) {
            // Exempt orgs are expanded the same way as in the boolean checks. An exempt org ends
            // the check for this model with false.
            Set<String> allEntityIdSet = getExcludOrgNums(modelId, excludOrgs);
            if (allEntityIdSet.contains(org1)) {
                // 如果传过来的组织就是无需校验的组织
                logger.info("反结账 -- 传过来的组织在无需校验组织集合里:" + org1);
                return false;
            }
        }
        // Either collection is null when the model has no fiscal year members or no MRpt period
        // members, which the guard below turns into an allow.
        DynamicObjectCollection fyColl = getFYIdCollection(modelId);
        DynamicObjectCollection periodColl = getPeriodIdCollection(modelId);
        long orgId = getIdByNameAndModel(modelId, org1, "bcm_entitymembertree");
        if (orgId == 0 || fyColl == null || CollectionUtils.isEmpty(fyColl) || periodColl == null || CollectionUtils.isEmpty(periodColl)) {
            logger.info("反结账 -- 组织/财年集合/期间集合为空");
            return false;
        }
        // 查询场景
        long scenarioId = getIdByNameAndModel(modelId, "MRpt", "bcm_scenemembertree");
        logger.info("反结账 -- 情景:" + scenarioId);
        // Reports are searched across the whole window of fiscal years and periods from the
        // starting period up to today. The blocking states are chosen by processselection.
        DynamicObjectCollection dynamicObjects = getReportWithCheckreportstatus(orgId, fyColl, periodColl, year, periodDate, scenarioId, processSelection, period, modelId);
        logger.info("反结账 -- 查询已上报报表:" + dynamicObjects);
        // msg stays empty unless something blocks; it is only filled in just before a throw.
        String msg = "";
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            List<DynamicObject> reportList = new ArrayList<>(10);
            // Fills reportList with the reports of the first template that checks status and does
            // not exempt the org. Those reports are listed in the message.
            boolean hasAudditedReport = getTemplateWithCheckStatus(dynamicObjects, modelId, org1, reportList);
            if (hasAudditedReport) {
                // 存在已上报报表不能反结账，cm018中的不校验组织除外

                String modelNum = MemberReader.findModelNumberById(modelId);
                // The list starts with the model number and an underscore. Each report then adds
                // its scene, fiscal year, period and currency numbers, the org and the template
                // number, joined by underscores and ended by a semicolon.
                StringBuilder sb = new StringBuilder();
                sb.append(modelNum).append("_");
                for (DynamicObject report : reportList) {
                    String scene = report.getString("scene.number");
                    String yearnum = report.getString("fyear.number");
                    String periodNum = report.getString("period.number");
                    String currency = report.getString("currency.number");
                    String join = String.join("_", scene, yearnum, periodNum, currency, org1, report.getString("template.number"));
                    sb.append(join).append(";");
                }

                // REPORTCOMMIT picks the reported-report text, because only committed reports were
                // searched. Any other selection also matched completed reports and gets the
                // completed-report text.
                if (processSelection.equalsIgnoreCase(ProcessSelectionEnum.REPORTCOMMIT.getValue())) {
                    msg = ResManager.loadKDString("存在已上报报表 %s 不能反结账。", "ReportToVoucherMsServiceImpl_1", "fi-bcm-formplugin");
                } else {
                    msg = ResManager.loadKDString("存在编制完成报表 %s 不能反结账。", "ReportToVoucherMsServiceImpl_2", "fi-bcm-formplugin");
                }
                msg = String.format(msg, sb);
                throw new KDBizException(msg);
            }
        }

        // Flows are checked only when the MRpt scenario exists. The window is rebuilt here from
        // the same inputs used for the report query.
        if (scenarioId != 0) {
            long entityBaseMemberId = TreeStructureServiceHelper.getEntityBaseMemberId(orgId);

            List<Pair<Long, List<Long>>> pair = getFYAndPeriodFilter(fyColl, periodColl, year, periodDate, period, modelId);
            // A null window means the year lies after the current year, or that in the current
            // year the year member or every period in range is missing. In either case nothing can
            // block.
            if (pair == null) {
                return Boolean.FALSE;
            }
            for (Pair<Long, List<Long>> longListPair : pair) {
                // Each pair is queried on its own, so a fiscal year is combined only with its own
                // period list.
                List<Long> fyIds = Collections.singletonList(longListPair.p1);

                Map<String, McStatus> mcStatusMap = McStatus.batchGetMcStatus4Periods(
                        modelId,
                        Sets.newHashSet(entityBaseMemberId),
                        Sets.newHashSet(scenarioId),
                        fyIds,
                        longListPair.p2);
                logger.info("反结账 -- 查询流程:" + mcStatusMap);

                for (Map.Entry<String, McStatus> mcStatus : mcStatusMap.entrySet()) {
                    // Any submitted flow in the window refuses, and the first one found decides
                    // the message.
                    if (mcStatus.getValue().getFlow().isSubmit()) {
                        // 流程已提交不允许反结账
                        String key = mcStatus.getKey();
                        // The McStatus key is split on underscores. When it has exactly four
                        // parts, the first three are read as scenario, fiscal year and period ids
                        // and turned into member numbers for the message.
                        String[] split = key.split("_");

                        msg = ResManager.loadKDString("%1s %2s %3s %4s %5s 流程已提交不允许反结账，不能反结账。", "ReportToVoucherMsServiceImpl_3", "fi-bcm-formplugin");

                        // 主要用于错误处理的时候 msg 格式化
                        if (split.length == 4) {
                            String modelNum = MemberReader.findModelNumberById(modelId);
                            String scenaNum = MemberReader.findScenaMemberById(modelId, LongUtil.toLong(split[0])).getNumber();
                            String yearNum = MemberReader.findFyMemberById(modelId, LongUtil.toLong(split[1])).getNumber();
                            String periodNum = MemberReader.findPeriodMemberById(modelId, LongUtil.toLong(split[2])).getNumber();
                            String orgNum = org1;
                            msg = String.format(msg, modelNum, scenaNum, yearNum, periodNum, orgNum);
                        }
                        throw new KDBizException(msg);
                    }
                }
            }
        }
        // Reached only when neither a report nor a submitted flow blocked for this model.
        logger.info("反结账 -- 不存在上报报表与提交流程允许反结账");
        return Boolean.FALSE;
    }

    /**
     * Builds the union of member numbers covered by a model's exempt-org rows. Each row's dentity
     * oid, number and range value are expanded with member-permission detail. rangevalue must be
     * an integer string, or parseInt throws.
     */
    private static Set<String> getExcludOrgNums(Long modelId, List<DynamicObject> excludOrgs) {
        Set<String> allEntityIdSet = new HashSet<>(excludOrgs.size());
        excludOrgs.forEach(p -> {
            Set<String> entitySet = QueryMemberDetailsHelper.queryMemberNumbersByRange(
                    "bcm_entitymembertree",
                    LongUtil.toLong(p.getString("dentity.oid")),
                    p.getString("dentity.num"),
                    Integer.parseInt(p.getString("dentity.rangevalue")),
                    String.valueOf(modelId),
                    DetailTypeEnum.MEMBERPERM
            );
            allEntityIdSet.addAll(entitySet);
        });
        return allEntityIdSet;
    }

    // 底稿校验未通过不能反结账，按组织做校验
    private boolean isAuditted(String org1, String bookType, String year, Date period) {
        // Date-period check for one org. Like the String variant, it walks every enabled model and
        // returns true at the first refusal. Reports and flows are searched across the window from
        // the date to today, built by the date-only getFYAndPeriodFilter overload.
        Map<Long, List<DynamicObject>> cm018Entitys = getCM018Entitys();
        logger.info("反结账 -- CM018配置过无需交验组织的体系集合:" + cm018Entitys);
        Map<Long, Pair<Boolean, String>> cm018s = getCM018s();
        logger.info("反结账 -- CMO18是否开启校验的体系集合:" + cm018s);

        if (MapUtils.isEmpty(cm018s)) {
            return Boolean.FALSE;
        }
        for (Map.Entry<Long, Pair<Boolean, String>> entry : cm018s.entrySet()) {
            Long modelId = entry.getKey();

            // processselection decides whether completed reports also block, as in the map path; a
            // null json defaults it to 1.
            JSONObject json = JSONObjectUtil.parseObjectOrder(entry.getValue().p2);
            // 默认上报表
            String processSelection = json == null ? "1" : (String) json.get("processselection");
            logger.info("反结账 -- 体系:" + modelId);

            List<DynamicObject> dyc_CM018 = cm018Entitys.get(modelId);
            if (dyc_CM018 != null) {
                Set<String> allEntityIdSet = new HashSet<>(dyc_CM018.size());
                dyc_CM018.forEach(p -> {
                    Set<String> entitySet = QueryMemberDetailsHelper.queryMemberNumbersByRange(
                            "bcm_entitymembertree",
                            LongUtil.toLong(p.getString("dentity.oid")),
                            p.getString("dentity.num"),
                            Integer.parseInt(p.getString("dentity.rangevalue")),
                            String.valueOf(modelId),
                            DetailTypeEnum.MEMBERPERM
                    );
                    allEntityIdSet.addAll(entitySet);
                });
                if (allEntityIdSet.contains(org1)) {
                    // 如果传过来的组织就是无需校验的组织
                    logger.info("反结账 -- 传过来的组织在无需校验组织集合里:" + org1);
                    continue;
                }
            }

            // A model that lacks fiscal years, MRpt periods or the org member is skipped rather
            // than ending the whole check.
            DynamicObjectCollection fyColl = getFYIdCollection(modelId);
            logger.info("反结账 -- 财年集合:" + fyColl);
            DynamicObjectCollection periodColl = getPeriodIdCollection(modelId);
            logger.info("反结账 -- 期间集合:" + periodColl);
            long orgId = getIdByNameAndModel(modelId, org1, "bcm_entitymembertree");
            logger.info("反结账 -- 组织:" + orgId);
            if (orgId == 0 || fyColl == null || CollectionUtils.isEmpty(fyColl) || periodColl == null || CollectionUtils.isEmpty(periodColl)) {
                continue;
            }
            // 查询场景
            long scenarioId = getIdByNameAndModel(modelId, "MRpt", "bcm_scenemembertree");
            logger.info("反结账 -- 情景:" + scenarioId);

            // Report rows are narrowed to the exact year and period pairs of the window, so a year
            // never matches periods that were listed for another year.
            DynamicObjectCollection dynamicObjects = getReportWithCheckreportstatus(orgId, fyColl, periodColl, year, period, scenarioId, processSelection);
            logger.info("反结账 -- 查询已上报报表:" + dynamicObjects);
            if (dynamicObjects != null && dynamicObjects.size() > 0) {
                List<DynamicObject> reportList = new ArrayList<>(10);
                boolean templateObj = getTemplateWithCheckStatus(dynamicObjects, modelId, org1, reportList);
                // 存在已上报报表不能反结账，cm018中的不校验组织除外
                if (templateObj) {
                    return Boolean.TRUE;
                }
            }
            // Unlike the report query, the flow check needs the MRpt scenario, so a model without
            // it only has its reports checked.
            if (scenarioId != 0) {
                long entityBaseMemberId = TreeStructureServiceHelper.getEntityBaseMemberId(orgId);

                // A null window skips only this model, and the remaining models are still
                // checked.
                List<Pair<Long, List<Long>>> pair = getFYAndPeriodFilter(fyColl, periodColl, year, period);
                if (pair == null) {
                    continue;
                }
                // Makes one batch McStatus call per fiscal year, with that year's period list.
                for (Pair<Long, List<Long>> longListPair : pair) {
                    List<Long> fyIds = Collections.singletonList(longListPair.p1);

                    Map<String, McStatus> mcStatusMap = McStatus.batchGetMcStatus4Periods(
                            modelId,
                            Sets.newHashSet(entityBaseMemberId),
                            Sets.newHashSet(scenarioId),
                            fyIds,
                            longListPair.p2);
                    logger.info("反结账 -- 查询流程:" + mcStatusMap);

                    for (Map.Entry<String, McStatus> mcStatus : mcStatusMap.entrySet()) {
                        if (mcStatus.getValue().getFlow().isSubmit()) {
                            // 流程已提交不允许反结账
                            logger.info("反结账 -- 流程已提交不允许反结账:" + mcStatus);
                            return Boolean.TRUE;
                        }
                    }
                }
            }
        }
        logger.info("反结账 -- 不存在上报报表与提交流程允许反结账");
        return Boolean.FALSE;
    }

    /**
     * Returns the model's MRpt scenario periods with id, number, expmonth and expday, ordered by
     * end month and then end day. It returns null instead of an empty collection, and callers test
     * for that null.
     */
    private static DynamicObjectCollection getPeriodIdCollection(long modelId) {
        // The period id lists in the result map are flattened into one list that serves as the in
        // filter.
        Map<String, List<Long>> scenePeriodByModel = ScenePeriodServiceHelper.getScenePeriodByModel(modelId, Collections.singletonList("MRpt"));
        List<Long> periodIds = scenePeriodByModel.values().stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

        QFilter qf = new QFilter("id", "in", periodIds);
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_periodmembertree", "id,number, expmonth, expday", qf.toArray(), "expmonth,expday");
        if (query != null && query.size() > 0) {
            return query;
        } else {
            return null;
        }
    }

    /**
     * Returns every fiscal year member of the model with its id and number, or null when the model
     * has none.
     */
    private static DynamicObjectCollection getFYIdCollection(long modelId) {
        QFilter qf = new QFilter("model", "=", modelId);
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_fymembertree", "id, number", qf.toArray());
        if (query != null && query.size() > 0) {
            return query;
        } else {
            return null;
        }
    }

    /**
     * Keeps MRpt period ids whose end month is not before the date's month and whose end day is
     * not before the date's day, each compared on its own. For a date of month 3 day 15, a period
     * ending month 4 day 30 is kept and one ending month 4 day 10 is not. It returns an empty list
     * when nothing matches.
     */
    private static List<Long> getPeriodIds(long modelId, Date period) {
        List<Long> effectPeriodIds = Lists.newArrayList();

        Calendar instance = Calendar.getInstance();
        instance.setTime(period);
        // Calendar months start at 0, hence the +1 before comparing with expmonth.
        int month = instance.get(Calendar.MONTH) + 1;
        int day = instance.get(Calendar.DAY_OF_MONTH);

        Map<String, List<Long>> scenePeriodByModel = ScenePeriodServiceHelper.getScenePeriodByModel(modelId, Collections.singletonList("MRpt"));
        List<Long> periodIds = scenePeriodByModel.values().stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

        QFilter qf = new QFilter("id", "in", periodIds);
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_periodmembertree", "id, expmonth, expday", qf.toArray(), "expmonth,expday");
        if (query != null && query.size() > 0) {
            effectPeriodIds = query.stream()
                    .filter(dynamicObject -> Integer.parseInt(dynamicObject.getString("expmonth")) >= month)
                    .filter(dynamicObject -> Integer.parseInt(dynamicObject.getString("expday")) >= day)
                    .map(dynamicObject -> dynamicObject.getLong("id"))
                    .collect(Collectors.toList());
        }

        return effectPeriodIds;
    }

    /**
     * Returns ids of fiscal years numbered FY plus a year, from the given year up to the current
     * calendar year, in ascending order. year must be a numeric string, or Integer.valueOf throws
     * NumberFormatException.
     */
    private static List<Long> getFYIds(long modelId, String year) {
        List<Long> effectFYIds = Lists.newArrayList();

        // The upper bound is the server's current year, so the result changes when the clock
        // passes a year end.
        int currentYear = LocalDate.now().getYear();
        Integer yearInt = Integer.valueOf(year);

        QFilter qf = new QFilter("model", "=", modelId);
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_fymembertree", "id, number", qf.toArray());
        if (query != null && query.size() > 0) {
            effectFYIds = query.stream()
                    .filter(dynamicObject -> dynamicObject.getString("number").startsWith("FY"))
                    .filter(dynamicObject -> (Integer.parseInt(dynamicObject.getString("number").substring(2)) >= yearInt
                            && Integer.parseInt(dynamicObject.getString("number").substring(2)) <= currentYear))
                    .sorted(Comparator.comparing(dynamicObject -> Integer.parseInt(dynamicObject.getString("number").substring(2))))
                    .map(dynamicObject -> dynamicObject.getLong("id"))
                    .collect(Collectors.toList());
        }
        return effectFYIds;
    }

    /**
     * Returns the id of the member with this number in this model, or 0 when none exists; callers
     * treat 0 as not found. For entity members, only rows with storagetype 2 match.
     */
    private static long getIdByNameAndModel(long modelId, String number, String entityName) {
        QFilter qf = new QFilter("number", "=", number);
        qf.and("model", "=", modelId);
        if (entityName.equals("bcm_entitymembertree")) {
            qf.and("storagetype", "=", "2");
        }
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityName, "id", qf.toArray());
        if (dynamicObject == null)
            return 0L;
        return dynamicObject.getLong("id");
    }

    /**
     * Single-period report query that returns committed reports for one entity, fiscal year,
     * period and scenario. It returns the template id and the template, period, year, scene and
     * currency numbers. processSelection does not enter the filter.
     */
    private DynamicObjectCollection getReportWithCheckreportstatus(long org, long year, long period, long scenarioId, String processSelection) {
        QFilter filter = new QFilter("entity", "=", org);
        filter.and("fyear", "=", year);
        filter.and("period", "=", period);
        filter.and("reportstatus", "=", ReportStatusEnum.COMMIT.status());
        filter.and("scene", "=", scenarioId);

        return QueryServiceHelper.query("ReportToVoucherMsServiceImpl", "bcm_reportentity", "template,template.number, period.number, fyear.number,scene.number,currency.number", new QFilter[]{filter}, null);
    }

    /**
     * Window report query for the map path. It builds the year and period pairs from the period
     * number, or from the date when that number is unknown, and runs them through the shared
     * report lookup. It returns null when there is no window.
     */
    private static DynamicObjectCollection getReportWithCheckreportstatus(long org, DynamicObjectCollection yearIds, DynamicObjectCollection periodIds, String year, Date periodDate, long scenarioId, String processSelection, String period, Long modelId) {
        List<Pair<Long, List<Long>>> ids = getFYAndPeriodFilter(yearIds, periodIds, year, periodDate, period, modelId);
        return getEffiectYearIdAndPeriodIds(org, scenarioId, processSelection, ids);
    }

    /**
     * Window report query for the boolean Date path, using the date-only window builder.
     */
    private static DynamicObjectCollection getReportWithCheckreportstatus(long org, DynamicObjectCollection yearIds, DynamicObjectCollection periodIds, String year, Date period, long scenarioId, String processSelection) {
        List<Pair<Long, List<Long>>> ids = getFYAndPeriodFilter(yearIds, periodIds, year, period);
        return getEffiectYearIdAndPeriodIds(org, scenarioId, processSelection, ids);
    }

    /**
     * Turns the window pairs into one report query: fyear must be in the set of pair years and
     * period in the union of all period lists, with the status filter set by processSelection.
     * When there is more than one pair, only rows whose year and period come from the same pair
     * are kept.
     */
    private static DynamicObjectCollection getEffiectYearIdAndPeriodIds(long org, long scenarioId, String processSelection, List<Pair<Long, List<Long>>> ids) {
        QFBuilder filter = new QFBuilder("entity", "=", org);
        logger.info("反结账 -- 财年期间对应过滤组合:" + ids);
        // A null window means there is nothing to search. Returning null makes callers treat it as
        // no blocking reports.
        if (ids == null) {
            return null;
        }
        List<Long> fyIds = ids.stream().map(pair -> pair.p1).collect(Collectors.toList());
        List<Long> prIds = new ArrayList<>(16);
        ids.forEach(id -> {
            List<Long> perIds = id.p2;
            prIds.addAll(perIds);
        });

        // The in filters form a cross product. For pairs (Y, [P10, P11, P12]) and (Y+1, [P1, P2]),
        // a report for year Y+1 and period P11 also matches here and is dropped by
        // getDynamicObjects below.
        filter.and("fyear", "in", fyIds);
        filter.and("period", "in", prIds);
        // REPORTCOMMIT blocks on committed reports only; every other value also blocks on
        // completed ones.
        if (processSelection.equalsIgnoreCase(ProcessSelectionEnum.REPORTCOMMIT.getValue())) {
            filter.and("reportstatus", "=", ReportStatusEnum.COMMIT.status());
        } else {
            filter.and("reportstatus", "in", new String[]{ReportStatusEnum.COMPLETE.status(), ReportStatusEnum.COMMIT.status()});
        }
        filter.and("scene", "=", scenarioId);
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("ReportToVoucherMsServiceImpl", "bcm_reportentity", "id,template,period,fyear,template.number, period.number, fyear.number,scene.number,currency.number", filter.toArray(), null);
        DynamicObjectCollection dynamicCollection = new DynamicObjectCollection();
        // With one pair, the cross product is exactly that pair, so no further filtering is
        // needed. An empty pair list goes through getDynamicObjects and yields an empty
        // collection.
        if (ids.size() == 1) {
            dynamicCollection = dynamicObjectCollection;
        } else {
            dynamicCollection = getDynamicObjects(ids, dynamicObjectCollection, false);
        }
        return dynamicCollection;
    }

    /**
     * Keeps the rows whose year column equals a pair's year id and whose period column is in that
     * pair's list, appending them pair by pair. isMerge switches the columns to year.id and
     * period.id; the report lookup here passes false and reads fyear and period.
     */
    private static DynamicObjectCollection getDynamicObjects(List<Pair<Long, List<Long>>> ids, DynamicObjectCollection dynamicObjectCollection, boolean isMerge) {
        DynamicObjectCollection dynamicCollection = new DynamicObjectCollection();
        String yearColumn = "fyear";
        String periodColumn = "period";
        if (isMerge) {
            yearColumn = "year.id";
            periodColumn = "period.id";
        }
        String finalYearColumn = yearColumn;
        String finalPeriodColumn = periodColumn;
        ids.forEach(id -> {
            List<DynamicObject> dynamicObjects = dynamicObjectCollection.stream().filter(
                    dynamicObject -> (dynamicObject.getLong(finalYearColumn) == id.p1)
                            && (id.p2.contains(dynamicObject.getLong(finalPeriodColumn)))
            ).collect(Collectors.toList());
            dynamicCollection.addAll(dynamicObjects);
        });

        return dynamicCollection;
    }

    /**
     * Builds the map path's window as pairs of a fiscal year id and period ids, from the audited
     * year and a starting period up to today. The start is the period numbered periodNum in the
     * model's member order; when that number is not found, the date's month and day set the start
     * instead. It returns null for a year after the current year, or for the current year when the
     * year member or every period is missing.
     */
    private static List<Pair<Long, List<Long>>> getFYAndPeriodFilter(DynamicObjectCollection yearDys, DynamicObjectCollection periodDys, String year, Date period, String periodNum, Long modelId) {
        // Today's year, month and day, from the server clock, bound the window from above.
        int currentYear = LocalDate.now().getYear();
        int currentMonth = LocalDate.now().getMonth().getValue();
        int currentDay = LocalDate.now().getDayOfMonth();

        String yearNum = "FY" + year;
        int audittedYearInt = Integer.parseInt(year);

        Calendar instance = Calendar.getInstance();
        instance.setTime(period);
        int month = instance.get(Calendar.MONTH) + 1;
        int day = instance.get(Calendar.DAY_OF_MONTH);
        List<Pair<Long, List<Long>>> fyAndPeriodIds = new ArrayList<>(16);
        // 期间排序
        Map<String, Integer> periodSort = getPeriodSort(modelId, DimTypesEnum.PERIOD.getNumber());
        List<DynamicObject> periodList = periodDys
                .stream()
                .sorted(Comparator.comparing((Function<DynamicObject, Integer>) e -> periodSort.get(e.getString("number")), Comparator.nullsLast(Integer::compareTo))).collect(Collectors.toList());
        // 从某个期间起开始反
        int index = -1;
        // The loop does not stop at a match, so if several periods share the number ignoring case,
        // the last one becomes the start.
        for (int i = 0; i < periodList.size(); i++) {
            if (periodNum.equalsIgnoreCase(periodList.get(i).getString("number"))) {
                index = i;
            }
        }
        List<DynamicObject> subPerioddys = null;
        if (index != -1) {
            // subList is a view from the starting period to the end of the sorted list. It stays
            // null when the number was not found.
            subPerioddys = periodList.subList(index, periodList.size());
        }

        if (currentYear == audittedYearInt) { // 同年
            Long audittedYearId = getAudittedYear(yearDys, yearNum);
            List<Long> effectPeriodIds;
            if (subPerioddys != null) {
                // Same year: periods from the start that end before the current month, or in the
                // current month on or after today. If today is month 6 day 10, periods ending in
                // months 1 to 5 and a month 6 period ending on day 30 are kept, and one ending in
                // month 7 is not.
                effectPeriodIds = getEffectPeriodIdsBeforeNow(currentMonth, currentDay, subPerioddys);
            } else {
                // Without a start, a period must end after the date's month, or in that month on
                // or after its day, and must also pass the same upper bound. With date month 3 day
                // 15 and today month 6 day 10, periods ending 3/31 to 6/30 pass and one ending
                // 3/10 does not.
                effectPeriodIds = periodList.stream()
                        .filter(dynamicObject -> Integer.parseInt(dynamicObject.getString("expmonth")) >= month)
                        .filter(dynamicObject -> checkPeriodByCurrent(month, day, dynamicObject))
                        .filter(dynamicObject -> Integer.parseInt(dynamicObject.getString("expmonth")) <= currentMonth)
                        .filter(dynamicObject -> checkPeriodByCurrent(currentMonth, currentDay, dynamicObject))
                        .map(dynamicObject -> dynamicObject.getLong("id"))
                        .collect(Collectors.toList());
            }
            // getAudittedYear gives 0 for a missing year member. A missing year or an empty period
            // list returns null, meaning there is nothing to check.
            if (audittedYearId == 0L || effectPeriodIds.isEmpty()) {
                return null;
            }
            fyAndPeriodIds.add(Pair.onePair(audittedYearId, effectPeriodIds));
        } else if (currentYear > audittedYearInt) { // 上一年到当前年

            // 上一年
            Long audittedEffectFYId;
            List<Long> audittedEffectPeriodIds;
            // Audited year: every period from the start to the end of the list, or the date-based
            // filter when no start was found. There is no upper bound because that year is over.
            audittedEffectFYId = getAudittedYear(yearDys, yearNum);
            if (subPerioddys != null) {
                audittedEffectPeriodIds = subPerioddys.stream()
                        .map(dynamicObject -> dynamicObject.getLong("id"))
                        .collect(Collectors.toList());
            } else {
                audittedEffectPeriodIds = periodDys.stream()
                        .filter(dynamicObject -> Integer.parseInt(dynamicObject.getString("expmonth")) >= month)
                        .filter(dynamicObject -> (Integer.parseInt(dynamicObject.getString("expmonth")) != month || Integer.parseInt(dynamicObject.getString("expday")) >= day))
                        .map(dynamicObject -> dynamicObject.getLong("id"))
                        .collect(Collectors.toList());
            }
            // A missing year member or an empty list only omits that year's pair, so this branch
            // can return an empty list but never null.
            if (audittedEffectFYId != 0L && !audittedEffectPeriodIds.isEmpty()) {
                fyAndPeriodIds.add(Pair.onePair(audittedEffectFYId, audittedEffectPeriodIds));
            }
            // 当前年
            Long effectCurrentFYId = getAudittedYear(yearDys, "FY" + currentYear);
            List<Long> effectCurrentPeriodIds = getEffectPeriodIdsBeforeNow(currentMonth, currentDay, periodDys);
            if (effectCurrentFYId != 0L && !effectCurrentPeriodIds.isEmpty()) {
                fyAndPeriodIds.add(Pair.onePair(effectCurrentFYId, effectCurrentPeriodIds));
            }
            // 中间年
            if (currentYear - audittedYearInt > 1) {
                List<Long> effectFYIds = getBetweenYear(yearDys, currentYear, audittedYearInt);
                List<Long> effectPeriodIds = periodDys.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
                if (!effectFYIds.isEmpty() && !effectPeriodIds.isEmpty()) {
                    effectFYIds.forEach(id -> fyAndPeriodIds.add(Pair.onePair(id, effectPeriodIds)));
                }
            }
        } else { // 大于当前年
            return null;
        }
        return fyAndPeriodIds;
    }

    /**
     * Returns ids of FY-numbered years strictly after the audited year and before the current one,
     * in ascending order. The text after FY must parse as an integer.
     */
    private static List<Long> getBetweenYear(DynamicObjectCollection yearDys, int currentYear, int audittedYearInt) {
        List<Long> effectFYIds = yearDys.stream()
                .filter(dynamicObject -> dynamicObject.getString("number").startsWith("FY"))
                .filter(dynamicObject -> {
                    int fy = Integer.parseInt(dynamicObject.getString("number").substring(2));
                    return (fy > audittedYearInt && fy < currentYear);
                })
                .sorted(Comparator.comparing(dynamicObject -> Integer.parseInt(dynamicObject.getString("number").substring(2))))
                .map(dynamicObject -> dynamicObject.getLong("id"))
                .collect(Collectors.toList());
        return effectFYIds;
    }

    /**
     * Returns the id of the first year whose number matches yearNum ignoring case, or 0 when none
     * does. The window builder tests for that 0.
     */
    private static Long getAudittedYear(DynamicObjectCollection yearDys, String yearNum) {
        Optional<Long> year = yearDys.stream()
                .filter(dynamicObject -> dynamicObject.getString("number").equalsIgnoreCase(yearNum))
                .map(e -> e.getLong("id"))
                .findFirst();
        return year.orElseGet(() -> 0L);
    }

    /**
     * Keeps periods ending before the current month, or in it on or after the current day, in the
     * order of the given list.
     */
    private static List<Long> getEffectPeriodIdsBeforeNow(int currentMonth, int currentDay, List<DynamicObject> perioddys) {
        List<Long> effectPeriodIds;
        effectPeriodIds = perioddys.stream()
                .filter(dynamicObject -> Integer.parseInt(dynamicObject.getString("expmonth")) <= currentMonth)
                .filter(dynamicObject -> checkPeriodByCurrent(currentMonth, currentDay, dynamicObject))
                .map(dynamicObject -> dynamicObject.getLong("id"))
                .collect(Collectors.toList());
        return effectPeriodIds;
    }

    /**
     * Returns false only for a period that ends in the given month before the given day. With
     * month 4 day 20, a period ending 4/15 fails and periods ending 4/30 or 5/10 pass; the callers
     * check the month bound itself.
     */
    private static boolean checkPeriodByCurrent(int currentMonth, int currentDay, DynamicObject dynamicObject) {
        return (Integer.parseInt(dynamicObject.getString("expmonth")) != currentMonth || Integer.parseInt(dynamicObject.getString("expday")) >= currentDay);
    }

    /**
     * Maps each Period member number to its dseq position in bcm_memberorder. For any other
     * dimension number, the map is empty. compareTimeOfChangeAndRefresh is called for the Period
     * dimension before the order table is read.
     */
    public static Map<String, Integer> getPeriodSort(long modelId, String dimnum) {
        Map<String, Integer> number2seq = new HashMap<>(10);
        if (DimTypesEnum.PERIOD.getNumber().equals(dimnum)) {
            // 期间
            Long periodDimId = MemberReader.getDimensionIdByNum(modelId, dimnum);

            DimMemberSortUtil.compareTimeOfChangeAndRefresh(modelId, null, periodDimId);

            String entityNumber = DimEntityNumEnum.getEntieyNumByNumber(dimnum);
            QFilter qFilter = new QFilter("model", "=", modelId);
            qFilter.and("membertype", "=", entityNumber);
            DynamicObjectCollection dys = QueryServiceHelper.query("bcm_memberorder", "number, dseq", qFilter.toArray());

            // toMap has no merge function, so it throws IllegalStateException if two order rows
            // share a number.
            number2seq = dys.stream().collect(Collectors.toMap(d -> d.getString("number"), d -> d.getInt("dseq")));
        }
        return number2seq;
    }

    /**
     * Older window builder used by the boolean Date path. A period is kept if it ends in a later
     * month, or in the same month on or after the day.
     */
    private static List<Pair<Long, List<Long>>> getFYAndPeriodFilter(DynamicObjectCollection yearIds, DynamicObjectCollection periodIds, String year, Date period) {
        // Today's date, from the server clock, caps the window. year must parse as an integer, or
        // parseInt throws.
        int currentYear = LocalDate.now().getYear();
        int currentMonth = LocalDate.now().getMonth().getValue();
        int currentDay = LocalDate.now().getDayOfMonth();

        int yearInt = Integer.parseInt(year);

        Calendar instance = Calendar.getInstance();
        instance.setTime(period);
        int month = instance.get(Calendar.MONTH) + 1;
        int day = instance.get(Calendar.DAY_OF_MONTH);
        List<Pair<Long, List<Long>>> fYAndPeriodIds = new ArrayList<>(16);
        // Same year: the first FY member between year and the current year is used, which here can
        // only be that same year. Periods must start from the date and end by today, as in the
        // newer builder.
        if (currentYear == yearInt) { // 同年

            // 过滤财年小于当前年以及大于开反年的值
            List<Long> effectFYIds = yearIds.stream()
                    .filter(dynamicObject -> dynamicObject.getString("number").startsWith("FY"))
                    .filter(dynamicObject -> Integer.parseInt(dynamicObject.getString("number").substring(2)) >= yearInt && Integer.parseInt(dynamicObject.getString("number").substring(2)) <= currentYear)
                    .sorted(Comparator.comparing(dynamicObject -> Integer.parseInt(dynamicObject.getString("number").substring(2))))
                    .map(dynamicObject -> dynamicObject.getLong("id"))
                    .collect(Collectors.toList());
            // 过滤月份小于当前月份以及大于开反月份的值
            List<Long> effectPeriodIds = periodIds.stream()
                    .filter(dynamicObject -> Integer.parseInt(dynamicObject.getString("expmonth")) >= month)
                    .filter(dynamicObject -> checkPeriodByCurrent(month, day, dynamicObject))
                    .filter(dynamicObject -> Integer.parseInt(dynamicObject.getString("expmonth")) <= currentMonth)
                    .filter(dynamicObject -> checkPeriodByCurrent(currentMonth, currentDay, dynamicObject))
                    .map(dynamicObject -> dynamicObject.getLong("id"))
                    .collect(Collectors.toList());
            // Returns null when that year or every period is missing, which the Date path treats
            // as nothing to check for this model.
            if (effectFYIds.isEmpty() || effectPeriodIds.isEmpty()) {
                return null;
            }
            fYAndPeriodIds.add(Pair.onePair(effectFYIds.get(0), effectPeriodIds));
        } else if (currentYear > yearInt) { // 上一年到当前年
            // 上一年
            List<Long> effectFYIds = yearIds.stream()
                    .filter(dynamicObject -> dynamicObject.getString("number").startsWith("FY"))
                    .filter(dynamicObject -> (Integer.parseInt(dynamicObject.getString("number").substring(2)) == yearInt))
                    .sorted(Comparator.comparing(dynamicObject -> Integer.parseInt(dynamicObject.getString("number").substring(2))))
                    .map(dynamicObject -> dynamicObject.getLong("id"))
                    .collect(Collectors.toList());
            // Audited year periods run from the date's month and day to the end of the list, with
            // no upper bound.
            List<Long> effectPeriodIds = periodIds.stream()
                    .filter(dynamicObject -> Integer.parseInt(dynamicObject.getString("expmonth")) >= month)
                    .filter(dynamicObject -> checkPeriodByCurrent(month, day, dynamicObject))
                    .map(dynamicObject -> dynamicObject.getLong("id"))
                    .collect(Collectors.toList());
            // A missing year or an empty list only drops that pair, so this branch returns a
            // possibly empty list, never null.
            if (!effectFYIds.isEmpty() && !effectPeriodIds.isEmpty()) {
                fYAndPeriodIds.add(Pair.onePair(effectFYIds.get(0), effectPeriodIds));
            }
            // 当前年
            List<Long> effectFYIds1 = yearIds.stream()
                    .filter(dynamicObject -> dynamicObject.getString("number").startsWith("FY"))
                    .filter(dynamicObject -> (Integer.parseInt(dynamicObject.getString("number").substring(2)) == currentYear))
                    .sorted(Comparator.comparing(dynamicObject -> Integer.parseInt(dynamicObject.getString("number").substring(2))))
                    .map(dynamicObject -> dynamicObject.getLong("id"))
                    .collect(Collectors.toList());

            // Current year periods are those ending before the current month, or in it on or after
            // today.
            List<Long> effectPeriodIds1 = periodIds.stream()
                    .filter(dynamicObject -> Integer.parseInt(dynamicObject.getString("expmonth")) <= currentMonth)
                    .filter(dynamicObject -> checkPeriodByCurrent(currentMonth, currentDay, dynamicObject))
                    .map(dynamicObject -> dynamicObject.getLong("id"))
                    .collect(Collectors.toList());

            if (!effectFYIds1.isEmpty() && !effectPeriodIds1.isEmpty()) {
                fYAndPeriodIds.add(Pair.onePair(effectFYIds1.get(0), effectPeriodIds1));
            }
            // 中间年
            if (currentYear - yearInt > 1) {
                // Every year strictly between the two gets the full period list.
                List<Long> effectFYIds2 = yearIds.stream()
                        .filter(dynamicObject -> dynamicObject.getString("number").startsWith("FY"))
                        .filter(dynamicObject -> Integer.parseInt(dynamicObject.getString("number").substring(2)) > yearInt && Integer.parseInt(dynamicObject.getString("number").substring(2)) < currentYear)
                        .sorted(Comparator.comparing(dynamicObject -> Integer.parseInt(dynamicObject.getString("number").substring(2))))
                        .map(dynamicObject -> dynamicObject.getLong("id"))
                        .collect(Collectors.toList());

                List<Long> effectPeriodIds2 = periodIds.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
                if (!effectFYIds2.isEmpty() && !effectPeriodIds2.isEmpty()) {
                    effectFYIds2.forEach(id -> fYAndPeriodIds.add(Pair.onePair(id, effectPeriodIds2)));
                }
            }
        } else { // 大于当前年
            // A year after the current one has no window.
            return null;
        }
        return fYAndPeriodIds;
    }

    /**
     * Returns true at the first template among the found reports that has ischeckstatus 1 and
     * whose uncheckentity list does not cover org, after adding that template's reports to
     * reportList. It returns false when every such template exempts org or none has checking on.
     */
    private static Boolean getTemplateWithCheckStatus(DynamicObjectCollection dynamicObjects, Long modelId, String org, List<DynamicObject> reportList) {
        // Reports are grouped by template number, so the matching template's rows can be copied
        // into reportList in one step.
        Map<String, List<DynamicObject>> reportByTemPlateId = dynamicObjects.stream().collect(Collectors.groupingBy(e -> e.getString("template.number")));
        List<Long> templateIdList = new ArrayList<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            templateIdList.add(dynamicObject.getLong("template"));
        }
        logger.info("反结账 -- 已上报报表模板ID:" + templateIdList);

        // 查询开启了底稿校验的模板
        QFilter templateFilter = new QFilter("ischeckstatus", "=", "1");
        // templateIdList repeats an id when several reports share a template; the in filter is
        // unaffected.
        templateFilter.and("ID", "in", templateIdList);
        DynamicObjectCollection templates = QueryServiceHelper.query(
                "bcm_templateentity",
                "number, ischeckstatus, uncheckentity",
                new QFilter[]{templateFilter}
        );

        for (DynamicObject template : templates) {
            // Exemptions apply only to the template that declares them.
            Set<String> allEntityIdSet = new HashSet<>(16);
            String unCheckEntityStr = template.getString("uncheckentity");

            if (!StringUtil.isEmptyString(unCheckEntityStr)) {
                // uncheckentity is a JSON array of objects with oid, number and rangevalue, each
                // expanded into member numbers like the CM018 exemptions. oid and rangevalue must
                // be numeric strings.
                List<Map<String, String>> list = JSON.parseObject(unCheckEntityStr, List.class);
                for (Map<String, String> stringStringMap : list) {
                    Set<String> entitySet = QueryMemberDetailsHelper.queryMemberNumbersByRange(
                            "bcm_entitymembertree",
                            Long.parseLong(stringStringMap.get("oid")),
                            stringStringMap.get("number"),
                            Integer.parseInt(stringStringMap.get("rangevalue")),
                            modelId.toString(),
                            DetailTypeEnum.MEMBERPERM
                    );
                    allEntityIdSet.addAll(entitySet);
                }
            }

            // The first template that does not exempt org decides, so only its reports are listed.
            if (!allEntityIdSet.contains(org)) {
                reportList.addAll(reportByTemPlateId.get(template.getString("number")));
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Runs the String check once per org. A repeated org collapses into one key, and each org
     * repeats all the model queries.
     */
    private Map<String, Boolean> isAudittedBatch(List<String> orgs, String bookType, String year, String period) {
        Map<String, Boolean> resultMap = new HashMap<>(orgs.size());
        for (String org : orgs) {
            resultMap.put(org, this.isAuditted(org, bookType, year, period));
        }
        return resultMap;
    }

    /**
     * Date counterpart of the batch above, with one entry per distinct org.
     */
    private Map<String, Boolean> isAudittedBatch(List<String> orgs, String bookType, String year, Date period) {
        Map<String, Boolean> resultMap = new HashMap<>(orgs.size());
        for (String org : orgs) {
            resultMap.put(org, this.isAuditted(org, bookType, year, period));
        }
        return resultMap;
    }

    /**
     * Reads the searchmodel id from the CM03 model configsetting row, or returns 0 when that row
     * is missing.
     */
    private long getModelId() {
        QFilter qFilter = new QFilter("number", "=", "CM03");
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_modelconfigsetting", "searchmodel", qFilter.toArray());
        if (dy == null) {
            return 0L;
        }
        return dy.getLong("searchmodel");
    }

    // 获取无需校验组织
    private static Map<Long, List<DynamicObject>> getCM018Entitys() {
        // Exempt-org rows are the CM018 rows of bcm_checkledgersetting whose dentity entry has
        // isshow 1, grouped by model id. The map is never null, only possibly empty; get returns
        // null for a model without rows.
        QFBuilder cm018Builder = new QFBuilder("number", "=", "CM018")
                .add("dentity.isshow", "=", "1");

        DynamicObjectCollection dyc_CM018s = QueryServiceHelper.query(
                "bcm_checkledgersetting",
                "id, model, number, dentity.num, dentity.rangevalue, dentity.oid",
                cm018Builder.toArray());
        // key: 体系Id
        // val: 无需校验组织配置
        Map<Long, List<DynamicObject>> cm018GroupByModel = Maps.newHashMap();

        if (dyc_CM018s != null && !dyc_CM018s.isEmpty()) {
            cm018GroupByModel = dyc_CM018s.stream().collect(Collectors.groupingBy(dynamicObject
                    -> dynamicObject.getLong("model")));
        }

        return cm018GroupByModel;
    }

    // 获取开启校验的体系
    private static Map<Long, Pair<Boolean, String>> getCM018s() {
        // Enabled models are the CM018 rows of bcm_configsetting with config 1, keyed by model id
        // and holding the config flag and the json text. If a model has several rows, the last one
        // put wins; callers read only the json part.
        QFBuilder cm018Builder = new QFBuilder("number", "=", "CM018")
                .add("config", "=", "1");
        DynamicObjectCollection dyc_CM018s = QueryServiceHelper.query(
                "bcm_configsetting",
                "id, model, number, config,json",
                cm018Builder.toArray());
        // key: 体系Id
        // val: 是否开启校验与配置json
        Map<Long, Pair<Boolean, String>> cm018GroupByModel = Maps.newHashMap();

        if (dyc_CM018s != null && !dyc_CM018s.isEmpty()) {
            dyc_CM018s.forEach(dynamicObject -> cm018GroupByModel.put(dynamicObject.getLong("model"), Pair.onePair(dynamicObject.getBoolean("config"), dynamicObject.getString("json"))));
        }

        return cm018GroupByModel;
    }
}
