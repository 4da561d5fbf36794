/*
 * Rewrites the locale column of t_bcm_invchangetype_l from each language's tag to its Lang name
 * for zh_CN, zh_TW and en_US. upgrade runs the three updates under one transaction handle. On
 * failure it marks the handle for rollback, logs the exception, and rethrows the message as a
 * KDBizException. The handle is closed in finally.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;

public class InvChangeTypeLUpgradeService extends BcmUpgradeService{

    @Override
    public Map<String, Object> upgrade() {
        TXHandle requiresNew = TX.required("InvChangeTypeLUpgradeService");
        try{
            // 执行升级
            doUpgrade();
        }catch (Exception e){
            requiresNew.markRollback();
            log.error("InvChangeTypeLUpgradeService error",e);
            throw new KDBizException(e.getMessage());
        }finally {
            if(requiresNew !=null)
                requiresNew.close();
        }
        return success();
    }

    // 将多语言表的语言标识由语言标签格式改为Lang名称格式
    private void doUpgrade(){

        Lang zhCN = Lang.zh_CN;
        Lang zhTW = Lang.zh_TW;
        Lang enUS = Lang.en_US;
        String sql = "UPDATE t_bcm_invchangetype_l SET flocaleid=? where flocaleid=?";
        DBRoute dbRoute =  DBRoute.of("bcm");
        // Each update changes only rows that still hold the tag, so rows already converted are
        // left alone on a rerun.
        DB.update(dbRoute, sql, new Object[]{zhCN.toString(),zhCN.getLangTag()});
        DB.update(dbRoute, sql, new Object[]{zhTW.toString(),zhTW.getLangTag()});
        DB.update(dbRoute, sql, new Object[]{enUS.toString(),enUS.getLangTag()});
    }
}
