package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.login.actions.SerializationUtils;

public class OlapDsEncryTypeChangeUpgradeService extends BcmUpgradeService {
    @Override
    public Map<String, Object> upgrade() {
        // Any failure is logged and rethrown, so the upgrade reports it.
        try {
            String updateSql = "update t_bcm_datasource set fpassword = ? where fid = ?";
            String datasourceSql = "select fid, fpassword from t_bcm_datasource";
            DataSet results = DB.queryDataSet("select_all_datasource", DBRoute.of("bcm"), datasourceSql);

            List<Object[]> paramsList = new ArrayList<>(8);
            while (results != null && results.hasNext()) {
                Row datasource = results.next();
                String password = datasource.getString("fpassword");
                if (password == null) {
                    continue;
                }
                long id = datasource.getLong("fid");
                // Values with the OlapPwd_ prefix hold a Base64-serialized password. The 8
                // characters of the prefix are stripped and the value is deserialized before
                // re-encryption.
                if (password.startsWith("OlapPwd_")) {
                    String subPwd = password.substring(8);
                    password = (String) SerializationUtils.deSerializeFromBase64(subPwd);

                }
                // Every row is rewritten with AES under the same prefix, including rows that had
                // no prefix. Run twice, the upgrade fails: a converted value no longer deserializes.
                password = "OlapPwd_" + EncrypterFactory.getAesEncrypter().encrypt(password);
                Object[] params = {password, id};
                paramsList.add(params);
            }

            if (paramsList.size() > 0) {
                DB.executeBatch(DBRoute.of("bcm"), updateSql, paramsList);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
        return super.upgrade();
    }
}
