/*
 * Carries the source and target products, the integration scheme and an optional MappingProperty
 * for one integration, and answers questions about the products' types. The scheme-based
 * constructors resolve both products through ProductFactory from the scheme's issrc and istarg
 * numbers. The property is either passed in or built by MappingPropertyFactory. MappingBuilder
 * reads the property when it is constructed, so a context used for building mappings needs one
 * set.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.integration.di.service.AbstractDIIntegrateService;
import kd.fi.bcm.business.integrationnew.service.AbstractIntegrateService;

/**
 * 映射上下文
 */
public class MappingContext {
    private IProduct source; // 源产品
    private IProduct target; // 目标产品
    private DynamicObject scheme; //方案
    private MappingProperty property;

    /**
     * Leaves scheme and property null.
     */
    public MappingContext(IProduct source, IProduct target) {
        this.source = source;
        this.target = target;
    }

    public MappingContext(DynamicObject scheme) {
        String srcProNumber = scheme.getDynamicObject("issrc").getString("number");
        String targProNumber = scheme.getDynamicObject("istarg").getString("number");
        this.source = ProductFactory.getInstance(srcProNumber);
        this.target = ProductFactory.getInstance(targProNumber);
        this.scheme = scheme;
    }

    public MappingContext(DynamicObject scheme, MappingProperty property) {
        this(scheme);
        this.property = property;
    }

    /**
     * With initProperty false, the property stays null.
     */
    public MappingContext(DynamicObject scheme, boolean initProperty) {
        this(scheme);
        if (initProperty) {
            this.property = MappingPropertyFactory.getInstance(source, target); //获取映射关系
        }
    }

    // 简化判断源是否NG
    public boolean isSrcNg() {
        return this.source instanceof NGProduct;
    }

    //简化判断源是否新一代报表模型
    public boolean isSrcFRModel() {
        return this.source instanceof NGFRModelProduct;
    }

    //简化判断源是否新一代合并模型
    public boolean isSrcCMModel() {
        return this.source instanceof NGCMModelProduct;
    }

    public boolean isSrcBGModel() {
        return this.source instanceof NGBGModelProduct;
    }

    public IProduct getSource() {
        return source;
    }

    public IProduct getTarget() {
        return target;
    }

    //返回集成双方中的NG产品
    public IProduct getNGProduct() {
        if (isSrcNg()) {
            return source;
        }
        return target;
    }

    public DynamicObject getScheme() {
        return scheme;
    }

    public MappingProperty getProperty() {
        return property;
    }

    /**
     * Each call builds a fresh property from the factory instead of using the stored one and
     * passes this context to it; getDIIntegrateService works the same way.
     */
    public List<Class<? extends AbstractIntegrateService>> getIntegrateService() {
        return MappingPropertyFactory.getInstance(this.source, this.target).getIntegrateService(this);
    }
    public List<Class<? extends AbstractDIIntegrateService>> getDIIntegrateService() {
        return MappingPropertyFactory.getInstance(this.source, this.target).getDIIntegrateService(this);
    }
}
