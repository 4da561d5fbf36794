/*
 * Loads source rows for an integration run from a data entity and returns them as a StdMdDataSet.
 * The entity is the one named by the "middlelib" custom parameter, or "bcm_dsmddata" when that
 * parameter is absent. doLoadData maps the context's org, currency, year and period back to source
 * members through SingleMapModel. validateAndSetPair applies the wildcard fallbacks, and
 * getQfBuilder turns the four members into a filter. buildResultSet then queries the entity and
 * copies each row's non-empty values into a StdMdRow. The selector, entity number, filter, order
 * and result building are protected hooks that subclasses can override.
 */
package kd.fi.bcm.business.integrationnew.provider.standard2my;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.provider.AbstractDataProvider;
import kd.fi.bcm.business.integrationnew.util.SingleMapModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;

public class StandardMultiDataProvider extends AbstractDataProvider {

    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(StandardMultiDataProvider.class);
    private String entity_number;
    private SingleMapModel singleMapModel;
    private DimensionMsgCache dim;
    private String multidata_entity_number = "bcm_dsmddata";
    private final static String ALL = "*";

    public StandardMultiDataProvider(IIntegrateContext ctx) {
        super(ctx);
        // The entity is fixed once here, so every later query from this instance reads the same
        // entity.
        if (_ctx.getCustomParam("middlelib") != null) {
            entity_number = (String) _ctx.getCustomParam("middlelib");
        } else {
            entity_number = multidata_entity_number;
        }
        log.info("dataprovider--middlelib:" + entity_number);
        // The dimension cache is keyed by the model id (p1), and doLoadData uses it to resolve
        // dimension ids by number.
        this.dim = new DimensionMsgCache(_ctx.getModel().p1);
        this.singleMapModel = new SingleMapModel(_ctx);
    }

    @Override
    protected IDataSet<IRow> doLoadData() {
        // Prepares the mapping for the four dimensions whose source members are looked up just
        // below.
        singleMapModel.buildTar(dim.getDimId(DimTypesEnum.ENTITY.getNumber()));
        singleMapModel.buildTar(dim.getDimId(DimTypesEnum.CURRENCY.getNumber()));
        singleMapModel.buildTar(dim.getDimId(DimTypesEnum.YEAR.getNumber()));
        singleMapModel.buildTar(dim.getDimId(DimTypesEnum.PERIOD.getNumber()));
        // getSrc can yield null when the context member has no direct mapping, and
        // validateAndSetPair handles that case.
        Pair<Long, String> orgPair = singleMapModel.getSrc(DimTypesEnum.ENTITY.getNumber(), _ctx.getOrg().p2);
        Pair<Long, String> curPair = singleMapModel.getSrc(DimTypesEnum.CURRENCY.getNumber(), _ctx.getCurrency().p2);
        Pair<Long, String> fyPair = singleMapModel.getSrc(DimTypesEnum.YEAR.getNumber(), _ctx.getFy().p2);
        Pair<Long, String> periodPair = singleMapModel.getSrc(DimTypesEnum.PERIOD.getNumber(), _ctx.getPeriod().p2);

        orgPair = validateAndSetPair(DimTypesEnum.ENTITY, orgPair, _ctx.getOrg().p2);
        curPair = validateAndSetPair(DimTypesEnum.CURRENCY, curPair, _ctx.getCurrency().p2);
        fyPair = validateAndSetPair(DimTypesEnum.YEAR, fyPair, _ctx.getFy().p2);
        periodPair = validateAndSetPair(DimTypesEnum.PERIOD, periodPair, _ctx.getPeriod().p2);

        // Only the member numbers (p2) go into the filter, and the ids are not used.
        String org = orgPair.p2;
        String currency = curPair.p2;
        String fy = fyPair.p2;
        String period = periodPair.p2;

        QFBuilder qf = getQfBuilder(org, fy, period, currency);
        return buildResultSet(qf);
    }

