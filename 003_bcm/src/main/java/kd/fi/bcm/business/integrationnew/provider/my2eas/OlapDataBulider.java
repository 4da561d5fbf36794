/*
 * Builds and runs the source-side OLAP query for an integration run. checkCtx verifies that each
 * model dimension is covered by a source default, a multi-dimension relation or single-dimension
 * member mappings, and stores those mappings in srcMapTargMemb. getOlapSql then merges
 * per-dimension member filters from mapping rows, source defaults and those mappings, narrows
 * entity, year, period and currency to the context values, and selects all model dimensions.
 * transToBcmDataSet copies the result into BCMRows. Dimension lists are cached per instance and
 * resolved member sets per thread.
 */
package kd.fi.bcm.business.integrationnew.provider.my2eas;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.sql.MDColumn;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;
import kd.fi.bcm.common.util.QFBuilder;

public class OlapDataBulider {

    protected IIntegrateContext _ctx;
    /** 维度编码与主键映射 */
    private Map<String, Long> numberAndId;

    /**
     * 维度映射关系
     */
    private Table<String, String, Pair<Long, String>> srcMapTargMemb;

    /**
     * Rows are dimension numbers, columns source member numbers, values the target member id and
     * number; filled by checkCtx and fixSrcMapTargMemb.
     */
    public Table<String, String, Pair<Long, String>> getSrcMapTargMemb() {
        return srcMapTargMemb;
    }

    public OlapDataBulider(IIntegrateContext _ctx) {
        super();
        this._ctx = _ctx;
        this.srcMapTargMemb = HashBasedTable.create();
    }

    /**
     * Returns null when no mapping row matches isFloat or when a common dimension cannot contain
     * the context value; both providers treat null as no data.
     */
    public SQLBuilder getOlapSql(boolean isFloat){
        SQLBuilder sql = new SQLBuilder(_ctx.getModel().p2);
        sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        // Dimension number to member numbers; a HashMultimap drops a member added twice for the
        // same dimension.
        Multimap<String, String> map = HashMultimap.create();
        // Dimensions marked float dimension or float text in any float row; in float mode these
        // get no default-value filter.
        List<String> floatDim = new ArrayList<>();;
        if ( !getGroupFilter(isFloat, map, floatDim) ){
            return null;
        }

        // Defaults only fill dimensions the mapping rows left open: if rows filtered dimension A
        // but not B, B gets its default number, unless in float mode B is listed in floatDim.
        _ctx.getSourceDefaultValsMap().values().forEach(sd -> sd.getDefVals().forEach(sdv -> {
            if(!map.containsKey(sdv.getMappedDim().getNumber())) {
                if(!isFloat || !floatDim.contains(sdv.getMappedDim().getNumber())){
                    //尚未过滤的维度取源默认值
                    map.put(sdv.getMappedDim().getNumber(), sdv.getNumber());
                }
            }
        }));

        //仍未过滤的维度取单维映射中的源成员
        fixSrcMapTargMemb();
        // A dimension still open is filtered by all source member numbers of its single-dimension
        // mapping; a dimension with none of these sources gets no filter at all.
        this.getSrcMapTargMemb().rowKeySet().forEach(r ->{
            if(!map.containsKey(r)){
                map.putAll(r, this.getSrcMapTargMemb().row(r).keySet());
            }
        });

        // Runs last so the common dimensions are checked against the fully merged filter.
        if(checkCommFilter(map)) {
            return null;
        }

        for(String dimNum : map.keySet()){
            sql.addFilter(dimNum, map.get(dimNum).toArray(new String[0]));
        }

        // Every model dimension is selected, so each result row carries a column per dimension.
        sql.addSelectField(this.getDimensionNums(_ctx.getModel().p1));
        return sql;
    }

    //检查通用维度是否包含上下文的值，并只以该值过滤
    private boolean checkCommFilter(Multimap<String, String> map){
        // Returns true, which makes getOlapSql give up, when entity, year, period or currency has
        // no filter or a filter without the context number; otherwise that filter is replaced in
        // place by the context number alone. Example: Entity filtered by {E1, E2} with context org
        // E1 becomes {E1}; with context E3 the method returns true.
        Map<String, String> commmap = new HashMap<>();
        commmap.put(DimTypesEnum.ENTITY.getNumber(), _ctx.getOrg().p2);
        commmap.put(DimTypesEnum.YEAR.getNumber(), _ctx.getFy().p2);
        commmap.put(DimTypesEnum.PERIOD.getNumber(), _ctx.getPeriod().p2);
        commmap.put(DimTypesEnum.CURRENCY.getNumber(), _ctx.getCurrency().p2);
        for(Map.Entry<String, String> value : commmap.entrySet()){
            if(!map.containsKey(value.getKey()) || !map.get(value.getKey()).contains(value.getValue())){
                return true;
            }

            map.removeAll(value.getKey());
            map.put(value.getKey(), value.getValue());

        }

        return false;
    }

