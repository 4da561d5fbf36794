/*
 * Turns investment change types and equity relation types from fixed dropdown values into
 * per-model base data rows in t_bcm_invrelatype and its multi-language table. upgrade runs the
 * shared change-type upgrade first. It then renumbers model-level BD998/BD999 change types that
 * clash with the model-0 defaults and seeds those defaults. Last, for each model that has no
 * DirectRelaType row yet, it builds relation-type rows from the model's change types and relation
 * settings, relinks paper templates and updates sheet entries. That last step runs inside one
 * transaction, in batches. The current language, user, timestamp, id distributor and the cached
 * default relation names are held in fields and shared by every step.
 */
package kd.fi.bcm.business.upgrade;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BiConsumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;
import kd.fi.bcm.business.invest.changecase.InvChangeTypeServiceHelper;
import kd.fi.bcm.business.invest.sheet.GlobalIdDistributer;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 股权之股权变动用例和股权关系升级，由下拉改为基础资料
 * 1）根据每个模型上的股权关系设置和股权关系扩展设置区，为每个模型生成基础资料里的股权关系不同数据集，包含预置数据和扩展区数据
 * 2）根据每个模型上的股权变动用例数据，为每个模型生成基础资料里的股权变动用例数据集。
 * 3）根据上面步骤，存储新增入库模板和股权关系之间的关联关系
 * 4）根据上面步骤，同时更新所有入库模板上的数据
 * 具体实现：
 * 1）扫表查询出该模型上，t_bcm_invchangetype 基础信息/多语言， t_bcm_invrelationdefine t_bcm_invrelationdefine_l 股权关系基础信息/多语言，t_bcm_invrelationset 预置股权关系是否勾选，
 * 2）各代码集合数据
 * a）<b>股权关系</b>：是按照模型生成，若已经生成过没有重新生成；若没有则生成。预置关系和扩展区关系合并在一起操作。
 * b）<b>入库模板</b>：扫库中生成新的入库模板对应的股权关系 ，顺带修改其他入库模板对应的股权关系。
 * c）<b>股权关系编辑区</b>数据：更新入库模板更新后的股权关系。
 *
 * <ul>
 *     <li> 股权关系</li>
 *     <li>  入库模板和股权关系关联关系</li>
 *     <li>  入库模板</li>
 *     <li>  股权变动单的变动类型</li>
 *     <li>  股权关系之间的关系 </li>
 * </ul>
 */
public class InvRelationTypeCombo2BaseDataUpgradeService extends BcmUpgradeService {

    /**
     * Locale key of the current request; a name stored under this key also becomes the main fname
     * column of each inserted relation type.
     */
    private String lang = Lang.get().toString();
    /**
     * Written as both creator and modifier of every inserted row.
     */
    private long user = RequestContext.get().getCurrUserId();
    /**
     * Taken once when the service is built, so every row from one run gets the same create and
     * modify time.
     */
    private Date now = new Date();

    /**
     * Supplies the long ids for main and template-link rows and the string pkids for
     * multi-language rows.
     */
    private GlobalIdDistributer idDistributor = new GlobalIdDistributer();
    /**
     * Lazily filled cache of built-in relation types: type code to (default-enabled flag, locale
     * to name); initDefaultStaticRelation fills it once and later calls reuse it.
     */
    private Map<String, Pair<Boolean, Map<String, String>>> number2Names = new HashMap<>(32);

    /**
     * Any exception from the steps below is caught and turned into a fail result instead of
     * propagating.
     */
    @Override
    public Map<String, Object> upgrade() {
        try {
            // Must run before the steps below, which read the change types this call leaves in
            // place.
            new InvChangeTypeShareUpgradeService().upgrade();
            // Model ids in query order; model 0 is left out because it holds the shared default
            // change types.
            Set<Long> allModel = getAllModel();
            // 1.构建新增变动类型
            upgradeChangeTypeByModel(allModel);
            return success();
        } catch (Exception e) {
            return fail(e);
        }
    }

    // 升级步骤 1.构建新增变动类型
    public void upgradeChangeTypeByModel(Set<Long> allModel){
        // Renumbering and default seeding come first because doInit reads the model-0 change types
        // as the common set and excludes their numbers per model.
        addNewChangeType(allModel);
        // doInit removes already-upgraded models from the same set object, so allModel is smaller
        // after this call.
        doInit(allModel);
    }

