/*
 * Backfills the applicable-scenario rows of check templates, paper templates and adjustment
 * templates. Each update method uses a left join on its scenario table to find templates with no
 * scenario row. It then batch-inserts one row per such template, taking the template's own
 * scenario id, scope "10" and isexcept "0". upgrade runs all three updates across every model,
 * while updateByModelId passes one model id. Any failure is logged and rethrown as a
 * KDBizException that carries the original message.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.papertemplate.PaperTemplateService;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * @Description 升级检查模板、底稿模板、调整模板的适用情景
 */
public class TemplateScenarioUpgradeService extends BcmUpgradeService {
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(TemplateScenarioUpgradeService.class);

    @Override
    public Map<String, Object> upgrade() {
        try {
            updateCheckTmplScenario(null);//检查模板
            updatePaperTemplateScenario(null);//底稿模板
            updateInvTemplateScenario(null); //调整模板
        }catch (Exception e){
            logger.error("升级适用情景失败",e);
            throw new KDBizException(e,new ErrorCode("",e.getMessage()));
        }
        return super.upgrade();
    }


    /**
     * 按模型升级模板适用情景
     *
     * @param newModelId
     */
    public void updateByModelId(long newModelId) {
        try {
            updateCheckTmplScenario(newModelId);//检查模板
            updatePaperTemplateScenario(newModelId);//底稿模板
            updateInvTemplateScenario(newModelId); //调整模板
        }catch(Exception e){
            logger.error("升级适用情景失败，newModelId="+newModelId,e);
            throw new KDBizException(e,new ErrorCode("",e.getMessage()));
        }
    }


	private void updateInvTemplateScenario(Long newModelId) {
        // The join with b.fid null keeps only templates that have no scenario entry, so a rerun
        // inserts nothing for templates already upgraded.
        String  sql = "select a.fid as fid ,a.fscenarioid as fscenarioid from t_bcm_invelimtemplate a left join t_bcm_invtmplscenario b on a.fid = b.fid where b.fid  is  null";
        if(newModelId != null){
            sql += " and a.fmodelid = "+newModelId;
        }
        DataSet ds = DB.queryDataSet("find_invtmplscenario",DBRoute.of("bcm"),sql,null);
        List<Object[]> paramList = new ArrayList<Object[]>(16);
        while(ds != null && ds.hasNext()){
            Row row = ds.next();
            // The array order follows the insert columns: template id, fseq 1, a new global entry
            // id, the scenario, scope "10" and isexcept "0".
            paramList.add(new Object[]{row.getLong("fid"),1,GlobalIdUtil.genGlobalLongId(),row.getLong("fscenarioid"),"10","0"});
        }
        if(paramList.size()>0){
            String insertSql = "INSERT INTO t_bcm_invtmplscenario (fid,fseq,fentryid,fscenarioid,fscope,fisexcept) VALUES (?,?,?,?,?,?)";
            DB.executeBatch(DBRoute.of("bcm"),insertSql,paramList);
        }
    }

