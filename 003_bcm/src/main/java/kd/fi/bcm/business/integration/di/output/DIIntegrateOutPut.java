/*
 * Writes the integration value list into the OLAP cube for one run. doOutput turns each ValueItem
 * into a cell keyed by the inherited dimNumbers order. Along the way it skips rows whose currency
 * is auto-converted for that entity and period, and it gathers the
 * scenario/year/period/entity/currency/process combinations that bound the clear-data scope. In
 * one transaction it clears that scope unless told not to, saves the cells and persists trace
 * records. It then flags the skipped rows in the level table. Timing segments accumulate in the
 * "spendTimeMessage" context param across steps.
 */
package kd.fi.bcm.business.integration.di.output;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.integration.di.ctx.DIContextParam;
import kd.fi.bcm.business.integration.di.ctx.DIIIntegrateContext;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.value.ValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromService;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DataTraceSourceEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.integration.di.DIOlapDescEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.commons.lang3.time.StopWatch;

public class DIIntegrateOutPut extends AbstractDIOutput {

	private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, DIIntegrateOutPut.class);
	private DataTrace2FromService dataTraceService;
	/**
	 * Read once when the object is built, so a change to the global trace switch during a run has
	 * no effect on this instance.
	 */
	private boolean isOpenTrace = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_OPEN_DATATRACE.getNumber());

	/**
	 * The order here is shared by getSpecialKey and getSpecialDimMembers; both map positions back
	 * to these six dimensions, so reordering one without the other would mismatch members.
	 */
	private static final List<String> specialDim4Clear = Arrays.asList(DimEntityNumEnum.SCENARIO.getNumber(),
			DimEntityNumEnum.YEAR.getNumber(), DimEntityNumEnum.PERIOD.getNumber(), DimEntityNumEnum.ENTITY.getNumber(),
			DimEntityNumEnum.CURRENCY.getNumber(), DimEntityNumEnum.PROCESS.getNumber());

	public DIIntegrateOutPut(DIIIntegrateContext ctx) {
		super(ctx);
		// The trace service collects temp records per cell in buildDataTraceInfo and is flushed by
		// saveCellDataPremanent inside the save transaction.
		dataTraceService = new DataTrace2FromService(ctx.getModel().p1);
	}

	@Override
	public void doOutput() {
		ValueList valueList = _ctx.getValueList();
		// Nothing is cleared or saved for an empty list, so an empty batch never wipes existing
		// cube data.
		if(valueList == null || valueList.isEmpty()) return;
		log.startWatch();
		String message = (String)_ctx.getCustomParam("spendTimeMessage");
		StringBuilder logMsg = new StringBuilder(StringUtils.isEmpty(message) ? "" : message);
		StopWatch sw = new StopWatch();
		sw.start();

		String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
		CellSet cellSets = new CellSet(dimNumbers.toArray(new String[0]),
				new String[] { measure });
		SaveCommandInfo info = new SaveCommandInfo();
		info.setMeasures(new String[] { measure });
		info.setDimensions(dimNumbers);

		Map<String, Set<String>> convertCurrMap = new HashMap<>(16);
		Set<String> specialKeys = new HashSet<>(16);
		List<String> unSaveIds = new ArrayList<>(10);
		valueList.getValueList().forEach(valueItem -> {
			String[] allDims = new String[dimNumbers.size()];
			Map<String, Object> properties = ((ValueItem) valueItem).getProperties();
			String org = (String) properties.get("Entity");
			String scenario = (String) properties.get("Scenario");
			String year = (String) properties.get("Year");
			String period = (String) properties.get("Period");
			String currency = (String) properties.get("Currency");
			String myCompany = (String) properties.get("MyCompany");
			// idnew is removed rather than read, so the later loop over properties sees only
			// dimension entries and never maps the row id to a dimension index.
			long idnew = (Long) properties.remove("idnew");
			// EC and DC are placeholders; both are replaced by the currency of the row's own
			// entity member before any lookup uses them.
			if (CurrencyEnum.EC.getNumber().equals(currency) || CurrencyEnum.DC.getNumber().equals(currency)) {
				currency = MemberReader.findEntityMemberByNum(_ctx.getModel().p2, org).getCurrency();
				properties.put("Currency", currency);
			}
			// 币别属于自动折算币别时不保存，只记录其id
			String key = org + "|" + scenario + "|" + year + "|" + period;
			Set<String> currencys;
			if (convertCurrMap.containsKey(key)) {
				currencys = convertCurrMap.get(key);
			} else {
				currencys = ConvertServiceHelper.getAutoPCByOrgNum(_ctx.getModel().p2, org, scenario, year, period);
				String orgDC = MemberReader.findEntityMemberByNum(_ctx.getModel().p2, org).getCurrency();
				// The entity's own currency is dropped from the auto-convert set, so rows in that
				// currency are still saved even if the lookup lists it.
				currencys.remove(orgDC);
				convertCurrMap.put(key, currencys);
			}
			if (currencys.contains(currency)) {
				// Skipped rows are kept as ids so that, after a successful save, they can be
				// marked in the level table with a convert error.
				unSaveIds.add(String.valueOf(idnew));
				return;
			}
			// "$ECur" in MyCompany is replaced by the row's entity number before the cell
			// coordinates are built.
			if("$ECur".equals(myCompany)) {
				properties.put("MyCompany",org);
			}
			Map<String, String> dimensions = new HashMap<>(properties.size());
			properties.forEach((k, v) -> {
				// The value goes into the slot that getDimIndex gives for the key, so allDims ends
				// up ordered like dimNumbers whatever the map's iteration order.
				int index = getDimIndex(k);
				allDims[index] = (String) v;
				dimensions.put(k, (String) v);
			});

			// 收集清数范围的维度成员组合
			getSpecialKey(allDims,specialKeys);

			cellSets.set(allDims, measure, valueItem.getValue());

			// 保存溯源信息
			buildDataTraceInfo(idnew, dimensions, valueItem.getValue());
		});
		int insertOlapCount = 0;
		try (TXHandle tx = TX.required()) {
			try {
				// The count is taken before clearing and saving, and it is added to
				// InsertOlapCount only after the transaction has committed.
				insertOlapCount = cellSets.getCount();
				// 未标识不清数时，先按导入模式清数
				if(_ctx.getCustomParam(DIContextParam.NOT_NEED_CLEARDATA) == null || !(boolean) _ctx.getCustomParam(DIContextParam.NOT_NEED_CLEARDATA)) {
					appendSpendTimeMessage(sw, logMsg, ResManager.loadKDString("输出预处理耗时:", "DIIntegrateOutPut_0", "fi-bcm-business", new Object[0]));

					List<Map<String,String>> specialDimMembers = getSpecialDimMembers(specialKeys);
					String clearDataScope = DIIntegrationUtil.clearDataByImportMode(_ctx.getModel(),_ctx.getSchema(),specialDimMembers);
					// The scope text returned by the clear step is stored in the context and
					// logged for this scheme.
					_ctx.putCustomParam("clearDataScope",clearDataScope);

					appendSpendTimeMessage(sw, logMsg, ResManager.loadKDString("清数耗时:", "DIIntegrateOutPut_1", "fi-bcm-business", new Object[0]));
					log.info(String.format("scheme %s ,clearDataScope:\n%s",_ctx.getSchema().p2,clearDataScope));
				}
				OlapServiceHelper.saveData(info, cellSets, _ctx.getModel().p2, true, false);
				if(_ctx.getCustomParam(DIContextParam.NOT_NEED_CLEARDATA) == null || !(boolean) _ctx.getCustomParam(DIContextParam.NOT_NEED_CLEARDATA)) {
					appendSpendTimeMessage(sw, logMsg, ResManager.loadKDString("保存多维耗时:", "DIIntegrateOutPut_2", "fi-bcm-business", new Object[0]));
				}
				sw.stop();
				if (isOpenTrace) {
					// Trace records are persisted inside the same transaction, so a failed save
					// also rolls them back.
					dataTraceService.saveCellDataPremanent();
				}
				_ctx.putCustomParam("spendTimeMessage",logMsg.toString());
				if(!unSaveIds.isEmpty()) {
					// The update targets p2.p2 of the level table; the data providers read rows
					// from p2.p1. Status '0' plus the CONVERT_ERROR index marks each skipped
					// idnew.
					Pair<Boolean, Pair<String, String>> levelTable = DIIntegrationUtil.getLevelTable(_ctx.getSchema().p1, _ctx.getFy().p2, _ctx.getPeriod().p2);
					if (levelTable.p1) {
						String sql = String.format("update %1$s set folapstatus = '0',fmsg ='%2$s' where fidnew in (%3$s)",levelTable.p2.p2,DIOlapDescEnum.CONVERT_ERROR.getIndex(),String.join(",", unSaveIds));
						DB.execute(BCMConstant.DBROUTE,sql);
					}
				}
			} catch (Exception e) {
				// Any failure rolls back the clear, the save, the trace and the status update
				// together, then surfaces as a KDBizException built from the exception's cause
				// chain.
				tx.markRollback();
				throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
			}
		}
		try {
			log.info(String.format("Debug Info - cellSets:\n%s",cellSets.toString()));
			// The count adds onto any existing InsertOlapCount, so repeated outputs within one
			// context give a running total.
			_ctx.putCustomParam("InsertOlapCount",
						_ctx.getCustomParam("InsertOlapCount") == null ? insertOlapCount	: (int)_ctx.getCustomParam("InsertOlapCount") + insertOlapCount);
		} catch (Exception e) {
			throw new KDException(BosErrorCode.systemError, new Object[] { e });
		}
	}


	/**
	 * Each call ends one timed segment: it appends label, elapsed split and ';', then restarts the
	 * watch so the next segment counts only from here. With the clear and save steps both taken,
	 * logMsg reads like "<pre>...;<clear>...;<save>...;".
	 */
	private void appendSpendTimeMessage(StopWatch sw, StringBuilder sb, String message){
		sw.split();
		sb.append(message).append(sw.toSplitString()).append(';');
		sw.reset();
		sw.start();
	}
	/**
	 * Builds one comma-joined key of the six scope members in specialDim4Clear order, for example
	 * "S1,Y1,P1,E1,C1,PR1"; the Set keeps each combination once however many rows share it.
	 */
	private void getSpecialKey(String[] allDims,Set<String> specialKeys) {

		StringBuilder sb = new StringBuilder();

		specialDim4Clear.forEach(dim->{
			sb.append(allDims[getDimIndex(dim)]).append(",");
		});
		// The substring drops the trailing comma appended after the last member.
		specialKeys.add(sb.substring(0,sb.length() -1));
	}
	/**
	 * Reverses getSpecialKey: splits each key on commas and pairs the parts with specialDim4Clear
	 * by position. Member numbers must not contain commas or the positions would shift.
	 */
	private List<Map<String, String>> getSpecialDimMembers(Set<String> specialKeys) {
		List<Map<String, String>> specialDimMembers = new ArrayList<>(10);
		specialKeys.forEach(s -> {
			Map<String, String> oneMap = new HashMap<>(16);
			String[] members = s.split(",");
			for (int i = 0;i < specialDim4Clear.size(); i++) {
				oneMap.put(specialDim4Clear.get(i),members[i]);
			}
			specialDimMembers.add(oneMap);
		});
		return specialDimMembers;
	}
	/**
	 *  构造数据溯源值
	 * @param id 数据id
	 * @param dimension 维度信息
	 * @param value 数据值
	 */
	private void buildDataTraceInfo(long id,Map<String, String> dimension,Object value) {
		if(!isOpenTrace){
			return;
		}
		DataTraceFrom dataTraceFrom = new DataTraceFrom();
		String m = value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
		dataTraceFrom.setM(m);
		dataTraceFrom.setF(DataTraceSourceEnum.DI_OUTPUT.getCode());
		JSONObject objJson = new JSONObject();
		objJson.put("id", id);
		objJson.put("table", _ctx.getCustomParam("convertTable"));
		objJson.put("scheme", _ctx.getSchema().p1);
		objJson.put("currency", _ctx.getCurrency().p1);
		objJson.put("executeId", _ctx.getCustomParam("executeId"));
		dataTraceFrom.setD(objJson.toString());
		dataTraceService.saveCellDataTemp(dimension, dataTraceFrom, 1);
	}
}