    /**
     * A non-null pair is returned unchanged. For a null pair, a "*" mapping on the dimension lets
     * the context member pass through as Pair(0, member), and for currency an "EC" mapping does
     * the same. Otherwise a KDBizException names the dimension and member. Example: period "M03"
     * has no direct mapping but the period dimension maps "*", so the result is Pair(0, "M03").
     */
    private Pair<Long, String> validateAndSetPair(DimTypesEnum dim, Pair<Long, String> pair, String member) {
        if (pair == null) {
            pair = singleMapModel.getSrc(dim.getNumber(), ALL) != null ? Pair.onePair(0L, member) : null;
            if (pair == null && DimTypesEnum.CURRENCY == dim) {
                pair = singleMapModel.getSrc(dim.getNumber(), "EC") != null ? Pair.onePair(0L, member) : null;
            }
            if (pair == null) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("集成选择的%1$s[%2$s]没有维护在维度成员映射中。",
                                "StandardMultiDataProvider_5", "fi-bcm-business", new Object[0]), dim.getName(),
                        member));
            }
        }
        return pair;
    }

    protected String getSelector() {

        // The default entity gets a fixed column list. Any other entity selects "id" plus every
        // field in its metadata.
        if (entity_number.equals(multidata_entity_number)) {
            return "id,amount,text,entity,fy,period,currency,scenario,multigaap,account,changetype,audittrail,process,datasort,internalcompany,mycompany,dim1,dim2,dim3,dim4,dim5,dim6";
        } else {
            StringBuilder selector = new StringBuilder();
            EntityMetadataCache.getDataEntityType(entity_number).getAllFields()
                    .forEach((k, v) -> selector.append(k).append(","));
            // The substring drops the comma appended after the last field.
            return "id," + selector.substring(0, selector.length() - 1);
        }
    }

    protected String getEntityNumber() {
        return entity_number;
    }

    /**
     * "bcm_dslgmddata" names its columns companycode and year and is also filtered by the scheme's
     * location. Other entities use entity and fy, plus an optional batchname "in" filter.
     */
    protected QFBuilder getQfBuilder(String org, String fy, String period, String currency) {
        QFBuilder qf = new QFBuilder();
        if ("bcm_dslgmddata".equals(entity_number)) {
            qf.add("companycode", "=", org);
            qf.add("year", "=", fy);
            DynamicObject scheme = BusinessDataServiceHelper
                    .loadSingleFromCache(_ctx.getSchema().p1, "bcm_isscheme");
            String location = scheme.getString("location");
            // An empty location on the scheme stops the load with a KDBizException.
            if (StringUtils.isEmpty(location)) {
                throw new KDBizException(ResManager.loadKDString("当前集成方案location为空",
                        "StandardMultiDataProvider_9", "fi-bcm-business", new Object[0]));
            }
            // The pattern matches rows whose location contains the scheme's location anywhere, not
            // only an exact value.
            qf.add("location", "like", "%" + location + "%");
        } else {
            qf.add("entity", "=", org);
            qf.add("fy", "=", fy);
            if (_ctx.getCustomParam("batchname") != null) {
                qf.add("batchname", "in", _ctx.getCustomParam("batchname"));
            }
        }

        // Period, currency and the "ssid" custom parameter are filtered for every entity.
        qf.add("period", "=", period);
        qf.add("currency", "=", currency);

        qf.add("ssid", "=", _ctx.getCustomParam("ssid"));
        log.info("dataprovider:" + qf.toString());
        return qf;
    }

    /**
     * Returning null means no ordering, and subclasses may override this to sort the query.
     */
    protected String getOrderBy(String entityNumber) {
        return null;
    }

    protected StdMdDataSet buildResultSet(QFBuilder qf) {
        StdMdDataSet rowSet = new StdMdDataSet();

        // The flag is set whenever a result set is built, even when the query returns no rows.
        _ctx.putCustomParam("noTemplate", true);

        String orderBy = getOrderBy(getEntityNumber());
        try (DataSet dataset = QueryServiceHelper.queryDataSet(StandardMultiDataProvider.class.getName(),
                getEntityNumber(), getSelector(), qf.toArray(), orderBy)) {
            while (dataset.hasNext()) {
                Row row = dataset.next();
                StdMdRow mdRow = new StdMdRow();
                for (Field field : dataset.getRowMeta().getFields()) {
                    Object v = row.get(field.getName());
                    // Null and empty-string values are left out, so a row has keys only for fields
                    // with content, and StdMdRow.get returns null for the rest.
                    if (v != null && StringUtils.isNotEmpty(v.toString())) {
                        mdRow.put(field.getName(), v);
                    }
                }
                rowSet.addRow(mdRow);
            }
        }
        return rowSet;
    }
}
