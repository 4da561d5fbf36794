/*
 * Base class for writing integration results to a target. The constructor reads the trace,
 * currency and zero-versus-null settings from configuration and from the integration scheme.
 * output() then runs a fixed template: it first caches, for every member that appears in the
 * results, the target member it maps to. Next it calls handleGroupResult for each combine group
 * and then for each formula group, then doOutput, then afterOutput. Subclasses read the cache
 * through getTargMembNumbBySourceItem.
 */
package kd.fi.bcm.business.integrationnew.output;

import com.google.common.collect.HashMultimap;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromService;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.QFBuilder;

public abstract class AbstractOutput implements IOutput {

    protected IIntegrateContext _ctx;

    /**
     * Keys come from packDimAndMembKey; values pair the target member id with its number.
     */
    protected Map<String, Pair<Long, String>> srcMapTargMemb = new HashMap<>();//映射源与目标成员关系


    protected boolean isOpenTrace;
    protected boolean isDistinguish0AndNull;
    protected boolean multiCurrency;//源币种是多币种


    protected DataTrace2FromService dtfs;

    public AbstractOutput(IIntegrateContext ctx) {
        this._ctx = ctx;
        isOpenTrace = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_OPEN_DATATRACE.getNumber());
        long schemeId = ctx.getSchema().p1;
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme");
        String srcNum = scheme.getString("issrc.number");

        // Tracing stays on only when the global switch is set and the scheme's source number is
        // "NGACC".
        isOpenTrace = isOpenTrace && srcNum.equals("NGACC");

        dtfs = new DataTrace2FromService(ctx.getModel().p1);
        // Multi-currency applies only to an NGACC source for which getDefinedToCurrencyMap returns
        // a non-zero result.
        multiCurrency = (srcNum.equals("NGACC")
                && IntegrationUtil.getDefinedToCurrencyMap(_ctx) != 0);

        isDistinguish0AndNull = ConfigServiceHelper.getBoolParam(_ctx.getModel().p1, "isDistinguish0AndNull");
    }

    protected void beforeOutput() {
        collectMappedMembRela();
    }

    private void collectMappedMembRela() {
        // HashMultimap drops repeated member numbers per mapping id, so each member appears once
        // in the later in-filter.
        HashMultimap<Long, String> map = HashMultimap.create();
        _ctx.getResult().entrySet().forEach(entry -> {
            entry.getValue().getValueList().forEach(m -> {
                m.getMembItems().entrySet().forEach(e -> {
                    // The key is the dimension mapping id, found through the row's relation for
                    // the item's source dimension.
                    map.put(entry.getKey().getDimRelationBySrcDim(e.getKey()).getDimMappedId(), e.getValue());
                });
            });
        });

        if (!map.isEmpty()) {
            map.asMap().entrySet().forEach(e -> {
                // One query is run per mapping id, restricted to the members collected for that
                // id.
                QFBuilder qf = new QFBuilder();
                qf.add("dimmapid", "=", e.getKey());
                qf.add("issinglemapentry.srcmemnumber", "in", e.getValue());
                DataSet ds = IntegrationUtil.queryMemberMapped(qf, null);
                try {
                    while (ds.hasNext()) {
                        Row r = ds.next();
                        // A later row for the same key replaces an earlier one.
                        srcMapTargMemb.put(packDimAndMembKey(e.getKey(), r.getString("issinglemapentry.srcmemnumber")),
                                Pair.onePair(r.getLong("targmembid"), r.getString("targmembnumber")));
                    }
                } finally {
                    if (ds != null) {
                        ds.close();
                    }
                }
            });
        }

    }

    @Override
    public void output() {

        beforeOutput();
        for (MappedGroup group : _ctx.getCombineMappedGroup()) {
            this.handleGroupResult(group, _ctx.getResult());
        }
        for (MappedGroup group : _ctx.getFormulaMappedGroup()) {
            this.handleGroupResult(group, _ctx.getResult());
        }
        this.doOutput();
        afterOutput();
    }

    protected abstract void handleGroupResult(MappedGroup group, Map<MappedRow, ValueList> resultSet);

    protected abstract void doOutput();

    protected void afterOutput() {
        return;
    }

    /**
     * Returns the target member number, or null when the source member had no mapping row.
     */
    protected String getTargMembNumbBySourceItem(Long mapDimId, String memb) {
        Pair<Long, String> pair = srcMapTargMemb.get(packDimAndMembKey(mapDimId, memb));
        if (pair != null) {
            return pair.p2;
        } else {
            return null;
        }
    }

    /**
     * Example: mapping id 42 and member "1001" give the key "42|1001".
     */
    protected String packDimAndMembKey(Long mapDimId, String memb) {
        return mapDimId.toString() + "|" + memb;
    }
}
