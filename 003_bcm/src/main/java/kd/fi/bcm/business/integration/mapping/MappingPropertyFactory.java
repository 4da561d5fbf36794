/*
 * Picks the MappingProperty for a pair of products by testing their runtime types in a fixed
 * order, with the first matching branch winning. The EASACC, EASREP, NGACC, MIDLIB and JQ products
 * match an NGProduct in either direction. The model, XExtend and DI products match only as source
 * with an NGProduct target.
 */
package kd.fi.bcm.business.integration.mapping;

/**
 * 映射属性工厂(映射生成)
 *
 */
public class MappingPropertyFactory {

    /**
     * 根据源、目标产品类型获取映射属性
     */
    public static MappingProperty getInstance(IProduct srcPro, IProduct targPro) {
        // Either order matches here, so one property serves both directions, and MappingBuilder
        // chooses columns by comparing the actual source with the property's from-class.
        if ((srcPro instanceof EASACCProduct && targPro instanceof NGProduct)
                || (srcPro instanceof NGProduct && targPro instanceof EASACCProduct)) {
            return new EASACC2NGMappingProperty();
        } else if ((srcPro instanceof EASREPProduct && targPro instanceof NGProduct)
                || (srcPro instanceof NGProduct && targPro instanceof EASREPProduct)) {
            return new EASREP2NGMappingProperty();
        } else if ((srcPro instanceof NGACCProduct && targPro instanceof NGProduct)
                || (srcPro instanceof NGProduct && targPro instanceof NGACCProduct)) {
            return new NGACC2NGMappingProperty();
        } else if ((srcPro instanceof MIDLIBProduct && targPro instanceof NGProduct)
                || (srcPro instanceof NGProduct && targPro instanceof MIDLIBProduct)) {
            return new MIDLIB2NGMappingProperty();
        } else if ((srcPro instanceof JQProduct && targPro instanceof NGProduct)
                || (srcPro instanceof NGProduct && targPro instanceof JQProduct)) {
            return new JQ2NGMappingProperty();
        } else if (srcPro instanceof NGBGModelProduct && targPro instanceof NGProduct) {
            // The three model products share one property class, told apart by the number and
            // class passed in.
            return new Model2NGMappingProperty(3, NGBGModelProduct.class);
        } else if (srcPro instanceof NGFRModelProduct && targPro instanceof NGProduct) {
            return new Model2NGMappingProperty(2, NGFRModelProduct.class);
        } else if (srcPro instanceof NGCMModelProduct && targPro instanceof NGProduct) {
            return new Model2NGMappingProperty(1, NGCMModelProduct.class);
        } else if (srcPro instanceof XExtendProduct && targPro instanceof NGProduct) {
            return new XExtend2NGMappingProperty();
        } else if (srcPro instanceof DIProduct && targPro instanceof NGProduct) {
            return new DI2NGMappingProperty();
        } else if (srcPro instanceof DIMIDProduct && targPro instanceof NGProduct) {
            return new DIMID2NGMappingProperty();
        } else if (srcPro instanceof DIMIDEXProduct && targPro instanceof NGProduct) {
            return new DIMIDEX2NGMappingProperty();
        } else if (srcPro instanceof DIISCEXProduct && targPro instanceof NGProduct) {
            return new DIISCEX2NGMappingProperty();
        }

        // Fallback: a plain property with the actual classes as from and to and with empty tables,
        // so buildPreData on it builds and saves nothing.
        return new MappingProperty(srcPro.getClass(), targPro.getClass());
    }

}