    /**
     * 增加默认变动类型：同控处置中的共同父级和同控新增的共同父级
     * @param allModel 要增加的模型
     */
    private void addNewChangeType(Set<Long> allModel) {
        // Runs before the existence check so clashing model numbers are moved even when the
        // model-0 defaults already exist.
        changeNumberIfAreadyUsed(allModel);

        String sql2DefaultData = "select fid from t_bcm_invchangetype where fnumber in ('BD998','BD999') and fmodelid = 0";
        DataSet changeTypeSet = DB.queryDataSet("select_getDefaultData_000",DBRoute.of("bcm"),sql2DefaultData);
        // One existing row is enough to skip seeding, so a rerun does not insert duplicate
        // defaults.
        if (changeTypeSet.hasNext()) {
            // 新增类型已存在直接退出
            return;
        }
        // Each tuple holds a number, its translatable name and the flag "0", and all of them are
        // written for model 0 only.
        List<Tuple<String, MultiLangEnumBridge, String>> resMap = new ArrayList<>(2);
        resMap.add(Tuple.create("BD998", new MultiLangEnumBridge("同控处置的共同父级","InvChangeTypeUpgradeService_14", "fi-bcm-business"), "0"));
        resMap.add(Tuple.create("BD999", new MultiLangEnumBridge("同控新增的共同父级","InvChangeTypeUpgradeService_15", "fi-bcm-business"), "0"));
        InvChangeTypeServiceHelper.setDefaultChangeType(Lists.newArrayList(0L), resMap);
    }

    /**
     * Gives BD998/BD999 rows that belong to a model in allModel, and business records that point
     * to them, a free number per model, so the model-0 defaults with those numbers can take over.
     */
    private void changeNumberIfAreadyUsed(Set<Long> allModel) {
        // With no models to upgrade, nothing is renumbered.
        if (CollectionUtils.isEmpty(allModel)){
            // 不升级，无需修改默认变动类型中的编码
            return;
        }
        // Only non-default rows are matched; the model-0 defaults are not touched by this query.
        String sql = "select fid,fmodelid,fnumber from t_bcm_invchangetype where fnumber in ('BD998','BD999') and fisdefault = '0' ";
        String updateSql = "UPDATE t_bcm_invchangetype SET fnumber=? WHERE fid=?";
        List<Object[]> items = new ArrayList<>(16);

        List<Object[]> structItems = new ArrayList<>(16);

        DataSet rs = DB.queryDataSet("select_getDefaultData_000", DBRoute.of("bcm"), sql);
        Map<String, String> old2New = new HashMap<>(16);
        while (rs.hasNext()) {
            Row next = rs.next();

            Long id = next.getLong("fid");
            String number = next.getString("fnumber");
            String modelId = next.getString("fmodelid");
            // Models absent from allModel are skipped, so their rows keep their numbers.
            if (!allModel.contains(LongUtil.toLong(modelId))){
                // 只处理新模型，重复升级的老模型时跳过
                continue;
            }
            // Cached per model, so every row of one model, and the business records below, get the
            // same mapping.
            old2New = getOld2NewMap(modelId);
            Object[] objects = new Object[2];
            objects[0] = old2New.get(number);
            objects[1] = id;
            items.add(objects);
        }
        // When no change type needs renumbering, the business records are left as they are.
        if (CollectionUtils.isEmpty(items)){
            return;
        }
        // Matches business records to change types by number within the same model; it must run
        // before the update batches, because it looks for the old BD998/BD999 numbers.
        String structSql = "select biz.fchangetype,biz.fentityid,changetype.fid,changetype.fmodelid from t_bcm_entitybizrecord  biz join  t_bcm_structofent ent  on biz.fid=ent.fid\n" +
                "    join t_bcm_invchangetype changetype on biz.fchangetype = changetype.fnumber and  changetype.fmodelid = ent.fmodelid\n" +
                "    where   changetype.fnumber in ('BD998','BD999') and changetype.fisdefault = '0'";

        // Rows are updated by entity id, with the new number chosen from the record's current
        // change type.
        String updateStructSql = "UPDATE t_bcm_entitybizrecord SET fchangetype=? WHERE fentityid=?";
        DataSet structRs = DB.queryDataSet("select_getDefaultData_000", DBRoute.of("bcm"), structSql);
        while (structRs.hasNext()) {
            Row row = structRs.next();
            String changeType = row.getString("fchangetype");
            Long entityId = row.getLong("fentityid");
            Long modelId = row.getLong("fmodelid");
            if (! allModel.contains(modelId)) {
                continue;
            }
            Object[] structObjects = new Object[2];
            old2New = getOld2NewMap(String.valueOf(modelId));
            // Example: a record of model 7 pointing at BD998 gets the number that
            // getOld2NewMap("7") assigned to BD998.
            structObjects[0] = old2New.get(changeType);
            structObjects[1] = entityId;
            structItems.add(structObjects);
        }
        // Both lists are built before either batch runs, so the join above still sees the old
        // numbers.
        if (!items.isEmpty()) {
            DB.executeBatch(DBRoute.of("bcm"), updateSql, items);
        }
        if (!structItems.isEmpty()) {
            DB.executeBatch(DBRoute.of("bcm"), updateStructSql, structItems);
        }
    }

