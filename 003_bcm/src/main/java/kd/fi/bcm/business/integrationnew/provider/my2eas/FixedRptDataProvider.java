/*
 * Loads fixed-report rows the same way as the float provider, but passes false so the builder uses
 * only non-float mapping rows. An incomplete dimension mapping aborts the load before any query
 * runs.
 */
package kd.fi.bcm.business.integrationnew.provider.my2eas;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.provider.AbstractDataProvider;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;

public class FixedRptDataProvider extends AbstractDataProvider {

    private OlapDataBulider qb;
    public FixedRptDataProvider(IIntegrateContext ctx){
        super(ctx);
        this.qb = new OlapDataBulider(this._ctx);

    }

    @Override
    protected void beforeLoadData(){
        super.beforeLoadData();
        // Runs before doLoadData; the mapping check also loads the single-dimension member map
        // that the query builder relies on afterwards.
        if(!qb.checkCtx()){
            throw new RuntimeException(ResManager.loadKDString("映射维度不完整，请检查映射关系", "FixedRptDataProvider_0", "fi-bcm-business", new Object[0]));
        }

    }

    @Override
    protected IDataSet<IRow> doLoadData() {
        SQLBuilder sb = qb.getOlapSql(false);
        //无有效维度过滤，返回空数据
        if(sb == null){
            return new BCMDataSet();
        }
        // Runs the query and turns each result row into a BCMRow keyed by column name.
        MDResultSet olpdataSet = OlapServiceHelper.queryData(sb);
        return qb.transToBcmDataSet(olpdataSet);
    }

    /**
     * Reads the base data list for the schema's p1 value into a map from id to number; the try
     * block closes the data set even when reading throws.
     */
    private Map<Long, String> getEasDim(){
        Map<Long, String> easDim = new HashMap<>();
        try ( DataSet ds = IntegrationUtil.queryISBaseDataList(_ctx.getSchema().p1)){
            while (ds.hasNext()){
                Row r = ds.next();
                easDim.put(r.getLong("id"), r.getString("number"));
            }

        }
        return easDim;
    }

}
