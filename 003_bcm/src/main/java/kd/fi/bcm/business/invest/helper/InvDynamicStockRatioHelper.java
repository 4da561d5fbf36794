/*
 * Reads and writes dynamic stock ratio adjustments (bcm_dynamicstockratio) at the group
 * change-type level. Writes go two ways: status and full-field updates run as direct SQL against
 * t_bcm_dynamicstockratio and its template table t_bcm_dynstockratiotemp, while new records go
 * through SaveServiceHelper. Each SQL write path ends by clearing the bcm_dynamicstockratio entity
 * cache, because those writes do not pass through the save service. Reads build one shared filter
 * in getQfBuilder, keyed by scenario, year, period, merge org and level. The remaining static
 * methods supply field lists, a composite map key, a one-level walk over DynamicStockNode
 * children, and a pick of the top-level tree nodes.
 */
package kd.fi.bcm.business.invest.helper;

import com.google.common.collect.Lists;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.invest.invstructuretable.model.DynamicStockNode;
import kd.fi.bcm.business.invest.sheet.GlobalIdDistributer;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 动态调整投后占股
 **/
public class InvDynamicStockRatioHelper {


    /**
     * 更新动态调整状态。
     *
     * @param status 设置状态，{@link kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant.StatusEnum}
     * @param ids    需要更新的动态调整ID
     */
    public static void updateDynStockRadioStatus(Set<Long> ids, String status) {
        // An empty id set would leave the IN list below empty, so the method returns before
        // touching the database.
        if (ids.isEmpty()) {
            return;
        }
        // The pattern gives a full timestamp string, which is wrapped in the JDBC {ts'...'} escape
        // to set fmodifytime.
        SimpleDateFormat df = (java.text.SimpleDateFormat) DateFormat.getDateInstance();
        df.applyPattern("yyyy-MM-dd HH:mm:ss");

        // Only fstatus is bound as a parameter. The user id and the modify time are written into
        // the SQL text itself.
        List<String> updateParams = new ArrayList<>(5);
        // 更新状态
        updateParams.add("fstatus = ?");
        // 更新修改人
        updateParams.add("fmodifierid = " + RequestContext.get().getUserId());
        // 更新修改时间
        updateParams.add(String.format("fmodifytime = {ts'%s'}", (df.format(TimeServiceHelper.now()))));

        // 拼接ID
        String[] succids = ids.stream().map(p -> p.toString()).collect(Collectors.toSet()).toArray(new String[0]);

        // The %s is filled with the ids joined by commas. For example, ids {7, 9} give "where fid
        // in (7,9)", and the status is bound as the single parameter.
        String sql = "update t_bcm_dynamicstockratio set " + String.join(",", updateParams) + " where fid in (%s)";
        DB.execute(BCMConstant.DBROUTE, String.format(sql, String.join(",", succids)), new Object[]{status});

        // The rows were changed by plain SQL, so the cached bcm_dynamicstockratio entities are
        // cleared to avoid reading stale values.
        SaveServiceHelper.clearDataEntityCache("bcm_dynamicstockratio");
    }

