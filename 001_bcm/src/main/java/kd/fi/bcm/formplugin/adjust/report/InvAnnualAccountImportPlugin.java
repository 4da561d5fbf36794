/*
 * Imports year-end carry-over account schemes (bcm_annualaccount records) from import rows and
 * rewrites the full set stored for one model. save resolves the model from the first row.
 * batchLoadDimensionMembers fetches every referenced member in a few queries. createLossSchemes
 * validates each row and builds a LossCarryScheme, and the dealOld/updateWith helpers merge these
 * with the model's stored schemes according to the import type. If two open schemes share
 * dimension scopes, nothing is written; otherwise all stored schemes are deleted and the merged
 * set is saved. Per-row outcomes live in saveResult, keyed by 1-based row position, which every
 * helper uses, and the model field must be set before any helper runs.
 */
package kd.fi.bcm.formplugin.adjust.report;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustEntryConfig;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.LossCarryScheme;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;

/**
* @Description 年结调整科目 导入
*/
public class InvAnnualAccountImportPlugin extends BatchImportPlugin {


    /**
     * Id of the model resolved in save, read by selectDimension and by every member and scheme
     * query below; it stays 0 until a model is found.
     */
    private long model = 0;
    // 判断是否成功保存
    boolean isSuccess = true;


    /**
     * 保存结果集
     */
    private Map<Integer, InvAnnualBillResult> saveResult;


    @Override
    protected int getBatchImportSize() {
        return 10000;
    }

    @Override
    protected boolean isForceBatch() {
        return true;
    }

    /**
     * Keeps the framework's default import type; dealOldLossCarrySchemes branches on the type
     * actually chosen in the context.
     */
    @Override
    public String getDefaultImportType() {
        return super.getDefaultImportType();
    }

    /**
     * Works through instance fields (model, isSuccess, saveResult), so the helpers called here
     * read the model resolved in this method and write into the same result map.
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        int index = 0;
        //结果处理
        saveResult = new HashMap<>(16);
        //行数据信息
        for(ImportBillData rowdata : rowdatas) {
            InvAnnualBillResult result = new InvAnnualBillResult();
            result.setSucess(true);
            result.setIndex(index++);
            result.setData(rowdata.getData());
            // The key is taken after the increment, so keys run 1..n while the stored index runs
            // 0..n-1; for example, the third row has key 3 and index 2. createLossSchemes and
            // batchLoadDimensionMembers count rows from 1 so that they hit these keys.
            saveResult.put(index, result);
        }
        //导入的表头信息，使用体系
        String shownumber = rowdatas.get(0).getData().getJSONObject("model").getString("shownumber");
        DynamicObject modelDy = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", shownumber).toArray());
        // Without a matching model no scheme is built or saved, and every row gets the same error
        // in the else branch.
        if(modelDy != null){
            model = modelDy.getLong("id");
            //结果集处理
            Map<Integer, LossCarryScheme> lossCarrySchemeMap = dealOldLossCarrySchemes(rowdatas);
            //判断是否有跟历史重复的数据
            boolean isRepeat = checkRepeatDimComb(lossCarrySchemeMap, logger);
            // On any repeated combination nothing is deleted or saved.
            if(isRepeat){
                lossCarrySchemeMap.values().stream().filter(e -> e.isRepeat() && e.getRowIndex() >= 0).forEach(e -> addErrorResult(e.getRowIndex(),ResManager.loadKDString("存在重复的维度组合，不能保存。","InvAnnualAccountImportPlugin_0",
                        "fi-bcm-formplugin", new Object[0])));
                // Rows still marked successful are not saved either: their count goes to
                // logger.setFailed and their entries are removed, so the result lists only rows
                // carrying an error.
                List<Integer> idx = new ArrayList<>(64);
                saveResult.forEach((k,v) -> {if(v.isSucess()){idx.add(k);}});
                logger.setFailed(idx.size());
                idx.stream().forEach(e ->saveResult.remove(e));
            }else if(!lossCarrySchemeMap.isEmpty()){
                //先删除配置，然后进行保存
                DeleteServiceHelper.delete("bcm_annualaccount", new QFilter("model", "=", model).toArray());
                List<DynamicObject> saveDatas = new ArrayList<>(10);
                AtomicInteger seq = new AtomicInteger();
                // Every scheme in the map, stored or imported, gets seq renumbered 1, 2, 3... in
                // the map's iteration order. Only schemes whose rowIndex is a key of saveResult
                // get a fresh success entry.
                lossCarrySchemeMap.forEach((index1, lossCarryScheme) -> {
                    if(saveResult.containsKey(lossCarryScheme.getRowIndex())){
                        addSuccessResult(lossCarryScheme.getRowIndex());
                    }
                    lossCarryScheme.setSeq(seq.incrementAndGet());
                    saveDatas.add(lossCarryScheme.toDy());
                });
                //保存
                SaveServiceHelper.save(saveDatas.toArray(new DynamicObject[0]));
                AdjustEntryConfig.get().clearLossCarrySchemeCache(model);
            }
        }else{
            // Keys start at 1 to match those filled in above.
            for (int i = 1; i <= rowdatas.size(); i++) {
                addErrorResult(i,ResManager.loadKDString("体系不能为空","InvAnnualAccountImportPlugin_1",
                        "fi-bcm-formplugin", new Object[0]));
            }
        }
        return convertApiResult();
    }


    /**
     * 获取旧的远以结科目配置数据 并进行新数据的处理
     * @param rowdatas
     * @return
     */
    private  Map<Integer, LossCarryScheme> dealOldLossCarrySchemes(List<ImportBillData> rowdatas) {
        // Any type other than these three gives an empty map, so save then neither deletes nor
        // writes, and the rows keep the success entries made at the start.
        switch(ImportHelper.getImportType(ctx)) {
            case NEW:
                return updateWithNewId(rowdatas);
            case OVERRIDE:
                return updateWithExistId(rowdatas, false);
            case OVERRIDENEW:
                return updateWithExistId(rowdatas, true);
            default:
                return new HashMap<>(16);
        }
    }