    // 获取不冲突的默认类型
    private Map<String, String> getOld2NewMap(String modelId) {
        // ThreadCache keeps the result per thread and model, so repeated calls within one thread
        // do not query again and return the same numbers.
        return ThreadCache.get("getOld2NewMap"+modelId, () -> {
            String sql = "select fnumber from t_bcm_invchangetype where fnumber like 'BD%' and fmodelid = " + modelId;
            DataSet rs = DB.queryDataSet("select_getDefaultData_000", DBRoute.of("bcm"), sql);
            // Starts at 15, so new numbers are never below BD016 even if the model has only small
            // BD codes.
            long maxNumber = 15L;
            while (rs.hasNext()) {
                Row next = rs.next();
                String number = next.getString("fnumber");
                // Drops the "BD" prefix and parses the rest as a number.
                String num = number.substring(2);
                Long aLong = LongUtil.toLong(num);
                maxNumber = Math.max(maxNumber, aLong);
            }
            if (maxNumber == 997L | maxNumber == 998L) {
                // 默认类型为997，998 等默认值，后面需要被占用，所以用最大值填充,但是内部修改过也不会报错
                maxNumber = 1000L;
            }
            // A two-digit maximum gets a zero-padded prefix: a maximum of 15 gives BD016 and
            // BD017.
            String pre = String.valueOf(maxNumber).length() == 2 ? "BD0" : "BD";
            Map<String, String> old2New = new HashMap<>(16);
            // Because the model still holds the old BD999 when queried, its maximum is at least
            // 999, which gives BD1000 and BD1001; a maximum of 998 is raised to 1000 and gives
            // BD1001 and BD1002.
            old2New.put("BD998", pre + (maxNumber + 1L));
            old2New.put("BD999", pre + (maxNumber + 2L));
            return old2New;
        });
    }

    /**
     * 升级流程
     */
    public void doInit(Set<Long> allModel) {
        // 过滤已经升级过的模型
        Set<Long> updateModelIds = getUpdateModel(allModel);
        // 通控和新增的通控已经在之前生成，更新时直接使用
        Map<String, Map<String, String>> commonChangeTypeDesc = changeTypeDesc(Lists.newArrayList("0"),
                Collections.emptySet()).column("0");
        // All batches share one transaction, so a failure rolls back every model's inserts,
        // deletes and updates together.
        PlatUtil.executeWithTX(tx-> {
            // 超过100个模型时作为一批进行批量处理
            List<String> batchIds = new ArrayList<>(128);
            // A flush fires when the list reaches 101 ids; the flush clears the list, so the next
            // batch starts empty.
            for (Long modelId: updateModelIds){
                batchIds.add(String.valueOf(modelId));
                updateThenClearIfTrue(commonChangeTypeDesc, batchIds, batchIds.size() > 100);
            }
            // Flushes the last partial batch; with no models left to upgrade nothing runs.
            updateThenClearIfTrue(commonChangeTypeDesc, batchIds, !batchIds.isEmpty());
        });
    }

