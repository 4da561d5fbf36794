/*
 * Dumps entity metadata to the log for troubleshooting: for each given entity number it logs the
 * raw FDATA stored in the metadata table and then the runtime DynamicObjectType serialized as
 * JSON, both at error level.
 */
package kd.fi.bcm.common.log;

import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityItemTypes;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
*
*  debug 调试 
*
*/
public class DebugHelper {
	
	private static final Log log = LogFactory.getLog(DebugHelper.class);

	/**
	 * 打印DataEntityType 信息
	 * */
	public static void debugDataObjectType(String... types) {
		for (String type : types) {
			// The type name serves as both FNUMBER and FKEY in the lookup.
			log.error("query DataEntityType[" + type + "] from db -->" + doQueryMeta(type,type, RuntimeMetaType.Entity));
			DynamicObjectType entityType = MetadataServiceHelper.getDataEntityType(type);
			log.error("query DataEntityType[" + type + "] JSON-->" +EntityItemTypes.toJsonString(entityType));
		}
	}

	/**
	 * Runs a parameterized query on the meta route and returns the FDATA string of the first
	 * matching row; no row or blank data gives an empty string, so the log line shows an empty
	 * value rather than null.
	 */
	private static String doQueryMeta(String number, String ctlKey, RuntimeMetaType type) {
		String sql = "select FDATA from T_META_ENTITY where FNUMBER = ? and FKEY = ? and FTYPE = ?";
		SqlParameter[] params = new SqlParameter[3];
		params[0] = new SqlParameter(":FNUMBER", 12, number);
		params[1] = new SqlParameter(":FKEY", 12, ctlKey);
		params[2] = new SqlParameter(":FTYPE", 5, type.getValue());
		ResultSetHandler<Object> callBackHanlder = new ResultSetHandler<Object>() {
			@Override
			public Object handle(ResultSet rs) throws Exception {
				Object sFdata = null;
				try {
					if (rs.next()) {
						sFdata = rs.getString(1);
					}
					return sFdata;
				} catch (SQLException e) {
					// SQL failures surface as a KDException carrying the SQL error code and the
					// driver message.
					throw new KDException(e, BosErrorCode.sQL,
							new Object[] { String.format("Error:%s", e.getMessage()) });

				}
			}
		};
		String sRet = (String) DB.query(DBRoute.meta, sql, params, callBackHanlder);
		sRet = StringUtils.isBlank(sRet) ? "" : sRet;
		return sRet;
	}

}
