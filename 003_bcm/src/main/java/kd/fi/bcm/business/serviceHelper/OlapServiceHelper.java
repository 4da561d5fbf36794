/*
 * Wraps the OLAP client API for the consolidation models: it creates, alters and drops cubes,
 * dimensions, members, measures, aggregation factors and shield rules, saves and queries cell
 * data, runs computing scripts, and backs up and restores cubes. Every operation builds a command
 * object, opens a connection from getOlapConnection (a sandbox-scoped one when the cube runs in a
 * sandbox), runs it and closes the connection in a finally block. Metadata writes go through
 * executeCommand or executeUpdateMetadata, which add audit data, trace tags and error handling.
 * Member and aggregation-factor changes then clear the shared dimension-member caches, so later
 * reads see the new outline.
 */
package kd.fi.bcm.business.serviceHelper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.exception.KDBizException;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.olap.backup.DirectFile;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.common.MembersKey;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.olap.dataSources.AggShieldRuleBlackListMetadataItem;
import kd.bos.olap.dataSources.AggShieldRuleDataPartitionMetadataItem;
import kd.bos.olap.dataSources.BackupCommandInfo;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.MemberMetadataItem;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.MetadataItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.RecoveryCommandInfo;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.tracer.MemSpanTrace;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.log.ErrorLogServiceHelper;
import kd.fi.bcm.business.mq.consumer.MQMessagePublisherServiceHelper;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.olap.shield.ShieldRuleBulider;
import kd.fi.bcm.business.olap.verify.OlapDataVerifyServiceHelper;
import kd.fi.bcm.business.olap.verify.VerifyResult;
import kd.fi.bcm.business.script.AggScriptBuilder;
import kd.fi.bcm.business.sql.CellSetResultSet;
import kd.fi.bcm.business.sql.IMDResultSet;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.MDResultSetReader;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.util.OlapUtils;
import kd.fi.bcm.common.OlapConstant;
import kd.fi.bcm.common.OlapEnhancementHelper;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.trace.OlapComTraceUtil;
import kd.fi.bcm.common.util.DataConnectCacheUtil;
import kd.fi.bcm.common.util.DatasourceModel;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.ComputingEngine;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.datasource.Outline;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.computing.util.RuleExecuteServiceHelper;
import kd.fi.bcm.spread.common.util.exception.MDQueryException;

import kotlin.Pair;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;

/**
 * BCM OLAP工具类
 */
