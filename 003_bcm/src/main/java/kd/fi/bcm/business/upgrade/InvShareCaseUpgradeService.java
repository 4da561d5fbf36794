/*
 * Gives each consolidation model that lacks one a share case numbered defaultInvest, then writes a
 * share case id into investment data that has none. upgrade reads all model ids and drops those
 * that already own a defaultInvest case. It pairs each remaining model with a fresh global id and
 * passes that map on. upgradeStockData inserts the new cases with their localized rows, merges in
 * the existing model-to-case pairs, and backfills fsharecaseid in three tables for every model in
 * the merged map. Everything runs in one transaction that is marked for rollback on an exception,
 * and a failure result is then returned.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * @description: 升级时,给方案默认生成‘默认投资’方案
 */
public class InvShareCaseUpgradeService extends BcmUpgradeService {
    @Override
    public Map<String, Object> upgrade() {
        // The inserts and updates below all join this required transaction, so a failure at any
        // step leaves none of them applied.
        try (TXHandle tx = TX.required("InvShareCaseUpgradeService")) {
            try {
                List<Long> modelIds = getAllModel();
                // With no models there is nothing to create or backfill, so success is returned at
                // once.
                if(modelIds.isEmpty()) {
                    return success();
                }
                Map<Long, Long> setting = queryModelHadSetting();
                // Models that already own a defaultInvest case are removed, so a rerun does not
                // give them a second default case; only the rest get new ids.
                modelIds.removeAll(setting.keySet());
                Map<Long, Long> model2Setting = new HashMap<>(modelIds.size());
                // One id per remaining model, paired in list order: models [11, 12] with ids [a,
                // b] give 11→a and 12→b.
                long[] pks = GlobalIdUtil.genGlobalLongIds(modelIds.size());
                for (int i = 0; i < modelIds.size(); i++) {
                    model2Setting.put(modelIds.get(i), pks[i]);
                }
                upgradeStockData(model2Setting);
            } catch (Exception e) {
                tx.markRollback();
                log.error("InvShareCaseUpgradeService error", e);
                return fail(e);
            }
        }
        return success();
    }

    /**
     * @description: 生成默认方案并更新存量的数据
     * @param model2Setting 需要生成默认方案的账套信息，key是账套id，v是方案id
     */
    private void upgradeStockData(Map<Long, Long> model2Setting) {
        // The existing cases are read again here, before any insert, so this map holds only cases
        // from before this run and shares no key with the new ones.
        Map<Long, Long> setting = queryModelHadSetting();
        upgradeStockData(setting, model2Setting);
    }

    /**
     * The new cases are inserted first, then settingNew is extended in place with the existing
     * pairs so the backfill covers both new and old models; the caller's settingNew map is changed
     * by this call.
     */
    public void upgradeStockData(Map<Long, Long> setting, Map<Long, Long> settingNew) {
        // 1.给没有默认方案的账套生成默认方案
        initDefaultShareCase(settingNew);
        // 2.更新存量数据表默认方案信息
        settingNew.putAll(setting);
        //更新表：t_bcm_invsharerela投资方案信息
        updateStockData(settingNew, "t_bcm_invsharerela");
        //更新表：t_bcm_invsharerela_rpt报表持股关系表
        updateStockData(settingNew, "t_bcm_invsharerela_rpt");
        //更新表：t_bcm_invstructurereport股权结构表
        updateStockData(settingNew, "t_bcm_invstructurereport");
    }

    private void updateStockData(Map<Long, Long> model2Setting, String table) {
        // Only rows whose share case is null or 0 are touched, so ids set earlier are kept and a
        // rerun changes nothing.
        String updateSql = "update " + table +
                " set fsharecaseid = ? where fmodelid = ? and (fsharecaseid is null or fsharecaseid = 0)";
        Set<Long> modelIds = model2Setting.keySet();
        List<Object[]> paramList = new ArrayList<>(modelIds.size());
        for(Map.Entry<Long, Long> model : model2Setting.entrySet()) {
            // Parameter order follows the placeholders, case id first and model id second: model
            // 100 with case 900 gives {900, 100}.
            Object[] params = {model.getValue(), model.getKey()} ;
            paramList.add(params);
        }
        // An empty map builds no parameters, and no statement is run.
        if(!paramList.isEmpty()) {
            DB.executeBatch(BCMConstant.DBROUTE, updateSql, paramList);
        }
    }

