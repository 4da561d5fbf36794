/*
 * Copies, deletes and checks exchange-rate rows of the bcm_exchagerate entity for one model,
 * entity, scenario, fiscal year and period. copyData loads the source rows and clones paired rates
 * (a row and the row its fromid points to) so that each copy keeps its link under a fresh master
 * id. It also clones unpaired rows and skips triangle rows, which calcTriangleRate recomputes
 * after saving. Within one transaction it deletes the target rows chosen by getRemoveExsitRates,
 * saves the copies and pushes both deleted and new rows to OLAP. Begin-of-year columns from
 * getBeginRateCols are zeroed on the copies unless parameter CM009 is on, and are then refilled
 * from matching target rows.
 */
package kd.fi.bcm.business.exchangeRate;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

public class ExchangeRateCopyServiceHelper {
    private static final String MODEL = "model";
    private static final String SCENE = "scene";
    private static final String FY = "fy";
    private static final String PERIOD = "period";
    /**
     * Resource group passed to ResManager.loadKDString for this class's localized messages.
     */
    private static final String SYSTEM_TYPE = "fi-bcm-business";

    /**
     * Returns a ResultBox that holds errors when an id in either context is zero, when source and
     * target are identical, or when deleting, saving, recalculating or pushing to OLAP throws.
     * Model and entity are read from the source context only, so just scenario, year and period
     * change in the copy.
     */
    public static ResultBox copyData(FixedItem srcctx, FixedItem tgtctx) {
        ResultBox result = ResultBox.of();
        //源数据固定维度
        Long modelId = srcctx.getModelId();
        Long entityId = srcctx.getEntityId();
        Long originfyId = srcctx.getFyId();
        Long originperiodId = srcctx.getPeriodId();
        //目标固定维度
        Long targetfyId = tgtctx.getFyId();
        Long targetperiodId = tgtctx.getPeriodId();
        // Scenarios are not checked here; a zero target scenario instead leaves the scene empty on
        // every copy below.
        if (modelId == 0 || entityId == 0 || targetfyId == 0 || targetperiodId == 0 || originfyId == 0 || originperiodId == 0) {
            result.addError(ResManager.loadKDString("体系财年汇率组织期间不能为空。", "ExchangeRateCopy_3", SYSTEM_TYPE));
            return result;
        }
        Long targentSceneId = tgtctx.getScenarioId();
        Long sourceSceneId = srcctx.getScenarioId();
        //参数CM009：是否更新期初汇率
        boolean isUpdateRate = ConfigServiceHelper.getBoolParam(modelId, "CM009");
        //财年期间，目标不能相同于原值
        if (originfyId.compareTo(targetfyId) == 0 && originperiodId.compareTo(targetperiodId) == 0 && sourceSceneId.compareTo(targentSceneId) == 0) {
            // A copy is refused only when year, period and scenario all match; a different
            // scenario alone is enough to copy.
            result.addError(ResManager.loadKDString("源和目标不能相同。", "ExchangeRateCopy_2", SYSTEM_TYPE));
            return result;
        }

        //拷贝原数据，生成目标数据
        CloneUtils clone = new CloneUtils(true, true);
        QFBuilder qfBuilder = new QFBuilder(MODEL, "=", modelId);
        qfBuilder.add(SCENE, "=", sourceSceneId);
        qfBuilder.add(FY, "=", originfyId);
        qfBuilder.add(PERIOD, "=", originperiodId);
        qfBuilder.add("entity", "=", entityId);
        // Every field name of the entity is requested so that the clones carry all columns to the
        // target.
        Set<String> fields = EntityMetadataCache.getDataEntityType("bcm_exchagerate").getAllFields().keySet();
        // The map is keyed by row id and is consumed below: paired rows are removed from it, so
        // only unpaired rows remain for the second loop.
        Map<Object, DynamicObject> originRatesMap = BusinessDataServiceHelper.loadFromCache("bcm_exchagerate", String.join(",", fields), qfBuilder.toArray());
        List<DynamicObject> objs = new ArrayList<>(originRatesMap.size());
        DynamicObject fyobj = BusinessDataServiceHelper.loadSingle(targetfyId, "bcm_fymembertree");
        DynamicObject periodobj = BusinessDataServiceHelper.loadSingle(targetperiodId, "bcm_periodmembertree");
        //成对汇率
        List<Pair<DynamicObject, DynamicObject>> coupled = new ArrayList<>(originRatesMap.size());
        // A row with a non-zero fromid and no triangle value is the counter rate of the row with
        // that id, and the pair stores (counter row, row it points to). Example: row 11 with
        // fromid 10 yields the pair (row 11, row 10).
        originRatesMap.forEach((k, v) -> {
            Long formid = (Long) v.getLong("fromid");
            if (formid != 0 && StringUtils.isEmpty(v.getString("triangle"))) {
                Pair<DynamicObject, DynamicObject> data1 = new Pair<>(originRatesMap.get(k), originRatesMap.get(formid));
                coupled.add(data1);
            }
        });


        //复制成对汇率
        for (Object data : coupled) {
            Pair<DynamicObject, DynamicObject> myrate = (Pair<DynamicObject, DynamicObject>) data;
            //主币种
            DynamicObject master = myrate.p2;
            //代币种
            DynamicObject mutual = myrate.p1;

            //主币种
            Long id = GlobalIdUtil.genGlobalLongId();
            // The master gets a newly generated global id before its counter row is built, because
            // the counter copy's fromid must point at this new id and not at the source master.
            DynamicObject newMasterRate = (DynamicObject) clone.clone(master);
            newMasterRate.set(FY, fyobj);
            newMasterRate.set(PERIOD, periodobj);
            newMasterRate.set(SCENE, targentSceneId == 0 ? null : BusinessDataServiceHelper.loadSingle(targentSceneId, "bcm_scenemembertree"));
            //重新设置主键id
            newMasterRate.set("id", id);
            //不更新期初汇率时清零期初汇率列
            if (!isUpdateRate) {
                // With CM009 off, begin-of-year columns start at zero; getRemoveExsitRates may
                // later copy the target's existing values back into this object.
                resetBeginRateCols(modelId, newMasterRate);
            }
            objs.add(newMasterRate);

            //代币种
            DynamicObject newMutualRate = (DynamicObject) clone.clone(mutual);
            // The counter copy keeps its cloned columns but is relinked to the new master id just
            // below.
            newMutualRate.set(FY, fyobj);
            newMutualRate.set(PERIOD, periodobj);
            //代对主fromid
            newMutualRate.set("fromid", id);
            newMutualRate.set(SCENE, targentSceneId == 0 ? null : BusinessDataServiceHelper.loadSingle(targentSceneId, "bcm_scenemembertree"));
            objs.add(newMutualRate);

            //不更新期初汇率时清零期初汇率列
            if (!isUpdateRate) {
                resetBeginRateCols(modelId, newMutualRate);
            }

            //原始数据map去除成对的数据,下面要把剩下的非成对的数据另算
            originRatesMap.remove(master.getLong("id"));
            originRatesMap.remove(mutual.getLong("id"));
        }
        //普通非成对币种
        for (DynamicObject rate : originRatesMap.values()) {
            // Triangle rows are never copied here; calcTriangleRate rebuilds them for the target
            // after the save.
            if (StringUtils.isNotEmpty(rate.getString("triangle"))) {
                continue;
            }
            // Unpaired rows keep whatever id the clone has; unlike masters, no new global id is
            // set for them.
            DynamicObject newRate = (DynamicObject) clone.clone(rate);
            newRate.set(FY, fyobj);
            newRate.set(PERIOD, periodobj);
            // The scene member is loaded again for every row, and a zero target scenario leaves
            // the scene empty.
            newRate.set(SCENE, targentSceneId == 0 ? null : BusinessDataServiceHelper.loadSingle(targentSceneId, "bcm_scenemembertree"));
            //不更新期初汇率时清零期初汇率列
            if (!isUpdateRate) {
                resetBeginRateCols(modelId, newRate);
            }
            objs.add(newRate);
        }

        //删除目标已存在的数据
        qfBuilder.clear();
        // The target filter differs from the source filter only in scenario, year and period;
        // model and entity stay the same.
        qfBuilder.and(MODEL, "=", modelId);
        qfBuilder.add(SCENE, "=", targentSceneId);
        qfBuilder.add(FY, "=", targetfyId);
        qfBuilder.add(PERIOD, "=", targetperiodId);
        qfBuilder.add("entity", "=", entityId);

        // Existing target rows are read before any change, so matching rows can be deleted and,
        // with CM009 off, lend their begin-of-year values to the new copies.
        Map<Object, DynamicObject> existRateMap = BusinessDataServiceHelper.loadFromCache("bcm_exchagerate", String.join(",", fields), qfBuilder.toArray());
        //获取需要删除的目标汇率列表
        Set<Long> needRemoveIds = getRemoveExsitRates(existRateMap, objs, isUpdateRate);

        //删除或更新明细数据
        qfBuilder.clear();
        qfBuilder.and("id", "in", needRemoveIds);
        // The removed rows are kept as objects so that saveOlap4Rows can be given them after the
        // delete.
        List<DynamicObject> needRemoveObjs = existRateMap.values().stream().filter(s -> needRemoveIds.contains(s.getLong("id"))).collect(Collectors.toList());
        // Delete, save, triangle recalculation and both OLAP pushes share one transaction; any
        // Throwable marks it for rollback and is returned as an error, not rethrown.
        TXHandle tx = TX.required("ExchangeRatePlanCopy");

        try {
            DeleteServiceHelper.delete("bcm_exchagerate", qfBuilder.toArray());
            SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
            //计算三角舍入。
            ExchangeRateShareSceneHelper.calcTriangleRate(tgtctx);
            //推送更新olap.
            ExchangeRateShareSceneHelper.saveOlap4Rows(needRemoveObjs, true, tgtctx);
            // Deleted rows are pushed with flag true and new rows with false, after
            // calcTriangleRate has run for the target context.
            ExchangeRateShareSceneHelper.saveOlap4Rows(objs, false, tgtctx);
            //写入日志
            OperationLogUtil.writeOperationLog(OpItemEnum.COPY.getName(), String.format("%1$s%2$s",
                            getDetailLogMsg(srcctx, tgtctx), ResultStatusEnum.SUCCESS.getName()),
                    tgtctx.getModelId(), "bcm_exchagerate");
        } catch (Throwable e) {
            tx.markRollback();
            result.addError(e.getMessage());
            OperationLogUtil.writeOperationLog(OpItemEnum.COPY.getName(), String.format("%1$s%2$s",
                            getDetailLogMsg(srcctx, tgtctx), ResultStatusEnum.FAIL.getName()),
                    tgtctx.getModelId(), "bcm_exchagerate");
        } finally {
            if (tx != null) {

                tx.close();
            }
        }
        return result;
    }

