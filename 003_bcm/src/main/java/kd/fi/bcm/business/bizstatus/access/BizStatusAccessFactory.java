/*
 * Turns the status codes requested by a query into check instances. A static registry maps each
 * enum constant to its check class. For each code in the query's list, in order, an unknown number
 * is skipped. A known code with no registered class throws KDBizException. Otherwise the class's
 * BizStatusContext constructor is invoked, and a construction failure is logged and skipped, so
 * the list can be shorter than the code list. Duplicate codes produce duplicate instances.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.bizstatus.access.adjust.AdjustNotDetailedLabelBizAccess;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class BizStatusAccessFactory {
    /**
     * Filled once in the static block. With the present entries every enum constant has a class,
     * so the unregistered-code exception is reached only if a constant is added without an entry
     * here.
     */
    private static Map<StatusCodeEnum, Class<? extends IBizStatusAccess>> register = new ConcurrentHashMap<>();
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(BizStatusAccessFactory.class);

    static {
        register.put(StatusCodeEnum.RootEntity, RootEntityAccess.class);
        register.put(StatusCodeEnum.ValidCrossControl, ValidCrossStatusAccess.class);
        register.put(StatusCodeEnum.NoPermControl, NoPermAccess.class);
        register.put(StatusCodeEnum.MemberSelfControl, NotDetailedLabelBizAccess.class);
        register.put(StatusCodeEnum.ValidCalAccControl, ValidCalAccountAccess.class);
        register.put(StatusCodeEnum.InnerLogicGenerate, InnerLogicGenerateStatusAccess.class);
        register.put(StatusCodeEnum.PCControl, ConversionPCControlBizAccess.class);
        register.put(StatusCodeEnum.BLFYControl, BFLYStatusAccess.class);
        register.put(StatusCodeEnum.InitPeriodControl, InitPeriodStatusAccess.class);
        register.put(StatusCodeEnum.PeriodManageControl, PeriodManageStatusAccess.class);
        register.put(StatusCodeEnum.InputMemberControl, InputMemberAccess.class);
        register.put(StatusCodeEnum.DataFlowControl, DataFlowControlStatusAccess.class);
        register.put(StatusCodeEnum.OnlyReadTemplate, OnlyReadTempStatusAccess.class);
        register.put(StatusCodeEnum.LockInTemplateStyle, LockInTempStyleStatusAccess.class);
        register.put(StatusCodeEnum.ReportStatusControl, ReportStatusControlStatusAccess.class);
        register.put(StatusCodeEnum.PermissionControl, PermissionBizAccess.class);
        register.put(StatusCodeEnum.ExtBizControl, ExtBizAccess.class);
        register.put(StatusCodeEnum.ValidEntityControl, ValidEntityAcess.class);
        register.put(StatusCodeEnum.RedirectMemberAccess, RedirectMemberAccess.class);
        register.put(StatusCodeEnum.AdjustMemberSelfControl, AdjustNotDetailedLabelBizAccess.class);
    }

    public static List<IBizStatusAccess> getAccessService(BizStatusContext ctx) {
        List<IBizStatusAccess> list = new ArrayList<>(10);
        // The requested codes come from the query info, and their order is the order of the
        // returned checks.
        List<Integer> statusCodes = ctx.getQueryCommandInfo().getBizStatusQueryTypes();
        getBizStatusAccess(ctx, list, statusCodes);
        return list;
    }

    /**
     * Appends to the caller's list, so it can add to checks that are already there. A null code
     * list adds nothing.
     */
    public static void getBizStatusAccess(BizStatusContext ctx, List<IBizStatusAccess> list, List<Integer> statusCodes) {
        if (statusCodes != null) {
            for (int code : statusCodes) {
                StatusCodeEnum statusCode = StatusCodeEnum.of(code);
                // A number with no enum constant, such as 19, is ignored instead of failing.
                if (statusCode == null) {
                    continue;
                }

                Class<? extends IBizStatusAccess> clazz = register.get(statusCode);

                if (clazz == null) {
                    throw new KDBizException(String.format("status code %d relation class is not register.", code));
                }

                try {
                    // getConstructor finds only a public constructor taking exactly
                    // BizStatusContext. A class without one fails here, and the exception is only
                    // logged.
                    Constructor<? extends IBizStatusAccess> cons = clazz.getConstructor(BizStatusContext.class);
                    list.add(cons.newInstance(ctx));
                } catch (Exception e) {
                    logger.error(e);
                }
            }
        }
    }

    /**
     * Codes are not declared in numeric order; RedirectMemberAccess holds 5 and is declared last.
     * Lookups go by code, so declaration order does not affect them.
     */
    public enum StatusCodeEnum {
        RootEntity(-100),
        NoPermControl(0),
        OnlyReadTemplate(1),
        LockInTemplateStyle(2),
        ReportStatusControl(3),
        DataFlowControl(4),
        MemberSelfControl(6) ,
        PeriodManageControl(7),
        ValidCrossControl(8),
        ValidCalAccControl(9),
        PermissionControl(10),
        PCControl(11),
        InnerLogicGenerate(12),
        BLFYControl(13),
        InitPeriodControl(14),
        InputMemberControl(15),
        ExtBizControl(16),
        ValidEntityControl(17),
        AdjustMemberSelfControl(18)
                ,
        RedirectMemberAccess(5);

        private int code;

        StatusCodeEnum(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Linear scan over all constants. Returns null for any number no constant carries.
         */
        public static StatusCodeEnum of(int code) {
            for (StatusCodeEnum s : StatusCodeEnum.values()) {
                if (s.getCode() == code) {
                    return s;
                }
            }
            return null;
        }

    }

}
