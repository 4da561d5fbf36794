/*
 * Exports all business rules of one model into a single downloadable rule script file and returns
 * an error message, or null when the export succeeds. exportBizRule reads one row per rule-process
 * allocation, keeps common rules as read and collapses the other rules to one row each, then
 * collects the rule ids. It uses those ids to build the per-rule process and order strings. It
 * then writes a header and one property block plus content block per rule with content, and hands
 * the text to the client as a download. Configuration-type rules are rebuilt from their entry rows
 * by parsing the stored scope and condition strings into BizRuleConfigImportAndExport beans.
 */
package kd.fi.bcm.formplugin.computing;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.serviceHelper.UserServiceHelper;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.enums.rule.BizRuleLogicStatusEnum;
import kd.fi.bcm.common.enums.rule.BizRuleLogicTypeEnum;
import kd.fi.bcm.common.enums.rule.BizRuleTypeEnum;
import kd.fi.bcm.common.enums.rule.CheckMethodEnum;
import kd.fi.bcm.common.enums.rule.LinkSymbolEnum;
import kd.fi.bcm.common.enums.rule.OutputLogEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;

/**
 * description: 业务规则导出辅助类
 *
 */
public class BizRuleExportHelper {
    private static Log log = LogFactory.getLog(BizRuleExportHelper.class);
    public final static String propertySplitOld = "//----------------------------规则脚本属性定义----------------------------";
    /**
     * Marker line written before each rule's property block, so a reader of the file can tell
     * where one rule's "{Key} value" lines begin.
     */
    public final static String propertySplit = "//----------------------------规则属性定义----------------------------";
    public final static String contentSplitOld = "//------------------------------规则脚本内容------------------------------";
    /**
     * Marker line written between a rule's properties and its script or configuration content.
     */
    public final static String contentSplit = "//------------------------------规则内容------------------------------";
    private static final String comTitle = "// Kingdee Cloud Cosmos Consolidation System Rule file";
    private static final String scopeInclude = "include";
    private static final String scopeExcept = "except";

