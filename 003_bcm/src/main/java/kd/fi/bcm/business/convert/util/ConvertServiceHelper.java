/*
 * Static entry points that turn dimension members (model, organization, year, period, scenario,
 * currency) into conversion contexts and run currency conversion, data generation or
 * conversion-status updates. Conversion callers either pass a ConvertParam, which
 * paramToFixScopeParam turns into a FixScopeParameter, or pass member pairs that are written
 * straight into one. The scope then goes into a context type chosen by the scenario:
 * ReportCvtContext, CvtContext, CvtContext4Adjust, CvtContext4InvElim or GeneratorContext. That
 * context goes to ConvertService or a convertor, and the error messages they return are merged
 * into one set. The path-based methods take a list of currencies and convert each adjacent pair in
 * order, so each step's source is the previous step's target. The class keeps no state, so any
 * method can be called on its own.
 */
package kd.fi.bcm.business.convert.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.service.BizRuleExecuteService;
import kd.fi.bcm.business.convert.ConvertService;
import kd.fi.bcm.business.convert.IConvertService;
import kd.fi.bcm.business.convert.convertor.CvtInfluenceConvertor;
import kd.fi.bcm.business.convert.convertor.LossOrCashFlowCurrPeriodGenYDT;
import kd.fi.bcm.business.convert.convertor.LossOrCashFlowYDTGenCurrPeriod;
import kd.fi.bcm.business.convert.convertor.UserDefinedFormulaConvertor;
import kd.fi.bcm.business.convert.ctx.CvtContext;
import kd.fi.bcm.business.convert.ctx.CvtContext4Adjust;
import kd.fi.bcm.business.convert.ctx.CvtContext4InvElim;
import kd.fi.bcm.business.convert.ctx.FixScopeParameter;
import kd.fi.bcm.business.convert.ctx.GeneratorContext;
import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.convert.ctx.ReportCvtContext;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.ChangewayEnum;
import kd.fi.bcm.common.enums.ConvertStatusEnum;
import kd.fi.bcm.common.enums.DChangeTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.enums.convert.ConvertOrgScopeEnum;
import kd.fi.bcm.common.msservice.param.ConvertParam;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Holds only static methods and no fields, so callers share nothing between calls except what the
 * services it calls persist.
 */
public class ConvertServiceHelper {

    public static Set<String> convert(ConvertParam cvtparam) {
        // The fixed currency scope is the source currency; it is null when the param carries no
        // currency fix scope, hence the null check before comparing.
        FixScopeParameter fixScopeParam = paramToFixScopeParam(cvtparam);
        SimpleVo currency = fixScopeParam.getFixScopeByDimType(DimTypesEnum.CURRENCY);
        // Nothing is converted when either the source or the target currency member is "OC"; the
        // caller gets an empty, not null, set.
        if ((currency != null && "OC".equals(currency.number)) || "OC".equals(cvtparam.getCvtCurrency().p2)) {
            return new HashSet<String>(0);
        }
        ICvtContext ctx = null;
        // A non-empty template id selects the report context built from that id. Otherwise a plain
        // CvtContext is built, and only that branch receives the force-exec flag.
        if (!StringUtils.isEmpty(cvtparam.getTemplateId())) { // 报表场景

            ctx = new ReportCvtContext(
                    SimpleVo.newOne(cvtparam.getModel().p2, cvtparam.getModel().p1),
                    SimpleVo.newOne(cvtparam.getCvtCurrency().p2, cvtparam.getCvtCurrency().p1),
                    fixScopeParam, cvtparam.getTemplateId());
        } else {// 非报表场景
            ctx = new CvtContext(SimpleVo.newOne(cvtparam.getModel().p2, cvtparam.getModel().p1),
                    SimpleVo.newOne(cvtparam.getCvtCurrency().p2, cvtparam.getCvtCurrency().p1),
                    fixScopeParam, cvtparam.isForceExec());
        }
        // Each extra scope entry is stored under its dimension number as a pair of that number and
        // its member numbers.
        for (Map.Entry<String, String[]> e : cvtparam.getScope().entrySet()) {
            ctx.addScope(e.getKey(), Pair.onePair(e.getKey(), e.getValue()));
        }
        // The monitor flag is applied to whichever context was built; the template overload below
        // never sets it.
        ctx.setNeedMonitorDataStatus(cvtparam.isNeedMonitorDataStatus());

        IConvertService converter = new ConvertService(ctx);

        // The result is exactly the message set ConvertService returns; no messages are added or
        // filtered here.
        Set<String> errorMsgs = converter.convert();

        return errorMsgs;
    }

