/*
 * Runs rule scripts against an OLAP cube and builds connections to cubes. getOlapConnection builds
 * an unopened connection from the model's cached address and records its cube in a weakly keyed
 * map that getCubeNumber reads. excuteScript4ReportParams opens one such connection and runs every
 * rule through a fresh ComputingEngine. It collects failures instead of stopping and closes the
 * connection in finally.
 */
package kd.fi.bcm.computing.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapConnection;
import kd.fi.bcm.common.OlapConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.DatasourceModel;
import kd.fi.bcm.common.util.DataConnectCacheUtil;
import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.ComputingEngine;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.datasource.Outline;

/**
 * Runs business rule scripts and opens cube connections.
 */
public class RuleExecuteServiceHelper {

    private static final Log log = LogFactory.getLog(RuleExecuteServiceHelper.class);

    /**
     * Weak keys let an entry go once its connection is no longer referenced elsewhere; the
     * synchronized wrapper lets several threads register and look up at once.
     */
    private static final Map<OlapConnection, String> CUBES = Collections.synchronizedMap(new WeakHashMap<>());

    public static Map<Long, String> excuteScript4ReportParams(String cube, List<BizRuleExecParam> paramList, ApplicationTypeEnum app) {
        // Same run with isDebug false.
        return excuteScript4ReportParams(cube, paramList, app, false);
    }

    /**
     * Runs every rule of every param on the cube, each with the members of its param; returns the
     * error message of each rule that failed, by rule id.
     */
    public static Map<Long, String> excuteScript4ReportParams(String cube, List<BizRuleExecParam> paramList, ApplicationTypeEnum app, boolean isDebug) {
        Map<Long, String> result = new HashMap<>(16);
        if (paramList == null || paramList.isEmpty()) {
            return result;
        }
        OlapConnection conn = getOlapConnection(cube);
        // One connection serves all params and rules; Close in finally runs even when building an
        // outline throws.
        conn.Open();
        try {
            for (BizRuleExecParam param : paramList) {
                // A new Outline per param, so builtin args set for one param never carry into the
                // next.
                IOutline outline = new Outline(conn, cube);
                outline.getBuiltin().getArgs().put("calcTypeWay", param.getCalcTypeWay());
                outline.getBuiltin().getArgs().put("paperTemplateNumber", param.getPaperTemplateNumber());
                outline.getBuiltin().getArgs().put("isDebug", isDebug);
                for (Pair<Long, String> rule : param.getBizRuleList()) {
                    // Fresh args map and engine per rule; ctx is the only entry passed to the
                    // script.
                    Map<String, Object> params = new HashMap<>(4);
                    params.put("ctx", ComputingContext.create(conn, outline, param.getCommonParam()));
                    try {
                        new ComputingEngine(conn, outline).execute(rule.p2, params);
                    } catch (Exception e) {
                        log.error("biz rule " + rule.p1 + " failed", e);
                        // A failure ends only that rule, and the rest still run. With a null
                        // message the exception's toString is kept, and a rule id that fails twice
                        // keeps the last message.
                        result.put(rule.p1, e.getMessage() == null ? e.toString() : e.getMessage());
                    }
                }
            }
        } finally {
            conn.Close();
        }
        return result;
    }

    public static OlapConnection getOlapConnection(String cubeNum) {
        return getOlapConnection(cubeNum, false);
    }

    /**
     * A connection to the cube of the model; nested opening and closing is allowed when
     * isNestedOpenClose is true.
     */
    public static OlapConnection getOlapConnection(String cubeNum, boolean isNestedOpenClose) {
        DatasourceModel ds = DataConnectCacheUtil.getCacheConnectAddress(cubeNum);
        // Not opened here: callers call Open and Close themselves, as excuteScript4ReportParams
        // does.
        OlapConnection conn = new OlapConnection(OlapConstant.getConnectSerial(cubeNum, isNestedOpenClose));
        conn.setUserName(ds.getUsername());
        conn.setPassword(ds.getPassword());
        CUBES.put(conn, cubeNum);
        return conn;
    }

    /**
     * The cube a connection of this helper was opened for.
     */
    public static String getCubeNumber(OlapConnection conn) {
        // Null for a connection not built by getOlapConnection.
        return CUBES.get(conn);
    }
}