    //按映射行收集源维度过滤成员
    private boolean getGroupFilter(boolean isFloat, Multimap<String, String> map, List<String> floatDim){
        //有一行要查询，就整体查询
        int size = 0;
        // Rows matching isFloat add their filters and are counted in size; float rows add their
        // float dimensions to floatDim in either mode.
        for (MappedGroup group : this._ctx.getCombineMappedGroup()) {
            for (MappedRow row : group) {
                if(row.isFloat() == isFloat){
                    getNumbersFromMapRow(map, row);
                    size++;

                }
                if(row.isFloat()){
                    row.getSrcMapped().values().forEach(s -> {
                        if(s.isFloatDim() || s.isFloatTxt()){
                            floatDim.add(s.getMappedDim().getNumber());
                        }
                    });
                }
            }
        }

        if(size == 0){
            return false;
        }

        return true;
    }


    //获取源维度成员编码
    private void getNumbersFromMapRow(Multimap<String, String> map, MappedRow row) {
        // Float dimension and float text items add no filter; every other item adds its resolved
        // member numbers under the entry's key.
        Iterator<Map.Entry<String, MappedSourceItem>> iterator = row.srcMappediterator();
        while (iterator.hasNext()){
            Map.Entry<String, MappedSourceItem> next = iterator.next();

            if(next.getValue().isFloatTxt() || next.getValue().isFloatDim() ){
                continue;
            }

            Set<String> numbers = getNumbersByInnerInfo(next.getValue(), this._ctx.getModel().p1);
            map.putAll(next.getKey(), numbers);
        }

    }


    /**
     * Loads id and number of each bcm_dimension row of the model on the first call; later calls of
     * this method or getDimensionIds reuse numberAndId whatever modelId they pass.
     */
    public String[] getDimensionNums(long modelId){
        if(numberAndId == null){
            numberAndId = new HashMap<>();
            QFilter qf = new QFilter("model.id", "=", modelId);
            QFilter[] qfs = new QFilter[] {qf};
            DynamicObjectCollection dcs = QueryServiceHelper.query("", "bcm_dimension", "id,number", qfs, null);
            dcs.forEach(p -> numberAndId.put(p.getString("number"), p.getLong("id")));
        }

        return numberAndId.keySet().toArray(new String[0]);

    }

    /**
     * Shares the lazily loaded numberAndId with getDimensionNums, so ids and numbers come from the
     * same query.
     */
    public Long[] getDimensionIds(long modelId){
        if(numberAndId == null){
            numberAndId = new HashMap<>();
            QFilter qf = new QFilter("model.id", "=", modelId);
            QFilter[] qfs = new QFilter[] {qf};
            DynamicObjectCollection dcs = QueryServiceHelper.query("", "bcm_dimension", "id,number", qfs, null);
            dcs.forEach(p -> numberAndId.put(p.getString("number"), p.getLong("id")));
        }

        return numberAndId.values().toArray(new Long[0]);

    }

    /**
     * Resolves one source mapping item to the member numbers it covers, reusing a set already
     * stored in ThreadCache under the item's hash code.
     */
    private static Set<String> getNumbersByInnerInfo(MappedSourceItem scopeitem, long modelid) {


        if(ThreadCache.exists(scopeitem.hashCode())){
            return (Set<String>)ThreadCache.get(scopeitem.hashCode());
        }

        MapScopeEnum sc = MapScopeEnum.getEnumByindex(scopeitem.getScope());
        Set<String> numbers = new HashSet<>();
        // A scope that MapScopeEnum does not know is resolved through MembRangeItem, once per
        // child item or for the item itself when it has none; this path returns without storing
        // into ThreadCache.
        if(sc == null){

            //非单个对单个，包括多个对多个，单个对多个，多个对单个
            List<MappedSourceItem> scopes = new ArrayList<>();
            if(scopeitem.getScopeSourceItems() != null){
                scopes.addAll(scopeitem.getScopeSourceItems());
            } else {
                scopes.add(scopeitem);
            }

            for (MappedSourceItem scinfo : scopes) {
                new MembRangeItem(scinfo.getMappedDim().getEntityNumb(),
                        (Long)scinfo.getId(),
                        scinfo.getNumber(),
                        RangeEnum.getRangeByVal(scinfo.getScope()),
                        scinfo.isCustom(),
                        modelid
                ).matchItems(c -> numbers.add(c.number));
            }

            return numbers;

        }

        switch (sc) {
            case EQUALS:
                numbers.add(scopeitem.getNumber());
                break;
            // The item's number serves as the like pattern in a query on the dimension's entity
            // limited to the model.
            case LIKE:
                DynamicObjectCollection docs = QueryServiceHelper.query(scopeitem.getMappedDim().getEntityNumb(), "number", new QFilter[] {
                        new QFilter("model", "=", modelid),
                        new QFilter("number", "like", scopeitem.getNumber())
                });

                if(docs != null && docs.size() > 0 ) {
                    docs.forEach(d -> numbers.add(d.getString("number")));
                }

                break;
            case RANGE:

                // The first and last child items bound the range and are swapped when reversed by
                // string order, so first 6001 and last 1001 query 1001 through 6001.
                String startNum = scopeitem.getScopeSourceItems().first().getNumber();
                String endNum = scopeitem.getScopeSourceItems().last().getNumber();
                if(startNum.compareTo(endNum) > 0 ){
                    String tmp = endNum;
                    endNum = startNum;
                    startNum = tmp;
                }

                QFilter qf = new QFilter("number", ">=", startNum).and(
                        new QFilter("number", "<=", endNum)
                );


                docs = QueryServiceHelper.query(scopeitem.getMappedDim().getEntityNumb(), "number", new QFilter[] {
                        new QFilter("model", "=", modelid),
                        qf
                });

                if(docs != null && docs.size() > 0 ) {
                    docs.forEach(d -> numbers.add(d.getString("number")));

                }

                break;
            // Any other scope yields an empty set, which is still cached.
            default:
                break;
        }

        ThreadCache.put(scopeitem.hashCode(), numbers);

        return numbers;

    }

