/*
 * Reads, changes and copies the import mode configured for an integration scheme, kept in
 * bcm_isimportmode records, together with a scheme's clear-data configuration. Lookups come in two
 * forms: searching import modes by their scheme field, or, in the DI methods, following the
 * scheme's own importmodeid reference. For replace import, the default target members of the
 * replaced dimension are derived from the scheme's dimension maps. getImportModeDimMem then
 * flattens those members into display text.
 */
package kd.fi.bcm.business.integrationnew.util;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;

public class ISImportModeUtil {
    public static void updateImportMode(Tuple<Long, String, String> scheme, ISImpModeEnum impModeEnum) {
        DynamicObject impMode = BusinessDataServiceHelper.loadSingle("bcm_isimportmode",
                "importmode,model,dimension,modifier,modifydate",
                new QFilter("scheme", "=", scheme.p1).toArray());
        // Nothing is saved or logged when no record exists or the stored mode already equals the
        // requested one.
        if (impMode != null && !impModeEnum.getCode().equals(impMode.getString("importmode"))) {
            // The old mode and dimension are captured before the set calls overwrite them, because
            // the log text reports old and new values.
            Long modelId = impMode.getLong("model.id");
            String oldImpMode = impMode.getString("importmode");
            String oldDimension = impMode.getString("dimension.number");

            impMode.set("importmode", impModeEnum.getCode());
            // Any mode change always clears the chosen dimension.
            impMode.set("dimension", null);
            impMode.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
            impMode.set("modifydate", TimeServiceHelper.now());

            SaveServiceHelper.save(new DynamicObject[]{impMode});

            String opName = ResManager.loadKDString("反确认", "ISImportModeUtil_0", "fi-bcm-business");
            String opDescription = String.format(ResManager.loadKDString("方案：%1$s,导入模式：%2$s->%3$s,维度：%4$s->%5$s",
                    "ISImportModeUtil_1", "fi-bcm-business"),
                    scheme.p2, ISImpModeEnum.getNameByCode(oldImpMode), impModeEnum.getBridge().loadKDString(),
                    oldDimension, null);
            // The operation log is written only after the save call.
            OperationLogUtil.writeOperationLog(opName, opDescription, modelId, "bcm_isscheme");

        }
    }


    public static void copyImportModeToNewScheme(Long oldSchemeId, DynamicObject newScheme) {
        // 导入模式
        DynamicObject importMode = BusinessDataServiceHelper.loadSingle("bcm_isimportmode", "id",
                new QFilter("scheme", "=", oldSchemeId).toArray());
        // The clear-data configs below are copied whether or not an import mode exists for the old
        // scheme.
        if (!Objects.isNull(importMode)) {
            CloneUtils cloneUtils = new CloneUtils(true, true);
            // The first query only finds the id. The full record is then loaded and deep-cloned,
            // and given a fresh global id so that saving inserts a new row instead of overwriting
            // the original.
            DynamicObject importModeNew = (DynamicObject) cloneUtils.clone(BusinessDataServiceHelper.
                    loadSingle(importMode.getLong("id"), "bcm_isimportmode"));
            importModeNew.set("id", GlobalIdUtil.genGlobalLongId());

            importModeNew.set("scheme", newScheme);
            SaveServiceHelper.save(new DynamicObject[]{importModeNew});
            // This only sets the reference on newScheme in memory; newScheme itself is not saved
            // here.
            setImpModeToScheme(newScheme, importModeNew);
        }
        // 清空配置
        copyClearDataConfig(oldSchemeId, newScheme);
    }

    private static void copyClearDataConfig(Long oldSchemeId, DynamicObject newScheme) {
        QFilter qf = new QFilter("isscheme", "=", oldSchemeId);
        DynamicObject[] configs = BusinessDataServiceHelper.load("bcm_iscleardataconfig", "dimmemberid,dimtype,membernumber,scope", new QFilter[]{qf});
        // The method returns without saving anything when the old scheme has no configs.
        if (configs == null || configs.length == 0) {
            return;
        }
        DynamicObject[] configsNew = new DynamicObject[configs.length];
        for (int i = 0; i < configs.length; i++) {
            CloneUtils cloneUtils = new CloneUtils(true, true);
            // The batch load above selects only a few fields, so each config is reloaded in full
            // by id before cloning. All clones are saved in one batch.
            DynamicObject configNew = (DynamicObject) cloneUtils.clone(BusinessDataServiceHelper.
                    loadSingle(configs[i].getLong("id"), "bcm_iscleardataconfig"));
            configNew.set("id", GlobalIdUtil.genGlobalLongId());
            configNew.set("isscheme", newScheme);
            configsNew[i] = configNew;
        }
        SaveServiceHelper.save(configsNew);
    }

    public static void setImpModeToScheme(DynamicObject scheme, DynamicObject impMode) {
        scheme.set("importmodeid", impMode);
    }

    /**
     * Maps are searched in array order, and each map's target entries in order. The first entry
     * whose target dimension number equals dimensionNum is returned; if none matches, the result
     * is empty.
     */
    public static Optional<DynamicObject> getTarLackDimDefEntry(DynamicObject[] tarLackDimMaps, String dimensionNum) {
        for (DynamicObject tarLackDimMap : tarLackDimMaps) {
            Optional<DynamicObject> tarLack = tarLackDimMap.getDynamicObjectCollection("isdimmaptargentry").stream()
                    .filter(x -> dimensionNum.equals(x.getString("tagdimension.number"))).findFirst();
            if (tarLack.isPresent()) {
                return tarLack;
            }
        }
        //无set处理目标维
        return Optional.empty();
    }

