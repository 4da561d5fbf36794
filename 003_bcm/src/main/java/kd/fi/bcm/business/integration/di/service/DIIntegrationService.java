/*
 * Runs one data-integration execution: it matches each source row against combined, special,
 * simple and default mappings to build target dimension members, writes the results to a convert
 * table and a mapping trace table, sums rows that land on the same target cell, and passes the
 * summed values to the output. efficiencyFirst keeps every row in memory (dsMap and the
 * "databaseset" context list) and sums in Java. resourcesFirst streams rows, buffers inserts in
 * obParamsCheckTable and obParamsMappingTable, sums with SQL group-by and outputs in chunks. With
 * batch distribution, later slices go out over MQ and are handled by dohand; both sides coordinate
 * through di_batchstatus rows keyed by executeId and a UUID mark. Export mode re-reads posted rows
 * from the convert table and re-sums them.
 */
package kd.fi.bcm.business.integration.di.service;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.integration.di.ctx.DICompare;
import kd.fi.bcm.business.integration.di.ctx.DIContextParam;
import kd.fi.bcm.business.integration.di.ctx.DIIIntegrateContext;
import kd.fi.bcm.business.integration.di.ctx.DIMappedRow;
import kd.fi.bcm.business.integration.di.ctx.DIMappedRowSrc;
import kd.fi.bcm.business.integration.di.ctx.DIMappedRowTar;
import kd.fi.bcm.business.integration.di.output.DIIntegrateOutPut;
import kd.fi.bcm.business.integration.di.provider.DIDataProvider;
import kd.fi.bcm.business.integration.di.provider.DIImportDataFactory;
import kd.fi.bcm.business.integration.di.provider.IDIDataProvider;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integration.util.DataTypeCacheInfo;
import kd.fi.bcm.business.integration.util.DataTypeUtil;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.value.IValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.output.IOutput;
import kd.fi.bcm.business.integrationnew.provider.standard2my.StdMdDataSet;
import kd.fi.bcm.business.integrationnew.provider.standard2my.StdMdRow;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.integration.di.DIOperationEnum;
import kd.fi.bcm.common.enums.integration.di.DiBatchEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.mq.MQCommonPublisher;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;

/**
 * Holds the state of a single execution: mapping lists and switches read in the constructor, plus
 * buffers and counters that the streaming path fills and that writeTablesFinal flushes.
 */
