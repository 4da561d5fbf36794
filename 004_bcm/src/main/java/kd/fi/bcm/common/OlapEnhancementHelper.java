/*
 * Attaches audit-logging settings to OLAP commands. A static block checks by reflection whether
 * CommandInfo has a setExtProperties(Map) method; if it is missing, auditing stays off while the
 * class is loaded. For a cube with auditing on, each enhance call makes sure the summary and data
 * ES indexes exist and draws one new event id. It publishes summary documents through MQ and sets
 * on each command a map holding the event id, the data index and the audit server settings.
 * Per-cube enablement comes from bcm_logsetting and is held in a Guava cache that
 * updateCubeEnableAudit can overwrite.
 */
package kd.fi.bcm.common;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.auditlog.AuditLogESIndexStrategy;
import kd.fi.bcm.common.auditlog.ESClient;
import kd.fi.bcm.common.auditlog.LogESHelper;
import kd.fi.bcm.common.mq.MQCommonPublisher;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * olap 相关功能增强的辅助类
 *
 */
public class OlapEnhancementHelper {
    private static final Log LOG = LogFactory.getLog(OlapEnhancementHelper.class);
    /**
     * Set once in the static block: true when the setter was found, false otherwise. Both enhance
     * methods return early unless it is true.
     */
    private static Boolean isSupportAudit = null;
    private static Method commandInfoPropSetter = null;
    static {
        try {
            // Only NoSuchMethodException is caught here. makeAccessible lets the method be invoked
            // even if it is not public.
            commandInfoPropSetter = CommandInfo.class.getDeclaredMethod("setExtProperties", Map.class);
            ReflectionUtils.makeAccessible(commandInfoPropSetter);
            isSupportAudit = true;
        } catch (NoSuchMethodException e) {
            isSupportAudit = false;
        }
        LOG.info("OLAP_Client supports audit log: " + isSupportAudit);
    }

    private static final CacheConfigInfo CUBE_AUDIT_CACHE;

    static {
        CUBE_AUDIT_CACHE = new CacheConfigInfo();
        CUBE_AUDIT_CACHE.setTimeout(2);
        CUBE_AUDIT_CACHE.setMaxMemSize(100000);
    }

    /**
     * Entries expire only after 10 seconds with no read or write. A cube checked more often than
     * that keeps its cached flag until updateCubeEnableAudit overwrites it.
     */
    private static Cache<String, Boolean> CUBE_AUDIT_ENABLE_CACHE = CacheBuilder.newBuilder().recordStats()
            .expireAfterAccess(10, TimeUnit.SECONDS).build();

    /**
     * 增强olap命令，为本次命令添加日志生成路径
     * 
     * @param cube         立方体编码
     * @param operateType  触发日志 的上层业务操作名称
     * @param commandInfo  olap执行命令
     */
    public static void enhanceOlapCommandWithAudit(String cube, String operateType, CommandInfo commandInfo) {
        // The null check runs before the support check, so a null command is rejected even when
        // auditing is off.
        Objects.requireNonNull(commandInfo, "parameter commandInfo can not be null");
        // Both checks run before any index or MQ work; on a cache miss, isCubeEnableAudit queries
        // the database.
        if (!Boolean.TRUE.equals(isSupportAudit) || !isCubeEnableAudit(cube)) {
            return;
        }

        // Any exception below is logged and swallowed, so the caller carries on. The command may
        // be left without audit properties, even after its summary was published.
        try {
            // 1. 建立 olap执行详单ES 索引
            // 2. 发布审计摘要记录
            // 3. 至olap执行指令的扩展属性上设置 eventID, audit.ip, audit.port, audit.username,
            // audit.password 等属性
            String summaryIndexName = AuditLogESIndexStrategy.buildSummaryIndexName(cube);
            String dataIndexName = AuditLogESIndexStrategy.buildDataIndexName(cube);
            // 创建缺失的索引（如有）
            LogESHelper.createAuditDetailIndex(summaryIndexName, dataIndexName);

            RequestContext context = RequestContext.get();
            String eventId = GlobalIdUtil.genStringId();
            // The summary records the trace id, login IP, user and the command's toString text
            // under the new eventId.
            Map<String, Object> summaryDoc = LogESHelper.buildAuditSummaryDoc(context.getTraceId(),
                    eventId,
                    context.getLoginIP(),
                    operateType,
                    commandInfo.toString(),
                    context.getUserId(),
                    context.getUserName());

            MQCommonPublisher.publishAuditSummaryLog(summaryIndexName, summaryDoc);

            // The command's properties carry the same eventId that went into the published
            // summary.
            Map<String, String> extendProps = setExtendProp(eventId, dataIndexName);
            setExtendPropOnCommand(commandInfo, extendProps);
        } catch (Exception e) {
            LOG.error("enhanceOlapCommandWithAudit failed:" + e.getMessage(), e);
        }
    }
    
