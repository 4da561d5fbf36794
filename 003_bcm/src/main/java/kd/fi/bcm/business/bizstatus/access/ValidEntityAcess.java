/*
 * Decides, for each cell combination, whether its entity appears in a per-version entity list
 * cached during data preparation. doPrePareData runs first. Unless year and period are fixed while
 * the entity is not, it resolves the entity members to ids. For every year, period and scenario
 * triple in the query, it asks EntityVersioningUtil for ids, converts them to parent-son numbers
 * and stores them under a year|period|scenario key. doCheckSingle later builds the same key from
 * the cell and tests membership; the unControl flag, set during preparation, makes every check
 * return false.
 */
package kd.fi.bcm.business.bizstatus.access;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;

public class ValidEntityAcess extends AbstractBizStatusAccess {

	/**
	 * Keyed as year|period|scenario, for example Y1|P1|S1, and holds parent-son numbers, the form
	 * that doCheckSingle compares the cell's entity against.
	 */
	private Map<String, List<String>> validOrgListMap = Maps.newHashMapWithExpectedSize(16);

	/**
	 * Set only in doPrePareData. Once it is true the cache is never filled and doCheckSingle
	 * returns false for every cell.
	 */
	private boolean unControl;

	public ValidEntityAcess(BizStatusContext ctx) {
		super(ctx);
	}

	@Override
	public int getStatusCode() {
		return BizStatusAccessFactory.StatusCodeEnum.ValidEntityControl.getCode();
	}

	@Override
	protected void doPrePareData() {
		super.doPrePareData();
		QueryStatusCommandInfo comm = this._ctx.getQueryCommandInfo();
		Map<String, String> fixDimension = comm.getFixDimension();
		// 如果使用了校验，但是只有年份，期间被固定下来，则不预处理
		if (fixDimension.containsKey(DimEntityNumEnum.YEAR.getNumber())
				&& fixDimension.containsKey(DimEntityNumEnum.PERIOD.getNumber())
				&& !fixDimension.containsKey(DimTypesEnum.ENTITY.getNumber())) {
			this.unControl = true;
			return;
		}

		List<String> yearMembers = comm.getDimMembers(DimEntityNumEnum.YEAR.getNumber());
		List<String> periodMembers = comm.getDimMembers(DimEntityNumEnum.PERIOD.getNumber());
		List<String> sceneMembers = comm.getDimMembers(DimEntityNumEnum.SCENARIO.getNumber());
		List<String> orgMembers = comm.getDimMembers(DimEntityNumEnum.ENTITY.getNumber());

		// Entity numbers are turned into ids once, because the versioning lookup takes ids rather
		// than numbers.
		List<Long> orgids = new ArrayList<>(orgMembers.size());
		for (String org : orgMembers) {
			orgids.add(getMember(DimEntityNumEnum.ENTITY.getNumber(), org).getId());
		}

		// 按年|期间|情景缓存各版本下有效的组织编码
		for (String yearNum : yearMembers) {
			for (String periodNum : periodMembers) {
				for (String sceneNum : sceneMembers) {
					Long periodId = MemberReader
							.findPeriodMemberByNum(_ctx.getQueryCommandInfo().getModelNumber(), periodNum).getId();
					Long sceneId = MemberReader
							.findScenaMemberByNum(_ctx.getQueryCommandInfo().getModelNumber(), sceneNum).getId();
					// The ids returned are mapped back to parent-son numbers so the cache can be
					// matched directly against the string members of a cell combination.
					List<Long> idList = EntityVersioningUtil.getOrgsByVersion(getModelId(), sceneId, yearNum, periodId,
							orgids);
					List<String> number = new ArrayList<>(idList.size());
					for (long id : idList) {
						number.add(MemberReader.findEntityMemberById(_ctx.getQueryCommandInfo().getModelNumber(),
								Long.valueOf(id)).getParent_SonNumber());
					}
					// With 2 years, 12 periods and 1 scenario this stores 24 entries; the key
					// format here must stay identical to the one doCheckSingle builds.
					validOrgListMap.put(yearNum + '|' + periodNum + '|' + sceneNum, number);
				}
			}
		}
	}

	@Override
	protected boolean doCheckSingle(Map<String, String> comb) {
		if (unControl) {
			return false; // 年期间被固定，组织不固定，不做控制
		}
		String yearNum = DimEntityNumEnum.YEAR.getNumber();
		String periodNum = DimEntityNumEnum.PERIOD.getNumber();
		String sceneNum = DimEntityNumEnum.SCENARIO.getNumber();

		// A dimension missing from comb becomes the text "null" in the key, which finds no entry,
		// so the cell is not restricted.
		String key = comb.get(yearNum) + '|' + comb.get(periodNum) + '|' + comb.get(sceneNum);
		String org = comb.get(DimEntityNumEnum.ENTITY.getNumber());

		List<String> entities = validOrgListMap.get(key);

		// The cached list holds the entities that are not effective here
		// (EntityVersioningUtil.getOrgsByVersion); no list, or an empty one, restricts no cell.
		if (CollectionUtils.isEmpty(entities)) {
			return false;
		} else {
			// The match is exact string equality against parent-son numbers, so an entity given in
			// another form in comb is not found and yields false.
			return entities.contains(org);
		}
	}
}
