/*
 * Source product whose dimensions are bcm_isbaseentlist records filtered by the form's scheme.
 * Unlike AbstractOutProduct, it seeds no records and leaves detail rows unrestricted. It also
 * reports no multi-value entities, empty check results, an empty combination order and a null
 * byFrom.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * description: 扩展
 */
class DIISCEXProduct implements IProduct {


	@Override
	public String getDimEntity() {
		return "bcm_isbaseentlist";
	}

	@Override
	public QFilter getDimQFilter(IDataModel dataModel, IFormView formView) {
		DynamicObject scheme = (DynamicObject) dataModel.getValue("scheme");
		return new QFilter("scheme", "=",  scheme.getLong("id"));
	}


	@Override
	public QFilter getDimDetailQFilter(IDataModel dataModel, IFormView formView) {
		// "1=?" bound to 1 always holds, so every detail record can be selected.
		return QFilter.of("1=?", 1);
	}

	/**
	 * @see IProduct#preOutEntityData(DynamicObject)
	 */
	@Override
	public void preOutEntityData(DynamicObject scheme) {
		// Nothing is seeded for this product, so preparing a scheme adds no records.
		return;
	}

	@Override
	public String getDimEntityName(Long id) {
		// Returns the record's entitynumber, or null when the id matches no record.
		DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_isbaseentlist", "id, entitynumber", new QFilter[] {new QFilter("id","=",id)});
		if(queryOne!=null){
			return queryOne.getString("entitynumber");
		}
		return null;
	}

	@Override
	public boolean isMulti(String entityName) {
		return false;
	}

	@Override
	public Map<String, DynamicObject> checkDimNumbers(DynamicObject scheme) {
		return new HashMap<>();
	}

	@Override
	public Map<String, DynamicObject> checkEnableMissDim(DynamicObject scheme) {
		return new HashMap<>();
	}

	@Override
	public String[][] getCombineSeq() {
		return new String[0][];
	}

	@Override
	public String[][] getMissDim(Map<String, DynamicObject> targMissCheckDim) {
		return new String[0][];
	}

	@Override
	public String byFrom() {
		return null;
	}
}