    /**
     * 更新动态调整
     *
     * @param needUpdateData
     */
    public static void updateDynStockRadioInfo(Collection<DynamicObject> needUpdateData) {
        // With nothing to update, the method skips both the batch update and the template delete.
        if (needUpdateData.isEmpty()) {
            return;
        }

        //保存，直接执行SQL，语句为：
        String updateSql = "update t_bcm_dynamicstockratio set fshareholderid = ?,finvesteecompanyid =?,finvchangetypeid =?,fconfirmopenscale=?,fconfirmchangescale=?,fconfirmsharescale=?,fstatus=?,fmodifierid=?,fmodifytime=?,fseq=?,fopenscale=?, fchangescale=?, fsharescale=? where fid =?";

        // Holds one parameter array per object for the batch update. A second list holds one row
        // per linked template for the re-insert.
        List<Object[]> paramsList = new ArrayList<>(16);
        List<Object[]> insertParamsList = new ArrayList<>(16);
        // Supplies fresh primary keys (fpkid) for the template rows inserted below.
        GlobalIdDistributer idDistributor = new GlobalIdDistributer();

        for (DynamicObject dyn : needUpdateData) {
            // The slot order must match the placeholders in updateSql. Slots 0–12 fill the SET
            // columns in order, and slot 13 is the id used in the WHERE clause.
            Object[] params = new Object[14];
            params[0] = dyn.getLong("shareholder");
            params[1] = dyn.getLong("investeecompany");
            params[2] = dyn.getLong("invchangetype");
            params[3] = dyn.getBigDecimal("confirmopenscale");
            params[4] = dyn.getBigDecimal("confirmchangescale");
            params[5] = dyn.getBigDecimal("confirmsharescale");
            params[6] = dyn.get("status");
            params[7] = dyn.get("modifierid");
            params[8] = dyn.get("modifytime");
            params[9] = dyn.get("seqnum");
            params[10] = dyn.get("openscale");
            params[11] = dyn.get("changescale");
            params[12] = dyn.get("sharescale");
            params[13] = dyn.get("id");
            paramsList.add(params);

            // 重排模板
            DynamicObjectCollection invelimtemplate = dyn.getDynamicObjectCollection("invelimtemplate");
            // An object without templates adds no insert rows. Its existing template rows are
            // still deleted below, so it ends up with none.
            if (invelimtemplate != null && invelimtemplate.size() > 0) {
                for (DynamicObject d : invelimtemplate) {
                    Object[] insertParams = new Object[3];
                    insertParams[0] = idDistributor.getLongId();
                    insertParams[1] = dyn.getLong("id");
                    insertParams[2] = d.getLong("fbasedataid");
                    insertParamsList.add(insertParams);
                }
            }
        }

        // Updates run before the template rows are replaced. Each parameter array updates the row
        // whose fid matches its id.
        DB.executeBatch(BCMConstant.DBROUTE, updateSql, paramsList);

        String deleteTemplateSql = "delete from t_bcm_dynstockratiotemp where fid in (%s)";
        // Deletes the template rows of every object in the collection, not only those that have
        // new templates. The rows are then rebuilt from insertParamsList. For example, an object
        // with two templates ends with exactly two rows carrying its id as fid.
        DB.execute(BCMConstant.DBROUTE, String.format(deleteTemplateSql, String.join(",", needUpdateData.stream().map(e -> e.getString("id")).collect(Collectors.toSet()))));
        if (insertParamsList.size() > 0) {
            // 插入模板
            String insetTemplate = "insert into t_bcm_dynstockratiotemp(fpkid,fid,fbasedataid) values (?,?,?)";
            DB.executeBatch(BCMConstant.DBROUTE, insetTemplate, insertParamsList);
        }
        SaveServiceHelper.clearDataEntityCache("bcm_dynamicstockratio");
    }

    /**
     * 新增数据，这里不用动态调整模板
     *
     * @param dynamicObjects
     */
    public static void newAddSave(Collection<DynamicObject> dynamicObjects) {
        // Returns at once for an empty collection, so no dummy object is created.
        if (dynamicObjects.isEmpty()) {
            return;
        }
        // The new object is never saved. It is built only to get the bcm_dynamicstockratio type
        // for the save call.
        DynamicObject stockRatio = BusinessDataServiceHelper.newDynamicObject("bcm_dynamicstockratio");
        SaveServiceHelper.save(stockRatio.getDynamicObjectType(), dynamicObjects.toArray(new Object[0]));
    }

    /**
     * 加载集团合并层，指定状态的数据
     *
     * @param scenarioId 方案ID
     * @param yearId     年度ID
     * @param periodId   期间ID
     * @param statusList 状态ID
     * @param mergeOrgId 单位ID
     * @return dynamicObjectCollection
     */
    public static DynamicObjectCollection loadGroupChangeTypeRelation(long scenarioId, long yearId, long periodId, Collection<String> statusList, Long mergeOrgId, String selectFields) {
        // Wraps the single org id in a list and delegates, so both overloads share one filter.
        return loadGroupChangeTypeRelation(scenarioId, yearId, periodId, statusList, Lists.newArrayList(mergeOrgId), selectFields);
    }

    /**
     * 加载集团合并层，指定状态的数据
     *
     * @param scenarioId 方案ID
     * @param yearId     年度ID
     * @param periodId   期间ID
     * @param statusList 状态ID
     * @param mergeOrgId 单位ID
     * @return dynamicObjectCollection
     */
    public static DynamicObjectCollection loadGroupChangeTypeRelation(long scenarioId, long yearId, long periodId, Collection<String> statusList, Collection<Long> mergeOrgId, String selectFields) {
        // Always returns a collection, which stays empty when load yields null or no rows.
        DynamicObjectCollection result = new DynamicObjectCollection();
        QFBuilder qfBuilder = getQfBuilder(scenarioId, yearId, periodId, statusList, mergeOrgId);
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_dynamicstockratio", selectFields, qfBuilder.toArray());
        if (load != null && load.length > 0) {
            result.addAll(Arrays.asList(load));
        }
        return result;
    }

