/*
 * Checks, before a script runs, that each entity, scenario, year, period and currency combination
 * it will touch may run, and records script failures. verifyDimensionDataStatus turns the scope's
 * checked dimensions into a Cartesian product of member combinations. It passes that product, with
 * the script's own dimension values, to one of two verifyScript overloads. Both resolve member
 * numbers to ids through a per-thread cache and call verifyStatus, which throws on the first
 * combination that is incomplete or refused. recordRunScript, unrelated to that path, either logs
 * an error or saves it on a shared pool.
 */
package kd.fi.bcm.business.script;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.bcm.business.log.ErrorLogServiceHelper;
import kd.fi.bcm.business.olap.verify.OlapDataVerifyServiceHelper;
import kd.fi.bcm.common.FiBcmErrorCode;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 脚本相关工具类
 */
public class RunScriptRecordUtil {
    private static final Log LOG = LogFactory.getLog(RunScriptRecordUtil.class);
    private static final String RUN_SCRIPT = "bcm_runscript";
    /**
     * A fixed pool of five threads named after RUN_SCRIPT, shared by all callers, so that error
     * logs are saved off the calling thread.
     */
    private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool(RUN_SCRIPT, 5);
    /**
     * Only these five dimensions are taken from a scope or read from script dimensions; both
     * verify paths ignore any other key.
     */
    private static final List<String> checkDimensions = Arrays.asList(PresetConstant.ENTITY_DIM, PresetConstant.SCENE_DIM, PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM, PresetConstant.CURRENCY_DIM);

    /**
     * 记录脚本执行过程中的异常信息
     */
    public static void recordRunScript(Exception e,
                                       String cubecatalog,
                                       String command,
                                       boolean saveDb) {
        // With saveDb the error is saved on the pool under the model id found from cubecatalog, so
        // this returns before the save ends and a failed save does not reach the caller; otherwise
        // it is only logged with its stack trace.
        if (saveDb) {
            threadPool.execute(() -> {
                ErrorLogServiceHelper.saveErrorLog(MemberReader.findModelIdByNum(cubecatalog), "runscript", command, ThrowableHelper.generatekernelMessageInfo(e, 20));
            });
        } else {
            LOG.error(String.format("[%s] runscript error! command:[%s]", cubecatalog, command), e);
        }
    }

    public static void verifyDimensionDataStatus(List<ScopeBuilder.DimensionScopeInfo> scopes, List<List<Map<String, String>>> scriptDims, String cubecatalog) {
        List<List<Map<String, String>>> scope = new ArrayList<>();
        // Each checked dimension becomes one list of single-entry maps, one per member; e.g.
        // entity [E1,E2] and period [P1,P2,P3] give two lists whose product below yields six
        // combinations like [{entity:E1},{period:P1}].
        for (int i = 0; i < scopes.size(); i++) {
            ScopeBuilder.DimensionScopeInfo scopeDimensionInfo = scopes.get(i);
            if (checkDimensions.contains(scopeDimensionInfo.getDimNum())) {
                String[] dimScopes = scopeDimensionInfo.getScope();
                List<Map<String, String>> list = new ArrayList<>(dimScopes.length);
                for (String s : dimScopes) {
                    Map<String, String> scopeMap = new HashMap<>();
                    scopeMap.put(scopeDimensionInfo.getDimNum(), s);
                    list.add(scopeMap);
                }
                scope.add(list);
            }
        }
        // Per Guava, with no checked dimension in the scope the product is one empty combination,
        // so the scoped path runs once on script values alone; it is empty only when a checked
        // dimension has an empty member array, which selects the unscoped path.
        List<List<Map<String, String>>> scopeDims = Lists.cartesianProduct(scope);
        boolean noScope = CollectionUtils.isEmpty(scopeDims);
        // 不存在scope
        if (noScope) {
            verifyScript(scriptDims, cubecatalog);
        } else {
            verifyScript(scriptDims, cubecatalog, scopeDims);
        }
    }

