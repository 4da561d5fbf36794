package kd.fi.bcm.business.chkcheck.serviceHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.model.ChkFormulaModel;
import kd.fi.bcm.business.chkcheck.model.MemberRangeEntry;
import kd.fi.bcm.business.dimension.data.MemberMsgCache;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkMemberRangeLimitTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkMemberTypeEnum;
import kd.fi.bcm.spread.formula.EncoderService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.ListUtils;

public class ChkCheckServiceHelper {

    private static void removeProcess(ICalContext ctx, ChkFormulaModel ckm, RangeStatus status) {
        List<Long> processIds = (List) ctx.getProperty("processIds");
        Map<String, Long> bp_Number2Id = ctx.getBpNumber2Id();
        if (CollectionUtils.isEmpty(processIds)) {
            Map<Long, List<String>> formulaId2Process = (Map) ctx.getProperty("report_process");
            if (formulaId2Process != null && formulaId2Process.containsKey(ckm.getId()) && bp_Number2Id != null) {
                List<String> formulaProcessNumbers = (List) formulaId2Process.get(ckm.getId());
                // Numbers missing from bp_Number2Id map to null ids here.
                List<Long> formulaProcessIds = (List) formulaProcessNumbers.stream().map(bp_Number2Id::get).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(formulaProcessIds)) {
                    removeNotInnerProcessIds(ckm, formulaProcessIds, bp_Number2Id);
                    removeNotInnerProcessNums(bp_Number2Id, formulaProcessNumbers, formulaProcessIds, status);
                }
            }
        } else {
            removeProcessInProcessList(ctx, ckm, status, processIds, bp_Number2Id);
        }
    }

    /**
     * Both lists are copied, so the context's processIds and process list are not changed. Only
     * the filtered numbers are stored for this formula.
     */
    private static void removeProcessInProcessList(ICalContext ctx, ChkFormulaModel ckm, RangeStatus status, List<Long> processIds, Map<String, Long> bp_Number2Id) {
        List<Long> allProcessIds = new ArrayList(processIds);
        List<String> processList = new ArrayList(ctx.getProcessList());
        removeNotInnerProcessIds(ckm, allProcessIds, bp_Number2Id);
        removeNotInnerProcessNums(bp_Number2Id, processList, allProcessIds, status);
        Map<Long, List<String>> formulaId2Process = (Map) ctx.getProperty("report_process");
        formulaId2Process.put(ckm.getId(), processList);
    }

    /**
     * Orgs are checked first, then the scenario. The process dimension is not checked here. Its
     * allowed numbers are recorded per formula in "report_process" and merged into the shared
     * "report_process_list". orgIds must be present in the context.
     */
    public static boolean isCtxInnerRangeExcludeProcess(ICalContext ctx, ChkFormulaModel ckm) {
        RangeStatus status = new RangeStatus();
        Set<Object> orgids = (Set) ctx.getProperty("orgIds");
        Iterator<Object> ot = orgids.iterator();
        isInnerRange(ckm, status, ot);
        Optional<MemberRangeEntry> processRange = ckm.getScope().stream().filter((e) -> {
            return e.getDimension().getMemberEntityNumber().equals("bcm_processmembertree");
        }).findFirst();
        Map<Long, List<String>> formulaId2Process = (Map) ctx.getProperty("report_process");
        if (!processRange.isPresent()) {
            // With no process range on the formula, it is recorded for "EIRpt" only.
            formulaId2Process.put(ckm.getId(), Collections.singletonList("EIRpt"));
        } else {
            Set<String> processes = new HashSet(16);
            fillAllNumbers(ckm, (MemberRangeEntry) processRange.get(), processes);
            if (pcNotInvolved(ctx)) {
                processes.removeAll(ParamConstant.RptProcess);
            }

            // With no pcCurrency set, only processes in ParamConstant.ERptProcess are kept.
            if (StringUtils.isEmpty((String) ctx.getProperty("pcCurrency"))) {
                processes = (Set) processes.stream().filter(ParamConstant.ERptProcess::contains).collect(Collectors.toSet());
            }

            Set<String> currentProcesses = (Set) ctx.getProperty("report_process_list");
            if (CollectionUtils.isEmpty(currentProcesses)) {
                // The first formula's set becomes the shared set itself, so later formulas add
                // into that same instance.
                ctx.setProperty("report_process_list", processes);
            } else {
                ((Set) currentProcesses).addAll(processes);
            }

            formulaId2Process.put(ckm.getId(), new ArrayList(processes));
        }

        // Scenario is tested only when the context has one. Because of the isInner guard, it only
        // runs if the org check passed.
        if (StringUtils.isNotEmpty(ctx.getScenario())) {
            isInnerRange(status, "bcm_scenemembertree", ckm, ctx.getProperty("scenarioId"));
        }

        return status.isInner;
    }

    /**
     * Every org id must pass. An org that hits the formula's excluded range stops the loop and
     * makes the result false. Otherwise the result is true only if at least one org falls inside
     * the scope. An empty iterator gives false.
     */
    public static boolean isInnerRange(ChkFormulaModel ckm, RangeStatus status, Iterator<Object> ot) {
        boolean hasIsInner = false;

        while(ot.hasNext()) {
            // The flag is reset before each org, because the single-member check skips its work
            // once isInner is false.
            status.isInner = true;
            isInnerRange(status, "bcm_entitymembertree", ckm, ot.next());
            if (status.isUnScope) {
                break;
            }

            if (status.isInner) {
                hasIsInner = true;
            }
        }

        status.isInner = !status.isUnScope && hasIsInner;
        return status.isInner;
    }

    /**
     * An empty scheme list means the setting applies to every consolidation scheme.
     */
    private static boolean isInnerCslscheme(DynamicObject ckm, Long schemeId) {
        DynamicObjectCollection mulcslscheme = ckm.getDynamicObjectCollection("mulcslscheme");
        if (CollectionUtils.isNotEmpty(mulcslscheme)) {
            Set<Long> mulCslIds = (Set)mulcslscheme.stream().map((c) -> {
                return c.getLong("fbasedataid.id");
            }).collect(Collectors.toSet());
            return mulCslIds.contains(schemeId);
        } else {
            return true;
        }
    }

    /**
     * The context gets a new filtered list, so the original list is not changed. An empty list is
     * left as is.
     */
    public static void removeRptProcess(ICalContext ctx) {
        List<String> processList = ctx.getProcessList();
        if (CollectionUtils.isEmpty(processList)) {
            return;
        }

        if (pcNotInvolved(ctx)) {
            List<String> newProcessList = (List)processList.stream().filter((process) -> {
                return !ParamConstant.RptProcess.contains(process);
            }).collect(Collectors.toList());
            ctx.setProcessList(newProcessList);
        }
    }

    /**
     * An empty id list marks the range as not inner and leaves the numbers untouched. Otherwise
     * any number whose id was filtered out is dropped.
     */
    private static void removeNotInnerProcessNums(Map<String, Long> bp_Number2Id, List<String> formulaProcessNumbers, List<Long> formulaProcessIds, RangeStatus status) {
        if (CollectionUtils.isEmpty(formulaProcessIds)) {
            status.isInner = false;
        } else {
            formulaProcessNumbers.removeIf((s) -> {
                return !formulaProcessIds.contains((Long) bp_Number2Id.get(s));
            });
        }
    }

    /**
     * This works in place on allProcessIds. With no process range, at most the "ERpt" id survives.
     * Otherwise, ids matched by none of the range's members are removed.
     */
    private static void removeNotInnerProcessIds(ChkFormulaModel ckm, List<Long> allProcessIds, Map<String, Long> bp_Number2Id) {
        Iterator<Long> iterator = allProcessIds.iterator();
        Optional<MemberRangeEntry> processRange = ckm.getScope().stream().filter((e) -> {
            return e.getDimension().getMemberEntityNumber().equals("bcm_processmembertree");
        }).findFirst();
        if (!processRange.isPresent()) {
            Long id = (Long) bp_Number2Id.get("ERpt");
            if (allProcessIds.contains(id)) {
                allProcessIds.clear();
                allProcessIds.add(id);
            } else {
                allProcessIds.clear();
            }

        } else {
            while (iterator.hasNext()) {
                Long processId = (Long) iterator.next();
                processRange.ifPresent((memberRangeEntry) -> {
                    if (memberRangeEntry.getAllMembProperties().stream().noneMatch((p) -> {
                        boolean isCustom = p.getCustomProperty() != null;
                        return (new MembRangeItem("bcm_processmembertree", p.getId(), p.getNumber(), RangeEnum.getRangeByVal(p.getScope()), isCustom, ckm.getModelId())).isMatched(processId);
                    })) {
                        iterator.remove();
                    }

                });
            }

        }
    }

    public static Map<String, Map<Long, DynamicObject>> getMemberData(DynamicObject[] docs) {
        // The cache key uses the array's identity hash. Only repeat calls with the same array
        // instance in the same thread hit the cache.
        return (Map) ThreadCache.get("memberData" + Objects.hashCode(docs), () -> {
            return getMemberData(docs, "memberrange", "memberid", "id,name,number,longnumber", (o) -> {
                // Rows bound to a property are looked up in bcm_definedpropertyvalue. Other rows
                // use their dimension's member model entity.
                return ChkMemberTypeEnum.PROPERTY.getMemberType().equals(o.getString("membboundtype"))
                        ? "bcm_definedpropertyvalue" : o.getDynamicObject("dimension").getString("membermodel");
            });
        });
    }

    public static Map<String, Map<Long, DynamicObject>> batchGetMemberDataForLoadDynaObj2Model(Collection<DynamicObject> docs) {
        return getMemberData((DynamicObject[]) docs.toArray(new DynamicObject[0]));
    }

    /**
     * This runs in two passes. First it collects ids per entity, with null placeholders. Then it
     * issues one query per entity to fill them in. Ids the query doesn't return stay mapped to
     * null. When memCollectionPropName is null, the docs themselves are the members.
     */
    public static Map<String, Map<Long, DynamicObject>> getMemberData(DynamicObject[] docs, String memCollectionPropName, String memIdPropName, String queryMemPropNames, Function<DynamicObject, String> groupNameFunc) {
        Map<String, Map<Long, DynamicObject>> memberMap = new HashMap(16);
        if (docs == null) {
            return memberMap;
        } else {
            Map bcmMap;
            for (DynamicObject d : docs) {
                String key;
                if (memCollectionPropName != null) {
                    for (Object o : (DynamicObjectCollection) d.getDynamicObjectCollection(memCollectionPropName)) {
                        key = (String) groupNameFunc.apply((DynamicObject) o);
                        bcmMap = (Map) memberMap.computeIfAbsent(key, (k) -> new HashMap(16));
                        bcmMap.put(((DynamicObject) o).getLong(memIdPropName), null);
                    }
                } else {
                    key = (String) groupNameFunc.apply(d);
                    bcmMap = (Map) memberMap.computeIfAbsent(key, (k) -> new HashMap(16));
                    bcmMap.put(d.getLong(memIdPropName), null);
                }
            }

            Iterator entryIterator = memberMap.entrySet().iterator();

            while (entryIterator.hasNext()) {
                Map.Entry<String, Map<Long, DynamicObject>> entry = (Map.Entry) entryIterator.next();
                DynamicObjectCollection cols = QueryServiceHelper.query((String) entry.getKey(), queryMemPropNames, new QFilter[]{new QFilter("id", "in", ((Map) entry.getValue()).keySet().toArray())});
                if (cols != null) {
                    Iterator colIterator = cols.iterator();

                    while (colIterator.hasNext()) {
                        DynamicObject obj = (DynamicObject) colIterator.next();
                        ((Map) entry.getValue()).put(obj.getLong("id"), obj);
                    }
                }
            }

            return memberMap;
        }
    }

    /**
     * This does nothing when cpId is null or isInner is already false, so earlier failures stick.
     * With no scope entry for this dimension, isInner is left as it was. A match in the excluded
     * range sets isUnScope and forces isInner false, even when the included range matched.
     */
    private static void isInnerRange(RangeStatus status, String entity, ChkFormulaModel ckm, Object cpId) {
        if (cpId != null && status.isInner) {
            ckm.getScope().stream().filter((e) -> {
                return e.getDimension().getMemberEntityNumber().equals(entity);
            }).findFirst().ifPresent((memberRangeEntry) -> {
                status.isInner = memberRangeEntry.getAllMembProperties().stream().anyMatch((p) -> {
                    boolean isCustom = p.getCustomProperty() != null;
                    return (new MembRangeItem(entity, p.getId(), p.getNumber(), RangeEnum.getRangeByVal(p.getScope()), isCustom, ckm.getModelId())).isMatched(cpId);
                });
            });
            ckm.getUnScope().stream().filter((e) -> {
                return e.getDimension().getMemberEntityNumber().equals(entity);
            }).findFirst().ifPresent((memberRangeEntry) -> {
                boolean isOutbound = memberRangeEntry.getAllMembProperties().stream().anyMatch((p) -> {
                    boolean isCustom = p.getCustomProperty() != null;
                    return (new MembRangeItem(entity, p.getId(), p.getNumber(), RangeEnum.getRangeByVal(p.getScope()), isCustom, ckm.getModelId())).isMatched(cpId);
                });
                if (isOutbound) {
                    status.isUnScope = true;
                    status.isInner = false;
                }

            });
        }
    }

    /**
     * This returns the dimNumMap keys that no parameter refers to, upper-cased. A parameter's
     * dimension is its text before the first '.', lower-cased with quotes removed. So the keys
     * must be lower-case to match; for example, "\"Entity.E01\"" yields "entity".
     */
    public static List<String> compareDim(ParamList paramList, Map<String, String> dimNumMap) {
        Set<String> paramDims = (Set)paramList.stream().map((p) -> {
            return p.getParam().toString().split("\\.")[0].toLowerCase(Locale.ENGLISH).replace("\"", "");
        }).collect(Collectors.toSet());
        List<String> diff = ListUtils.subtract(new ArrayList(dimNumMap.keySet()), new ArrayList(paramDims));
        return (List)diff.stream().map((dim) -> {
            return dim.toUpperCase(Locale.ENGLISH);
        }).collect(Collectors.toList());
    }

    public static void fillCslScheme(ICalContext ctx) {
        Long realOrgId = getRealOrgId(ctx);
        ctx.setProperty("cslSchemeId", MemberReader.findEntityMemberById(ctx.getCubeNumber(), realOrgId).getProperty("cslscheme.id"));
    }

    /**
     * The defaults matter: a check starts as inner and not excluded.
     */
    public static class RangeStatus {
        private boolean isInner = true;
        private boolean isUnScope = false;
    }

    /**
     * An empty number gives 0. Results are cached per thread, including misses stored as 0, so an
     * unknown number is queried once per thread. Only version 1 of the common template types is
     * matched.
     */
    public static long getTemplateIdByNumberForChk(long modelId, String number) {
        if (StringUtils.isEmpty(number)) {
            return 0L;
        } else {
            String key = modelId + "_template_" + number;
            Long id = (Long) ThreadCache.get(key);
            if (id == null) {
                QFilter qFilter = new QFilter("model", "=", modelId);
                qFilter.and("number", "=", number);
                qFilter.and("versionnumber", "=", 1);
                qFilter.and("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
                DynamicObject dcs = QueryServiceHelper.queryOne("bcm_templateentity", "id", qFilter.toArray());
                if (dcs != null) {
                    id = dcs.getLong("id");
                } else {
                    id = 0L;
                }

                // The key includes the model id, so the same template number in two models never
                // collides.
                ThreadCache.put(key, id);
            }

            return id;
        }
    }

    /**
     * Each V(...) call gets the extra "shortnumber.dimmem" argument before its closing
     * parenthesis. For example, V("A.x") with "PC" and "EC" becomes V("A.x","PC.EC"). Each v is
     * assumed to end with ')'.
     */
    public static String addDimToFormula(String formula, String shortnumber, String dimmem) {
        if (StringUtils.isEmpty(formula)) {
            return formula;
        } else if (formula.indexOf(63) > -1) {
            // formulas containing '?' are left unchanged
            return formula;
        } else {
            List<String> vList = ChkFormulaServiceHelper.getVList(formula);
            List<String> newVList = new ArrayList(vList.size());
            Iterator vIterator = vList.iterator();

            while (vIterator.hasNext()) {
                String v = (String) vIterator.next();
                String newV = v.substring(0, v.length() - 1) + ",\"" + shortnumber + "." + dimmem + "\")";
                newVList.add(newV);
            }

            for (int i = 0; i < newVList.size(); ++i) {
                // String.replace rewrites every occurrence of the call text, not just the first.
                formula = formula.replace((CharSequence) vList.get(i), (CharSequence) newVList.get(i));
            }

            return formula;
        }
    }

    /**
     * This returns the first needed dimension that is missing from the parameters of some V call.
     * Null means all are present, the inputs are empty, or a call failed to parse. The dimension
     * names are compared case-sensitively.
     */
    public static String checkFormula(String formula, List<String> needdims) {
        if (!StringUtils.isEmpty(formula) && !CollectionUtils.isEmpty(needdims)) {
            ExpressParser parser = new ExpressParser();
            EncoderService coder = new EncoderService();
            List<String> vList = ChkFormulaServiceHelper.getVList(formula);
            Iterator vIterator = vList.iterator();

            while (vIterator.hasNext()) {
                String v = (String) vIterator.next();
                Pair<String, List<IFormula>> pair = null;

                try {
                    pair = parser.parse(v, coder);
                } catch (Exception e) {
                    return null;
                }

                Iterator formulaIterator = ((List) pair.p2).iterator();

                while (formulaIterator.hasNext()) {
                    IFormula f = (IFormula) formulaIterator.next();
                    List<String> formulaDims = (List) f.getParamList().stream().map((p) -> {
                        return p.toString().split("\\.")[0];
                    }).collect(Collectors.toList());

                    for (String needdim : needdims) {
                        if (!formulaDims.contains(needdim)) {
                            return needdim;
                        }
                    }
                }
            }

            return null;
        } else {
            return null;
        }
    }

    public static String getShowDimByFullFormula(String fulllformula, long chkid) {
        return getShowDimByFullFormula(fulllformula, chkid, null, null);
    }

    /**
     * The result reads "DimName.MemberName" pairs joined by ',', in the setting's dimension order,
     * with each short number used once. Parse failure gives "". Passing shortNum and memCache
     * avoids one load per dimension and per member.
     */
    public static String getShowDimByFullFormula(String fulllformula, long chkid, Map<Long, String> shortNum, MemberMsgCache memCache) {
        if (StringUtils.isEmpty(fulllformula)) {
            return fulllformula;
        } else {
            String newFormula = fulllformula;
            // Judge and xdm formulas are cut down to their first V(...) before parsing.
            if (ChkFormulaServiceHelper.isJudgeFormula(fulllformula) || ChkFormulaServiceHelper.hasXdmFormula(fulllformula)) {
                newFormula = getVFromFormula(newFormula);
            }

            ExpressParser parser = new ExpressParser();
            EncoderService coder = new EncoderService();

            IFormula f;
            try {
                Pair<String, List<IFormula>> pair = parser.parse(newFormula, coder);
                f = (IFormula) ((List) pair.p2).get(0);
            } catch (Exception e) {
                return "";
            }

            List<String> dims = new ArrayList();
            List<String> nums = new ArrayList();
            // Dimensions are taken only when the first parsed function is V. Each parameter must
            // contain a '.', since the member part is read at index 1.
            if (f.getName().equals("V")) {
                Iterator paramIterator = f.getParamList().iterator();

                while (paramIterator.hasNext()) {
                    ParamItem s = (ParamItem) paramIterator.next();
                    String[] strs = s.toString().split("\\.");
                    // A process member "CS" is shown as the "Rpt" member.
                    if (strs[0].equals(DimTypesEnum.PROCESS.getShortNumber()) && strs[1].equals("CS")) {
                        dims.add(strs[0]);
                        nums.add("Rpt");
                    } else {
                        dims.add(strs[0]);
                        nums.add(strs[1]);
                    }
                }
            }

            Object modelId;
            if (memCache != null) {
                modelId = memCache.getModelId();
            } else {
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(chkid, "bcm_chkformulasetting", "model.id");
                modelId = obj.get("model.id");
            }

            Set<String> dimSet = new HashSet(16);
            List<Dimension> dimensions = getMapDims(modelId, chkid);
            StringBuilder sb = new StringBuilder();
            if (dimensions != null) {
                Iterator dimIterator = dimensions.iterator();

                while (dimIterator.hasNext()) {
                    Dimension me = (Dimension) dimIterator.next();
                    String shortNumber;
                    if (shortNum != null) {
                        shortNumber = (String) shortNum.get(me.getId());
                    } else {
                        shortNumber = BusinessDataServiceHelper.loadSingle(me.getId(), "bcm_dimension").getString("shortnumber");
                    }

                    if (dimSet.add(shortNumber)) {
                        int i = dims.indexOf(shortNumber);
                        if (i >= 0) {
                            String memnum = (String) nums.get(i);
                            String memname;
                            if (memCache != null) {
                                memname = (String) memCache.getMsg(me.getNumber(), memnum, "name");
                            } else {
                                memname = QueryServiceHelper.queryOne(me.getMemberEntityNumber(), "name", new QFilter[]{new QFilter("number", "=", memnum), new QFilter("dimension", "=", me.getId())}).getString("name");
                            }

                            sb.append(me.getName());
                            sb.append('.');
                            sb.append(memname);
                            sb.append(',');
                        }
                    }
                }
            }

            // This removes the trailing ','.
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }

            return sb.toString();
        }
    }

    /**
     * The map of settings to dimensions for a model lives in the common cache. A setting id
     * missing from it, for example one created after the cache was built, triggers a full reload
     * and a replace. Null is returned if the setting is still absent.
     */
    public static List<Dimension> getMapDims(Object modelId, long chkid) {
        String key = "ckdimmap" + modelId.toString();
        Map<Long, List<Dimension>> dimmap = (Map) GlobalCacheServiceHelper.getOrLoadFromCommonCache(key, () -> {
            return reloadMap(modelId);
        });
        if (!dimmap.containsKey(chkid)) {
            dimmap = reloadMap(modelId);
            GlobalCacheServiceHelper.replaceCache(CacheTypeEnum.CommonCache, key, dimmap);
        }

        return (List) dimmap.get(chkid);
    }

    private static Map<Long, List<Dimension>> reloadMap(Object modelId) {
        Map<Object, DynamicObject> docs = BusinessDataServiceHelper.loadFromCache("bcm_chkformulasetting", "memberrange.dimension,memberrange.limittype", new QFilter[]{new QFilter("model", "=", modelId)});
        Map<Long, List<Dimension>> map = new HashMap(docs.size());

        for (DynamicObject obj : docs.values()) {
            List<Dimension> ds = new ArrayList();
            DynamicObjectCollection entries = obj.getDynamicObjectCollection("memberrange");
            Iterator entryIterator = entries.iterator();

            while (entryIterator.hasNext()) {
                DynamicObject o = (DynamicObject) entryIterator.next();
                // Only rows of the COMMON limit type become display dimensions. Their entry order
                // is kept.
                if (ChkMemberRangeLimitTypeEnum.COMMON.getLimitType().equals(o.getString("limittype"))) {
                    DynamicObject dim = o.getDynamicObject("dimension");
                    Dimension d = new Dimension();
                    d.setId(dim.getLong("id"));
                    d.setName(dim.getString("name"));
                    d.setNumber(dim.getString("number"));
                    d.setMemberEntityNumber(dim.getString("membermodel"));
                    ds.add(d);
                }
            }

            map.put(obj.getLong("id"), ds);
        }

        return map;
    }

    public static Map<Long, String> getId2ShortNum(long modelId) {
        DynamicObjectCollection dimensions = QueryServiceHelper.query("bcm_dimension", "id,shortnumber", new QFilter[]{new QFilter("model", "=", modelId)});
        Map<Long, String> result = new HashMap(dimensions.size());
        dimensions.forEach((dim) -> {
            String s = (String) result.put(dim.getLong("id"), dim.getString("shortnumber"));
        });
        return result;
    }

    // extracts the first "V(...)" call, up to the next ')'
    private static String getVFromFormula(String newFormula) {
        // No "V(" or no ')' after it gives "". Nested parentheses cut the call short.
        int beginPosition = newFormula.indexOf("V(");
        int endPosition = newFormula.indexOf(41, beginPosition);
        return beginPosition > -1 && endPosition > beginPosition ? newFormula.substring(beginPosition, endPosition + 1) : "";
    }

    /**
     * Only enabled settings in the model are returned, and only those whose templates include any
     * of the given numbers.
     */
    public static List<Long> getFormulaSettingIdsByNum(Collection<String> nums, long modelId) {
        QFilter modelqf = (new QFilter("model", "=", modelId)).and(new QFilter("status", "=", CHKFormulaStatusEnum.enable.getIndex())).and(new QFilter("multitemplate.fbasedataid.number", "in", nums));
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_chkformulasetting", "id", new QFilter[]{modelqf});
        return (List) doc.stream().map((s) -> {
            return s.getLong("id");
        }).collect(Collectors.toList());
    }
}
