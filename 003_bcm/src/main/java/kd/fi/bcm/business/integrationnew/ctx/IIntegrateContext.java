/*
 * Declares the shared state an integration run reads and writes: the source model, scheme,
 * currency, fiscal year, period and org as id/number pairs, their mapped counterparts, the mapped
 * groups and dimension model, the member caches, the template ids, a free-form parameter map and
 * the row-to-value result map. IntegrateContext implements most of these getters by building the
 * value on first call and keeping it. getServiceMappedGroup in IntegrateContext needs
 * setServiceMappedGroupSupplier to have been called first.
 */
package kd.fi.bcm.business.integrationnew.ctx;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.dimension.data.MemberMsgCache;
import kd.fi.bcm.business.dimension.data.MemberNumToIdCache;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedMembItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.service.AbstractIntegrateService;
import kd.fi.bcm.business.integrationnew.service.IServiceMappedGroupSupplier;
import kd.fi.bcm.common.Pair;

public interface IIntegrateContext {

    List<MappedGroup> getCombineMappedGroup();

    List<MappedGroup> getFormulaMappedGroup();

    MappedDimItem getMappedDimItemById(Long dimId);

    Pair<Long, String> getSchema();

    Pair<Long, String> getCurrency();

    Pair<Long, String> getFy();

    Pair<Long, String> getPeriod();

    Pair<Long, String> getOrg();

    Pair<Long, String> getModel();

    /**
     * In IntegrateContext, setting a mapped value before its getter runs replaces the lookup that
     * the getter would otherwise perform.
     */
    void setMapOrg(Pair<Long, String> mapOrg);

    Pair<Long, String> getMapOrg();

    void setMapCurrency(Pair<Long, String> mapCurrency);

    Pair<Long, String> getMapCurrency();

    void setMapFy(Pair<Long, String> mapFy);

    Pair<Long, String> getMapFy();

    void setMapPeriod(Pair<Long, String> mapPeriod);

    Pair<Long, String> getMapPeriod();

    <T> T getCustomParam(String key);

    <T> void putCustomParam(String key, T val);

    /**
     * Records the values produced for one mapped row; getResult returns every pair recorded so
     * far.
     */
    void mapRow2Value(MappedRow row, ValueList value);

    Map<MappedRow, ValueList> getResult();

    Map<Object, DimMappedRelation.DimAndDefValRela> getSourceDefaultValsMap();

    Map<Object, DimMappedRelation.DimAndDefValRela> getTargetDefaultValsMap();

    DimMappedRelation getMappedRelation();

    MemberNumToIdCache getIdsCache();

    MemberMsgCache getMemsCache();

    List<MappedGroup> getServiceMappedGroup();

    void setServiceMappedGroupSupplier(IServiceMappedGroupSupplier supplier);

    boolean isNonLeafMemb(MappedMembItem item);

    Set<Long> getTemplateIds();

    Set<Long> getAllVersionTemplateIds();

    Class<? extends AbstractIntegrateService> getServiceClass();
}
