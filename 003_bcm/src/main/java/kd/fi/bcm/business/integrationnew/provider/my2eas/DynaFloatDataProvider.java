/*
 * Loads float rows from the OLAP store. beforeLoadData stops the run when the builder's mapping
 * check fails, then doLoadData asks the builder for a query over float mapping rows only, runs it
 * and converts the result into a BCMDataSet.
 */
package kd.fi.bcm.business.integrationnew.provider.my2eas;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.provider.AbstractDataProvider;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;

public class DynaFloatDataProvider extends AbstractDataProvider {

    private OlapDataBulider qb;

    public DynaFloatDataProvider(IIntegrateContext ctx){
        super(ctx);
        this.qb = new OlapDataBulider(this._ctx);

    }

    @Override
    protected void beforeLoadData() {
        super.beforeLoadData();
        // checkCtx also fills the builder's single-dimension member map, which getOlapSql reuses,
        // so it must run before doLoadData.
        if(!qb.checkCtx()){
            throw new RuntimeException(ResManager.loadKDString("映射维度不完整，请检查映射关系", "DynaFloatDataProvider_0", "fi-bcm-business", new Object[0]));
        }
    }

    @Override
    protected IDataSet<IRow> doLoadData() {
        // A null builder means no float row exists or a common dimension lacks the context value,
        // so an empty set is returned.
        SQLBuilder sb = qb.getOlapSql(true);
        if(sb == null){
            return new BCMDataSet();
        }
        MDResultSet olpdataSet = OlapServiceHelper.queryData(sb);
        return qb.transToBcmDataSet(olpdataSet);

    }

}