    /**
     * 清除汇率数据
     *
     * @param ctx
     */
    public static void deleteExchangeRate(FixedItem ctx) {


        // Clears every rate row of the context's model, year, period and entity. When rate sharing
        // is on for the entity, rows are searched under scenario 0 instead of the context's
        // scenario.
        QFBuilder qfBuilder = new QFBuilder(MODEL, "=", ctx.getModelId());
        Long entityId = ctx.getEntityId();
        //开启汇率共享的情况下
        if (ExchangeRateShareSceneHelper.isOpenRateShare(entityId.toString())) {
            qfBuilder.add(SCENE, "=", 0L);
        } else {
            qfBuilder.add(SCENE, "=", ctx.getScenarioId());
        }
        qfBuilder.add(FY, "=", ctx.getFyId());
        qfBuilder.add(PERIOD, "=", ctx.getPeriodId());
        qfBuilder.add("entity", "=", entityId);


        Set<String> fields = EntityMetadataCache.getDataEntityType("bcm_exchagerate").getAllFields().keySet();
        Map<Object, DynamicObject> originRatesMap = BusinessDataServiceHelper.loadFromCache("bcm_exchagerate", String.join(",", fields), qfBuilder.toArray());


        Set<Object> originIds = originRatesMap.keySet();
        List<DynamicObject> originObjs = originRatesMap.values().stream().collect(Collectors.toList());
        // On failure the transaction rolls back and a failure log entry is written, but the
        // exception is not rethrown; a success is not logged.
        TXHandle tx = TX.required("ExchangeRatePlanDelete");
        try {
            // Rows are deleted by the ids just loaded, and the same rows are then passed to
            // saveOlap4Rows with the delete flag set.
            DeleteServiceHelper.delete("bcm_exchagerate", new QFilter[]{new QFilter("id", "in", originIds)});
            ExchangeRateShareSceneHelper.saveOlap4Rows(originObjs, true, ctx);
        } catch (Throwable e) {
            tx.markRollback();
            OperationLogUtil.writeOperationLog(OpItemEnum.DELETE.getName(), String.format("%1$s%2$s",
                            getDetailLogMsg(ctx), ResultStatusEnum.FAIL.getName()),
                    ctx.getModelId(), "bcm_exchagerate");
        } finally {
            if (tx != null) {

                tx.close();
            }
        }
    }

