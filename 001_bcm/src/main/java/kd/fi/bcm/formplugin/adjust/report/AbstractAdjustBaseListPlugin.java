/*
 * Builds an adjustment entry model (AdjustModel) and opens the matching entry form in a new main
 * tab. A model is either loaded from a saved bcm_rptadjust record or built with defaults from the
 * list's scenario, year and period, optionally replaced by a template's dimension entries. A
 * business type string is mapped to a process code and an open type, and the process can be
 * rewritten to EJE for CM02 models. Models tied to a check record get their Process and Currency
 * members filled and view-only flags set. Before showing the form, the model is serialized into
 * the form's custom parameters and a close callback is registered back on this plugin.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.util.CodeRuleUtil;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;

import org.apache.commons.collections4.CollectionUtils;

public class AbstractAdjustBaseListPlugin extends AbstractBaseListPlugin {

    /**
     * Parameter key used twice: it is read from this form's own custom parameters and written into
     * the parameters of the form being opened.
     */
    private static final String OPEN_TYPE = "opentype";
    private static final String ADJUST = "adjust";
    private static final String NUMBER = "number";

    /**
     * 获取分录模型
     */
    protected AdjustModel getAdjustModel(Object pkId) {
        // Loads the record with the full bcm_rptadjust entity type, so all fields and entry rows
        // are present when loadDynaObj2Model copies them onto the model.
        AdjustModel adjustModel = new AdjustModel();
        DynamicObject dynObj = BusinessDataServiceHelper.loadSingle(pkId, EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
        adjustModel.loadDynaObj2Model(dynObj);
        return adjustModel;
    }


    /**
     * 打开分录页面
     */
    protected void openRptAdjustEntry(OperationStatus operationStatus, AdjustModel am) {
        FormShowParameter param = new FormShowParameter();
        // The open type passed in by whoever opened this list selects the target form through
        // AdjustTypeEnum.
        String opentype = (String) getFormCustomParam(OPEN_TYPE);
        AdjustTypeEnum type = AdjustTypeEnum.getAdjustTypeByVal(opentype);
        param.setFormId(type.getFormId());
        param.setStatus(operationStatus);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getOpenStyle().setTargetKey("_submaintab_");
        param.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
        param.setCustomParam(OPEN_TYPE, opentype);

        AdjustModel adjust = null;
        // With no model, a default one is built from the list's current values. A passed model
        // with a nonzero check record id first gets its Process and Currency members resolved.
        if (am == null) {
            adjust = buildDefaultAdjustModel();
        } else {
            if (am.getCheckrecordId() != 0) {
                setCheckrecordInfo(am);
            }
            adjust = am;
        }
        // The max group index is read for the model's current id before that id is replaced on the
        // next line; reading it afterwards would query the new, fresh id instead.
        int maxgroup = AdjustModelUtil.getMaxGroupIndex(adjust.getId());
        adjust.setId(GlobalIdUtil.genGlobalLongId());
        // The freshly generated id is part of the page id, so each open gets a distinct page.
        param.setPageId(getView().getPageId() + getBizAppId() + getUserId() + "-" + adjust.getId() + "source");
        param.setCustomParam("maxgroup", maxgroup);
        // The model travels to the opened form as serialized bytes, not as an object reference.
        param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(adjust));

        // The action id lets this plugin's closedCallBack tell this form's closing apart from
        // others.
        param.setCloseCallBack(new CloseCallBack(this, "bcm_rptadjustdraft_entry"));
        getView().showForm(param);
    }

    /**
     * 打开调整分录
     */
    protected void openAdjustOffsetEntry(OperationStatus operationStatus, AdjustModel am, Map<String, Object> returnData, Long template) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_adjustoffset_entry");
        param.setStatus(operationStatus);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getOpenStyle().setTargetKey("_submaintab_");
        AdjustModel adjust = new AdjustModel();
        // A business type from the caller's return data takes precedence. For example, OFFSETEICA
        // maps to process EICA and open type elim, and if EICA is one of the ELIM numbers and the
        // model is a CM02 model, the process becomes EJE.
        if (returnData.get("bussnesstype") != null) {
            String[] processAndOpenType = getOpenType(returnData.get("bussnesstype").toString());
            String process = AdjustTypeEnum.ELIM.getNumbers().contains(processAndOpenType[0]) && DimensionServiceHelper.isCM02Model(getModelId()) ? "EJE" : processAndOpenType[0];
            returnData.put(OPEN_TYPE, processAndOpenType[1]);
            returnData.put("process", process);
            adjust.setProcess(process);
        }
        // permclass is copied as is and may be null.
        adjust.setPermClass(returnData.get("permclass"));
        if (am == null) {
            if (template != null && template != 0) {
                DynamicObject adjustTemplate = BusinessDataServiceHelper.loadSingle(template, "bcm_adjusttemplate");
                // The template's business type is used only when the return data supplied none, so
                // a choice already made by the caller is kept.
                if (!returnData.containsKey("process")) {
                    String[] processAndOpenType = getOpenType(adjustTemplate.getString("bussnesstype"));
                    String process = AdjustTypeEnum.ELIM.getNumbers().contains(processAndOpenType[0]) && DimensionServiceHelper.isCM02Model(getModelId()) ? "EJE" : processAndOpenType[0];
                    returnData.put(OPEN_TYPE, processAndOpenType[1]);
                    returnData.put("process", process);
                    adjust.setProcess(process);
                }
                // 初始化默认维度
                adjust = buildDefaultAdjustModel(adjustTemplate.getString("spreadjson"), adjust);
                adjust.setTemplateId(template);
                setAdjustModelByTemplate(adjust, adjustTemplate);
                // 设置生成方式
                AdjustModel data = (AdjustModel) deSerializedBytes(adjustTemplate.getString("spreadjson"));
                adjust.setLinkCreateType(data.getLinkCreateType());
                returnData.put("linkcreatetype", data.getLinkCreateType());
                // Header values from the template are filled only when the caller supplied no
                // number; balancetype is then fixed to 1 and updatecycle to REQUIRED.
                if (returnData.get(NUMBER) == null) {
                    returnData.put(NUMBER, CodeRuleUtil.getCodeRuleNumber("bcm_rptadjust", "createtime"));
                    returnData.put("name", adjustTemplate.getString("name"));
                    returnData.put("journaltype", adjustTemplate.getString("journaltype")); // 凭证类型
                    returnData.put("updatecycle", "REQUIRED");
                    returnData.put("balancetype", 1);
                    returnData.put("bussnesstype", adjustTemplate.getString("bussnesstype"));
                }
                returnData.put("loadType", "addByTemplate");

            } else {
                // 初始化默认维度
                adjust = buildDefaultAdjustModel(null, adjust);
                returnData.put("loadType", "addNew");
            }

            // 从模板打开时也用返回参数中的值覆盖
            adjust.setBalancetype(Integer.parseInt(returnData.get("balancetype").toString()));
            adjust.setJournaltype(Integer.parseInt(returnData.get("journaltype").toString()));
            // A missing multiple-currency flag becomes "0", and a missing foreign currency becomes
            // 0. A present foreign currency must be a Long for the cast to succeed.
            adjust.setMultiplecurrency(null == returnData.get("multiplecurrency") ? "0" : returnData.get("multiplecurrency").toString());
            adjust.setCvtBeforeCurrencyId(null == returnData.get("foreigncurrency") ? 0L : (Long)returnData.get("foreigncurrency"));
            // The page id is set only for new entries; when a model is passed in, no page id is
            // assigned here.
            param.setPageId(getView().getPageId() + getBizAppId() + getUserId() + "-" + adjust.getId() + "source");
        } else {
            if (am.getCheckrecordId() != 0) {
                setCheckrecordInfo(am);
            }
            adjust = am;
        }
        // The individual parameters below are set after the bulk map, so for any shared key their
        // values are the ones that remain.
        param.setCustomParams(returnData);
        param.setCustomParam("isLinkPage", false);
        param.setCustomParam("cslscheme", getValue("cslscheme_id"));
        param.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
        param.setCustomParam("model", getModelId());
        param.setCustomParam("mergeid", returnData.get("merge"));
        // Unlike openRptAdjustEntry, the id is not regenerated, so the max group index comes from
        // the model's existing id.
        param.setCustomParam("maxgroup", AdjustModelUtil.getMaxGroupIndex(adjust.getId()));
        param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(adjust));

        param.setCloseCallBack(new CloseCallBack(this, "openPage"));
        IFormView parentView = getView().getParentView();
        // When hosted inside a parent view, the form is shown through the parent, and
        // sendFormAction pushes the parent's pending actions to the client.
        if (parentView == null) {
            getView().showForm(param);
        } else {
            parentView.showForm(param);
            getView().sendFormAction(parentView);
        }
    }

    /**
     * Matches the business type name case-insensitively and returns {process, openType}. For
     * example, ADJUSTSUBLEVEL gives {"ADJ", "adjust"}, and an unmatched or null type gives two
     * empty strings.
     */
    private String[] getOpenType(String businessType) {
        String openType = "";
        String process = "";
        if (BusinessTypeEnum.ADJUSTSELFLEVEL.getName().equalsIgnoreCase(businessType)) {
            process = "DADJ";// 自身层级-调整分录
            openType = "rpt";
        } else if (BusinessTypeEnum.RPTADJUSTSELFLEVEL.getName().equalsIgnoreCase(businessType)) {
            process = "IRpt";// 自身层级-独立调整分录
            openType = "rpt";
        } else if (BusinessTypeEnum.ADJUSTCROSSLEVEL.getName().equalsIgnoreCase(businessType)) {
            process = "CS";// 跨层级
            openType = "rpt";
        } else if (BusinessTypeEnum.OFFSETSELFLEVEL.getName().equalsIgnoreCase(businessType)) {
            process = "DEJE";// 自身层级-抵消
            openType = "rpt";
        } else if (BusinessTypeEnum.ADJUSTSUBLEVEL.getName().equalsIgnoreCase(businessType)) {
            process = "ADJ";
            openType = "adjust";
        } else if (BusinessTypeEnum.OFFSETEICA.getName().equalsIgnoreCase(businessType)) {
            process = "EICA";
            openType = "elim";
        } else if (BusinessTypeEnum.OFFSETEIT.getName().equalsIgnoreCase(businessType)) {
            process = "EIT";
            openType = "elim";
        } else if (BusinessTypeEnum.OFFSETECF.getName().equalsIgnoreCase(businessType)) {
            process = "ECF";
            openType = "elim";
        } else if (BusinessTypeEnum.OFFSETEOE.getName().equalsIgnoreCase(businessType)) {
            process = "EOE";
            openType = "elim";
        } else if (BusinessTypeEnum.OFFSETEOther.getName().equalsIgnoreCase(businessType)) {
            process = "EOther";
            openType = "elim";
        } else if (BusinessTypeEnum.ADJUSTCONTRIBUTIONLEVEL.getName().equalsIgnoreCase(businessType)) {
            process = "CCADJ";
            openType = "adjust";
        } else if (BusinessTypeEnum.ADJUSTLAYERLEVEL.getName().equalsIgnoreCase(businessType)) {
            process = "CADJ";
            openType = "adjust";
        } else if (BusinessTypeEnum.ADJUSTOFFSETLEVEL.getName().equalsIgnoreCase(businessType)) {
            process = "EJE";
            openType = "adjust";
        } else if (BusinessTypeEnum.RADJ.getName().equalsIgnoreCase(businessType)) {
            process = "RAdj";
            openType = "rpt";
        } else if (BusinessTypeEnum.EADJ.getName().equalsIgnoreCase(businessType)) {
            // For EADJ, the enum name itself is used as the process code.
            process = BusinessTypeEnum.EADJ.getName();
            openType = "erpt";
        }else if (BusinessTypeEnum.PADJ.getName().equalsIgnoreCase(businessType)) {
            process = "PADJ";
            openType = "adjust";
        }
        String[] result_processAndOpenType = new String[2];
        result_processAndOpenType[0] = process;
        result_processAndOpenType[1] = openType;
        return result_processAndOpenType;
    }


    /**
     * Prepares a check-record model for viewing: fills in missing dimension entries, binds the
     * Process and Currency members, then marks the model view-only and without linkage.
     */
    public void setCheckrecordInfo(AdjustModel am) {
        // 维度分录为空时补全
        if (CollectionUtils.isEmpty(am.getSpreadDimensionEntries()) ||
                CollectionUtils.isEmpty(am.getCommDimensionEntries())) {
            // Runs when either entry list is empty, so both lists are present before the loop
            // below.
            AdjustModelUtil.fillBack2AdjustModel(this, am);
        }
        // 把工序替换为工序成员
        List<CommDimensionEntry> commDimensionEntries = am.getCommDimensionEntries();
        for (CommDimensionEntry entry : commDimensionEntries) {
            if ("Process".equals(entry.getDimension().getNumber())) {
                // The Process member is looked up by the model's process code in the process
                // member tree of the same model, and it always replaces any member already set.
                DynamicObject memberDy = QueryDimensionServiceHelper.getMemberMsgByNumber(am.getModelId(), am.getProcess(), "bcm_processmembertree");
                Member member = new Member();
                member.setId(memberDy.getLong("id"));
                member.setName(memberDy.getString("name"));
                member.setNumber(memberDy.getString("number"));
                entry.setMember(member);
            } else if ("Currency".equals(entry.getDimension().getNumber())) {
                if (entry.getMember() == null) {
                    // 币种成员本位币，需要根据上下文中的组织和年期去取本位币成员
                    DynamicObject currency = OrgCurrencyServiceHelper.getOrgModelAndCurrency(am.getMergeId(), am.getYearId(), am.getPeriodId());
                    DynamicObject currencyDim = QueryServiceHelper.queryOne("bcm_currencymembertree", "id,name,number", new QFilter("number", "=", currency.getString("currency.number")).and(
                            "model", "=", am.getModelId()).toArray());
                    Member member = new Member();
                    member.setId(currencyDim.getLong("id"));
                    member.setName(currencyDim.getString("name"));
                    member.setNumber(currencyDim.getString("number"));
                    entry.setMember(member);
                }
            }
        }
        am.put("isAdjustOnlyView", "true");
        am.put("isIncludeLinkage", "false");
        // idsMap is taken from this page's cache and passed on inside the model.
        am.put("idsMap", getPageCache().get("idsMap"));
    }

    /**
     * @param number 审计调整编码
     * @return 审计调整成员
     */
    private DynamicObject getAuditTrialMemberByNumber(String number) {
        QFilter modelFilter = new QFilter("model", "=", getModelId());
        QFilter numberFilter = new QFilter("number", "=", number);
        // Looks up the audit trail member by number within the current model. The only caller uses
        // just the id of the result.
        return BusinessDataServiceHelper.loadSingle("bcm_audittrialmembertree", "id,numebr,name", new QFilter[]{modelFilter, numberFilter});
    }

    /**
     * 初始化AdjustModel 设置默认调整维度信息
     *
     * @param defautSpread 默认调整维度的序列化数据，可为空
     */
    public AdjustModel buildDefaultAdjustModel(String defautSpread, AdjustModel adjust) {
        // Fills the header from this form's model. Any of scenario, year or period left empty
        // becomes 0 instead of failing.
        adjust.setModelId(getModelId());
        Predicate<Object> isNull = Objects::isNull;
        adjust.setScenarioId(defaultIfNull(isNull, getModel().getValue("scenario"), 0L, v -> ((DynamicObject) v).getLong("id")));
        adjust.setYearId(defaultIfNull(isNull, getModel().getValue("year"), 0L, v -> ((DynamicObject) v).getLong("id")));
        adjust.setPeriodId(defaultIfNull(isNull, getModel().getValue("period"), 0L, v -> ((DynamicObject) v).getLong("id")));
        // The audit trail is set only when the model has that dimension. It defaults to the
        // ManualJournal member, or 0 if that member is not found.
        if (isExistAuditTrailDimension()) {
            adjust.setAudittrail(defaultIfNull(isNull, getAuditTrialMemberByNumber("ManualJournal"), 0L, v -> ((DynamicObject) v).getLong("id")));
        }
        // 设置默认模板维度
        AdjustModelUtil.fillBack2AdjustModel(this, adjust, defautSpread);
        adjust.setCreateTime(TimeServiceHelper.now());
        adjust.setCreatorId(getUserId());
        // New models start at status "0" and journal type 1. openAdjustOffsetEntry later replaces
        // the journal type with the caller's value.
        adjust.setStatus("0");
        adjust.setJournaltype(1);
        return adjust;
    }

    /**
     * 初始化AdjustModel
     */
    public AdjustModel buildDefaultAdjustModel() {
        return buildDefaultAdjustModel(null, new AdjustModel());
    }

    /**
     * Returns the default when the predicate holds, otherwise the mapped value. For example, a
     * null year gives 0L, and a year object gives its id.
     */
    private <R> R defaultIfNull(Predicate<Object> predicate, Object value, R defaultValue, Function<Object, R> function) {
        if (predicate.test(value)) {
            return defaultValue;
        }
        return function.apply(value);
    }


    /**
     * 根据业务类型过程，来赋值到调整类型里面
     */
    protected String getOpenTypeByProcess(String sProcess) {

        // The match is case-insensitive, and anything not listed falls to elim. For example, "eje"
        // gives adjust, and a null process gives elim because equalsIgnoreCase(null) is false.
        String opentype = "";
        if ("IRpt".equalsIgnoreCase(sProcess) || "CS".equalsIgnoreCase(sProcess) || "DADJ".equalsIgnoreCase(sProcess)
                || "DEJE".equalsIgnoreCase(sProcess)) {
            opentype = "rpt";
        } else if ("ADJ".equalsIgnoreCase(sProcess) || "CCADJ".equalsIgnoreCase(sProcess) || "CADJ".equalsIgnoreCase(sProcess) || "EJE".equalsIgnoreCase(sProcess)) {
            opentype = "adjust";
        } else {
            opentype = "elim";
        }
        return opentype;
    }

    /**
     * Replaces the model's dimension entries with the template's own: spread entries are copied as
     * they are, and common entries get their member from the template's default member id.
     */
    private void setAdjustModelByTemplate(AdjustModel adjust, DynamicObject adjustTemplate) {
        adjust.setSpreadJson(adjustTemplate.getString("spreadjson"));
        adjust.setData(adjustTemplate.getString("data"));
        // Clearing first stops entries filled by buildDefaultAdjustModel from being kept alongside
        // the template's entries.
        adjust.getCommDimensionEntries().clear();
        adjust.getSpreadDimensionEntries().clear();
        DynamicObjectCollection spreadDimCol = adjustTemplate.getDynamicObjectCollection("spreadmembentry");
        for (DynamicObject spreadDim : spreadDimCol) {
            SpreadDimensionEntry entry = new SpreadDimensionEntry(adjust);
            entry.setSeq(spreadDim.getInt("seq"));
            Dimension dim = new Dimension();
            DynamicObject dimDy = spreadDim.getDynamicObject("spreaddimension");
            dim.setId(dimDy.getLong("id"));
            dim.setName(dimDy.getString("name"));
            dim.setNumber(dimDy.getString("number"));
            // The dimension's entity name comes from the loaded dimension object's own type, not
            // from a stored field.
            dim.setDataEntityNumber(dimDy.getDataEntityType().getName());
            dim.setMemberEntityNumber(dimDy.getString("membermodel"));
            dim.setFieldmapped(dimDy.getString("fieldmapped"));
            entry.setDimension(dim);
            entry.setNumber(spreadDim.getString("spreadentitysign"));
            adjust.getSpreadDimensionEntries().add(entry);
        }
        DynamicObjectCollection commonDimCol = adjustTemplate.getDynamicObjectCollection("commembentry");
        for (DynamicObject commonDim : commonDimCol) {
            CommDimensionEntry entry = new CommDimensionEntry(adjust);
            entry.setSeq(commonDim.getInt("seq"));
            Dimension dim = new Dimension();
            DynamicObject dimDy = commonDim.getDynamicObject("comdimension");
            dim.setId(dimDy.getLong("id"));
            dim.setName(dimDy.getString("name"));
            dim.setNumber(dimDy.getString("number"));
            dim.setDataEntityNumber(dimDy.getDataEntityType().getName());
            dim.setMemberEntityNumber(dimDy.getString("membermodel"));
            entry.setNumber(commonDim.getString("comentitysign"));
            entry.setDimension(dim);

            Member member = new Member();
            // 从默认成员里面获取
            long memberId = commonDim.getLong("commembid");
            // 如果是系统维度，需要取分录上保存的
            if ("Scenario".equals(dim.getNumber())) {
                memberId = adjust.getScenarioId();
            } else if ("Year".equals(dim.getNumber())) {
                memberId = adjust.getYearId();
            } else if ("Period".equals(dim.getNumber())) {
                memberId = adjust.getPeriodId();
            } else if ("AuditTrail".equals(dim.getNumber())) {
                memberId = adjust.getAudittrail();
            }

            // The member entity named by the dimension's membermodel is queried by id. If no row
            // matches, an empty Member is still attached and the entry is still added.
            DynamicObject memberDy = QueryServiceHelper.queryOne(dim.getMemberEntityNumber(), "id,name,number", new QFilter[]{new QFilter("id", "=", memberId)});
            if (memberDy != null) {
                member.setId(memberDy.getLong("id"));
                member.setName(memberDy.getString("name"));
                member.setNumber(memberDy.getString("number"));
                member.setDataEntityNumber(memberDy.getDataEntityType().getName());
                member.setDimension(dim);
            }
            entry.setMember(member);
            adjust.getCommDimensionEntries().add(entry);
        }
    }

    /**
     * 判断参数CM017是否开启
     */
    protected boolean isCM017() {
        // Reads the model-level boolean parameter CM017 for the current model.
        return ConfigServiceHelper.getBoolParam(getModelId(), "CM017");
    }
}
