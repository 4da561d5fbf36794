/*
 * Immutable value for one static share relation type, with a factory that collects a model's
 * settings through a callback into a map keyed by type number.
 */
package kd.fi.bcm.formplugin.invest.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.fi.bcm.business.invest.function.TripleConsumer;
import kd.fi.bcm.business.invest.helper.InvRelationTypeHelper;

/**
 * Setting of one static share relation type of a model: its number, name and whether it is used.
 */
public class InvRelaTypeConfigUtil {
    private final String number;
    private final ILocaleString name;
    private final boolean inUse;

    public InvRelaTypeConfigUtil(String number, ILocaleString name, boolean inUse) {
        this.number = number;
        this.name = name;
        this.inUse = inUse;
    }

    /** The relation type settings of the model, keyed by type number. */
    public static Map<String, InvRelaTypeConfigUtil> getInvRelaTypeConfig(Long modelId) {
        Map<String, InvRelaTypeConfigUtil> map = new HashMap<>(32);
        InvRelationTypeHelper.consumeStaticRelationsType(modelId,
                (TripleConsumer<String, ILocaleString, Boolean>) (number, name, isUse) -> map.put(number, new InvRelaTypeConfigUtil(number, name, Boolean.TRUE.equals(isUse))));
        return map;
    }

    public String getNumber() {
        return number;
    }

    public ILocaleString getName() {
        return name;
    }

    public boolean getInUse() {
        return inUse;
    }
}
