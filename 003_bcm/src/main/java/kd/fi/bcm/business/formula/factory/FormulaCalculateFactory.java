/*
 * Creates a new object for a formula name by looking up its class in FormulaRegister and calling
 * the class's no-argument constructor. Handler classes are looked up on every call, while model
 * classes are cached in ThreadCache under the formula name. Both paths turn reflection failures
 * into a KDBizException that carries the class name and the cause.
 */
package kd.fi.bcm.business.formula.factory;

import kd.bos.cache.ThreadCache;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.calculate.ICalculateHandle;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.register.FormulaRegister;

/**
 * Formula Calculate Factory
 */
public class FormulaCalculateFactory {

    public static <T extends ICalculateHandle<?>> T getCalculateHandle(String formulaName) {
        Class<? extends ICalculateHandle<?>> clazz = FormulaRegister.getCalculateClazz(formulaName);
        try {
            return (T) clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new KDBizException(String.format("new instance class %s fail,cause:%s", clazz.getName(), e.getMessage()));
        }
    }

    public static <T extends IFormula> T getFormulaModel(String formulaName) {
        // The cache key is the bare formula name, so a second request for the same name reuses the
        // class found first.
        Class<? extends IFormula> clazz = (Class) ThreadCache.get(formulaName, () -> FormulaRegister.getFormulaModelClazz(formulaName));
        try {
            T t = (T) clazz.newInstance();
            // Each model is given the name it was requested under before it is returned.
            t.setFormulaName(formulaName);
            return t;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new KDBizException(String.format("new instance class %s fail,cause:%s", clazz.getName(), e.getMessage()));
        }
    }
}