    // 升级步骤 2.其他代码集合数据
    private void updateThenClearIfTrue(Map<String, Map<String, String>> commonChangeTypeDesc,
                                       List<String> batchIds, boolean isUpdate) {
        // Builds every row for the batch in memory first, then deletes and writes in a fixed
        // order: template links are deleted, then main rows, language rows and new links are
        // inserted, then sheet entries are updated.
        if (isUpdate){
            //1.获取现有变动类型
            Set<String> commonNumbers = commonChangeTypeDesc.keySet();
            // Numbers that exist in model 0 are excluded here because they are added once per
            // model from commonChangeTypeDesc below.
            Table<String, String, Map<String, String>> changeTypeDesc = changeTypeDesc(batchIds, commonNumbers);
            //2.获取设置里和扩展区的股权关系
            Table<String, String, Pair<Boolean, Map<String, String>>> relationDesc = staticRelationDesc(batchIds);
            // items feeds t_bcm_invrelatype, itemsL its language table, itemsRlt the template
            // links and itemsEntry the sheet-entry updates.
            List<Object[]> items = new ArrayList<>(16);
            List<Object[]> itemsL = new ArrayList<>(16);
            List<Object[]> itemsRlt = new ArrayList<>(16);
            List<Object[]> itemsEntry = new ArrayList<>(16);
            StringJoiner paperTempIds = new StringJoiner(",");
            // Row key is the relation-type number, column key the model id, value the first
            // relation-type row id made for that pair.
            Table<String,String ,Long> number2Id = HashBasedTable.create();
            for (String modelId : batchIds) {
                // Models with no change types of their own give an empty column here, so only the
                // common types are added for them.
                Map<String, Map<String, String>> changeType2Rlt = changeTypeDesc.column(modelId);
                // 设置区的变动类型
                changeType2Rlt2(items, itemsL, modelId, changeType2Rlt);
                // 将默认变动类型也添加
                changeType2Rlt2(items, itemsL, modelId, commonChangeTypeDesc);

                // Each model in the batch has an entry for every InvRelaTypeEnum type here,
                // because staticRelationDesc fills in any gaps.
                Map<String, Pair<Boolean, Map<String, String>>> staticRlt = relationDesc.row(modelId);
                // A column view of number2Id; staticRlt2 writes through it, which puts the entries
                // into number2Id.
                Map<String, Long> row = number2Id.column(modelId);
                staticRlt2(items, itemsL, modelId, staticRlt,row);
            }

            // 4.根据原来/预置名称+模型+股权关系获取基础资料ID
            buildItems(number2Id, (paramsRlt,paramsEntry)-> {
                // Each template that matched a relation type gives one link row, one entry update
                // and its id for the delete below.
                itemsRlt.add(paramsRlt);
                itemsEntry.add(paramsEntry);
                paperTempIds.add(String.valueOf(paramsRlt[1]));
            });

            // 5.插入总表，插入多语言表，入库模板关联股权关系-t_bcm_papertemplate_rlt, 修改股权编辑区关联关系
            final String invRLTInsert = "INSERT INTO t_bcm_invrelatype (fid, fnumber, fname, fstatus, fmodelid, fcategorized, fcreaterid, fmodifierid, fcreatetime, fmodifytime, fseq) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            final String invRLTInsertL = "INSERT INTO t_bcm_invrelatype_l (fpkid, fid, flocaleid, fname) VALUES(?, ?, ?, ?) ";
            final String relationInsert = "INSERT INTO t_bcm_papertemplate_rlt (fpkid, fid, fbasedataid) VALUES(?, ?, ?)";
            final String entryUpdate = "UPDATE t_bcm_invsheetentry SET frelationtypeid=?  WHERE ftemplateid=? ";

            // Existing links of every relinked template are deleted first, so the inserts below do
            // not add to old links.
            if (paperTempIds.length() > 0) {
                String relationClean = "DELETE FROM t_bcm_papertemplate_rlt WHERE fid in (" + paperTempIds + ")";
                DB.execute(DBRoute.of("bcm"), relationClean);
            }

            // Each batch runs only when it has rows, so no empty batch is sent to the database.
            doSaveIfNotEmpty(items, ()-> DB.executeBatch(DBRoute.of("bcm"), invRLTInsert, items));
            doSaveIfNotEmpty(itemsL, ()-> DB.executeBatch(DBRoute.of("bcm"), invRLTInsertL, itemsL));
            doSaveIfNotEmpty(itemsRlt, ()-> DB.executeBatch(DBRoute.of("bcm"), relationInsert, itemsRlt));
            doSaveIfNotEmpty(itemsEntry, ()-> DB.executeBatch(DBRoute.of("bcm"), entryUpdate, itemsEntry));
            // Clears the caller's list in place; doInit depends on this to start the next batch.
            batchIds.clear();
        }
    }

    private void doSaveIfNotEmpty(List<Object[]> item, Runnable runner) {
        if (!item.isEmpty()){
            runner.run();
        }
    }

