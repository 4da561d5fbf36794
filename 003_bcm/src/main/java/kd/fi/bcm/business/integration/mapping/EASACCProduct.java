/*
 * Sets up the account-side external product: it declares six dimensions, each with a localized
 * label and the base entity that holds its members, plus the combination order for account and
 * access type. Once base entity data has been prepared for a scheme, afterPreBaseEntityData adds
 * more records tied to the id of the scheme's "isscheme" object. It first registers one
 * base-entity list entry per auxiliary item type. It then adds a customer record, a "*"
 * access-type record and a supplier record, each only if a record with that number is not already
 * stored for that id.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.GlobalIdUtil;

class EASACCProduct extends AbstractOutProduct {

    @Override
    public boolean isMulti(String entityName) {
        // "".contains(entityName) is true only when entityName is the empty string, so every
        // non-empty entity name reports false.
        if("".contains(entityName)) {
            return true;
        }
        return false;
    }

    /**
     * Each row is {dimension key, localized display label, base entity number}.
     */
    @Override
    protected String[][] initPreData() {
        return new String[][]{
                new String[]{"Entity", ResManager.loadKDString("组织","IProduct_1","fi-bcm-business",new Object[]{}), "ds_orgunit"},
                new String[]{"Account", ResManager.loadKDString("会计科目","IProduct_2","fi-bcm-business",new Object[]{}), "ds_account"},
                new String[]{"Year", ResManager.loadKDString("年度","IProduct_3","fi-bcm-business",new Object[]{}), "ds_fiscalyear"},
                new String[]{"Period", ResManager.loadKDString("期间","IProduct_4","fi-bcm-business",new Object[]{}), "ds_fiscalperiod"},
                new String[]{"Currency", ResManager.loadKDString("币别","IProduct_5","fi-bcm-business",new Object[]{}), "ds_currency"},
                new String[]{"AccessType", ResManager.loadKDString("取数类型","IProduct_6","fi-bcm-business",new Object[]{}), "ds_changetype"}
        };
    }

    /**
     * Each pair is {base entity number, localized label}, listed in combination order with account
     * first and access type second.
     */
    @Override
    public String[][] getCombineSeq() {
        return new String[][]{
                {"ds_account",ResManager.loadKDString("科目","IProduct_0","fi-bcm-business",new Object[]{})},
                {"ds_changetype",ResManager.loadKDString("取数类型","IProduct_6","fi-bcm-business",new Object[]{})}

        };
    }

    @Override
    protected void afterPreBaseEntityData(DynamicObject scheme) {
        // Auxiliary item registration reads the full scheme, while the later seeding steps need
        // only the scheme's "isscheme" object and its id.
        addAssitGRP(scheme);
        DynamicObject dynamicObject = scheme.getDynamicObject("isscheme");
        // addCustomer returns the "isscheme" id whether or not it saved anything, and addSupplier
        // uses that value as its ssid.
        Long ssid = addCustomer(dynamicObject);
        addAccessType(dynamicObject);
        addSupplier(ssid);
    }

    /**
     * Adds a wildcard access type, with number and name both "*", for the given "isscheme" id.
     */
    private void addAccessType(DynamicObject dynamicObject) {
        Long ssid = dynamicObject.getLong("id");
            // Checking on ssid plus number keeps repeated runs from storing a second "*" record
            // for the same id.
            if (!QueryServiceHelper.exists("ds_changetype" , QFilter.of("ssid = ? and number = ?",
                    ssid, "*").toArray())) {
                // 取数类型
                DynamicObject accessType = BusinessDataServiceHelper.newDynamicObject("ds_changetype");
                accessType.set("ssid", ssid);
                accessType.set("soid",  GlobalIdUtil.genStringId());
                accessType.set("number", "*");
                accessType.set("name", "*");
                // The id is stored as the string form of a newly generated global long id, while
                // soid gets its own generated string id.
                accessType.set("id", String.valueOf(GlobalIdUtil.genGlobalLongId()));
                SaveServiceHelper.save(new DynamicObject[]{accessType});
            }
    }

    /**
     * Adds the supplier record numbered "InternalCompanyDefaultAll" for this ssid, but only when
     * no such record exists.
     */
    private void addSupplier(Long ssid) {
        if (!QueryServiceHelper.exists("ds_supplier" , QFilter.of("ssid = ? and number = ?",
                 ssid, "InternalCompanyDefaultAll").toArray())) {
            // 供应商
            DynamicObject supplier = BusinessDataServiceHelper.newDynamicObject("ds_supplier");
            supplier.set("ssid", ssid);
            supplier.set("soid",  GlobalIdUtil.genStringId());
            supplier.set("number", "InternalCompanyDefaultAll");
            supplier.set("name", ResManager.loadKDString("供应商往来组织映射","IProduct_7","fi-bcm-business",new Object[]{}));
            supplier.set("id", String.valueOf(GlobalIdUtil.genGlobalLongId()));
            SaveServiceHelper.save(new DynamicObject[]{supplier});
        }
    }

    /**
     * Adds the customer record numbered "InternalCompanyDefaultAll" under the same rule as the
     * supplier record.
     */
    private Long addCustomer(DynamicObject dynamicObject) {
        Long ssid = dynamicObject.getLong("id");
            if (!QueryServiceHelper.exists("ds_customer" , QFilter.of("ssid = ? and number = ?",
                    ssid, "InternalCompanyDefaultAll").toArray())) {
                // 客户
                DynamicObject customer = BusinessDataServiceHelper.newDynamicObject("ds_customer");
                customer.set("ssid", ssid);
                customer.set("soid",  GlobalIdUtil.genStringId());
                customer.set("number", "InternalCompanyDefaultAll");
                customer.set("name", ResManager.loadKDString("客户往来组织映射","IProduct_8","fi-bcm-business",new Object[]{}));
                customer.set("id", String.valueOf(GlobalIdUtil.genGlobalLongId()));
                SaveServiceHelper.save(new DynamicObject[]{customer});
            }
            return ssid;
    }

    /**
     *
     * @Description 辅助项基础资料
     * @param scheme
     **/
    private void addAssitGRP(DynamicObject scheme) {
        // Loads every auxiliary item type whose ssid equals the id of the scheme's "isscheme"
        // object.
        DynamicObjectCollection asstactitems = QueryServiceHelper.query("ds_asstacttype", "id,number,name,ssid,soid,entity",
                new QFilter[]{
                        new QFilter("ssid", "=", Long.valueOf(scheme.getDynamicObject("isscheme").getLong("id")))
                });
        //待保存的基础资料
        List<DynamicObject> waitSave = new ArrayList<>();
        asstactitems.forEach(as -> {
            if(StringUtils.isNotEmpty(as.getString("entity"))) {
                String entity = as.getString("entity");
                // This name is tested before the general "T_BD" prefix rule because it also starts
                // with "T_BD". Testing it first sends it to ds_asstact instead of
                // "ds_generalasstacttype".
                if("T_BD_GeneralAsstActType".equalsIgnoreCase(entity)) {
                    newBaseDyn(scheme, waitSave, as, "ds_asstact");
                }else if(entity.toUpperCase(Locale.ENGLISH).startsWith("T_BD")) {
                    // For example, "T_BD_Customer" becomes "ds_customer". Rows whose entity
                    // matches none of the three prefixes add no entry.
                    entity = entity.replace("T_BD","ds").toLowerCase(Locale.ENGLISH);
                    newBaseDyn(scheme, waitSave, as, entity);
                }else if(entity.toUpperCase(Locale.ENGLISH).startsWith("T_ORG")) {
                    entity = entity.replace("T_ORG","ds").toLowerCase(Locale.ENGLISH);
                    newBaseDyn(scheme, waitSave, as, entity);
                }else if(entity.toUpperCase(Locale.ENGLISH).startsWith("T_FS")) {
                    entity = entity.replace("T_FS","ds").toLowerCase(Locale.ENGLISH);
                    newBaseDyn(scheme, waitSave, as, entity);
                }
            }
        });
        // All entries go out in a single batch save, and the save is skipped when no row produced
        // an entry.
        if(waitSave.size() > 0){
            SaveServiceHelper.save(waitSave.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Builds a bcm_isbaseentlist entry and adds it to waitSave without saving it. The entry copies
     * the item's number and name, records the derived entity number and the scheme, is flagged as
     * a system entry, and stamps the current user and time.
     */
    private void newBaseDyn(DynamicObject scheme, List<DynamicObject> waitSave, DynamicObject as, String entity) {
        boolean isTrue = true;
        DynamicObject basedataList = BusinessDataServiceHelper.newDynamicObject("bcm_isbaseentlist");
        basedataList.set("number", as.getString("number"));
        basedataList.set("name", new LocaleString(as.getString("name")));
        basedataList.set("entitynumber", entity);
        basedataList.set("scheme", scheme);
        basedataList.set("issys", isTrue);
        basedataList.set("creator", RequestContext.get().getUserId());
        basedataList.set("createtime", new Date());
        waitSave.add(basedataList);
    }

    /**
     * Reports expression support for this product.
     */
    @Override
    public boolean hasExpr() {
        return true;
    }

}
