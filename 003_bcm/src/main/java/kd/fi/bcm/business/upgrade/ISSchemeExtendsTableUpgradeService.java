/*
 * Runs a one-time rewrite that prefixes T_DS_ to the extension table name of each integration
 * scheme whose source is the XExtendProduct row in t_bcm_isproduct. A t_bcm_upgraderecord row of
 * type isextendstable marks the work as done. upgrade checks for that marker first. If the marker
 * is absent, it inserts the marker and renames the schemes under one transaction handle, and any
 * failure marks that handle for rollback.
 */
package kd.fi.bcm.business.upgrade;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ThrowableHelper;

public class ISSchemeExtendsTableUpgradeService extends BcmUpgradeService{


    @Override
    public Map<String, Object> upgrade() {
        // 校验是否已升级
        String hassql = "select 1 from t_bcm_upgraderecord where fupgradetype=? ";
        SqlParameter[] hasparams = {new SqlParameter(":fupgradetype", Types.VARCHAR, "isextendstable")};
        // ResultSet::next is true as soon as one marker row exists. Any number of earlier markers
        // therefore counts as already upgraded.
        boolean hasUpgraded = DB.query(BCMConstant.DBROUTE, hassql, hasparams, ResultSet::next);
        if(!hasUpgraded){
            TXHandle requiresNew = TX.required("ISSchemeExtendsTableUpgradeService");
            try{
                // 记录已升级
                String sqlInsert = "insert into t_bcm_upgraderecord(fid,fupgradetype,fupgradetime) values(?,?,?)";
                // The marker matters because the rename is not repeatable: a second run would turn
                // T_DS_X into T_DS_T_DS_X.
                Object[] params1 = {GlobalIdUtil.genGlobalLongId(), "isextendstable", new Date()};
                DB.execute(BCMConstant.DBROUTE, sqlInsert, params1);
                // 找到外部源头为x产品的集成方案
                String sql4Product = "select fid from t_bcm_isproduct where fnumber=? ";
                SqlParameter[] params4Product = new SqlParameter[1];
                params4Product[0] = new SqlParameter(":fnumber", Types.VARCHAR, IntegrateProductEnum.XExtendProduct.getNumber());
                // Only the first matching product row is read. If no row matches, xId is null and
                // the scheme step is skipped.
                Long xId = DB.query(BCMConstant.DBROUTE, sql4Product, params4Product, rs -> {
                    if (rs.next()) {
                        return rs.getLong("fid");
                    }
                    return null;
                });
                if(!ObjectUtils.isEmpty(xId)){
                    // 查询x产品的方案, 扩展表名补上T_DS_前缀
                    String sql4Schemes = "select fid,fextendstable from t_bcm_isscheme where fissrcid=? ";
                    SqlParameter[] params4Schemes = new SqlParameter[1];
                    params4Schemes[0] = new SqlParameter(":fissrcid", Types.BIGINT, xId);
                    List<Object[]> schemeParamList = new ArrayList<Object[]>(10);
                    DB.query(BCMConstant.DBROUTE, sql4Schemes, params4Schemes, rs -> {
                        while (rs.next()) {
                            Object[] oneParam = new Object[2];
                            // Example: fextendstable ORDERS becomes T_DS_ORDERS. A null column
                            // makes concat throw, which ends in the catch block below.
                            oneParam[0] = "T_DS_".concat(rs.getString("fextendstable"));
                            oneParam[1] = rs.getLong("fid");
                            schemeParamList.add(oneParam);
                        }
                        return null;
                    });
                    // An empty result skips the batch. Each parameter pair follows the update's
                    // order: new name first, then fid.
                    if (schemeParamList.size() > 0) {
                        String sqlUpdate = "update t_bcm_isscheme set fextendstable = ? where fid = ?";
                        DB.executeBatch(BCMConstant.DBROUTE, sqlUpdate, schemeParamList);
                    }
                }
            }catch (Exception e){
                // On rollback the marker insert is undone together with the renames, so a later
                // run tries again. The caller gets a KDBizException whose message ThrowableHelper
                // builds from e.
                requiresNew.markRollback();
                log.error("ISSchemeExtendsTableUpgradeService error",e);
                throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e,30));
            }finally {
                // Closing in finally ends the transaction on both the success path and the failure
                // path.
                if(requiresNew !=null)
                    requiresNew.close();
            }
        }
        return success();
    }
}
