/*
 * Builds the integration context for an external call from a raw parameter map. The constructor
 * copies the plain values from the map: scene, year and period become pairs whose ids are null and
 * that hold only numbers, and it also reads the organisation list, the internal-exchange flag, the
 * rate and the precision. It then runs four lookups in a fixed order. initScheme loads the scheme
 * row and sets the source system, model, adapter and zero filter. initModel queries only while the
 * model is still null. initDim needs model.p1, and initSrcDefaultDims needs scheme.p1, so moving
 * either above initScheme would fail on a null field.
 */
package kd.fi.bcm.business.integration.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integration.IntegrationParam;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.integration.AdapterEnum;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 外部集成Eas
 * 
 */
public class Integration2EasContext implements IIntegrationContext {

	protected static WatchLogger log;

	private final static String SCHEME_FOE_EAS = "S_CM_EAS_800";

	private final static String MODEL_FOE_EAS = "M_CM_EAS_800";

	private String srcSysVersion;

	/**
	 * Never assigned here, so getBalType returns 0.
	 */
	private int balType;

	private Tuple<Long, String, String> srcsys;

	private Pair<Long, String> model;

	private Pair<Long, String> scheme;

	private Pair<Long, String> period;

	private Pair<Long, String> scene;
	
	private Pair<Long, String> year;
	
	private Pair<Long, String> currency;

	private List<String> orgNumbers;

	private List<String> dimAll;

	private List<String> dimUserDefine;
	
	private Map<String,String> dimShortNumberMapped;

	private List<MappingModel> mappingModel;

	private IntegrationParam param;

	private String solution;

	private AdapterEnum adapter;

	private boolean isFilterZero;

	private boolean isInterExch = false;

	private String exchRootOrg;

	private BigDecimal rate = BigDecimal.ONE;

	private int precision = 2;

	private List<String> srcDefaultDims;

	/**
	 * The map is wrapped in a new IntegrationParam as its custom parameters, and initScheme later
	 * reads the "scheme" key back from it.
	 */
	public Integration2EasContext(Map<String, Object> param) {
 		this.param = new IntegrationParam();
		this.param.setCustomParam(param);
		// The scene number comes from the "periodType" key.
		scene = Pair.onePair(null, getParamValue(param,"periodType"));
		year = Pair.onePair(null, getParamValue(param,"year"));
		period = Pair.onePair(null, getParamValue(param,"period"));
		// This is an unchecked cast, so the value must be a List of strings or null.
		orgNumbers = (List<String>) param.get("companyNumbers");
		// Only the exact string "1" turns the flag on. Null or any other value leaves it false.
		isInterExch = "1".equals(getParamValue(param,"isInterExch"));
		exchRootOrg = getParamValue(param,"exchRootOrg");
		Object rate = param.get("rate");
		// The rate may arrive as a String or a number and is read as a decimal, so "2.5"
		// gives 2.5. It becomes 1 when absent. For example "3" gives a rate of
		// 3.
		BigDecimal decRate = rate!=null ? new BigDecimal(rate.toString()) : BigDecimal.ONE;
		Object decimalDigits = param.get("decimalDigits");
		// A String is parsed, so "4" gives 4. Any other non-null value must be an Integer, because
		// the cast unboxes it. When the key is absent the precision stays 2.
		this.precision = decimalDigits!=null ? ( decimalDigits instanceof String ? Integer.valueOf(decimalDigits.toString()) : (int)decimalDigits)  : 2;
		this.rate = decRate;
 		initScheme();
 		initModel();
 		initDim();
 		initSrcDefaultDims();
	}

	/**
	 * Collects the source dimension numbers from dimension-mapping entries of this scheme whose
	 * tagdim is 0. The list is not deduplicated.
	 */
	private void initSrcDefaultDims() {
		QFilter schemeIdFilter = new QFilter("scheme", QCP.equals, this.scheme.p1);
		QFilter tarqf =new QFilter("entryentity.tagdim", QCP.equals, 0L);
		DynamicObjectCollection notHaveSrcDims = QueryServiceHelper.query("bcm_dimmappingwelkin","entryentity.srcdim.number, entryentity.defaultitemnumber", new QFilter[]{schemeIdFilter, tarqf});
		this.srcDefaultDims = new ArrayList<>(5);
		notHaveSrcDims.forEach(d -> srcDefaultDims.add(d.getString("entryentity.srcdim.number")));
	}

	/**
	 * Returns the value's toString form, or null when the key is missing or mapped to null.
	 */
	private String getParamValue(Map<String, Object> param, String key) {
		Object value = param.get(key);
		return value != null ? value.toString() : null;
	}


	@SuppressWarnings("unused")
	private void initModel() {
		// Because initScheme runs first and sets the model from the scheme row, this query runs
		// only if that assignment left it null. If no bcm_model has the fixed show number, it
		// throws.
		if(this.model == null) {
			QFBuilder builder = new QFBuilder();
			builder.add("shownumber", QCP.equals, MODEL_FOE_EAS);
			DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id, number", builder.toArray());
			if (model == null) {
				throw new RuntimeException(String.format(ResManager.loadKDString("无编码为[%s]的体系！", "Integration2EasContext_0", "fi-bcm-business"), MODEL_FOE_EAS));
			}
			this.model = Pair.onePair(model.getLong("id"), model.getString("number"));
		}
		
	}

