/*
 * Sets every paper template row's ftemplatecatalog to the value on the highest version of its
 * model and group. The query picks each group's maximum-fversionnumber row, and the batch update
 * copies its catalog onto all rows sharing that model and group, inside one required transaction.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.fi.bcm.common.BCMConstant;

/**
 * 
 * 版本升级服务
 *
 */
public class PaperTemplateUpgradeService extends BcmUpgradeService {
	
    /**
     *  ftemplatecatalog 字段为最新的版本，升级
     */
    @Override
    public Map<String, Object> upgrade() {
    	TXHandle tx = TX.required("InvShareCaseUpgradeService");
        try {
            //升级 ftemplatecatalog 字段为最新的版本值
        	String querySql="select a.fgroupid groupid,a.fmodelid model,a.ftemplatecatalog templatecatalog from t_bcm_papertemplate a,(select max(fversionnumber) fversionnumber,fgroupid,fmodelid from t_bcm_papertemplate group by  fgroupid,fmodelid) b where a.fgroupid = b.fgroupid and a.fmodelid = b.fmodelid and a.fversionnumber = b.fversionnumber";
            String updateSql = "UPDATE t_bcm_papertemplate SET  ftemplatecatalog=? where fmodelid=? and fgroupid=?";
            DataSet dataSet = DB.queryDataSet("select_maxVersion_000", DBRoute.of("bcm"), querySql);
            List<Object[]> paramList=new ArrayList<>(16);
            while (dataSet.hasNext()) {
            	 Row next=dataSet.next();
            	 // Order matches the update placeholders: catalog, model, group. A group with
            	 // versions 1 to 3 whose version 3 has catalog C ends with C on all three rows.
            	 Object[] objects = {next.get("templatecatalog"),next.get("model"),next.get("groupid")};
                 paramList.add(objects);
			}           
           if(!paramList.isEmpty()){
        	   DB.executeBatch(BCMConstant.DBROUTE, updateSql, paramList);
           }
        } catch (Exception e) {
            // On any failure the transaction is marked for rollback, and fail reports the
            // exception instead of throwing it.
            tx.markRollback();
            log.error("InvShareCaseUpgradeService error", e);
            return fail(e);
        } finally {
            if (tx != null) {
                tx.close();
            }
        }
        return success();
    }
}
