/*
 * Decides whether a dimension combination is locked because it holds a redirect member of the
 * model. Data preparation loads a per-thread table of dimension, member and redirect target for
 * the current organisation. A check then rewrites the combination to the redirect targets and
 * passes it to the accesses gathered by addOtherAccess. It locks any combination that itself holds
 * a redirect member, so addOtherAccess must run before checks for those accesses to be consulted.
 */
package kd.fi.bcm.business.bizstatus.access;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.business.bizstatus.BizStatusServer;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.AssoStorageMemUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 *校验维度中是否包含重定向成员
 *不论何种维度组合，只要有任一维度存在重定向成员，均呈现锁定数据状态
 */
public class RedirectMemberAccess extends AbstractBizStatusAccess{
	
	private boolean isFixdimHasRedictMemb = false;

	/**
	 * 重定向成员集合，行为维度，列为维度成员，值为重定向成员
	 */
	private Table<String ,String ,String> assoMembs;

	private Pair<Object, Set<String>> isOpen2ExtOrgs;

	/**
	 * Accesses whose status code appears in BizStatusServer.hasRedirectMember; addOtherAccess
	 * fills it and doCheckSingle runs them against the redirected combination.
	 */
	private List<IBizStatusAccess> list = new ArrayList<>(10);

	public RedirectMemberAccess(BizStatusContext ctx) {
		super(ctx);
	}
	
	@Override
	protected void doPrePareData() {
		super.doPrePareData();

		Map<String, String> fixDimension = getFixDimension();
		
		// The redirect table is loaded only when entity is a common dimension; otherwise the empty
		// table makes every check return false.
		if (_ctx.isCommonDimsIncludeDim(DimTypesEnum.ENTITY.getNumber())) {
			
			String par_sonNum = (String) _ctx.getQueryCommandInfo().getCommonDims().get(DimTypesEnum.ENTITY.getNumber())[1];
			String orgRealNum = ThreadCache.get("on" + par_sonNum,()->
				MemberReader.findMemberByNumber(_ctx.getQueryCommandInfo().getModelNumber(),DimTypesEnum.ENTITY.getNumber(), par_sonNum).getNumber());

			// The cache key carries the model number and the organisation, so each model and
			// organisation gets its own table.
			assoMembs = ThreadCache.get("assoMembInModel|" + _ctx.getQueryCommandInfo().getModelNumber() + "|" + orgRealNum,
					()->AssoStorageMemUtil.getAllAssoMembersExcludeOrg(_ctx.getQueryCommandInfo().getModelNumber(),orgRealNum));
			this.isOpen2ExtOrgs = (Pair)ThreadCache.get("isOpen2ExtOrgs",
					()->ConfigServiceHelper.getCfgWithExpOrg(getModelId(), "CM043"));
			// Flags the fixed dimensions when any of their members is a redirect member.
			for (Map.Entry<String, String> dim2Memb : fixDimension.entrySet()) {
				if(assoMembs.contains(dim2Memb.getKey(), dim2Memb.getValue())){
					isFixdimHasRedictMemb = true;
				}
			}
		}else{
			assoMembs = HashBasedTable.create();
		}

	}

	@Override
	public void addOtherAccess(List<IBizStatusAccess> acclist) {
		for (IBizStatusAccess iBizStatusAccess : acclist) {
			for (Integer code : BizStatusServer.hasRedirectMember) {
				if (iBizStatusAccess.getStatusCode() == code) {
					list.add(iBizStatusAccess);
				}
			}
		}
	}

	@Override
	protected boolean doCheckSingle(Map<String, String> comb) {
		// Works on a copy so comb keeps its original members: with (Entity, A) mapped to B,
		// {Entity=A, Account=X} becomes {Entity=B, Account=X}. Replacing values of existing keys
		// while iterating leaves the map's structure unchanged.
		Map<String, String> newComb = new HashMap<>(comb);
		for (Map.Entry<String, String> entry : newComb.entrySet()) {
			String newValue = assoMembs.get(entry.getKey(), entry.getValue());
			newComb.put(entry.getKey(),newValue==null?entry.getValue():newValue);
		}

		if (!assoMembs.isEmpty()) {
			for (IBizStatusAccess iBizStatusAccess : list) {
				boolean ischeck = iBizStatusAccess.checkSingle(newComb);
				// Any listed access that locks the redirected combination causes the original comb
				// to be passed to twiceMark.
				if (ischeck) {
					twiceMark(comb);
				}
			}
			// The result depends only on the original members: a match here locks the combination
			// even when no listed access did.
			for (Map.Entry<String, String> dim2Memb : comb.entrySet()) {
				if(assoMembs.contains(dim2Memb.getKey(), dim2Memb.getValue())){
					return true;
				}
			}
		}

		return false;	
	}

	@Override
	public int getStatusCode() {
		return BizStatusAccessFactory.StatusCodeEnum.RedirectMemberAccess.getCode();
	}
}