	@SuppressWarnings("unused")
	private void initDim() {
		// The rows are sorted by dseq, so dimAll keeps that order. dimUserDefine keeps only the
		// non-system dimensions, and the short-number map is keyed by dimension number, so a
		// repeated number keeps the last short number.
		DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension",
				"id, number, shortnumber, fieldmapped, issysdimension",
				new QFBuilder().add("model", QCP.equals, model.p1).toArray(), "dseq");
		this.dimAll = new ArrayList<String>(10);
		this.dimUserDefine = new ArrayList<String>(10);
		this.dimShortNumberMapped = new HashMap<>(10);
		dims.forEach(e -> {
			dimAll.add(e.getString("number"));
			if(!e.getBoolean("issysdimension"))
              dimUserDefine.add(e.getString("number"));
			dimShortNumberMapped.put(e.getString("number"), e.getString("shortnumber"));
		});
	}

	@SuppressWarnings("unused")
	private void initScheme() {
		//外部集成的情况下
		Object obj = this.param.getCustomParam().get("scheme");
		// With no "scheme" key in the custom parameters, the fixed scheme number is used.
		String schemeNumber = null;
		if (obj != null) {
			schemeNumber = obj.toString();
		} else {
			schemeNumber = SCHEME_FOE_EAS;
		}
		List<String> selector = new ArrayList<String>(15);
		selector.add("id");
		selector.add("number");
		selector.add("model.id");
		selector.add("model.number");
		selector.add("sourcedatasys.id");
		selector.add("sourcedatasys.number");
		selector.add("sourcedatasys.version");
		selector.add("sourcedatasys.srcsystype.number");
		selector.add("targetdatasys.id");
		selector.add("targetdatasys.number");
		selector.add("targetdatasys.srcsystype.number");
		selector.add("adapter");
		selector.add("isfilterzero");

		QFBuilder builder = new QFBuilder();
		builder.add("number", QCP.equals, schemeNumber);
		DynamicObject dynaObj = QueryServiceHelper.queryOne("bcm_schemeentity", String.join(",", selector), builder.toArray());
		// A scheme number with no matching bcm_schemeentity row stops construction with a business
		// exception that names the number.
		if (dynaObj == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("未配置映射方案[%s]", "Integration2EasContext_1", "fi-bcm-business"), schemeNumber));
		}
		this.srcsys = Tuple.create(dynaObj.getLong("sourcedatasys.id"), dynaObj.getString("sourcedatasys.number"),
				dynaObj.getString("sourcedatasys.srcsystype.number"));
		this.srcSysVersion = dynaObj.getString("sourcedatasys.version");
		this.model = Pair.onePair(dynaObj.getLong("model.id"), dynaObj.getString("model.number"));
		// The adapter is resolved from the integer code stored on the scheme.
		this.adapter = AdapterEnum.getEnum(dynaObj.getInt("adapter"));
		this.scheme = Pair.onePair(dynaObj.getLong("id"), dynaObj.getString("number"));
		this.isFilterZero = dynaObj.getBoolean("isfilterzero");

	}

	@Override
	public Tuple<Long, String, String> getSrcsys() {
		return srcsys;
	}

	@Override
	public Pair<Long, String> getModel() {
		return model;
	}

	@Override
	public Pair<Long, String> getScheme() {
		return scheme;
	}

	@Override
	public Pair<Long, String> getYear() {
		return year;
	}

	@Override
	public Pair<Long, String> getPeriod() {
		return period;
	}

	@Override
	public Pair<Long, String> getCurrency() {
		// Stays null unless setCurrency is called, since the constructor never sets it.
		return currency;
	}

	@Override
	public Pair<Long, String> getScene() {
		return scene;
	}

	@Override
	public List<String> getOrgNumbers() {
		return orgNumbers;
	}

	@Override
	public List<String> getDimAll() {
		return dimAll;
	}

	@Override
	public List<String> getDimUserDefine() {
		return dimUserDefine;
	}

	@Override
	public List<MappingModel> getMappingModel() {
		return mappingModel;
	}
	
	@Override
	public Map<String, String> getDimShortNumberMapped() {
		return dimShortNumberMapped;
	}

	@Override
	public void setMappingModel(List<MappingModel> models) {
		this.mappingModel = models;
	}

	/**
	 * Replaces only the parameter object. The values the constructor derived from the old map,
	 * such as the scheme and model, stay unchanged.
	 */
	public void setParams(IntegrationParam param) {
		this.param = param;
	}

	public void setSolution(String solution) {
		this.solution = solution;
	}

	@Override
	public int getBalType() {
		return balType;
	}

	@Override
	public String getSrcSysVersion() {
		return srcSysVersion;
	}

	@Override
	public IntegrationParam getParam() {
		return param;
	}

	@Override
	public String getSolution() {
		return solution;
	}

	@Override
	public AdapterEnum getAdapter() {
		return adapter;
	}

	@Override
	public boolean getIsFilterZero() {
		return this.isFilterZero;
	}

	@Override
	public boolean isInterExch() {
		return this.isInterExch;
	}

	@Override
	public String getExchRootOrg() {
		return this.exchRootOrg;
	}

	@Override
	public boolean isDataCollect() {
		// This context never reports data-collection sourcing.
		return false; //默认 dataCollect 为0
	}

	@Override
	public BigDecimal getRate() {
		return this.rate;
	}

	@Override
	public int getPrecision() {
		return this.precision;
	}

	public void setRate(BigDecimal rate) {
		this.rate = rate;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	 
	/**
	 * This is the only way this class sets the currency.
	 */
	public void setCurrency(Pair<Long, String> currency){
		this.currency = currency;
	}

	@Override
	public List<String> getSrcDefaultDims() {
		return srcDefaultDims;
	}
}
