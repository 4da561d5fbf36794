/*
 * Locks combinations whose members fall outside the ranges configured for their account on other
 * dimensions. It also locks consolidation-type processes for organisations set not to eliminate.
 * beforeCheckSingle gathers account numbers, and the first doCheckSingle runs preData, which turns
 * them into ids and expands each account's range rows into allowed member numbers. Checks compare
 * the combination against those lists, then consult the per-thread merge control setting.
 */
package kd.fi.bcm.business.bizstatus.access;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * 判断当前数据组合中科目关联维度的成员是否在该科目配置的维度范围中，在，则不做限制，不在则锁定。
 */
public class ValidCrossStatusAccess extends AbstractBizStatusAccess{
	
	private boolean preData;

	private String modelNum;
	
	/**
     * 当前数据包的所有科目成员numbers
     */
    private Set<String> accNumbers;

	private Map<String, String> dimensionMap;
	
	private Map<String, String> dimModelMap;

    /**
     * Key is the two-element list [account id, dimension id]; value maps that dimension id to the
     * member numbers allowed for it.
     */
    private Map<List<String>, Map<String, List<String>>> accMemMap;
    
    /**
     * Set when none of the collected account numbers is an account member of the model; checks
     * then return false at once.
     */
    private boolean unControl;


	public ValidCrossStatusAccess(BizStatusContext ctx) {
		super(ctx);
	}

	@Override
	public int getStatusCode() {
		return BizStatusAccessFactory.StatusCodeEnum.ValidCrossControl.getCode();
	}
	
	@Override
	protected void doPrePareData() {
		this.accNumbers = new HashSet<>(16);
	}

	@Override
	public void beforeCheckSingle(Map<String, String> comb) {
		String accNumber = comb.get(DimTypesEnum.ACCOUNT.getNumber());
		if (accNumber != null) {
			accNumbers.add(accNumber);
		}
	}
	
	@Override
	protected boolean doCheckSingle(Map<String, String> comb) {
		// Loading happens here rather than in doPrePareData, so accounts added by
		// beforeCheckSingle after the first check are not in the loaded configuration.
		preData();
		
		if (unControl) {
			return false;
		}
		
		String accNumber = comb.get(DimTypesEnum.ACCOUNT.getNumber());
		if (accNumber != null) {
			IDNumberTreeNode accMemberByNumber = getMember(PresetConstant.ACCOUNT_DIM,accNumber);
			String accId = accMemberByNumber.getId().toString();
			for (Map.Entry<List<String>, Map<String, List<String>>> entryAccMemMap : accMemMap.entrySet()) {
				if (entryAccMemMap.getKey().contains(accId)){
					Map<String, List<String>> getMemMap = entryAccMemMap.getValue();
					if (getMemMap != null) {
						for (Map.Entry<String, List<String>> entry : getMemMap.entrySet()) {
							// The dimension id key is turned into a dimension number to read the
							// combination's member: if id 200 has number CT and allowed [C1, C2],
							// CT=C3 locks while CT=C1 passes.
							String dimNumber = comb.get(dimensionMap.get(entry.getKey()));
							List<String> dimNumbers = entry.getValue();
							if (!dimNumbers.contains(dimNumber)) {
								return true;
							}
						}
					}
				}
			}
		}
		// 按合并控制的冲销设置判断是否锁定
		return filterCancelMergeDataByUnitOrg(comb);
	}
	
	// 合并场景：根据冲销规则，组织设置为不冲销时，合并类过程的数据锁定
	private boolean filterCancelMergeDataByUnitOrg(Map<String, String> comb) {
		String par_sonNum = comb.get(DimTypesEnum.ENTITY.getNumber());
		IDNumberTreeNode member = getMember(DimTypesEnum.ENTITY.getNumber(), par_sonNum);

		// Cached per thread under the scenario, year and period numbers plus the entity's parent
		// id, so siblings share one lookup.
		Map<String, Boolean> cancelMergeDataByUnitOrg = ThreadCache.get(
				"vcscmd" + comb.get(DimTypesEnum.SCENARIO.getNumber()) + comb.get(DimTypesEnum.YEAR.getNumber()) + comb.get(DimTypesEnum.PERIOD.getNumber()) + member.getParent().getId(),
				()->MergeControlHelper.getCancelMergeDataByUnitOrg(getModelId(),
				getMemberId(DimTypesEnum.SCENARIO.getNumber(), comb.get(DimTypesEnum.SCENARIO.getNumber())),
				comb.get(DimTypesEnum.YEAR.getNumber()),
				getMemberId(DimTypesEnum.PERIOD.getNumber(), comb.get(DimTypesEnum.PERIOD.getNumber())),
				member.getParent().getId()));
		// cancelMergeDataByUnitOrg : key 为组织编码
		if (!cancelMergeDataByUnitOrg.isEmpty()
				&& cancelMergeDataByUnitOrg.containsKey(member.getNumber())
				&& !cancelMergeDataByUnitOrg.get(member.getNumber())) {
			// 值为false时，合并类过程的数据需要锁定
			String processNumber = comb.get(DimTypesEnum.PROCESS.getNumber());
			// Only an organisation mapped to false reaches here; a combination without a process
			// member is still not locked.
			if (processNumber != null) {
				return "CCTotal".equalsIgnoreCase(processNumber)
						|| "CCADJ".equalsIgnoreCase(processNumber)
						|| "CC".equalsIgnoreCase(processNumber)
						|| "EJE".equalsIgnoreCase(processNumber)
						|| "PRPT".equalsIgnoreCase(processNumber)
						|| "CADJ".equalsIgnoreCase(processNumber)
						|| "ARPT".equalsIgnoreCase(processNumber)
						|| "ADJ".equalsIgnoreCase(processNumber);
			}
		}
		// Organisations absent from the map, or mapped to true, stay unlocked by this rule.
		return false;
	}

