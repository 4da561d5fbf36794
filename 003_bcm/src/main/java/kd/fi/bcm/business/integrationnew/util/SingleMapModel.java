/*
 * Caches member mappings for an integration run in three Guava tables that are filled lazily from
 * the context's dimension mappings. buildSrc loads source-to-target lookups; buildTar loads
 * target-to-source lookups into one table keyed by target dimension alone and another keyed by the
 * pair of target and source dimension. The get methods only read what was built and return null
 * for a dimension that was never built. The context passed in supplies the dimension items, the
 * relations and the exAttrMap parameter.
 */
package kd.fi.bcm.business.integrationnew.util;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * description: 成员映射缓存模型
 * eg:get src by tar, get tar by multi src.
 */
public class SingleMapModel {

    protected IIntegrateContext _ctx;
    // dimension number -> src member number -> tar member id and number
    private Table<String, String, Pair<Long,String>> srcMapTargMemb;
    // tar dimension number -> tar member number -> src member id and number
    private Table<String, String, Pair<Long,String>> tarMapsrcMemb;
    // (tar dimension number, src dimension number) -> tar member number -> src member id and number
    private Table<Pair<String, String>, String, Pair<Long,String>> tarMapMultiSrcMemb;


    public SingleMapModel(IIntegrateContext _ctx){
        this._ctx = _ctx;
        this.srcMapTargMemb = HashBasedTable.create();
        this.tarMapsrcMemb = HashBasedTable.create();
        this.tarMapMultiSrcMemb = HashBasedTable.create();
    }

    /**
     * Queries every relation pair of the target dimension that has a mapping id and loads its
     * rows, skipping a dimension whose row already exists. When two source dimensions map the same
     * target member, tarMapsrcMemb keeps the source from the last pair while tarMapMultiSrcMemb
     * keeps both under separate keys. A dimension that loaded no rows still has no row, so the
     * next call queries it again.
     */
    public void buildTar(long dimId){
        MappedDimItem dimitem = _ctx.getMappedDimItemById(dimId);
        if (tarMapsrcMemb.containsRow(dimitem.getNumber())) return;
        List<DimMappedRelation.SingleDimRelationPair> relationPairList = _ctx.getMappedRelation().getTarDim2Pairs().get(dimitem.getNumber());
        relationPairList.forEach(pair -> {
            if (pair == null || pair.getDimMappedId() == 0) return;
            // Try-with-resources closes each DataSet once its rows are copied into the tables.
            try(DataSet ds = IntegrationUtil.queryExMemberMapped(pair.getDimMappedId(),
                    "targmembnumber,targmembid,issinglemapentry.srcmemnumber,issinglemapentry.srcmembid",
                    (Map) _ctx.getCustomParam("exAttrMap"))){
                buildTarMapSrcMemb(dimitem, pair.getSourceDimItem().getDimItem().getNumber(), ds);
            }
        });
    }

    /**
     * Rows are keyed by the number of the dimension item found for dimId; the method returns
     * without loading when there is no relation or no mapping id.
     */
    public void buildSrc(long dimId){
        MappedDimItem dimitem = _ctx.getMappedDimItemById(dimId);
        if (srcMapTargMemb.containsRow(dimitem.getNumber())) return;
        QFBuilder qf =new QFBuilder();
        DimMappedRelation.SingleDimRelationPair sdp = _ctx.getMappedRelation().getSingeDimRelationByDimId(dimId);
        if (sdp == null || sdp.getDimMappedId() == 0) return;
        qf.add("dimmapid","=",sdp.getDimMappedId());
        try(DataSet ds = IntegrationUtil.queryMemberMapped(qf, null)){
            buildSrcMapTargMemb(dimitem, ds);
        }
    }


    /**
     * Unlike the id overload, this one keys rows by the relation's source dimension number and has
     * no already-loaded check, so each call queries again and overwrites matching cells.
     */
    public void buildSrc(DimMappedRelation.SingleDimRelationPair sdp){
        QFBuilder qf =new QFBuilder();
        if (sdp == null || sdp.getDimMappedId() == 0) return;
        qf.add("dimmapid","=",sdp.getDimMappedId());
        try(DataSet ds = IntegrationUtil.queryMemberMapped(qf, null)){
            buildSrcMapTargMemb(sdp.getSourceDimItem().getDimItem(), ds);
        }
    }


    public Pair<Long,String> getTar(String dim, String number){
        return srcMapTargMemb.get(dim,number);
    }

    public Pair<Long,String> getSrc(String dim, String number){
        return tarMapsrcMemb.get(dim,number);
    }

    public Map<String,Pair<Long,String>> getAllSrc(String dim){
        return tarMapsrcMemb.row(dim);
    }

    public Pair<Long,String> getFromMultiSrc(String dim, String srcDim, String number){
        return tarMapMultiSrcMemb.get(Pair.onePair(dim,srcDim),number);
    }

    /**
     * Rows that share a source member number overwrite each other, so the last row read decides
     * the target.
     */
    private void buildSrcMapTargMemb(MappedDimItem dimitem, DataSet ds){
        while (ds.hasNext()) {
            Row r = ds.next();
            srcMapTargMemb.put(dimitem.getNumber(),r.getString("issinglemapentry.srcmemnumber"),Pair.onePair(r.getLong("targmembid"),r.getString("targmembnumber")));
        }
    }
    private void buildTarMapSrcMemb(MappedDimItem dimitem,String srcDimNum, DataSet ds){
        while (ds.hasNext()) {
            Row r = ds.next();
            tarMapsrcMemb.put(dimitem.getNumber(),r.getString("targmembnumber"),Pair.onePair(r.getLong("issinglemapentry.srcmembid"),r.getString("issinglemapentry.srcmemnumber")));
            tarMapMultiSrcMemb.put(Pair.onePair(dimitem.getNumber(),srcDimNum),
                    r.getString("targmembnumber"),
                    Pair.onePair(r.getLong("issinglemapentry.srcmembid"),r.getString("issinglemapentry.srcmemnumber")));
        }
    }


    /**
     * Returns the Guava row view of srcMapTargMemb, which is empty when the dimension was never
     * built.
     */
    public Map<String, Pair<Long,String>> getMapBySor(String dim){
        return srcMapTargMemb.row(dim);
    }

    /**
     * The internal table itself is returned, so changes made by callers alter the cache.
     */
    public Table<String,String,Pair<Long,String>> getTarMapsrcMemb(){
        return tarMapsrcMemb;
    }

}
