/*
 * Middle-library product whose dimensions are the scheme's own bcm_isbaseentlist records. The form
 * filter picks the records of the scheme held in the data model, and the detail filter restricts
 * nothing. Presetting base data runs only for a scheme with no base entries yet. With its empty
 * preset table, no records are created. Its missing-dimension checks return empty results, byFrom
 * returns null and the combine order is empty.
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
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class MIDLIBProduct implements IProduct {

	@Override
	public String getDimEntity() {
		return "bcm_isbaseentlist";
	}

	@Override
	public QFilter getDimQFilter(IDataModel dataModel, IFormView formView) {
		DynamicObject scheme = (DynamicObject) dataModel.getValue("scheme");
		// Throws if the data model has no scheme set, since the id is read straight from it.
		return new QFilter("scheme", QCP.equals, scheme.getLong("id"));
	}

	@Override
	public QFilter getDimDetailQFilter(IDataModel dataModel, IFormView formView) {
		// The condition 1=1 always holds, so detail lists are not restricted.
		return QFilter.of("1=?",1);
	}

	@Override
	public void preOutEntityData(DynamicObject scheme) {
		boolean isTrue = true;
		// Presetting happens only once per scheme: if any base entry already exists, nothing is
		// created.
		boolean exists = QueryServiceHelper.exists("bcm_isbaseentlist", new QFilter[] { new QFilter("scheme", QCP.equals, scheme.get("id")) });
		if (!exists) {
			String[] row;
			String[][] preData = initPreData();
			// One record per preset row; initPreData returns no rows, so an empty array is saved.
			DynamicObject[] waitsave = new DynamicObject[preData.length];
			for (int i = 0; i < preData.length; i++) {
				row = preData[i];
				DynamicObject basedataList = BusinessDataServiceHelper.newDynamicObject("bcm_isbaseentlist");
				basedataList.set("number", row[0]);
				// The name is stored as a LocaleString built from the row's text.
				basedataList.set("name", new LocaleString(row[1]));
				basedataList.set("entitynumber", row[2]);
				basedataList.set("scheme", scheme);
				basedataList.set("issys", isTrue);
				basedataList.set("creator", RequestContext.get().getUserId());
				basedataList.set("createtime", new Date());
				waitsave[i] = basedataList;
			}
			SaveServiceHelper.save(waitsave);
		}
	}

	private String[][] initPreData() {
        return new String[][]{

        };
	}

    @Override
    public String getDimEntityName(Long id) {
    	// Returns the entitynumber of the base entry with this id, or null when no such record
    	// exists.
    	DynamicObject queryOne  = QueryServiceHelper.queryOne("bcm_isbaseentlist", "id, entitynumber", new QFilter[]{new QFilter("id", "=", id)});
    	if(queryOne!=null) {
    		return queryOne.getString("entitynumber");
    	}
        return null;
    }

	@Override
	public boolean isMulti(String entityName) {
		// No entity of this product is treated as multi-valued.
		return false;
	}

    @Override
    public Map<String, DynamicObject> checkDimNumbers(DynamicObject scheme) {
       // An empty map means no target dimension is reported as missing.
       return  new HashMap<>();
    }

    @Override
    public Map<String, DynamicObject> checkEnableMissDim(DynamicObject scheme) {
    	 return new HashMap<>();
    }

    @Override
    public String[][] getMissDim(Map<String, DynamicObject> targMissCheckDim) {
        // No missing dimensions are reported.
        return new String[0][];
    }

	@Override
	public String byFrom() {
		// No mapping direction is given for this product.
		return null;
	}

	@Override
	public String[][] getCombineSeq() {
		return new String[0][];
	}

}