    /**
     * 按报表模板进行换算
     *
     * @param template
     * @param cvtparam
     * @return
     */
    public static Set<String> convert(TemplateModel template, ConvertParam cvtparam) {

        // Same "OC" short-circuit as the overload above, but the report context is always built
        // from the given TemplateModel object. Neither the monitor nor the force-exec flag from
        // the param is applied here.
        FixScopeParameter fixScopeParam = paramToFixScopeParam(cvtparam);

        SimpleVo currency = fixScopeParam.getFixScopeByDimType(DimTypesEnum.CURRENCY);
        if ((currency != null && "OC".equals(currency.number)) || "OC".equals(cvtparam.getCvtCurrency().p2)) {
            return new HashSet<String>(0);
        }
        ICvtContext ctx = null;

        ctx = new ReportCvtContext(SimpleVo.newOne(cvtparam.getModel().p2, cvtparam.getModel().p1),
                SimpleVo.newOne(cvtparam.getCvtCurrency().p2, cvtparam.getCvtCurrency().p1),
                fixScopeParam, template);

        for (Map.Entry<String, String[]> e : cvtparam.getScope().entrySet()) {
            ctx.addScope(e.getKey(), Pair.onePair(e.getKey(), e.getValue()));
        }

        IConvertService converter = new ConvertService(ctx);

        Set<String> errorMsgs = converter.convert();

        return errorMsgs;

    }

    // 获取自定义换算公式折算率编码
    public static String getUserDefindedRateNumber(List<Pair<Long, String>> cvtPaths, Pair<Long, String> model, Pair<Long, String> entity, Pair<Long, String> fy,
            Pair<Long, String> period, Pair<Long, String> scene, Map<String, String[]> scopeMap, Map<Integer, List<DynamicObject>> seqUserDefGroupNotFilter) {

        // No conversion is run here; the context only lets UserDefinedFormulaConvertor resolve a
        // rate number. Index 1 of cvtPaths is the target currency and index 0 the source, so the
        // list needs at least two entries or get() throws.
        Pair<Long, String> cvtCurrency = Pair.onePair(cvtPaths.get(1).p1, cvtPaths.get(1).p2);
        // No template id is set, because this context is never used for report conversion.
        ConvertParam cvtparam = new ConvertParam(null, cvtCurrency, model);
        cvtparam.addFixScope(PresetConstant.ENTITY_DIM, entity.p2, entity.p1);
        cvtparam.addFixScope(PresetConstant.FY_DIM, fy.p2, fy.p1);
        cvtparam.addFixScope(PresetConstant.PERIOD_DIM, period.p2, period.p1);
        cvtparam.addFixScope(PresetConstant.SCENE_DIM, scene.p2, scene.p1);
        cvtparam.addFixScope(PresetConstant.CURRENCY_DIM, cvtPaths.get(0).p2, cvtPaths.get(0).p1);
        // Entries of scopeMap replace any scope entry with the same dimension key already in the
        // param.
        cvtparam.getScope().putAll(scopeMap);

        FixScopeParameter fixScopeParam = paramToFixScopeParam(cvtparam);

        // The adjust context gets the same model, target currency and fixed scope as a normal
        // conversion would.
        ICvtContext ctx = new CvtContext4Adjust(SimpleVo.newOne(cvtparam.getModel().p2, cvtparam.getModel().p1),
                SimpleVo.newOne(cvtparam.getCvtCurrency().p2, cvtparam.getCvtCurrency().p1),
                fixScopeParam);

        for (Map.Entry<String, String[]> e : cvtparam.getScope().entrySet()) {
            ctx.addScope(e.getKey(), Pair.onePair(e.getKey(), e.getValue()));
        }

        UserDefinedFormulaConvertor userDefinedFormulaConvertor = new UserDefinedFormulaConvertor(ctx);
        // The rate number depends on the given sequence-keyed groups as well as on the context.
        return userDefinedFormulaConvertor.getConvertRateNumber(seqUserDefGroupNotFilter);
    }