public final class OlapServiceHelper {
	/**
	 * Cube property key sent with the create-cube command, set to "true" so the cube is created
	 * with dynamic computing enabled.
	 */
	public static final String IS_UPGRADE_DYNA_COMPUTING = "is_dynamic";
	/**
	 * Operation type passed to enhanceOlapCommandWithAudit for cell saves; OP_TYPE_META marks
	 * metadata commands and OP_TYPE_FUNCTION marks custom function calls.
	 */
	public static final String OP_TYPE_SAVE = "save";
	public static final String OP_TYPE_META = "meta";
	public static final String OP_TYPE_FUNCTION = "function";
	public static final String OTHER = "other";
	/**
	 * Name of the data-partition shield rule that changeExcludeMonth and excludeMonth create or
	 * repair and then attach to a year member.
	 */
	public static final String EXCLUDEMONTHS = "ExcludeMonths";
	/**
	 * ThreadCache key; while any value is stored under it on the current thread,
	 * executeUpdateMetadata writes every metadata command to the error log and handleAggFactor
	 * re-reads the factors to check them.
	 */
	public static final String THREAD_FLAG = "PasteFloatPlugin";
	private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, OlapServiceHelper.class);

	public static void createCubeSchemes(DynamicObject model) {
		// The model number is used as the cube name. The caption combines name, display number and
		// tenant, so a model "Group" with display number "G01" gets the caption "Group(G01,<tenant
		// id>)".
		String cube = model.getString("number");
		checkCubeCatalogIsNotNull(cube);
		MetadataCommandInfo cmd = new MetadataCommandInfo();
		cmd.setAction(CommandTypes.create);
		cmd.setMetadataType(MetadataTypes.Cube);
		cmd.setName(cube);
		cmd.getProperties().set("caption", model.getString("name") + "(" + model.getString("shownumber")
				+ "," + RequestContext.get().getTenantId() + ")");
		cmd.getProperties().set(IS_UPGRADE_DYNA_COMPUTING, "true");// 设置调用金蝶新版本动态计算
		executeCommand(cmd, cube);

		// A new cube gets the money measure straight away, because saveData, queryData and
		// judgeExistMDDataByMember all read or write that measure.
		createMeasureSchemes(cube, FacTabFieldDefEnum.FIELD_MONEY.getField());
	}

	/**
	 * Changes only the caption of an existing cube, using the same "name(shownumber,tenant)"
	 * format as createCubeSchemes. It is sent as an alter command, so executeCommand does not
	 * clear any cache.
	 */
	public static void updateCubeCaption(String cubeName, String modelName, String modelShowNumber) {
		checkCubeCatalogIsNotNull(cubeName);
		MetadataCommandInfo cmd = new MetadataCommandInfo();
		cmd.setAction(CommandTypes.alter);
		cmd.setMetadataType(MetadataTypes.Cube);
		cmd.setName(cubeName);
		cmd.getProperties().set("caption",
				modelName + "(" + modelShowNumber + "," + RequestContext.get().getTenantId() + ")");
		executeCommand(cmd, cubeName);
	}

	/**
	 * Creates one dimension in the cube with shortNumber as its alias. Time, scenario, currency
	 * and the other system dimensions matched by isContinuousDimension are flagged as continuous.
	 */
	public static void createDimensionSchemes(String cubeCatalog, String dimNumber, String shortNumber) {
		checkCubeCatalogIsNotNull(cubeCatalog);
		MetadataCommandInfo cmd = new MetadataCommandInfo();
		cmd.setAction(CommandTypes.create);
		cmd.setOwnerUniqueName(cubeCatalog);
		cmd.setMetadataType(MetadataTypes.Dimension);
		cmd.setName(dimNumber);
		cmd.getProperties().set("alias", shortNumber);
		if (isContinuousDimension(dimNumber)) {
			cmd.setDimensionContinuousData(true);
		}
		boolean flag = isPreSetDefaultMember(dimNumber);
		// Preset dimensions refuse null members. Every other dimension gets a default member named
		// after its short number, so short number "CT" yields the default member "CTNone".
		if (flag) {
			cmd.setAllowNull(false);
		} else {
			cmd.setDefaultMemberName(shortNumber + "None");
		}
		executeCommand(cmd, cubeCatalog);
	}

	/**
	 * Sends one alter command per dimension, setting the OLAP alias to the short number. Because
	 * these are Dimension alters, executeCommand leaves the dimension cache untouched.
	 */
	public static void syncDimensionShortNumber2Cube(String cubeCatalog) {
		MemberReader.getDimensionShortNumber2NumberMap(cubeCatalog).forEach((key, value) -> {
			MetadataCommandInfo cmd = new MetadataCommandInfo();
			cmd.setAction(CommandTypes.alter);
			cmd.setOwnerUniqueName(cubeCatalog);
			cmd.setMetadataType(MetadataTypes.Dimension);
			cmd.setName(value);
			cmd.getProperties().set("alias", key);
			executeCommand(cmd, cubeCatalog);
		});
	}

	/**
	 * Dimensions whose member data the OLAP side stores as continuous. Each comparison is against
	 * the DimTypesEnum number, so a custom dimension never matches.
	 */
	private static boolean isContinuousDimension(String dimNumber) {
		return DimTypesEnum.YEAR.getNumber().equals(dimNumber) || DimTypesEnum.PERIOD.getNumber().equals(dimNumber)
				|| DimTypesEnum.SCENARIO.getNumber().equals(dimNumber)
				|| DimTypesEnum.CURRENCY.getNumber().equals(dimNumber)
				|| DimTypesEnum.MULTIGAAP.getNumber().equals(dimNumber)
				|| DimTypesEnum.VERSION.getNumber().equals(dimNumber)
				|| DimTypesEnum.DATASORT.getNumber().equals(dimNumber)
				|| DimTypesEnum.PROCESS.getNumber().equals(dimNumber)
				|| DimTypesEnum.AUDITTRIAL.getNumber().equals(dimNumber);
	}

	/**
	 * Dimensions whose members are seeded by the application, so the cube is told to reject null
	 * members instead of falling back to a generated "None" default member.
	 */
	private static boolean isPreSetDefaultMember(String dimNumber) {
		return DimTypesEnum.ENTITY.getNumber().equals(dimNumber) || DimTypesEnum.ACCOUNT.getNumber().equals(dimNumber)
				|| DimTypesEnum.YEAR.getNumber().equals(dimNumber) || DimTypesEnum.PERIOD.getNumber().equals(dimNumber)
				|| DimTypesEnum.SCENARIO.getNumber().equals(dimNumber)
				|| DimTypesEnum.PROCESS.getNumber().equals(dimNumber)
				|| DimTypesEnum.CHANGETYPE.getNumber().equals(dimNumber)
				|| DimTypesEnum.MULTIGAAP.getNumber().equals(dimNumber)
				|| DimTypesEnum.DATASORT.getNumber().equals(dimNumber);
	}

	/**
	 * Drops a whole dimension. executeCommand then clears the model's dimension caches, because
	 * this is a Dimension command that is not an alter.
	 */
	public static void dropDimensionSchemes(String dimNumber, String cubeCatalog) {
		checkCubeCatalogIsNotNull(cubeCatalog);
		MetadataCommandInfo cmd = new MetadataCommandInfo();
		cmd.setAction(CommandTypes.drop);
		cmd.setMetadataType(MetadataTypes.Dimension);
		cmd.setName(dimNumber);
		cmd.setOwnerUniqueName(cubeCatalog);
		executeCommand(cmd, cubeCatalog);
	}

	/**
	 * The whole common cache is invalidated even when either argument is empty; only the MQ
	 * broadcast depends on both being present.
	 */
	public static void clearDimMemberCache(String cubeCatalog, String dimNumber) {
		GlobalCacheServiceHelper.invalidateAnyCache(CacheTypeEnum.CommonCache);
		if (StringUtils.isNull(cubeCatalog) || StringUtils.isNull(dimNumber)) {
			return;
		}
		MQMessagePublisherServiceHelper.publishClearDimMemberCache(cubeCatalog, dimNumber);
		// An entity change also affects template dispensing and the internal-company dimension, so
		// both get their own cache notification.
		if (PresetConstant.ENTITY_DIM.equals(dimNumber)) {
			MQMessagePublisherServiceHelper.publishInvalidateTemplateDispense(cubeCatalog);
			MQMessagePublisherServiceHelper.publishClearDimMemberCache(cubeCatalog, PresetConstant.INTERNALCOMPANY_DIM);
		}
	}

	/**
	 * Clears the short-number map stored under "dim-number-short-<model>", then every common and
	 * dimension-member cache entry whose key starts with the model number.
	 */
	public static void clearDimensionCache(String modelNum) {
		GlobalCacheServiceHelper.getCommonCache().invalidateByKey("dim-number-short-" + modelNum);
		GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey(modelNum);
		GlobalCacheServiceHelper.getDimMemberCache().invalidateStartsWithKey(modelNum);
	}

	/**
	 * Drops the whole cube. It needs a non-empty cube name like the other schema commands.
	 */
	public static void dropCubeSchemes(String cubeCatalog) {
		checkCubeCatalogIsNotNull(cubeCatalog);
		MetadataCommandInfo cmd = new MetadataCommandInfo();
		cmd.setAction(CommandTypes.drop);
		cmd.setMetadataType(MetadataTypes.Cube);
		cmd.setName(cubeCatalog);
		executeCommand(cmd, cubeCatalog);
	}

	/**
	 * Guard used by nearly every schema operation, not only cube creation. A null or empty cube
	 * number is rejected before any connection is opened.
	 */
	private static void checkCubeCatalogIsNotNull(String cubeCatalog) {
		if (StringUtils.isEmpty(cubeCatalog)) {
			throw new IllegalArgumentException(ResManager.loadKDString("创建cube方案时,提供的体系编码不能为空!",
					"OlapServiceHelper_0", "fi-bcm-business"));
		}
	}

	/**
	 * One create command is sent per measure name, each on its own connection through
	 * executeCommand. An empty varargs array sends nothing.
	 */
	public static void createMeasureSchemes(String cubeCatalog, String... measureFields) {
		checkCubeCatalogIsNotNull(cubeCatalog);
		MetadataCommandInfo cmd = new MetadataCommandInfo();
		for (String measure : measureFields) {
			cmd.setAction(CommandTypes.create);
			cmd.setMetadataType(MetadataTypes.Measure);
			cmd.setOwnerUniqueName(cubeCatalog);
			cmd.setName(measure);
			executeCommand(cmd, cubeCatalog);
		}
	}

	public static VerifyResult saveData(SaveCommandInfo info, CellSet cellSets, String cubeCatalog) {
		// Defaults both flags to true: data-status monitoring runs and currency scaling uses the
		// cube's own currency rules.
		return saveData(info, cellSets, cubeCatalog, true);
	}

	/**
	 * 保存cellSet至olap
	 * 
	 * @param info
	 * @param cellSets
	 * @param cubeCatalog
	 * @param isNeedMonitorDataStatus 是否需要数据控制
	 * @return
	 */
	public static VerifyResult saveData(SaveCommandInfo info, CellSet cellSets, String cubeCatalog,
			boolean isNeedMonitorDataStatus) {
		// Keeps the caller's monitoring choice and turns currency handling on.
		return saveData(info, cellSets, cubeCatalog, isNeedMonitorDataStatus, true);
	}

	public static VerifyResult saveData(SaveCommandInfo info, CellSet cellSets, String cubeCatalog,
			boolean isNeedMonitorDataStatus, boolean isNeedHandleCurrency) {
		VerifyResult vr = null;
		// With currency handling on, values are scaled by the cube's currency configuration.
		// Otherwise they are only adjusted to the OLAP scale. This happens before saveCore, so
		// every check below sees the scaled values.
		if (isNeedHandleCurrency) {
			CurrencyScaleHandler.handle(info, cellSets, cubeCatalog);
		} else {
			CurrencyScaleHandler.handleToOlapScale(info, cellSets);
		}
		try {
			vr = saveCore(info, cellSets, cubeCatalog);
			// Monitoring runs only after saveCore has returned without error, so a failed save
			// never records a data-status change.
			if (isNeedMonitorDataStatus && !isSandBoxCube(cubeCatalog)) {// 沙盘可以存多维，但是没必要做数据控制和数据监管
				DataMonitorServiceHelper.dataMonitor(info, cubeCatalog, cellSets);
			}
			return vr;
		} catch (Exception e) {
			// Diagnostic copy of one cell's coordinates: the fixed dimensions first, then the
			// dimensions of each iterated money cell in turn. The log therefore shows the last
			// cell's members.
			Map<String, String> cellDim = new HashMap<String, String>(16);
			try {
				for (FixedDimension fixedDimension : info.getFixedDimensions()) {
					cellDim.put(fixedDimension.getName(), fixedDimension.getValue());
				}
				List<String> dims = info.getDimensions();
				String fMoney = FacTabFieldDefEnum.FIELD_MONEY.getField();
				for (String measure : info.getMeasures()) {
					Iterator<Pair<MembersKey, Object>> it = cellSets.getMetricEntries(fMoney);
					while (it.hasNext()) {
						Pair<MembersKey, Object> entry = it.next();
						MembersKey key = entry.getFirst();
						for (int i = 0; i < dims.size(); i++) {
							// MembersKey positions follow info.getDimensions(), so index i of the
							// key is the member of dims.get(i).
							cellDim.put(dims.get(i), key.get(i).toString());
						}
					}
				}
			} catch (Exception ex) {
				// A failure while building the diagnostic map is logged only, so the original save
				// exception is still the one thrown below.
				logger.error(ex);
			} finally {
				logger.info("saveData Error: \n" + cellDim);
			}

			logger.error(e);
			// Every save failure reaches the caller as a KDBizException carrying only the original
			// message.
			throw new KDBizException(String.format(
					ResManager.loadKDString("olap保存失败，%s", "OlapServiceHelper_1", "fi-bcm-business"), e.getMessage()));
		}
	}

	private static VerifyResult saveCore(SaveCommandInfo info, CellSet cellSets, String cubeCatalog) {
		VerifyResult vr = null;
		// An empty cell set returns null without any verification or connection. Callers must
		// accept a null VerifyResult.
		if (cellSets.getCount() <= 0) {
			return vr;
		}
		OlapDataWriter writer = null;

		// 处理cellSet或者进行各种校验
		OlapDataVerifyServiceHelper.handleCellSetAndCheck(info, cellSets);
		// 场沙盘不进行数据流量控制校验
		if (!isSandBoxCube(cubeCatalog)) {
			// Flow control runs only for non-sandbox cubes. Its result is returned to the caller
			// even when all cells are removed afterwards.
			vr = OlapDataVerifyServiceHelper.verifyDataFlowControl(info, cellSets, cubeCatalog);
		}

		/**
		 * 经过上述的方法处理完以后，cellSet的count可能已变为0，所以这里必须要再进行一次判断
		 */
		if (cellSets.getCount() <= 0) {
			return vr;
		}

		// Audit information is added to the save command before the connection is opened, so the
		// writer created from the command carries it.
		OlapEnhancementHelper.enhanceOlapCommandWithAudit(cubeCatalog, OP_TYPE_SAVE, info);
		OlapConnection conn = getOlapConnection(cubeCatalog);
		try {
			conn.Open();
			OlapCommand cmd = new OlapCommand(conn, info);
			OlapComTraceUtil.setTraceId(info);
			writer = cmd.CreateWriter();

			// The memory span, trace span and audit scope are closed by try-with-resources right
			// after the save. Closing the connection is left to the outer finally.
			try (MemSpanTrace span = MemSpanTrace.create("olap", "save");
					TraceSpan ts = Tracer.create("olap", "save");
					Auditable audit = Audit.audit("olap_cost", "save", info);) {
				if (Tracer.isTracing() && TraceConfig.isTypeEnable("olap")) {
					ts.addTag("sql", info.toString());
				}
				// Route and cell count are always tagged; the full command text is tagged only
				// when tracing is active and the "olap" trace type is enabled.
				ts.addTag("route", cubeCatalog);
				ts.addTag("count", String.valueOf(cellSets.getCount()));
				cellSets.Save(writer);

			}

		} finally {
			if (conn != null) {
				conn.Close();
			}
		}

		return vr;
	}

	/**
	 * Asks the thread's sandbox context whether this cube runs in sandbox mode. Saves use it to
	 * skip flow control and data monitoring.
	 */
	public static boolean isSandBoxCube(String cubeNum) {
		return OlapSandBoxContext.get().isSandboxEnv(cubeNum);
	}

	@SDKMark(description = "")
	public static Map<String, Object> queryData(SelectCommandInfo queryInfo, String cubeCatalog) {
		try (MemSpanTrace span = MemSpanTrace.create("olap", "query");
				TraceSpan ts = Tracer.create("olap", "query");
				Auditable audit = Audit.audit("olap_cost", "query", queryInfo);) {
			if (Tracer.isTracing() && TraceConfig.isTypeEnable("olap")) {
				ts.addTag("sql", queryInfo.toString());
			}
			ts.addTag("route", cubeCatalog);
			Map<String, Object> result = queryDataCore(queryInfo, cubeCatalog);
			ts.addTag("count", String.valueOf(result.size()));
			return result;
		}
	}

	/**
	 * Translates the select command into a SQLBuilder: the dimensions become select fields, each
	 * filter's values become a builder filter, and top and the dynamic-data flag are copied
	 * across. The builder-based queryData then runs it.
	 */
	private static Map<String, Object> queryDataCore(SelectCommandInfo queryInfo, String cubeCatalog) {
		SQLBuilder sql = new SQLBuilder(cubeCatalog);
		sql.addSelectField(queryInfo.getDimensions().toArray(new String[0]));
		if (queryInfo.getFilter() != null) {
			queryInfo.getFilter()
					.forEach(f -> sql.addFilter(f.getName(), f.getValues().toArray(new String[0])));
		}
		sql.addMeasures(queryInfo.getMeasures().toArray(new String[0]));
		sql.setTop(queryInfo.getTop());
		sql.setExcludeDynaData(queryInfo.getExcludeDynamicCalcResult());

		MDResultSet rs = queryData(sql);
		// A cancelled builder makes queryData return null; this is turned into an empty map so
		// callers always get a map.
		Map<String, Object> result = rs == null ? new HashMap<>(16) : rs.asMap("|", queryInfo.getDimensions());
		return result;
	}

	@SDKMark(description = "")
	public static MDResultSet queryData(SQLBuilder sql) {
		if (sql.isCancel()) {
			return null;
		}
		sql.checkSelf();
		SelectCommandInfo queryInfo = new SelectCommandInfo();
		queryInfo.addDims(sql.getSelectField());
		queryInfo.addMeasures(sql.getMeasures());
		queryInfo.setExcludeDynamicCalcResult(sql.isExcludeDynaData());
		// Lazy filters are applied later on the client side, so dynamic members are requested even
		// where the server filter is empty.
		if (!sql.getLazyFilter().isEmpty()) {
			queryInfo.setIncludeDynamicMemberWhenNullFilter(true);
		}
		sql.getFilters().forEach(p -> queryInfo.addFilter(p.p1, p.p2));
		if (sql.getTop() > 0) {
			queryInfo.setTop(sql.getTop());
		}
		OlapConnection conn = null;
		OlapDataReader cs = null;
		try {
			MDResultSet rs = new MDResultSet();
			try (TraceSpan ts = Tracer.create("olap", "query");) {
				conn = getOlapConnection(sql.getCubecatalog());
				conn.Open();
				OlapCommand cmd = new OlapCommand(conn, queryInfo);
				cs = cmd.ExecuteReader();
				CellSetResultSet set = new CellSetResultSet(sql.getCubecatalog(), cs, queryInfo, conn);
				// Null rows are kept when a top limit is set or when the builder asks for them.
				// excludeNullData below overrides both, since it is applied last.
				set.setIncludeNull(sql.getTop() > 0 || sql.isIncludeNull());
				set.setLazyFilters(sql.getLazyFilter());
				if (sql.isExcludeNullData()) {
					set.setIncludeNull(false);
				}
				if (Tracer.isTracing() && TraceConfig.isTypeEnable("olap")) {
					ts.addTag("sql", queryInfo.toString());
				}
				ts.addTag("route", sql.getCubecatalog());
				rs.populate(set);
				ts.addTag("count", String.valueOf(rs.getCount()));
			}
			return rs;
		} catch (Exception e) {
			logger.error(e);
			// Every failure, including one from populate, becomes an MDQueryException that wraps
			// the cause. The finally block still closes the reader and the connection.
			throw new MDQueryException(
					String.format(
							ResManager.loadKDString("olap 查询失败：%s", "OlapServiceHelper_3", "fi-bcm-business"),
							e.getMessage()),
					e);
		} finally {
			if (cs != null) {
				cs.close();
			}
			if (conn != null) {
				conn.Close();
			}
		}
	}

	/**
	 * Builds a result set from the builder alone through makeup; this method opens no OLAP
	 * connection.
	 */
	public static MDResultSet madeUpData(SQLBuilder sql) {
		MDResultSet rs = new MDResultSet();
		rs.makeup(sql);
		return rs;
	}

	/**
	 * Returns an open reader at index 0 and its open connection at index 1. Nothing here closes
	 * them, so the caller owns both and must close them after reading.
	 */
	public static Object[] queryDataToReader(SQLBuilder sql) {
		sql.checkSelf();
		SelectCommandInfo queryInfo = new SelectCommandInfo();
		queryInfo.addDims(sql.getSelectField());
		queryInfo.addMeasures(sql.getMeasures());
		queryInfo.setExcludeDynamicCalcResult(sql.isExcludeDynaData());
		sql.getFilters().forEach(p -> queryInfo.addFilter(p.p1, p.p2));
		Object[] result = new Object[2];
		OlapConnection conn = null;
		try {
			conn = getOlapConnection(sql.getCubecatalog());
			conn.Open();
			OlapCommand cmd = new OlapCommand(conn, queryInfo);
			result[0] = cmd.ExecuteReader();
			result[1] = conn;

			// This span is created after the reader already exists, so it records the command text
			// and route but not the time spent reading.
			try (TraceSpan ts = Tracer.create("olap", "query");
					Auditable audit = Audit.audit("olap_cost", "query", queryInfo);) {
				if (Tracer.isTracing() && TraceConfig.isTypeEnable("olap")) {
					ts.addTag("sql", queryInfo.toString());
				}
				ts.addTag("route", sql.getCubecatalog());
			}
			return result;
		} catch (Exception e) {
			logger.error(e);
			throw new MDQueryException(
					String.format(
							ResManager.loadKDString("olap 查询失败：%s", "OlapServiceHelper_3", "fi-bcm-business"),
							e.getMessage()),
					e);
		}

	}

	/**
	 * All four drop variants end in batchDropDimensionMembersForce. The single-member forms wrap
	 * the name in a one-element list.
	 */
	public static void dropDimensionMember(String cubeCatalog, String dimNum, String memNum) {
		batchDropDimensionMembersForce(cubeCatalog, dimNum, Lists.newArrayList(memNum));
	}

	public static void batchDropDimensionMembers(String cubeCatalog, String dimNum, Collection<String> members) {
		batchDropDimensionMembersForce(cubeCatalog, dimNum, members);
	}

	public static void dropDimensionMemberForce(String cubeCatalog, String dimNum, String memNum) {
		batchDropDimensionMembersForce(cubeCatalog, dimNum, Lists.newArrayList(memNum));
	}

	/**
	 * Drops members even when cells still reference them, because allowDropMemberWhenRowReferenced
	 * is set. An empty or null collection returns at once.
	 */
	public static void batchDropDimensionMembersForce(String cubeCatalog, String dimNum, Collection<String> members) {
		if (CollectionUtils.isEmpty(members)) {
			return;
		}
		checkCubeCatalogIsNotNull(cubeCatalog);
		MetadataCommandInfo cmd = new MetadataCommandInfo();
		cmd.setAction(CommandTypes.drop);
		cmd.setMetadataType(MetadataTypes.Member);
		cmd.setOwnerUniqueName(cubeCatalog + "." + dimNum);
		cmd.getProperties().set("allowDropMemberWhenRowReferenced", "true");

		// Names that OLAP does not know are skipped, compared without regard to case. If none
		// remain, no command is sent, so dropping already-missing members is a no-op.
		Set<String> notExistMemberSet = batCheckMemberIsExistOlap(dimNum, members.toArray(new String[0]), cubeCatalog);
		for (String name : members) {
			if (!notExistMemberSet.contains(name)) {
				MemberMetadataItem memeber = new MemberMetadataItem();
				memeber.setName(name);
				cmd.getItems().add(memeber);
			}
		}
		if (!cmd.getItems().isEmpty()) {
			executeCommand(cmd, cubeCatalog);
		}
	}

	/**
	 * Runs a metadata command, then updates caches according to its type. On failure it logs and
	 * throws a KDBizException. The connection is closed before deleteScale runs, so deleteScale
	 * runs only when the command succeeded.
	 */
	private static void executeCommand(MetadataCommandInfo cmd, String cubeCatalog) {
		OlapConnection conn = null;
		OlapEnhancementHelper.enhanceOlapCommandWithAudit(cubeCatalog, OP_TYPE_META, cmd);
		try {
			conn = getOlapConnection(cubeCatalog);
			conn.Open();
			OlapCommand olapCommand = new OlapCommand(conn, cmd);
			try (MemSpanTrace span = MemSpanTrace.create("olap", "executeNonQuery");
					TraceSpan ts = Tracer.create("olap", "executeNonQuery");
					Auditable audit = Audit.audit("olap_cost", "executeNonQuery", cmd);) {
				if (Tracer.isTracing() && TraceConfig.isTypeEnable("olap")) {
					ts.addTag("sql", cmd.toString());
				}
				ts.addTag("route", cubeCatalog);
				olapCommand.executeNonQuery();
				String ownerUniqueName = cmd.getOwnerUniqueName();
				if (StringUtils.isNotEmpty(ownerUniqueName) && ownerUniqueName.startsWith(cubeCatalog)
						&& cmd.getMetadataType() == MetadataTypes.Member) {
					// The owner name has the form "cube.dimension", so cutting off the cube name
					// and the dot gives the dimension: "C1.Entity" yields "Entity".
					String dimNum = ownerUniqueName.substring(cubeCatalog.length() + 1);
					clearDimMemberCache(cubeCatalog, dimNum);
					// 实体动态成员新增时直接追加因子
					if (CommandTypes.create == cmd.getAction()) {
						// Only single-member creates carry a name. Batch creates put names in
						// items, so cmd.getName() is null for them and
						// appendFactor2EntityWithParent does nothing.
						appendFactor2EntityWithParent(cubeCatalog, dimNum, cmd.getName());
					}

				}
				// Creating or dropping a dimension changes the model's dimension list, so its
				// caches are cleared. Alters such as alias sync leave them as they are.
				if (cmd.getMetadataType() == MetadataTypes.Dimension && (CommandTypes.alter != cmd.getAction())) {
					clearDimensionCache(cubeCatalog);
				}
			}
		} catch (Exception e) {
			logger.error(e);
			throw new KDBizException(String.format(
					ResManager.loadKDString("olap 操作失败，%s", "OlapServiceHelper_4", "fi-bcm-business"), e.getMessage()));
		} finally {
			if (conn != null) {
				conn.Close();
			}
		}
		deleteScale(cmd, cubeCatalog);
	}

	/**
	 * After Account members are dropped, the matching rows in bcm_accountscale are deleted for the
	 * model, matched on model id and on the dropped account numbers.
	 */
	private static void deleteScale(MetadataCommandInfo cmd, String cubeCatalog) {
		if (CommandTypes.drop == cmd.getAction() && MetadataTypes.Member == cmd.getMetadataType()
				&& cmd.getOwnerUniqueName().endsWith(".Account")) {
			Long modelid = MemberReader.findModelIdByNum(cubeCatalog);
			List<String> accountList = new ArrayList<>(cmd.getItems().size());
			QFBuilder qfBuilder = new QFBuilder();
			qfBuilder.add(new QFilter("model", "=", modelid));
			for (MetadataItem item : cmd.getItems()) {
				accountList.add(item.getName());
			}
			qfBuilder.add(new QFilter("accountnumber", "in", accountList));
			DeleteServiceHelper.delete("bcm_accountscale", qfBuilder.toArray());
		}
	}

	/**
	 * An entity member created as "parent_child", for example "P1_C1", becomes dynamically
	 * calculated and gets child "C1" as its only factor with operator 1. Names without "_" are
	 * ignored.
	 */
	private static void appendFactor2EntityWithParent(String cubeName, String dimNumber, String member) {
		if (PresetConstant.ENTITY_DIM.equals(dimNumber) && member != null && member.contains("_")) {
			alterMemberStorageType(cubeName, dimNumber, member, MemberStorageTypes.DynamicCalc);
			createAggFactor(cubeName, dimNumber, member.split("_")[1], 1, member);
		}
	}

	/**
	 * Rebuilds the "parent_child" entity members for the given child numbers. For each non-leaf,
	 * non-shared entity node whose child is in involvedNumbers, the member "<parent>_<child>" gets
	 * that child as its single factor with operator 1.
	 */
	public static void repairEntityWithParentFactor(String cubeName, Set<String> involvedNumbers) {
		// 只处理非共享成员
		Map<String, List<AggFactorMetadataItem>> numberAggFactsMap = new HashMap<>(16);
		MemberReader.getAllNodeByDimNum(PresetConstant.ENTITY_DIM, cubeName).forEach(e -> {
			if (!e.isLeaf() && !e.isShare()) {
				e.getChildren().forEach(c -> {
					if (involvedNumbers.contains(c.getNumber())) {
						AggFactorMetadataItem aggFactorMetadataItem = OlapUtils.createAggFactorMetadataItem(c.getNumber(), 1);
						List<AggFactorMetadataItem> factorList = Collections.singletonList(aggFactorMetadataItem);
						String withParentEntity = e.getNumber() + "_" + c.getNumber();
						numberAggFactsMap.put(withParentEntity, factorList);
					}
				});
			}
		});
		if (!numberAggFactsMap.isEmpty()) {
			// Storage type is switched to dynamic calculation before the factors are written. Both
			// calls go through executeUpdateMetadata.
			batchAlterMemberStorageType(cubeName, PresetConstant.ENTITY_DIM,
					numberAggFactsMap.keySet().stream().collect(Collectors.toMap(x -> x, x -> MemberStorageTypes.DynamicCalc)));
			try {
				batchRepairAggFactor(cubeName, PresetConstant.ENTITY_DIM, numberAggFactsMap);
			} catch (Throwable e) {
				// If the repair fails, for example because some "parent_child" members do not
				// exist yet, they are created and the repair is tried once more. A second failure
				// is not caught.
				batchCreateDimensionMembers(cubeName, PresetConstant.ENTITY_DIM, numberAggFactsMap.keySet().toArray(new String[] {}));
				batchRepairAggFactor(cubeName, PresetConstant.ENTITY_DIM, numberAggFactsMap);
			}

		}

	}

	/**
	 * Builds the list of process members that need an entity shield rule. ADJ, TADJ, CCADJ and
	 * CADJ are added only when they are found. EJE is added itself when it is a leaf, and
	 * otherwise its children are added in its place.
	 */
	public static void setProcessShieldRule(String cubeName) {
		List<IDNumberTreeNode> processes = new ArrayList<>(8);
		long modelId = MemberReader.findModelIdByNum(cubeName);
		IDNumberTreeNode adj = MemberReader.findMemberByNumber(cubeName, PresetConstant.PROCESS_DIM, "ADJ");
		if (IDNumberTreeNode.NotFoundTreeNode != adj) {
			processes.add(adj);
		}
		IDNumberTreeNode TADJ = MemberReader.findMemberByNumber(cubeName, PresetConstant.PROCESS_DIM, "TADJ");
		if (IDNumberTreeNode.NotFoundTreeNode != TADJ) {
			processes.add(TADJ);
		}
		IDNumberTreeNode eje = MemberReader.findMemberByNumber(cubeName, PresetConstant.PROCESS_DIM, "EJE");
		if (eje.isLeaf()) {
			processes.add(eje);
		} else {
			eje.getChildren().forEach(e -> processes.add(e));
		}
		IDNumberTreeNode ccadj = MemberReader.findMemberByNumber(cubeName, PresetConstant.PROCESS_DIM, "CCADJ");
		if (IDNumberTreeNode.NotFoundTreeNode != ccadj) {
			processes.add(ccadj);
		}
		IDNumberTreeNode cadj = MemberReader.findMemberByNumber(cubeName, PresetConstant.PROCESS_DIM, "CADJ");
		if (IDNumberTreeNode.NotFoundTreeNode != cadj) {
			processes.add(cadj);
		}
		// Each process member gets the shield rule that ShieldRuleBulider returns for its
		// dimension and the entity short number, saved against the member id.
		processes.forEach(p -> {
			ShieldRuleBulider srb = new ShieldRuleBulider(modelId);
			long srid = srb.getShieldRule(p.getDimId(), DimTypesEnum.ENTITY.getShortNumber());
			srb.save(p.getDimId(), p.getId(), srid);
		});
	}

	/**
	 * Returns false, without sending anything, when OLAP already has the member; an empty
	 * not-found set means the member already exists. Creating an entity member first clears the
	 * template dispense cache.
	 */
	public static boolean createMember(String cubeName, String dimNumber, String member) {
		checkCubeCatalogIsNotNull(cubeName);
		if (batCheckMemberIsExistOlap(dimNumber, new String[] { member }, cubeName).isEmpty()) {
			return false;
		}
		if (PresetConstant.ENTITY_DIM.equals(dimNumber)) {
			AppCacheServiceHelper.removeTemplateDispenseCache(cubeName);
		}
		MetadataCommandInfo cmd = new MetadataCommandInfo();
		cmd.setAction(CommandTypes.create);
		cmd.setMetadataType(MetadataTypes.Member);
		cmd.setOwnerUniqueName(cubeName + "." + dimNumber);
		cmd.setName(member);
		executeCommand(cmd, cubeName);
		return true;

	}

	/**
	 * For a new member, adding its factor to the parent is tried as create and falls back to
	 * alter. For a member that already exists, alter is tried first and create is the fallback.
	 * Only KDBizException triggers the fallback.
	 */
	public static void createMember(String cubeName, String dimNumber, String member, int aggOprt, String parentNumber) {
		if (createMember(cubeName, dimNumber, member)) {
			try{
				createAggFactor(cubeName, dimNumber, member, aggOprt, parentNumber);
			}catch (KDBizException e){
				handleAggFactor(cubeName,dimNumber, parentNumber,Lists.newArrayList(OlapUtils.createAggFactorMetadataItem(member,aggOprt)),CommandTypes.alter);
			}
		} else {
			// 已经存在的 自己的聚合因子要追加进去
			try{
				handleAggFactor(cubeName,dimNumber, parentNumber,Lists.newArrayList(OlapUtils.createAggFactorMetadataItem(member,aggOprt)),CommandTypes.alter);
			}catch (KDBizException e){
				createAggFactor(cubeName, dimNumber, member, aggOprt, parentNumber);
			}

		}
	}

	/**
	 * Creates the dimension, then only those members OLAP does not already have, all in one
	 * command with the "None" default member. No aggregation factors are written.
	 */
	public static void batchCreateDimensionSchemes(String cubeName, String dimension, String dimShortNumber,
			String[] members) {
		OlapServiceHelper.createDimensionSchemes(cubeName, dimension, dimShortNumber);
		MetadataCommandInfo cmd = new MetadataCommandInfo();
		cmd.setAction(CommandTypes.create);
		cmd.setOwnerUniqueName(cubeName + "." + dimension);
		cmd.setMetadataType(MetadataTypes.Member);
		cmd.setDefaultMemberName(dimShortNumber + "None");
		Set<String> notExistsMem = batCheckMemberIsExistOlap(dimension, members, cubeName);
		if (CollectionUtils.isNotEmpty(notExistsMem)) {
			notExistsMem.forEach(mem -> {
				MemberMetadataItem metadataItem = new MemberMetadataItem();
				metadataItem.setName(mem);
				cmd.getItems().add(metadataItem);
			});
			executeCommand(cmd, cubeName);
		}

	}

	/**
	 * Each tuple holds member (p1), aggregation operator (p2) and parent (p3). The dimension is
	 * created, the missing members are created in chunks of 5000, and factors are then added
	 * grouped by parent.
	 */
	@SuppressWarnings("unchecked")
	public static void batchCreateDimensionSchemes(String cubeName, String dimension, String dimShortNumber,
			List<Tuple<String, Integer, String>> tupleList) {
		OlapServiceHelper.createDimensionSchemes(cubeName, dimension, dimShortNumber);
		MetadataCommandInfo cmd = new MetadataCommandInfo();
		cmd.setAction(CommandTypes.create);
		cmd.setOwnerUniqueName(cubeName + "." + dimension);
		cmd.setMetadataType(MetadataTypes.Member);
		cmd.setDefaultMemberName(dimShortNumber + "None");
		String[] members = new String[tupleList.size()];
		for (int i = 0; i < tupleList.size(); i++) {
			members[i] = tupleList.get(i).p1;
		}

		Set<String> notExistsMember = batCheckMemberIsExistOlap(dimension, members, cubeName);
		if (notExistsMember.isEmpty()) {
			return;
		}
		List<MemberMetadataItem> metadataItems = new ArrayList<>(notExistsMember.size());
		notExistsMember.forEach(mem -> {
			MemberMetadataItem metadataItem = new MemberMetadataItem();
			metadataItem.setName(mem);
			metadataItems.add(metadataItem);
		});
		// The same command object is reused for every chunk: items are filled, sent, then cleared.
		// 12000 new members therefore become three commands of 5000, 5000 and 2000 items.
		BatchProcessHelper.batchConsume(new ArrayList<>(metadataItems), 5000, batchBetadataItems -> {
			cmd.getItems().addAll(batchBetadataItems);
			OlapServiceHelper.executeCommand(cmd, cubeName);
			cmd.getItems().clear();
		});
		Map<String, List<AggFactorMetadataItem>> map = new HashMap<>(16);
		// "Entity" and "RatePreset" are never added as factors. Their parent key is still stored,
		// possibly with an empty list, so createAggFactor may run with no items.
		final List<String> ignores = Arrays.asList("Entity", "RatePreset");
		tupleList.forEach(t -> {
			if (StringUtils.isNotEmpty(t.p3)) {
				List<AggFactorMetadataItem> l = map.getOrDefault(t.p3, new ArrayList<>(10));
				if (!ignores.contains(t.p1)) {
					l.add(OlapUtils.createAggFactorMetadataItem(t.p1, t.p2));
				}
				map.put(t.p3, l);
			}
		});
		for (Map.Entry<String, List<AggFactorMetadataItem>> entry : map.entrySet()) {
			createAggFactor(cubeName, dimension, entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Creates only the members OLAP does not already have, in one command. Existing members are
	 * left alone, and an all-existing input sends nothing.
	 */
	@SuppressWarnings("unchecked")
	public static void batchCreateDimensionMembers(String cubeName, String dimension, String[] members) {
		MetadataCommandInfo cmd = new MetadataCommandInfo();
		cmd.setAction(CommandTypes.create);
		cmd.setOwnerUniqueName(cubeName + "." + dimension);
		cmd.setMetadataType(MetadataTypes.Member);

		Set<String> notExistsMember = batCheckMemberIsExistOlap(dimension, members, cubeName);
		if (notExistsMember.isEmpty()) {
			return;
		}
		notExistsMember.forEach(mem -> {
			MemberMetadataItem metadataItem = new MemberMetadataItem();
			metadataItem.setName(mem);
			cmd.getItems().add(metadataItem);
		});
		OlapServiceHelper.executeCommand(cmd, cubeName);

	}

	/**
	 * Creates the missing members, then adds aggregation factors for the whole tupleList,
	 * including tuples whose members already existed.
	 */
	@SuppressWarnings("unchecked")
	public static void batchCreateDimensionMembers(String cubeName, String dimension,
			List<Tuple<String, Integer, String>> tupleList) {
		MetadataCommandInfo cmd = new MetadataCommandInfo();
		cmd.setAction(CommandTypes.create);
		cmd.setOwnerUniqueName(cubeName + "." + dimension);
		cmd.setMetadataType(MetadataTypes.Member);
		String[] members = new String[tupleList.size()];
		for (int i = 0; i < tupleList.size(); i++) {
			members[i] = tupleList.get(i).p1;
		}

		Set<String> notExistsMember = batCheckMemberIsExistOlap(dimension, members, cubeName);
		if (notExistsMember.isEmpty()) {
			return;
		}
		notExistsMember.forEach(mem -> {
			MemberMetadataItem metadataItem = new MemberMetadataItem();
			metadataItem.setName(mem);
			cmd.getItems().add(metadataItem);
		});
		OlapServiceHelper.executeCommand(cmd, cubeName);
		batchCreateAggFactors(cubeName, dimension, tupleList);

	}

	/**
	 * 添加聚合因子
	 * 
	 * @param tupleList 成员、聚合方式与父成员
	 */
	public static void batchCreateAggFactors(String cubeName, String dimension,
			List<Tuple<String, Integer, String>> tupleList) {
		// Groups the factors by parent (p3) and tries one create per parent. Tuples without a
		// parent are skipped.
		if (tupleList == null) {
			return;
		}
		Map<String, List<AggFactorMetadataItem>> map = new HashMap<>(16);
		Map<String, List<Tuple<String, Integer, String>>> parentSourceMap = new HashMap<>(16);
		tupleList.forEach(t -> {
			if (t.p3 != null) {
				List<AggFactorMetadataItem> l = map.getOrDefault(t.p3, new ArrayList<>(10));
				l.add(OlapUtils.createAggFactorMetadataItem(t.p1, t.p2));
				map.put(t.p3, l);
				if (!parentSourceMap.containsKey(t.p3)) {
					parentSourceMap.put(t.p3, new ArrayList<>(8));
				}
				parentSourceMap.get(t.p3).add(t);
			}
		});
		for (Map.Entry<String, List<AggFactorMetadataItem>> entry : map.entrySet()) {
			try {
				// If the grouped create fails, each tuple of that parent is retried alone: first
				// as create, then, on KDBizException, as alter. An exception from the alter
				// propagates.
				createAggFactor(cubeName, dimension, entry.getKey(), entry.getValue());
			} catch (Exception e) {
				logger.error(ResManager.loadKDString("olap 更新元数据失败", "OlapServiceHelper_19", "fi-bcm-business"), e);
				List<Tuple<String, Integer, String>> sameParentBatch = parentSourceMap.get(entry.getKey());
				for (Tuple<String, Integer, String> tuple : sameParentBatch) {
					try{
						createAggFactor(cubeName, dimension, tuple.p1, tuple.p2, tuple.p3);
					}catch (KDBizException ex){
						logger.error(ResManager.loadKDString("olap 更新元数据失败", "OlapServiceHelper_19", "fi-bcm-business"), ex);
						handleAggFactor(cubeName,dimension, tuple.p3,Lists.newArrayList(OlapUtils.createAggFactorMetadataItem(tuple.p1,tuple.p2)),CommandTypes.alter);
					}

				}

			}

		}

	}

	/**
	 * 浮动新增成员后校验聚合因子，缺失时记录错误日志
	 */
	private static void checkFactor(String cubeName, String dimension, String parentNum,String command , List<AggFactorMetadataItem> factorList) {
		String message = "";
		long modelId = 0;
		String param = dimension+"." + parentNum;
		try{
			String result = excuteCustomFunction(cubeName, "getFactors", param);
			@SuppressWarnings("unchecked")
			List<LinkedHashMap> jsonList = (ArrayList<LinkedHashMap>)JSONUtils.cast(result, ArrayList.class);
			// Only the first element of the returned JSON array is read; its "factors" list holds
			// maps whose "name" entries are the factor members.
			LinkedHashMap map = jsonList.get(0);
			@SuppressWarnings("unchecked")
			List<LinkedHashMap> factors = (ArrayList<LinkedHashMap>)map.get("factors");
			StringBuilder factorStr = new StringBuilder();
			Set<String> factorSet = factors.stream().map(m -> (String)m.get("name")).collect(Collectors.toSet());
			factorList.forEach(factor -> {
				if(!factorSet.contains(factor.getName())){
					factorStr.append(factor.getName()).append(",");
				}
			});
			if(factorStr.length() > 0){
				message = String.format(ResManager.loadKDString("新增维度成员创建聚合因子%s丢失", "OlapServiceHelper_17", "fi-bcm-business"),factorStr.toString());
			}
			// The model id is looked up only after parsing succeeds, so an error logged from the
			// catch block carries model id 0.
			modelId = MemberReader.findModelIdByNum(cubeName);
		}catch (Exception e){
			message = ThrowableHelper.toString(e);
		}

		if(StringUtils.isNotEmpty(message)){
			String bizType = ResManager.loadKDString("浮动新增成员", "OlapServiceHelper_16", "fi-bcm-business");
			ErrorLogServiceHelper.saveErrorLog(modelId,bizType,command,message);
		}
	}

	/**
	 * Sends one aggregation-factor command, with owner "cube.dim@member" such as
	 * "C1.Account@Total". The entity root member is skipped. Drop failures are logged and
	 * swallowed, while create, alter and repair failures propagate.
	 */
	private static void handleAggFactor(String cubeNum, String dimNum, String memNum,
			List<AggFactorMetadataItem> factorList, CommandTypes commandType) {
		/**
		 * entity root node can not add aggFactores
		 */
		if (isEntityRoot(dimNum, memNum)) {
			return;
		}
		MetadataCommandInfo cmd = new MetadataCommandInfo();
		cmd.setAction(commandType);
		cmd.setMetadataType(MetadataTypes.AggFactor);
		cmd.setOwnerUniqueName(cubeNum + "." + dimNum + "@" + memNum);
		cmd.getItems().addAll(factorList);
		//drop命令忽略异常
		if (CommandTypes.drop == commandType) {
			try{
				executeUpdateMetadata(cmd, cubeNum);
			}catch (Exception e){
				logger.error(e);
			}
		} else {
			executeUpdateMetadata(cmd, cubeNum);
		}
		// Factor verification runs only on threads that set THREAD_FLAG, and it runs for every
		// command type, drops included.
		if(ThreadCache.get(THREAD_FLAG) != null){
			checkFactor(cubeNum,dimNum,memNum,cmd.toString(),factorList);
		}
		// The dimension-member cache is cleared even when executeUpdateMetadata skipped the
		// command because CM006 is off.
		clearDimMemberCache(cubeNum, dimNum);
	}

	/**
	 * True only for member "Entity" in the entity dimension, which cannot take aggregation
	 * factors.
	 */
	private static boolean isEntityRoot(String dimNum, String memNum) {
		return "Entity".equals(memNum) && PresetConstant.ENTITY_DIM.equals(dimNum);
	}

	/**
	 * Creates the given factors under memNum itself. memNum is the parent that owns the factors
	 * here.
	 */
	public static void createAggFactor(String cubeNum, String dimNum, String memNum,
			List<AggFactorMetadataItem> factorList) {
		handleAggFactor(cubeNum, dimNum, memNum, factorList, CommandTypes.create);
	}
 		/**
 		 * Adds memNum as a factor with operator aggOprt to parentNumber. Note that the owner here
 		 * is the parent, not memNum.
 		 */
 		public static void createAggFactor(String cubeNum, String dimNum, String memNum, int aggOprt, String parentNumber) {
			handleAggFactor(cubeNum,dimNum, parentNumber,Lists.newArrayList(OlapUtils.createAggFactorMetadataItem(memNum,aggOprt)),CommandTypes.create);
		}


	/**
	 * Alters existing factors of memNum. createMember and batchCreateAggFactors use it as the
	 * fallback when create fails.
	 */
	public static void alterAggFactor(String cubeNum, String dimNum, String memNum,
			List<AggFactorMetadataItem> factorList) {
		handleAggFactor(cubeNum, dimNum, memNum, factorList, CommandTypes.alter);
	}

	/**
	 * Drop errors are logged rather than thrown (see handleAggFactor), so dropping factors that
	 * are not there does not fail.
	 */
	public static void dropAggFactor(String cubeNum, String dimNum, String memNum,
			List<AggFactorMetadataItem> factorList) {
		handleAggFactor(cubeNum, dimNum, memNum, factorList, CommandTypes.drop);
	}

	/**
	 * Removes memNum, with its operator, from the factors of parentNumber.
	 */
	public static void dropAggFactor(String cubeNum, String dimNum, String memNum, int aggOprt, String parentNumber) {
			handleAggFactor(cubeNum,dimNum, parentNumber,Lists.newArrayList(OlapUtils.createAggFactorMetadataItem(memNum,aggOprt)),CommandTypes.drop);
	}

	/**
	 * The multimap key is the owning parent member; each (member, operator) pair under it becomes
	 * a factor to drop, and each key is sent as its own command.
	 */
	public static void batchDropAggFactor(String cubeNum, String dimNum, Multimap<String, kd.fi.bcm.common.Pair<String, Integer>> multimap) {
		for (String key : multimap.keySet()) {
			List<AggFactorMetadataItem> list = Lists.newArrayListWithExpectedSize(multimap.get(key).size());
			for (kd.fi.bcm.common.Pair<String, Integer> pair : multimap.get(key)) {
				list.add(OlapUtils.createAggFactorMetadataItem(pair.p1, pair.p2));
			}
			handleAggFactor(cubeNum, dimNum, key, list, CommandTypes.drop);
		}

	}

	/**
	 * Sends the factor list with the repair action, leaving it to the server how existing factors
	 * are reconciled.
	 */
	public static void repairAggFactor(String cubeNum, String dimNum, String memNum,
			List<AggFactorMetadataItem> factorList) {
		handleAggFactor(cubeNum, dimNum, memNum, factorList, CommandTypes.repair);
	}

	/**
	 * Sets the complete factor list of each member through Member alter commands, flushing every
	 * 5000 members: 12000 entries are sent as 5000, 5000 and 2000. A null or empty map returns
	 * before the cache is cleared.
	 */
	public static void batchRepairAggFactor(String cubeNum, String dimNum, Map<String, List<AggFactorMetadataItem>> map) {
		if (map == null || map.size() <= 0) {
			return;
		}
		MetadataCommandInfo cmd = new MetadataCommandInfo();
		// 元数据更新方式
		cmd.setAction(CommandTypes.alter);
		cmd.setMetadataType(MetadataTypes.Member);
		cmd.setOwnerUniqueName(cubeNum + "." + dimNum);
		List<MetadataItem> items = cmd.getItems();
		for (Map.Entry<String, List<AggFactorMetadataItem>> entry : map.entrySet()) {
			String memNum = entry.getKey();
			List<AggFactorMetadataItem> agg = entry.getValue();
			MemberMetadataItem memItem = new MemberMetadataItem();
			memItem.setName(memNum);
			memItem.setFactors(agg);
			items.add(memItem);
			if (items.size() % 5000 == 0) {
				executeUpdateMetadata(cmd, cubeNum);
				items.clear();
			}
		}
		if (items.size() > 0) {
			executeUpdateMetadata(cmd, cubeNum);
		}
		clearDimMemberCache(cubeNum, dimNum);
	}

	/**
	 * 聚合，元数据的更新
	 * 
	 * @param cmd  元数据命令
	 */
	private static void executeUpdateMetadata(MetadataCommandInfo cmd, String cubeNum) {
		// When the model parameter CM006 is off, every metadata update routed here is skipped
		// without error: factors, storage types, aggregation rules and shield rules.
		if(!ConfigServiceHelper.getBoolParam(cubeNum, "CM006")){
			return;
		}
		String bizType = ResManager.loadKDString("OLAP更新指令", "OlapServiceHelper_18", "fi-bcm-business");
		OlapEnhancementHelper.enhanceOlapCommandWithAudit(cubeNum, OP_TYPE_META, cmd);
		OlapConnection conn = null;
		try {
			conn = getOlapConnection(cubeNum);
			conn.Open();
			OlapCommand olapCommand = new OlapCommand(conn, cmd);
			try (MemSpanTrace span = MemSpanTrace.create("olap", "executeUpdateMetadata");
					TraceSpan ts = Tracer.create("olap", "executeUpdateMetadata");
					Auditable audit = Audit.audit("olap_cost", "executeUpdateMetadata", cmd);) {
				if (Tracer.isTracing() && TraceConfig.isTypeEnable("olap")) {
					ts.addTag("sql", cmd.toString());
				}
				ts.addTag("route", cubeNum);
				//粘贴浮动时记录更新指令
				if(ThreadCache.get(THREAD_FLAG) != null){
					// On threads that set THREAD_FLAG, the command is recorded in the error log
					// before it runs, with a null error text, so the exact update is traceable.
					ErrorLogServiceHelper.saveErrorLog(MemberReader.findModelIdByNum(cubeNum),bizType,cmd.toString(),null);
				}
				olapCommand.updateMetadata();
			}
		} catch (Exception e) {
			logger.error(e);
			// Failures are saved to the error log with the command text and stack trace, then
			// rethrown as a KDBizException.
			ErrorLogServiceHelper.saveErrorLog(MemberReader.findModelIdByNum(cubeNum),bizType,cmd.toString(),ThrowableHelper.toString(e));
			throw new KDBizException(String
					.format(ResManager.loadKDString("olap 更新元数据失败，%s", "OlapServiceHelper_7", "fi-bcm-business"), e.getMessage()));
		} finally {
			if (conn != null) {
				conn.Close();
			}
		}
	}

	/**
	 * Maps the stored index to an OLAP storage type: only the DYNAMIC index gives DynamicCalc, and
	 * any other value, including null, gives Stored.
	 */
	public static void alterMemberStorageType(String cubeNum, String dimNum, String memNum, String storetype) {
		if (StorageTypeEnum.DYNAMIC.getOIndex().equals(storetype)) {
			alterMemberStorageType(cubeNum, dimNum, memNum, MemberStorageTypes.DynamicCalc);
		} else {
			alterMemberStorageType(cubeNum, dimNum, memNum, MemberStorageTypes.Stored);
		}

	}

	/**
	 * Wraps one member in a map so it shares the batch path and its chunking.
	 */
	public static void alterMemberStorageType(String cubeNum, String dimNum, String memNum, MemberStorageTypes type) {
		Map<String, MemberStorageTypes> map = new HashMap<>(16);
		map.put(memNum, type);
		batchAlterMemberStorageType(cubeNum, dimNum, map);
	}

	/**
	 * Stored is sent as an empty "storageType" property and every other type as its code. Commands
	 * are flushed every 100000 items. Unlike batchRepairAggFactor, this method does not clear any
	 * cache.
	 */
	public static void batchAlterMemberStorageType(String cubeNum, String dimNum, Map<String, MemberStorageTypes> map) {
		MetadataCommandInfo cmd = new MetadataCommandInfo();
		// 元数据更新方式
		cmd.setAction(CommandTypes.alter);
		cmd.setMetadataType(MetadataTypes.Member);
		cmd.setOwnerUniqueName(cubeNum + "." + dimNum);
		List<MetadataItem> items = cmd.getItems();
		for (Map.Entry<String, MemberStorageTypes> entry : map.entrySet()) {
			String memNum = entry.getKey();
			MemberStorageTypes type = entry.getValue();
			MemberMetadataItem memItem = new MemberMetadataItem();
			if (type == MemberStorageTypes.Stored) {
				memItem.getProperties().set("storageType", "");
			} else {
				memItem.getProperties().set("storageType", type.getCode());
			}

			memItem.setName(memNum);
			items.add(memItem);
			if (items.size() % 100000 == 0) {
				executeUpdateMetadata(cmd, cubeNum);
				items.clear();
			}
		}
		if (items.size() > 0) {
			executeUpdateMetadata(cmd, cubeNum);
		}
	}

	/**
	 * Sets the member's "aggShieldRule" property to the given rule name through
	 * executeUpdateMetadata, so it is skipped when CM006 is off.
	 */
	public static void alterMemberAggRule(String cubeNum, String dimNum, String memNum, String rule) {
		MetadataCommandInfo cmd = new MetadataCommandInfo();
		// 元数据更新方式
		cmd.setAction(CommandTypes.alter);
		cmd.setMetadataType(MetadataTypes.Member);
		cmd.setOwnerUniqueName(cubeNum + "." + dimNum);
		cmd.setName(memNum);
		cmd.getProperties().set("aggShieldRule", rule);
		executeUpdateMetadata(cmd, cubeNum);
	}

	/**
	 * 执行计算脚本
	 * 
	 * @param builder  计算脚本构建器
	 */
	public static void excuteAggScript(String cube, AggScriptBuilder builder) {
		// Defaults to rethrowing failures as a RuntimeException.
		excuteAggScript(cube, builder, true);

	}

	/**
	 * 执行计算脚本
	 * 
	 * @param builder  计算脚本构建器
	 */
	public static void excuteAggScript(String cube, AggScriptBuilder builder, boolean throwException) {
		// Runs the builder's script in a computing engine bound to one open connection and
		// outline. The script is built first, then the scope parameters are added to the same map,
		// and data status is updated only after execute returns. With throwException false,
		// failures are only logged.
		OlapConnection conn = null;
		try {
			conn = OlapServiceHelper.getOlapConnection(cube);
			conn.Open();
			IOutline ot = new Outline(conn);
			ComputingEngine computingEngine = new ComputingEngine(conn, ot);
			Map<String, Object> params = new HashMap<>(16);
			params.put("outline", ot);
			String script = builder.getBuildScript(params, conn, ot);
			builder.buildScope2ScriptParam(params, conn, ot);
			computingEngine.execute(script, params);
			if (builder.isNeedUpdateDataStatus()) {
				DataMonitorServiceHelper.dataMonitor(builder, cube, null);
			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			if (throwException) {
				throw new RuntimeException(
						String.format(
								ResManager.loadKDString("olap 操作失败，%s", "OlapServiceHelper_4", "fi-bcm-business"),
								e.getMessage()),
						e);
			}

		} finally {
			if (conn != null) {
				conn.Close();
			}
		}
	}

	/**
	 * 执行计算脚本
	 * 
	 * @param script  计算公式
	 */
	public static void excuteScript(String cube, String script, Map<String, Object> params) {
		// The caller's params map is changed: "outline" is put into it before the script runs.
		// Failures become a KDBizException with the OLAP message.
		OlapConnection conn = null;
		try {
			conn = OlapServiceHelper.getOlapConnection(cube);
			conn.Open();
			IOutline ot = new Outline(conn);
			ComputingEngine computingEngine = new ComputingEngine(conn, ot);

			params.put("outline", ot);
			computingEngine.execute(script, params);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new KDBizException(
					String.format(
							ResManager.loadKDString("olap 操作失败，%s", "OlapServiceHelper_4", "fi-bcm-business"),
							e.getMessage()));
		} finally {
			if (conn != null) {
				conn.Close();
			}
		}
	}

	/**
	 * Every entry of params must hold a common Pair value, because each is cast and added to a
	 * BizRuleExecParam. The map is then cleared and refilled with only "outline" and "ctx", so the
	 * caller's own entries do not survive the call.
	 */
	public static <T> T excuteScriptNew(String cube, String script, Map<String, Object> params) {
		OlapConnection conn = null;
		try {
			conn = OlapServiceHelper.getOlapConnection(cube);
			conn.Open();
			IOutline ot = new Outline(conn);
			BizRuleExecParam bizRuleExecParam = new BizRuleExecParam(cube);
			params.forEach((k, v) -> bizRuleExecParam.addCommonParamPair(k, (kd.fi.bcm.common.Pair) v));
			params.clear();
			ComputingEngine computingEngine = new ComputingEngine(conn, ot);

			params.put("outline", ot);
			params.put("ctx", ComputingContext.create(conn, ot, bizRuleExecParam.getCommonParam()));
			// The engine result is cast unchecked to the caller's type. A type mismatch shows up
			// at the caller's assignment, not inside the try block.
			return (T) computingEngine.execute(script, params);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new InvalidParamException(
					String.format(
							ResManager.loadKDString("olap 操作失败，%s", "OlapServiceHelper_4", "fi-bcm-business"),
							e.getMessage()));
		} finally {
			if (conn != null) {
				conn.Close();
			}
		}
	}

	/**
	 * 执行计算脚本触发表单事件
	 * 
	 * @param paramList 
	 * @return
	 */
	public static Map<Long, String> excuteScript4ReportParams(String cube, List<BizRuleExecParam> paramList,
			ApplicationTypeEnum app) {
		// Both overloads only forward to RuleExecuteServiceHelper.
		return RuleExecuteServiceHelper.excuteScript4ReportParams(cube, paramList, app);
	}

	public static Map<Long, String> excuteScript4ReportParams(String cube, List<BizRuleExecParam> paramList,
			ApplicationTypeEnum app, boolean isDebug) {
		return RuleExecuteServiceHelper.excuteScript4ReportParams(cube, paramList, app, isDebug);
	}

	/**
	 * 用于连接令牌验证olap服务是否在线
	 * 
	 * @param olapconnect
	 * @param username
	 * @param password
	 * @return
	 */
	public static boolean checkIsOnline(String olapconnect, String username, String password) {
		// Tests reachability by running a create-cube command for "olapTestCube" with the given
		// credentials. Any exception, from authentication or from the command, yields false.
		boolean flag = true;
		MetadataCommandInfo cmd = new MetadataCommandInfo();
		cmd.setAction(CommandTypes.create);
		cmd.setMetadataType(MetadataTypes.Cube);
		cmd.setName("olapTestCube");

		OlapConnection conn = null;
		try {
			conn = getOlapConnection(olapconnect, username, password);
			conn.Open();
			new OlapCommand(conn, cmd).executeNonQuery();
		} catch (Exception e) {
			flag = false;
			return flag;
		} finally {
			if (conn != null) {
				conn.Close();
			}
		}
		return flag;
	}

	/**
	 * Returns an unopened connection; callers must call Open and Close. In a sandbox the raw
	 * connection is registered with the sandbox context, and the context's connection is returned
	 * instead of the raw one.
	 */
	public static OlapConnection getOlapConnection(String cubeNum) {
		OlapConnection olapConnection;
		if (OlapSandBoxContext.get().isSandboxEnv(cubeNum)) {
			olapConnection = RuleExecuteServiceHelper.getOlapConnection(cubeNum, true);
			OlapSandBoxContext.get().initOlapConnection(cubeNum, olapConnection);

			olapConnection = OlapSandBoxContext.get().getOlapConnection(cubeNum);
		} else {
			olapConnection = RuleExecuteServiceHelper.getOlapConnection(cubeNum);
		}
		return olapConnection;
	}

	/**
	 * The connection string is built for the test cube. A password stored with the "OlapPwd_"
	 * prefix has the prefix removed and the rest decrypted with the AES encrypter; any other
	 * password is used as given.
	 */
	public static OlapConnection getOlapConnection(String olapconnect, String username, String password) {
		OlapConnection conn = new OlapConnection(OlapConstant.getConnectSerial(olapconnect, "olapTestCube"));
		if (password.startsWith("OlapPwd_")) {
			String subPwd = password.substring("OlapPwd_".length());
			password = EncrypterFactory.getAesEncrypter().decrypt(subPwd);
		}
		conn.setUserName(username);
		conn.setPassword(password);
		return conn;
	}

	/**
	 * 对小数位进行标准化处理，保留15位小数
	 * 
	 * @param value
	 * @return
	 */
	public static BigDecimal getLegalDecimalForOlap(BigDecimal value) {
		// Fixes the scale at 15 places with HALF_UP, so 1.23456789012345678 becomes
		// 1.234567890123457 and 2.5 becomes 2.500000000000000. A null value throws.
		return value.setScale(15, RoundingMode.HALF_UP);
	}

	/**
	 * 选择一个可用的olap数据源
	 */
	public static long selectDatasource(boolean isCheckAvailable) {
		// All rows of bcm_datasourceedit are read without a filter, in query order. Without the
		// check, the first id is returned. With it, the first id whose server answers
		// checkIsOnline is returned, and 0 means no data source was usable.
		DynamicObjectCollection dataSources = QueryServiceHelper.query("bcm_datasourceedit", "id", new QFilter[] {});
		if (!dataSources.isEmpty()) {
			if (!isCheckAvailable) {
				return dataSources.get(0).getLong("id");
			}
			for (DynamicObject dsDy : dataSources) {
				long dataSourceID = dsDy.getLong("id");
				if (checkConnection(dataSourceID)) {
					return dataSourceID;
				}
			}

		}
		return 0;
	}

	/**
	 * Lists a dimension's members by asking for metadata names with children. The "children" value
	 * is split on newlines, and an empty list is returned when the dimension does not exist.
	 */
	public static List<String> getMembersOfDimFromOlap(String dimensionNum, String cube) {
		OlapConnection connect = getOlapConnection(cube);
		PropertyBag propertyBag = isExistMetadataNames(connect, dimensionNum, true);
		String[] childs = null;
		List<String> olapMembers = new ArrayList<>(10);
		if (propertyBag.get("exist").equals("true")) {
			childs = propertyBag.get("children").split("\n");
			olapMembers = new ArrayList<>(Arrays.asList(childs));
		}
		return olapMembers;
	}

	/**
	 * 该方法对大小写不敏感
	 * 
	 * @param dimensionNum
	 * @param memberNum
	 * @param cube
	 * @return
	 */
	public static Set<String> batCheckMemberIsExistOlap(String dimensionNum, String[] memberNum, String cube) {
		// Returns the input names that the dimension lacks, compared case-insensitively with the
		// English locale. OLAP "Acc1" therefore matches input "ACC1". Null or empty input gives an
		// empty set. If the dimension has no members, every input name is reported as missing.
		if (memberNum == null || memberNum.length == 0) {
			return Sets.newHashSet();
		}
		List<String> olapMembers = getMembersOfDimFromOlap(dimensionNum, cube);
		if (CollectionUtils.isEmpty(olapMembers)) {
			return Sets.newHashSet(memberNum);
		}
		Set<String> olapMembersLowCase = new HashSet<String>(olapMembers.size());
		Set<String> notExistMember = new HashSet<String>(memberNum.length);
		olapMembers.forEach(member -> olapMembersLowCase.add(member.toLowerCase(Locale.ENGLISH)));
		for (int i = 0; i < memberNum.length; i++) {
			if (!olapMembersLowCase.contains(String.valueOf(memberNum[i]).toLowerCase(Locale.ENGLISH))) {
				// String.valueOf turns a null entry into the text "null", so a null name is
				// reported as missing under that text.
				notExistMember.add(String.valueOf(memberNum[i]));
			}
		}
		return notExistMember;
	}

	/**
	 * 检测指定的元数据是否存在,如果存在同时返回存在的结果
	 *
	 * @param path  元数据路径
	 * @param children  是否返回子成员
	 */
	public static PropertyBag isExistMetadataNames(OlapConnection con, String path, boolean children) {
		// Runs the server function getMetadataNames on the given path. The returned bag carries
		// "exist" and, when children is true, the newline-separated "children" list.
		PropertyBag propertyBag = new PropertyBag();
		propertyBag.set("path", path);
		propertyBag.set("children", String.valueOf(children));
		FunctionCommandInfo functionCommandInfo = new FunctionCommandInfo("getMetadataNames", propertyBag);
		OlapCommand cmd = new OlapCommand(con, functionCommandInfo);
		return cmd.executeFunction();
	}

	public static boolean isExistCube(String cube) {
		try {
			OlapConnection connect = getOlapConnection(cube);
			// An empty path checks the cube itself. A non-"true" answer or any exception means the
			// cube is reported as missing.
			PropertyBag propertyBag = isExistMetadataNames(connect, "", false);
			if (!"true".equals(propertyBag.get("exist"))) {
				return false;
			}
			return true;
		} catch (Exception e) {
			logger.error("OlapServiceHelper_isExistCube check faield:" + e.getMessage(), e);
			return false;
		}
	}

	/**
	 * 为维度成员设置聚合屏蔽规则
	 *
	 * @param cubeNum  cube名称
	 * @param dimNum  维度名称
	 * @param memNum  维度成员名称
	 * @param ruleNumber  屏蔽规则名称
	 */
	public static void setMemberAggShieldRule(String cubeNum, String dimNum, String memNum, String ruleNumber) {
		// Attaches the shield rule to one member through executeUpdateMetadata, so nothing happens
		// while CM006 is off.
		MetadataCommandInfo memberCreateCmd = new MetadataCommandInfo();
		memberCreateCmd.setMetadataType(MetadataTypes.Member);
		memberCreateCmd.setAction(CommandTypes.alter);
		memberCreateCmd.setOwnerUniqueName(cubeNum + '.' + dimNum);
		memberCreateCmd.setName(memNum);
		memberCreateCmd.setMemberAggShieldRule(ruleNumber);
		executeUpdateMetadata(memberCreateCmd, cubeNum);
	}

	/**
	 * 判断聚合屏蔽规则是否存在
	 *
	 * @param cube  cube名称
	 * @param name  名字
	 */
	public static boolean existAggShieldRule(String cube, String name) {
		OlapConnection conn = getOlapConnection(cube);
		FunctionCommandInfo info = new FunctionCommandInfo("getAggShieldRules");
		try {
			conn.Open();
			OlapCommand cmd = new OlapCommand(conn, info);
			PropertyBag propertyBag = cmd.executeFunction();
			String result = propertyBag.get("result");
			// The "result" property is a JSON array of rule objects; a rule exists when any
			// object's "name" equals the given name exactly. An IOException is ignored and gives
			// false.
			Map<String, Object>[] cast = JSONUtils.cast(result, Map[].class);
			for (Map<String, Object> map : cast) {
				Object n = map.get("name");
				if (name.equals(n)) {
					return true;
				}
			}
		} catch (IOException ignore) {
		} finally {
			conn.Close();
		}
		return false;
	}

	/**
	 * 创建聚合屏蔽规则
	 *
	 * @param cubeNum  cube名称
	 * @param number  名字
	 * @param dims  屏蔽规则涉及的维度
	 */
	public static void createAggShieldRule(String cubeNum, String number, List<String> dims) {
		// Creates a blacklist shield rule named number over the given dimensions, through
		// executeUpdateMetadata.
		MetadataCommandInfo createAggShieldRuleCmd = new MetadataCommandInfo();
		createAggShieldRuleCmd.setMetadataType(MetadataTypes.AggShieldRule);
		createAggShieldRuleCmd.setAction(CommandTypes.create);
		createAggShieldRuleCmd.setOwnerUniqueName(cubeNum);
		List<MetadataItem> items = createAggShieldRuleCmd.getItems();
		AggShieldRuleBlackListMetadataItem item1 = new AggShieldRuleBlackListMetadataItem(number);
		item1.setDimensionList(dims);
		items.add(item1);
		executeUpdateMetadata(createAggShieldRuleCmd, cubeNum);
	}

	/**
	 * 检查服务器地址是否为动态计算
	 *
	 * @param ip   ip
	 * @param port  port
	 * @param user  user
	 * @param pwd  pwd
	 *        返回服务器地址，是否是动态计算
	 */
	public static boolean checkDSIsEnableDynamic(String ip, String port, String user, String pwd) {
		// Builds the connection address from host and port, and decrypts passwords carrying the
		// "OlapPwd_" prefix the same way as getOlapConnection, before asking the server whether
		// dynamic computing is enabled.
		String olapconnect = "http://" + ip + ":" + port + "/bos-olap-webserver/services/httpolap";
		String CUBE_CATALOG = "provider=kingdee.olap.Shrek;isForTest=false;datasource=" + olapconnect;
		OlapConnection conn = new OlapConnection(CUBE_CATALOG);
		conn.setUserName(user);
		if (pwd.startsWith("OlapPwd_")) {
			String subPwd = pwd.substring("OlapPwd_".length());
			pwd = EncrypterFactory.getAesEncrypter().decrypt(subPwd);
		}
		conn.setPassword(pwd);
		return checkIsEnableDynamic(conn);
	}

	/**
	 * Uses the cube's configured connection, sandbox routing included.
	 */
	public static boolean checkCubeIsEnableDynamic(String cube) {
		OlapConnection conn = getOlapConnection(cube);
		return checkIsEnableDynamic(conn);
	}

	/**
	 * Calls the server function "isEnableDynamic". Only the text "true" in "isEnable" counts as
	 * enabled; failures become a KDBizException.
	 */
	private static boolean checkIsEnableDynamic(OlapConnection conn) {
		try {
			FunctionCommandInfo functionCommandInfo = new FunctionCommandInfo("isEnableDynamic");
			OlapCommand cmd = new OlapCommand(conn, functionCommandInfo);
			PropertyBag propertyBag = cmd.executeFunction();
			String result = propertyBag.get("isEnable");
			return "true".equals(result);
		} catch (Exception e) {
			logger.error(e);
			throw new KDBizException(e.getMessage());
		}
	}

	/**
	 * 通用调用接口
	 * 
	 * @param cube 模型
	 * @param function 方法
	 * @param param 参数
	 * @return
	 */
	public static String excuteCustomFunction(String cube, String function, String param) {
		// Runs any named server function with param passed as its "path" argument, and returns the
		// "result" text. Audit data is added as a function operation.
		try {
			OlapConnection conn = getOlapConnection(cube);
			FunctionCommandInfo functionCommandInfo = new FunctionCommandInfo(function);
			OlapEnhancementHelper.enhanceOlapCommandWithAudit(cube, OP_TYPE_FUNCTION, functionCommandInfo);
			functionCommandInfo.getParameters().set("path", param);
			OlapCommand cmd = new OlapCommand(conn, functionCommandInfo);
			PropertyBag propertyBag = cmd.executeFunction();
			String result = propertyBag.get("result");
			return result;
		} catch (Exception e) {
			logger.error(e);
			throw new KDBizException(e.getMessage());
		}
	}

	/**
	 * Reads address, port and credentials of one data source record and probes it with
	 * checkIsOnline. A missing record gives false.
	 */
	private static boolean checkConnection(long datasourceId) {
		QFilter idFilter = new QFilter("id", "=", datasourceId);
		DynamicObject dyn = QueryServiceHelper.queryOne("bcm_datasourceedit",
				"serveraddress,port,username,password", new QFilter[] { idFilter });
		if (dyn == null) {
			return false;
		}
		String serveraddress = dyn.getString("serveraddress");
		String port = dyn.getString("port");
		String username = dyn.getString("username");
		String password = dyn.getString("password");
		String conn = "http://" + serveraddress + ":" + port + "/bos-olap-webserver/services/httpolap";
		return checkIsOnline(conn, username, password);
	}

	/**
	 * Renames a member through a "newName" property. Unlike executeCommand, this method clears no
	 * cache and does not wrap exceptions.
	 */
	public static void alterSingleMemberName(String cube, String dimensionName, String memberOldName,
			String memberNewName) {
		MetadataCommandInfo commandInfo = new MetadataCommandInfo();
		commandInfo.setMetadataType(MetadataTypes.Member);
		commandInfo.setAction(CommandTypes.alter);
		commandInfo.setName(memberOldName);
		commandInfo.setOwnerUniqueName(cube + "." + dimensionName);
		commandInfo.getProperties().set("newName", memberNewName);
		OlapConnection olapConnection = getOlapConnection(cube);
		try {
			olapConnection.Open();
			OlapCommand cmd = new OlapCommand(olapConnection, commandInfo);
			cmd.executeNonQuery();
		} finally {
			olapConnection.Close();
		}
	}

	/**
	 * Cube备份到临时目录,可以手动移动到其它地方，或者调用直接移动备份的接口.
	 */
	public static File backupCube(String cubeName) throws IOException {
		File tempDir = FileUtils.getTempDirectory();
		// The backup goes to a fresh directory "modeback_<cube>_<id>" under the system temp
		// directory, so concurrent backups do not collide.
		File genDataDir = new File(tempDir, String.format("modeback_%s_%s", cubeName, GlobalIdUtil.genStringId()));
		FileUtils.forceMkdir(genDataDir);
		BackupCommandInfo commandInfo = new BackupCommandInfo(new DirectFile(genDataDir.getAbsolutePath()));
		OlapConnection conn = null;

		try {
			conn = getOlapConnection(cubeName);
			conn.Open();
			OlapCommand cmd = new OlapCommand(conn, commandInfo);
			cmd.executeBackup();

			Collection<File> retFiles = FileUtils.listFiles(genDataDir, new String[] { "backup" }, false);
			// Returns the first file with the "backup" extension, searching only that directory.
			// If none was written, next() throws and the catch reports a backup failure.
			return retFiles.iterator().next();
		} catch (Exception e) {
			String errMsg = String.format(ResManager.loadKDString("备份CUBE: %1$s 到文件 %2$s 失败: %3$s",
					"OlapServiceHelper_8", "fi-bcm-business"),
					cubeName, genDataDir.getAbsolutePath(), e.getMessage());
			logger.error(errMsg, e);
			throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(errMsg));
		} finally {
			if (conn != null) {
				conn.Close();
			}
		}
	}

	/**
	 * Cube备份到指定的目标文件去。
	 */
	public static void backupCube(String cubeName, File targetFile) throws IOException {
		// Backs up to the temp directory, then moves the file to targetFile. A move failure
		// propagates as an IOException.
		File backFile = backupCube(cubeName);
		FileUtils.moveFile(backFile, targetFile);
	}

	/**
	 * 从一个备份文件还原CUBE到某个数据源去。
	 */
	public static void restoreCubeFromFile(String targetCubeName, long datasourceId, File dataFile) {
		// Checks that the file exists before any connection work, so a missing file fails with its
		// path in the message.
		if (!dataFile.exists()) {
			throw new KDBizException(String.format(ResManager.loadKDString("指定文件：%s 不存在。",
					"OlapServiceHelper_9", "fi-bcm-business"), dataFile.getPath()));
		}
		RecoveryCommandInfo commandInfo = new RecoveryCommandInfo(targetCubeName,
				new DirectFile(dataFile.getAbsolutePath()));
		OlapConnection conn = null;
		try {
			QFilter idFilter = new QFilter("id", "=", datasourceId);
			DynamicObject dsDy = QueryServiceHelper.queryOne("bcm_datasourceedit",
					"dataconnect,serveraddress,port,username,password,number",
					new QFilter[] { idFilter });
			// 检查是否存在缓存，不存在就加载一下
			DataConnectCacheUtil.checkDataSource(dsDy.getString("number"));
			// The data source model is cached under the target cube name before
			// getOlapConnection(targetCubeName) is called, so the recovery runs against the chosen
			// data source.
			DatasourceModel datasourcemodel = new DatasourceModel(dsDy.getString("dataconnect"),
					dsDy.getString("username"), dsDy.getString("password"));
			// 缓存目标cube的数据源
			DataConnectCacheUtil.cacheDataSource(targetCubeName, datasourcemodel);
			conn = getOlapConnection(targetCubeName);
			conn.Open();

			OlapCommand cmd = new OlapCommand(conn, commandInfo);
			cmd.executeRecovery();

		} catch (Exception e) {
			String errMsg = String.format(ResManager.loadKDString("还原CUBE: %1$s 从文件 %2$s 失败: %3$s",
					"OlapServiceHelper_11", "fi-bcm-business"), targetCubeName, dataFile, e.getMessage());
			logger.error(errMsg, e);
			throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(errMsg));
		} finally {
			if (conn != null) {
				conn.Close();
			}
		}
	}

	/**
	 * Runs one query per member, reusing the builder and replacing the member filter each time.
	 * Null and dynamically calculated values are excluded, so only stored money data counts.
	 */
	public static Map<String, Boolean> judgeExistMDDataByMember(String cubeCatalog, String dimNum, Set<String> members) {
		Map<String, Boolean> result = new HashMap<String, Boolean>(members.size());
		SQLBuilder sql = new SQLBuilder(cubeCatalog);
		sql.addSelectField(dimNum);
		String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
		sql.addMeasures(measure);
		sql.setIncludeNull(false);
		sql.setExcludeDynaData(true);

		for (String member : members) {
			sql.replaceOrAddFilter(dimNum, member);
			result.put(member, judeExistNotNullMDData(sql));
		}

		return result;
	}

	/**
	 * 判断成员是否存在OLAP数据
	 * 
	 * @param cubeNum
	 * @param memberNum
	 * @param dimensionNum
	 * @return
	 */
	public static boolean hasOlapData(String cubeNum, List<String> memberNum, String dimensionNum) {
		// The list must be modifiable, because queryData removes members unknown to OLAP from it.
		// The remaining members all have map entries, so get never returns null here.
		Map<String, Boolean> queryData = queryData(cubeNum, memberNum, dimensionNum);
		return memberNum.stream().anyMatch(m -> queryData.get(m).booleanValue());
	}

	/**
	 * 返回有OLAP数据的成员集合
	 * 
	 * @param cubeNum
	 * @param memberNum
	 * @param dimensionNum
	 * @return
	 */
	public static List<String> getHasOlapDataMembers(String cubeNum, List<String> memberNum, String dimensionNum) {
		// Returns members whose stored money data has a non-zero number or a non-empty text, in
		// the map's iteration order.
		Map<String, Boolean> queryData = queryData(cubeNum, memberNum, dimensionNum);
		return queryData.keySet().stream().filter(k -> queryData.get(k).booleanValue()).collect(Collectors.toList());
	}

	public static Map<String, Boolean> queryData(String cubeNum, List<String> memberNum, String dimensionNum) {

		// The reachability result is cached per cube under "checkOlapDataSourceIsEffect<cube>", so
		// the server is probed once until that cache entry is invalidated.
		boolean result = (boolean) GlobalCacheServiceHelper.getCommonCache()
				.getOrLoad("checkOlapDataSourceIsEffect" + cubeNum, () -> checkConnection(cubeNum));
		if (!result) {
			throw new KDBizException(
					ResManager.loadKDString("体系多维数据源校验失败，请检查对应配置。",
							"OlapServiceHelper_20", "fi-bcm-business"));
		}
		// Members unknown to OLAP are removed from the caller's list. If none remain, an empty map
		// is returned without querying.
		Set<String> notExistMembers = batCheckMemberIsExistOlap(dimensionNum, memberNum.toArray(new String[]{}), cubeNum);
		if(!CollectionUtils.isEmpty(notExistMembers)){
			memberNum.removeAll(notExistMembers);
		}
		if(memberNum.isEmpty()){
			return Maps.newHashMap();
		}
		Set members = Sets.newHashSet(memberNum);
		return judgeExistMDDataByMember(cubeNum, dimensionNum, members);
	}

	public static boolean judeExistNotNullMDData(SQLBuilder sql) {
		// Reads at most 1000000 rows, stopping at the first value that is a non-zero number or a
		// non-empty string. For example, 0 and "" are skipped, and 0.01 gives true.
		int limitCount = 1000000;
		String measure = sql.getMeasures()[0];
		boolean isExist = false;
		// Try-with-resources closes the returned set, which is how resources from queryDataReader
		// get released.
		try (IMDResultSet rs = queryDataReader(sql);) {
			int exeCount = 0;
			while (rs.next() && exeCount < limitCount) {
				exeCount++;
				Object v = rs.getOriginalValue(measure);
				if (v == null) {
					continue;
				}
				if ((v instanceof Number && BigDecimal.ZERO.compareTo(new BigDecimal(v.toString())) != 0)
						|| (v instanceof String && StringUtils.isNotEmpty(v.toString()))) {
					isExist = true;
					break;
				}
			}
		}

		return isExist;
	}

	/**
	 * Populates an MDResultSetReader from a live reader. Unlike the builder-based queryData,
	 * nothing here closes the reader or connection on success, so callers must close the returned
	 * set.
	 */
	public static MDResultSetReader queryDataReader(SQLBuilder sql) {
		sql.checkSelf();
		SelectCommandInfo queryInfo = new SelectCommandInfo();
		queryInfo.addDims(sql.getSelectField());
		queryInfo.addMeasures(sql.getMeasures());
		queryInfo.setExcludeDynamicCalcResult(sql.isExcludeDynaData());
		sql.getFilters().forEach(p -> queryInfo.addFilter(p.p1, p.p2));
		if (sql.getTop() > 0) {
			queryInfo.setTop(sql.getTop());
		}
		OlapConnection conn = null;
		OlapDataReader cs = null;
		try {
			conn = getOlapConnection(sql.getCubecatalog());
			conn.Open();
			OlapCommand cmd = new OlapCommand(conn, queryInfo);
			cs = cmd.ExecuteReader();
			MDResultSetReader rs = new MDResultSetReader();
			CellSetResultSet set = new CellSetResultSet(sql.getCubecatalog(), cs, queryInfo, conn);
			// Null rows are included when top is set or the builder asks for them; excludeNullData
			// and lazy filters are not applied on this path.
			set.setIncludeNull(sql.getTop() > 0 || sql.isIncludeNull());
			try (MemSpanTrace span = MemSpanTrace.create("olap", "query");
					TraceSpan ts = Tracer.create("olap", "query");
					Auditable audit = Audit.audit("olap_cost", "query", queryInfo);) {
				if (Tracer.isTracing() && TraceConfig.isTypeEnable("olap")) {
					ts.addTag("sql", queryInfo.toString());
				}
				ts.addTag("route", sql.getCubecatalog());
				rs.populate(set);
			}

			return rs;
		} catch (Exception e) {
			logger.error(e);
			throw new MDQueryException(String.format(ResManager.loadKDString("olap 查询失败：%s",
					"OlapServiceHelper_3", "fi-bcm-business"), e.getMessage()));
		}
	}

	/**
	 * 修改动态计算期间
	 *
	 * @param cubeNum  cubeNum
	 * @param mounthArray  mounthArray
	 * @param includeYear  包含时间
	 */
	public static void changeExcludeMonth(String cubeNum, String mounthArray, String includeYear) {
		// Repairs the EXCLUDEMONTHS data-partition rule with the given months, then attaches it to
		// the year member includeYear in dimension "Year". Each step uses its own connection, and
		// a failure stops before the next step.
		MetadataCommandInfo commandInfo = new MetadataCommandInfo();
		commandInfo.setMetadataType(MetadataTypes.AggShieldRule);
		commandInfo.setAction(CommandTypes.repair);
		commandInfo.setOwnerUniqueName(cubeNum);
		String ruleName = EXCLUDEMONTHS;
		List<String> aggShieldRuleList = new ArrayList<>();
		if(StringUtils.isNotEmpty(mounthArray)){
			// The first character is dropped before splitting, so ",M1,M2" becomes the months M1
			// and M2. An empty or null input repairs the rule with no months.
			mounthArray = mounthArray.substring(1,mounthArray.length());
			String[] mounths = mounthArray.split(",");
			aggShieldRuleList = Arrays.asList(mounths);
		}
		AggShieldRuleDataPartitionMetadataItem item = new AggShieldRuleDataPartitionMetadataItem(ruleName, aggShieldRuleList);
		commandInfo.getItems().add(item);
		OlapConnection olapConnection = getOlapConnection(cubeNum);
		try{
			olapConnection.Open();
			OlapCommand cmd = new OlapCommand(olapConnection, commandInfo);
			cmd.executeNonQuery();
		} catch (Exception exception) {
			logger.error(exception);
			throw new KDBizException(String.format(ResManager.loadKDString("动态计算期间设置失败，%s",
					"OlapServiceHelper_12", "fi-bcm-business"), exception.getMessage()));
		} finally {
			olapConnection.Close();
		}
		MetadataCommandInfo commandIncludeYear = new MetadataCommandInfo();
		commandIncludeYear.setMetadataType(MetadataTypes.Member);
		commandIncludeYear.setAction(CommandTypes.alter);
		commandIncludeYear.setName(includeYear);
		commandIncludeYear.setOwnerUniqueName(cubeNum + '.' + "Year");
		commandIncludeYear.setMemberAggShieldRule(ruleName);
		OlapConnection olapYearConnection = getOlapConnection(cubeNum);
		try{
			olapYearConnection.Open();
			OlapCommand yearCmd = new OlapCommand(olapYearConnection, commandIncludeYear);
			yearCmd.executeNonQuery();
		}catch (Exception exception){
			logger.error(exception);
			throw new KDBizException(String.format(ResManager.loadKDString("动态计算期间设置失败，%s",
					"OlapServiceHelper_12", "fi-bcm-business"), exception.getMessage()));
		}finally {
			olapYearConnection.Close();
		}
	}

	/**
	 * 设置动态计算屏蔽规则
	 *
	 * @param cubeNum  cubeNum
	 * @param mounthArray  mounthArray
	 * @param includeYear  包含时间
	 * @param hasShieldRule  是否存在
	 */
	public static void excludeMonth(String cubeNum, String mounthArray, String includeYear, String dimNum, Boolean hasShieldRule) {
		// Like changeExcludeMonth, but the rule is created when hasShieldRule is false, and the
		// member is looked up in the given dimension. hasShieldRule and mounthArray must not be
		// null, and the first character of mounthArray is always dropped.
		MetadataCommandInfo commandInfo = new MetadataCommandInfo();
		commandInfo.setMetadataType(MetadataTypes.AggShieldRule);
		if(hasShieldRule){
			commandInfo.setAction(CommandTypes.repair);
		}else {
			commandInfo.setAction(CommandTypes.create);
		}
		commandInfo.setOwnerUniqueName(cubeNum);
		String ruleName = EXCLUDEMONTHS;
		mounthArray = mounthArray.substring(1,mounthArray.length());
		String[] mounths = mounthArray.split(",");
		AggShieldRuleDataPartitionMetadataItem item = new AggShieldRuleDataPartitionMetadataItem(ruleName, Arrays.asList(mounths));
		commandInfo.getItems().add(item);
		OlapConnection olapConnection = getOlapConnection(cubeNum);
		try{
			olapConnection.Open();
			OlapCommand cmd = new OlapCommand(olapConnection, commandInfo);
			cmd.executeNonQuery();
		} catch (Exception exception) {
			logger.error(exception);
			throw new KDBizException(String.format(ResManager.loadKDString("动态计算期间设置失败，%s",
					"OlapServiceHelper_12", "fi-bcm-business"), exception.getMessage()));
		} finally {
			olapConnection.Close();
		}
		MetadataCommandInfo commandIncludeYear = new MetadataCommandInfo();
		commandIncludeYear.setMetadataType(MetadataTypes.Member);
		commandIncludeYear.setAction(CommandTypes.alter);
		commandIncludeYear.setName(includeYear);
		commandIncludeYear.setOwnerUniqueName(cubeNum + '.' + dimNum);
		commandIncludeYear.setMemberAggShieldRule(ruleName);
		OlapConnection olapConnection1 = getOlapConnection(cubeNum);
		try{
			olapConnection1.Open();
			OlapCommand cmd1 = new OlapCommand(olapConnection1, commandIncludeYear);
			cmd1.executeNonQuery();
		}catch (Exception exception){
			logger.error(exception);
			throw new KDBizException(String.format(ResManager.loadKDString("动态计算期间设置失败，%s",
					"OlapServiceHelper_12", "fi-bcm-business"), exception.getMessage()));
		}finally {
			olapConnection1.Close();
		}
	}

	/**
	 * 包含年屏蔽规则
	 *
	 * @param excludeYear  年份成员
	 * @param cubNum  cube编码
	 * @param dimNum  维度编码
	 */
	public static void includeYear(String excludeYear,String cubNum,String dimNum){
		// Sets the rule named by OTHER on the given member, replacing whatever shield rule it had.
		MetadataCommandInfo commandInfo = new MetadataCommandInfo();
		commandInfo.setMetadataType(MetadataTypes.Member);
		commandInfo.setAction(CommandTypes.alter);
		commandInfo.setName(excludeYear);
		commandInfo.setOwnerUniqueName(cubNum + '.' + dimNum);
		commandInfo.setMemberAggShieldRule(OTHER);
		OlapConnection olapConnection = getOlapConnection(cubNum);
		try{
			olapConnection.Open();
			OlapCommand cmd = new OlapCommand(olapConnection, commandInfo);
			cmd.executeNonQuery();
		} catch (Exception exception) {
			logger.error(exception);
			throw new KDBizException(String.format(ResManager.loadKDString("动态计算期间设置失败，%s",
					"OlapServiceHelper_12", "fi-bcm-business"), exception.getMessage()));
		} finally {
			olapConnection.Close();
		}
	}

	/**
	 * 验证Cube服务器是否在线
	 *
	 * @param cubeNum  cubeNum
	 *        返回连接信息
	 */
	public static boolean checkConnection(String cubeNum) {
		// Resolves the model's data source and probes it. A missing model or a data source id of 0
		// gives false without any network call.
		QFilter qf = new QFilter("number", "=", cubeNum);
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_model", "datasource", qf.toArray());
		if (dynamicObject == null || dynamicObject.getLong("datasource") == 0) {
			return false;
		} else {
			long id = dynamicObject.getLong("datasource");
			if (checkConnection(id)) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * 添加分片
	 *
	 * @param cubNum  cubeNum
	 */
	public static void addPartitions(String cubNum) {
		// Repairs the cube's partitioning on the "Year" dimension. Failures are only logged, so
		// callers never see them.
		MetadataCommandInfo commandInfo = new MetadataCommandInfo();
		commandInfo.setMetadataType(MetadataTypes.Partition);
		commandInfo.setAction(CommandTypes.repair);
		commandInfo.setOwnerUniqueName(cubNum);
		String[] years = {"Year"};
		commandInfo.addPartitions(years);
		OlapConnection connection = null;
		try {
			connection = getOlapConnection(cubNum);
			connection.Open();
			OlapCommand cmd = new OlapCommand(connection, commandInfo);
			cmd.executeNonQuery();
		} catch (Exception exception) {
			logger.error(exception);
		} finally {
			if (connection != null) {
				connection.Close();
			}
		}
	}

	/****************************************************************
	 * 范围相关的接口调用
	 *****************************************************************/

	/**
	 * 创建组织范围块
	 *
	 * @param cubeNum  cube编码
	 * @param number  number
	 * @param quoteNumber  quoteNumber
	 */
	public static void createOrgPiecewise(String cubeNum, String number, String quoteNumber) {
		// This method and the scope methods below only forward to OlapScopeHelper with unchanged
		// arguments.
		OlapScopeHelper.createOrgPiecewise(cubeNum, number, quoteNumber);
	}

	/**
	 * 检查组织范围块是否存在
	 *
	 * @param cubeNum  cube短编码
	 * @param dimNumber  dimNumber
	 * @param number  number
	 *        返回true/false
	 */
	public static boolean findOrgPiecewise(String cubeNum, String dimNumber, String number) {
		return OlapScopeHelper.findOrgPiecewise(cubeNum, dimNumber, number);
	}

	/**
	 * 创建范围块
	 * 
	 * @param cubeNum  cubeNum
	 * @param number  number
	 * @param quoteNumber   quoteNumber 复制源范围规则名称
	 */
	public static void createRateOrgPiecewise(String cubeNum, String number, String quoteNumber) {
		OlapScopeHelper.createRateOrgPiecewise(cubeNum, number, quoteNumber);
	}

	/**
	 * 检查范围块是否存在
	 * @param cubeNum  cube短编码
	 * @param dimNumber  dimNumber
	 * @param number  number
	 * @return boolean
	 */
	public static boolean findRateOrgPiecewise(String cubeNum, String dimNumber, String number) {
		return OlapScopeHelper.findRateOrgPiecewise(cubeNum, dimNumber, number);
	}

	/**
	 * 向组织范围点中添加
	 *
	 * @param cubeNum  cubeNum
	 * @param number  number
	 * @param pairList   List<Pair<String,Object>>
	 */
	public static void addOrgPointScope(String cubeNum, String number, PairList<String, Object> pairList) {
		// Adds the given dimension/member pairs to the organisation scope point named number.
		OlapScopeHelper.addOrgPointScope(cubeNum, number, pairList);
	}

	/**
	 * 从范围点中移除
	 *
	 * @param cubeNum  cubeNum
	 * @param number  number
	 * @param pairList   List<Pair<String,Object>>
	 */
	public static void removePointScope(String cubeNum, String number, PairList<String, Object> pairList) {
		OlapScopeHelper.removePointScope(cubeNum, number, pairList);
	}

	/**
	 * 向组织范围点中添加成员
	 *
	 * @param cubeNum  cubeNum
	 * @param number  number
	 * @param pairList   List<Pair<String,Object>>
	 */
	public static void addRateOrgPointScope(String cubeNum, String number, PairList<String, Object> pairList) {
		OlapScopeHelper.addRateOrgPointScope(cubeNum, number, pairList);
	}

	/**
	 * 清空范围点
	 *
	 * @param cubeNum  cubeNum
	 * @param number  number
	 */
	public static void dropRateOrgPointScope(String cubeNum, String number) {
		// Clears every member from the rate scope point named number.
		OlapScopeHelper.dropRateOrgPointScope(cubeNum, number);
	}

	/**
	 * 向范围块移除成员
	 *
	 * @param cubeNum  cubeNum
	 * @param number  number
	 * @param pairList   List<Pair<String,Object>>
	 */
	public static void removeRateOrgPointScope(String cubeNum, String number, PairList<String, Object> pairList) {
		OlapScopeHelper.removeRateOrgPointScope(cubeNum, number, pairList);
	}
}