    /**
     * Joins the source and target descriptions around a localized phrase to form the copy log
     * text.
     */
    private static String getDetailLogMsg(FixedItem srcctx, FixedItem tgtctx) {
        StringBuilder sb = new StringBuilder();
        sb.append(getDetailLogMsg(srcctx));
        sb.append(ResManager.loadKDString("来源于复制汇率", "ExchangeRateCopy_0", SYSTEM_TYPE));
        sb.append(getDetailLogMsg(tgtctx));
        return sb.toString();
    }

    /**
     * 获取日志信息
     *
     * @param ctx
     * @return
     */
    private static String getDetailLogMsg(FixedItem ctx) {
        // Joins the scenario, year, period and entity numbers with single spaces; numbers A, B, C
        // and D give "A B C D".
        StringBuilder sb = new StringBuilder();
        sb.append(ctx.getScenarioNum());
        sb.append(" ");
        sb.append(ctx.getFyNum());
        sb.append(" ");
        sb.append(ctx.getPeriodNum());
        sb.append(" ");
        sb.append(ctx.getEntityNum());
        return sb.toString();
    }


    /***
     * 获取需要删除的汇率列表
     * @param existRates  目标已存在的汇率列表
     * @param copyedrates 复制已复制的汇率列表
     * @param isUpdateRate 是否更新期初汇率
     */
    private static Set<Long> getRemoveExsitRates(Map<Object, DynamicObject> existRates, List<DynamicObject> copyedrates, Boolean isUpdateRate) {

        // Chooses which target rows to delete: every triangle row, every non-triangle row whose
        // source and target currency numbers match a copied row, and then the partner of any
        // chosen paired row.
        Set<Long> needRemoveIds = new HashSet<>(copyedrates.size());
        List<Pair<Long, Long>> coupled = new ArrayList<>(existRates.size());

        existRates.forEach((k, v) -> {
           if(StringUtil.isNotEmpty(v.getString("triangle"))){
               //三角舍入汇率也要删除
               needRemoveIds.add(v.getLong("id"));
           }else{
               String sourceNumber = v.getString("source.number");
               String targetNumber = v.getString("target.number");
               //判断需要删除的规则
               Optional<DynamicObject> existObj = copyedrates.stream().filter(s -> s.getString("source.number").equals(sourceNumber) && s.getString("target.number").equals(targetNumber)).findFirst();
               // Only the first copied row with the same source and target numbers is used. With
               // CM009 off, that copy takes the begin-of-year values of the existing row it
               // replaces, which undoes the zeroing done in copyData.
               if (existObj.isPresent()) {
                   needRemoveIds.add(v.getLong("id"));
                   if(!isUpdateRate){
                       getBeginRateCols(v.getLong("model.id")).stream().forEach(s-> existObj.get().set(s,v.get(s)));
                   }
               }
           }


        });

        // A second pass collects (id, fromid) pairs of the existing non-triangle counter rates.
        existRates.forEach((k, v) -> {
            Long formid = (Long) v.getLong("fromid");
            //币种互反
            if (formid != 0 && StringUtils.isEmpty(v.getString("triangle"))) {
                coupled.add(new Pair<>(v.getLong("id"), formid));
            }
        });
        //待删除的数据需要成对删除
        coupled.forEach(s -> {
            // A single pass adds the other half of a pair when one half is already chosen.
            // Example: if only row 11 (fromid 10) matched, row 10 is added too.
            if (needRemoveIds.contains(s.p1)) {
                needRemoveIds.add(s.p2);
            } else if (needRemoveIds.contains(s.p2)) {
                needRemoveIds.add(s.p1);
            }
        });

        return needRemoveIds;
    }