    /**
     * 以新增方式导入
     * @param rowdatas
     * @return
     */
    private Map<Integer, LossCarryScheme> updateWithNewId(List<ImportBillData> rowdatas) {
        Map<Integer, LossCarryScheme> lossCarrySchemeMap = createLossSchemes(rowdatas);
        // save deletes every scheme of the model before saving this map, so the stored schemes
        // (earlier batches too) are kept, and the imported ones follow them in dseq order.
        Map<Integer, LossCarryScheme> allLossCarrySchemes = new HashMap<>(16);
        List<LossCarryScheme> lossCarrySchemeList = AdjustmentServiceHelper.getOverYearCopyConfig(model);
        // A null list counts as no stored schemes.
        if (lossCarrySchemeList != null) {
            lossCarrySchemeList.forEach(loss -> allLossCarrySchemes.put(allLossCarrySchemes.size() + 1, loss));
        }
        // Example: two stored schemes take keys 1 and 2. Imported rows with dseq 5 and 3 then take
        // key 3 (dseq 3) and key 4 (dseq 5), because the TreeMap walks dseq in ascending order.
        new TreeMap<>(lossCarrySchemeMap).values().forEach(loss -> allLossCarrySchemes.put(allLossCarrySchemes.size() + 1, loss));
        return allLossCarrySchemes;
    }

    /**
     * 以覆盖方式导入
     * @param rowdatas
     * @return
     */
    private Map<Integer, LossCarryScheme> updateWithExistId(List<ImportBillData> rowdatas, boolean isAddNew) {
        // Stored schemes are keyed by their seq while that keeps keys rising; a seq not above the
        // running counter takes the next free number instead.
        Map<Integer, LossCarryScheme> lossCarrySchemes = createLossSchemes(rowdatas);
        Map<Integer,LossCarryScheme> oldLossCarrySchemes= new HashMap<>(16);
        List<LossCarryScheme> lossCarrySchemeList = AdjustmentServiceHelper.getOverYearCopyConfig(model);
        int seq = 1;
        if (lossCarrySchemeList != null && lossCarrySchemeList.size() > 0) {
            for (LossCarryScheme loss : lossCarrySchemeList) {
                // Example: stored seqs 1, 1, 4 give keys 1, 2, 4. The second 1 is not above the
                // counter 2, so it takes 2, and 4 moves the counter to 4.
                if (loss.getSeq() > seq)
                    seq = loss.getSeq();
                oldLossCarrySchemes.put(seq++, loss);
            }
        }

        // 按相同序号的方案进行更新
        lossCarrySchemes.forEach((dseq,loss) -> {
            // An imported row replaces the stored scheme under the same dseq key. With isAddNew
            // (OVERRIDENEW) a dseq with no stored match is added as well, while plain OVERRIDE
            // only replaces.
            if(oldLossCarrySchemes.containsKey(dseq) || isAddNew){
                oldLossCarrySchemes.put(dseq, loss);
            } else {
                // The row is not saved, so it is reported failed rather than keeping its success entry.
                addErrorResult(loss.getRowIndex(), String.format(ResManager.loadKDString("覆盖导入：序号为 %s 的方案不存在。","InvAnnualAccountImportPlugin_10",
                        "fi-bcm-formplugin", new Object[0]), dseq));
            }
        });
        // Stored schemes not touched by the import are returned too, so save writes them back
        // after its delete.
        return oldLossCarrySchemes;
    }

