/*
 * Lists the entity types that are exported with a model's dimensions and collects the extra record
 * keys to export alongside them. fillExtraEntityPks first adds the model itself and its data
 * source. It then visits each dimension of the model, queries the member entity named by that
 * dimension's membermodel, and gathers the member ids. For the account and entity member trees, it
 * also gathers the structure-part ids that each member points to. filterPks decides which
 * dimensions keep their system members, and the resulting entity-to-keys map is returned to the
 * caller.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * @Description WM维度&成员
 */
@TransferComponent(entityNumber = "bcm_dimension")
public class DimensionOutComponent extends AbstractModelOutComponent {

    public DimensionOutComponent(TransferContext context) {
        super(context);
    }

    @Override
    public List<String> listRelativeMainEntityNames() {
        // Arrays.asList gives a fixed-size list, so callers cannot add names to it.
        return Arrays.asList(
                "bcm_cslscheme",
                "bcm_icmembertree",
                "bcm_enumitem",
                "bcm_enumvalue",
                "bcm_definedpropertyvalue",
                "bcm_dimension",
                "bcm_entitymember",
                "bcm_accountmember",
                "bcm_accountscale",
                "bcm_fymember",
                "bcm_periodmember",
                "bcm_scenemember",
                "bcm_processmember",
                "bcm_currencymember",
                "bcm_audittrialmember",
                "bcm_changetypemember",
                "bcm_intercompanymember",
                "bcm_rulemember",
                "bcm_userdefinedmember",
                "bcm_datasortmember",
                "bcm_mycompanymember",
                "bcm_aggshieldrule",
                "bcm_aggshieldruledis",
                "bcm_defaultvalue",
                "bcm_aggshieldruledis",
                "bcm_dimension_ext",
                "bcm_membofextend",
                "bcm_structofextend");
    }

    @Override
    protected Map<EntityName, Set<Object>> fillExtraEntityPks(Set<Object> filterPks, Map<EntityName, Set<Object>> basicEntityPks) {
        Map<EntityName, Set<Object>> result = new HashMap<>(8);
        result.put(new EntityName("bcm_model"),
                quickLoadAllPks("bcm_model", "id", Collections.singleton(context.getModelId())));
        // The row from queryOne is used directly, so the model must exist; its datasource id is
        // placed under bcm_datasourceedit as read, even when it is 0.
        long dataSourceId = QueryServiceHelper.queryOne("bcm_model", "datasource", new QFilter[]{new QFilter("id", "=", context.getModelId())}).getLong("datasource");
        Set<Object> dataSourceIds = new HashSet<>(16);
        dataSourceIds.add(dataSourceId);
        result.put(new EntityName("bcm_datasourceedit"), dataSourceIds);
        // Every dimension of the model is visited; the filter built below only changes which of
        // its members are taken.
        DynamicObjectCollection dimensions = QueryServiceHelper.query("bcm_dimension", "id,number,membermodel", new QFilter("model.id", "=", context.getModelId()).toArray());
        //考虑维度隐藏的情况仅更新维度下选取的公共成员
        for (DynamicObject dimensionDy : dimensions) {
            MainEntityType dimensionEntityType = EntityMetadataCache.getDataEntityType(dimensionDy.getString("membermodel"));
            EntityName entityName = new EntityName(dimensionEntityType.getName());
            QFBuilder filterBuilder = new QFBuilder();
            filterBuilder.add("model.id", "=", context.getModelId());
            filterBuilder.add("dimension.id", "=", dimensionDy.getLong("id"));
            // A non-empty filterPks that lacks this dimension limits it to non-system members. For
            // example, with filterPks {1001}, dimension 1001 exports all its members and dimension
            // 1002 only those with issysmember 0. With an empty filterPks, every dimension exports
            // all its members.
            if (!CollectionUtils.isEmpty(filterPks) && !filterPks.contains(dimensionDy.getLong("id"))) {
                filterBuilder.add("issysmember", "=", 0);
            }
            //特殊处理
            //考虑账户、实体维度的情况下 结构和成员的处理
            if ("bcm_accountmembertree".equals(dimensionEntityType.getName())) {
                Set<Object> ids = new HashSet<>(16);
                Set<Object> partIds = new HashSet<>(16);
                // try-with-resources closes the DataSet even when reading a row fails.
                try (DataSet rows = QueryServiceHelper.queryDataSet("bcm", dimensionEntityType.getName(), "id,accountpart.id", filterBuilder.toArray(), null)) {
                    while (rows.hasNext()) {
                        Row member = rows.next();
                        ids.add(member.getLong("id"));
                        partIds.add(member.getLong("accountpart.id"));
                    }
                }
                // put replaces any set already stored under these names, unlike the merge done in
                // the general branch.
                result.put(entityName, ids);
                result.put(new EntityName("bcm_structofaccountp"), partIds);
            } else if ("bcm_entitymembertree".equals(dimensionEntityType.getName())) {
                Set<Object> ids = new HashSet<>(16);
                Set<Object> partIds = new HashSet<>(16);
                try (DataSet rows = QueryServiceHelper.queryDataSet("bcm", dimensionEntityType.getName(), "id,entitypart.id", filterBuilder.toArray(), null)) {
                    while (rows.hasNext()) {
                        Row member = rows.next();
                        ids.add(member.getLong("id"));
                        partIds.add(member.getLong("entitypart.id"));
                    }
                }
                result.put(entityName, ids);
                result.put(new EntityName("bcm_entitymemberpart"), partIds);

            } else {
                Set<Object> memberIds = new HashSet<>(10);
                try (DataSet rows = QueryServiceHelper.queryDataSet("bcm", dimensionEntityType.getName(), "id", filterBuilder.toArray(), null)) {
                    while (rows.hasNext()) {
                        Row next = rows.next();
                        memberIds.add(next.getLong("id"));
                    }
                }
                // An empty member set is not stored, so a dimension with no matching members adds
                // no key; computeIfAbsent merges dimensions that share one member entity.
                if (!CollectionUtils.isEmpty(memberIds)) {
                    result.computeIfAbsent(entityName, k -> new HashSet<>(10)).addAll(memberIds);
                }
            }
        }
        return result;
    }
}