    /**
     * 期初汇率列清零
     *
     * @param modelId
     * @param obj
     */
    public static void resetBeginRateCols(Long modelId, DynamicObject obj) {

        // Sets each begin-of-year column of the model to zero on the given row and leaves all
        // other columns as they are.
        getBeginRateCols(modelId).stream().forEach(s -> obj.set(s, BigDecimal.ZERO));
    }

    public static Set<String> getBeginRateCols(Long modelId) {
        //取缓存集合 + 自定义汇率
        return ThreadCache.get(modelId + "beginYearRateCols", () -> {
            DynamicObjectCollection allRateColumns = ExchangeRateShareSceneHelper.getAllRateAccount(modelId);
            //{期初期末汇率 //期初平均汇率 //期初：自定义汇率 }
            List<String> beginCols = Lists.newArrayList("beginyear", "boyaveragerate", "boyuserdefinedrate");
            // Keeps the real column numbers that start with one of the three prefixes, so a column
            // named boyaveragerate followed by a suffix also counts as a begin column.
            Set<String> unCols = allRateColumns.stream().map(s -> ExchangeRateShareSceneHelper.getRealRateNumber(s.getString("number"))).filter(s -> beginCols.stream().anyMatch(k -> s.startsWith(k))).collect(Collectors.toSet());
            return unCols;
        });


    }

