/*
 * A HashMap of the results of the rewritten query whose get accepts keys built for the original
 * query. The constructor records, for Period, FY, entity, process and currency, the position each
 * takes in the rewritten key. get fills the missing positions from the original filters, replaces
 * LastPeriod with the concrete period, maps entity, currency and process, and then looks up the
 * joined key.
 */
package kd.fi.bcm.business.serviceHelper.dc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.PeriodUtils;

public class DCResultsMap extends HashMap<String, Object> {

	/**
	 * The caller's unrewritten query. Its dimensions define the layout of incoming keys, and its
	 * filters supply the values for dimensions absent from that layout.
	 */
	private SelectCommandInfo queryInfo;
	private String cubeCatalog;
	/**
	 * Position in the rewritten key for each Period, FY, entity, process and currency dimension;
	 * it holds only the dimensions whose rewrite was applied.
	 */
	private Map<String, Integer> rcIndexs;
	private Map<String, List<String>> fs;
	private IRelaMembSupplier<String, String> periodSupplier;

	public DCResultsMap(SelectCommandInfo queryInfo, String cubeCatalog, IRelaMembSupplier<String, String> periodSupplier) {
		this.queryInfo = queryInfo;
		this.cubeCatalog = cubeCatalog;
		this.periodSupplier = periodSupplier;
		
		this.rcIndexs = new HashMap<>(16);
		
		// Period and FY are indexed first, matching the order in which DCQueryHelper appends them.
		addDimIndex(queryInfo, true, rcIndexs);
		addDimIndex(queryInfo, false, rcIndexs);
		
		fs = new HashMap<>();
		queryInfo.getFilter().forEach(f -> fs.put(f.getName(), f.getValues()));
	}
	
	/**
	 * 记录查询语句中多个维度的行列位置
	 * 查询语句中未出现的维度，位于满行列的维度集合中
	 * @param queryInfo
	 * @param isVar 代表是否处理变维
	 * @param changeIndex
	 */
	private static void addDimIndex(SelectCommandInfo queryInfo, boolean isVar, Map<String, Integer> changeIndex) {
		if(isVar && !DCQueryHelper.hasLastPeriod(queryInfo)) {
			return;
		}
		
		if(!isVar && !DCQueryHelper.isECPInRC(queryInfo)) {
			return;
		}
		
		// offset counts the dimensions already placed past the original layout. Example: original
		// dimensions [Account, Entity] with LastPeriod. Period gets 2 and FY gets 3. The second
		// pass starts at offset 2, keeps Entity at 1, and gives Process 4 and Currency 5.
		int offset = 0;
		if(!changeIndex.isEmpty()) {
			for(Map.Entry<String, Integer> entry : changeIndex.entrySet()) {
				if(queryInfo.getDimensions().indexOf(entry.getKey()) == -1) {
					offset++;
				}
			}
		}

		for(String dimName : isVar ? DCQueryHelper.VARDIMS : DCQueryHelper.dcdims) {
			int index = queryInfo.getDimensions().indexOf(dimName);
			if(index >= 0) {
				changeIndex.put(dimName, index);
			} else {
				changeIndex.put(dimName, queryInfo.getDimensions().size() + offset++);
			}
		}
	}
	
	@Override
	public Object get(Object key) {
		// An empty map returns null at once, without parsing the key.
		if(this.isEmpty())
			return null;

		String strKey = (String)key;
		List<String> mems = new ArrayList<>();
		Collections.addAll(mems, strKey.split("\\|"));
		
		if(DCQueryHelper.hasLastPeriod(queryInfo)) {
			for(String dimName : DCQueryHelper.VARDIMS) {
				// Dimensions appended by the rewrite are absent from the incoming key, so their
				// single filter value is appended in index order.
				if (rcIndexs.get(dimName) >= queryInfo.getDimensions().size()) {
					mems.add(fs.get(dimName).get(0));
				}
			}

			String period = mems.get(rcIndexs.get(PresetConstant.PERIOD_DIM));
			String year = mems.get(rcIndexs.get(PresetConstant.FY_DIM));
			
			if("LastYear".equals(year)) {
				return null;
			}
			
			String[] yearAndPeriod = PeriodUtils.trans2SpecificPeriodForReport(cubeCatalog, periodSupplier.getCurrentScenario(),
					periodSupplier.getCurrentPeriod(), year, period);
			
			// A key part is replaced only by a concrete value that differs from it; a null part
			// leaves the original member.
			if(yearAndPeriod[1] != null && !period.equals(yearAndPeriod[1])) {
				mems.set(rcIndexs.get(PresetConstant.PERIOD_DIM), yearAndPeriod[1]);
			}
			
			if(yearAndPeriod[0] != null && !year.equals(yearAndPeriod[0])) {
				mems.set(rcIndexs.get(PresetConstant.FY_DIM), yearAndPeriod[0]);
			}
		}
		
		// This runs after the Period/FY step so that appended entity, process and currency values
		// land after Period and FY, as their indexes expect.
		if(DCQueryHelper.isECPInRC(queryInfo)) {
			for(String dimName : DCQueryHelper.dcdims) {
				if (rcIndexs.get(dimName) >= queryInfo.getDimensions().size()) {
					mems.add(fs.get(dimName).get(0));
				}
			}
			IDNumberTreeNode numberTreeNode = MemberReader.findMemberByNumber(cubeCatalog,
					DCQueryHelper.ENTITY, mems.get(rcIndexs.get(DCQueryHelper.ENTITY)));
			// A key whose entity number is not found returns null instead of looking up an
			// unmapped key.
			if (numberTreeNode.getId().longValue() == -1) {
				return null;
			}
			Pair<String,String> p = TransMemberUtil.transOrgAndCurbyOrgId(cubeCatalog, numberTreeNode.getId().longValue(),
					   mems.get(rcIndexs.get(DCQueryHelper.PROCESS)), mems.get(rcIndexs.get(DCQueryHelper.CURRENCY)), 0L, 0L);
			
			mems.set(rcIndexs.get(DCQueryHelper.ENTITY), p.p1);
			mems.set(rcIndexs.get(DCQueryHelper.CURRENCY), p.p2);
			// The same EIRpt-to-IRpt swap as in the query rewrite, so the key matches the
			// rewritten process filter.
			if("EIRpt".equals(mems.get(rcIndexs.get(DCQueryHelper.PROCESS)))) {
				mems.set(rcIndexs.get(DCQueryHelper.PROCESS), "IRpt");
			}
		}

		String pakkey = String.join("|", mems);
		return super.get(pakkey);
	}
}