    /**
     * 返回统一结果转换
     * @return
     */
    protected ApiResult convertApiResult() {

        List<Map<String, Object>> billResults = new ArrayList<>(10);
        // Entries removed in save's repeat branch are absent from the returned data.
        for (InvAnnualBillResult billResult : saveResult.values()) {
            billResults.add(billResult.toMap());
        }
        ApiResult apiResult = new ApiResult();
        apiResult.setData(billResults);
        // Only addErrorResult changes isSuccess, setting it to false, so one failed row makes the
        // whole ApiResult unsuccessful.
        apiResult.setSuccess(this.isSuccess);
        return apiResult;
    }

    /**
     * 判断是否存在已有方案的相同维度组合
     *
     * @param lossCarrySchemes
     * @param logger
     * @return
     */
    protected boolean checkRepeatDimComb(Map<Integer, LossCarryScheme> lossCarrySchemes, ImportLogger logger) {
        //得到keyset
        Integer[] indexSet = lossCarrySchemes.keySet().toArray(new Integer[0]);
        // Compares every pair once, each key against the keys after it in the array. A pair counts
        // as repeated when checkRowDataEqual returns false, and both schemes are flagged.
        int totalSize = lossCarrySchemes.size();
        boolean isRepeat = false;
        for (int i = 0; i < totalSize; i++) {
            //来源
            int src = indexSet[i];
            LossCarryScheme rowData1 = lossCarrySchemes.get(src);
            //如果已重复，跳过不执行
            if (rowData1.isRepeat()) {
                continue;
            }
            for (int k = 0; k < totalSize - 1 - i; k++) {
                //目标循环
                int dsc = indexSet[i + 1 + k];
                LossCarryScheme rowData2 = lossCarrySchemes.get(dsc);
                // checkRowDataEqual returns true when the schemes differ, so the negation marks a
                // match.
                if (!checkRowDataEqual(rowData1, rowData2)) {
                    rowData1.setRepeat(true);
                    rowData2.setRepeat(true);
                    isRepeat = true;
                }
            }
        }
        return isRepeat;
    }

    /**
     * Returns true (no repeat) when either scheme is not open, or when some dimension set in both
     * has different scopes; dimensions set on only one side are ignored. Example: open A {Account
     * X, Entity E1} and open B {Account X} share only Account, whose scopes are equal, so it
     * returns false and the pair is a repeat. Two open schemes with no shared dimension also
     * return false.
     */
    private boolean checkRowDataEqual(LossCarryScheme rowData1, LossCarryScheme rowData2) {

        if (!(rowData1.isOpen() && rowData2.isOpen())) {
            return true;
        }
        Set<Dimension> dims = new HashSet<>(16);
        dims.addAll(rowData1.getSchemeDetails().keySet());
        dims.addAll(rowData2.getSchemeDetails().keySet());
        for (Dimension dimension : dims) {
            // Scheme-detail values are cast to DimensionScope, and the comparison relies on its
            // equals.
            DimensionScope r1Ds = (DimensionScope) rowData1.getSchemeDetails().get(dimension);
            DimensionScope r2Ds = (DimensionScope) rowData2.getSchemeDetails().get(dimension);
            if (r1Ds == null || r2Ds == null) {
                continue;
            }
            //都有非空的维度成员
            if (!r1Ds.equals(r2Ds)) {
                return true;
            }
        }
        return false;
    }