    /**
     *
     * @param template 报表模板
     * @param cvtPaths 换算路径
     * @param model 模型
     * @param entity 组织
     * @param fy 年
     * @param period 期间
     * @param scene 情景
     * @return
     */
    public static Set<String> convertByPath(TemplateModel template, List<Pair<Long, String>> cvtPaths, Pair<Long, String> model, Pair<Long, String> entity, Pair<Long, String> fy,
            Pair<Long, String> period, Pair<Long, String> scene) {
        // Messages from every step are merged, and a step that reports errors does not stop the
        // steps after it.
        Set<String> errorMsgs = new HashSet<>(10);
        // The loop walks adjacent pairs: path [A, B, C] converts A to B, then B to C. A path with
        // fewer than two entries runs nothing and returns an empty set.
        for (int i = 0; i < cvtPaths.size() - 1; i++) {
            Pair<Long, String> srcCurrency = cvtPaths.get(i);
            Pair<Long, String> cvtCurrency = cvtPaths.get(i + 1);

            // The template id is carried on the param, but the template overload of convert builds
            // its context from the TemplateModel itself.
            ConvertParam cvtparam = new ConvertParam(template.getId(), cvtCurrency, model);
            cvtparam.addFixScope(PresetConstant.ENTITY_DIM, entity.p2, entity.p1);
            cvtparam.addFixScope(PresetConstant.FY_DIM, fy.p2, fy.p1);
            cvtparam.addFixScope(PresetConstant.PERIOD_DIM, period.p2, period.p1);
            cvtparam.addFixScope(PresetConstant.SCENE_DIM, scene.p2, scene.p1);
            // The currency fix scope holds the source currency of this step, while the
            // ConvertParam holds the target.
            cvtparam.addFixScope(PresetConstant.CURRENCY_DIM, srcCurrency.p2, srcCurrency.p1);

            errorMsgs.addAll(convert(template, cvtparam));
        }
        return errorMsgs;
    }

    /**
     * 按情景录入变动类型，由累计数生成本期数或由本期数生成累计数
     */
    public static boolean generateDataOfCurrPeriodOrYDT(TemplateModel template, Pair<Long, String> model, Pair<Long, String> entity, Pair<Long, String> fy,
            Pair<Long, String> period, Pair<Long, String> scenario, Pair<Long, String> currency, boolean isNeedMonitorDataStatus) {
        // The fixed scope is built directly from the pairs as number plus id, without going
        // through ConvertParam.
        FixScopeParameter scopeParam = new FixScopeParameter();
        scopeParam.addFixScope(DimTypesEnum.ENTITY, SimpleVo.newOne(entity.p2, entity.p1));
        scopeParam.addFixScope(DimTypesEnum.YEAR, SimpleVo.newOne(fy.p2, fy.p1));
        scopeParam.addFixScope(DimTypesEnum.PERIOD, SimpleVo.newOne(period.p2, period.p1));
        scopeParam.addFixScope(DimTypesEnum.SCENARIO, SimpleVo.newOne(scenario.p2, scenario.p1));
        scopeParam.addFixScope(DimTypesEnum.CURRENCY, SimpleVo.newOne(currency.p2, currency.p1));

        // A null template selects the constructor without a template; the template-less overload
        // below relies on this. The given currency serves as both target and fixed currency.
        GeneratorContext ctx = template == null
                ? new GeneratorContext(SimpleVo.newOne(model.p2, model.p1), SimpleVo.newOne(currency.p2, currency.p1), scopeParam)
                : new GeneratorContext(SimpleVo.newOne(model.p2, model.p1), SimpleVo.newOne(currency.p2, currency.p1), scopeParam, template);
        ctx.setNeedMonitorDataStatus(isNeedMonitorDataStatus);

        // The scenario's input change type picks the direction. YTD input generates current-period
        // data, and CurrentPeriods input generates YTD data. Any other type generates nothing and
        // returns false.
        if (DChangeTypeEnum.YTD == ctx.getScenarioInputChangType()) {
            return new LossOrCashFlowYDTGenCurrPeriod(ctx, 1).generate();
        }
        if (DChangeTypeEnum.CurrentPeriods == ctx.getScenarioInputChangType()) {
            return new LossOrCashFlowCurrPeriodGenYDT(ctx, 1).generate();
        }
        return false;
    }

    public static boolean generateDataOfCurrPeriodOrYDT(Pair<Long, String> model, Pair<Long, String> entity, Pair<Long, String> fy, Pair<Long, String> period,
            Pair<Long, String> scenario, Pair<Long, String> currency, boolean isNeedMonitorDataStatus) {
        // Passing null as the template routes to the GeneratorContext constructor without a
        // template.
        return generateDataOfCurrPeriodOrYDT(null, model, entity, fy, period, scenario, currency, isNeedMonitorDataStatus);
    }