    private void updatePaperTemplateScenario(Long modelId) {
        //更新底稿模板group字段为空的
        String tmplSql = "select t.fid as fid from t_bcm_papertemplate t where t.fgroupid = 0";
        if(modelId != null){
            tmplSql += " and t.fmodelid = "+modelId;
        }
        DataSet adjDs = DB.queryDataSet("update_groupid_bcm_papertemplate_date",DBRoute.of("bcm"),tmplSql,null);
        List<Object[]> adjParamList = new ArrayList<Object[]>(16);
        while(adjDs != null && adjDs.hasNext()){
            Row row = adjDs.next();
            // The template's own id is bound as its new group, so template 123 with fgroupid 0
            // ends up with fgroupid 123.
            adjParamList.add(new Object[]{row.getLong("fid"),row.getLong("fid")});
        }
        if(adjParamList.size()>0){
            String updateSql = "update t_bcm_papertemplate set fgroupid = ? where fid = ?;";
            // This update runs before the scenario query so that the newly grouped templates join
            // t_bcm_tmplscenario by their real group id.
            DB.executeBatch(DBRoute.of("bcm"),updateSql,adjParamList);
        }

        // Missing rows are keyed by model and group, and DISTINCT collapses templates sharing a
        // group, scenario, model and catalog long number into one candidate.
        String sceneSql = "select distinct a.fgroupid as groupid,a.fscenarioid as scenarioid,a.fmodelid as modelid,c.flongnumber as longnumber from t_bcm_papertemplate a left join t_bcm_tmplscenario b on a.fmodelid = b.fmodelid and a.fgroupid = b.fgroupid left join t_bcm_papertplcatalog c on a.fmodelid = c.fmodelid and a.ftemplatecatalog  = c.fid where b.fid is null";
        if(modelId != null){
        	sceneSql += " and a.fmodelid = "+modelId;
        }
        DataSet ds = DB.queryDataSet("init_bcm_tmplscenario_date",DBRoute.of("bcm"),sceneSql,null);
        List<Object[]> paramList = new ArrayList<Object[]>(16);
        while(ds != null && ds.hasNext()){
            Row row = ds.next();
            // Rows whose catalog long number maps to no catalog are skipped.
            TemplateCatalogEnum catalog = PaperTemplateService.getCatalogEnumByLongnumber(row.getString("longnumber"));
            if(catalog == null){
                continue;
            }


            String type = null;
            // Only the INVELIM, INNERTRADE and PRTADJUST catalogs yield a template type; rows of
            // any other catalog get no scenario row.
            if(TemplateCatalogEnum.INVELIM ==catalog){
                type = PaperTemplateTypeEnum.INVELIM.getCode();
            }else if(TemplateCatalogEnum.INNERTRADE == catalog){
                type = PaperTemplateTypeEnum.INNERTRADE.getCode();
            }else if(TemplateCatalogEnum.PRTADJUST == catalog){
                type = PaperTemplateTypeEnum.PRTADJUST.getCode();
            }
            if(type == null){
                continue;
            }
            // The values match the insert columns: new id, scenario, model, scope "10", group,
            // isexcept "0" and type.
            paramList.add(new Object[]{GlobalIdUtil.genGlobalLongId(),row.getLong("scenarioid"),row.getLong("modelid"),"10",row.getLong("groupid"),"0",type});
        }
        if(paramList.size()>0){
            String insertSql = "INSERT INTO t_bcm_tmplscenario (fid,fscenarioid,fmodelid,fscope,fgroupid,fisexcept,ftype) VALUES (?,?,?,?,?,?,?);";
            DB.executeBatch(DBRoute.of("bcm"),insertSql,paramList);
        }
    }

    private void updateCheckTmplScenario(Long modelId) {
        DataSet ds = DB.queryDataSet("find_checktmplscenario_data",DBRoute.of("bcm"),"select a.fid as fid ,a.fscenarioid as fscenarioid from t_bcm_checktmpl a left join t_bcm_checktmplscenario b on a.fid = b.fid where b.fid  is  null;",null);
        List<Object[]> paramList = new ArrayList<Object[]>(16);
        while(ds != null && ds.hasNext()){
            Row row = ds.next();
            // The fentryid and fseq columns come in the opposite order to the adjustment-template
            // insert, so the new entry id comes second here and 1 third.
            paramList.add(new Object[]{row.getLong("fid"),GlobalIdUtil.genGlobalLongId(),1,row.getLong("fscenarioid"),"10","0"});
        }
        if(paramList.size()>0){
            String insertSql = "INSERT INTO t_bcm_checktmplscenario (fid,fentryid,fseq,fscenarioid,fscope,fisexcept) VALUES (?,?,?,?,?,?)";
            DB.executeBatch(DBRoute.of("bcm"),insertSql,paramList);
        }
    }

}