    /**
     * 根据导入行数据构建方案
     *
     * @param rowdatas
     * @return
     */
    private Map<Integer, LossCarryScheme> createLossSchemes(List<ImportBillData> rowdatas) {
        Map<Integer, LossCarryScheme> lossCarrySchemeMap = new HashMap<>(16);
        // Every member referenced by any row is loaded up front, so the per-row loop below only
        // does table lookups.
        Table<Dimension, String, DynamicObject> dimMembersTable = batchLoadDimensionMembers(rowdatas);
        // seq is the 1-based row position matching saveResult keys; it advances before any check,
        // so skipped rows keep their number.
        int seq = 0;
        for (ImportBillData rowdata : rowdatas) {
            seq++;
            boolean isAdd = true;
            // When model is 0, every row gets this error and no scheme is built.
            if(model == 0){
                addErrorResult(seq,ResManager.loadKDString("体系不存在。","InvAnnualAccountImportPlugin_2",
                        "fi-bcm-formplugin", new Object[0]));
                continue;
            }
            //维度组合对象
            DynamicObject annaccount = BusinessDataServiceHelper.newDynamicObject("bcm_annualaccount");

            annaccount.set("model", model);
            annaccount.set("isopen", rowdata.getData().getBooleanValue("isopen"));

            JSONArray jsonArrayafter = rowdata.getData().getJSONArray("annualaccountafter");
            if(jsonArrayafter != null && !jsonArrayafter.isEmpty()){
                // Only the first object of annualaccountafter is read; each key names a dimension
                // by number or field, and keys that resolve to no dimension are skipped.
                for(Map.Entry<String, Object> row : jsonArrayafter.getJSONObject(0).entrySet()){
                    Dimension dimension = selectDimension(row.getKey());
                    if(dimension != null){
                        JSONObject dimJson = (JSONObject) row.getValue();
                        if(dimJson == null){
                            continue;
                        }
                        String memNum = dimJson.getString("number");
                        // An empty member number leaves the field unset rather than failing the
                        // row.
                        if(StringUtils.isNotEmpty(memNum)){
                            DynamicObject mem = dimMembersTable.get(dimension, memNum);
                            if (mem == null) {
                                isAdd = false;
                                addErrorResult(seq,String.format(ResManager.loadKDString("维度：%1$s 下编码为 %2$s 的成员不存在。","InvAnnualAccountImportPlugin_4",
                                        "fi-bcm-formplugin", new Object[0]), dimension.getName(), memNum));
                                // This break only leaves the loop over the after-dimensions. The
                                // before list is still checked, and a later error there replaces
                                // this message, because addErrorResult overwrites the row's entry.
                                break;
                            }
                            // Applies only to the Account dimension, and only when the loaded
                            // member has an islosscarry property, which batchLoadDimensionMembers
                            // selects for Account.
                            if(dimension.getNumber().equals("Account") && mem.getDynamicObjectType().getProperty("islosscarry") != null && !mem.getBoolean("islosscarry")){
                                isAdd = false;
                                addErrorResult(seq,ResManager.loadKDString("节转后科目必须是损益结转科目。","InvAnnualAccountImportPlugin_5",
                                        "fi-bcm-formplugin", new Object[0]));
                                break;
                            }
                            annaccount.set(dimension.getFieldmapped(), mem);
                        }
                    }
                }
            }
            DynamicObjectCollection annualaccount = annaccount.getDynamicObjectCollection("annualaccountbefore");
            JSONArray jsonArray = rowdata.getData().getJSONArray("annualaccountbefore");
            if(jsonArray != null && !jsonArray.isEmpty()){
                for(Object account : jsonArray){
                    JSONObject accJson = (JSONObject)account;
                    JSONObject dimenJson = accJson.getJSONObject("dimension");
                    // A missing dimension number and one that resolves to no dimension both fail
                    // the row with the same message.
                    if(dimenJson == null || !StringUtils.isNotEmpty(dimenJson.getString("number"))){
                        isAdd = false;
                        addErrorResult(seq,ResManager.loadKDString("节转前维度组合，维度信息不能为空。","InvAnnualAccountImportPlugin_6",
                                "fi-bcm-formplugin", new Object[0]));
                        break;
                    }
                    Dimension dimension = selectDimension(dimenJson.getString("number"));
                    if (dimension == null) {
                        addErrorResult(seq,ResManager.loadKDString("节转前维度组合，维度信息不能为空。","InvAnnualAccountImportPlugin_6",
                                "fi-bcm-formplugin", new Object[0]));
                        isAdd = false;
                        break;
                    }
                    // The key is dimmembernum as typed, so a defined property value matches only
                    // in the parent:number form built by batchLoadDimensionMembers.
                    DynamicObject member = dimMembersTable.get(dimension, accJson.getString("dimmembernum"));
                    if (member == null) {
                        addErrorResult(seq,ResManager.loadKDString("节转前维度成员不存在。","InvAnnualAccountImportPlugin_7", "fi-bcm-formplugin", new Object[0]));
                        isAdd = false;
                        break;
                    }
                    DynamicObject dy = annualaccount.addNew();
                    dy.set("dimension", dimension.getDynamicObject());
                    dy.set("dimmembernum", member.getString("number"));
                    dy.set("dimensionmember", member.getLong("id"));
                    dy.set("scope",accJson.get("scope") == null ? "10" : accJson.getString("scope"));
                }
            }
            // Rows that failed a check stay out of the map, so they are never saved and keep their
            // error entry.
            if(isAdd){
                LossCarryScheme loss = new LossCarryScheme(annaccount);
                loss.setModel(model);
                // getIntValue gives 0 when dseq is absent, so all rows without dseq share key 0
                // and only the last of them is kept.
                loss.setSeq(rowdata.getData().getIntValue("dseq"));
                loss.setRowIndex(seq);
                // The key is the imported dseq. If two rows share a dseq, the later one replaces
                // the earlier, which is not saved and so is reported failed.
                LossCarryScheme replaced = lossCarrySchemeMap.put(loss.getSeq(), loss);
                if (replaced != null) {
                    addErrorResult(replaced.getRowIndex(), String.format(ResManager.loadKDString("序号为 %s 的方案重复。","InvAnnualAccountImportPlugin_11",
                            "fi-bcm-formplugin", new Object[0]), loss.getSeq()));
                }
            }
        }
        return  lossCarrySchemeMap;
    }

