/*
 * Reads the FIDM application's model-permission entries from the old permission tables and passes
 * them to the inherited upgradeStart. upgrade first assigns the inherited app, permType and appId.
 * The query binds app.appnum, so app has to be set before the query runs.
 */
package kd.fi.bcm.business.upgrade;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

public class FidmModelAdminPermDir2RoleUpgradeService extends CommonAdminPermDir2RoleUpgradeService{


    @Override
    public Map<String, Object> upgrade() {
        app = ApplicationTypeEnum.FIDM;
        permType = "fidm_model";
        appId = "2IFNVZ0SS0W4";
        // 查询该应用下旧权限方案的模型权限分录
        String sql="select p.ffidmmodelid as model,e.fusers as userId,e.fetype as userType from t_bcm_modelperm p  join t_bcm_modelpermentry e on p.fid = e.fid where p.fappid = ?";
        // This is an inner join on fid: permission headers without entries give no rows, and an
        // empty list still goes to upgradeStart.
        List<Map<String, Object>> result = DB.query(BCMConstant.DBROUTE, sql, new Object[]{app.appnum}, resultSet -> {
            List<Map<String, Object>> list = Lists.newArrayListWithCapacity(16);
            while(resultSet.next()){
                Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
                // One map is built per joined row, keyed model, userId and userType.
                map.put("model", resultSet.getLong("model"));
                map.put("userId", resultSet.getLong("userId"));
                map.put("userType", resultSet.getString("userType"));
                list.add(map);
            }
            return list;
        });

        return upgradeStart(result);
    }
}