    /**
     * Change types become relation-type rows with the change-type catalog code, enabled status and
     * sequence 0; the same number can appear for several models, each row with its own new id.
     */
    private void changeType2Rlt2(List<Object[]> items, List<Object[]> itemsL, String modelId, Map<String, Map<String, String>> changeType2Rlt) {
        changeType2Rlt.forEach((number, names) -> {
            Object[] params = getParams(modelId, number);
            params[5] = InvRelationTypeConstant.CatalogEnum.change_type.getCode();
            params[3] = InvRelationTypeConstant.StatusEnum.ENABLE.getCode();
            params[10] = 0;
            multiLanguages(itemsL, names, params);
            items.add(params);
        });
    }

    /**
     * Built-in and custom relation types become rows with the relation catalog code, with status 1
     * when the setting flag is true and 0 otherwise.
     */
    private void staticRlt2(List<Object[]> items, List<Object[]> itemsL, String modelId, Map<String, Pair<Boolean, Map<String, String>>> staticRlt, Map<String, Long> row) {
        staticRlt.forEach((number, pair)-> {
            Boolean status = pair.p1;
            Map<String, String> names = pair.p2;
            Object[] params = getParams(modelId, number);
            params[5] = InvRelationTypeConstant.CatalogEnum.relation.getCode();
            // Unboxes the flag, so a null value from the settings or custom-definition row would
            // throw here.
            params[3] = status ? 1 : 0;
            // The sequence is derived from the number through getSeq.
            params[10] = getSeq(params[1]);

            multiLanguages(itemsL, names, params);
            items.add(params);
            // 只记录第一个
            row.computeIfAbsent((String)params[1], key-> (Long)params[0]);
        });
    }

    /**
     * Parses the number and swaps 1 with 2 and 4 with 5; any other value is used as it is, so "3"
     * gives 3 and "1" gives 2.
     */
    private int getSeq(Object param) {
        int i = LongUtil.toLong(param).intValue();
        switch (i) {
            case 1:
                return 2;
            case 2:
                return 1;
            case 4:
                return 5;
            case 5:
                return 4;
            default:
                return i;
        }
    }

    /**
     * Fills the fixed slots in the order of the t_bcm_invrelatype insert columns; slots 2 (name),
     * 3 (status), 5 (catalog) and 10 (sequence) are left for the caller.
     */
    private Object[] getParams(String modelId, String number) {
        Object[] params = new Object[11];
        // ID
        params[0] = idDistributor.getLongId();
        // NUMBER
        params[1] = number;
        // 模型
        params[4] = LongUtil.toLong(modelId);
        // 创建者
        params[6] = user;
        // 修改者
        params[7] = user;
        // 创建时间
        params[8] = now;
        // 修改时间
        params[9] = now;
        return params;
    }

    /**
     * Adds one language row per locale, each linked to the main row's id in params[0].
     */
    private void multiLanguages(List<Object[]> itemsL, Map<String, String> names, Object[] params) {
        // 多语言
        names.forEach((localeId, des) -> {
            // Only the current-language name goes into the main row; if the map has no such key,
            // fname stays null.
            if (lang.equals(localeId)) {
                params[2] = des;
            }
            Object[] paramsL = new Object[4];
            // Each language row gets a fresh string pkid; the main row's id becomes its foreign
            // key.
            paramsL[0] = idDistributor.getStringId();
            paramsL[1] = params[0];
            paramsL[2] = localeId;
            paramsL[3] = des;
            itemsL.add(paramsL);
        });
    }

    /**
     * Reads paper templates of the batch models and matches each one's finvrelationtype number
     * with its model id against number2Id.
     */
    private void buildItems(Table<String, String, Long> number2Id, BiConsumer<Object[], Object[]> consumer) {
        // 先查询入库模板表，然后比较，最终插入
        Set<String> modelIds = number2Id.columnKeySet();
        if (modelIds.isEmpty()) {
            return;
        }
        // Model ids go straight into the IN list; the empty check above prevents an empty list.
        String paperSql = "select finvrelationtype,fmodelid,fid from t_bcm_papertemplate where fmodelid in (" + String.join(",", modelIds) + ")";
        DataSet changeTypeRs = DB.queryDataSet("select_papertemplate_000", DBRoute.of("bcm"), paperSql);
        while (changeTypeRs.hasNext()) {
            Row next = changeTypeRs.next();
            String modelId = next.getString("fmodelid");
            String invRelationType = next.getString("finvrelationtype");
            Long id = next.getLong("fid");
            // Templates whose relation-type number has no row in this batch are skipped and keep
            // their current links and entries.
            Long typeId = number2Id.get(invRelationType, modelId);
            if (typeId == null) {
                continue;
            }
            // Link row: new pkid, template id, relation-type id, in the column order of the
            // relationInsert statement.
            Object[] paramsRlt = new Object[3];
            paramsRlt[0] = idDistributor.getLongId();
            paramsRlt[1] = id;
            paramsRlt[2] = typeId;
            // Entry update parameters: new relation-type id, then the template id used in the
            // WHERE clause.
            Object[] paramsEntry = new Object[2];
            paramsEntry[0] = typeId;
            paramsEntry[1] = id;
            consumer.accept(paramsRlt, paramsEntry);
        }
    }