    /**
     * @param model2Setting 需要生成默认方案的账套信息，key是账套id，v是方案id
     * @description: 给没有默认方案的账套生成默认方案
     */
    public void initDefaultShareCase(Map<Long, Long> model2Setting) {
        // items collects one row per model for t_bcm_invsharecase; itemsL collects one row per
        // model and language for t_bcm_invsharecase_l.
        List<Object[]> items = new ArrayList<>(16);
        List<Object[]> itemsL = new ArrayList<>(16);
        Set<Long> modelIds = model2Setting.keySet();
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        String defaultName = ResManager.loadKDString("默认方案", "InvShareCaseUpgradeService_0", "fi-bcm-business");
        String defaultRemark = ResManager.loadKDString("系统默认配置", "InvShareCaseUpgradeService_1", "fi-bcm-business");
        Map<Lang, String> name = LanguageUtil.getTranslate(defaultName, "InvShareCaseUpgradeService_0", "fi-bcm-business");
        Map<Lang, String> remark = LanguageUtil.getTranslate(defaultRemark, "InvShareCaseUpgradeService_1", "fi-bcm-business");
        // Localized row ids are made for models × languages up front: 3 models and 2 languages
        // need 6 ids, used in order by the counter below.
        String[] pksL = GlobalIdUtil.genStringIds(modelIds.size() * name.size());
        // A counter object is used because the lambda below cannot reassign a local int; it keeps
        // counting across all models so no id in pksL is used twice.
        AtomicInteger row = new AtomicInteger(0);
        for (Map.Entry<Long, Long> model : model2Setting.entrySet()) {
            Object[] params = new Object[10];
            // The pre-assigned case id becomes the case fid, and each localized row below points
            // back to it through its own fid column.
            params[0] = model.getValue();
            params[1] = model.getKey();
            params[2] = "defaultInvest";
            // The main row stores the name and remark in the current request language, with fscope
            // written as "0".
            params[3] = name.get(Lang.get());
            params[4] = "0";
            params[5] = remark.get(Lang.get());
            params[6] = currUserId;
            params[7] = now;
            params[8] = currUserId;
            params[9] = now;
            items.add(params);
            name.forEach((lang, des) -> {
                Object[] paramsL = new Object[5];
                paramsL[0] = pksL[row.getAndIncrement()];
                paramsL[1] = model.getValue();
                paramsL[2] = lang;
                paramsL[3] = des;
                // The remark is looked up with the same language key as the name, so both columns
                // of a localized row match.
                paramsL[4] = remark.get(lang);
                itemsL.add(paramsL);
            });
        }
        // Each batch runs only when it has rows, so an empty map inserts nothing.
        if (!items.isEmpty()) {
            String insertSql = "INSERT INTO t_bcm_invsharecase (fid, fmodelid, fnumber, fname,  fscope, fremark, fcreatorid, fcreatetime, fmodifierid, fmodifytime) VALUES(?,?,?,?,?,?,?,?,?,?)";
            DB.executeBatch(DBRoute.of("bcm"), insertSql, items);
        }
        if (!itemsL.isEmpty()) {
            String insertSql = "INSERT INTO t_bcm_invsharecase_l (fpkid, fid, flocaleid, fname, fremark) VALUES(?,?,?,?,?)";
            DB.executeBatch(DBRoute.of("bcm"), insertSql, itemsL);
        }
    }

    private Map<Long, Long> queryModelHadSetting() {
        // A model counts as already set up when t_bcm_invsharecase has a row numbered
        // defaultInvest for it.
        String querySetting = "select fid,fmodelid from t_bcm_invsharecase where fnumber = 'defaultInvest'";
        DataSet setting = DB.queryDataSet("select_querySetting_000", DBRoute.of("bcm"), querySetting);
        Map<Long, Long> model2Setting = new HashMap<>(16);
        while (setting.hasNext()) {
            Row next = setting.next();
            Long modelId = next.getLong("fmodelid");
            Long id = next.getLong("fid");
            // If one model has several such rows, the last one read replaces the earlier ones in
            // the map.
            model2Setting.put(modelId, id);
        }
        return model2Setting;
    }

    private List<Long> getAllModel() {
        // The 1 = 1 filter matches every row, so the ids of all models are returned.
        QFilter qf = new QFilter("1", "=", 1);
        DynamicObjectCollection models = QueryServiceHelper.query("bcm_model", "id", qf.toArray());
        List<Long> ids = models.stream().map(t -> t.getLong("id")).collect(Collectors.toList());
        // The query result is cleared once the ids are copied out, as only the id list is
        // returned.
        models.clear();
        return ids;
    }

}
