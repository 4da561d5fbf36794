/*
 * Computes a business status for each cell of a query and maps a status code to a localized lock
 * message. Both query methods follow the same flow. A factory supplies an ordered chain of status
 * accesses, and each one prepares its data. A first pass feeds every cross-dimension combination
 * to beforeCheckSingle. A second pass rewrites DC currency members and calls checkSingle until a
 * non-redirect access matches. A final pass merges every access's matched keys into one
 * key-to-status map. checkStatus gates preparation and the first pass when the context asks to
 * stop at a given code.
 */
package kd.fi.bcm.business.bizstatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizstatus.access.AbstractBizStatusAccess;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory.StatusCodeEnum;
import kd.fi.bcm.business.bizstatus.access.IBizStatusAccess;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.bizstatus.model.StatusResult;
import kd.fi.bcm.business.bizstatus.utils.BizStatusUtil;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 业务状态服务端
 */
public class BizStatusServer {

    /**
     * Timing logger: each phase calls startWatch before it and info after it, so each logged span
     * covers one phase.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, BizStatusServer.class);

    /**
     * Status codes whose result is removed from a cell when the redirect-member access also
     * matched that cell's key. The static block fills it once and both query methods read it.
     */
    public final static List<Integer> hasRedirectMember = new ArrayList<>(16);

    static {
        hasRedirectMember.add(StatusCodeEnum.ValidCrossControl.getCode());
        hasRedirectMember.add(StatusCodeEnum.MemberSelfControl.getCode());
        hasRedirectMember.add(StatusCodeEnum.ValidCalAccControl.getCode());
    }

