/*
 * Describes the ledger source side, whose dimension rows live in bcm_isbaseentlist and are scoped
 * per scheme. preOutEntityData seeds six fixed rows for a scheme that has none, and getDimQFilter
 * restricts dimension lookups to the scheme on the form. getDimEntityName turns a row id back into
 * its entity number. The remaining IProduct methods return fixed values: no multi-select,
 * expressions allowed, and empty combine sequences, missing-dimension results and number maps.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class NGACCProduct implements IProduct {
    @Override
    public String getDimEntity() {
        return "bcm_isbaseentlist";
    }

    @Override
    public QFilter getDimQFilter(IDataModel dataModel, IFormView formView) {
        // 用核算体系作为过滤条件
        DynamicObject scheme = (DynamicObject) dataModel.getValue("scheme");
        // Needs the form's scheme field filled in; if it is null, the getLong call throws.
        return new QFilter("scheme", "=", scheme.getLong("id"));
    }

    @Override
    public QFilter getDimDetailQFilter(IDataModel dataModel, IFormView formView) {
        // The condition is always true, so detail rows are not narrowed at all.
        return QFilter.of("1=?", new Object[] { 1 });
    }

    @Override
    public void preOutEntityData(final DynamicObject scheme) {
        // 有则跳过
        boolean exists = QueryServiceHelper.exists("bcm_isbaseentlist", new QFilter[] {new QFilter("scheme", "=", scheme.get("id"))});
        // Seeds only when the scheme has no rows yet, so repeated calls add no duplicates; a
        // partial existing set is left unchanged.
        if(!exists) {
            // Each row holds the number, the localized name and the entity number, in that order,
            // matching indexes 0 to 2 below.
            final String[][] preData = this.initPreData();
            final DynamicObject[] waitsave = new DynamicObject[preData.length];
            boolean isTrue = true;
            for (int i = 0; i < preData.length; ++i) {
                final String[] row = preData[i];
                final DynamicObject basedataList = BusinessDataServiceHelper.newDynamicObject("bcm_isbaseentlist");
                basedataList.set("number", (Object)row[0]);
                basedataList.set("name", (Object)new LocaleString(row[1]));
                basedataList.set("entitynumber", (Object)row[2]);
                basedataList.set("scheme", (Object)scheme);
                // Marks every seeded row as system-made.
                basedataList.set("issys", (Object)isTrue);
                basedataList.set("creator", (Object)RequestContext.get().getUserId());
                basedataList.set("createtime", (Object)new Date());
                waitsave[i] = basedataList;
            }
            // All six rows are saved in a single call.
            SaveServiceHelper.save(waitsave);
        }
    }

    /**
     * The names load through resource keys, so they follow the user's language.
     */
    private String[][] initPreData() {
        return new String[][] { new String[] { "Entity",
                ResManager.loadKDString("核算主体", "IProduct_14", "fi-bcm-business", new Object[0]), "bos_org" },
                new String[] { "AccountBookType",
                        ResManager.loadKDString("账簿类型", "IProduct_15", "fi-bcm-business", new Object[0]),
                        "bd_accountbookstype" },
                new String[] { "AccountView",
                        ResManager.loadKDString("会计科目", "IProduct_2", "fi-bcm-business", new Object[0]),
                        "bd_accountview" },
                new String[] { "Period", ResManager.loadKDString("期间", "IProduct_4", "fi-bcm-business", new Object[0]),
                        "bd_period" },
                new String[] { "Currency", ResManager.loadKDString("币别", "IProduct_5", "fi-bcm-business", new Object[0]),
                        "bd_currency" },
                new String[] { "ChangeType",
                        ResManager.loadKDString("取数类型", "IProduct_6", "fi-bcm-business", new Object[0]), "bcm_fetchtype" }
        };
    }

    @Override
    public String getDimEntityName(Long id) {
        DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_isbaseentlist", "id, entitynumber", new QFilter[] {new QFilter("id", "=", id)});
        // Returns null when no row has that id.
        if (queryOne != null) {
            return queryOne.getString("entitynumber");
        }
        return null;
    }

    @Override
    public boolean isMulti(String entityName) {
        return false;
    }

    @Override
    public boolean hasExpr() {
        return true;
    }

    @Override
    public String[][] getCombineSeq() {
        // Empty arrays and maps are returned instead of null, so callers can loop over the results
        // without checks.
        return new String[0][];
    }

    @Override
    public Map<String, DynamicObject> checkDimNumbers(final DynamicObject scheme) {
        return new HashMap<>();
    }

    @Override
    public Map<String, DynamicObject> checkEnableMissDim(final DynamicObject scheme) {
        return new HashMap<>();
    }

    @Override
    public String[][] getMissDim(final Map<String, DynamicObject> targMissCheckDim) {
        return new String[0][];
    }

    @Override
    public String byFrom() {
        return null;
    }
}