    /**
     * 增强olap命令集合，为本次命令添加日志生成路径
     * 
     * @param cube         立方体编码
     * @param operateType  触发日志 的上层业务操作名称
     * @param commandInfos      olap执行命令
     */
    public static void enhanceOlapCommandWithAudit(String cube, String operateType, Collection<CommandInfo> commandInfos) {
        // Unlike the single-command form, null here gives IllegalArgumentException. An empty
        // collection still creates the indexes but publishes nothing and sets nothing.
        if (commandInfos == null) {
            throw new IllegalArgumentException("parameter commandInfo can not be null");
        }
        if (!Boolean.TRUE.equals(isSupportAudit) || !isCubeEnableAudit(cube)) {
            return;
        }

        try {
            // 1. 建立 olap执行详单ES 索引
            // 2. 发布审计摘要记录
            // 3. 至olap执行指令的扩展属性上设置 eventID, audit.ip, audit.port, audit.username,
            // audit.password 等属性
            String summaryIndexName = AuditLogESIndexStrategy.buildSummaryIndexName(cube);
            String dataIndexName = AuditLogESIndexStrategy.buildDataIndexName(cube);
            // 创建缺失的索引（如有）
            LogESHelper.createAuditDetailIndex(summaryIndexName, dataIndexName);

            RequestContext context = RequestContext.get();
            String eventId = GlobalIdUtil.genStringId();
            // Publishes one summary per command, and all of them share one eventId. If a publish
            // fails midway, the catch logs it: earlier summaries stay published and no command
            // gets properties.
            commandInfos.stream().map(x -> LogESHelper.buildAuditSummaryDoc(context.getTraceId(), eventId, context.getLoginIP(), operateType, x.toString(), context.getUserId(), context.getUserName())).forEach(doc -> MQCommonPublisher.publishAuditSummaryLog(summaryIndexName, doc));

            // The same map instance is passed to every command in the collection.
            Map<String, String> extendProps = setExtendProp(eventId, dataIndexName);
            for(CommandInfo commandInfo : commandInfos) {
                setExtendPropOnCommand(commandInfo, extendProps);
            }
        } catch (Exception e) {
            LOG.error("enhanceOlapCommandWithAudit failed:" + e.getMessage(), e);
        }
    }

    /**
     * Builds seven entries: eventId, auditIndex and five audit server settings read from the audit
     * ES config.
     */
    private static Map<String, String> setExtendProp(String eventId, String dataIndexName) {
        Map<String, String> extendProps = new HashMap<String, String>(4);
        extendProps.put("eventId", eventId);
        extendProps.put("auditIndex", dataIndexName);

        Map<String, String> configMap = ESClient.getServerConfig("audit");
        String httpport = configMap.get("httpport");
        // httpport wins when present. For example, httpport 9200 and port 9300 give audit.port
        // 9200; with no httpport, port is used.
        String port = (httpport == null)? configMap.get("port") : httpport;
        extendProps.put("audit.ip", configMap.get("ip"));
        extendProps.put("audit.port", port);
        extendProps.put("audit.username", configMap.get("username"));
        // The stored password is decoded before it is handed to the command; the log line below
        // prints asterisks in its place.
        extendProps.put("audit.password", Encrypters.decode(configMap.get("password")));
        extendProps.put("audit.batchSize", configMap.get("batchSize"));

        LOG.info("auditIndex: {}, ip: {},  port: {},  username: {},  password: {},   batchSize: {}", dataIndexName,
                configMap.get("ip"),
                port,
                configMap.get("username"),
                "******",
                configMap.get("batchSize"));
        return extendProps;
    }

    /**
     * Called only after isSupportAudit is true, so commandInfoPropSetter is non-null here.
     * Reflection failures are rethrown as KDBizException with code olap.command.setExtProperties.
     */
    private static void setExtendPropOnCommand(CommandInfo command, Map<String, String> extendProps) {
        try {
            commandInfoPropSetter.invoke(command, extendProps);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new KDBizException(new ErrorCode("olap.command.setExtProperties", e.getMessage()), e);
        }
    }

    /**
     * 查询立方体是否启用后台服务olap审计增强（带缓存）
     *
     */
    public static boolean isCubeEnableAudit(String cube) {
        // On a cache miss, the loader looks up the bcm_logsetting row whose model.number equals
        // the cube. No row means false. An ExecutionException from loading is logged and reported
        // as false.
        try {
            return CUBE_AUDIT_ENABLE_CACHE.get(cube, () -> {
                boolean isCubeEnableAudit = false;
                // 查询账套是否启用olap审计
                DynamicObject enableAuditDy = QueryServiceHelper.queryOne("bcm_logsetting", "isopenauditlog",
                        new QFilter[] { new QFilter("model.number", "=", cube) });
                if (Objects.nonNull(enableAuditDy)) {
                    isCubeEnableAudit = enableAuditDy.getBoolean("isopenauditlog");
                }
                CUBE_AUDIT_ENABLE_CACHE.put(cube, isCubeEnableAudit);
                return isCubeEnableAudit;
            });
        } catch (ExecutionException e) {
            LOG.error("check cube is audit enable error: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 更新立方体是否启用后台服务olap审计增强的缓存值
     *
     */
    public static void updateCubeEnableAudit(String cube, Boolean isEnableAuditLog) {
        // Takes effect at once in this JVM without waiting for expiry and does not write
        // bcm_logsetting. isEnableAuditLog must not be null, because Guava caches reject null
        // values.
        CUBE_AUDIT_ENABLE_CACHE.put(cube, isEnableAuditLog);
    }
}