    /**
     * Gives one entry for each (model, relation type): the five built-in flags from
     * t_bcm_invrelationset, custom definitions from t_bcm_invrelationdefine, and built-in defaults
     * for anything still missing.
     */
    private Table<String, String, Pair<Boolean, Map<String, String>>> staticRelationDesc(List<String> modelIds) {
        // This local refers to the same map as the field, so it is filled once and reused by every
        // batch.
        Map<String, Pair<Boolean, Map<String, String>>> number2Names = initDefaultStaticRelation();
        Table<String, String, Pair<Boolean, Map<String, String>>> collector = HashBasedTable.create();
        Map<String, String> id2Model = new HashMap<>(16);
        // 查询所有的设置区
        String staticRelationTypeSql = "select fdirecteown,findireownsum,findireownmul,finshareeown,fintrashareeown,fmodelid,fid " +
                "FROM t_bcm_invrelationset A where fmodelid in (" + String.join(",", modelIds) + ")";

        // One settings row per model is expected; a later row for the same model would overwrite
        // the earlier one's entries.
        DataSet settingRs = DB.queryDataSet("select_invrelationset_000", DBRoute.of("bcm"), staticRelationTypeSql);

        while (settingRs.hasNext()) {
            Row next = settingRs.next();
            String modelId = next.getString("fmodelid");
            Boolean directEOwn = next.getBoolean("fdirecteown");
            // 直接股权
            collect(number2Names, collector, modelId, directEOwn, InvRelaTypeEnum.DirectRelaType.getType());
            // 非直接股权拆分
            Boolean inDirEOwnSum = next.getBoolean("findireownsum");
            collect(number2Names, collector, modelId, inDirEOwnSum, InvRelaTypeEnum.INDirectRelaType.getType());
            // 非直接股权算法：连乘求积
            Boolean finDirEOwnMul = next.getBoolean("findireownmul");
            collect(number2Names, collector, modelId, finDirEOwnMul, InvRelaTypeEnum.MultiRelaType.getType());
            // 同级连乘
            Boolean finShareEOwn = next.getBoolean("finshareeown");
            collect(number2Names, collector, modelId, finShareEOwn, InvRelaTypeEnum.SameLevelRelaType.getType());
            // 最小股权
            Boolean finTraShareEOwn = next.getBoolean("fintrashareeown");
            collect(number2Names, collector, modelId, finTraShareEOwn, InvRelaTypeEnum.MinRelaType.getType());
            // Maps the settings row id to its model so the custom definitions, which are keyed by
            // that id, can be placed under the right model.
            String id = next.getString("fid");
            id2Model.put(id, modelId);
        }
        // Custom definitions run after the built-in flags and replace any entry for the same model
        // and custom type.
        userDefineReplace(number2Names, collector, id2Model);
        // Models with no settings row, and types not set by one, fall back to the default flag and
        // a copy of the default names.
        for (String modelId : modelIds) {
            number2Names.forEach((k, v) -> {
                if (collector.get(modelId, k) == null) {
                    collector.put(modelId, k, Pair.onePair(v.p1, Maps.newHashMap(v.p2)));
                }
            });
        }
        return collector;
    }