    /**
     * 查询单元格状态
     *
     * @param ct 上下文
     * @return 状态结果
     */
    public static Map<String, StatusResult> queryStatus(BizStatusContext ct) {
        Map<String, StatusResult> results = new HashMap<>(16);
        //如果没有查询条件，则直接返回
        if (ct.getQueryCommandInfo() == null) {
            // A missing query yields an empty, mutable map rather than null.
            return results;
        }
        QueryStatusCommandInfo commandInfo = ct.getQueryCommandInfo();

        //如果是区间查询则直接返回 其它状态不做计算 除了指定维度 合并维度不允许非单行区间查询
        if (!commandInfo.getCrossDimensions().isEmpty() && !commandInfo.isExitFixMemCross()) {
            return results;
        }
        Map<Integer, String> statusAndColorInfo = BizStatusUtil.getStatusAndColorInfo();
        //获取模型要验证的方法 约定规则 每多一种状态类型则实现一个类
        List<IBizStatusAccess> acclist = BizStatusAccessFactory.getAccessService(ct);

        //先为所有业务状态准备数据
        acclist.forEach(e -> {
            log.startWatch();
            //准备前 先把其它的状态加入搜集到当前的状态
            e.addOtherAccess(acclist);
            if (!checkStatus(ct, e)) {
                e.perPareData();
            }
            log.info(String.format("status perPareData -->%s", e.getClass().getName()));
        });

        log.startWatch();
        //状态一次
        ct.getQueryCommandInfo().iterateCrossDims(comb -> {
            //可以根据判断 从一个状态判断到另一个状态 看用户想怎么写
            for (IBizStatusAccess access : acclist) {
                if (checkStatus(ct, access)) {
                    break;
                }
                access.beforeCheckSingle(comb);
            }
        });
        log.info(String.format("access status beforeCheckSingle -->spantime"));

        log.startWatch();
        Map<String, String> keyMap = new HashMap<>(16);
        String modelNumber = ct.getQueryCommandInfo().getModelNumber();
        long modelId = MemberReader.findModelIdByNum(modelNumber);
        //开放到异构组织
        Pair<Object, Set<String>> isOpen2ExtOrgs = ThreadCache.get("isOpen2ExtOrgs", () -> ConfigServiceHelper.getCfgWithExpOrg(modelId, "CM043"));
        Recorder<Boolean> isextorg = new Recorder<>(false);
        if (ConfigServiceHelper.resolverConfigParam(isOpen2ExtOrgs.p1)) {
            if (commandInfo.getCommonDims() != null && commandInfo.getCommonDims().containsKey(DimTypesEnum.ENTITY.getNumber())) {
                // Element 1 of the entity common-dimension array is taken as the member number.
                // Its real number is resolved and cached per thread under "on" plus that number,
                // then checked against p2.
                String par_sonNum = (String) commandInfo.getCommonDims().get(DimTypesEnum.ENTITY.getNumber())[1];
                String orgRealNum = ThreadCache.get("on" + par_sonNum, () -> MemberReader.findMemberByNumber(modelNumber, DimTypesEnum.ENTITY.getNumber(), par_sonNum).getNumber());
                if (isOpen2ExtOrgs.p2.contains(orgRealNum)) {
                    // When set, the redirect-member access is skipped for every combination in the
                    // second pass.
                    isextorg.setRecord(true);
                }
            }
        }
        //状态二次
        ct.getQueryCommandInfo().iterateCrossDims(comb -> {
            //将CJ折算半 或者期初半转换为折算币 或者期初币
            String key1 = ct.getQueryCommandInfo().getKeyPacker().apply(comb);
            convertEcOrDc(comb, modelNumber);
            String key2 = ct.getQueryCommandInfo().getKeyPacker().apply(comb);
            if (!key1.equals(key2)) {
                keyMap.put(key2, key1);
            }

            for (IBizStatusAccess access : acclist) {
                // A redirect-member match does not end the loop, so later accesses still check the
                // same combination; any other match stops it. The redirect access is skipped only
                // when isextorg is true.
                boolean isNoCheckRedictAccess = StatusCodeEnum.RedirectMemberAccess.getCode() != access.getStatusCode();
                if (isNoCheckRedictAccess || !isextorg.getRecord()) {
                    if (access.checkSingle(comb)) {
                        if (StatusCodeEnum.RedirectMemberAccess.getCode() != access.getStatusCode()) {
                            break;
                        }
                    }
                }
            }
        });
        log.info(String.format("access status checkSingle -->spantime"));

        log.startWatch();
        //获取并集
        Map<String, StatusResult> redirectResults = new HashMap<>(16);
        // Merge: each matched key becomes a StatusResult. If two accesses match the same key, the
        // one later in acclist overwrites the earlier entry.
        acclist.forEach(access -> {
            access.getMatchKey().forEach(key1 -> {
                StatusResult sr = new StatusResult(key1, access.getStatusCode());
                String color = BizStatusUtil.getColorByStatusCode(statusAndColorInfo, access.getStatusCode());
                // A per-key special color from the access wins over the status-code color, and the
                // status-code color is applied only when it is non-empty.
                if (access.getSpecialColor().containsKey(key1)) {
                    sr.setColor(access.getSpecialColor().get(key1));
                } else if (StringUtils.isNotEmpty(color)) {
                    sr.setColor(color);
                }
                if (StatusCodeEnum.RedirectMemberAccess.getCode() == access.getStatusCode()) {
                    //不在二次匹配中的才作为重定向成员
                    if (!((AbstractBizStatusAccess) access).getTwiceMatchKey().contains(key1)) {
                        redirectResults.put(key1, sr);
                    }
                } else {
                    results.put(key1, sr);
                    // Also records the result under the pre-conversion key. For example, a
                    // combination whose currency DC became a real currency code shows its status
                    // under both keys.
                    if (keyMap.get(key1) != null) {
                        results.put(keyMap.get(key1), sr);
                    }
                }
            });
        });

        //特殊处理  删除优先展示的，其还能顺便分析出成员类型
        for (String key : redirectResults.keySet()) {
            if (results.get(key) != null && hasRedirectMember.contains(results.get(key).getStatusCode())) {
                results.remove(key);
            }
        }
        log.info(String.format("access status StatusResult -->spantime"));

        return results;
    }