    /**
     * Script values take priority: they are read first, a later entry for a dimension replacing an
     * earlier one, and each scope combination only fills the dimensions the script left unset.
     */
    private static void verifyScript(List<List<Map<String, String>>> scriptDims, String cubecatalog, List<List<Map<String, String>>> scopeDims) {
        // An id stays null only when its dimension never appears, since findMemberIdByNumber
        // returns a primitive long; currency has no id and is kept as its number.
        Long entityId = null, scenarioId = null, yearId = null, periodId = null;
        String entityNum = null, storageCurrencyNum = null, scenarioNum = null, fyNum = null, periodNum = null;
        for (List<Map<String, String>> scriptDim : scriptDims) {
            for (Map<String, String> script : scriptDim) {
                for (Map.Entry<String, String> e : script.entrySet()) {
                    if (e.getKey().equals(PresetConstant.ENTITY_DIM)) {
                        entityId = findMemberIdByNumber(cubecatalog, PresetConstant.ENTITY_DIM, e.getValue());
                        entityNum = e.getValue();
                    } else if (e.getKey().equals(PresetConstant.SCENE_DIM)) {
                        scenarioId = findMemberIdByNumber(cubecatalog, PresetConstant.SCENE_DIM, e.getValue());
                        scenarioNum = e.getValue();
                    } else if (e.getKey().equals(PresetConstant.FY_DIM)) {
                        yearId = findMemberIdByNumber(cubecatalog, PresetConstant.FY_DIM, e.getValue());
                        fyNum = e.getValue();
                    } else if (e.getKey().equals(PresetConstant.PERIOD_DIM)) {
                        periodId = findMemberIdByNumber(cubecatalog, PresetConstant.PERIOD_DIM, e.getValue());
                        periodNum = e.getValue();
                    } else if (e.getKey().equals(PresetConstant.CURRENCY_DIM)) {
                        storageCurrencyNum = e.getValue();
                    }
                }
            }
        }
        // Fixed before the loop; values copied from one combination are overwritten by the next
        // because every combination carries the same dimensions.
        boolean scriptNoEntity = entityNum == null;
        boolean scriptNoScenario = scenarioNum == null;
        boolean scriptNoFy = fyNum == null;
        boolean scriptNoPeriod = periodNum == null;
        boolean scriptNoCurrency = storageCurrencyNum == null;
        List<String> checkedList = new ArrayList<>(10);
        for (List<Map<String, String>> cross : scopeDims) {
            for (Map<String, String> one : cross) {
                for (Map.Entry<String, String> e : one.entrySet()) {
                    if (scriptNoEntity && e.getKey().equals(PresetConstant.ENTITY_DIM)) {
                        entityId = findMemberIdByNumber(cubecatalog, PresetConstant.ENTITY_DIM, e.getValue());
                        entityNum = e.getValue();
                    } else if (scriptNoScenario && e.getKey().equals(PresetConstant.SCENE_DIM)) {
                        scenarioId = findMemberIdByNumber(cubecatalog, PresetConstant.SCENE_DIM, e.getValue());
                        scenarioNum = e.getValue();
                    } else if (scriptNoFy && e.getKey().equals(PresetConstant.FY_DIM)) {
                        yearId = findMemberIdByNumber(cubecatalog, PresetConstant.FY_DIM, e.getValue());
                        fyNum = e.getValue();
                    } else if (scriptNoPeriod && e.getKey().equals(PresetConstant.PERIOD_DIM)) {
                        periodId = findMemberIdByNumber(cubecatalog, PresetConstant.PERIOD_DIM, e.getValue());
                        periodNum = e.getValue();
                    } else if (scriptNoCurrency && e.getKey().equals(PresetConstant.CURRENCY_DIM)) {
                        storageCurrencyNum = e.getValue();
                    }
                }
            }
            // An unset value prints as null, e.g. E1|S1|Y1|P1|null; when the script fixes a
            // dimension the scope also lists, combinations differing only there share a key and
            // are checked once.
            String checkedKey = String.format("%s|%s|%s|%s|%s", entityNum, scenarioNum, fyNum, periodNum, storageCurrencyNum);
            if (checkedList.contains(checkedKey)) {
                continue;
            }
            checkedList.add(checkedKey);
            // 未指定币种时按当前组织的本位币校验
            String currencyNum = storageCurrencyNum;
            if (entityId != null && currencyNum == null) {
                currencyNum = MemberReader.findEntityMemberById(cubecatalog, entityId).getCurrency();
            }
            // Throws on the first failing combination, leaving later ones unchecked.
            verifyStatus(cubecatalog, entityId, scenarioId, yearId, periodId, entityNum, currencyNum, scenarioNum, fyNum, periodNum);
        }
    }

