/*
 * Base for external source products whose dimensions are kept as records of the bcm_isbaseentlist
 * entity, each tied to an integration scheme. Dimension pickers filter those records by the form's
 * scheme, and detail pickers filter by the id of the scheme's isscheme reference. preOutEntityData
 * seeds the list once per scheme from the rows that initPreData returns, saves them, and then
 * calls afterPreBaseEntityData. Subclasses supply only those rows and the follow-up step. The
 * dimension checks return empty results, and byFrom reports "2".
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * description: 外部产品
 */
abstract class AbstractOutProduct implements IProduct {

	protected String[][] preData = {};

	@Override
	public
	final String getDimEntity() {
		return "bcm_isbaseentlist";
	}

	@Override
	public QFilter getDimQFilter(IDataModel dataModel, IFormView formView) {
		// The form's scheme field must be set, because getLong is called on it directly.
		DynamicObject scheme = (DynamicObject) dataModel.getValue("scheme");
		return new QFilter("scheme", "=",  scheme.getLong("id"));
	}

	@Override
	public QFilter getDimDetailQFilter(IDataModel dataModel, IFormView formView) {
		DynamicObject scheme = (DynamicObject) dataModel.getValue("scheme");
		// Detail records are matched on ssid against the id of the scheme's isscheme reference,
		// not the scheme itself.
		DynamicObject oriSys = scheme.getDynamicObject("isscheme");
		return new QFilter("ssid", "=",  oriSys.getLong("id"));
	}

	@Override
	public String getDimEntityName(Long id) {
		// Looks up one record by primary key and returns its entitynumber, or null when no record
		// has that id.
		DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_isbaseentlist", "id, entitynumber", new QFilter[] {new QFilter("id","=",id)});
		if(queryOne!=null){
			return queryOne.getString("entitynumber");
		}
		return null;
	}

	@Override
	public final void preOutEntityData(DynamicObject scheme) {
		boolean isTrue = Boolean.TRUE;
		// Seeding runs only while the scheme owns no list records, so once any row exists, later
		// calls add nothing.
		boolean exists = QueryServiceHelper.exists("bcm_isbaseentlist", new QFilter[]{new QFilter("scheme", "=",  scheme.get("id"))});
		if (!exists) {
			String [][] preData = initPreData();
			DynamicObject[] waitsave = new DynamicObject[preData.length];
			for (int i = 0; i < preData.length; i++) {
				// Rows are read by position: 0 is number, 1 is name, 2 is entitynumber. For
				// example, {"A","B","C"} yields number A, name B and entitynumber C.
				String[] row = preData[i];
				DynamicObject basedataList = BusinessDataServiceHelper.newDynamicObject("bcm_isbaseentlist");
				basedataList.set("number", row[0]);
				basedataList.set("name",  new LocaleString(row[1]));
				basedataList.set("entitynumber", row[2]);
				basedataList.set("scheme",scheme);
				// issys marks the row as seeded, and creator and createtime stamp the current user
				// and moment.
				basedataList.set("issys",isTrue);
				basedataList.set("creator", RequestContext.get().getUserId());
				basedataList.set("createtime", new Date());
				waitsave[i] = basedataList;
			}
			// Every row is saved in one call before the hook, so afterPreBaseEntityData runs only
			// after the seeded rows are stored.
			SaveServiceHelper.save(waitsave);
			afterPreBaseEntityData(scheme);
		}
	}

	protected abstract void afterPreBaseEntityData (DynamicObject scheme);

	/**
	 * Returns rows of {number, name, entitynumber}. An empty array saves nothing but still
	 * triggers afterPreBaseEntityData.
	 */
	protected abstract String[][] initPreData ();

	@Override
	public Map<String, DynamicObject> checkDimNumbers(DynamicObject scheme) {
		return new HashMap<>();
	}

	@Override
	public Map<String, DynamicObject> checkEnableMissDim( DynamicObject scheme) {
		return new HashMap<>();
	}

	@Override
	public String[][] getMissDim(Map<String, DynamicObject> targMissCheckDim) {
		return new String[][]{};
	}

	@Override
	public String byFrom() {
		return "2";
	}
}
