/*
 * Fills in the operating entity (folaporg) and the missing merge entity (fmergeid) of
 * default-currency report adjustment entries. A first query maps every entity id to its number. A
 * second reads each entry with its adjustment head, entity and process, and decides the entry's
 * new operating entity and whether to copy a merge id from the head. The two resulting maps, keyed
 * by entry id, are written in a single call to PlatUtil.executeWithTXNew, and then the parent
 * upgrade runs.
 */
package kd.fi.bcm.business.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;

public class RptOlapOrgUpgradeService extends BcmUpgradeService {

    @Override
    public Map<String, Object> upgrade() {

        //主体ID，主体NumberMap
        Map<Long, String> orgId2NumMap = new HashMap<>();

        // Id-to-number map of every row in t_bcm_structofent, used to turn an adjustment head's
        // entity id into the number that getParentDirectChild takes.
        DataSet ds = DB.queryDataSet("", BCMConstant.DBROUTE,
                "select fid,fnumber from t_bcm_structofent");
        try {
            ds.forEachRemaining(entry -> {
                String s=  orgId2NumMap.put(entry.getLong("fid"), entry.getString("fnumber"));
            });
        }finally {
            if(ds != null){
                ds.close();
            }
        }

        //需要更新运营主体的分录及对应的运营主体
        Map<Long, String> olaporgUpMap = new HashMap<>();
        //需要更新的分录的合并主体
        Map<Long, Long> adjHead2MergeMap = new HashMap<>();
        ds = DB.queryDataSet("", BCMConstant.DBROUTE,
                "select " +
                        "entry.fid  entryId,"+
                        "entry.fmergeid  newmergeid,"+
                        "entry.folaporg  folaporg, " +
                        "entity.flongnumber  orglongnum,"+
                        "entity.fnumber  orgnum,"+
                        "process.fnumber  proNum,"+
                        "adjust.fentity  oldmergeId "+
                "from t_bcm_rptadjustdata entry " +
                " join t_bcm_rptadjust adjust on adjust.fid = entry.fadjustid " +
                " join t_bcm_structofent entity on entity.fid = entry.forgid " +
                " join t_bcm_structofprocess process on process.fid = entry.fprocessid " +
                " where entry.fisdefaultcurrency = '1' ");
        try {
            // Field positions are resolved once, so each row is then read by index.
            int olapOrgIndex = ds.getRowMeta().getFieldIndex( "folaporg");
            int orgLongNumIndex = ds.getRowMeta().getFieldIndex( "orglongnum");
            int processNumIndex = ds.getRowMeta().getFieldIndex( "proNum");
            int entityNumIndex = ds.getRowMeta().getFieldIndex( "orgnum");
            int pkIdIndex = ds.getRowMeta().getFieldIndex( "entryId");
            int mergeIdIndex = ds.getRowMeta().getFieldIndex( "newmergeid");
            int oldMergeIdIndex = ds.getRowMeta().getFieldIndex( "oldmergeId");
            ds.forEachRemaining(entry -> {
                String oldOlapOrg = entry.getString(olapOrgIndex);
                String newOlapOrg = null;
                if(OrgRelaProcessMembPool.isRelaProcess(entry.getString(processNumIndex))){
                    String mergeNum =  orgId2NumMap.get(entry.getLong(oldMergeIdIndex));
                    //根据所选的运营主体,所选的合并主体去换算得到上级合并主体下的直属运营主体
                    newOlapOrg = AdjustCheckServiceHelper.getParentDirectChild(mergeNum,entry.getString(orgLongNumIndex));
                }else{
                    // For any process that isRelaProcess does not accept, the operating entity is
                    // the entry's own entity number.
                    newOlapOrg= entry.getString(entityNumIndex);
                }
                //新运营主体不为空，且原有值为空或与新值不一致时
                if(StringUtils.isNotEmpty(newOlapOrg) &&
                        (StringUtils.isEmpty(oldOlapOrg) || !oldOlapOrg.equals(newOlapOrg))){
                    // Example: old value A and new value B records the entry id with B, while old
                    // and new both B records nothing, so entries that already match are not
                    // rewritten.
                    olaporgUpMap.put(entry.getLong(pkIdIndex), newOlapOrg);
                }
                long mergeId=  entry.getLong(mergeIdIndex);
                // An entry whose fmergeid is 0 takes the head's fentity as its merge id; for
                // example, entry 101 with fmergeid 0 under a head whose fentity is 7 adds 101 to
                // 7.
                if(mergeId == 0){
                    adjHead2MergeMap.put(entry.getLong(pkIdIndex),entry.getLong(oldMergeIdIndex));
                }

            });
        }finally {
            if(ds != null){
                ds.close();
            }
        }
        //批次更新
        PlatUtil.executeWithTXNew(tx->{
            AdjustCheckServiceHelper.updateEntriesOlapOrg(olaporgUpMap);
            AdjustCheckServiceHelper.updateEntriesMergeId(adjHead2MergeMap);
        });
        // Returns whatever the parent upgrade returns, after the entries have been updated.
        return super.upgrade();
    }
}