    /**
     * Turns the selected state and names of up to three custom relation kinds into collector
     * entries, then adds names from the language table.
     */
    private void userDefineReplace(Map<String, Pair<Boolean, Map<String, String>>> number2Names, Table<String, String, Pair<Boolean, Map<String, String>>> collector, Map<String, String> id2Model) {
        if (id2Model.isEmpty()) {
            return;
        }
        // Maps the three fdefineeown values to their custom relation type codes.
        Map<String, String> defineOwnTypeMap = new HashMap<>(3);
        defineOwnTypeMap.put("defineeown1", InvRelaTypeEnum.CustomRelaType1.getType());
        defineOwnTypeMap.put("defineeown2", InvRelaTypeEnum.CustomRelaType2.getType());
        defineOwnTypeMap.put("defineeown3", InvRelaTypeEnum.CustomRelaType3.getType());
        Map<String, Pair<String, String>> entryId2key = new HashMap<>(16);
        // Custom rows are fetched by settings id, which links each one to its model through
        // id2Model.
        String defineSql = "select fdefineeown,fname,fisselected,fid,fentryid from t_bcm_invrelationdefine where fid in (" + String.join(",", id2Model.keySet()) + ")";
        DataSet defineRs = DB.queryDataSet("select_invrelationdefine_000", DBRoute.of("bcm"), defineSql);
        while (defineRs.hasNext()) {
            Row next = defineRs.next();
            String id = next.getString("fid");
            String entryId = next.getString("fentryid");
            String name = next.getString("fname");
            String defineEOwn = next.getString("fdefineeown");
            // The stored define key picks the custom type code from the map above.
            String type = defineOwnTypeMap.get(defineEOwn);
            Boolean isSelected = next.getBoolean("fisselected");
            String modelId = id2Model.get(id);
            // collect starts the entry from the default names for that type, and the loaded custom
            // name then overrides the current-language name.
            Map<String, String> multiLanguageMap = collect(number2Names, collector, modelId, isSelected, type);
            // Sets the current-language name from the main row's fname before the language rows
            // below are added.
            multiLanguageMap.put(lang, name);
            entryId2key.put(entryId, Pair.onePair(modelId, type));
        }
        // When no custom rows were found, the language query is skipped, so its IN list is never
        // empty.
        if (entryId2key.isEmpty()) {
            return;
        }
        // Language rows are matched by entry id, which leads back to the (model, type) entry built
        // above.
        String defineSqlL = "SELECT fpkid, flocaleid, fname, fentryid FROM t_bcm_invrelationdefine_l WHERE fentryid IN (" + String.join(",", entryId2key.keySet()) + ")";
        DataSet defineLRs = DB.queryDataSet("select_invrelationdefine_l_000", DBRoute.of("bcm"), defineSqlL);
        while (defineLRs.hasNext()) {
            Row next = defineLRs.next();
            String localeId = next.getString("flocaleid");
            String name = next.getString("fname");
            String entryId = next.getString("fentryid");
            Pair<String, String> pair = entryId2key.get(entryId);
            // Adds each locale name to the same map the collector entry holds, so it ends up in
            // the language rows written later.
            Pair<Boolean, Map<String, String>> config = collector.get(pair.p1, pair.p2);
            Map<String, String> multiLanguageMap = config.p2;
            multiLanguageMap.put(localeId, name);
        }
    }

    /**
     * Fills the cache from every InvRelaTypeEnum value: the type code maps to its translations
     * keyed by the locale string.
     */
    private Map<String, Pair<Boolean, Map<String, String>>> initDefaultStaticRelation() {
        // A filled cache is returned as it is.
        if (!number2Names.isEmpty()) {
            return number2Names;
        }
        // Only these five types are enabled by default; the rest, such as the custom types,
        // default to false.
        List<InvRelaTypeEnum> defaultRelaTypeEnums = Lists.newArrayList(InvRelaTypeEnum.DirectRelaType, InvRelaTypeEnum.MinRelaType, InvRelaTypeEnum.INDirectRelaType,
                InvRelaTypeEnum.MultiRelaType, InvRelaTypeEnum.SameLevelRelaType);
        for (InvRelaTypeEnum typeEnum : InvRelaTypeEnum.values()) {
            Map<Lang, String> translate = typeEnum.getTranslate();
            Map<String, String> names = new HashMap<>(4);
            translate.forEach((k, v) -> {
                String s = names.put(k.toString(), v);
            });
            // Example: DirectRelaType is in the list above, so its entry is (true, its
            // translations).
            number2Names.put(typeEnum.getType(), Pair.onePair(defaultRelaTypeEnums.contains(typeEnum), names));
        }
        return number2Names;
    }

    /**
     * Copies the default names for the type, so changes for one model do not reach the shared
     * cache or other models.
     */
    private Map<String, String> collect(Map<String, Pair<Boolean, Map<String, String>>> number2Names, Table<String, String, Pair<Boolean, Map<String, String>>> collector, String modelId, Boolean status, String type) {
        Pair<Boolean, Map<String, String>> booleanMapPair = number2Names.get(type);
        // A type code missing from number2Names would make booleanMapPair null and throw here.
        Map<String, String> multiLanguages = Maps.newHashMap(booleanMapPair.p2);
        collector.put(modelId, type, Pair.onePair(status, multiLanguages));
        return multiLanguages;
    }