    /**
     * 导出业务规则到文件
     * @param clientViewProxy 客户端页面代理
     * @param modelId 模型ID
     * @param modelNum 模型编码
     * @param userId 当前操作用户
     * @return String 导出失败信息
     */
    public static String exportBizRule(IClientViewProxy clientViewProxy, long modelId, String modelNum, long userId) {
        // Declared outside the try so the finally block can close the query result even when a
        // later step throws.
        DataSet ruleDataSet = null;
        // Stays null on success; callers treat any non-null value as the message to show.
        String errMsg = null;
        try {
            ruleDataSet = getAllBizRuleFromDB(modelId);
            // 区分公共规则与其他规则，其他规则按规则去重并取最小执行顺序
            DataSet commonRule = ruleDataSet.copy().where("iscommon = true");
            // A non-common rule allocated to several processes yields one row per allocation;
            // grouping on every rule column merges them into one row and min keeps the smallest
            // execsort, e.g. execsort 3 and 7 give one row with 3. The rows are then sorted by
            // rule number. Common rules are not grouped, so each of their allocation rows passes
            // through.
            DataSet otherRule = ruleDataSet.where("iscommon = false").groupBy(new String[]{"id", "number", "name", "executeseq", "description", "iscommon", "content", "catalog", "defaultimport", "status", "type", "executetype"}).min("execsort").finish().orderBy(new String[]{"number"});
            DataSet newRuleDataSet = commonRule.union(otherRule);
            // 获取业务规则ID
            Set<Long> ruleIdSet = collectBizRuleId(newRuleDataSet.copy());
            if (!ruleIdSet.isEmpty()) {
                // Starts empty and is filled as a side effect of getRuleIdProcessNumberMap, so it
                // must be created before that call.
                Map<Long, String> idOrderMap = new HashMap<>(ruleIdSet.size());
                // 获取业务规则ID-流程编码映射及执行顺序
                Map<Long, String> idProNumMap = getRuleIdProcessNumberMap(modelId, ruleIdSet, idOrderMap);
                // 构建文件内容头部
                StringBuilder fileContent = buildFileHeadContent(userId);
                // 业务规则内容
                Iterator<Row> iterator = newRuleDataSet.iterator();
                int ruleCount = 0;
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    // Rows whose content column is empty are skipped and not counted,
                    // configuration rules included, since the check reads the same column for
                    // every type.
                    if (StringUtils.isNotEmpty(row.getString("content"))) {
                        // 获取业务规则内容
                        fileContent.append(buildOneRuleContent(idProNumMap, idOrderMap, row, modelId));
                        ruleCount++;
                    }
                }
                // The file is only produced when at least one rule was written; otherwise the same
                // "no matching rules" message as for an empty id set is returned.
                if (ruleCount > 0) {
                    // 下载文件
                    downloadRuleContent( clientViewProxy, modelNum, fileContent);
                } else {
                    errMsg = ResManager.loadKDString("没有符合条件的业务规则。", "BizRuleExportHelper_0", "fi-bcm-formplugin");
                }
            } else {
                errMsg = ResManager.loadKDString("没有符合条件的业务规则。", "BizRuleExportHelper_0", "fi-bcm-formplugin");
            }
        } catch (Exception e) {
            // Any failure is turned into a message instead of propagating, including the
            // KDBizException from downloadRuleContent and getShowMember and index or parse errors
            // from malformed scope and condition strings.
            errMsg = String.format(ResManager.loadKDString("导出失败：%s", "BizRuleExportHelper_1", "fi-bcm-formplugin"), e.getMessage());
            log.error(e.getMessage());
        } finally {
            if (ruleDataSet != null) {
                ruleDataSet.close();
            }
        }
        return errMsg;
    }

    /**
     * 下载业务规则到文件
     * @param clientViewProxy 客户端页面代理
     * @param modelNum 模型编码
     * @param fileContent 文件内容
     */
    private static void downloadRuleContent( IClientViewProxy clientViewProxy, String modelNum, StringBuilder fileContent) {
        // Second-level timestamp (14 digits) appended to the file name so repeated exports of the
        // same model get different names.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String fileName = "RuleScript_" + modelNum + "_" + simpleDateFormat.format(new Date());
        try {
            // Writes the text with the kdrle extension; an empty returned URL simply adds no
            // download action and produces no error.
            String url = ImportAndExportUtil.writeJsFile(fileContent.toString(), fileName, "kdrle");
            if (StringUtils.isNotEmpty(url)) {
                clientViewProxy.addAction("download", url);
            }
        } catch (IOException e) {
            log.error(e.getMessage());
            throw new KDBizException(String.format(ResManager.loadKDString("文件输出失败：%s", "BizRuleExportHelper_2", "fi-bcm-formplugin"), e.getMessage()));
        }
    }

    /**
     * 构建单个业务规则内容
     * @param idProNumMap
     * @param idOrderMap
     * @param row
     * @return StringBuilder 单个业务规则的脚本内容
     */
    private static StringBuilder buildOneRuleContent(Map<Long, String> idProNumMap, Map<Long, String> idOrderMap, Row row, Long modelId) {
        // Each property is written as one "{Key} value" line; {Process} and {Order} come from the
        // comma-joined strings built in getRuleIdProcessNumberMap, so their positions match.
        StringBuilder content = new StringBuilder();
        //属性脚本
        content.append(propertySplit).append("\n");
        content.append("{RuleCode} ").append(row.getString("number")).append("\n");
        content.append("{RuleName} ").append(row.getString("name")).append("\n");
        content.append("{RuleType} ").append(BizRuleTypeEnum.getEnumByType(row.getString("type")).getShowNumber()).append("\n");
        content.append("{Process} ").append(idProNumMap.get(row.getLong("id"))).append("\n");
        content.append("{Order} ").append(idOrderMap.get(row.getLong("id"))).append("\n");
        content.append("{Description} ").append(row.getString("description")).append("\n");
        // Boolean flags are written as Y or N.
        content.append("{AutoImported} ").append(row.getBoolean("defaultimport") ? "Y" : "N").append("\n");
        content.append("{Status} ").append(row.getBoolean("status") ? "Y" : "N").append("\n");
        content.append("{ExecuteType} ").append(BizRuleExecuteTypeEnum.getEnumByCode(row.getString("executetype")).getShowNumber()).append("\n");
        // 编制规则模板属性
        long id = row.getLong("id");
        // Template allocations are looked up per rule and restricted to the same model, so each
        // exported rule costs one cached load.
        QFilter filter = new QFilter("bizrule", "=", id);
        filter.and(new QFilter("model", "=", modelId));
        Collection<DynamicObject> brallocateCollection = BusinessDataServiceHelper.loadFromCache("bcm_brallocateentity", "template,papertemplate,execwhenopen,execwhensave", new QFilter[]{filter}).values();
        StringBuilder templatesSb = new StringBuilder();
        StringBuilder templateActionSb = new StringBuilder();
        if (!brallocateCollection.isEmpty()) {
            //key:模板编码，value:触发动作
            Map<String, String> templateActionMap;
            // Equity-only rules are keyed by the paper template number, others by the template
            // number. Collectors.toMap throws IllegalStateException on a repeated key, which
            // exportBizRule reports as an export failure.
            if (BizRuleExecuteTypeEnum.getEnumByCode(row.getString("executetype")) == BizRuleExecuteTypeEnum.EQUITY_ONLY) {
                //股权模板, key:纸质化模板，value:触发动作
                templateActionMap = brallocateCollection.stream().collect(Collectors.toMap(temA -> temA.getString("papertemplate.number"), temA -> buildTemplateAction(temA, true)));
            } else {
                //非股权模板, key:模板，value:触发动作
                templateActionMap = brallocateCollection.stream().collect(Collectors.toMap(temA -> temA.getString("template.number"), temA -> buildTemplateAction(temA, false)));
            }
            // Both builders are filled in the same iteration, so the nth entry in {Templates}
            // belongs to the nth entry in {TemplateAction}, e.g. "T1;T2;" with "Open,Save;None;".
            // Their order follows the map's iteration order, not the stored order.
            templateActionMap.forEach((tempNumber, actionStr) -> {
                templatesSb.append(tempNumber).append(';');
                templateActionSb.append(actionStr).append(";");
            });
        }
        content.append("{Templates} ").append(templatesSb).append("\n");
        content.append("{TemplateAction} ").append(templateActionSb).append("\n");
        content.append(contentSplit).append("\n");
        //内容脚本
        if (row.getString("type").equals(BizRuleTypeEnum.CONFIG.getType())) {
            DynamicObject dyo = BusinessDataServiceHelper.loadSingle(row.getLong("id"), "bcm_bizruleentityconfig");
            DynamicObjectCollection entries = dyo.getDynamicObjectCollection("entryentity");
            content.append("[\n\t");
            int count = 0;
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject logicRule = entries.get(i);
                // Entries whose isdelete value equals the NEW status are left out of the list.
                if (!BizRuleLogicStatusEnum.NEW.getStatus().equals(logicRule.getString("isdelete"))) {
                    StringBuilder sb = new StringBuilder();
                    // A newline separates each written entry from the one before; the first
                    // follows directly after "[\n\t".
                    if (count != 0) {
                        sb.append("\n");
                    }
                    String logicCommitexpr = logicRule.getString("logic_commitexpr");
                    // A stored commit expression is used verbatim when present; otherwise the
                    // entry's fields are assembled into a bean and appended through its string
                    // form.
                    sb.append(StringUtils.isBlank(logicCommitexpr) ? getRuleInfoBean(logicRule) : logicCommitexpr);
                    // The comma depends on the entry's position in the whole collection, not on
                    // how many entries are actually written.
                    if (i < entries.size() - 1) {
                        sb.append(",");
                    }
                    // Every line break inside the entry gets a tab after it so multi-line entries
                    // stay indented inside the brackets.
                    String newStr = sb.toString().replace("\n", "\n\t");
                    content.append(newStr);
                    count++;
                }
            }
            content.append("\n]\n\n");
        } else {
            content.append(row.getString("content")).append("\n").append("\n");
        }
        return content;
    }

    /**
     * 构建模板触发动作
     * @param temA
     * @return String 触发动作
     */
    private static String buildTemplateAction(DynamicObject temA, boolean isInv) {
        // Opening and saving triggers are joined by commas, e.g. both set gives "Open,Save"; with
        // neither set, equity templates get "Manual" and others "None".
        StringJoiner stringJoiner = new StringJoiner(",");
        if (temA.getBoolean("execwhenopen")) {
            stringJoiner.add("Open");
        }
        if (temA.getBoolean("execwhensave")) {
            stringJoiner.add("Save");
        }
        if (org.apache.commons.lang.StringUtils.isEmpty(stringJoiner.toString())) {
            //股权
            if (isInv) {
                stringJoiner.add("Manual");
            } else {
                stringJoiner.add("None");
            }
        }
        String resultA = stringJoiner.toString();
        return resultA;
    }

    /**
     * 获取配置类规则内容
     * @param logicRule 配置类规则
     * @return BizRuleConfigImportAndExport
     */
    public static BizRuleConfigImportAndExport getRuleInfoBean(DynamicObject logicRule) {
        // Maps one configuration entry row onto the export bean; also used directly by other
        // callers since it is public.
        BizRuleConfigImportAndExport bizRuleConfigImportAndExport = new BizRuleConfigImportAndExport();
        bizRuleConfigImportAndExport.setLogicCode(logicRule.getString("logic_number"));
        bizRuleConfigImportAndExport.setLogicName(logicRule.getString("logic_name"));
        // The stored log code is written as the English description of its OutputLogEnum value.
        bizRuleConfigImportAndExport.setLogTag(OutputLogEnum.getEnumByType(logicRule.getString("logic_log")).getEngDesc());
        //区域、条件
        String conditionStrs = logicRule.getString("logic_condition");
        List<BizRuleConfigImportAndExport.ConfigCondition> conditions = getConditionByLogicCon(conditionStrs);
        bizRuleConfigImportAndExport.setCondition(conditions);
        //范围、排除
        String scopeStrs = logicRule.getString("logic_scope");
        // The same scope string is parsed twice, once taking the include field and once the except
        // field of each segment.
        List<Object> includes = getScopeByLogicScope(scopeStrs, scopeInclude);
        List<Object> excepts = getScopeByLogicScope(scopeStrs, scopeExcept);
        // Each cast matches the class that getScopeByLogicScope creates for the scope type passed
        // in.
        bizRuleConfigImportAndExport.setInclude(includes.stream().map(ob -> (BizRuleConfigImportAndExport.ConfigInclude) ob).collect(Collectors.toList()));
        bizRuleConfigImportAndExport.setExcept(excepts.stream().map(ob -> (BizRuleConfigImportAndExport.ConfigExcept) ob).collect(Collectors.toList()));
        bizRuleConfigImportAndExport.setExps(logicRule.getString("logic_expression"));
        bizRuleConfigImportAndExport.setCopySource(logicRule.getString("copysource"));
        bizRuleConfigImportAndExport.setLogicType(BizRuleLogicTypeEnum.getTypeByCode(logicRule.getString("logic_type")));
        return bizRuleConfigImportAndExport;
    }

    /**
     * 获取分割好的一段内容
     * @param scopeStrs 字符串
     * @param scopeType 分割类型
     * @return List<Object> 分割好的一段内容
     */
    private static List<Object> getScopeByLogicScope(String scopeStrs, String scopeType) {
        // Segments are separated by ';' and fields by '|' as dim|include|except, e.g. "D|A,B|C"
        // gives include member "A,B" or except member "C" for dim D. A segment with too few fields
        // makes the array access throw, which ends the export with a failure message.
        List<Object> scopeList = new ArrayList<>(10);
        if (StringUtils.isNotEmpty(scopeStrs)) {
            String[] scopeStr = scopeStrs.split(";");
            for (String str : scopeStr) {
                String[] strs = str.split("\\|");
                if (scopeInclude.equals(scopeType)) {
                    BizRuleConfigImportAndExport.ConfigInclude configInclude = new BizRuleConfigImportAndExport.ConfigInclude();
                    configInclude.setDim(strs[0]);
                    String includeMember = getScopeMember(strs[1]);
                    configInclude.setMember(includeMember);
                    scopeList.add(configInclude);
                } else {
                    BizRuleConfigImportAndExport.ConfigExcept configExcept = new BizRuleConfigImportAndExport.ConfigExcept();
                    configExcept.setDim(strs[0]);
                    String exceptMember = getScopeMember(strs[2]);
                    configExcept.setMember(exceptMember);
                    scopeList.add(configExcept);
                }
            }
        }
        return scopeList;
    }

    /**
     * 拼接范围取值，多个成员以逗号分隔
     * @param str
     * @return String ，拼接后的范围
     */
    private static String getScopeMember(String str) {
        // Each comma-separated member goes through getShowMember and the results are rejoined with
        // commas, e.g. "A@n,B" becomes "A.f,B" where f is the function name for scope n.
        if (str.contains(",")) {
            String[] members = str.split(",");
            StringBuilder sb = new StringBuilder();
            int count = 0;
            for (String member : members) {
                sb.append(getShowMember(member));
                if (count < members.length - 1) {
                    sb.append(",");
                }
                count++;
            }
            return sb.toString();
        } else {
            return getShowMember(str);
        }
    }

    /**
     * 拼接范围取值，成员@范围 拼接成 成员.范围函数名
     * @param str
     * @return String ，拼接后的范围
     */
    private static String getShowMember(String str) {
        // "member@scope" becomes member, a dot and the function name looked up for the integer
        // scope; a plain member is returned unchanged. Java's split drops trailing empty parts, so
        // "A@" also counts as one part and comes back as "A@".
        String[] strs = str.split("@");
        if (strs.length == 2) {
            StringBuilder sb = new StringBuilder();
            sb.append(strs[0]).append(".").append(BizRuleUtil.getFunctionNameByScope(Integer.parseInt(strs[1])));
            return sb.toString();

        } else if (strs.length == 1) {
            return str;
        }
        // Reached only when the member holds more than one '@'; a non-numeric scope fails earlier
        // in parseInt.
        throw new KDBizException(ResManager.loadKDString("导出配置类规则范围格式错误。", "BizRuleExportHelper_3", "fi-bcm-formplugin"));
    }

    /**
     * 根据区域条件字符串获取BizRuleConfigImportAndExport中ConfigCondition集合
     * @param conditionStrs
     * @return List<ConfigCondition> 区域条件集合
     */
    private static List<BizRuleConfigImportAndExport.ConfigCondition> getConditionByLogicCon(String conditionStrs) {
        // Conditions are ';'-separated and each field list is '|'-separated. A first field of
        // length one is a link symbol written as its English form, and the remaining fields shift
        // by one; otherwise the connector is empty and the first field is already the dimension.
        List<BizRuleConfigImportAndExport.ConfigCondition> configConditionList = new ArrayList<>(10);
        if (StringUtils.isNotEmpty(conditionStrs)) {
            String[] conditionStr = conditionStrs.split(";");
            for (String str : conditionStr) {
                String[] strs = str.split("\\|");
                BizRuleConfigImportAndExport.ConfigCondition condition = new BizRuleConfigImportAndExport.ConfigCondition();
                int firstCount = 0;
                if (strs[0].length() == 1) {
                    condition.setConn(LinkSymbolEnum.getEnumByValue(strs[0]).getEngDes());
                    firstCount = 1;
                } else {
                    condition.setConn("");
                    // dealCondition sets the dimension again from the same field, since firstCount
                    // stays 0 on this branch.
                    condition.setDim(SysDimensionEnum.getDimNumberByMemberTreefrom(strs[0]));
                }

                BizRuleConfigImportAndExport.ConfigCondition bizRuleConfigCondition = dealCondition(firstCount, condition, strs);
                configConditionList.add(bizRuleConfigCondition);
            }
        }
        return configConditionList;
    }

    /**
     * 处理ConfigCondition
     * @param firstCount
     * @param condition
     * @param strs
     * @return BizRuleConfigImportAndExport.ConfigCondition
     */
    private static BizRuleConfigImportAndExport.ConfigCondition dealCondition(int firstCount, BizRuleConfigImportAndExport.ConfigCondition condition, String[] strs) {
        // Reads fields in a fixed order starting at firstCount: dimension, type, method, value,
        // prior. With a connector the list needs six fields, e.g. [c, dim, type, method, value,
        // prior]; without one, five starting at index 0.
        condition.setDim(SysDimensionEnum.getDimNumberByMemberTreefrom(strs[firstCount++]));
        condition.setType(strs[firstCount++]);
        int methodInt = firstCount++;
        condition.setMethod(CheckMethodEnum.getEnumByValue(strs[methodInt]).getExpress());
        // For method codes "3" and "4" the value field is stored as values and value is left
        // empty; every other code does the reverse.
        if ("3".equals(strs[methodInt]) || "4".equals(strs[methodInt])) {
            condition.setValue("");
            condition.setValues(strs[firstCount++]);
        } else {
            condition.setValue(strs[firstCount++]);
            condition.setValues("");
        }
        condition.setPrior(strs[firstCount++]);
        return condition;
    }

    /**
     * 获取规则ID-流程编码映射，同时填充规则ID-执行顺序映射
     * @param modelId
     * @param ruleIdSet
     * @return Map<Long, String>
     */
    private static Map<Long, String> getRuleIdProcessNumberMap(long modelId, Set<Long> ruleIdSet, Map<Long, String> idOrderMap) {
        // Builds, for every rule id, a comma-joined list of process numbers and a parallel list of
        // execsort values. E.g. rule 10 allocated to P1 with order 2 and to P2 with order 5 gives
        // "P1,P2" and "2,5". Results are sorted only by rule, so the order within one rule is the
        // query's return order.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("bizrule", "in", ruleIdSet.toArray());
        String order = "bizrule";
        DynamicObjectCollection proCol = QueryServiceHelper.query("bcm_bizrulealloprocess", "member,bizrule,execsort", qFilter.toArray(), order);
        // Process ids absent from this model's process tree are written as "None".
        Map<Long, String> processMap = getAllProcess(modelId);
        Map<Long, String> idProNumMap = new HashMap<>(8);
        for (DynamicObject pro : proCol) {
            long ruleId = pro.getLong("bizrule");
            String proNumber = processMap.get(pro.getLong("member"));
            String order1 = pro.getString("execsort");
            if (proNumber == null) {
                proNumber = "None";
            }
            // The first allocation of a rule starts both strings; later ones append with a comma
            // so the two lists keep matching positions.
            if (idProNumMap.get(ruleId) == null) {
                idProNumMap.put(ruleId, proNumber);
                idOrderMap.put(ruleId, order1);
            } else {
                idProNumMap.put(ruleId, idProNumMap.get(ruleId) + "," + proNumber);
                idOrderMap.put(ruleId, idOrderMap.get(ruleId) + "," + order1);
            }
        }
        return idProNumMap;
    }

    /**
     * 收集业务规则ID
     * @param tempSet 业务规则DataSet
     * @return Set<Long> 业务规则ID集合
     */
    private static Set<Long> collectBizRuleId(DataSet tempSet) {
        // Always closes the DataSet it was given, even if iteration fails, which is why callers
        // pass a copy.
        Set<Long> idSet = new HashSet<>(8);
        try {
            Iterator<Row> it = tempSet.iterator();
            while (it.hasNext()) {
                Row next = it.next();
                idSet.add(next.getLong("id"));
            }
        } finally {
            tempSet.close();
        }
        return idSet;
    }

    /**
     * 获取所有流程成员
     * @param modelId
     * @return Map<Long, String> 流程ID-流程编码
     */
    private static Map<Long, String> getAllProcess(long modelId) {
        // Loads every process member of the model once, so the allocation loop can resolve ids to
        // numbers without further queries.
        QFilter qFilterProcess = new QFilter("model", "=", modelId);
        DynamicObjectCollection processDynamicList = QueryServiceHelper.query("bcm_processmembertree", "id,number", qFilterProcess.toArray());
        Map<Long, String> processMap = new HashMap<>(processDynamicList.size());
        for (DynamicObject process : processDynamicList) {
            processMap.put(process.getLong("id"), process.getString("number"));
        }
        return processMap;
    }


    /**
     * 获取所有业务规则
     * @param modelId
     * @return DataSet
     */
    private static DataSet getAllBizRuleFromDB(long modelId) {
        // Reads allocation rows joined to their rule, one row per rule-process allocation, leaving
        // out rules marked deleted; rows come back ordered by execsort, which is the order common
        // rules keep in the file.
        String selectField = "bizrule.id as id,bizrule.number as number,bizrule.name as name,bizrule.executeseq as executeseq,bizrule.description as description," +
                "bizrule.iscommon as iscommon,bizrule.content as content,bizrule.catalog as catalog,bizrule.defaultimport as defaultimport,bizrule.status as status," +
                "bizrule.type as type,bizrule.executetype as executetype,execsort";
        QFBuilder ruleBuilder = new QFBuilder();
        ruleBuilder.add("bizrule.model", "=", modelId);
        ruleBuilder.and("bizrule.deletestatus", "=", false);
        return QueryServiceHelper.queryDataSet("BizRuleExportHelper", "bcm_bizrulealloprocess", selectField, ruleBuilder.toArray(), "execsort");
    }

    /**
     * 构建文件内容头部
     * @param userId
     * @return StringBuilder
     */
    private static StringBuilder buildFileHeadContent(long userId) {
        // The header is the fixed title line, a line with export time and user name, then a blank
        // line before the first rule.
        String userName = UserServiceHelper.getUsernameByUserid(userId);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentTime = dateFormat.format(new Date());
        String exportTimeAndUser = "// Exported at " + currentTime + " , by " + userName;
        StringBuilder head = new StringBuilder();
        head.append(comTitle).append("\n");
        head.append(exportTimeAndUser).append("\n").append("\n");
        return head;
    }

}
