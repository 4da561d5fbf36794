/*
 * Fills fextend on adjustment records of source type '9' with the id of the matching type-'3'
 * paper template. Templates are indexed by model id and number. Each adjustment whose fextendfrom
 * names a template in its own model queues an (template id, adjustment id) update. Updates run in
 * batches once more than 200000 are queued, the remainder runs at the end, and the adjustment
 * cache is then cleared.
 */
package kd.fi.bcm.business.upgrade;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.BCMConstant;

public class CommonEntryUpgradeService extends BcmUpgradeService {

    /**
     * Each row is {template id, adjustment fid}, matching the order of the update's placeholders;
     * it is shared between the query loop and the flush method.
     */
    private List<Object[]> param = new ArrayList<>(10);

    @Override
    public Map<String, Object> upgradeBefore() {
        // Row is model id, column is template number; a repeated pair keeps the last fid read.
        Table<Long, String, Long>  templateModel = HashBasedTable.create();

        try(DataSet ds = DB.queryDataSet("", BCMConstant.DBROUTE, "SELECT fid,fnumber,fmodelid from t_bcm_papertemplate where ftemplatetype = '3' ")){
            ds.forEach((temp) -> {
                templateModel.put(temp.getLong("fmodelid"), temp.getString("fnumber"), temp.getLong("fid"));
            });
        }

        // Reusable two-slot buffer; toArray copies it, so clearing after each row leaves queued
        // rows intact.
        List<Object> ob = new ArrayList<>(2);
        try(DataSet ds = DB.queryDataSet("", BCMConstant.DBROUTE, "SELECT fid,fextendfrom,fmodelid from t_bcm_rptadjust where fsourcetype = '9' ")){
            ds.forEach((adjust) -> {
                String extendfrom = adjust.getString("fextendfrom");
                if(StringUtils.isNotEmpty(extendfrom)){
                    Long tmpId = templateModel.get(adjust.getLong("fmodelid"), extendfrom);
                    // A null or zero id means no template with that number exists in the
                    // adjustment's model.
                    if(tmpId != null && !tmpId.equals(0L)){
                        ob.add(tmpId);
                        ob.add(adjust.getLong("fid"));
                        param.add(ob.toArray());
                        ob.clear();
                        updateNewTemplateData(false);
                    }
                }
            });
        }
        templateModel.clear();

        // Final flush of whatever is still queued below the batch threshold.
        updateNewTemplateData(true);

        //清理缓存
        SaveServiceHelper.clearDataEntityCache("bcm_rptadjust");
        return success();
    }

    private void updateNewTemplateData(boolean isEnd) {
        if(param.isEmpty()){
            return;
        }
        // Outside the final call, a flush happens only above 200000 rows: 200000 queued rows wait,
        // the 200001st triggers the batch.
        if(!isEnd && param.size() <= 200000){
            return;
        }
        DB.executeBatch(BCMConstant.DBROUTE, "update t_bcm_rptadjust set fextend = ? where fid =?", param);
        param.clear();

    }

}