    /**
     * Gives model id to change-type number to locale name, skipping the given numbers;
     * current-language names come from the main table and other locales from the language table.
     */
    private Table<String, String, Map<String, String>> changeTypeDesc(List<String> modelIds, Set<String> commonNumbers) {
        Table<String, String, Map<String, String>> collector = HashBasedTable.create();

        // Model ids go straight into the IN list, and every caller passes at least one id.
        String changeTypeDefault = "select fnumber,fid,fname,fmodelid from t_bcm_invchangetype where fmodelid in (" + String.join(",", modelIds) + ") ";
        DataSet changeTypeRs = DB.queryDataSet("select_invchangetype_000", DBRoute.of("bcm"), changeTypeDefault);
        Map<String, Pair<String, String>> id2Number = new HashMap<>(16);
        while (changeTypeRs.hasNext()) {
            Row next = changeTypeRs.next();
            String defName = next.getString("fname");
            String number = next.getString("fnumber");
            // Skipping common numbers keeps each model from gaining a second row for a number that
            // is already added from model 0.
            if (commonNumbers.contains(number)) {
                continue;
            }
            String id = next.getString("fid");
            String modelId = next.getString("fmodelid");
            // Remembers model and number per change-type id so the language rows can be placed in
            // the same map.
            id2Number.put(id, Pair.onePair(modelId, number));
            Map<String, Map<String, String>> number2names = collector.column(modelId);
            // computeIfAbsent on the column view writes the new map into the table.
            Map<String, String> localeName = number2names.computeIfAbsent(number, key -> new HashMap<>());
            localeName.put(lang, defName);
        }
        Set<String> ids = id2Number.keySet();
        // Language rows may overwrite the current-language name taken from the main table.
        collectLocaleNameByIds(ids, (id, localeIdNamePair)-> {
            Pair<String, String> pair = id2Number.get(id);
            String modelId = pair.p1;
            String number = pair.p2;
            Map<String, String> localeName = collector.column(modelId)
                    .computeIfAbsent(number, key -> new HashMap<>(16));
            localeName.put(localeIdNamePair.p1, localeIdNamePair.p2);
        });
        return collector;
    }

    /**
     * Passes each language row of the given change-type ids to the callback as (id, (locale,
     * name)).
     */
    private void collectLocaleNameByIds(Set<String> ids, BiConsumer<String, Pair<String ,String>> collectNameFunc) {
        // With no ids there is nothing to look up, and the IN list would be empty.
        if (ids.isEmpty()) {
            return;
        }
        String changeTypeL = "select fid,fname,flocaleid from t_bcm_invchangetype_l where fid in (" + String.join(",", ids) + ")";
        DataSet changeTypeLRs = DB.queryDataSet("select_invchangetypeL_000", DBRoute.of("bcm"), changeTypeL);
        while (changeTypeLRs.hasNext()) {
            Row next = changeTypeLRs.next();
            String localeId = next.getString("flocaleid");
            String name = next.getString("fname");
            String id = next.getString("fid");
            collectNameFunc.accept(id, Pair.onePair(localeId, name));
        }
    }


    // 过滤已经升级过的模型
    private Set<Long> getUpdateModel(Set<Long> allModel) {
        // A model counts as upgraded once it has a DirectRelaType row, since every upgraded model
        // gets one from staticRelationDesc.
        String updatedSql = "select fmodelid from t_bcm_invrelatype where fnumber ='" + InvRelaTypeEnum.DirectRelaType.getType() + "' ";
        DataSet updatedRs = DB.queryDataSet("select_invrelatype_000", DBRoute.of("bcm"), updatedSql);
        while (updatedRs.hasNext()) {
            Row next = updatedRs.next();
            Long modelId = next.getLong("fmodelid");
            // Removes from the caller's set, so the returned set is the same object as allModel,
            // now without the upgraded models.
            allModel.remove(modelId);
        }
        return allModel;
    }

    /**
     * Gives the ids of every model except 0 in query order, as the starting set for all later
     * steps.
     */
    private Set<Long> getAllModel() {
        Set<Long> ids = new LinkedHashSet<>(16);
        String sql = "select fid from T_BCM_MODEL where fid != 0 ";
        DataSet rows = DB.queryDataSet("queryAllModelId", DBRoute.of("bcm"), sql);
        while (rows.hasNext()) {
            Row next = rows.next();
            Long id = next.getLong("fid");
            ids.add(id);
        }
        return ids;
    }
}