    /**
     * 查询单元格状态
     */
    public static Map<String, StatusResult> queryExtStatus(BizStatusContext ct) {
        // Same phases as queryStatus, but without the cross-dimension early return,
        // addOtherAccess, the CM043 entity check, colors or twice-match filtering. Every access
        // checks every combination until a non-redirect match.
        Map<String, StatusResult> results = new HashMap<>(16);

        //如果没有查询条件，则直接返回
        if (ct.getQueryCommandInfo() == null) {
            return results;
        }
        //获取模型要验证的方法 约定规则 每多一种状态类型则实现一个类
        List<IBizStatusAccess> acclist = BizStatusAccessFactory.getAccessService(ct);

        //先为所有业务状态准备数据
        acclist.forEach(e -> {
            log.startWatch();
            if (!checkStatus(ct, e)) {
                e.perPareData();
            }
            log.info(String.format("status perPareData -->%s", e.getClass().getName()));
        });

        log.startWatch();
        ct.getQueryCommandInfo().iterateCrossDims(comb -> {
            //可以根据判断 从一个状态判断到另一个状态 看用户想怎么写
            for (IBizStatusAccess access : acclist) {
                if (checkStatus(ct, access)) {
                    break;
                }
                access.beforeCheckSingle(comb);
            }
        });
        log.info(String.format("access status beforeCheckSingle -->spantime"));

        log.startWatch();
        Map<String, String> keyMap = new HashMap<>(16);
        ct.getQueryCommandInfo().iterateCrossDims(comb -> {
            //将CJ折算半 或者期初半转换为折算币 或者期初币
            String key1 = ct.getQueryCommandInfo().getKeyPacker().apply(comb);
            convertEcOrDc(comb, ct.getQueryCommandInfo().getModelNumber());
            String key2 = ct.getQueryCommandInfo().getKeyPacker().apply(comb);
            if (!key1.equals(key2)) {
                keyMap.put(key2, key1);
            }

            for (IBizStatusAccess access : acclist) {
                // Unlike queryStatus, this method never skips the redirect-member access.
                if (access.checkSingle(comb)) {
                    if (StatusCodeEnum.RedirectMemberAccess.getCode() != access.getStatusCode()) {
                        break;
                    }
                }
            }
        });
        log.info(String.format("access status checkSingle -->spantime"));

        log.startWatch();
        //获取并集
        Map<String, StatusResult> redirectResults = new HashMap<>(16);
        acclist.forEach(access -> {
            access.getMatchKey().forEach(key1 -> {
                StatusResult sr = new StatusResult(key1, access.getStatusCode());
                if (StatusCodeEnum.RedirectMemberAccess.getCode() == access.getStatusCode()) {
                    // Every redirect match is kept here, with no twice-match filter, so the final
                    // step can remove more results than in queryStatus.
                    redirectResults.put(key1, sr);
                } else {
                    results.put(key1, sr);

                    if (keyMap.get(key1) != null) {
                        results.put(keyMap.get(key1), sr);
                    }
                }
            });
        });

        //特殊处理  删除优先展示的，其还能顺便分析出成员类型
        for (String key : redirectResults.keySet()) {
            if (results.get(key) != null && hasRedirectMember.contains(results.get(key).getStatusCode())) {
                results.remove(key);
            }
        }
        log.info(String.format("access status StatusResult -->spantime"));

        return results;
    }

    /**
     * True only when the context stops preparation and the access's code comes later in the
     * requested type list than the stop code. Example: with types [3, 5, 7] and stop code 5, code
     * 7 gives true (index 2 > 1), while 3 and 5 give false. A code missing from the list has index
     * -1. So if the stop code is absent, every listed access returns true, and an unlisted access
     * never does.
     */
    private static boolean checkStatus(BizStatusContext ct, IBizStatusAccess access) {
        return ct.isStopPreData() && ct.getQueryCommandInfo().getBizStatusQueryTypes().indexOf(access.getStatusCode()) > ct.getQueryCommandInfo().getBizStatusQueryTypes().indexOf(ct.getStopBizCode());
    }