    /**
     * 判断期间在共享和非共享场景下的期间状态是否正常
     *
     * @param modelId
     * @param orgNodeId
     * @param scenNumber
     * @param fyId
     * @param periodId
     * @return
     */
    public static Boolean isPeriodInAllSceneValid(Long modelId, Long orgNodeId, String scenNumber, Long fyId, Long periodId) {

        // Checks the "datastatus" period status for the organisation. With rate sharing on, each
        // valid shared scenario for the period is checked, and the first failure returns false; an
        // empty set returns true. Otherwise only the scenario named by scenNumber is checked.
        String modelNumber = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode orgnode = MemberReader.findEntityMemberById(modelNumber, orgNodeId);

        //开启汇率共享时检查所有共享场景的期间状态
        if (ExchangeRateShareSceneHelper.isOpenRateShare(orgNodeId.toString())) {
            Set<String> numbers = ExchangeRateShareSceneHelper.getRateShareVaildPeriodSceneNumber(orgNodeId.toString(), periodId.toString());
            for (String number : numbers) {
                IDNumberTreeNode scenenode = MemberReader.findScenaMemberByNum(modelNumber, number);
                if (!PeriodSettingHelper.checkPeriodStatus(modelId, orgnode.getNumber(), scenenode.getId(), fyId, periodId, "datastatus")) {

                    return Boolean.FALSE;
                }

            }

        } else {
            IDNumberTreeNode scenenode = MemberReader.findScenaMemberByNum(modelNumber, scenNumber);
            return PeriodSettingHelper.checkPeriodStatus(modelId, orgnode.getNumber(), scenenode.getId(), fyId, periodId, "datastatus");
        }
        return Boolean.TRUE;
    }


}