	/**
	 * 查询科目关联维度以及其对应的成员数据
	 */
	private void preData() {

		if (!preData) {

			preData = true;
			QFilter modelFilter = new QFilter("model", "=", getModelId());
			List<String> accMenberIds = new ArrayList<>(16);
			// 科目成员number:id
			modelNum = MemberReader.findModelNumberById(getModelId());
			(// number:科目
					MemberReader.getAllNodeByNumberFromCache("bcm_accountmembertree", modelNum)
							.get(DimTypesEnum.ACCOUNT.getNumber()))
									.forEach((k, v) -> {
										if (accNumbers.contains(k)) {
											accMenberIds.add(Long.toString(v.getId()));
										}
									});
			// With no matching account ids the queries below still run, with getPlaceholder
			// yielding 0 for the in list.
			if (accMenberIds.size()==0) {
				unControl = true;
			}
			// 维度配置
			// 【维度，维度编码】，
			DynamicObjectCollection dimensions = QueryServiceHelper.query("bcm_dimension", "id,number,membermodel",
					new QFilter[] { modelFilter });
			dimensionMap = new HashMap<>(16);
			dimModelMap = new HashMap<>(16);
			for (DynamicObject dimension : dimensions) {
				//维度:维度编码
				dimensionMap.put(dimension.getString("id"), dimension.getString("number"));
				//维度:维度基础数据
				dimModelMap.put(dimension.getString("id"), dimension.getString("membermodel"));
			}
			String sql = "SELECT fid, fdim, fval FROM t_bcm_structofaccount_dm WHERE fid in ("
					+ getPlaceholder(accMenberIds) + ")";
			try (DataSet dataSet = DB.queryDataSet("t_bcm_structofaccount_dm", BCMConstant.DBROUTE, sql)) {
			 accMemMap = new HashMap<>(16);
			for (Row ds : dataSet) {

				Map<String, List<String>> memMap = new HashMap<>(16);
				List<String> accIddim = new ArrayList<>(16);
				
				/* fid:科目成员id;
			     * fdim:关联科目的维度id
			     * fval: jsonArray,维度成员范围信息，编号等等
			    */
				String accId = ds.getString("fid");
				String dim = ds.getString("fdim");
				String val = ds.getString("fval");
				 
				 // Rows with no range JSON are skipped and add nothing to accMemMap, so they
				 // impose no limit.
				 if (StringUtils.isEmpty(val)){
					continue;
				 }
				JSONArray array = JSON.parseArray(val);
				List<String> dimNumberList = new ArrayList<>(16);
				for (int i = 0; i < array.size(); i++) {
					JSONObject jsonObjDim = array.getJSONObject(i);
					String dimNumber = jsonObjDim.getString("number");
					String scopeStr = jsonObjDim.getString("scope");
					String pid = jsonObjDim.getString("pid");
					String id = jsonObjDim.getString("id");

					// The range's own member is looked up in the dimension named by fdim to obtain
					// its long number for MembRangeItem.
					IDNumberTreeNode accMemberByNumber = MemberReader.findMemberByNumber(modelNum,dimensionMap.get(dim),dimNumber);
					String longNumber = accMemberByNumber.getLongNumber();

					int scope = Integer.parseInt(scopeStr);
					// A non-empty pid marks the range as custom; scope and id are parsed as
					// numbers, so a non-numeric value throws.
					boolean isCustom = !(StringUtils.isEmpty(pid));
					long mId = Long.parseLong(id);
					
					MembRangeItem item = new MembRangeItem(dimModelMap.get(dim), mId, longNumber, dimNumber,
							scope, isCustom , getModelId());
					item.matchItems(c -> dimNumberList.add(c.number));
				}
				
				// A row whose ranges match no members leaves memMap empty, so the account is not
				// limited on that dimension.
				if (dimNumberList.size()>0) {
					memMap.put(dim, dimNumberList);
				}
				// A later row with the same account and dimension replaces the earlier entry,
				// because equal lists are equal keys.
				accIddim.add(accId);
				accIddim.add(dim);
				accMemMap.put(accIddim, memMap);
			}
			}
		}
	}
	
	/**
	 * Builds the in list by quoting each id and joining with commas, so ["1","2"] gives '1','2'.
	 * An empty list yields 0 so the SQL stays syntactically valid.
	 */
	private static String getPlaceholder(List<String> Ids) {

		if (Ids.isEmpty()) {
			return "0";
		}
		StringBuilder strId = new StringBuilder();
		for (String str : Ids) {
			strId.append('\'');
			strId.append(str);
			strId.append('\'');
			strId.append(',');
		}
		return strId.substring(0, strId.length() - 1);
	}
}
