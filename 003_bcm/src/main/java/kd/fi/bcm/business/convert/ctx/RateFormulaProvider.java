/*
 * Supplies exchange-rate values for rate-formula evaluation from bcm_exchagerate rows. The
 * constructor loads the previous period's rows for the context's model and scenario into premap,
 * keyed entity-source-target. Callers then set the rows with setOriginData and the row being
 * evaluated with setCurobj before calling get. A row with a non-zero fromid is a reverse rate, and
 * get returns reciprocals for it: of the referenced row's current or prior-period rate, or of the
 * average computed from the row's own history.
 */
package kd.fi.bcm.business.convert.ctx;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.exchangeRate.ExchangeRateShareSceneHelper;
import kd.fi.bcm.business.formula.calculate.IExternalDataProvider;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.sql.util.QCfilterUtils;
import kd.fi.bcm.common.SysMembConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CvtFactorEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;

public class RateFormulaProvider  implements IExternalDataProvider {
    private ICalContext _ctx;
    private DynamicObject curobj;
    private Map<Long,List<DynamicObject>> data;
    /**
     * Previous-period rows keyed "entity-source-target" by id strings, where a later row with the
     * same key overwrites an earlier one.
     */
    private HashMap<String,DynamicObject> premap=new HashMap<>(16);

    public RateFormulaProvider(ICalContext _ctx) {
        this._ctx = _ctx;
        initPremap();
    }

    public void setCurobj(DynamicObject curobj) {
        this.curobj = curobj;
    }

    /**
     * With a valid org id, only that org's rows are returned; otherwise the rows of all orgs are
     * flattened into a new list.
     */
    public List<DynamicObject> getData() {
        List<DynamicObject> origins = new ArrayList<>(data.size());
        if (LongUtil.isvalidLong(_ctx.getOrgId())) {
            origins.addAll(data.get(_ctx.getOrgId()));
        } else {
            origins.addAll(data.values().stream()
                    .flatMap(Collection::stream).collect(Collectors.toList()));
        }
        return origins;
    }

    public Map<Long,List<DynamicObject>> getOriginData(){
        return this.data;
    }
    //过滤出非互转的主数据
    public List<DynamicObject> getMainData() {
        // With a valid org id that has no entry in data, the result is an empty list and does not
        // fall back to all orgs.
        List<DynamicObject> origins = new ArrayList<>(data.size());
        if (LongUtil.isvalidLong(_ctx.getOrgId())) {
            if(data.get(_ctx.getOrgId())!=null) {
                origins.addAll(data.get(_ctx.getOrgId()).stream().filter(s -> s.getLong("fromid") == 0).collect(Collectors.toList()));
            }
        } else {
            origins.addAll(data.values().stream().flatMap(Collection::stream).filter(s -> s.getLong("fromid") == 0).collect(Collectors.toList()));
        }

        return origins;
    }

    public void setOriginData(Map<Long, List<DynamicObject>> data){
        this.data=data;
    }

    public String getCurKey(){
        // Builds the key in premap's entity-source-target format, so the current row can find its
        // previous-period counterpart.
        return this.curobj.getString("entity.id")+"-"+this.curobj.getString("source.id")+"-"+this.curobj.getString("target.id");
    }