public class DIIntegrationService extends AbstractDIIntegrateService {
	@SuppressWarnings("unchecked")
	protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, DIIntegrationService.class);
	/**
	 * Context key under which the in-memory path collects result maps through setDataSet4Check;
	 * writeTables reads the list and releaseSpace clears it.
	 */
	private static final String DATA_SET = "databaseset";
	/**
	 * Wildcard marker: matchRow treats an empty source value as "*", and a "*" target value means
	 * "use the source value as the member number".
	 */
	private static final String ALL = "*";
	/**
	 * A target member with this value is still stored, but the row gets a message and its
	 * olapstatus becomes false, so it is not posted.
	 */
	private static final String IGNORE = "IGNORE";
	/**
	 * Suffix for value and source columns; convert table columns are "f" + name + suffix.
	 */
	private static final String S_SUFFIX = "_s";
	/**
	 * Suffix for target dimension keys and columns, such as the lowercase dimension number + "_t"
	 * in the maps and "f" + that in the table.
	 */
	private static final String T_SUFFIX = "_t";
	/**
	 * Inserted before the "_s" suffix to name summed value columns: a metric m gets the column
	 * fm_sum_s.
	 */
	private static final String FILED_SUM = "_sum";
	/**
	 * These dimensions are never matched from mappings: matchOtherMapping puts a null placeholder
	 * for them, and repairTarget later fills them from the context.
	 */
	private static final List<String> notNeedMatch = Arrays.asList(DimEntityNumEnum.SCENARIO.getNumber(), DimEntityNumEnum.YEAR.getNumber(), DimEntityNumEnum.PERIOD.getNumber());
	
	/**
	 * Defaults to OpExecuteAll when the context carries no operation.
	 */
	private DIOperationEnum operation;
	/**
	 * Key that scopes every row this class reads or writes in the import, convert, trace and batch
	 * status tables.
	 */
	private Long executeId;
	private String convertTable;
	private String importTable;
	/**
	 * Column holding the numeric value; when textMetric is empty, no text columns are added.
	 */
	private String singleMetric;
	private String textMetric;
	/**
	 * Name of the source key column; it is read from the context at run time, after the provider
	 * has set it, and not in the constructor.
	 */
	private String primaryKey;

	/**
	 * Dimension order used everywhere: it fixes the check table column order and the member
	 * concatenation order of the sum keys.
	 */
	private List<String> allDim;

	/**
	 * Source rows keyed by primary key; used only on the in-memory path, where writeCheckTable
	 * looks up the source dimensions through "impid".
	 */
	private Map<Object, IRow> dsMap;

	/**
	 * Target dimensions the combined mappings can supply; when isBreakWhenCombMatch is off,
	 * matching continues until all of them are filled.
	 */
	private Set<String> tarDimFromComb;

	private List<DIMappedRow> mapRowsGroup;
	private List<DIMappedRow> mapRowsSpecial;
	/**
	 * Dimensions whose distinct posted target members define the clear scope built in clearData.
	 */
	private static final List<String> specialDim4Clear = Arrays.asList(DimEntityNumEnum.SCENARIO.getNumber(), DimEntityNumEnum.YEAR.getNumber(), DimEntityNumEnum.PERIOD.getNumber(), DimEntityNumEnum.ENTITY.getNumber(),
			DimEntityNumEnum.CURRENCY.getNumber(), DimEntityNumEnum.PROCESS.getNumber());

	/**
	 * Streaming buffers: each is flushed once it reaches insertSizeOnece rows, and for the last
	 * time by writeTablesFinal.
	 */
	private List<Object[]> obParamsMappingTable = new ArrayList<>(100);
	private List<Object[]> obParamsCheckTable = new ArrayList<>(100);

	/**
	 * Rows per insert batch and per distributed slice; it also picks the path in execute.
	 * getInsertSize can override it.
	 */
	private int insertSizeOnece = 50000;
	
	/**
	 * Per-key counters that are appended as JSON to the timing message.
	 */
	private Map<String, Integer> matchMap = new HashMap<>(1000);
	private boolean isBreakWhenCombMatch = true;
	private boolean isNotUseIndexCode = false;
	private boolean starToDefault = false;
	
	private boolean isBatchDistribute = false;
	
	private Integer dataSize = 0;

	/**
	 * Fails with a business exception when the scheme has no level table for the context year and
	 * period. Otherwise it reads all switches once, so later config changes do not affect a
	 * running instance.
	 */
	public DIIntegrationService(DIIIntegrateContext ctx) {

		super(ctx);

		Pair<Boolean, Pair<String, String>> levelTable = DIIntegrationUtil
				.getLevelTable(_ctx.getSchema().p1, _ctx.getFy().p2,
						_ctx.getPeriod().p2);

		if (levelTable.p1) {
			this.convertTable = levelTable.p2.p2;
			this.importTable = levelTable.p2.p1;
			// Publishes the convert table name into the context so other components of the run can
			// reach the same table.
			_ctx.putCustomParam("convertTable", this.convertTable);

			this.operation = _ctx.getCustomParam("operation") == null ? DIOperationEnum.OpExecuteAll
					: (DIOperationEnum) _ctx.getCustomParam("operation");
			this.executeId = (Long) _ctx.getCustomParam("executeId");
			this.singleMetric = (String) _ctx.getCustomParam("singlemetric");
			this.textMetric = (String) _ctx.getCustomParam("textfield");
			this.allDim = getAllDimSpeOrder();
			this.tarDimFromComb = _ctx.getTarDimFromComb();
			this.mapRowsGroup = _ctx.getCombineMapping();
			
			DynamicObject schemeDyn = BusinessDataServiceHelper.loadSingle(_ctx.getSchema().p1, "bcm_isscheme", "specialmappingable,startodefault");
			boolean specialmappingable = schemeDyn.getBoolean("specialmappingable");
			this.starToDefault = schemeDyn.getBoolean("startodefault");
			// Special combined mappings are used only when the scheme enables them; otherwise an
			// empty list makes matchSpecialMapping return nothing.
			this.mapRowsSpecial = specialmappingable ? _ctx.getSpecialCombMapping() : new ArrayList<>(1);
			
			this.insertSizeOnece = getInsertSize();
			this.isBreakWhenCombMatch = ConfigServiceHelper.getGlobalBoolParam("IntegrationBreakMatch");
			this.isNotUseIndexCode = ConfigServiceHelper.getGlobalBoolParam("IntegrationUserIndexcode");
			
			this.isBatchDistribute = ConfigServiceHelper.getGlobalBoolParam("IsBatchDistribute");
			
		} else {
			throw new KDBizException(ResManager.loadKDString("不存在转换表", "DIIntegrationService_12", "fi-bcm-business", new Object[0]));
		}
	}
	
	/**
	 * Puts change type, account and intercompany first, then the model's other dimensions in the
	 * order the helper returns them, skipping those three so none appears twice.
	 */
	private List<String> getAllDimSpeOrder() {
		List<String> res = new ArrayList<>();
		res.add(DimEntityNumEnum.CHANGETYPE.getNumber());
		res.add(DimEntityNumEnum.ACCOUNT.getNumber());
		res.add(DimEntityNumEnum.INTERCOMPANY.getNumber());
		for (String number : DimensionServiceHelper.getAllDim(_ctx.getModel().p1)) {
			if (!DimEntityNumEnum.ACCOUNT.getNumber().equals(number)
					&& !DimEntityNumEnum.INTERCOMPANY.getNumber().equals(number)
					&& !DimEntityNumEnum.CHANGETYPE.getNumber().equals(number)) {
				res.add(number);
			}
		}
		return res;
	}

	/**
	 * An empty or negative IntegrationMaxSize keeps the default. For example, "" and "-1" give
	 * 50000, while "20000" gives 20000. A non-numeric value makes parseInt throw.
	 */
	private int getInsertSize() {
		String configSize = ConfigServiceHelper.getStringParamNoModel("IntegrationMaxSize");
		if (StringUtils.isEmpty(configSize) || Integer.parseInt(configSize) < 0) {
			return insertSizeOnece;
		} else {
			return Integer.parseInt(configSize);
		}
	}

	/**
	 * The first-type context value defaults to 2. Value 1 streams and value 2 works in memory,
	 * each doing its own preprocessing. For any other value, export goes straight to
	 * efficiencyFirst, which calls exportOnly. Otherwise preprocessing runs here and the row count
	 * picks the path: with a limit of 50000, 49999 rows stay in memory and 50000 rows stream.
	 */
	@Override
	public void execute() {

		Integer firstType = _ctx.getCustomParam(DIContextParam.FIRST_TYPE) == null ? 2 : (Integer) _ctx.getCustomParam(DIContextParam.FIRST_TYPE);
		if (1 == firstType) {
			dataSize = getDataCount();
			resourcesFirst(true);
		} else if (2 == firstType) {
			efficiencyFirst(true);
		} else if (operation == DIOperationEnum.OpExport) {
			efficiencyFirst(false);
		} else {
			StringBuilder logMsg = new StringBuilder();
			StopWatch sw = new StopWatch();
			sw.start();
			// Preprocessing imports the rows first so the count below sees them; the chosen path
			// then gets false so the import does not run twice.
			beforeExecute();

			dataSize = getDataCount();
			appendSpendTimeMessage(sw, logMsg, ResManager.loadKDString("预处理耗时:", "DIIntegrationService_3", "fi-bcm-business"));
			sw.stop();

			String outputSpend = _ctx.getCustomParam("spendTimeMessage") == null ? "" : (String) _ctx.getCustomParam("spendTimeMessage");
			// New timings go in front of any message already stored in the context.
			_ctx.putCustomParam("spendTimeMessage", logMsg.append(outputSpend).toString());

			if (dataSize >= insertSizeOnece) {
				resourcesFirst(false);
			} else {
				efficiencyFirst(false);
			}
		}
	}

	/**
	 * Export returns right after exportOnly. Otherwise it loads all rows, matches each with type 1
	 * so results gather in the context list, writes both tables in one transaction, and outputs
	 * only for OpExecuteAll.
	 */
	private void efficiencyFirst(boolean needImport) {

		log.startWatch();
		StringBuilder logMsg = new StringBuilder();
		StopWatch sw = new StopWatch();
		sw.start();
		if (operation == DIOperationEnum.OpExport) {
			exportOnly();
			log.info(String.format(ResManager.loadKDString("集成方案[%s]导出耗时", "DIIntegrationService_0", "fi-bcm-business"), _ctx.getSchema().p2));
			appendSpendTimeMessage(sw, logMsg, ResManager.loadKDString("导出耗时:", "DIIntegrationService_1", "fi-bcm-business"));
			sw.stop();
			return;
		}

		if (needImport) {
			beforeExecute();
			log.info(String.format(ResManager.loadKDString("集成方案[%s]预处理耗时", "DIIntegrationService_2", "fi-bcm-business"), _ctx.getSchema().p2));
			appendSpendTimeMessage(sw, logMsg, ResManager.loadKDString("预处理耗时:", "DIIntegrationService_3", "fi-bcm-business"));
		}

		IDataSet<IRow> ds = _provider.loadData();
		this.primaryKey = (String) _ctx.getCustomParam("primaryKey");

		log.info(String.format(ResManager.loadKDString("集成方案[%1$s]查询数据耗时,源数据条数为%2$s", "DIIntegrationService_4", "fi-bcm-business"), _ctx.getSchema().p2,
				((StdMdDataSet) ds).getSize()));
		// The provider's dataset is cast to StdMdDataSet, which the size and row access below
		// depend on.
		logMsg.append(String.format(ResManager.loadKDString("查询数据条数为:%s", "DIIntegrationService_5", "fi-bcm-business"), ((StdMdDataSet) ds).getSize()));

		appendSpendTimeMessage(sw, logMsg, ResManager.loadKDString("查询数据耗时:", "DIIntegrationService_6", "fi-bcm-business"));

		// Collectors.toMap throws IllegalStateException when two source rows share a primary key
		// value.
		this.dsMap = ((StdMdDataSet) ds).getRows().stream().collect(Collectors.toMap((r) -> r.get(primaryKey), (r) -> r));
		// Drops the local reference so only dsMap holds the rows during matching.
		ds = null;
		// Type 1 makes matchOtherMapping append every result map, failed ones included, to the
		// context list that writeTables consumes.
		this.dsMap.forEach((k, row) -> match(allDim, row, 1));
		log.info(String.format(ResManager.loadKDString("集成方案[%s]匹配过程耗时", "DIIntegrationService_7", "fi-bcm-business"), _ctx.getSchema().p2));
		appendSpendTimeMessage(sw, logMsg, ResManager.loadKDString("匹配过程耗时:", "DIIntegrationService_8", "fi-bcm-business"));

		writeTables();
		log.info(String.format(ResManager.loadKDString("集成方案[%s]写入反差表耗时", "DIIntegrationService_9", "fi-bcm-business"), _ctx.getSchema().p2));
		appendSpendTimeMessage(sw, logMsg, ResManager.loadKDString("写入校验表耗时:", "DIIntegrationService_10", "fi-bcm-business"));

		// Other operations stop after the check table has been written.
		if (operation == DIOperationEnum.OpExecuteAll) {
			_output.output();
		}

		logMsg.append("match times:").append(JSONObject.toJSONString(matchMap)).append(";");
		log.info(String.format(ResManager.loadKDString("集成方案[%s]输出olap耗时", "DIIntegrationService_11", "fi-bcm-business"), _ctx.getSchema().p2));
		afterExecute();
		sw.stop();
		String outputSpend = _ctx.getCustomParam("spendTimeMessage") == null ? "" : (String) _ctx.getCustomParam("spendTimeMessage");
		_ctx.putCustomParam("spendTimeMessage", logMsg.append(outputSpend).toString());
	}

	/**
	 * Streams rows through match and buffered writes, then sums, computes the clear scope and
	 * outputs from the convert table. The order matters: the sum step sets ftraceid, and the clear
	 * and save queries select only rows where fidnew equals ftraceid.
	 */
	private void resourcesFirst(boolean needImport) {
		log.startWatch();
		StringBuilder logMsg = new StringBuilder();
		StopWatch sw = new StopWatch();
		sw.start();
		if (needImport) {
			beforeExecute();
			dataSize = getDataCount();
			appendSpendTimeMessage(sw, logMsg, ResManager.loadKDString("预处理耗时:", "DIIntegrationService_3", "fi-bcm-business"));
		}

		// The mark groups this run's batch status rows, so polling sees only the batches published
		// here.
		String mark = UUID.randomUUID().toString();
		// later batches are dispatched via MQ, this node only handles the first batch
		if (isBatchDistribute) {
			batchDistribute(mark);
		}

		this.primaryKey = (String) _ctx.getCustomParam("primaryKey");

		DataSet dataSet = _provider.loadDataSet();
		appendSpendTimeMessage(sw, logMsg, ResManager.loadKDString("查询数据耗时:", "DIIntegrationService_6", "fi-bcm-business"));
		RowMeta rowMeta = dataSet.getRowMeta();
		StdMdRow mdRow = null;
		Row row = null;
		int loadSize = 0;
		long matchTime = 0, writeTime = 0, startTime;
		// With distribution, this node stops after its slice. loadSize is counted before the
		// check, so the decrement restores it: with a size of 50000, the 50001st row raises it to
		// 50001, which goes back to 50000 before the break.
		while (dataSet.hasNext()) {
			loadSize++;

			if (isBatchDistribute && loadSize > insertSizeOnece) {
				--loadSize;
				break;
			}

			row = dataSet.next();
			startTime = System.currentTimeMillis();
			mdRow = getStdMdRow(row, rowMeta);
			List<Map<String, Object>> matchData = match(this.allDim, mdRow, 2);
			matchTime += (System.currentTimeMillis() - startTime);

			startTime = System.currentTimeMillis();
			writeTables(matchData, mdRow);
			writeTime += (System.currentTimeMillis() - startTime);
		}

		startTime = System.currentTimeMillis();
		// Flushes the rows still buffered; this must happen before handleSums, which queries the
		// table.
		writeTablesFinal();
		writeTime += (System.currentTimeMillis() - startTime);

		// Stays at zeros when nothing was distributed; otherwise the call blocks until every
		// published batch has finished.
		Integer[] dataRes = {0,0,0};
		if (isBatchDistribute) {
			dataRes = getDataResArr(mark);
		}

		// The reported row count adds the rows of the remote batches to the rows read here.
		logMsg.append(String.format(ResManager.loadKDString("查询数据条数为:%s;", "DIIntegrationService_5", "fi-bcm-business"), loadSize + dataRes[0]));
		if (isBatchDistribute) {
			appendSpendTimeMessage(sw, logMsg, ResManager.loadKDString("匹配,写入校验表共耗时:", "DIIntegrationService_19", "fi-bcm-business"));
		} else {
			logMsg.append(String.format(ResManager.loadKDString("匹配过程耗时:%s;", "DIIntegrationService_13", "fi-bcm-business"), matchTime + dataRes[1] + "ms"));
			logMsg.append(String.format(ResManager.loadKDString("写入校验表耗时:%s;", "DIIntegrationService_14", "fi-bcm-business"), writeTime + dataRes[2] + "ms"));
		}
		sw.stop();

		startTime = System.currentTimeMillis();
		// The sums must be written before clearData and outputData, which both read the
		// representative rows marked by ftraceid.
		handleSums();
		long sumTime = (System.currentTimeMillis() - startTime);
		logMsg.append(String.format(ResManager.loadKDString("数据汇总耗时:%s;", "DIIntegrationService_15", "fi-bcm-business"), sumTime + "ms"));

		startTime = System.currentTimeMillis();
		clearData();
		long clearTime = (System.currentTimeMillis() - startTime);
		logMsg.append(String.format(ResManager.loadKDString("清数耗时:%s;", "DIIntegrateOutPut_3", "fi-bcm-business"), clearTime + "ms"));

		startTime = System.currentTimeMillis();
		outputData();
		long outTime = (System.currentTimeMillis() - startTime);
		logMsg.append(String.format(ResManager.loadKDString("保存多维耗时:%s;", "DIIntegrateOutPut_3", "fi-bcm-business"), outTime + "ms"));
		logMsg.append("match times:").append(JSONObject.toJSONString(matchMap)).append(";");

		afterExecute();
		String outputSpend = _ctx.getCustomParam("spendTimeMessage") == null ? "" : (String) _ctx.getCustomParam("spendTimeMessage");
		_ctx.putCustomParam("spendTimeMessage", logMsg.append(outputSpend).toString());
	}

	// polls the batch status table until no batch is still running
	private Integer[] getDataResArr(String mark) {
		QFilter[] filters = new QFilter[] { new QFilter("executeid", "=", executeId), new QFilter("mark", "=", mark) };
		Integer[] res;
		while (true) {
			DynamicObjectCollection data = QueryServiceHelper.query("di_batchstatus", "datasize,matchtime,savetime,status,msg", filters);

			boolean isComplete = true;
			res = new Integer[] { 0, 0, 0 };
			for (DynamicObject obj : data) {
				String status = obj.getString("status");

				if (DiBatchEnum.START.getCode().equals(status)) {
					isComplete = false;
					break;
				} else if (DiBatchEnum.SUCCESS.getCode().equals(status)) {
					res[0] += obj.getInt("datasize");
					res[1] += obj.getInt("matchtime");
					res[2] += obj.getInt("savetime");
				} else if (DiBatchEnum.FAIL.getCode().equals(status)) {
					throw new KDBizException(obj.getString("msg"));
				}
			}
			if (isComplete) {
				break;
			}
			try {
				Thread.sleep(5 * 1000);
			} catch (InterruptedException e) {
				log.error("DIIntegrationService InterruptedException", e);
				// An interrupt turns into a business exception, so the caller does not go on with
				// partial sums.
				throw new KDBizException("Thread  InterruptedException");
			}
		}

		return res;
	}

	/**
	 * Batch 0 is this node, so only batches 1 to times-1 are published. With dataSize 120000 and a
	 * size of 50000, times is 3, and batches 1 and 2 get offsets 50000 and 100000. With dataSize
	 * 40000, times is 1 and nothing is published.
	 */
	private void batchDistribute(String mark) {
		int times = (dataSize / insertSizeOnece) + 1;

		List<Map<String, Map<String, Object>>> mqMapList = new ArrayList<>(times);
		List<DynamicObject> batStatusList = new ArrayList<>(times);

		for (int i = 1; i < times; i++) {
			Map<String, Map<String, Object>> mqMap = new HashMap<>(3);

			Map<String, Object> contentMap = getContentMap();
			Map<String, Object> paramMap = getParamMap(i, mark);

			mqMap.put("paramMap", paramMap);
			mqMap.put("contentMap", contentMap);
			mqMapList.add(mqMap);

			DynamicObject batstatus = getBatStatus(mark, i);
			batStatusList.add(batstatus);
		}
		// The START rows are saved before any message goes out, so getDataResArr finds every batch
		// it must wait for.
		if (batStatusList.size() > 0) {
			SaveServiceHelper.save(batStatusList.toArray(new DynamicObject[0]));
		}

		if (mqMapList.size() > 0) {
			for (Map<String, Map<String, Object>> mqMap : mqMapList) {
				MQCommonPublisher.publishDIDataIntegrationBat(ObjectSerialUtil.toByteSerialized(mqMap));
			}
		}
	}

	/**
	 * Creates a START status row for one batch; dohand later moves it to SUCCESS or FAIL through
	 * updateBatSql.
	 */
	private DynamicObject getBatStatus(String mark, int batNumber) {
		DynamicObject batstatus = BusinessDataServiceHelper.newDynamicObject("di_batchstatus");
		batstatus.set("executeid", executeId);
		batstatus.set("mark", mark);
		batstatus.set("batchnumber", batNumber);
		batstatus.set("createtime", new Date());
		batstatus.set("id", GlobalIdUtil.genGlobalLongId());
		batstatus.set("status", DiBatchEnum.START.getCode());

		return batstatus;
	}

	/**
	 * The offset tells the receiver how many leading rows to skip: batch i starts after i *
	 * insertSizeOnece rows.
	 */
	private Map<String, Object> getParamMap(int index, String mark) {
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("singlemetric", _ctx.getCustomParam("singlemetric"));
		paramMap.put("textfield", _ctx.getCustomParam("textfield"));
		paramMap.put("executeId", _ctx.getCustomParam("executeId"));
		paramMap.put("offset", index * insertSizeOnece);
		paramMap.put("batchNumber", index);
		paramMap.put("mark", mark);
		return paramMap;
	}

	/**
	 * Carries the identities of model, scheme, currency, scenario, year, period and organization,
	 * so the receiver can rebuild the same context.
	 */
	private Map<String, Object> getContentMap() {
		Map<String, Object> contentMap = new HashMap<>();
		contentMap.put("modelId", _ctx.getModel().p1);
		contentMap.put("modelName", _ctx.getModel().p2);
		contentMap.put("schemeId", _ctx.getSchema().p1);
		contentMap.put("schemeName", _ctx.getSchema().p2);
		contentMap.put("currencyId", _ctx.getCurrency().p1);
		contentMap.put("currencyName", _ctx.getCurrency().p2);
		contentMap.put("sceneId", _ctx.getScene().p1);
		contentMap.put("sceneName", _ctx.getScene().p2);
		contentMap.put("fyId", _ctx.getFy().p1);
		contentMap.put("fyName", _ctx.getFy().p2);
		contentMap.put("periodId", _ctx.getPeriod().p1);
		contentMap.put("periodName", _ctx.getPeriod().p2);
		contentMap.put("orgId", _ctx.getOrg().p1);
		contentMap.put("orgName", _ctx.getOrg().p2);
		return contentMap;
	}

	/**
	 * Receiver side of a distributed batch. It reads the whole dataset, skips the first offset
	 * rows and processes the next insertSizeOnece rows through the same match and buffered writes.
	 * With offset 50000, rows 1 to 50000 are skipped, 50001 to 100000 are processed, and row
	 * 100001 ends the loop.
	 */
	public void dohand(int offset, String mark, int batchnumber) {
		// primaryKey must be set before match runs, because match stores row.get(primaryKey) as
		// "impid".
		this.primaryKey = (String) _ctx.getCustomParam("primaryKey");
		int loadSize = 0;
		int theDataSize = 0;
		long matchTime = 0L, writeTime = 0L, startTime;
		String msg = "";
		String status = DiBatchEnum.SUCCESS.getCode();
		try {
			DataSet dataSet = _provider.loadDataSet();
			RowMeta rowMeta = dataSet.getRowMeta();
			StdMdRow mdRow = null;
			Row row = null;

			int maxSize = offset+insertSizeOnece;
			while (dataSet.hasNext()) {
				row = dataSet.next();

				if (++loadSize <= offset) {
					continue;
				} else if (loadSize > maxSize) {
					break;
				}

				++theDataSize;

				startTime = System.currentTimeMillis();
				mdRow = getStdMdRow(row, rowMeta);
				List<Map<String, Object>> matchData = match(this.allDim, mdRow, 2);
				matchTime += (System.currentTimeMillis() - startTime);

				startTime = System.currentTimeMillis();
				writeTables(matchData, mdRow);
				writeTime += (System.currentTimeMillis() - startTime);
			}

			startTime = System.currentTimeMillis();
			writeTablesFinal();
			writeTime += (System.currentTimeMillis() - startTime);
		} catch (Exception e) {
			msg = ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30);
			// Messages longer than 1910 characters are cut to 1900.
			if (msg.length() > 1910) {
				msg = msg.substring(0, 1900);
			}
			status = DiBatchEnum.FAIL.getCode();
		}

		updateBatSql(mark, batchnumber, theDataSize, matchTime, writeTime, msg, status);
	}

	/**
	 * The numeric counts and ids are written into the SQL text; status, message and mark are bound
	 * as parameters.
	 */
	private void updateBatSql(String mark, int batchnumber, Integer dataSize, long matchTime, long writeTime, String msg, String status) {
		StringBuilder sb = new StringBuilder();
		sb.append("update t_di_batchstatus set fdatasize = ");
		sb.append(dataSize);
		sb.append(", fmatchtime=");
		sb.append(matchTime);
		sb.append(", fsavetime=");
		sb.append(writeTime);
		sb.append(", fstatus=?");
		sb.append(", fmsg=?");
		sb.append(" where fexecuteid = ");
		sb.append(executeId);
		sb.append(" and fmark = ?");
		sb.append(" and fbatchnumber = ");
		sb.append(batchnumber);

		DB.execute(BCMConstant.DBROUTE, sb.toString(), new Object[] { status, msg, mark });
	}

	/**
	 * In-memory write: mapping trace and check table rows go into one transaction, and any
	 * Throwable marks it for rollback and is rethrown as a business exception. The trace write can
	 * be turned off with di_notWriteMappingTrace.
	 */
	private void writeTables() {
		if (operation == DIOperationEnum.OpExport) {
			return;
		}

		@SuppressWarnings("unchecked")
		List<Map<String, Object>> rows = (List<Map<String, Object>>) _ctx.getCustomParam(DATA_SET);
		if (ObjectUtils.isEmpty(rows)) {
			return;
		}

		try (TXHandle tx = TX.required()) {
			try {
				setIDnew(rows);
				if (!ConfigServiceHelper.getGlobalBoolParam("di_notWriteMappingTrace")) {
					writeMappingTable(rows, executeId);
				}

				writeCheckTable(rows);
			} catch (Throwable t) {
				tx.markRollback();
				log.error("--doExecute--:\n" + ThrowableHelper.generateFirstThreadCauseMessageInfo(t, 30));
				throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(t, 30));
			}
		}
	}

	/**
	 * One source row can yield several target maps: one from the combined mappings plus one per
	 * matching special mapping, each completed by simple and default mappings.
	 */
	private List<Map<String, Object>> match(List<String> allDims, IRow row, int type) {

		List<Map<String, Object>> targets = matchGroupAndSpecialMapping(row);

		targets.forEach(t -> matchOtherMapping(t, allDims, row, type));

		return targets;
	}

	private List<Map<String, Object>> matchGroupAndSpecialMapping(IRow row) {

		List<Map<String, Object>> targets = new ArrayList<>(10);

		targets.add(matchGroupMapping(row));

		targets.addAll(matchSpecialMapping(row));

		return targets;
	}

	/**
	 * Always returns a map, even when no combined mapping matched. When the index gives a
	 * candidate set, only those mapping ids are tried. With isBreakWhenCombMatch, the first
	 * matching row ends the scan. Otherwise scanning goes on until every tarDimFromComb target is
	 * present; matchRow skips targets already set, so later rows only fill gaps.
	 */
	private Map<String, Object> matchGroupMapping(IRow row) {

		Map<String, Object> targetMap = new HashMap<>(40);
		targetMap.put("matchingstatus", true);
		targetMap.put("impid", row.get(primaryKey));

		Pair<Boolean, Set<Long>> idSetRes = isNotUseIndexCode ? null : getConbineIdSet(row, "CombMapping");

		for (DIMappedRow maprow : mapRowsGroup) {

			if (!isNotUseIndexCode) {
				if (idSetRes != null && idSetRes.p1) {
					if (!idSetRes.p2.contains(maprow.getId())) {
						continue;
					}
				}
			}

			addMatchCount("combine");
			if (matchRow(row, maprow, targetMap) && 
					(isBreakWhenCombMatch 
					|| 
					(!isBreakWhenCombMatch && tarDimFromComb.stream().allMatch(dim -> targetMap.containsKey(dim.toLowerCase() + T_SUFFIX)))
					)) {
				break;
			}
		}

		return targetMap;
	}

	/**
	 * Unlike the combined scan, there is no break: each matching special mapping produces its own
	 * fresh target map.
	 */
	private List<Map<String, Object>> matchSpecialMapping(IRow row) {

		List<Map<String, Object>> targets = new ArrayList<>(10);

		Pair<Boolean, Set<Long>> idSetRes = isNotUseIndexCode ? null : getConbineIdSet(row, "SpecialCombMapping");

		for (DIMappedRow maprow : mapRowsSpecial) {

			if (!isNotUseIndexCode) {
				if (idSetRes != null && idSetRes.p1) {
					if (!idSetRes.p2.contains(maprow.getId())) {
						continue;
					}
				}
			}

			Map<String, Object> targetMap = new HashMap<>(16);
			targetMap.put("matchingstatus", true);
			targetMap.put("impid", row.get(primaryKey));
			if (matchRow(row, maprow, targetMap)) {
				targets.add(targetMap);
			}
		}

		return targets;
	}

	/**
	 * First pass: dimensions already filled, placeholder dimensions and dimensions without simple
	 * mappings are skipped. For the others, simple mappings are tried until one matches. If a
	 * dimension then has no target, or an empty one (a "*" lookup that failed), and no default,
	 * the map is marked failed and the method returns at once, so no amount is set. The second
	 * pass fills the remaining dimensions from defaults.
	 */
	private void matchOtherMapping(Map<String, Object> targetMap, List<String> allDims, IRow row, int type) {

		for (String dim : allDims) {

			if (notNeedMatch.contains(dim)) {
				targetMap.put(dim.toLowerCase() + T_SUFFIX, null);
			}

			// A dimension with no simple mappings is left for the default pass below.
			if (targetMap.containsKey(dim.toLowerCase() + T_SUFFIX) || _ctx.getSimpleMappingByKey(dim) == null) {
				continue;
			}

			Pair<Boolean, Set<Long>> idSetRes = isNotUseIndexCode ? null : getConbineIdSet(row, dim);

			for (DIMappedRow simpleRow : _ctx.getSimpleMappingByKey(dim)) {

				if (!isNotUseIndexCode) {
					if (idSetRes.p1) {
						if (!idSetRes.p2.contains(simpleRow.getId())) {
							continue;
						}
					}
				}

				addMatchCount(dim);
				if (matchRow(row, simpleRow, targetMap)) {
					break;
				}
			}

			// A dimension that has a default is let through here and gets its default in the
			// second loop.
			if (!targetMap.containsKey(dim.toLowerCase() + T_SUFFIX)
					|| StringUtils.isEmpty((String) targetMap.get(dim.toLowerCase() + T_SUFFIX))) {
				if (!ObjectUtils.isEmpty(_ctx.getDefMapping().get(dim))) {
					continue;
				}
				targetMap.put("matchingstatus", false);
				String msg = (String) targetMap.getOrDefault("msg", "");
				msg += String.format(ResManager.loadKDString("目标%s维度无法匹配成功，匹配终止;", "DIIntegrationService_18", "fi-bcm-business"), dim);
				targetMap.put("msg", msg.length() > 2000 ? msg.substring(0, 2000)
						: msg);

				// Failed rows are still collected on the in-memory path so they appear in the
				// check table with their message.
				if (type == 1) {
					setDataSet4Check(targetMap);
				}
				return;
			}
		}

		for (String dim : allDims) {
			if (targetMap.containsKey(dim.toLowerCase() + T_SUFFIX)) {
				continue;
			}

			// A missing default does not stop the loop, unlike the first pass: the row is only
			// marked failed.
			if (ObjectUtils.isEmpty(_ctx.getDefMapping().get(dim))) {
				targetMap.put("matchingstatus", false);
				continue;
			}

			String tarMem = _ctx.getDefMapping().get(dim).get(0);

			// A default equal to the process dimension's own number is resolved per row: EIRpt
			// when the target entity is a leaf member, CSTE otherwise.
			if (dim.equals(DimTypesEnum.PROCESS.getNumber())
					&& DimTypesEnum.PROCESS.getNumber().equals(tarMem)) {
				String orgNum = (String) targetMap.get(DimTypesEnum.ENTITY.getNumber().toLowerCase() + T_SUFFIX);
				tarMem = MemberReader.findEntityMemberByNum(_ctx.getModel().p2, orgNum).isLeaf() ? "EIRpt" : "CSTE";
			}
			targetMap.put(dim.toLowerCase() + T_SUFFIX, tarMem);
		}

		// Overwrites the scenario, year and period placeholders with the context members.
		repairTarget(targetMap);

		BigDecimal amount = row.get(singleMetric) == null ? null : (BigDecimal) row.get(singleMetric);
		String text = row.get(textMetric) == null ? null : (String) row.get(textMetric);

		// Weight and negation are applied only to matched rows with a non-null amount, and only
		// where an account mapping has set "weight" and "isNegate".
		boolean matched = (Boolean) targetMap.get("matchingstatus");
		if (matched && amount != null) {
			Double weight = (Double) targetMap.get("weight");
			if (weight != null) {
				// The weight goes through toString, so 0.5 becomes BigDecimal "0.5" and not a
				// binary expansion. For example, amount 200 with weight 0.5 and isNegate true
				// gives -100.0.
				amount = amount.multiply(new BigDecimal(weight.toString()));
			}
			amount = Boolean.TRUE.equals(targetMap.get("isNegate")) ? amount.negate() : amount;
		}

		// These keys are only carried from matchRow to this point and are removed so they do not
		// travel further with the map.
		targetMap.remove("weight");
		targetMap.remove("isNegate");

		targetMap.put(singleMetric + S_SUFFIX, amount);
		if (StringUtils.isNotEmpty(textMetric)) {
			targetMap.put(textMetric + S_SUFFIX, text);
		}

		if (type == 1) {
			setDataSet4Check(targetMap);
		}
	}

	// collects the candidate mapping ids from the mapping index, per compare type
	private Pair<Boolean, Set<Long>> getConbineIdSet(IRow row, String dim) {
		Map<Long, String> dimIndex = _ctx.getDimIndexByKey(dim);
		if (dimIndex == null) {
			return Pair.onePair(false, null);
		}
		Map<Integer, Object> mappingIndex = _ctx.getSimpleMappingIndexByKey(dim);
		Long key1 = null;
		String value1 = null;
		Integer key2 = null;
		String compValue = null;
		Set<Long> resSet = new HashSet<>();
		for (Map.Entry<Long, String> dimEntry : dimIndex.entrySet()) {
			key1 = dimEntry.getKey();
			value1 = dimEntry.getValue();
			compValue = row.get(value1) == null ? "*" : row.get(value1).toString();
			for (Map.Entry<Integer, Object> mappingEntry : mappingIndex.entrySet()) {
				key2 = mappingEntry.getKey();
				if (key2 == 1) {
					Map<Long, Map<String, Set<Long>>> value2 = (Map<Long, Map<String, Set<Long>>>) mappingEntry.getValue();
					Map<String, Set<Long>> value = value2.get(key1);
					if (value != null) {
						Set<Long> addSet = value.get(compValue);
						Set<Long> addStarSet = value.get("*");
						if (addSet != null) {
							resSet.addAll(addSet);
						}
						if (addStarSet != null) {
							resSet.addAll(addStarSet);
						}
					}
				} else if (key2 == 5) {
					Map<Long, List<Map<String, Object>>> value2 = (Map<Long, List<Map<String, Object>>>) mappingEntry.getValue();
					List<Map<String, Object>> value = value2.get(key1);
					if (value != null) {
						for (Map<String, Object> condition : value) {
							String notEquelValue = (String) condition.get("key");
							if (!compValue.equals(notEquelValue)) {
								resSet.add((Long) condition.get("value"));
							}
						}
					}
				} else if (key2 == 2 || key2 == 6) {
					Map<Long, List<Map<String, Object>>> value2 = (Map<Long, List<Map<String, Object>>>) mappingEntry.getValue();
					List<Map<String, Object>> value = value2.get(key1);
					if (value != null) {
						for (Map<String, Object> condition : value) {
							List<String> betweenValue = (List<String>) condition.get("key");
							if ((key2 == 2 && DICompare.compareBetween(betweenValue, compValue)) 
									|| key2 == 6 && !DICompare.compareBetween(betweenValue, compValue)) {
								resSet.add((Long) condition.get("value"));
							}
						}
					}
				} else if (key2 == 3 || key2 == 7) {
					Map<Long, List<Map<String, Object>>> value2 = (Map<Long, List<Map<String, Object>>>) mappingEntry.getValue();
					List<Map<String, Object>> value = value2.get(key1);
					if (value != null) {
						for (Map<String, Object> condition : value) {
							String likeValue = (String) condition.get("key");
							if ((key2 == 3 && DICompare.compareLike(likeValue, compValue)) 
									|| (key2 == 7 && !DICompare.compareLike(likeValue, compValue))) {
								resSet.add((Long) condition.get("value"));
							}
						}
					}
				} else if (key2 == 8) {
					Map<Long, List<Map<String, Object>>> value2 = (Map<Long, List<Map<String, Object>>>) mappingEntry.getValue();
					List<Map<String, Object>> value = value2.get(key1);
					if (value != null) {
						for (Map<String, Object> condition : value) {
							Set<String> inValue = (Set<String>) condition.get("key");
							if (!DICompare.compareInclude(inValue, compValue)) {
								resSet.add((Long) condition.get("value"));
							}
						}
					}
				}
			}
		}
		// Ids are united over all fields and codes, so this is only a candidate list; matchRow
		// still checks every source condition.
		return Pair.onePair(true, resSet);
	}

	/**
	 * The first hit for a key stores 0 and each later hit adds one.
	 */
	private void addMatchCount(String key) {
		Integer count = matchMap.get(key);
		if (count == null) {
			count = 0;
		} else {
			count++;
		}
		matchMap.put(key, count);
	}

	private void repairTarget(Map<String, Object> targetMap) {
		targetMap.put(SysDimensionEnum.Scenario.getNumber().toLowerCase() + T_SUFFIX, _ctx.getScene().p2);
		targetMap.put(SysDimensionEnum.Year.getNumber().toLowerCase() + T_SUFFIX, _ctx.getFy().p2);
		targetMap.put(SysDimensionEnum.Period.getNumber().toLowerCase() + T_SUFFIX, _ctx.getPeriod().p2);
	}

	/**
	 * Source phase: an empty row value counts as "*". A row "*" against a concrete condition
	 * fails. A wildcard condition accepts the value and remembers it, so condition "*" with row
	 * value 1001 gives starTar "1001"; when several wildcards apply, the last one wins. Other
	 * conditions go through DICompare.isMatch. Returns true whenever all source conditions pass,
	 * even if no target was new.
	 */
	private boolean matchRow(IRow r, DIMappedRow mappedRow, Map<String, Object> targetMap) {

		String starTar = "";

		for (DIMappedRowSrc src : mappedRow.getSrcMappedRow()) {
			String srcKey = src.getKey();
			String v = r.get(srcKey) == null ? "" : r.get(srcKey).toString();
			if (StringUtils.isEmpty(v)) {
				v = ALL;
			}

			if (ALL.equals(src.getValue().get(0)) || ALL.equals(v)) {
				if (!ALL.equals(src.getValue().get(0)) && ALL.equals(v)) {
					return false;
				}
				starTar = ALL.equals(v) ? "" : v;
			} else {
				if (!DICompare.isMatch(src, v)) {
					return false;
				}
			}
		}

		Long mappingId = 0L;

		for (DIMappedRowTar tar : mappedRow.getTarMappedRow()) {
			String dimNum = tar.getKey();
			String tarLowerNum = dimNum.toLowerCase() + T_SUFFIX;
			// Targets set by an earlier mapping win; this mapping's id is recorded only when it
			// fills at least one target.
			if (targetMap.get(tarLowerNum) != null) {
				continue;
			} else {
				mappingId = mappedRow.getId();
			}

			String value = tar.getValue();
			if (ALL.equals(value)) {
				// A "*" target uses the remembered source value as a member number of that
				// dimension. If no member is found, the target becomes "", and then takes the
				// first default when starToDefault is on and a default exists; otherwise a message
				// is appended.
				IDNumberTreeNode m = MemberReader.findMemberByNumber(_ctx.getModel().p2, dimNum, starTar);
				targetMap.put(tarLowerNum, (m == null || "not found".equals(m.getNumber())) ? "" : m.getNumber());
				if (m == null || "not found".equals(m.getNumber())) {
					if (starToDefault && !ObjectUtils.isEmpty(_ctx.getDefMapping().get(dimNum))) {
						targetMap.put(tarLowerNum, _ctx.getDefMapping().get(dimNum).get(0));
					} else {
						String msg = (String) targetMap.getOrDefault("msg", "");
						msg += String.format(ResManager.loadKDString("目标%1$s维度'%2$s'成员不存在;", "DIIntegrationService_16", "fi-bcm-business"), dimNum, starTar);
						targetMap.put("msg", msg.length() > 2000 ? msg.substring(0, 2000)
								: msg);
					}
				}
			} else {
				// IGNORE is stored as the member but adds a message, which later keeps the row out
				// of the trace id, the sums and posting.
				if (IGNORE.equalsIgnoreCase(value)) {
					String msg = (String) targetMap.getOrDefault("msg", "");
					msg += String.format(ResManager.loadKDString("目标%s维度成员为IGNORE;", "DIIntegrationService_17", "fi-bcm-business"), dimNum);
					targetMap.put("msg", msg.length() > 2000 ? msg.substring(0, 2000)
							: msg);
				}
				targetMap.put(tarLowerNum, value);
			}

			// Weight and negation come only from a mapping that supplies the account target.
			if (SysDimensionEnum.Account.getNumber().equals(dimNum)) {
				targetMap.put("isNegate", mappedRow.isNegate());
				targetMap.put("weight", mappedRow.getWeight());
			}
		}

		// Collected ids are written to the trace table later, joined with ";".
		if (mappingId != 0) {
			Set<Long> mid = (Set<Long>) targetMap.getOrDefault("mappingid", new HashSet<Long>());
			mid.add(mappingId);
			targetMap.put("mappingid", mid);
		}

		return true;
	}

	@SuppressWarnings("unchecked")
	private void setDataSet4Check(Map<String, Object> targetMap) {
		List<Map<String, Object>> rows = _ctx.getCustomParam(DATA_SET) == null ? new ArrayList<>(10)
				: (List<Map<String, Object>>) _ctx.getCustomParam(DATA_SET);
		rows.add(targetMap);
		_ctx.putCustomParam(DATA_SET, rows);
	}

	@Override
	protected void beforeExecute() {
		super.beforeExecute();
		if (DIOperationEnum.OpExecuteAll == operation) {
			Map<String, Object> result = DIImportDataFactory
					.getImportDataService(_ctx.getSrcProduct().getNumber()).importData(_ctx.getSchema().p1,
							executeId, _ctx.getModel().p1, _ctx.getScene().p1, _ctx.getFy().p1,
							_ctx.getPeriod().p1, _ctx.getCurrency().p1, _ctx.getOrg().p1,
							(String) _ctx.getCustomParam(DIContextParam.SERVICE_PARAM));
			writeFilterLog2Ctx(result);
		}
		deleteConvertDataByExeId(executeId, convertTable);
		deleteMappingDataByExeId(executeId);
	}

	@Override
	protected void afterExecute() {
		releaseSpace();
	}

	/**
	 * Drops the collected rows, the mapping caches and the value list from the context once the
	 * run is done.
	 */
	private void releaseSpace() {
		_ctx.putCustomParam(DATA_SET, null);
		_ctx.clearAllMapping();
		_ctx.setValueList(null);
	}

	@SuppressWarnings("unchecked")
	private void writeCheckTable(List<Map<String, Object>> rows) {

		List<String> fields = getCheckTableField();
		int idx_olap = fields.size() - 1;
		List<String> allSrcDims = new ArrayList<>(_ctx.getAllSrcDim());

		List<Object[]> obParams = new ArrayList<>(rows.size());

		Recorder<Boolean> need = new Recorder<>(true);
		rows.forEach(r -> {
			r.put("executeid", executeId);
			List<Object> l = new ArrayList<>(fields.size() * 2);
			fields.forEach(f -> {
				if (f.equalsIgnoreCase(singleMetric + FILED_SUM + S_SUFFIX)
						|| f.equalsIgnoreCase(textMetric + FILED_SUM + S_SUFFIX)
						|| f.equalsIgnoreCase("traceid")
						|| f.equalsIgnoreCase("olapstatus")) {
					l.add(null);
				} else if (f.equalsIgnoreCase(singleMetric + S_SUFFIX) || f.equalsIgnoreCase(textMetric + S_SUFFIX)) {
					l.add(r.get(f));
				} else {
					Object obj = r.get(f);
					// A row is posted (olapstatus true) only when every target is non-empty and
					// not IGNORE and matchingstatus is true.
					if ((ObjectUtils.isEmpty(obj) || IGNORE.equalsIgnoreCase(obj.toString())) && f.endsWith(T_SUFFIX)) {
						need.setRecord(false);
					} else if ("matchingstatus".equals(f) && !(Boolean) obj) {
						need.setRecord(false);
					}
					l.add(obj);
				}
			});

			if (need.getRecord()) {
				l.set(idx_olap, true);
			} else {
				l.set(idx_olap, false);
				// The shared flag is reset after a rejected row so the next row starts as
				// postable.
				need.setRecord(true);
			}
			allSrcDims.forEach(f -> l.add(dsMap.get(r.get("impid")).get(f.toLowerCase())));
			obParams.add(l.toArray());
		});

		fields.addAll(allSrcDims.stream().map(dim -> dim.toLowerCase() + S_SUFFIX).collect(Collectors.toList()));

		if (obParams.size() > 0 && operation == DIOperationEnum.OpExecuteAll) {
			handleSums(obParams, fields, idx_olap, false);
		}

		List<String> insertFields = new ArrayList<>(fields.size());
		fields.forEach(f -> insertFields.add("f" + f));

		insertData(obParams, insertFields, convertTable);
	}

	/**
	 * Groups postable rows (or all rows when all4Olap is set) by their target members joined with
	 * ",". Amounts are added, with null treated as absent; the text comes from the latest row; the
	 * group keeps the idnew of its first row. For example, idnew 11 with 5 and idnew 12 with 7
	 * under one key give sum 12 and trace id 11, and both rows get traceid 11.
	 */
	private void handleSums(List<Object[]> obParams, List<String> fields, int idx_olap, boolean all4Olap) {
		List<Pair<String, Integer>> tarDimIndex = new ArrayList<>(10);
		Map<String, Integer> metricIndex = new HashMap<>(10);
		for (int i = 0; i < fields.size(); i++) {
			String f = fields.get(i);
			if (f.endsWith(T_SUFFIX)) {
				tarDimIndex.add(Pair.onePair(f.replace(T_SUFFIX, ""), i));
			} else if (f.equalsIgnoreCase(singleMetric + FILED_SUM + S_SUFFIX)
					|| f.equalsIgnoreCase(textMetric + FILED_SUM + S_SUFFIX)
					|| f.equalsIgnoreCase(singleMetric + S_SUFFIX)
					|| f.equalsIgnoreCase(textMetric + S_SUFFIX)
					|| f.equalsIgnoreCase("idnew")
					|| f.equalsIgnoreCase("traceid")) {
				metricIndex.put(f, i);
			}
		}

		Map<String, Tuple<BigDecimal, String, Long>> sumRows = new HashMap<>(16);

		obParams.forEach(params -> {
			if (!all4Olap && !Boolean.TRUE.equals(params[idx_olap])) {
				return;
			}

			StringBuilder sbKey = new StringBuilder();
			tarDimIndex.forEach(p -> sbKey.append(params[p.p2]).append(","));
			String key = sbKey.substring(0, sbKey.length() - 1);

			Long idnew = (Long) params[metricIndex.get("idnew")];

			Tuple<BigDecimal, String, Long> value = null;
			if (StringUtils.isNotEmpty(textMetric)) {
				value = new Tuple<>(params[metricIndex.get(singleMetric + S_SUFFIX)] == null ? null
						: (BigDecimal) params[metricIndex.get(singleMetric + S_SUFFIX)],
						params[metricIndex.get(textMetric + S_SUFFIX)] == null ? null
								: (String) params[metricIndex.get(textMetric + S_SUFFIX)],
						idnew);
			} else {
				value = new Tuple<>(params[metricIndex.get(singleMetric + S_SUFFIX)] == null ? null
						: (BigDecimal) params[metricIndex.get(singleMetric + S_SUFFIX)],
						null,
						idnew);
			}

			Tuple<BigDecimal, String, Long> pair = sumRows.get(key);
			if (pair != null) {
				if (value.p1 != null && pair.p1 != null) {
					value = new Tuple<>(value.p1.add(pair.p1), value.p2, pair.p3);
				} else if (value.p1 != null) {
					value = new Tuple<>(value.p1, value.p2, pair.p3);
				} else if (pair.p1 != null) {
					value = new Tuple<>(pair.p1, value.p2, pair.p3);
				} else {
					value = new Tuple<>(null, value.p2, pair.p3);
				}
			}

			params[metricIndex.get("traceid")] = value.p3;

			sumRows.put(key, value);

		});

		// Maps the lowercase target column prefixes back to dimension numbers as written in
		// allDim, in key order, so split keys can be assigned to dimensions.
		List<String> tarDims = new ArrayList<>(tarDimIndex.size());

		tarDimIndex.forEach(d -> {
			Optional<String> any = allDim.stream().filter(dim -> dim.equalsIgnoreCase(d.p1)).findAny();
			any.ifPresent(tarDims::add);
		});

		ValueList values = _ctx.getValueList();
		Map<String, DataTypeEnum> typeEnumMap = getDataTypeEnumMap(sumRows.keySet(), tarDims, _ctx.getModel().p1);

		Map<Long, Object[]> obParamsMap = getObParamsMap(obParams, metricIndex.get("idnew"));


		// Only the group's first row receives the sum. Each group adds one ValueItem, whose value
		// is the amount for currency, default, uncurrency or proportion data types, and otherwise
		// the text when a text metric exists.
		sumRows.forEach((k, v) -> {
			Object[] params = obParamsMap.get(v.p3);


			if (v.p3 != params[metricIndex.get("idnew")]) {
				return;
			}

			ValueItem valueItem = new ValueItem();
			String[] membs = k.split(",");
			for (int i = 0; i < membs.length; i++) {
				valueItem.setProperty(tarDims.get(i), membs[i]);
			}

			DataTypeEnum type = typeEnumMap.get(k);
			if (DataTypeEnum.CURRENCY == type || DataTypeEnum.DEFAULT == type
					|| DataTypeEnum.UNCURRENCY == type || DataTypeEnum.PROPORTION == type) {
				params[metricIndex.get(singleMetric + FILED_SUM + S_SUFFIX)] = v.p1;
				valueItem.setValue(v.p1);
			} else if (StringUtils.isNotEmpty(textMetric)) {
				params[metricIndex.get(textMetric + FILED_SUM + S_SUFFIX)] = v.p2;
				valueItem.setValue(v.p2);
			}
			valueItem.setProperty("idnew", v.p3);
			values.addValue(valueItem);
			_ctx.setValueList(values);
		});
	}

	/**
	 * Keys each parameter array by its idnew; toMap would throw if two rows shared an idnew.
	 */
	protected Map<Long, Object[]>  getObParamsMap(List<Object[]> obParams, Integer idnewInx) {
		return obParams.stream().collect(Collectors.toMap(p->(Long)p[idnewInx], p->p));
	}

	/**
	 * Splits each group key back into per-dimension members and asks for the data type; one cache
	 * map is shared across all keys.
	 */
	private Map<String, DataTypeEnum> getDataTypeEnumMap(Set<String> membersStr, List<String> tarDims, long modelId) {
		Map<String, DataTypeEnum> typeMap = new HashMap<>(membersStr.size());
		HashMap<String, DataTypeCacheInfo> cachemap = new HashMap<>(16);
		membersStr.forEach(s -> {
			String[] members = s.split(",");
			Map<String, String> dim2Members = new HashMap<>(16);
			for (int i = 0; i < tarDims.size(); i++) {
				dim2Members.put(tarDims.get(i), members[i]);
			}
			typeMap.put(s, DataTypeUtil.getDataTypeThreadCache(modelId, dim2Members, cachemap));
		});
		return typeMap;
	}

	/**
	 * Reads back only rows already marked posted and rebuilds arrays in the order of "fields". A
	 * row with any empty or IGNORE target is dropped. The rows are re-summed with all4Olap set,
	 * the sum, traceid and idnew columns are written back in one transaction, and the output runs
	 * afterwards.
	 */
	private void exportOnly() {
		String sql = getSql4OnlyExport(allDim, executeId);

		IDataSet<IRow> ds = queryCheckTable4Export(convertTable, sql);
		List<String> fields = new ArrayList<>(10);
		allDim.forEach(d -> fields.add(d + T_SUFFIX));
		fields.add(singleMetric + S_SUFFIX);
		fields.add(singleMetric + FILED_SUM + S_SUFFIX);
		if (StringUtils.isNotEmpty(textMetric)) {
			fields.add(textMetric + S_SUFFIX);
			fields.add(textMetric + FILED_SUM + S_SUFFIX);
		}
		fields.add("traceid");
		fields.add("idnew");
		List<Object[]> obParams = new ArrayList<>(10);

		ds.forEach(r -> {
			List<Object> l = new ArrayList<>(fields.size());

			Recorder<Boolean> need = new Recorder<>(true);
			allDim.forEach(d -> {
				Object obj = r.get(d);
				if (ObjectUtils.isEmpty(obj) || IGNORE.equalsIgnoreCase((String) r.get(d))) {
					need.setRecord(false);
				} else {
					l.add(r.get(d));
				}
			});

			if (need.getRecord()) {
				l.add(r.get(singleMetric + S_SUFFIX));
				l.add(null);
				if (StringUtils.isNotEmpty(textMetric)) {
					l.add(r.get(textMetric + S_SUFFIX));
					l.add(null);
				}
				l.add(null);

				l.add(r.get("idnew"));

				obParams.add(l.toArray());
			}
		});

		try (TXHandle tx = TX.required()) {
			try {
				handleSums(obParams, fields, -1, true);

				Pair<List<Object[]>, List<String>> updateParamsPair = handleUpdateParams(obParams, fields);
				updateData(updateParamsPair.p1, updateParamsPair.p2, convertTable);
			} catch (Throwable t) {
				tx.markRollback();
				throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(t, 30));
			}
		}

		_output.output();
	}

	/**
	 * Selects fidnew, every target column, the metric and sum columns and ftraceid, only for this
	 * execution's rows with folapstatus '1'.
	 */
	private String getSql4OnlyExport(List<String> dimNumbs, Long executeId) {
		StringBuilder sql = new StringBuilder();
		StringBuilder selector = new StringBuilder();
		selector.append("fidnew").append(",");
		dimNumbs.forEach(d -> selector.append("f").append(d).append(T_SUFFIX).append(","));

		selector.append("f").append(singleMetric).append(S_SUFFIX).append(",");
		selector.append("f").append(singleMetric).append(FILED_SUM).append(S_SUFFIX).append(",");
		if (StringUtils.isNotEmpty(textMetric)) {
			selector.append("f").append(textMetric).append(S_SUFFIX).append(",");
			selector.append("f").append(textMetric).append(FILED_SUM).append(S_SUFFIX).append(",");
		}
		selector.append("ftraceid");

		sql.append("SELECT ").append(selector);
		sql.append(" FROM ").append(convertTable);
		sql.append(" WHERE ").append("fexecuteid").append(" = ").append(executeId).append(" AND ").append("folapstatus = '1' ");
		sql.append(";");

		return sql.toString();
	}

	/**
	 * Strips the leading "f" and the "_t" suffix from column names; null or empty values are left
	 * out, so exportOnly drops such rows.
	 */
	private StdMdDataSet queryCheckTable4Export(String table, String sql) {

		StdMdDataSet rowSet = new StdMdDataSet();

		try (DataSet dataSet = DB.queryDataSet(table, BCMConstant.DBROUTE, sql)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();

				StdMdRow mdRow = new StdMdRow();
				for (Field field : dataSet.getRowMeta().getFields()) {
					Object v = row.get(field.getName());
					if (v != null && kd.bos.util.StringUtils.isNotEmpty(v.toString())) {
						mdRow.put(field.getName().substring(1).replace(T_SUFFIX, ""), v);
					}
				}

				rowSet.addRow(mdRow);
			}
		}

		return rowSet;
	}

	/**
	 * Copies only the columns named in reFields, in the order they appear in "fields". In
	 * exportOnly that order ends with traceid and idnew, which gives [sum, text sum when present,
	 * traceid, idnew], the order updateData expects.
	 */
	private Pair<List<Object[]>, List<String>> handleUpdateParams(List<Object[]> obParams, List<String> fields) {

		List<String> reFields = new ArrayList<>(4);
		reFields.add(singleMetric + FILED_SUM + S_SUFFIX);
		if (StringUtils.isNotEmpty(textMetric)) {
			reFields.add(textMetric + FILED_SUM + S_SUFFIX);
		}
		reFields.add("traceid");
		reFields.add("idnew");

		List<Object[]> reParams = new ArrayList<>(10);
		obParams.forEach(params -> {
			List<Object> l = new ArrayList<>(reFields.size());
			for (int i = 0; i < fields.size(); i++) {
				if (reFields.contains(fields.get(i))) {
					l.add(params[i]);
				}
			}
			reParams.add(l.toArray());
		});

		reFields.forEach(f -> f = "f" + f);

		return Pair.onePair(reParams, reFields);

	}

	/**
	 * Each field becomes a "f<name>=?" pair; on reaching idnew, the trailing comma is removed and
	 * a WHERE clause starts. For example, [m_sum_s, traceid, idnew] gives "update T set
	 * fm_sum_s=?,ftraceid=? where fidnew=?". So idnew must be the last field.
	 */
	private void updateData(List<Object[]> obParams, List<String> fieldList, String table) {
		if (obParams.isEmpty()) {
			return;
		}

		StringBuilder updateSql = new StringBuilder();
		updateSql.append("update ").append(table).append(" set ");

		StringBuilder sqlParam = new StringBuilder();
		fieldList.forEach(f -> {
			if (!("f" + f).equalsIgnoreCase("fidnew")) {
				sqlParam.append("f").append(f).append("=").append("?").append(",");
			} else {
				sqlParam.delete(sqlParam.length() - 1, sqlParam.length()).append(" where ").append("f").append(f).append("=").append("?");
			}
		});
		updateSql.append(sqlParam);

		DB.executeBatch(DBRoute.of("bcm"), updateSql.toString(), obParams);

	}

	@Override
	protected IDIDataProvider<IDataSet<IRow>> getDataProvider() {
		return new DIDataProvider(_ctx);
	}

	@Override
	protected IOutput getOutput() {
		return new DIIntegrateOutPut(_ctx);
	}

	/**
	 * Drops the first character of each column name (the "f" prefix) and leaves out null or empty
	 * values, so absent keys read as null during matching.
	 */
	private StdMdRow getStdMdRow(Row row, RowMeta rowMeta) {
		StdMdRow mdRow = new StdMdRow();
		for (Field field : rowMeta.getFields()) {
			Object v = row.get(field.getName());
			if (v != null && StringUtils.isNotEmpty(v.toString())) {
				mdRow.put(field.getName().substring(1), v);
			}
		}
		return mdRow;
	}

	/**
	 * Each target map gets a new global id first, so its trace row and check row share the same
	 * idnew.
	 */
	private void writeTables(List<Map<String, Object>> matchDatas, StdMdRow mdRow) {
		matchDatas.forEach(d -> {
			d.put("idnew", GlobalIdUtil.genGlobalLongId());
			if (!ConfigServiceHelper.getGlobalBoolParam("di_notWriteMappingTrace")) {
				writeMappingTable(d, executeId);
			}
			writeCheckTable(d, mdRow);
		});
	}

	private void writeTablesFinal() {
		if (!ConfigServiceHelper.getGlobalBoolParam("di_notWriteMappingTrace")) {
			writeMappingTableFinal();
		}
		writeCheckTableFinal();
	}

	/**
	 * Rebuilds the same column list as writeCheckTable so the buffered arrays match their columns.
	 */
	private void writeCheckTableFinal() {
		if (obParamsCheckTable.size() <= 0) {
			return;
		}

		List<String> fields = getCheckTableField();

		List<String> allSrcDims = new ArrayList<>(_ctx.getAllSrcDim());
		fields.addAll(allSrcDims.stream().map(dim -> dim.toLowerCase() + S_SUFFIX).collect(Collectors.toList()));

		List<String> insertFields = new ArrayList<>(fields.size());
		fields.forEach(f -> insertFields.add("f" + f));

		insertData(obParamsCheckTable, insertFields, convertTable);

		obParamsCheckTable.clear();
	}

	private void writeMappingTableFinal() {
		if (obParamsMappingTable.size() <= 0) {
			return;
		}

		List<String> insertFields = Arrays.asList("fid", "fexeid", "fmatchdataid", "fmappingid", "fyearnum", "fperiodnum");

		insertData(obParamsMappingTable, insertFields, "t_di_mappingtrace");
		obParamsMappingTable.clear();
	}

	/**
	 * Unmatched maps write no trace row. The mapping id set is taken out of the map and joined
	 * with ";" after removing the trailing separator, so {5, 9} becomes "5;9" in set iteration
	 * order. Rows are buffered and inserted once the buffer reaches insertSizeOnece.
	 */
	private void writeMappingTable(Map<String, Object> matchData, Long executeId) {
		if (!(Boolean) matchData.get("matchingstatus")) {
			return;
		}

		long id = GlobalIdUtil.genGlobalLongId();
		List<String> fields = Arrays.asList("id", "exeid", "matchdataid", "mappingid", "yearnum", "periodnum");

		StringBuilder sbMappingId = new StringBuilder();
		@SuppressWarnings("unchecked")
		Set<Long> mappingId = (Set<Long>) matchData.remove("mappingid");
		mappingId.forEach(m -> sbMappingId.append(m.toString()).append(";"));

		List<Object> l = new ArrayList<>(fields.size());
		l.add(id);
		l.add(executeId);
		l.add(matchData.get("idnew"));
		l.add(sbMappingId.substring(0, sbMappingId.length() - 1));
		l.add(_ctx.getFy().p2);
		l.add(_ctx.getPeriod().p2);
		obParamsMappingTable.add(l.toArray());

		if (obParamsMappingTable.size() < insertSizeOnece) {
			return;
		}

		List<String> insertFields = new ArrayList<>(fields.size());
		fields.forEach(f -> insertFields.add("f" + f));

		insertData(obParamsMappingTable, insertFields, "t_di_mappingtrace");
		obParamsMappingTable.clear();
	}

	/**
	 * The olapstatus column is last, which lets callers find its slot as size - 1; the source
	 * columns are appended after this list.
	 */
	private List<String> getCheckTableField() {
		List<String> fields = new ArrayList<>(20);
		allDim.forEach(dim -> fields.add(dim.toLowerCase() + T_SUFFIX));
		fields.add("idnew");
		fields.add("impid");
		fields.add("matchingstatus");
		fields.add("msg");
		fields.add("executeid");
		fields.add(singleMetric + S_SUFFIX);
		fields.add(singleMetric + FILED_SUM + S_SUFFIX);
		if (StringUtils.isNotEmpty(textMetric)) {
			fields.add(textMetric + S_SUFFIX);
			fields.add(textMetric + FILED_SUM + S_SUFFIX);
		}

		fields.add("traceid");
		fields.add("olapstatus");

		return fields;
	}

	/**
	 * Streaming variant: the sum columns start with the row's own value, and traceid is the row's
	 * own idnew only when it matched with no message. So a target cell hit by a single row is
	 * already final, and the SQL sum step only rewrites groups with more than one row.
	 */
	private void writeCheckTable(Map<String, Object> matchData, StdMdRow mdRow) {

		List<String> fields = getCheckTableField();
		int idx_olap = fields.size() - 1;

		List<String> allSrcDims = new ArrayList<>(_ctx.getAllSrcDim());
		Recorder<Boolean> need = new Recorder<>(true);

		matchData.put("executeid", executeId);
		List<Object> l = new ArrayList<>(fields.size() * 2);

		fields.forEach(f -> {

			// The olapstatus slot is filled after the loop from the postability check.
			if (f.equalsIgnoreCase("olapstatus")) {
				l.add(null);
			} else if (f.equalsIgnoreCase(singleMetric + FILED_SUM + S_SUFFIX)) {
				l.add(matchData.get(singleMetric + S_SUFFIX));
			} else if (f.equalsIgnoreCase(textMetric + FILED_SUM + S_SUFFIX)) {
				l.add(matchData.get(textMetric + S_SUFFIX));
			} else if (f.equalsIgnoreCase("traceid")) {
				if ((Boolean) matchData.get("matchingstatus") && matchData.get("msg") == null) {
					l.add(matchData.get("idnew"));
				} else {
					l.add(null);
				}
			} else if (f.equalsIgnoreCase(singleMetric + S_SUFFIX) || f.equalsIgnoreCase(textMetric + S_SUFFIX)) {
				l.add(matchData.get(f));
			} else {
				Object obj = matchData.get(f);
				if ((ObjectUtils.isEmpty(obj) || IGNORE.equalsIgnoreCase(obj.toString())) && f.endsWith(T_SUFFIX)) {
					need.setRecord(false);
				} else if ("matchingstatus".equals(f) && !(Boolean) obj
				) {
					need.setRecord(false);
				}
				l.add(obj);
			}
		});

		l.set(idx_olap, need.getRecord());
		allSrcDims.forEach(f -> l.add(mdRow.get(f.toLowerCase())));

		obParamsCheckTable.add(l.toArray());

		if (obParamsCheckTable.size() < insertSizeOnece) {
			return;
		}

		fields.addAll(allSrcDims.stream().map(dim -> dim.toLowerCase() + S_SUFFIX).collect(Collectors.toList()));

		List<String> insertFields = new ArrayList<>(fields.size());
		fields.forEach(f -> insertFields.add("f" + f));

		insertData(obParamsCheckTable, insertFields, convertTable);

		obParamsCheckTable.clear();
	}

	private void handleSums() {

		String sumSql = buildSumSql();

		getSumDataSet(sumSql);

	}

	/**
	 * Reads the groups of more than one row and keys each by its target members concatenated in
	 * allDim order. Every 40000 groups, and once at the end, it collects each group's row ids and
	 * updates those rows.
	 */
	private void getSumDataSet(String sumSql) {

		Set<String> allTarDimLow = getAllTarDimLow();

		Map<String, Map<String, Object>> sumDataSet = new HashMap<>();

		try (DataSet dataSet = DB.queryDataSet(convertTable, BCMConstant.DBROUTE, sumSql);) {
			StringBuilder sb = new StringBuilder();
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Map<String, String> tempSumMap = new HashMap<>();
				Map<String, Object> sumMap = new HashMap<>();
				for (Field field : dataSet.getRowMeta().getFields()) {
					if ("summoney".equalsIgnoreCase(field.getName())) {
						sumMap.put("summoney", row.get(field.getName()));
					} else if ("maxtext".equalsIgnoreCase(field.getName())) {
						sumMap.put("maxtext", row.get(field.getName()));
					} else if ("maxfid".equalsIgnoreCase(field.getName())) {
						sumMap.put("maxfid", row.get(field.getName()));
					} else {
						// Turns a column like "faccount_t" into "account" by cutting the first
						// character and the last two.
						String fieldName = field.getName().substring(1, field.getName().length() - 2);
						if (allTarDimLow.contains(fieldName)) {
							tempSumMap.put(fieldName.toLowerCase(),
									(String) row.get(field.getName()));
						}
					}
				}
				for (String dim : allDim) {
					sb.append(tempSumMap.get(dim.toLowerCase()));
				}
				sumDataSet.put(sb.toString(), sumMap);
				sb.setLength(0);
				
				if(sumDataSet.size() > 40000) {
					String dataSql = buildDataSql();
					setGroupids(sumDataSet,dataSql);
					updateSumData(sumDataSet);
					sumDataSet.clear();
				}
			}
		}
		
		if(sumDataSet.size() > 0) {
			String dataSql = buildDataSql();
			setGroupids(sumDataSet,dataSql);
			updateSumData(sumDataSet);
			sumDataSet.clear();
		}

	}

	/**
	 * Lists targets and idnew for every matched row of this execution; setGroupids scans this
	 * result again for each chunk of groups.
	 */
	private String buildDataSql() {
		Set<String> allTarDim = _ctx.getAllTarDim();
		StringBuilder sb = new StringBuilder();
		sb.append("select");
		for(String str:allTarDim) {
			sb.append(" f").append(str).append("_t").append(",");	
		}
		sb.append(" fidnew");
		sb.append(" from ").append(convertTable);
		sb.append(" where fexecuteid = ").append(executeId);
		sb.append(" and fmatchingstatus = '1'");
		
		return sb.toString().toLowerCase();
	}

	/**
	 * Builds a lowercase query giving max(fidnew), the sum of the value column, the max of the
	 * text column and the target columns. It covers matched rows without a message, grouped by all
	 * target columns and kept only when a group has more than one row.
	 */
	private String buildSumSql() {
		Set<String> allTarDim = _ctx.getAllTarDim();
		StringBuilder sb = new StringBuilder();
		sb.append("select").append(" max(fidnew) as maxfid,");
		if (StringUtils.isNotEmpty(singleMetric)) {
			sb.append(" sum(").append("f").append(singleMetric).append("_s").append(") as summoney,");
		}
		if (StringUtils.isNotEmpty(textMetric)) {
			sb.append(" max(").append("f").append(textMetric).append("_s").append(") as maxtext,");
		}
		for (String str : allTarDim) {
			sb.append(" f").append(str).append("_t").append(",");
		}
		sb.append(" count(*)");
		sb.append(" from ").append(this.convertTable);
		sb.append(" where fexecuteid = ").append(this.executeId);
		sb.append(" and fmatchingstatus = '1'");
		sb.append(" and fmsg is null ");
		sb.append(" group by ");
		int index = 0;
		for (String str : allTarDim) {
			index++;
			if (index == allTarDim.size()) {
				sb.append(" f").append(str).append("_t");
			} else {
				sb.append(" f").append(str).append("_t").append(",");
			}
		}
		sb.append(" having count(*) > 1");
		return sb.toString().toLowerCase();
	}

	
	/**
	 * Adds each row's idnew to the "groupids" comma list of its group, but only for groups in the
	 * current chunk; ids 11 and 12 give "11,12".
	 */
	private void setGroupids(Map<String, Map<String, Object>> dataMap, String dataSql) {

		Set<String> allTarDimLow = getAllTarDimLow();
		try (DataSet dataSet = DB.queryDataSet(convertTable, BCMConstant.DBROUTE, dataSql);) {
			StringBuilder sb = new StringBuilder();
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Map<String, String> tempSumMap = new HashMap<>();
				Long idnew = 0L;
				for (Field field : dataSet.getRowMeta().getFields()) {
					if ("fidnew".equalsIgnoreCase(field.getName())) {
						idnew = (Long) row.get(field.getName());
					} else {
						String fieldName = field.getName().substring(1, field.getName().length() - 2).toLowerCase();
						if (allTarDimLow.contains(fieldName)) {
							tempSumMap.put(fieldName.toLowerCase(),(String) row.get(field.getName()));
						}
					}
				}
				
				for(String dim:allDim) {
					sb.append(tempSumMap.get(dim.toLowerCase()));
				}
				String key = sb.toString();
				sb.setLength(0);
				if (dataMap.containsKey(key)) {
					dataMap.get(key).put("groupids", dataMap.get(key).get("groupids") == null ? "" + idnew 
							: dataMap.get(key).get("groupids")+","+idnew);
				}
			}
		}
	}	
	private Set<String> getAllTarDimLow(){
		Set<String> allTarDim = _ctx.getAllTarDim();
		
		return allTarDim.stream().map(String::toLowerCase).collect(Collectors.toSet());
	}

	/**
	 * Runs one UPDATE per group and removes each entry as it goes, leaving the chunk map empty.
	 */
	private void updateSumData(Map<String, Map<String, Object>> dataSet) {
		Iterator<Map.Entry<String, Map<String, Object>>> iterator = dataSet.entrySet().iterator();
		while (iterator.hasNext()){
			Map.Entry<String, Map<String, Object>> next = iterator.next();
			Map<String, Object> value = next.getValue();
			String updateSql = buildUpdateSql(value);
			DB.execute(BCMConstant.DBROUTE, updateSql);
			iterator.remove();
		}
	}

	/**
	 * Sets traceid to the group's max id, plus the summed value and the text with single quotes
	 * doubled, for all ids of the group. With ids 11 and 12, only row 12 then has fidnew equal to
	 * ftraceid and is the one selected for posting.
	 */
	private String buildUpdateSql(Map<String, Object> value) {
		BigDecimal summoney = (BigDecimal) value.get("summoney");
		String maxtext = (String) value.get("maxtext");
		Long maxfid = (Long) value.get("maxfid");
		String groupids = (String) value.get("groupids");

		StringBuilder sb = new StringBuilder();
		sb.append("update ").append(this.convertTable);
		sb.append(" set ftraceid").append(" = ").append(maxfid);
		if (StringUtils.isNotEmpty(singleMetric)) {
			sb.append(",f").append(singleMetric).append("_sum").append("_s").append(" = ")
					.append(summoney.toPlainString());
		}
		if (StringUtils.isNotEmpty(textMetric)) {
			sb.append(",f").append(textMetric).append("_sum").append("_s").append(" = '")
					.append(maxtext == null ? null : maxtext.replace("'", "''")).append("'");
		}
		sb.append(" where fidnew in (").append(groupids).append(");");

		return sb.toString();
	}

	private void outputData() {

		String saveSql = buildSaveSql();

		prapara4Output(saveSql);

	}

	/**
	 * Derives the clear scope from the posted members and stores it in the context under
	 * "clearDataScope".
	 */
	private void clearData() {

		List<Map<String, String>> specialDimMembers = getSpecialDimMembers();

		String clearDataScope = DIIntegrationUtil.clearDataByImportMode(_ctx.getModel(), _ctx.getSchema(),
				specialDimMembers);

		_ctx.putCustomParam("clearDataScope", clearDataScope);

	}

	/**
	 * One map per distinct posted combination, keyed by dimension number; column names are
	 * lowercased so "fcurrency_t" and the others are found.
	 */
	private List<Map<String, String>> getSpecialDimMembers() {

		String clearSql = buildClearSql();

		List<Map<String, String>> specialDimMembers = new ArrayList<>();

		try (DataSet dataSet = DB.queryDataSet(convertTable, BCMConstant.DBROUTE, clearSql);) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Map<String, String> tempSumMap = new HashMap<>(16);
				Map<String, String> specialMap = new HashMap<>(16);
				for (Field field : dataSet.getRowMeta().getFields()) {
					tempSumMap.put(field.getName().toLowerCase(), (String) row.get(field.getName()));
				}
				for (String dim : specialDim4Clear) {
					specialMap.put(dim, tempSumMap.get(("f" + dim + T_SUFFIX).toLowerCase()));
				}
				turnDcEc(specialMap);
				specialDimMembers.add(specialMap);
			}
		}

		return specialDimMembers;
	}

	/**
	 * The EC and DC currency members become the actual currency of the context organization's
	 * entity member.
	 */
	private void turnDcEc(Map<String, String> specialMap) {
		String currency = specialMap.get(DimEntityNumEnum.CURRENCY.getNumber());
		if (CurrencyEnum.EC.getNumber().equals(currency) || CurrencyEnum.DC.getNumber().equals(currency)) {
			currency = MemberReader.findEntityMemberByNum(_ctx.getModel().p2, _ctx.getOrg().p2)
					.getCurrency();
			specialMap.put(DimEntityNumEnum.CURRENCY.getNumber(), currency);
		}
	}

	/**
	 * The condition fidnew = ftraceid keeps only one representative row per target cell.
	 */
	private String buildClearSql() {
		return "select distinct fcurrency_t,fentity_t,fyear_t,fprocess_t,fperiod_t,fscenario_t from  " + convertTable
				+ "  where fexecuteid = " + executeId + " and fmatchingstatus = '1' and fidnew = ftraceid";
	}

	/**
	 * Same representative-row condition as the clear query, so each target cell is output once
	 * with its summed value.
	 */
	private String buildSaveSql() {
		Set<String> allTarDim = _ctx.getAllTarDim();
		StringBuilder sb = new StringBuilder();
		sb.append("select");
		if (StringUtils.isNotEmpty(singleMetric)) {
			sb.append(" f").append(singleMetric).append("_sum").append("_s").append(",");
		}
		if (StringUtils.isNotEmpty(textMetric)) {
			sb.append(" f").append(textMetric).append("_sum").append("_s").append(",");
		}
		for (String str : allTarDim) {
			sb.append(" f").append(str).append("_t").append(",");
		}
		sb.append(" fidnew");
		sb.append(" from ").append(convertTable);
		sb.append(" where fexecuteid = ").append(executeId);
		sb.append(" and fmatchingstatus = '1'");
		sb.append(" and fidnew = ftraceid");
		return sb.toString().toLowerCase();
	}

	/**
	 * Empties the context value list, then fills it from the query. Each time it reaches
	 * insertSizeOnece items, and once more at the end (possibly with an empty list), it sets
	 * NOT_NEED_CLEARDATA and calls the output.
	 */
	private void prapara4Output(String saveSql) {

		ValueList valueList = _ctx.getValueList();
		valueList.getValueList().clear();
		HashMap<String, DataTypeCacheInfo> cachemap = new HashMap<>(16);

		try (DataSet dataSet = DB.queryDataSet(convertTable, BCMConstant.DBROUTE, saveSql);) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				valueList.addValue(getValueItem(dataSet, row, cachemap));
				if (valueList.getValueList().size() >= insertSizeOnece) {
					_ctx.setValueList(valueList);
					_ctx.putCustomParam(DIContextParam.NOT_NEED_CLEARDATA, true);
					_output.output();
					valueList.getValueList().clear();
				}
			}
		}

		_ctx.setValueList(valueList);
		_ctx.putCustomParam(DIContextParam.NOT_NEED_CLEARDATA, true);
		_output.output();
		valueList.getValueList().clear();
	}

	/**
	 * Builds one item from a saved row: each dimension gets its target member, the data type picks
	 * the summed amount or the summed text, and "idnew" carries the row's fidnew.
	 */
	private IValueItem getValueItem(DataSet dataSet, Row row, HashMap<String, DataTypeCacheInfo> cachemap) {
		ValueItem valueItem = new ValueItem();
		Map<String, Object> tempSumMap = new HashMap<>(16);
		for (Field field : dataSet.getRowMeta().getFields()) {
			tempSumMap.put(field.getName().toLowerCase(), row.get(field.getName()));
		}
		Map<String, String> dim2Members = new HashMap<>(16);
		for (String dim : allDim) {
			valueItem.setProperty(dim, tempSumMap.get(("f" + dim + T_SUFFIX).toLowerCase()));
			dim2Members.put(dim, tempSumMap.get(("f" + dim + T_SUFFIX).toLowerCase()).toString());
		}

		DataTypeEnum type = DataTypeUtil.getDataTypeThreadCache(_ctx.getModel().p1, dim2Members, cachemap);
		Object sumMoney = tempSumMap.get(("f" + singleMetric + FILED_SUM + S_SUFFIX).toLowerCase());
		Object sumText = tempSumMap.get(("f" + textMetric + FILED_SUM + S_SUFFIX).toLowerCase());
		Long traceId = (Long) tempSumMap.get("fidnew");
		if (DataTypeEnum.CURRENCY == type || DataTypeEnum.DEFAULT == type
				|| DataTypeEnum.UNCURRENCY == type || DataTypeEnum.PROPORTION == type) {
			valueItem.setValue(sumMoney);
		} else if (StringUtils.isNotEmpty(textMetric)) {
			valueItem.setValue(sumText);
		}
		valueItem.setProperty("idnew", traceId);

		return valueItem;
	}

	/**
	 * Counts this execution's rows in the import table; it returns the first non-negative count,
	 * or 0 when there is none.
	 */
	private Integer getDataCount() {
		String sqlCount = "select count(*) as c1 from " + importTable + " where fexecuteid = " + executeId;
		return DB.query(BCMConstant.DBROUTE, sqlCount, rs1 -> {
			while (rs1.next()) {
				if (rs1.getInt("C1") > -1) {
					return rs1.getInt("C1");
				}
			}
			return 0;
		});
	}

}
