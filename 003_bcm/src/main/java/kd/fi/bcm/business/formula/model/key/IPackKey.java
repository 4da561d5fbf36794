/*
 * Contract for a key that groups formulas into packs. getKey computes it from a formula plus
 * dimension and member mappings, and equals and hashCode are redeclared.
 */
package kd.fi.bcm.business.formula.model.key;

import com.google.common.collect.HashMultimap;

import java.util.Map;

import kd.fi.bcm.business.formula.model.IFormula;

/**
 * Description:公式归集包组的key
 */
public interface IPackKey<T> {
    @Override
    boolean equals(Object obj);

    @Override
    int hashCode();

    T getKey(IFormula formula, Map<String, String> glDimToBcmDim, HashMultimap<String, String> glDimBcmMem2GlMems);
}
