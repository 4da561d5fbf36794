/*
 * Maps product codes to IProduct instances and gives one back by code, falling back to the
 * "DEFALUT" entry for any unknown code. The map is built once when the class loads, so each code
 * always returns the same shared instance.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.HashMap;
import java.util.Map;

public class ProductFactory {
    private static final Map<String, IProduct> products = new HashMap<String, IProduct>() {
        private static final long serialVersionUID = 1L;

        {
            put("NG", new NGProduct());
            put("NGACC", new NGACCProduct());
            put("MIDLIB", new MIDLIBProduct());
            put("EASACC", new EASACCProduct());
            put("EASREP", new EASREPProduct());
            put("DEFALUT", new DefaultProduct());
            put("JQ", new JQProduct());
            // "JQ" and "JQONLINE" get separate JQProduct instances of the same class.
            put("JQONLINE", new JQProduct());
            put("NGBGMODEL", new NGBGModelProduct());
            put("NGFRMODEL", new NGFRModelProduct());
            put("NGCMMODEL", new NGCMModelProduct());
            put("XEXTEND", new XExtendProduct());
            put("DI", new DIProduct());
            put("DI_MID", new DIMIDProduct());
            put("DI_MID_EX", new DIMIDEXProduct());
            put("DI_ISC_EX", new DIISCEXProduct());
        }
    };

    public static IProduct getInstance(String product){
        IProduct iProduct = products.get(product);
        // A null or unknown code gets the DefaultProduct instance instead of null.
        if(iProduct == null){
            iProduct = products.get("DEFALUT");
        }
        return iProduct;
    }
}
