/*
 * Describes the report-side external product through ten dimensions. Each one pairs a key with a
 * localized label and the base entity number that holds its members. Its combination order holds
 * only the account entity, it adds no data after base entities are prepared, and it reports no
 * expression support.
 */
package kd.fi.bcm.business.integration.mapping;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

class EASREPProduct extends AbstractOutProduct {

    /**
     * Returns true only for an empty entity name, because "".contains gives false for any
     * non-empty argument.
     */
    @Override
    public boolean isMulti(String entityName) {
        if("".contains(entityName)) {
            return true;
        }
        return false;
    }

    /**
     * DataElement takes the "取数类型" label here, the same label that AccessType uses on the
     * account-side product.
     */
    @Override
    protected String[][] initPreData() {
        return new String[][]{
                new String[]{"Entity", ResManager.loadKDString("组织","IProduct_1","fi-bcm-business",new Object[]{}), "ds_orgunit"},
                new String[]{"ReportItem", ResManager.loadKDString("报表项目","IProduct_9","fi-bcm-business",new Object[]{}), "ds_rptitem"},
                new String[]{"Reportperiod", ResManager.loadKDString("报表周期","IProduct_10","fi-bcm-business",new Object[]{}), "ds_reportperiod"},
                new String[]{"Year", ResManager.loadKDString("年度","IProduct_3","fi-bcm-business",new Object[]{}), "ds_fiscalyear"},
                new String[]{"Period", ResManager.loadKDString("期间","IProduct_4","fi-bcm-business",new Object[]{}), "ds_fiscalperiod"},
                new String[]{"ReportType", ResManager.loadKDString("报表类型","IProduct_11","fi-bcm-business",new Object[]{}), "ds_reporttype"},
                new String[]{"Currency", ResManager.loadKDString("币别","IProduct_5","fi-bcm-business",new Object[]{}), "ds_currency"},
                new String[]{"DataElement", ResManager.loadKDString("取数类型","IProduct_6","fi-bcm-business",new Object[]{}), "ds_dataelement"},
                new String[]{"Customer", ResManager.loadKDString("客户","IProduct_12","fi-bcm-business",new Object[]{}), "ds_customer"},
                new String[]{"Supplier", ResManager.loadKDString("供应商","IProduct_13","fi-bcm-business",new Object[]{}), "ds_supplier"}
        };
    }

    /**
     * The only combination entry is ds_account, even though the dimension list above has no
     * Account row.
     */
    @Override
    public String[][] getCombineSeq() {
        return new String[][]{
                new String[]{"ds_account",ResManager.loadKDString("科目","IProduct_0","fi-bcm-business",new Object[]{})}
        };
    }

    /**
     * No extra records are created once base entity data has been prepared.
     */
    @Override
    protected void afterPreBaseEntityData(DynamicObject scheme) {

    }

    /**
     * Reports that this product does not support expressions.
     */
    @Override
    public boolean hasExpr() {
        return false;
    }

}