    /**
     * 期初币和折算币必须转化成同一个货币  才能获取到配置和汇率信息
     */
    private static void convertEcOrDc(Map<String, String> dimAndmem, String modelNumber) {
        // Nothing is converted when the Entity dimension's member equals the dimension constant
        // itself.
        if (dimAndmem.containsKey(PresetConstant.ENTITY_DIM) && PresetConstant.ENTITY_DIM.equals(dimAndmem.get(PresetConstant.ENTITY_DIM))) {
            return;
        }
        long modelId = MemberReader.findModelIdByNum(modelNumber);

        // Values are replaced with setValue during iteration, which does not change the map's
        // structure, so the caller's combination is rewritten in place. Only a value of exactly
        // "DC" is replaced: it takes the currency p2 returned for the same combination's entity,
        // process, currency, year and period. A null result leaves DC as it was.
        for (Map.Entry<String, String> m : dimAndmem.entrySet()) {
            String currency = null;
            if ("DC".equals(m.getValue())) {
                // The dimension numbers here are literals, so these lookups need Entity, Year and
                // Period members present in the combination.
                Long orgId = MemberReader.findMemberByNumber(modelNumber, "Entity", dimAndmem.get("Entity")).getId();
                Long yearId = MemberReader.findMemberByNumber(modelNumber, "Year", dimAndmem.get("Year")).getId();
                Long periodId = MemberReader.findMemberByNumber(modelNumber, "Period", dimAndmem.get("Period")).getId();

                currency = TransMemberUtil.transOrgAndCurbyOrgId(modelId, orgId, dimAndmem.get("Process"), dimAndmem.get("Currency"), yearId, periodId).p2;
            }
            if (currency != null) {
                m.setValue(currency);
            }
        }
    }