    public static boolean generateBeginPeriodCarry(TemplateModel template, Pair<Long, String> model, Pair<Long, String> entity, Pair<Long, String> fy,
            Pair<Long, String> period, Pair<Long, String> scenario, Pair<Long, String> currency) {
        FixScopeParameter scopeParam = new FixScopeParameter();
        scopeParam.addFixScope(DimTypesEnum.ENTITY, SimpleVo.newOne(entity.p2, entity.p1));
        scopeParam.addFixScope(DimTypesEnum.YEAR, SimpleVo.newOne(fy.p2, fy.p1));
        scopeParam.addFixScope(DimTypesEnum.PERIOD, SimpleVo.newOne(period.p2, period.p1));
        scopeParam.addFixScope(DimTypesEnum.SCENARIO, SimpleVo.newOne(scenario.p2, scenario.p1));
        scopeParam.addFixScope(DimTypesEnum.CURRENCY, SimpleVo.newOne(currency.p2, currency.p1));

        // Unlike generateDataOfCurrPeriodOrYDT, no target currency is given to the context; the
        // currency appears only in the fixed scope.
        GeneratorContext ctx = template == null
                ? new GeneratorContext(SimpleVo.newOne(model.p2, model.p1), null, scopeParam)
                : new GeneratorContext(SimpleVo.newOne(model.p2, model.p1), null, scopeParam, template);
        // The convertor's boolean result is returned unchanged.
        return new CvtInfluenceConvertor(ctx, false).generate();
    }

