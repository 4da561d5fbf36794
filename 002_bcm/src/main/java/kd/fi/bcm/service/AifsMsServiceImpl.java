/*
 * Reads one money value from the OLAP store, filtered by the caller's dimension members, and
 * serializes a query filter selecting consolidation models.
 */
package kd.fi.bcm.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;

public class AifsMsServiceImpl implements AifsMsService {

	@Override
	public String query(Map<String, String> data, List<String> dimension) {
		String modelid = data.get("model");
		SQLBuilder sqlBuilder = new SQLBuilder(modelid);
		sqlBuilder.addMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
		// Each listed dimension both filters on the value of the same key in data and becomes a
		// select column.
		for (String key : dimension) {
			sqlBuilder.addFilter(key, new String[] { data.get(key) });
			sqlBuilder.addSelectField(new String[] { key });
		}
		try {
			MDResultSet resultSet = OlapServiceHelper.queryData(sqlBuilder);
			// Only the first row is read; any exception, including an empty result, returns null.
			resultSet.next();
			return String.valueOf(resultSet.getRow().getValue(dimension.size()));
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public String getModelFilter() {
		QFilter qf = new QFilter("ReportType", "=", ApplicationTypeEnum.CM.getOIndex());
		List<QFilter> modelQFilters = new ArrayList<>();
		modelQFilters.add(qf);
		// Model ids come from the super-user permission lookup for the consolidation application;
		// the filter list is returned serialized as Base64.
		QFilter superid = new QFilter("id", "in", BcmFunPermissionHelper.getSuperUserByPermModel(ApplicationTypeEnum.CM));
		modelQFilters.add(superid);
		return SerializationUtils.serializeToBase64(modelQFilters);
	}

}