    /**
     * index must be a 1-based key already in saveResult. The new entry keeps the row's 0-based
     * index and data, wraps msg in the localized failure text and replaces the old entry, so only
     * the last message for a row survives.
     */
    private void addErrorResult(int index, String msg){
        this.isSuccess = false;
        InvAnnualBillResult result = new InvAnnualBillResult();
        result.setSucess(false);
        result.setIndex(this.saveResult.get(index).getIndex());
        result.setData(this.saveResult.get(index).getData());
        result.setMessage(String.format(ResManager.loadKDString("导入失败，失败原因如下：%s","InvAnnualAccountImportPlugin_9", "fi-bcm-formplugin", new Object[0]), msg));
        this.saveResult.put(index, result);
    }

    /**
     * Replaces the entry with a success one that keeps index and data, which also drops any
     * earlier message; index must already be a key of saveResult.
     */
    private void addSuccessResult(int index){
        InvAnnualBillResult result = new InvAnnualBillResult();
        result.setSucess(true);
        result.setIndex(this.saveResult.get(index).getIndex());
        result.setData(this.saveResult.get(index).getData());
        this.saveResult.put(index, result);
    }


    /**
     * 设置分组数据
     *
     * @param dimnum
     * @param member
     */
    private void setGroupMap(String dimnum, String member, Map<Dimension, List<String>> dimMap) {
        // Members of an unresolved dimension are dropped here; repeated numbers stay in the list
        // and only repeat values in the in filter.
        Dimension dimension = selectDimension(dimnum);
        if (dimension != null) {
            dimMap.computeIfAbsent(dimension, k -> new ArrayList<String>(10)).add(member);
        }

    }

    private Dimension selectDimension(String dimnum){
        // Tries the dimension number first, then the mapped field name. Locale.ENGLISH makes the
        // lower-casing independent of the server locale, and the dimension context is fetched for
        // the current model, which must already be set.
        Dimension dim = LossCarryScheme.getLossCarryDimCtx(model).getDimensionByNumber(dimnum);
        if (dim == null) {
            dim = LossCarryScheme.getLossCarryDimCtx(model).getDimensionByField(dimnum.toLowerCase(Locale.ENGLISH));
        }
        return dim;
    }