    /**
     * Returns an empty string for codes without a case. Several branches read the first cross
     * combination (index 0), so the context must hold at least one.
     */
    public static String getLockMsg(BizStatusContext _ctx, int code) {
        String lockMsg = "";
        String modelNumber = _ctx.getQueryCommandInfo().getModelNumber();
        long modelId = MemberReader.findModelIdByNum(modelNumber);
        Map<String, String> dimNum2Names = MemberReader.getDimNumberMapNameById(modelId);
        StatusCodeEnum bizcode = StatusCodeEnum.of(code);
        switch (bizcode) {
            case RootEntity:
                //组织根节点判断
                lockMsg = ResManager.loadKDString("组织根节点不能编辑。", "BizStatusServer_1", "fi-bcm-business");
                break;
            case ValidCrossControl:
            case ValidEntityControl:
                lockMsg = ResManager.loadKDString("有效组合锁定。", "BizStatusServer_2", "fi-bcm-business");
                break;
            case NoPermControl:
                //判断权限
                lockMsg = ResManager.loadKDString("当前用户无权限。", "BizStatusServer_3", "fi-bcm-business");
                break;
            case MemberSelfControl:
                //组织类型判断
                String orgNumber = _ctx.getQueryCommandInfo().getCompCrossMembs(0).get(DimTypesEnum.ENTITY.getNumber());
                QFilter qFilter = new QFilter("model", "=", modelId);
                qFilter.and(new QFilter("number", "=", orgNumber));
                // For an exchange-rate entity, the exchange-rate message takes precedence over the
                // member-property message.
                DynamicObject org = QueryServiceHelper.queryOne(SysDimensionEnum.Entity.getMemberTreemodel(), "isexchangerate", new QFilter[]{qFilter});
                if (org != null && org.getBoolean("isexchangerate")) {
                    lockMsg = ResManager.loadKDString("组织为汇率组织，无法修改数据。", "BizStatusServer_4", "fi-bcm-business");
                    break;
                }

                // 成员自控
                lockMsg = ResManager.loadKDString("%1$s %2$s非明细或标签类等本身属性控制锁定。", "BizStatusServer_5", "fi-bcm-business");
                String dim;
                String memNum;
                IDNumberTreeNode member;
                //判断是不是明细成员
                for (Map.Entry<String, String> entry : _ctx.getQueryCommandInfo().getCompCrossMembs(0).entrySet()) {
                    dim = entry.getKey();
                    memNum = entry.getValue();
                    member = MemberReader.findMemberByNumber(_ctx.getQueryCommandInfo().getModelNumber(), dim, memNum);
                    if (!member.isLeaf() || (StorageTypeEnum.LABEL == member.getStorageType())) {
                        lockMsg = String.format(lockMsg, dimNum2Names.get(dim), memNum);
                        break;
                    }
                }
                break;
            case ValidCalAccControl:
                lockMsg = ResManager.loadKDString("科目计算属性锁定。", "BizStatusServer_6", "fi-bcm-business");
                break;
            case InnerLogicGenerate:
                lockMsg = ResManager.loadKDString("倒挤逻辑控制锁定。", "BizStatusServer_7", "fi-bcm-business");
                break;
            case PCControl:
                Map<String, String> dimMenNumMap = _ctx.getQueryCommandInfo().getCompCrossMembs(0);
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(modelNumber, dimMenNumMap.get(DimTypesEnum.ENTITY.getNumber()));
                IDNumberTreeNode sceneNode = MemberReader.findScenaMemberByNum(modelNumber, dimMenNumMap.get(DimTypesEnum.SCENARIO.getNumber()));
                IDNumberTreeNode yearNode = MemberReader.findFyMemberByNum(modelNumber, dimMenNumMap.get(DimTypesEnum.YEAR.getNumber()));

                IDNumberTreeNode periodNode = MemberReader.findPeriodMemberByNum(modelNumber, dimMenNumMap.get(DimTypesEnum.PERIOD.getNumber()));

                lockMsg = ResManager.loadKDString("折算币锁定。", "BizStatusServer_8", "fi-bcm-business");
                // When the entity's rate settings for this scenario, year and period have
                // isautoconvert false, the generic not-enterable message replaces the
                // converted-currency one.
                if (!((Boolean) ExchangeQueryService.queryOrgRate(modelId, orgNode.getId(), sceneNode.getId(), yearNode.getId(), periodNode.getId()).get("isautoconvert"))) {
                    lockMsg = ResManager.loadKDString("该单元格维度组合不可录入锁定。", "BizStatusServer_9", "fi-bcm-business");
                }

                break;
            case BLFYControl:
                lockMsg = ResManager.loadKDString("年初数结转不可修改控制锁定。", "BizStatusServer_10", "fi-bcm-business");
                // If the CM001 boolean parameter is on, the generic not-enterable message replaces
                // the year-opening carry-forward one.
                if (ConfigServiceHelper.getBoolParam(modelId, "CM001")) {
                    lockMsg = ResManager.loadKDString("该单元格维度组合不可录入锁定。", "BizStatusServer_9", "fi-bcm-business");
                }
                break;
            case InitPeriodControl:
                lockMsg = ResManager.loadKDString("期间初始化期初数控制锁定。", "BizStatusServer_11", "fi-bcm-business");
                break;
            case PeriodManageControl:
                lockMsg = ResManager.loadKDString("当前期间未开启或已经关闭无法进行数据修改。", "BizStatusServer_12", "fi-bcm-business");
                break;
            case DataFlowControl:
                lockMsg = String.format(ResManager.loadKDString("当前维度组合在智能合并状态为：已提交，数据不允许修改。", "BizStatusServer_14", "fi-bcm-business"));
                break;
            case ReportStatusControl:
                lockMsg = ResManager.loadKDString("报表状态控制锁定。", "BizStatusServer_16", "fi-bcm-business");
                break;
            case InputMemberControl:
                lockMsg = ResManager.loadKDString("当前审计线索或者过程不能直接录数。", "BizStatusServer_13", "fi-bcm-business");
                break;
            case OnlyReadTemplate:
                lockMsg = ResManager.loadKDString("只读状态锁定。", "BizStatusServer_15", "fi-bcm-business");
                break;
            case LockInTemplateStyle:
                lockMsg = ResManager.loadKDString("模板内设置锁定。", "BizStatusServer_17", "fi-bcm-business");
                break;
            case PermissionControl:
                lockMsg = ResManager.loadKDString("成员权限只读控制锁定。", "BizStatusServer_18", "fi-bcm-business");
                break;
            default:
                break;
        }
        return lockMsg;
    }
}
