/*
 * Builds the third-party integration context from an IntegrationParam. The constructor copies the
 * scheme, period, scene, year, currency and model pairs, and takes the organisation numbers from
 * the p2 value of each org pair. It then loads the model's dimensions, the source system and
 * adapter of the scheme, and the data-collection flag. Each of these lookups uses only the model
 * or scheme id copied before it, so all of the copying must come first. Rate, precision, internal
 * exchange and source default dimensions fall back to the interface defaults.
 */
package kd.fi.bcm.business.integration.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integration.IntegrationParam;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.integration.AdapterEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 第三方集成模型
 */
public class IntegrationContext implements IIntegrationContext {

	private String srcSysVersion;

	private int balType;
	
	private AdapterEnum adapter;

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
	
	private boolean isDataCollect;
	
	public IntegrationContext(IntegrationParam param) {
		this.scheme = param.getScheme();
		this.period = param.getPeriod();
		this.scene = param.getScene();
		this.year = param.getYear();
		this.currency = param.getCurrency();
		this.model = param.getModel();
		// The orgs list must be non-null. Only the numbers are kept, not the ids.
		this.orgNumbers = param.getOrgs().stream().map(e -> e.p2).collect(Collectors.toList());
		this.param = param;

		initDim();
		initScheme();
		initAuditTrail();
	}

	/**
	 * Looks up the model's audit-trail member numbered "DataCollection". When no such row exists,
	 * the flag is false. setDataCollect can override the result afterwards.
	 */
	private void initAuditTrail() {
		List<String> selector = new ArrayList<>(10);
		selector.add("isdatacollect");
		QFBuilder builder = new QFBuilder();
		builder.add("model", QCP.equals, this.model.p1);
		builder.add("number", QCP.equals, "DataCollection");
		DynamicObject dynaObj = QueryServiceHelper.queryOne("bcm_audittrialmembertree", String.join(",", selector), builder.toArray());
		if(dynaObj != null) {
			this.isDataCollect = dynaObj.getBoolean("isdatacollect");
		}else {
			this.isDataCollect = false;
		}
	}

	/**
	 * The scheme id must match a bcm_schemeentity row, because the result is read without a check.
	 * The balance type is always 5 in this class.
	 */
	private void initScheme() {
		List<String> selector = new ArrayList<String>(10);
		selector.add("sourcedatasys.id");
		selector.add("sourcedatasys.number");
		selector.add("sourcedatasys.version");
		selector.add("sourcedatasys.srcsystype.number");
		selector.add("adapter");
		DynamicObject dynaObj = QueryServiceHelper.queryOne("bcm_schemeentity",
				String.join(",", selector), new QFBuilder().add("id", QCP.equals, this.scheme.p1).toArray());
		this.srcsys =Tuple.create(dynaObj.getLong("sourcedatasys.id"),
						dynaObj.getString("sourcedatasys.number"), dynaObj.getString("sourcedatasys.srcsystype.number"));
		this.srcSysVersion = dynaObj.getString("sourcedatasys.version");
		this.balType = 5;
		this.adapter =  AdapterEnum.getEnum(dynaObj.getInt("adapter"));
	}

	/**
	 * Fills the same three structures in the same way as the external context. Rows are in dseq
	 * order, the user-defined list keeps only non-system dimensions, and the short-number map is
	 * keyed by dimension number.
	 */
	private void initDim() {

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
			dimShortNumberMapped.put(e.getString("number"),e.getString("shortnumber"));
 		});

	}
	
	@Override
	public int getBalType() {
		return this.balType;
	}

	@Override
	public AdapterEnum getAdapter() {
		return this.adapter;
	}
	@Override
	public boolean getIsFilterZero() {
		// The zero filter is always off for this context, whatever the scheme says.
		return false;
	}
	
	@Override
	public Tuple<Long, String, String> getSrcsys() {
		return this.srcsys;
	}

	@Override
	public Pair<Long, String> getModel() {
		return this.model;
	}

	@Override
	public Pair<Long, String> getScheme() {
		return this.scheme;
	}

	@Override
	public Pair<Long, String> getYear() {
		return this.year;
	}

	@Override
	public Pair<Long, String> getPeriod() {
		return this.period;
	}

	@Override
	public Pair<Long, String> getCurrency() {
		return this.currency;
	}

	@Override
	public Pair<Long, String> getScene() {
		return this.scene;
	}

	@Override
	public List<String> getOrgNumbers() {
		return this.orgNumbers;
	}

 	@Override
	public List<String> getDimAll() {
		return this.dimAll;
	}

	@Override
	public List<String> getDimUserDefine() {
		return dimUserDefine;
	}
	
	@Override
	public Map<String,String> getDimShortNumberMapped(){
		return this.dimShortNumberMapped;
	}



	@Override
	public void setMappingModel(List<MappingModel> mappingModel) {
		this.mappingModel = mappingModel;
	}

	/**
	 * Swapping the parameter object leaves the pairs, org numbers and dimensions copied in the
	 * constructor as they were.
	 */
	public void setParam(IntegrationParam param) {
		this.param = param;
	}

	public void setSolution(String solution) {
		this.solution = solution;
	}

	@Override
	public boolean isDataCollect() {
		return this.isDataCollect;
	}
	
	public void setDataCollect(boolean isDataCollect) {
		this.isDataCollect = isDataCollect;
	}

	@Override
	public List<MappingModel> getMappingModel() {
		return this.mappingModel;
	}

	@Override
	public String getSrcSysVersion(){return this.srcSysVersion;}

	@Override
	public IntegrationParam getParam() {
		return this.param;
	}

	@Override
	public String getSolution() {
		return this.solution;
	}
}