    /**
     * 因为解析默认为 维度英文名 + 默写对应的数据值
     * 需要批量加载数据，放缓存供行数据使用
     * @param rowdatas
     * @return Table 行为维度 列为维度成员
     */
    private Table<Dimension,String, DynamicObject> batchLoadDimensionMembers(List<ImportBillData> rowdatas){
        //维度和成员表
        Map<Dimension, List<String>> dimMap= new HashMap<>(16);

        // 结果集的行号从1开始
        int seq = 1;
        // Row numbers here start at 1, matching saveResult keys.
        for(ImportBillData rowdata : rowdatas){
            try {
                JSONArray jsonArrayafter = rowdata.getData().getJSONArray("annualaccountafter");
                //加入的数据源维度信息，并进行分组
                if(jsonArrayafter != null && !jsonArrayafter.isEmpty()){
                    jsonArrayafter.getJSONObject(0).forEach((dimnum,dim) -> {
                        if(dim instanceof JSONObject){
                            JSONObject dimJson = (JSONObject) dim;
                            // The model key and entries with an empty number are not members and
                            // are skipped.
                            if("model".equalsIgnoreCase(dimnum) || !StringUtils.isNotEmpty(dimJson.getString("number"))){
                                return;
                            }
                            setGroupMap(dimnum,dimJson.getString("number"), dimMap);
                        }
                    });
                }

                JSONArray jsonArray = rowdata.getData().getJSONArray("annualaccountbefore");
                if(jsonArray != null && !jsonArray.isEmpty()){
                    jsonArray.forEach(dim -> {
                        if(dim instanceof JSONObject){
                            JSONObject dimJson = (JSONObject) dim;
                            // Only entries with both a dimension number and a dimmembernum are
                            // grouped; createLossSchemes reports the rest.
                            if(dimJson.getJSONObject("dimension") != null
                                    && StringUtils.isNotEmpty(dimJson.getJSONObject("dimension").getString("number"))
                                    && StringUtils.isNotEmpty(dimJson.getString("dimmembernum"))){
                                setGroupMap(dimJson.getJSONObject("dimension").getString("number"),dimJson.getString("dimmembernum"), dimMap);
                            }
                        }
                    });
                }
            }catch (Exception e){
                // A row whose JSON cannot be read gets an error here but is still processed by
                // createLossSchemes, whose own errors would replace this one.
                addErrorResult(seq,e.getMessage());
            }
            seq++;
        }

        final Table<Dimension,String, DynamicObject> dimMembersTable = HashBasedTable.create();
        dimMap.forEach((dimension,memers) -> {

            //加载该维度成员，放进二维table

            List<String> sysProperty = new ArrayList<>(10);

            memers.stream().forEach(memer -> {
                // A number with a colon refers to a defined property value, and the part after the
                // last colon is its own number; for example, Color:Red adds Red.
                if(memer.contains(":")){
                    sysProperty.add(memer.substring(memer.lastIndexOf(':')+1));
                }
            });

            //维度有成员，先加载成员
            QFilter[] filters = new QFilter[]{
                    new QFilter("model", "=", model),
                    new QFilter("number", "in", memers)};
            // One query per dimension; Account also selects islosscarry for the check in
            // createLossSchemes. Members are keyed by number, and a repeated number keeps the last
            // one loaded.
            DynamicObject[] memberDys = BusinessDataServiceHelper.load(dimension.getEntity(), "Account".equals(dimension.getNumber())? "id,islosscarry,number": "id,number", filters);
            if (memberDys.length > 0) {
                Arrays.stream(memberDys).forEach(memberDy ->{
                    DynamicObject object = dimMembersTable.put(dimension, memberDy.getString("number"),memberDy);

                });
            }

            //处理后置匹配方式的
            filters = new QFilter[]{
                    new QFilter("model", "=", model),
                    new QFilter("number", "in", sysProperty),
                    new QFilter("dimension.id", "=", dimension.getId())};
            // Defined property values are matched by their own number and limited to this
            // dimension's id.
            memberDys = BusinessDataServiceHelper.load("bcm_definedpropertyvalue", "id,number,parentid", filters);
            if (memberDys.length > 0) {
                Arrays.stream(memberDys).forEach(memberDy ->{
                    String number = memberDy.getString("number");
                    String parentnum = memberDy.getString("parentid.number");
                    // The key is the parent number, a colon and the own number, or the own number
                    // twice when there is no parent; Red under Color becomes Color:Red, the form
                    // createLossSchemes looks up.
                    dimMembersTable.put(dimension, (StringUtils.isEmpty(parentnum)? number : parentnum)  + ':' + number, memberDy);

                });

            }
        });
        // Rows are dimensions and columns are member numbers or composite keys; a missing cell
        // returns null, which createLossSchemes reports as a missing member.
        return dimMembersTable;
    }
}
