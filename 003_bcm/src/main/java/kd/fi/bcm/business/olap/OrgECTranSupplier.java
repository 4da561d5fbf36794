/*
 * Maps an entity member number to its currency number within one model and remembers each answer
 * per instance; the period, year, scenario and model-number accessors all return null.
 */
package kd.fi.bcm.business.olap;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;

public class OrgECTranSupplier implements IRelaMembSupplier<String, String> {
    private static final long serialVersionUID = 1L;
    private Long _modelId;
    private Map<String, String> snapshot;

    public OrgECTranSupplier(Long modelId) {
        _modelId = modelId;
        snapshot = new HashMap<>(1);
    }

    @Override
    public String access(String orgNum) {
        // containsKey is used here, so a null currency result is remembered too and is not loaded
        // again.
        if (!snapshot.containsKey(orgNum)) {
            snapshot.put(orgNum, getTranECNum(orgNum));
        }
        return snapshot.get(orgNum);
    }

    @Override
    public String getCurrentPeriod() {
        return null;
    }

    @Override
    public String getCurrentYear() {
        return null;
    }

    @Override
    public String getCurrentScenario() {
        return null;
    }

    @Override
    public String getModelNumber() {
        return null;
    }


    private String getTranECNum(String orgNum) {
        // Resolves the entity id by number in this model, loads the entity with its currency via
        // loadSingleFromCache, and returns the currency's number.
        long entityId = DimensionServiceHelper.getIdByNum("bcm_entitymembertree", this._modelId, orgNum);
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(entityId), "bcm_entitymembertree", "id, currency");
        return org.getString("currency.number");
    }
}