    /**
     * Fails on the first model dimension that has no source default, no multi-dimension relation
     * and no single-dimension relation with at least one member mapping row; mappings found along
     * the way are kept in srcMapTargMemb.
     */
    public boolean checkCtx() {

        //检查源维度与目标维度映射
        Long[] dimids = this.getDimensionIds(_ctx.getModel().p1);

        Set<Long> disappids = new HashSet<>();
        // Dimension ids with source defaults or in a multi-dimension relation count as covered and
        // skip the member-mapping lookup.
        _ctx.getSourceDefaultValsMap().keySet().forEach(k -> disappids.add((Long)k));
        disappids.addAll(_ctx.getMappedRelation().  //并入多维相关的所有维度
                getMultiDimRelaionPair().
                getSourceDimMap().
                keySet());

        for(long id : dimids) {
            if(disappids.contains(id)){
                continue;
            }

            //无默认值，也无多维映射
            QFBuilder qf = new QFBuilder();
            // Without a single-dimension relation for the id the check fails.
            DimMappedRelation.SingleDimRelationPair sdp = _ctx.getMappedRelation().getSingeDimRelationByDimId(id);
            if(sdp == null){
                return false;
            }
            qf.add("dimmapid", "=", sdp.getDimMappedId());
            // The try block closes the data set; an empty result fails the check, otherwise its
            // rows become single mappings for this dimension.
            try (DataSet ds = IntegrationUtil.queryMemberMapped(qf, null)){
                if(!ds.hasNext()){
                    return false;
                }


                MappedDimItem dimitem =  _ctx.getMappedDimItemById(id);
                buildSingleMap(dimitem, ds);
            }
        }

        return true;
    }

    /**
     * 补全尚未载入的单维成员映射
     */
    public void fixSrcMapTargMemb(){
        // Dimensions already loaded, normally by checkCtx, are skipped; unlike checkCtx, a missing
        // relation or mapping id 0 is passed over instead of failing, and an empty result adds
        // nothing.
        Long[] dimids = this.getDimensionIds(_ctx.getModel().p1);
        for(long id : dimids) {
            MappedDimItem dimitem =  _ctx.getMappedDimItemById(id);
            if(this.getSrcMapTargMemb().rowKeySet().contains(dimitem.getNumber())){
                continue;
            }

            QFBuilder qf = new QFBuilder();
            DimMappedRelation.SingleDimRelationPair sdp = _ctx.getMappedRelation().getSingeDimRelationByDimId(id);
            if(sdp == null || sdp.getDimMappedId() == 0){
                continue;
            }

            qf.add("dimmapid", "=", sdp.getDimMappedId());
            try (DataSet ds = IntegrationUtil.queryMemberMapped(qf, null)){
                buildSingleMap(dimitem, ds);
            }
        }
    }

    /**
     * A repeated source member number for the same dimension overwrites the earlier target pair.
     */
    private void buildSingleMap(MappedDimItem dimitem, DataSet ds) {
        while (ds.hasNext()){
            Row r = ds.next();
            this.getSrcMapTargMemb().put(dimitem.getNumber(), r.getString("issinglemapentry.srcmemnumber"),
                    Pair.onePair(r.getLong("targmembid"), r.getString("targmembnumber")));
        }
    }

    /**
     * Each result row becomes one BCMRow mapping every column's md name to its original value; an
     * empty result gives an empty set.
     */
    public BCMDataSet transToBcmDataSet(MDResultSet olpdataSet){
        BCMDataSet dataSet = new BCMDataSet();
        List<MDColumn> cols = olpdataSet.getMetaData().getMetaDatas();
        while (olpdataSet.next()){
            Map<String, Object> fieldValues = new HashMap<>(cols.size());
            kd.fi.bcm.business.sql.Row row = olpdataSet.getRow();
            for (MDColumn col : cols) {
                fieldValues.put(col.getMdName(), row.getOriginalValue(col.getMdName()));
            }
            BCMRow bcmRow = new BCMRow(fieldValues);
            dataSet.addRow(bcmRow);
        }

        return dataSet;
    }

}