    public static String getImportModeByScheme(Long schemeId) {
        // 获取导入模式
        DynamicObject impMode = BusinessDataServiceHelper.loadSingle("bcm_isimportmode", "importmode",
                new QFilter("scheme", "=", schemeId).toArray());
        // A scheme with no import-mode record is treated as merge import.
        return Objects.isNull(impMode) ? ISImpModeEnum.MERGEIMPORT.getCode() : impMode.getString("importmode");
    }

    public static String getImportModeBySchemeDI(Long schemeId) {
        Long importModelId = getImportModeIdScheme(schemeId);

        return getImportModeById(importModelId);
    }

    public static Long getImportModeIdScheme(Long schemeId) {
        // 获取导入模式
        QFilter qf = new QFilter("id", "=", schemeId);
        // The id comes from the scheme's own importmodeid field rather than from searching import
        // modes by scheme.
        DynamicObject impMode = QueryServiceHelper.queryOne("bcm_isscheme", "importmodeid", qf.toArray());
        return impMode.getLong("importmodeid");
    }

    public static String getImportModeById(Long fid) {
        // 获取导入模式
        DynamicObject impMode = QueryServiceHelper.queryOne("bcm_isimportmode", "importmode",
                new QFilter("id", "=", fid).toArray());
        // An id with no record gives an empty string, unlike the merge default in
        // getImportModeByScheme.
        return Objects.isNull(impMode) ? "" : impMode.getString("importmode");
    }

    public static String getTarLackDimMemberDI(Long schemeId) {
        Long importModelId = getImportModeIdScheme(schemeId);
        // 获取导入模式
        DynamicObject impMode = BusinessDataServiceHelper.loadSingle("bcm_isimportmode", "importmode,otherdim",
                new QFilter("id", "=", importModelId).toArray());
        // otherdim is returned only in replace mode; any other mode, or a missing record, gives
        // null.
        if (impMode != null && ISImpModeEnum.REPLACEIMPORT.getCode().equals(impMode.getString("importmode"))) {
            return impMode.getString("otherdim");
        }
        return null;
    }

    public static Map<Pair<String, String>, Set<Pair<String, String>>> getTarLackDimMember(Long schemeId) {
        // 获取导入模式
        DynamicObject impMode = BusinessDataServiceHelper.loadSingle("bcm_isimportmode", "importmode,dimension",
                new QFilter("scheme", "=", schemeId).toArray());
        if (impMode != null && ISImpModeEnum.REPLACEIMPORT.getCode().equals(impMode.getString("importmode"))) {
            // 获取替换维
            DynamicObject dimension = impMode.getDynamicObject("dimension");
            String dimNum = dimension.getString("number");
            String dimName = dimension.getString("name");
            // 获取目标维未连接数据
            QFilter qFilter = new QFilter("scheme", "=", schemeId);
            // Only dimension maps of mapped type 2 for this scheme are searched for the replaced
            // dimension.
            qFilter.and("mappedtype", "=", "2");
            DynamicObject[] tarLackDimMaps = BusinessDataServiceHelper.load("bcm_isdimmap", "isdimmaptargentry,isdimmaptargentry.tagdimension,isdimmaptargentry.tagdimtype,isdimmaptargdefval,isdimmaptargdefval.targetmemnum,isdimmaptargdefval.tagmemname",
                    qFilter.toArray());

            Optional<DynamicObject> tarLackDimDefEntry = getTarLackDimDefEntry(tarLackDimMaps, dimNum);

            if (tarLackDimDefEntry.isPresent()) {
                Set<Pair<String, String>> tarLackDefVal = tarLackDimDefEntry.get().getDynamicObjectCollection("isdimmaptargdefval")
                        .stream().map(t -> Pair.onePair(t.getString("targetmemnum"), t.getString("tagmemname")))
                        .collect(Collectors.toSet());
                // The result is a single entry mapping (dimension number, name) to the set of
                // (target member number, name) defaults. The set drops duplicates and keeps no
                // order. Null is returned when the mode is not replace import or when no entry
                // covers the dimension.
                return Collections.singletonMap(Pair.onePair(dimNum, dimName), tarLackDefVal);
            }
        }
        return null;
    }

    public static String getImportModeDimMem(Long schemeId) {
        Map<Pair<String, String>, Set<Pair<String, String>>> tarLackDimMember = getTarLackDimMember(schemeId);
        if (Objects.isNull(tarLackDimMember)) {
            return "";
        }
        // Only the first entry is read, which is enough because getTarLackDimMember returns a
        // singleton map.
        Map.Entry<Pair<String, String>, Set<Pair<String, String>>> next = tarLackDimMember.entrySet().iterator().next();
        String members = next.getValue().stream().map(p -> p.p2).collect(Collectors.joining("."));
        String dimName = next.getKey().p2;
        // Example: dimension name Dept with default member names A and B gives Dept.A.B, with the
        // members in the set's iteration order. A null from getTarLackDimMember gives an empty
        // string instead.
        return dimName + "." + members;
    }
}