    /**
     * 自动换算时，取组织默认币到上级组织默认币的换算路径；不需换算时返回空路径
     */
    public static PairList<Long, String> getOrgConvertPath(Long modelId, Long orgId, Long sceneId, Long yearId, Long periodId) {
        // The rate query for this organization, scenario, year and period reports whether
        // automatic conversion is on. When it is off, the method falls through to the empty path
        // at the end.
        boolean isAutoConvert = (Boolean) ExchangeQueryService.queryOrgRate(modelId, orgId, sceneId, yearId, periodId).get("isautoconvert");
        PairList<Long, String> path = new PairList<>();
        if (isAutoConvert) {
            DynamicObject org = OrgCurrencyServiceHelper.getOrgModelAndCurrency(orgId, yearId, periodId);
            // The organization's default currency number is read from the currency reference of
            // the organization record for that year and period.
            String orgECNumber = org.getString("currency.number");
            // An organization without a default currency is an error, not a reason to skip
            // conversion.
            if (StringUtils.isEmpty(orgECNumber)) {
                throw new KDBizException(String.format(ResManager.loadKDString("\u7ec4\u7ec7 %s \u9ed8\u8ba4\u5e01\u4e0d\u5b58\u5728\uff0c\u8bf7\u7ef4\u62a4\u9ed8\u8ba4\u5e01\u3002",
                        "ConvertServiceHelper_1", "fi-bcm-business", new Object[0]), org.getString("number")));
            }
            // The currency number must also exist as a member of this model's currency dimension
            // tree, because the path needs the member id.
            DynamicObject currencyEC = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree",
                    new QFBuilder().add("model", "=", modelId).add("number", "=", orgECNumber).toArray());
            if (currencyEC == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("\u5e01\u522b\u7ef4\u5ea6\u6210\u5458\u4e0d\u5b58\u5728\u7ec4\u7ec7 %1$s \u7684\u9ed8\u8ba4\u5e01 %2$s\uff0c\u8bf7\u7ef4\u62a4\u5e01\u522b\u7ef4\u5ea6\u6210\u5458\u3002",
                        "ConvertServiceHelper_3", "fi-bcm-business", new Object[0]), org.getString("number"), orgECNumber));
            }
            // The organization's own currency is always the first element of the path.
            path.addPair(currencyEC.getLong("id"), currencyEC.getString("number"));

            // The parent organization's currency is the second element; without a parent currency,
            // no path is built.
            DynamicObject perant = OrgCurrencyServiceHelper.getParentOrgModelAndCurrency(orgId, yearId, periodId);
            if (perant.getString("currency.number") != null) {
                DynamicObject currencyPC = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree",
                        new QFBuilder().add("model", "=", modelId).add("number", "=", perant.getString("currency.number")).toArray());
                // A two-element path is returned only when the parent currency differs from the
                // organization's. For example, CNY under USD gives [CNY, USD], while CNY under CNY
                // falls through to the empty path.
                if (!currencyEC.getString("number").equals(currencyPC.getString("number"))) {
                    path.addPair(currencyPC.getLong("id"), currencyPC.getString("number"));
                    return path;
                }
            }
        }
        // This line is reached when auto conversion is off, the parent has no currency, or both
        // currencies match. The list, which may already hold the organization's currency, is
        // cleared through toList() before it is returned.
        path.toList().clear();
        return path;
    }

    public static PairList<Long, String> getOrgConvertPath(FixedItem commonItem) {
        // All five ids must be positive; otherwise an empty path is returned without any query.
        if (commonItem.getModelId() > 0L && commonItem.getOrgId() > 0L && commonItem.getScenarioId() > 0L
                && commonItem.getFyId() > 0L && commonItem.getPeriodId() > 0L) {
            return getOrgConvertPath(commonItem.getModelId(), commonItem.getOrgId(), commonItem.getScenarioId(),
                    commonItem.getFyId(), commonItem.getPeriodId());
        }
        return new PairList<>();
    }

    /**
     * 取组织（含共享节点）自动换算时上级组织的默认币
     */
    public static Set<String> getAutoPCByOrgNum(String cube, String orgNumber, String sceneNumber, String yearNumber, String periodNumber) {
        Set<String> currencys = new HashSet<>(8);
        Long modelId = MemberReader.findModelIdByNum(cube);
        // The organization and each of its shared nodes are queried separately, because each id
        // gets its own auto-convert flag from the rate query.
        Set<Long> orgIds = new HashSet<>(16);
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(cube, orgNumber);
        if (IDNumberTreeNode.NotFoundTreeNode == orgNode) {
        }
        orgIds.add(orgNode.getId());
        orgNode.getShareNodes().forEach(s -> orgIds.add(s.getId()));
        IDNumberTreeNode sceneNode = MemberReader.findScenaMemberByNum(cube, sceneNumber);
        IDNumberTreeNode yearNode = MemberReader.findFyMemberByNum(cube, yearNumber);
        IDNumberTreeNode periodNode = MemberReader.findPeriodMemberByNum(cube, periodNumber);
        if (IDNumberTreeNode.NotFoundTreeNode != sceneNode && IDNumberTreeNode.NotFoundTreeNode != yearNode
                && IDNumberTreeNode.NotFoundTreeNode == periodNode) {
        }
        // The result maps each organization id to a pair whose first value is the auto-convert
        // flag.
        Map<Long, Pair<Boolean, Long>> result = ExchangeQueryService.queryOrgRate(modelId, orgIds, sceneNode.getId(), yearNode.getId(), periodNode.getId());
        result.forEach((k, v) -> {
            // Only organizations flagged TRUE contribute their parent's default currency. The set
            // removes duplicates, so an organization and its shared nodes under parents with the
            // same currency yield that currency once.
            if (v.p1 == Boolean.TRUE) {
                DynamicObject parent = OrgCurrencyServiceHelper.getParentOrgModelAndCurrency(k, yearNode.getId(), periodNode.getId());
                if (parent.getString("currency.number") != null) {
                    currencys.add(parent.getString("currency.number"));
                }
            }
        });
        return currencys;
    }

    public static Set<String> convertByPath(long templateId, List<Pair<Long, String>> cvtPaths, Pair<Long, String> model, Pair<Long, String> entity, Pair<Long, String> fy,
            Pair<Long, String> period, Pair<Long, String> scene) {
        // The template is loaded by id, and the TemplateModel overload does the work.
        return convertByPath(TemplateServiceHelper.getTemplateModelById(templateId), cvtPaths, model, entity, fy, period, scene);
    }

    public static Set<String> convertByPath(List<Pair<Long, String>> cvtPaths, Pair<Long, String> model, Pair<Long, String> entity, Pair<Long, String> fy, Pair<Long, String> period,
            Pair<Long, String> scene) {
        // The monitor flag defaults to true here.
        return convertByPath(cvtPaths, model, entity, fy, period, scene, true);
    }

    /**
     *
     * @param cvtPaths 换算路径
     * @param model 模型
     * @param entity 组织
     * @param fy 年
     * @param period 期间
     * @param scene 情景
     * @param isNeedMonitorDataStatus 是否关闭标记
     * @return
     */
    public static Set<String> convertByPath(List<Pair<Long, String>> cvtPaths, Pair<Long, String> model, Pair<Long, String> entity, Pair<Long, String> fy, Pair<Long, String> period,
            Pair<Long, String> scene, boolean isNeedMonitorDataStatus) {
        // Force execution defaults to true here.
        return convertByPath(cvtPaths, model, entity, fy, period, scene, isNeedMonitorDataStatus, true);
    }


    /**
     *
     * @param cvtPaths 换算路径
     * @param model 模型
     * @param entity 组织
     * @param fy 年
     * @param period 期间
     * @param scene 情景
     * @param isNeedMonitorDataStatus 是否关闭标记
     * @return
     */
    public static Set<String> convertByPath(List<Pair<Long, String>> cvtPaths, Pair<Long, String> model, Pair<Long, String> entity, Pair<Long, String> fy, Pair<Long, String> period,
            Pair<Long, String> scene, boolean isNeedMonitorDataStatus, boolean isForceExec) {
        // Works like the template variant: adjacent pairs are converted in order, and messages
        // from all steps are merged.
        Set<String> errorMsgs = new HashSet<>(16);
        for (int i = 0; i < cvtPaths.size() - 1; i++) {
            Pair<Long, String> srcCurrency = cvtPaths.get(i);
            Pair<Long, String> cvtCurrency = cvtPaths.get(i + 1);

            // A null template id makes convert(ConvertParam) take the non-report branch with a
            // plain CvtContext.
            ConvertParam cvtparam = new ConvertParam(null, cvtCurrency, model);
            cvtparam.setNeedMonitorDataStatus(isNeedMonitorDataStatus);
            cvtparam.addFixScope(PresetConstant.ENTITY_DIM, entity.p2, entity.p1);
            cvtparam.addFixScope(PresetConstant.FY_DIM, fy.p2, fy.p1);
            cvtparam.addFixScope(PresetConstant.PERIOD_DIM, period.p2, period.p1);
            cvtparam.addFixScope(PresetConstant.SCENE_DIM, scene.p2, scene.p1);
            cvtparam.addFixScope(PresetConstant.CURRENCY_DIM, srcCurrency.p2, srcCurrency.p1);
            // Force execution only takes effect through that non-report branch, where CvtContext
            // receives it.
            cvtparam.setForceExec(isForceExec);
            errorMsgs.addAll(convert(cvtparam));
        }
        return errorMsgs;
    }


    /**
     * 校验换算
     *
     * @param cvtPaths
     * @param model
     * @param entity
     * @param fy
     * @param period
     * @param scene
     * @param process
     * @param isNeedMonitorDataStatus
     * @return 换算错误信息；路径中含原币时不进行换算
     */
    public static Set<String> convert4Checking(List<Pair<Long, String>> cvtPaths, Pair<Long, String> model, Pair<Long, String> entity, Pair<Long, String> fy, Pair<Long, String> period,
            Pair<Long, String> scene, String process, boolean isNeedMonitorDataStatus) {
        // Only the first two entries are used, as source and target; later entries are ignored.
        // Fewer than two entries make get() throw.
        Pair<Long, String> srcCurrency = cvtPaths.get(0);
        Pair<Long, String> targetCurrency = cvtPaths.get(1);

        if ("OC".equals(srcCurrency.p2) || "OC".equals(targetCurrency.p2)) {
            return new HashSet<String>(0);
        }

        FixScopeParameter scopeParam = new FixScopeParameter();
        scopeParam.addFixScope(DimTypesEnum.ENTITY, SimpleVo.newOne(entity.p2, entity.p1));
        scopeParam.addFixScope(DimTypesEnum.YEAR, SimpleVo.newOne(fy.p2, fy.p1));
        scopeParam.addFixScope(DimTypesEnum.PERIOD, SimpleVo.newOne(period.p2, period.p1));
        scopeParam.addFixScope(DimTypesEnum.SCENARIO, SimpleVo.newOne(scene.p2, scene.p1));
        scopeParam.addFixScope(DimTypesEnum.CURRENCY, SimpleVo.newOne(srcCurrency.p2, srcCurrency.p1));

        // Unlike the other paths, this context also carries the process member number, with force
        // execution off.
        ICvtContext ctx = new CvtContext(SimpleVo.newOne(model.p2, model.p1), SimpleVo.newOne(targetCurrency.p2, targetCurrency.p1), scopeParam, process, false);
        ctx.setNeedMonitorDataStatus(isNeedMonitorDataStatus);

        // ConvertService is used only when the model has both a change type dimension and an audit
        // trail dimension.
        boolean isNormalCvt = MemberReader.isExistChangeTypeDimension(model.p2) && MemberReader.isExistAuditTrailDimension(model.p2);
        if (isNormalCvt) {
            return new ConvertService(ctx).convert();
        } else {
            // Without those dimensions, conversion is replaced by running the "IRpt" and "RAdj"
            // business rules for the target currency number. An empty set is then returned
            // whatever the rules do.
            ExecuteContext exeCtx = new ExecuteContext(SimpleItem.newOne(ctx.getModelVo()), SimpleItem.newOne(ctx.getCvtOrgVo()),
                    SimpleItem.newOne(ctx.getCvtYearVo()), SimpleItem.newOne(ctx.getCvtPeriodVo()), SimpleItem.newOne(ctx.getScenarioVo()), false);
            new BizRuleExecuteService(exeCtx).executeRule(Arrays.asList(new String[] { "IRpt", "RAdj" }), ctx.getCvtCurrencyVo().number);
            return new HashSet<String>(0);
        }
    }

    /**
     * 针对合并内部交易的换算，原币不换算
     *
     * @param model 模型
     * @param entity 组织
     * @param fy 年
     * @param period 期间
     * @param scene 情景
     * @param srcCurrency 换算前币别
     * @param cvtCurrency 换算后币别
     * @param isNeedMonitorDataStatus
     * @return
     */
    public static Set<String> convert4InvElim(Pair<Long, String> model, Pair<Long, String> entity, Pair<Long, String> fy, Pair<Long, String> period, Pair<Long, String> scene,
            Pair<Long, String> srcCurrency, Pair<Long, String> cvtCurrency, boolean isNeedMonitorDataStatus) {
        // When the source or target is "OC", an empty set is returned and no context is built.
        if ("OC".equals(srcCurrency.p2) || "OC".equals(cvtCurrency.p2)) {
            return new HashSet<String>(0);
        }

        //未开启参数时，组织编码含"_"的组织，合并内部交易不换算
        if (!ConfigServiceHelper.getGlobalBoolParam("isConvertOrgRelaProcessMemb") && (entity.p2 == null || entity.p2.contains("_"))) {
            return new HashSet<String>(0);
        }

        FixScopeParameter scopeParam = new FixScopeParameter();
        scopeParam.addFixScope(DimTypesEnum.ENTITY, SimpleVo.newOne(entity.p2, entity.p1));
        scopeParam.addFixScope(DimTypesEnum.YEAR, SimpleVo.newOne(fy.p2, fy.p1));
        scopeParam.addFixScope(DimTypesEnum.PERIOD, SimpleVo.newOne(period.p2, period.p1));
        scopeParam.addFixScope(DimTypesEnum.SCENARIO, SimpleVo.newOne(scene.p2, scene.p1));
        scopeParam.addFixScope(DimTypesEnum.CURRENCY, SimpleVo.newOne(srcCurrency.p2, srcCurrency.p1));

        // The inter-company elimination context takes the source currency through the fixed scope
        // and the target as its currency.
        ICvtContext ctx = new CvtContext4InvElim(SimpleVo.newOne(model.p2, model.p1), SimpleVo.newOne(cvtCurrency.p2,
                cvtCurrency.p1), scopeParam);
        ctx.setNeedMonitorDataStatus(isNeedMonitorDataStatus);

        IConvertService converter = new ConvertService(ctx);

        Set<String> errorMsgs = converter.convert();

        return errorMsgs;
    }

    public static FixScopeParameter paramToFixScopeParam(ConvertParam cvtparam) {
        // Each fix scope entry of the param is copied under the DimTypesEnum found for its
        // dimension number. When two numbers map to the same enum, the result depends on
        // FixScopeParameter.addFixScope.
        FixScopeParameter scopeParam = new FixScopeParameter();
        cvtparam.getFixScopeParam()
                .forEach((dimNum, memb) -> scopeParam.addFixScope(DimTypesEnum.getDimTypesEnumByNumber(dimNum),
                        SimpleVo.newOne(memb.p1, memb.p2)));
        return scopeParam;
    }

    public static boolean checkCanDisplayFormula(Long modelId, String accountType, String changeWay, String changeTypeMember, String exchange) {
        // Any empty input means no formula can be shown.
        if (StringUtils.isEmpty(accountType) || StringUtils.isEmpty(changeWay) || StringUtils.isEmpty(changeTypeMember) || StringUtils.isEmpty(exchange)) {
            return false;
        }

        // The change ways listed here never show a formula; every other change way goes on to the
        // checks below.
        switch (ChangewayEnum.getChangewayEnumByIndex(changeWay)) {
            case EARLYYEARTURN: // 年初至本期变动
            case ACCOUNT: // 科目直接录入
            case NONE: // 不涉及变动
                return false;
        }

        // Loss accounts in models with a change type dimension need extra checks. Unless the
        // change type member is "YTD", only the THIS and CREATE change ways continue. For example,
        // a loss account with change way THIS and a non-YTD member passes, while any other change
        // way returns false.
        if (AccountTypeEnum.LOSS == AccountTypeEnum.getEnum(accountType) && MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(modelId))) {
            if (!"YTD".equals(changeTypeMember)) {
                switch (ChangewayEnum.getChangewayEnumByIndex(changeWay)) {
                    case THIS: // 本期变动
                    case CREATE:// 本期日均生成
                        break;
                    default:
                        return false;
                }
            }

        }
        // Only an exchange that resolves to NONE blocks the formula; an exchange index that maps
        // to no enum still lets the method return true.
        ExchangeEnum exchangeEnum = ExchangeEnum.getExchangeEnumByIndex(exchange);
        if (exchangeEnum != null
                && exchangeEnum == ExchangeEnum.NONE) {// 不使用汇率
            return false;
        }

        return true;
    }

    /**
     * 根据组织+年+期间，将换算路径中的EC替换为组织默认币
     *
     * @param cvtPaths
     * @param entityId
     * @param yearId
     * @param periodId
     * @return
     */
    public static List<Pair<Long, String>> getCurrectCvtPath(List<Pair<Long, String>> cvtPaths, long entityId, Long yearId, Long periodId) {
        // The organization's currency is loaded at most once and only when an "EC" entry appears,
        // then reused for every "EC" entry. Other entries keep their original Pair objects. For
        // example, [EC, USD] becomes [the organization's currency, USD].
        DynamicObject currency = null;
        List<Pair<Long, String>> result = new ArrayList<Pair<Long, String>>(10);
        for (Pair<Long, String> path : cvtPaths) {
            if (path.p2.equals("EC")) {
                if (currency == null) {
                    currency = OrgCurrencyServiceHelper.getCurrencyDynById(entityId, yearId, periodId);
                }
                result.add(Pair.onePair(currency.getLong("id"), currency.getString("number")));
            } else {
                result.add(path);
            }
        }
        return result;
    }

    public static void updateConvertStatus(String modelNum, String sceneNum, String yearNum, String periodNum, String orgNum, String currencyNum, String processNum, String cvtCurrencyNum) {
        // The single status row is keyed by dimension constant and sent through the batch update
        // together with the target currency number.
        Set<Map<String, String>> rows = new HashSet<>(1);
        Map<String, String> row = new HashMap<>(6);
        row.put(PresetConstant.SCENE_DIM, sceneNum);
        row.put(PresetConstant.FY_DIM, yearNum);
        row.put(PresetConstant.PERIOD_DIM, periodNum);
        row.put(PresetConstant.ENTITY_DIM, orgNum);
        row.put(PresetConstant.CURRENCY_DIM, currencyNum);
        row.put(PresetConstant.PROCESS_DIM, processNum);
        rows.add(row);
        updateConvertStatusBatch(modelNum, rows, cvtCurrencyNum);
    }


    public static void updateConvertStatusBatch(String cube, Set<Map<String, String>> rows) {
        // This overload passes no target currency number to the batch update.
        updateConvertStatusBatch(cube, rows, null);
    }

    public static void updateConvertStatusBatch(String cube, Set<Map<String, String>> rows, String cvtCurrencyNum) {
        // All batch status updates are delegated to ConvertUtil.
        ConvertUtil.updateConvertStatusBatch(cube, rows, cvtCurrencyNum);
    }

    /**
     * 更新模型下目标范围的换算状态为已更新
     *
     * @param modelId 模型
     * @param scenarioId 情景
     * @param yearId 年
     * @param periodId 期间
     */
    public static void updateConvertStatusBatch(Long modelId, Long scenarioId, Long yearId, Long periodId) {
        // The SQL sets the status to UPDATED for the model, and each non-null id narrows the
        // match. For example, modelId 5 and yearId 7 with the other ids null update every row with
        // fmodelid = 5 and fyearid = 7, across all scenarios and periods.
        StringBuilder sb = new StringBuilder("update t_bcm_convertstatus");
        sb.append(" set fstatus='").append(ConvertStatusEnum.UPDATED.getIndex()).append("' where fmodelid = ").append(modelId);
        if (scenarioId != null) {
            sb.append(" and fsceneid = ").append(scenarioId);
        }
        if (yearId != null) {
            sb.append(" and fyearid = ").append(yearId);
        }
        if (periodId != null) {
            sb.append(" and fperiodid = ").append(periodId);
        }
        // The statement runs on the "bcm" database route.
        DB.execute(new DBRoute("bcm"), sb.toString());
    }

    /**
     * form: 合并方案的组织范围
     * */
    public static boolean isSingleOrgConvert(String cvtOrgScope) {
        // The scope counts as single-organization unless it equals the direct-sub-organization
        // scope or the all-sub-organization scope, so a null or unknown scope returns true.
        return !ConvertOrgScopeEnum.DIRECT_SUB_ORG.getScope().equals(cvtOrgScope) && !ConvertOrgScopeEnum.ALL_SUB_ORG.getScope().equals(cvtOrgScope);
    }

}