    private void initPremap(){
        DynamicObjectCollection pres=getPreFyAndPeriodObj();
        pres.stream().forEach(s->premap.put(s.getString("entity")+"-"+s.getString("source")+"-"+s.getString("target"),s));
    }
    //获取上期的汇率obj
    private DynamicObjectCollection getPreFyAndPeriodObj() {
        QFBuilder qfBuilder=new QFBuilder("model","=",this._ctx.getModelId());
        qfBuilder.and(new QFBuilder("scene","=",this._ctx.getScenarioId()));
        // The "-1" argument asks for the fiscal year and period one step before the context's year
        // and period, and all fields of bcm_exchagerate are selected.
        QFBuilder builder1=QCfilterUtils.getFyAndPeriodFilter(_ctx.getModelId().toString(),_ctx.getYearId().toString(),_ctx.getPeriodId().toString(),"-1");
        qfBuilder.and(builder1);
        Set<String> ratefields = EntityMetadataCache.getDataEntityType("bcm_exchagerate").getAllFields().keySet();
        return QueryServiceHelper.query("bcm_exchagerate", String.join(",", ratefields),qfBuilder.toArray());
    }
    //当前期间汇率 上期汇率 当年平均汇率
    @Override
    public Object get(String key) {
        CvtFactorEnum cvtenum = CvtFactorEnum.getCvtFactorEnumByName(key);
        // A fromid of 0 marks an ordinary rate row; any other value is the id of the row whose
        // rate this row inverts.
        Long formId=this.curobj.getLong("fromid");
        BigDecimal result=BigDecimal.ZERO;
        if(cvtenum!=null) {
             if (SysMembConstant.rateNumbers.contains(key)) {
                    String realNumber = ExchangeRateShareSceneHelper.getRealRateNumber(key);
                    // The key is mapped to its real field name, then read directly or, for a
                    // reverse row, taken as one divided by the source row's value.
                    result=formId==0l?curobj.getBigDecimal(realNumber):getMutualVaule(formId,realNumber);
            } else if (SysMembConstant.preRateNumbers.contains(key)) {
                DynamicObject preobj = premap.get(getCurKey());
                // Without a previous-period row for the current key, the result stays zero, even
                // for reverse rows.
                if (preobj != null) {
                    String realNumber = ExchangeRateShareSceneHelper.getRealRateNumber(key.replaceFirst("pre", ""));
                    DynamicObject fromobj = formId == 0l ? null : getCurObj(formId);
                    DynamicObject prefromobj = fromobj == null ? null : premap.get(fromobj.getString("entity.id") + "-" + fromobj.getString("source.id") + "-" + fromobj.getString("target.id"));
                    // For a reverse row, the source row's previous-period rate is inverted, so a
                    // source prior rate of 4 gives 0.25.
                    result=formId==0l?preobj.getBigDecimal(realNumber):(prefromobj == null ? BigDecimal.ZERO : getMutualVaule(BigDecimal.ONE, prefromobj.getBigDecimal(realNumber)));
                }
            } else if ("CurYearAvgRate".equalsIgnoreCase(key)) {
                 result= calPresetRate(curobj,formId);
            }
           return result;
        }
        return BigDecimal.ZERO;
    }
    //计算当年平均汇率
    private BigDecimal calPresetRate(DynamicObject curobj,Long formId) {
        BigDecimal beginY = curobj.getBigDecimal("beginyear");
        Long modelId = curobj.getLong("model.id");
        Long sceneId = curobj.getLong("scene.id");
        Long fyId = curobj.getLong("fy.id");
        Long entityId = curobj.getLong("entity.id");
        String periodNumber = curobj.getString("period.number");
        String modelNumber = MemberReader.findModelNumberById(modelId);

        Optional<IDNumberTreeNode> node = PeriodUtils.getNodeByNumber(modelNumber, periodNumber);
        // If the period node carries a related number, that number replaces the period number for
        // both the query range and the month count.
        if (node.isPresent()) {
            String relatedNumber = (String) node.get().getProperty("relatednumber");
            periodNumber = StringUtils.isNotEmpty(relatedNumber) ? relatedNumber : periodNumber;
        }
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.and("scene", "=", sceneId);
        qfBuilder.and("fy", "=", fyId);
        qfBuilder.and("period.number", "<=", periodNumber);
        qfBuilder.and("period.isadjust","=","0");
        qfBuilder.and("entity", "=", entityId);
        qfBuilder.and("source", "=", curobj.getLong("source.id"));
        qfBuilder.and("target", "=", curobj.getLong("target.id"));

        // Only non-adjusting periods up to and including the period are read, sorted by period,
        // and their periodend values are summed.
        DynamicObjectCollection obj =  QueryServiceHelper.query("bcm_exchagerate", "period.number,periodend", qfBuilder.toArray(), "period");
        // The count is the number after the first three characters plus one, so a suffix of 03
        // gives 4 and the average is (beginyear + sum) / 4.
        int count = Integer.parseInt(periodNumber.substring(3)) + 1;
        BigDecimal sum =  obj.stream().map(s -> s.getBigDecimal("periodend")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal result  = getMutualVaule(beginY.add(sum), BigDecimal.valueOf(count));
        // Identity comparison matches only the ZERO constant that getMutualVaule returns for a
        // zero count; a computed zero average falls through to the zero guard when inverted.
        if(result==BigDecimal.ZERO){
            return BigDecimal.ZERO;
        }
        return  formId==0l?result:getMutualVaule(BigDecimal.ONE, result);
    }
    //获取互转的obj
    public DynamicObject getMutualObj(Long id) {
        // Returns the first row whose fromid equals id, meaning the reverse row pointing at that
        // id, or null if there is none.
        Optional<DynamicObject> optional = getData().stream().filter(s -> s.getLong("fromid") == id).findFirst();
        if (optional.isPresent()) {
            return optional.get();
        }
        return null;
    }

    @Override
    public boolean containsKey(String key) {
        return CvtFactorEnum.getCvtFactorEnumByName(key) != null;
    }

    /**
     * Inverts the named field of the row with the given id, and a missing row or a zero value
     * yields zero instead of failing.
     */
    private BigDecimal getMutualVaule(Long formId, String realNumber) {
        DynamicObject mutualobj=getCurObj(formId);
        if(mutualobj==null){
            return BigDecimal.ZERO;
        }
        BigDecimal obj = mutualobj.getBigDecimal(realNumber);
        if (obj.compareTo(BigDecimal.ZERO)==0) {
            return BigDecimal.ZERO;
        }
        return BigDecimal.ONE.divide(obj, 15, RoundingMode.HALF_UP);
    }

    /**
     * Divides one by originValue to 15 decimals, half-up, and returns zero for a zero divisor.
     */
    private BigDecimal getMutualVaule(BigDecimal one,BigDecimal originValue) {
        if(originValue.compareTo(BigDecimal.ZERO)==0){
            return  BigDecimal.ZERO;
        }
        return one.divide(originValue, 15, RoundingMode.HALF_UP);
    }
    //获取当前obj
    public DynamicObject getCurObj(Long id) {
        // Linear search over getData, so when an org id is set only that org's rows can be found.
        Optional<DynamicObject> optional = getData().stream().filter(s->s.getLong("id")==id).findFirst();
        if(optional.isPresent()){
            return optional.get();
        }
        return null;
    }
    //取精度，最大15
    public static int getPrecision(DynamicObject obj) {
        // Null or 0 give 0 and values above 15 are capped at 15, matching the 15-decimal scale
        // used for inverted rates. Other values, including negatives, are returned unchanged.
        if(obj.get("precision")==null||obj.getInt("precision")==0){
            return 0;
        }else if (obj.getInt("precision") > 15) {
            return 15;
        }
        return obj.getInt("precision");
    }
}