    /**
     * Used when the scope yields no combinations: the last script value of each dimension is
     * verified once as a single combination.
     */
    private static void verifyScript(List<List<Map<String, String>>> scriptDims, String cubecatalog) {
        Long entityId = null, scenarioId = null, yearId = null, periodId = null;
        String entityNum = null, storageCurrencyNum = null, scenarioNum = null, fyNum = null, periodNum = null;
        for (List<Map<String, String>> scriptDim : scriptDims) {
            for (Map<String, String> script : scriptDim) {
                for (Map.Entry<String, String> e : script.entrySet()) {
                    if (e.getKey().equals(PresetConstant.ENTITY_DIM)) {
                        entityId = findMemberIdByNumber(cubecatalog, PresetConstant.ENTITY_DIM, e.getValue());
                        entityNum = e.getValue();
                    } else if (e.getKey().equals(PresetConstant.SCENE_DIM)) {
                        scenarioId = findMemberIdByNumber(cubecatalog, PresetConstant.SCENE_DIM, e.getValue());
                        scenarioNum = e.getValue();
                    } else if (e.getKey().equals(PresetConstant.FY_DIM)) {
                        yearId = findMemberIdByNumber(cubecatalog, PresetConstant.FY_DIM, e.getValue());
                        fyNum = e.getValue();
                    } else if (e.getKey().equals(PresetConstant.PERIOD_DIM)) {
                        periodId = findMemberIdByNumber(cubecatalog, PresetConstant.PERIOD_DIM, e.getValue());
                        periodNum = e.getValue();
                    } else if (e.getKey().equals(PresetConstant.CURRENCY_DIM)) {
                        storageCurrencyNum = e.getValue();
                    }
                }
            }
        }
        // With no currency in the script the entity's own currency is used; with no entity,
        // currency stays null and verifyStatus rejects the call.
        if (entityId != null && storageCurrencyNum == null) {
            storageCurrencyNum = MemberReader.findEntityMemberById(cubecatalog, entityId).getCurrency();
        }
        verifyStatus(cubecatalog, entityId, scenarioId, yearId, periodId, entityNum, storageCurrencyNum, scenarioNum, fyNum, periodNum);
    }

    /**
     * All four ids and a currency are required, else the parameter error is thrown; a complete set
     * that OlapDataVerifyServiceHelper refuses raises the period-status error with entity, year,
     * period and scenario numbers in that order.
     */
    private static void verifyStatus(String cubecatalog, Long entityId, Long scenarioId, Long yearId, Long periodId, String entityNum, String storageCurrencyNum, String scenarioNum, String fyNum, String periodNum) {
        if (entityId != null && scenarioId != null && yearId != null && periodId != null && storageCurrencyNum != null) {
            boolean verifyCanExecute = OlapDataVerifyServiceHelper.verifyCanExecute(cubecatalog, entityId, scenarioId, yearId, periodId, storageCurrencyNum);
            if (!verifyCanExecute) {
                throw new KDBizException(FiBcmErrorCode.create("fi.bcm.periodFlowStatusError"), new Object[]{entityNum, fyNum, periodNum, scenarioNum});
            }
        } else {
            throw new KDBizException(FiBcmErrorCode.create("fi.bcm.scriptParamError"));
        }
    }

    private static long findMemberIdByNumber(String modelNumber, String dim, String member) {
        // Cached per thread under model|dim|member using the number as given, so repeated
        // combinations reuse one lookup per member within the thread.
        return ThreadCache.get(modelNumber + "|" + dim + "|" + member, () -> {
            IDNumberTreeNode node = null;
            String tempMemb = member;
            if (PresetConstant.ENTITY_DIM.equals(dim)) {
                // An entity number containing an underscore is looked up by its part before the
                // first underscore, e.g. E01_X resolves to the id of E01 while the cache key keeps
                // E01_X.
                tempMemb = isVirtualEntity(tempMemb) ? tempMemb.split("_")[0] : tempMemb;
            }
            node = MemberReader.findMemberByNumber(modelNumber, dim, tempMemb);
            return node.getId();
        });
    }

    private static boolean isVirtualEntity(final String entityNum) {
        return entityNum != null && entityNum.contains("_");
    }
}