    /**
     * 查询有效的得变更类型
     *
     * @param scenarioId        方案ID
     * @param yearId            年度ID
     * @param periodId          期间ID
     * @param allExceptVirtualId 组织范围ID
     * @return QFBuilder
     */
    public static QFBuilder qfBuilderQueryEffectiveList(long scenarioId, long yearId, long periodId, Collection<Long> allExceptVirtualId) {
        // Limits the shared filter to the ENABLE status code. All other filter conditions are the
        // same as in loadGroupChangeTypeRelation.
        return getQfBuilder(scenarioId, yearId, periodId, Lists.newArrayList(InvDynamicStockRatioConstant.StatusEnum.ENABLE.getCode()), allExceptVirtualId);
    }


    /**
     * 按照树形结构遍历节点。并对子节点执行action
     *
     * @param stockNode 投后占股节点
     * @param action    执行的action
     */
    public static void iteratorDynamicStockNode(DynamicStockNode stockNode, BiConsumer<String, DynamicObject> action) {
        // A null node or one with no children produces no calls to action.
        if (stockNode == null || stockNode.getChildStockNodeMap().isEmpty()) {
            return;
        }
        // Only the direct children are visited. Each object a child generates is passed to action
        // together with that child's map key.
        for (Map.Entry<String, DynamicStockNode> childStockNodeEntry : stockNode.getChildStockNodeMap().entrySet()) {
            childStockNodeEntry.getValue().genDynamicObject().forEach(p -> action.accept(childStockNodeEntry.getKey(), p));
        }
    }

    /**
     * 利用层级，找到需要 rollup 的单位
     *
     * @param patchList 分类单位
     * @return set结构，最上一层节点
     */
    public static Set<IDNumberTreeNode> findHighLevel(List<IDNumberTreeNode> patchList) {
        // Takes the level of the first node, then collects nodes while the level stays the same
        // and stops at the first change. The result therefore depends on list order. For example,
        // levels [2,2,3,2] return only the first two nodes, and an empty list returns an empty
        // set.
        int maxLevel = -1;
        Set<IDNumberTreeNode> result = new HashSet<>(2);
        for (IDNumberTreeNode node : patchList) {
            if (maxLevel == -1) {
                maxLevel = node.getLevel();
            }
            if (maxLevel == node.getLevel()) {
                result.add(node);
            } else {
                break;
            }
        }
        return result;
    }

    /**
     * 获取权益关系的查询列
     *
     * @return 权益关系查询字段
     */
    public static Set<String> getInvShareRelaSelectField() {
        // Returns a new mutable set on each call, so callers may add fields without affecting
        // others.
        Set<String> fields = new HashSet<>(7);
        fields.add("id");
        fields.add("shareholder.number");
        fields.add("investeecompany.number");
        fields.add("invchangetype.number");
        fields.add("invchangetype.id");
        fields.add("changescale");
        fields.add("sharescale");
        fields.add("investdate");
        fields.add("investamount");
        fields.add("invchangetype.change");
        return fields;
    }

    /**
     * 获取变更类型的查询字段
     * @return set
     */
    public static Set<String> getChangeTypeBizSelectField() {
        Set<String> fields = new HashSet<>(7);
        fields.add("id");
        fields.add("number");
        // The aliases expose the bizchangerds entry fields under the plain names bizeffdate and
        // changetype in the query result.
        fields.add("bizchangerds.bizeffdate as bizeffdate");
        fields.add("bizchangerds.changetype as changetype");
        return fields;
    }

    /**
     * 组装key
     *
     * @param merge           单位
     * @param shareholder     持股单位
     * @param investeecompany 被投单位
     * @param invchangetype   动态调整
     * @return key
     */
    public static String packKey(String merge, String shareholder, String investeecompany, String invchangetype) {
        // Joins the four parts with underscores. For example, ("M","S","I","T") gives "M_S_I_T",
        // and a null part appears as "null".
        return String.format("%s_%s_%s_%s", merge, shareholder, investeecompany, invchangetype);
    }

    private static QFBuilder getQfBuilder(long scenarioId, long yearId, long periodId, Collection<String> statusList, Collection<Long> mergeOrgId) {
        // Every query is fixed to the GROUP_CHANGE_TYPE level. The merge condition takes the whole
        // org collection through "in".
        QFBuilder qfBuilder = new QFBuilder("scenario", "=", scenarioId).add("year", "=", yearId).add("period", "=", periodId)
                .add("merge", "in", mergeOrgId).add("level", "=", InvDynamicStockRatioConstant.LevelEnum.GROUP_CHANGE_TYPE.getCode());
        // An empty status list adds no status condition, so records of every status match.
        if (statusList.isEmpty()){
            //为空 查询所有
            return qfBuilder;
        }
        qfBuilder.add("status", "in", statusList);
        return qfBuilder;
    }

}
