/*
 * Static helpers behind the spreadsheet editor for adjustment entries. fillBack2AdjustModel uses
 * getPointEntry to sort the model's dimensions into a common panel (one member for the whole
 * sheet) and a spread panel (one column per dimension). It picks a default member for each common
 * dimension and rebuilds the AdjustModel's two entry lists through the handle…FilltoAdjustModel
 * methods. buildSpread and buildSpreadNoLoadData then lay out the sheet columns through an
 * AdjustSheetHandler, and fillAdjustData writes bcm_rptadjustdata rows into those columns, looked
 * up by column key. The remaining methods read the sheet back by the "entitysign" marks on header
 * row 0, set currency-conversion header texts, find the highest group number and fill the business
 * type drop-down.
 */
package kd.fi.bcm.formplugin.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.RptAdjustTemplateModel;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.adjust.model.AdjustSheetHandler;
import kd.fi.bcm.formplugin.cslscheme.RptAdjustEntryCopyHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;

public class AdjustModelUtil {
    /**
     * COMMOM and SPREAD are the values getPointEntry stores under "panel". fillBack2AdjustModel
     * uses them to route each dimension map to the common-entry list or the spread-entry list.
     */
    public static final String COMMOM = "commom";
    public static final String SPREAD = "spread";
    private static final String ALL = "allPoint";

    public static final String CVTBEFORE = "cvtbefore";
    public static final String CVTBEFOREDEBIT = "cvtbeforedebit";
    public static final String CVTBEFORECREDIT = "cvtbeforecredit";
    public static final String CVTBEFORESUMMONEY = "cvtbeforesummoney";
    public static final String RATE = "rate";
    public static final String DEBIT = "debit";
    public static final String CREDIT = "credit";
    public static final String SUMMONEY = "summoney";
    public static final String GRPUPNUM = "groupnum";
    public static final String SEQ = "dseq";
    public static final String DESCRIPTION = "description";
    public static final String MERGENODE = "bcm_mergenode";
    public static final String MAXGRP = "maxgroup";
    public static final String ENTRYSOURCE = "entrysource";
    public static final String ENTRYROWTYPE = "entryrowtype";
    public static final String LINKSOURCE = "linksource";
    public static final String ISCHANGED = "ischanged";
    public static final String IS_DEFAULT_CURRENCY = "isdefaultcurrency";
    public static final String DEFAULT_CURRENCY = "1";
    public static final String NON_DEFAULT_CURRENCY = "0";
    private static final String FOREIGN_CONVERT_DIFF = "1";
    public static final String RATE_CONVERT_DIFF = "2";
    public static final String REALVALUE = "realvalue";
    public static final String ENTITY = "entity";
    public static final String RULEEXPR = "ruleexpr";
    public static final String RULEEXPR_DC = "ruleexpr_DC";
    public static final String CALCULATE_CONTENT = "calculatecontent";
    public static final String ADJUSTDATA_INFO_INNER_CELL = "adjustDataInfo";
    public static final String NOPERMVALUELARGE = "********************************************************************************";
    public static final String NOPERMVALUESMALL = "***";
    public static final int MAXROW = 4000;
    /**
     * The six amount columns: three before conversion and three after it.
     */
    public static final List<String> moneyCols = Arrays.asList(CVTBEFOREDEBIT, CVTBEFORECREDIT, CVTBEFORESUMMONEY, DEBIT, CREDIT, SUMMONEY);
    /**
     * 不作为维度的字段集
     */
    public static final Set<String> NOT_DIMENSION = Collections.unmodifiableSet(new HashSet<String>(16) {
        // Needed because the anonymous subclass inherits Serializable from HashSet.
        private static final long serialVersionUID = 1L;
        {
            add(CVTBEFOREDEBIT);
            add(CVTBEFORECREDIT);
            add(CVTBEFORESUMMONEY);
            add(RATE);
            add(DEBIT);
            add(CREDIT);
            add(SUMMONEY);
            add(GRPUPNUM);
            add(SEQ);
            add(DESCRIPTION);
            add(ENTRYROWTYPE);
            add(ENTRYSOURCE);
            add(LINKSOURCE);
            add(ISCHANGED);
        }
    });
    /**
     * 不合并的流程
     */
    public static final Set<String> NOT_MERGE = Collections.unmodifiableSet(new HashSet<String>(16) {
        private static final long serialVersionUID = 1L;
        {
            add("ERAdj");
            add("RAdj");
            add("DADJ");
            add("DEJE");
        }
    });

    public static boolean fillBack2AdjustModel(AbstractFormPlugin pageview,
        AdjustModel adjust) {
        // Passes no template, so getPointEntry uses the default common/spread split and the user's
        // saved dimension settings are not overridden by a template.
        return fillBack2AdjustModel(pageview, adjust, null);
    }

    /**
     *
     * @param pageview
     * @param adjust
     * @param defautSpread 默认模板序列化后的值
     * @return
     */
    public static boolean fillBack2AdjustModel(AbstractFormPlugin pageview,
        AdjustModel adjust, String defautSpread) {
        // True outside the Hw app, or inside it when the page cache flag adjustListStype is "0".
        // getPointEntry uses it to place the parent-organisation column and the Currency dimension
        // in the common panel instead of the spread panel.
        boolean isOrgTreeType = !ConfigServiceHelper.isHwApp() || "0".equals(pageview.getPageCache().get("adjustListStype"));
        List<Map<String, String>> commom = new ArrayList<>(10);
        List<Map<String, String>> spread = new ArrayList<>(10);
        // The open type chooses the default process member further down (IRpt for RPT, ADJ for
        // ADJUST).
        String opentype = (String) pageview.getView().getFormShowParameter().getCustomParam("opentype");
        // 获取用户自定义的维度设置
        final Map<String, Pair<Boolean, String>> userDefineDimSet = AdjustmentServiceHelper.getUserDefineDimSet(adjust.getModelId(),
            adjust.getPermClass());
        // Template entries override the user's saved member for every common dimension except
        // Year, Scenario, Period, Process and Currency. An override happens only when the user's
        // flag p1 is false and the template entry has a member. The override is stored as (FALSE,
        // member id). userDefineDimSet must hold an entry for each such template dimension number,
        // or the lookup dereferences null.
        if (StringUtils.isNotEmpty(defautSpread)) {//模板维度设置覆盖用户维度设置，已经变更的维度除外
            // The template arrives as a serialized AdjustModel. Only its common entries are read
            // here, while getPointEntry reads its spread entries.
            AdjustModel templateModel = (AdjustModel) ObjectSerialUtil.deSerializedBytes(defautSpread);
            templateModel.getCommDimensionEntries().forEach(com -> {
                switch (com.getDimension().getNumber()) {
                    case "Year":
                    case "Scenario":
                    case "Period":
                    case "Process":
                    case "Currency":
                        break;
                    default:
                        // Entries whose p1 flag is true keep the user's own member; the template
                        // does not replace them.
                        if (!userDefineDimSet.get(com.getDimension().getNumber()).p1 && com.getMember() != null) {
                            userDefineDimSet.put(com.getDimension().getNumber(), Pair.onePair(Boolean.FALSE, Long.toString(com.getMember().getId())));
                        }
                        break;
                }
            });
        }

        // Each map describes one dimension. Common-panel maps get a resolved member id under
        // "viewmemb_Id". Spread-panel maps pass through unchanged, because spread columns take a
        // member per row.
        for (Map<String, String> map : getPointEntry(pageview, adjust, defautSpread, isOrgTreeType)) {
            if (COMMOM.equals(map.get("panel"))) {
                String memberId = null;
                // p2 holds the saved member id as a string, and "0" means no member was saved, so
                // memberId stays null. Every common dimension number must be present in
                // userDefineDimSet.
                Pair<Boolean, String> userDefineDim = userDefineDimSet.get(map.get("number"));
                if (!"0".equals(userDefineDim.p2)) {
                    memberId = userDefineDim.p2;
                }
                // The member entity decides the default. Entity, scenario, year, period, process
                // and currency overwrite any saved member. Rule, data sort and user-defined
                // dimensions only fill in when nothing was saved. Audit trail works in both
                // directions.
                switch (map.get(ENTITY)) {
                    case "bcm_entitymembertree":
                        // Entity uses the member numbered "Entity" whenever that member exists. A
                        // saved user member is discarded in this case.
                        DynamicObject obj = QueryDimensionServiceHelper.getMemberMsgByNumber(adjust.getModelId(),
                            "Entity", "bcm_entitymembertree");
                        if (obj != null) {
                            memberId = obj.getString("id");
                        }
                        break;
                    case "bcm_scenemembertree":
                        // Scenario, year and period come straight from the adjustment header,
                        // ignoring the saved setting.
                        memberId = String.valueOf(adjust.getScenarioId());
                        break;

                    case "bcm_fymembertree":
                        memberId = String.valueOf(adjust.getYearId());
                        break;
                    case "bcm_periodmembertree":
                        memberId = String.valueOf(adjust.getPeriodId());
                        break;
                    case "bcm_audittrialmembertree":
                        // With no saved member the header's audit trail is shown. With a saved
                        // member, that member is written back into the adjustment, so the header
                        // follows the user's choice.
                        if (memberId == null) {
                            memberId = String.valueOf(adjust.getAudittrail());
                        } else {
                            adjust.setAudittrail(LongUtil.toLong(memberId));
                        }
                        break;
                    case "bcm_processmembertree":
                        // For open types other than RPT and ADJUST the number stays empty. If the
                        // lookup returns null, memberId keeps whatever the saved setting supplied.
                        String number = "";
                        if (AdjustTypeEnum.RPT.getValue().equals(opentype)) {
                            number = "IRpt"; // 表汇控默认取IRpt
                        } else if (AdjustTypeEnum.ADJUST.getValue().equals(opentype)) {
                            number = "ADJ"; // 本位币调整默认取ADJ
                        } else if (AdjustTypeEnum.ELIM.getValue().equals(opentype)) {
                        }
                        DynamicObject pro = QueryDimensionServiceHelper.getMemberMsgByNumber(adjust.getModelId(),
                            number, "bcm_processmembertree");
                        if (pro != null) {
                            memberId = pro.getString("id");
                        }
                        break;
                    case "bcm_currencymembertree":
                        // Currency in the common panel defaults to the member numbered "EC"
                        // whenever it exists.
                        DynamicObject obj1 = QueryDimensionServiceHelper.getMemberMsgByNumber(adjust.getModelId(),
                            "EC", "bcm_currencymembertree");
                        if (obj1 != null) {
                            memberId = obj1.getString("id");
                        }
                        break;
                    case "bcm_rulemembertree":
                        // Falls back to the member numbered PRCGAAP only when the user saved none.
                        if (memberId == null) {
                            DynamicObject rule = QueryDimensionServiceHelper.getMemberMsgByNumber(adjust.getModelId(),
                                "PRCGAAP", "bcm_rulemembertree");
                            if (rule != null) {
                                memberId = rule.getString("id");
                            }
                        }
                        break;
                    case "bcm_datasortmembertree":
                        if (memberId == null) {
                            // Falls back to the member numbered Actual only when the user saved
                            // none.
                            DynamicObject datasort = QueryDimensionServiceHelper.getMemberMsgByNumber(adjust.getModelId(),
                                "Actual", "bcm_datasortmembertree");
                            if (datasort != null) {
                                memberId = datasort.getString("id");
                            }
                        }
                        break;
                    case "bcm_userdefinedmembertree":
                        if (memberId == null) {
                            // Looks up the member of this dimension in this model numbered
                            // shortnumber + "None", for example "C1None" when shortnumber is "C1".
                            // The query is ordered by level then dseq with a limit of 1, so only
                            // the first match is taken. If none exists, memberId stays null.
                            QFBuilder qf = new QFBuilder("model", "=", adjust.getModelId());
                            qf.add("dimension.number", "=", map.get("number"));
                            qf.add("number", "=", map.get("shortnumber") + "None");
                            List<Object> pks = QueryServiceHelper.queryPrimaryKeys("bcm_userdefinedmembertree",
                                qf.toArray(), "level,dseq", 1);
                            if (pks.size() > 0) {
                                memberId = pks.get(0).toString();
                            }
                        }
                        break;
                    default:
                        break;
                }
                // memberId may still be null here. handleCommomEntryFilltoAdjustModel then leaves
                // that entry without a member.
                map.put("viewmemb_Id", memberId);
                commom.add(map);
            } else if (SPREAD.equals(map.get("panel"))) {
                spread.add(map);
            }
        }
        // getPointEntry skips the intercompany dimension when checkIcEnt is false, so it is added
        // back here as a common entry fixed to the ICNone member. Its seq is the dimension's dseq,
        // because handleCommomEntryFilltoAdjustModel matches the dimension row by that value.
        // queryOne must find ICNone, otherwise member.get dereferences null.
        if (!QueryDimensionServiceHelper.checkIcEnt(adjust.getModelId())) { // 内关维度如果没有组织那么给一个默认值ICNone
            Map<String, String> map = new HashMap<>(16);
            map.put("entity", "bcm_icmembertree");
            map.put("seq", QueryDimensionServiceHelper.getMsgByNumber(adjust.getModelId(),
                DimTypesEnum.INTERCOMPANY.getNumber()).getString("dseq"));

            String selectFields = "id";
            QFilter fmodelid = new QFilter("model", "=", adjust.getModelId());
            QFilter fmodelid2 = new QFilter("number", "=", "ICNone");
            QFilter[] filters = new QFilter[] { fmodelid, fmodelid2 };
            DynamicObject member = QueryServiceHelper.queryOne("bcm_icmembertree", selectFields, filters);
            String memberId = String.valueOf(member.get("id"));
            map.put("viewmemb_Id", memberId);
            commom.add(map);
        }
        // Both handlers clear and rebuild the model's entry lists, so earlier entries are
        // replaced. The method returns true on every path that completes.
        handleCommomEntryFilltoAdjustModel(adjust, commom, pageview);
        handleSpreadEntryFilltoAdjustModel(adjust, spread, pageview);
        return true;
    }

    public static void handleCommomEntryFilltoAdjustModel(AdjustModel model,
                                                          List<Map<String, String>> entries, AbstractFormPlugin pageview) {

        // Clearing first makes this a full rebuild; entries from an earlier fill do not survive.
        model.getCommDimensionEntries().clear();
        DynamicObject temp = null;
        DynamicObject tempMemDy = null;
        for (Map<String, String> entry : entries) {
            CommDimensionEntry viewentry = new CommDimensionEntry(model);
            // A map whose number is MERGENODE gets the localized parent-organisation name. Its
            // number is set again at the end of the loop.
            if (MERGENODE.equals(entry.get("number"))) {
                viewentry.setNumber(MERGENODE);
                viewentry.setName(ResManager.loadKDString("父级组织", "AdjustModelUtil_0", "fi-bcm-formplugin"));
            }
            // seq must be a numeric string; anything else throws NumberFormatException.
            viewentry.setSeq(Integer.parseInt(entry.get("seq")));
            String selectFields = "id,number,name,membermodel,dseq";
            // Several dimensions can share one member entity, such as user-defined ones. The query
            // therefore returns every dimension of the model with that member entity, and the loop
            // below keeps the one whose dseq equals the map's seq.
            QFilter fmodelid = new QFilter("membermodel", "=", entry.get(ENTITY));
            QFilter fmodelid2 = new QFilter("model", "=", model.getModelId());
            QFilter[] filters = new QFilter[] { fmodelid, fmodelid2 };
            DynamicObjectCollection dcs = QueryServiceHelper.query("DimMetaUtil", "bcm_dimension",
                selectFields, filters, null);
            if (dcs != null && dcs.size() > 0) {
                for (DynamicObject dynamicObject : dcs) {
                    // Compares the strings, so "3" matches "3" but not "03".
                    if (dynamicObject.getString("dseq").equals(entry.get("seq"))) {
                        temp = dynamicObject;
                        break;
                    }
                }
            }
            Dimension dim = TemplateDimSettingUtil.convertDynaObj2Dimension(temp);
            viewentry.setDimension(dim);
            // Reset for each entry, so a member loaded for the previous dimension is not carried
            // into this one.
            tempMemDy = null;
            // An empty id or "0" means no member, and the entry is added with only its dimension.
            if (StringUtils.isNotEmpty(entry.get("viewmemb_Id")) && !entry.get("viewmemb_Id").equals("0")) {
                tempMemDy = TemplateDimSettingUtil.loadMemberObject(dim.getMemberEntityNumber(), entry.get("viewmemb_Id"));
            }
            if (tempMemDy != null) {
                Member member = TemplateDimSettingUtil.convertDynaObj2Member(tempMemDy);
                member.setDimension(dim);
                viewentry.setMember(member);
                // Records the entity type the member was actually loaded from on the dimension.
                dim.setDataEntityNumber(tempMemDy.getDataEntityType().getName());
            }
            // A parent-organisation entry keeps MERGENODE as its number so later code can find it.
            // Every other entry's number becomes the member entity, as the existing note says.
            if (MERGENODE.equals(entry.get("sign"))) {
                viewentry.setNumber(MERGENODE);
            } else {
                viewentry.setNumber(entry.get("entity")); // 基础维度的号码是对应的维度成员entity
            }
            model.getCommDimensionEntries().add(viewentry);
        }
    }

    public static void handleCommomEntryFilltoAdjustModel(AdjustModel model,
                                                          List<Map<String, Object>> entries) {
        // This variant takes maps that already carry the bcm_dimension object under "dimension",
        // so no query is run. seq and viewmemb_Id must be strings. Unlike the String-map variant,
        // the entry number is only set for MERGENODE maps.
        model.getCommDimensionEntries().clear();
        DynamicObject temp = null;
        DynamicObject tempMemDy = null;
        for (Map<String, Object> entry : entries) {
            CommDimensionEntry viewentry = new CommDimensionEntry(model);
            if (MERGENODE.equals(entry.get("number"))) {
                viewentry.setNumber(MERGENODE);
                viewentry.setName(ResManager.loadKDString("父级组织", "AdjustModelUtil_0", "fi-bcm-formplugin"));
            }
            viewentry.setSeq(Integer.parseInt((String) entry.get("seq")));
            temp = (DynamicObject) entry.get("dimension");
            Dimension dim = TemplateDimSettingUtil.convertDynaObj2Dimension(temp);
            viewentry.setDimension(dim);
            tempMemDy = null;
            // The member id is passed to loadMemberObject as the raw map value, not parsed.
            if (StringUtils.isNotEmpty((String) entry.get("viewmemb_Id")) && !entry.get("viewmemb_Id").equals("0")) {
                tempMemDy = TemplateDimSettingUtil.loadMemberObject(dim.getMemberEntityNumber(), entry.get("viewmemb_Id"));
            }
            if (tempMemDy != null) {
                Member member = TemplateDimSettingUtil.convertDynaObj2Member(tempMemDy);
                member.setDimension(dim);
                viewentry.setMember(member);
                dim.setDataEntityNumber(tempMemDy.getDataEntityType().getName());
            }
            model.getCommDimensionEntries().add(viewentry);
        }
    }

    public static CommDimensionEntry createCommomEntry(RptAdjustTemplateModel model, String number, String name, int seq, DynamicObject dimDy, Long memId) {
        // Builds one common entry for a report adjustment template from a dimension row and a
        // member id. A null or zero id, or an id that loads nothing, leaves the entry with a
        // dimension and no member.
        CommDimensionEntry viewentry = new CommDimensionEntry(model);
        viewentry.setNumber(number);
        viewentry.setName(name);
        viewentry.setSeq(seq);
        Dimension dim = TemplateDimSettingUtil.convertDynaObj2Dimension(dimDy);
        viewentry.setDimension(dim);
        if (memId != null && memId != 0) {
            DynamicObject temp = TemplateDimSettingUtil.loadMemberObject(dim.getMemberEntityNumber(), memId);
            if(temp != null){
                Member member = TemplateDimSettingUtil.convertDynaObj2Member(temp);
                member.setDimension(dim);
                viewentry.setMember(member);
                dim.setDataEntityNumber(temp.getDataEntityType().getName());
            }
        }
        return viewentry;
    }

    public static SpreadDimensionEntry createSpreadEntry(RptAdjustTemplateModel model, String number, String name, int seq, DynamicObject dimDy) {
        // Builds one spread entry from a dimension row. Spread columns take a member per row, so
        // no member is set.
        SpreadDimensionEntry viewentry = new SpreadDimensionEntry(model);
        viewentry.setNumber(number);
        viewentry.setName(name);
        viewentry.setSeq(seq);
        Dimension dim = TemplateDimSettingUtil.convertDynaObj2Dimension(dimDy);
        viewentry.setDimension(dim);
        return viewentry;
    }

    public static void handleSpreadEntryFilltoAdjustModel(AdjustModel model,
                                                          List<Map<String, Object>> entries) {
        // Object-map variant. Maps without a "dimension" object produce an entry that is never
        // added to the model, so they are dropped.
        model.getSpreadDimensionEntries().clear();
        DynamicObject temp = null;
        for (Map<String, Object> entry : entries) {
            SpreadDimensionEntry viewentry = new SpreadDimensionEntry(model);
            if (MERGENODE.equals(entry.get("number"))) {
                viewentry.setNumber(MERGENODE);
                viewentry.setName(ResManager.loadKDString("父级组织", "AdjustModelUtil_0", "fi-bcm-formplugin"));
            }
            viewentry.setSeq(Integer.parseInt((String) entry.get("seq")));
            temp = (DynamicObject) entry.get("dimension");
            if (temp != null) {
                Dimension dim = TemplateDimSettingUtil.convertDynaObj2Dimension(temp);
                viewentry.setDimension(dim);
                // The dimension records the entity type of the row it was built from, as the
                // common-entry handlers do for members.
                dim.setDataEntityNumber(temp.getDataEntityType().getName());
                model.getSpreadDimensionEntries().add(viewentry);
            }
        }
    }

    public static void handleSpreadEntryFilltoAdjustModel(AdjustModel model,
                                                          List<Map<String, String>> entries, AbstractFormPlugin pageview) {
        // Rebuilds the model's spread entries from the getPointEntry maps. Each dimension row is
        // matched by member entity plus dseq, as in the common-entry handler, and this query also
        // selects fieldmapped.
        model.getSpreadDimensionEntries().clear();
        DynamicObject temp = null;
        for (Map<String, String> entry : entries) {
            SpreadDimensionEntry viewentry = new SpreadDimensionEntry(model);
            if (MERGENODE.equals(entry.get("number"))) {
                viewentry.setNumber(MERGENODE);
                viewentry.setName(ResManager.loadKDString("父级组织", "AdjustModelUtil_0", "fi-bcm-formplugin"));
            }
            viewentry.setSeq(Integer.parseInt(entry.get("seq")));
            String selectFields = "id,number,name,membermodel,dseq,fieldmapped";
            QFilter fmodelid = new QFilter("membermodel", "=", entry.get(ENTITY));
            QFilter fmodelid2 = new QFilter("model", "=", model.getModelId());
            QFilter[] filters = new QFilter[] { fmodelid, fmodelid2 };
            DynamicObjectCollection dcs = QueryServiceHelper.query("DimMetaUtil", "bcm_dimension",
                selectFields, filters, null);
            if (dcs != null && dcs.size() > 0) {
                for (DynamicObject dynamicObject : dcs) {
                    if (dynamicObject.getString("dseq").equals(entry.get("seq"))) {
                        temp = dynamicObject;
                        break;
                    }
                }
            }
            // Only maps whose dimension row was found are added to the model.
            if (temp != null) {
                Dimension dim = TemplateDimSettingUtil.convertDynaObj2Dimension(temp);
                viewentry.setDimension(dim);
                dim.setDataEntityNumber(temp.getDataEntityType().getName());
                model.getSpreadDimensionEntries().add(viewentry);
            }

            // The number is assigned after the entry was added. Because the list holds this same
            // object, the model still sees the final number.
            if (MERGENODE.equals(entry.get("sign"))) { // 父组织维度比较特殊，number为组织维度
                viewentry.setNumber(MERGENODE);
            } else {
                viewentry.setNumber(entry.get(ENTITY));
            }
        }
    }

    public static List<Map<String, String>> getPointEntry(AbstractFormPlugin page, AdjustModel tem) {
        // Unlike fillBack2AdjustModel, this overload takes the tree-type flag only from the page
        // cache, without the Hw app check, and passes no template.
        boolean isOrgTreeType = "0".equals(page.getPageCache().get("adjustListStype"));
        return getPointEntry(page, tem, null, isOrgTreeType);
    }

    public static List<Map<String, String>> getPointEntry(AbstractFormPlugin page, AdjustModel adjust, String defautSpread, boolean isOrgTreeType) {
        // With a template, its spread dimensions stay spread and every other dimension becomes
        // common. Without one, a fixed rule decides, and the user's saved settings can move extra
        // dimensions into the common panel.
        final Map<String, Pair<Boolean, String>> userDefineDimSet = AdjustmentServiceHelper.getUserDefineDimSet(adjust.getModelId(),
            adjust.getPermClass());

        List<Map<String, String>> allPoint;
        if (StringUtils.isNotEmpty(defautSpread)) {//模板中的表维度以外的维度作为公共维度
            AdjustModel templateModel = (AdjustModel) ObjectSerialUtil.deSerializedBytes(defautSpread);
            // Numbers of the template's spread dimensions. The predicate below marks a dimension
            // common when its number is not among them.
            List<String> spreadDimNumList = templateModel.getSpreadDimensionEntries().stream().map(com -> com.getDimension().getNumber()).collect(Collectors.toList());
            allPoint = getPointEntry(adjust.getModelId(), dimnum -> !spreadDimNumList.contains(dimnum));
        } else {
            allPoint = new ArrayList<>(10);
            // 默认表维度定为公共维度，按照小列表显示还是大列表显示，会产生不同的公共维度和旋转表维度集合
            List<String> commonDimNumList = Arrays.asList(DimTypesEnum.SCENARIO.getNumber(), DimTypesEnum.YEAR.getNumber(),
                DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.PROCESS.getNumber(), DimTypesEnum.DATASORT.getNumber(), DimTypesEnum.AUDITTRIAL.getNumber());
            // For a process produced by an organisation relation, a parent-organisation map
            // (number Entity, sign MERGENODE, seq "1") is put first. It goes in the common panel
            // for tree type and in the spread panel otherwise.
            if (OrgRelaProcessMembPool.isRelaProcess(adjust.getProcess())) {
                // 如果流程为关联出来的流程，则增加父级组织维度
                Map<String, String> dimMap = new HashMap<>(16);
                dimMap.put("name", ResManager.loadKDString("父级组织", "AdjustModelUtil_0", "fi-bcm-formplugin"));
                dimMap.put(ENTITY, "bcm_entitymembertree");
                dimMap.put("sign", MERGENODE);
                dimMap.put("seq", "1");
                dimMap.put("number", "Entity");
                dimMap.put("panel", isOrgTreeType ? COMMOM : SPREAD);
                allPoint.add(dimMap);
            }
            // A dimension is common when it is Currency under tree type, or one of the six fixed
            // dimensions, or neither Account nor Entity and has a saved member other than "0".
            // Account and Entity therefore stay spread on this path. A user-defined dimension with
            // saved id "0" becomes a column, while one with "123" becomes common. The &&
            // short-circuits before the saved-setting lookup for Account and Entity.
            allPoint.addAll(getPointEntry(adjust.getModelId(),
                dimnum -> (isOrgTreeType && DimTypesEnum.CURRENCY.getNumber().equals(dimnum)) || commonDimNumList.contains(dimnum)
                    || (!"Account".equals(dimnum)
                    && !"Entity".equals(dimnum)
                    && !"0".equals(userDefineDimSet.get(dimnum).p2))));
        }
        return allPoint;
    }

    public static List<Map<String, String>> getPointEntry(long model, Predicate<String> commontest) {
        // Returns one map per dimension in the order getDimensionBaseInfos gives. Each map has
        // name, entity (member entity), sign, seq, number, shortnumber and panel.
        List<Map<String, String>> allPoint = new ArrayList<>(10);
        DynamicObjectCollection dimensions = QueryDimensionServiceHelper
            .getDimensionBaseInfos(model);
        for (DynamicObject dim : dimensions) {
            // The intercompany dimension is left out when checkIcEnt is false.
            // fillBack2AdjustModel adds it back as a fixed ICNone common entry.
            if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dim.getString("number")) && !QueryDimensionServiceHelper.checkIcEnt(model)) {
                continue;
            }
            String number = dim.getString("number");
            String entity = dim.getString("membermodel");
            String seq = dim.getString(SEQ);
            Map<String, String> dimMap = new HashMap<>(16);
            dimMap.put("name", dim.getString("name"));
            dimMap.put(ENTITY, entity);
            // The sign joins member entity, seq and a panel letter. For example,
            // bcm_scenemembertree with dseq 2 gives "bcm_scenemembertree2s" when common and
            // "bcm_scenemembertree2t" when spread.
            dimMap.put("sign", entity + seq + "s");
            dimMap.put("seq", seq);
            dimMap.put("number", number);
            dimMap.put("shortnumber", dim.getString("shortnumber"));
            if (commontest.test(number)) {
                dimMap.put("panel", COMMOM);
            } else {
                dimMap.put("sign", dim.getString("membermodel") + seq + "t");
                dimMap.put("panel", SPREAD);
            }
            allPoint.add(dimMap);
        }
        return allPoint;
    }

    /**
     * 表单打开时不加载数据仅构建模板
     * @param plugin
     * @param acFModel
     * @param isDisplayMultiCurrency
     */
    public static void buildSpreadNoLoadData(AbstractBaseFormPlugin plugin, AdjustSheetHandler acFModel, boolean isDisplayMultiCurrency) {
        // Lays out an empty sheet in a fixed column order: group number, dseq and description,
        // then one column per spread dimension, then the amount columns. These are followed by the
        // entry row type, entry source, linkage, changed-flag and remark columns, which are hidden
        // once added. The header row is coloured and locked, and the client receives a blank sheet
        // big enough for the data.
        AdjustModel adjust = acFModel.getAdjust();
        // 清除当前数据
        acFModel.getSpreadManager().getBook().getSheet(0).clear();
        // Target currencies for the multi-currency columns are looked up by model, merge id and
        // business type.
        List<DimMember> dimMembers = isDisplayMultiCurrency
            ? RptAdjustEntryCopyHelper.getMultipleCurrency(plugin.getModelId(), adjust.getMergeId(), adjust.getBussnesstype()) : new ArrayList<>(10);

        // Multi-currency was requested but no currency is configured. The user gets a notice and
        // the layout falls back to single currency.
        if (isDisplayMultiCurrency && dimMembers.isEmpty()) { //多币别但是未获取到币别，则不显示多币别
            plugin.getView().showErrorNotification(
                ResManager.loadKDString("未通过表所属组织和业务类型找到对应的币别，请在“调整抵销分录列表-分录折算设置”中进行配置。",
                    "AdjustModelUtil_1", "fi-bcm-formplugin"));
            isDisplayMultiCurrency = false;
        }
        // 查出最大行数
        String idsMapStr = (String) adjust.get("idsMap");
        // Only default-currency rows count toward the row total. idsMap, when present, is a
        // serialized map from adjustment number to adjustment ids, and its rows are counted for
        // every id listed under this adjustment's number. That key must exist in the map.
        QFBuilder qf = new QFBuilder(IS_DEFAULT_CURRENCY, "=", DEFAULT_CURRENCY);
        if (idsMapStr == null) {
            qf.add("adjust", "=", adjust.getId());
        } else {
            Map<String, List<Long>> idsMap = (Map<String, List<Long>>) ObjectSerialUtil.deSerializedBytes(idsMapStr);
            qf.add("adjust", "in", idsMap.get(adjust.getNumber()).toArray());
        }
        int maxRow = 0;
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryAdjustDataSize", "bcm_rptadjustdata", "id,groupnum",
            qf.toArray(), null, -1)) {
            // The id count plus the group number count gives one row per entry plus room for the
            // dashed separators fillAdjustData puts between groups. For example, 10 entries in 3
            // groups give 13. copy() lets both counts run over the same query result.
            maxRow = ds.copy().count("id", true) + ds.count(GRPUPNUM, true);
        }
        // The 200 spare rows are subtracted again in fillAdjustData when it decides whether to
        // append rows.
        acFModel.setMaxRow(maxRow + 200);

        acFModel.addColumnAutoCalColNum(GRPUPNUM, ResManager.loadKDString("分组号","AdjustModelUtil_2", "fi-bcm-formplugin"), false, null);
        acFModel.addColumnAutoCalColNum(SEQ, ResManager.loadKDString("序号","AdjustModelUtil_3", "fi-bcm-formplugin"), false, null);
        acFModel.addColumnAutoCalColNum(DESCRIPTION, ResManager.loadKDString("摘要","AdjustModelUtil_4", "fi-bcm-formplugin"), false, null);

        // Widths for the group number, dseq and description columns added just above, assuming the
        // handler numbers them from 0.
        acFModel.setColumnWidth(0, 50);
        acFModel.setColumnWidth(1, 30);
        acFModel.setColumnWidth(2, 150);

        // 处理字段---公共维度和表维度
        for (CommDimensionEntry commonDim : adjust.getCommDimensionEntries()) {
            // The parent-organisation common entry carries the adjustment's merge id as its id.
            if (MERGENODE.equals(commonDim.getNumber())) {
                commonDim.setId(adjust.getMergeId());
            }
        }

        for (SpreadDimensionEntry spread : adjust.getSpreadDimensionEntries()) {
            boolean isLock = false;
            String colname = spread.getDimension().getName();
            // A Currency column turns off multi-currency display under the RAdj process. Under any
            // other process the column is locked instead.
            if (spread.getDimension().getNumber().equals("Currency")) {
                if ("RAdj".equals(adjust.getProcess())) { // 折算后调整不显示多币别
                    isDisplayMultiCurrency = false;
                } else {
                    isLock = true;
                }
            } else if (MERGENODE.equals(spread.getNumber())) {
                colname = ResManager.loadKDString("父级组织", "AdjustModelUtil_0", "fi-bcm-formplugin");
            }
            // Each spread column is keyed by its entry number (member entity or MERGENODE), and
            // fillAdjustData looks columns up by that key.
            acFModel.addColumnAutoCalColNum(spread.getNumber(), colname, isLock, spread.getDimension());
        }
        // 添加换算前借方贷方金额
        if (isDisplayMultiCurrency) { // 多币别
            // The source currency name heads the before-conversion columns. If the id loads
            // nothing, the name is null.
            QFilter idFilter = new QFilter("id", "=", adjust.getCvtBeforeCurrencyId());
            DynamicObject srcCurrency = QueryServiceHelper.queryOne("bcm_currencymembertree", "name,number", idFilter.toArray());
            String srcCurrencyName = srcCurrency == null ? null : srcCurrency.getString("name");
            acFModel.addBeforeCvtMoneyColumn(acFModel.getCurrentMaxCol(), srcCurrencyName);
            // 添加默认币别
            String currencyName, currencyNumber;
            // When merged in the sheet, the default target is DC under RAdj and EC otherwise.
            // Otherwise the organisation's own currency is fetched once per thread, since
            // ThreadCache keys it by merge id, for example "adjustMergeId123false".
            if (adjust.isMergeinspread()) {
                if ("RAdj".equals(adjust.getProcess())) {
                    currencyName = ResManager.loadKDString("默认币","AdjustModelUtil_5", "fi-bcm-formplugin");
                    currencyNumber = "DC";
                } else {
                    currencyName = ResManager.loadKDString("本币", "AdjustModelUtil_6", "fi-bcm-formplugin");
                    currencyNumber = "EC";
                }
            } else {
                final DynamicObject tarCurrency = ThreadCache
                    .get("adjustMergeId" + adjust.getMergeId() + false, () -> OrgCurrencyServiceHelper
                        .getAdjustCurrencyDynByDc(adjust.getMergeId(), adjust.getYearId(), adjust.getPeriodId(), false));
                currencyName = tarCurrency == null ? null : tarCurrency.getString("name");
                currencyNumber = tarCurrency == null ? null : tarCurrency.getString("number");
            }
            // The target currency is wrapped as a DimMember for its name here and its number in
            // the skip test below.
            IDimMember iDimMember = new DimMember(currencyName, currencyNumber, null,
                new kd.fi.bcm.spread.model.Dimension(null, "Currency", null));
            acFModel.addCvtMoneyColumn(srcCurrencyName, null, iDimMember.getName());
            // Extra currency columns skip DC and EC. When not merged in the sheet they also skip
            // the target currency, which already has the default columns. For example, with
            // currencies EC, USD and HKD and target HKD, only USD gets extra columns.
            boolean isexistDefaultCurr = !adjust.isMergeinspread();
            // 添加换算后借方贷方金额
            if (srcCurrency != null) { // 只有存在换算前币别的数据才进行该操作
                for (IDimMember member : dimMembers) {
                    if ((isexistDefaultCurr && member.getNumber().equals(iDimMember.getNumber()))
                        || "DC".equals(member.getNumber()) || "EC".equals(member.getNumber()))
                        continue;
                    acFModel.addCvtMoneyColumn(srcCurrencyName, member.getNumber(), member.getName());
                }
            }
        } else {
            // Single currency: the before-conversion and conversion columns are added without
            // currency names.
            acFModel.addBeforeCvtMoneyColumn(acFModel.getCurrentMaxCol(), null);
            acFModel.addCvtMoneyColumn(null, null, null);
        }

        acFModel.addColumnAutoCalColNum(ENTRYROWTYPE, ResManager.loadKDString("分录行类型","AdjustModelUtil_7", "fi-bcm-formplugin"), false, null);
        acFModel.addColumnAutoCalColNum(ENTRYSOURCE, ResManager.loadKDString("分录来源","AdjustModelUtil_8", "fi-bcm-formplugin"), false, null);
        acFModel.addColumnAutoCalColNum(LINKSOURCE, ResManager.loadKDString("关联主附联动","AdjustModelUtil_9", "fi-bcm-formplugin"), false, null);
        acFModel.addColumnAutoCalColNum(ISCHANGED, ResManager.loadKDString("是否手工修改","AdjustModelUtil_10", "fi-bcm-formplugin"), false, null);
        // 备注
        acFModel.addColumnAutoCalColNum(CALCULATE_CONTENT, ResManager.loadKDString("备注", "AdjustModelUtil_19", "fi-bcm-formplugin"), false, null);
        // 表头着色并锁定，隐藏辅助列
        int cc = acFModel.getCurrentMaxCol() + 1;
        acFModel.setCellColorStyle(0, 1, 0, cc, "#b2b2b2", 1);
        acFModel.setCellLock(0, 1, 0, cc);
        // The bookkeeping columns stay in the sheet so their values can be read back, but are
        // hidden from the user.
        acFModel.setColumnVisible(new int[] { acFModel.getIndexMap().get(ENTRYROWTYPE), acFModel.getIndexMap().get(ENTRYSOURCE),
            acFModel.getIndexMap().get(LINKSOURCE), acFModel.getIndexMap().get(ISCHANGED), acFModel.getIndexMap().get(LINKSOURCE), acFModel.getIndexMap().get(CALCULATE_CONTENT) }, false);

        // The blank sheet is sized to at least 500 rows and five columns beyond the last one, and
        // invokeCommands runs after it.
        SpreadClientInvoker.invokeSetSpreadJsonMethod(plugin.getClientViewProxy(), acFModel.getSpreadkey(),
				getEmptyJson(Math.max(acFModel.getMaxRow(), 500), acFModel.getCurrentMaxCol() + 5));
        acFModel.invokeCommands();
    }

    /**
     * 绘制表格
     * @param plugin         表单plugin
     * @param adjust         调整项模型
     * @param spreadmodel    旋转表模型对象
     * @param spreadkey      旋转表标识
     * @param isDisplayMultiCurrency   是否多币别显示，true是多币别，false为默认单币别
     */
    public static void buildSpread(AbstractBaseFormPlugin plugin, AdjustModel adjust, SpreadManager spreadmodel,
                                   String spreadkey, boolean isDisplayMultiCurrency) {
        // 判断是否暂存，没有spreadjson，说明未暂存，
        boolean init = StringUtils.isEmpty(adjust.getSpreadJson());
        // An adjustment with no saved spread JSON is built from scratch and loaded from the
        // database. One with saved JSON gets that JSON restored as is, with no layout or data
        // query.
        if (init) {
            // 清除当前数据
            spreadmodel.getBook().getSheet(0).clear();
            // Turning off multi-currency before fetching currencies means RAdj with a Currency
            // column runs no currency lookup and shows no notice.
            if ("RAdj".equals(adjust.getProcess()) && adjust.getSpreadDimensionEntries().stream()
                .anyMatch(s -> "Currency".equals(s.getDimension().getNumber()))) { // 折算后调整不显示多币别
                isDisplayMultiCurrency = false;
            }
            List<DimMember> dimMembers = isDisplayMultiCurrency ? RptAdjustEntryCopyHelper.getMultipleCurrency(plugin.getModelId(), adjust.getMergeId(), adjust.getBussnesstype()) : new ArrayList<>(10);

            // After this check the flag passed on is false, so buildSpreadNoLoadData neither
            // repeats the lookup nor shows the notice a second time.
            if (isDisplayMultiCurrency && dimMembers.isEmpty()) { //多币别但是未获取到币别，则不显示多币别
                plugin.getView().showErrorNotification(
                        ResManager.loadKDString("未通过表所属组织和业务类型找到对应的币别，请在“调整抵销分录列表-分录折算设置”中进行配置。",
                                "AdjustModelUtil_1", "fi-bcm-formplugin"));
                isDisplayMultiCurrency = false;
            }
            // Layout and data share one handler, so the column keys fillAdjustData looks up are
            // the ones buildSpreadNoLoadData registered.
            AdjustSheetHandler acFModel = new AdjustSheetHandler(plugin.getView(), adjust, spreadmodel, spreadkey);
            buildSpreadNoLoadData(plugin, acFModel, isDisplayMultiCurrency);
            boolean isIncludeLinkage = false;
            // Read from the adjustment's dynamic property. parseBoolean of its text means only
            // "true", in any case, turns linkage display on.
            if (adjust.get("isIncludeLinkage") != null) {
                isIncludeLinkage = Boolean.parseBoolean(adjust.get("isIncludeLinkage").toString());
            }
            fillAdjustData(acFModel, isIncludeLinkage, dimMembers, isDisplayMultiCurrency);
        } else {
            // 还原保存数据
            SpreadClientInvoker.invokeSetSpreadJsonMethod(plugin.getClientViewProxy(), spreadkey,
                adjust.getSpreadJson());
        }
    }

    /**
     * 获取列的key
     * @param key
     * @param currencyNumber
     * @return
     */
    private static String getColumnKey(String key, String currencyNumber) {
        // Builds the key of a per-currency column. For example, ("rate", "USD") gives "rate_USD",
        // which fillAdjustData and setCvtColumnTextByMultipleCurrency look up in the index map.
        return key + "_" + currencyNumber;
    }
    /**
     * @description 旋转表设置列显示宽度
     * @param colIndex 需要设置列宽的索引数组
     * @param width 宽度
     * @param view view对象
     * @param spreadKey 旋转表控件key
     */
    public static void setAddColumnWidth(int[] colIndex, int width,
                                         IClientViewProxy view, String spreadKey) {
        // Packs the column indexes and the width into the parameter map the client column-width
        // method takes.
        Map<String, Object> map = new HashMap<>(16);
        map.put("index", colIndex);
        map.put("num", width);
        SpreadClientInvoker.invokeSetColumsWidthMethod(view, spreadKey, map);
    }

    public static String getEmptyJson(int maxrow, int maxcol) {
        // Minimal sheet JSON with one sheet named sheet1, whose row and column counts are written
        // as quoted strings. For example, (500, 20) gives rowCount "500" and columnCount "20".
        return "{\"version\":\"10.0.1\",\"sheets\":{\"sheet1\":{\"name\":\"sheet1\",\"rowCount\":\""+maxrow+"\",\"columnCount\":\""+maxcol+"\"}}}";
    }

    /**
     *
     * @param acFModel
     * @param isIncludeLinkage 是否显示关联分录
     * @param dimMembers
     * @param isDisplayMultiCurrency
     */
    public static void fillAdjustData(AdjustSheetHandler acFModel, boolean isIncludeLinkage, List<DimMember> dimMembers, boolean isDisplayMultiCurrency){
        // Loads the adjustment's rows and writes them into the columns laid out by
        // buildSpreadNoLoadData, one sheet row per default-currency entry. A dashed separator row
        // goes between groups. With linkage shown, linked entries are placed after their source
        // entries. With multi-currency shown, the amounts of the other currencies go into that
        // currency's columns on the same row.
        AdjustModel adjust = acFModel.getAdjust();
        SpreadManager spreadmodel = acFModel.getSpreadManager();
        Sheet sheet = spreadmodel.getBook().getSheet(0);
        QFBuilder qf = new QFBuilder();
        // The same adjustment filter as buildSpreadNoLoadData, so the row estimate and the loaded
        // rows refer to the same adjustments.
        String idsMapStr = (String) adjust.get("idsMap");
        if (idsMapStr == null) {
            qf.add("adjust", "=", adjust.getId());
        } else {
            Map<String, List<Long>> idsMap = (Map<String, List<Long>>) ObjectSerialUtil.deSerializedBytes(idsMapStr);
            qf.add("adjust", "in", idsMap.get(adjust.getNumber()).toArray());
        }
        // Without linkage only the entry sources listed by EntrySourceEnum.getEntrySources are
        // loaded. With linkage every source is loaded and split below.
        if (!isIncludeLinkage) { // 不显示关联分录则不查询关联分录
            qf.add(ENTRYSOURCE, "in", EntrySourceEnum.getEntrySources());
        }
        if (!isDisplayMultiCurrency) {
            // 不显示多币别的，只查询默认币别分录
            qf.add(IS_DEFAULT_CURRENCY, "=", DEFAULT_CURRENCY);
        }

        // Every field of bcm_rptadjustdata is loaded, sorted by showseq, then group number, then
        // dseq.
        String selectFields = String.join(",", EntityMetadataCache.getDataEntityType("bcm_rptadjustdata").getAllFields().keySet());
        DynamicObject[] sourceDataListtemp = BusinessDataServiceHelper.load("bcm_rptadjustdata", selectFields,
                qf.toArray(), "showseq,groupnum, dseq");

        DynamicObjectCollection adjustDatas = new DynamicObjectCollection();
        boolean isSourcePage = true;
        List<DynamicObject> linkDataList = null;
        List<DynamicObject> sourceDataList = null;
        // With no linkage source id, this adjustment holds both kinds of rows, and they are split
        // by whether their entry source is in the link list.
        if (adjust.getLinkagelinksourceId() == 0) {
            List<Integer> linkTypeList = EntrySourceEnum.getLinkList();
            linkDataList = new ArrayList<>(sourceDataListtemp.length);
            sourceDataList = new ArrayList<>(sourceDataListtemp.length);
            for (DynamicObject srcData : sourceDataListtemp) {
                if (linkTypeList.contains(srcData.getInt(ENTRYSOURCE))) {
                    linkDataList.add(srcData);
                } else {
                    sourceDataList.add(srcData);
                }
            }
        } else {
            // 关联源，查询该关联源的调整数据
            isSourcePage = adjust.getEntrySource().equals(ElimHeaderSourceEnum.SOURCE.getValue()) || adjust.getEntrySource().equals(ElimHeaderSourceEnum.SHARE.getValue());
            // Otherwise the linkage source's rows are loaded too. On a source or share header
            // page, this adjustment's rows are the sources and the other's are the links; on any
            // other page the roles swap.
            DynamicObject[] adjusts = BusinessDataServiceHelper.load("bcm_rptadjustdata", selectFields,
                    new QFBuilder("adjust", "=", Long.valueOf(adjust.getLinkagelinksourceId())).toArray(),
                    "showseq,groupnum,dseq");
            if (isSourcePage) {
                sourceDataList = Arrays.asList(sourceDataListtemp);
                linkDataList = Arrays.asList(adjusts);
            } else {
                linkDataList = Arrays.asList(sourceDataListtemp);
                sourceDataList = Arrays.asList(adjusts);
            }
        }
        // Each source row is followed by the link rows of its group whose dseq starts with the
        // source dseq, but only when the source row is in the default currency. For example,
        // source G3 "2" takes G3 "2-1". Taken rows are removed from the grouped map so they appear
        // once, and rows left over are appended at the end.
        if (isIncludeLinkage) {
            // 关联分录按分组号跟在对应源分录之后，未匹配的关联分录追加到最后面
            Map<String, List<DynamicObject>> linkDatamap = linkDataList.stream().collect(Collectors.groupingBy(p -> p.getString(GRPUPNUM)));
            for (DynamicObject srcData : sourceDataList) {
                adjustDatas.add(srcData);
                List<DynamicObject> linkDatas = linkDatamap.get(srcData.getString(GRPUPNUM));
                if (linkDatas != null) {
                    if (srcData.getBoolean(IS_DEFAULT_CURRENCY)) { // 筛选的源头项必须是默认币分录
                        linkDatas.removeIf(p -> {
                            if (linkDatas.contains(p) && p.getString(GRPUPNUM).equals(srcData.getString(GRPUPNUM)) && p.getString(SEQ).startsWith(srcData.getString(SEQ))) {
                                adjustDatas.add(p);
                                return true;
                            } else {
                                return false;
                            }
                        });
                    }
                }
            }
            linkDatamap.values().forEach(list -> {
                if (!list.isEmpty()) {
                    adjustDatas.addAll(list);
                }
            });
        } else {
            adjustDatas.addAll(sourceDataList);
        }
        // 显示多币别时只取默认币分录
        DynamicObjectCollection defaultCurrencyAdjustDatas =
            isDisplayMultiCurrency ? getDefaultCurrencyRows(adjustDatas) : adjustDatas;
        Map<String, Integer> indexMap = acFModel.getIndexMap();

        if (defaultCurrencyAdjustDatas != null) {
            // 填写数据
            int blankLine = 0;
            // Sheet row 0 is the header, so data starts at row 1. blankLine counts the separators
            // inserted so far, and each entry lands on row + blankLine. For groups G1, G1, G2 the
            // rows are 1 and 2, a separator goes on 3, and G2 goes on 4.
            for (int row = 1; row <= defaultCurrencyAdjustDatas.size(); row++) {
                DynamicObject adjustData = defaultCurrencyAdjustDatas.get(row - 1);
                int current = adjustData.getInt(ENTRYSOURCE);
                if (row > 1 && !adjustData.getString(GRPUPNUM)
                    .equals(defaultCurrencyAdjustDatas.get(row - 2).getString(GRPUPNUM))) {
                    // The separator spans every column of the sheet.
                    for (int j = 0; j < sheet.getMaxColumnCount(); j++) {
                        acFModel.setCellValue(row + blankLine, j, "---------------------------------------", true);
                    }
                    blankLine++;
                }
                // 在分组号单元格缓存调整项id
                Cell cell = acFModel.setCellValue(row + blankLine, indexMap.get(GRPUPNUM), adjustData.getString(GRPUPNUM));
                cell.setUserObject(ADJUSTDATA_INFO_INNER_CELL, setAdjustDataInfo(adjustData));
                cell = acFModel.setCellValue(row + blankLine, indexMap.get(SEQ), adjustData.getString(SEQ));
                // A dseq without a dash marks a source row, so "3" gets the issource flag and
                // "3-1" does not.
                if (StringUtils.isNotEmpty(adjustData.getString(SEQ)) && !adjustData.getString(SEQ).contains("-")) {
                    cell.setUserObject("issource", true);
                }
                cell = acFModel.setCellValue(row + blankLine, indexMap.get(DESCRIPTION), adjustData.getString(DESCRIPTION));
                // 维度数据
                for (SpreadDimensionEntry spread : adjust.getSpreadDimensionEntries()) {
                    Dimension dimension = spread.getDimension();
                    String minNumber;
                    int index;
                    // The data field holding a dimension's member is "merge" for the parent
                    // organisation. For other dimensions it is the fieldmapped name, or else the
                    // lower-case dimension number, read as "<name>.id" (for example Account gives
                    // "account.id"). Rows with no member there leave the cell empty.
                    if (MERGENODE.equals(spread.getNumber())) { // 父组织维度比较特殊，number为组织维度
                        minNumber = "merge";
                        index = indexMap.get(MERGENODE);
                    } else {
                        minNumber = StringUtils.isEmpty(dimension.getFieldmapped()) ? dimension.getNumber().toLowerCase(Locale.ENGLISH) : dimension.getFieldmapped();
                        index = indexMap.get(dimension.getNumber());
                    }
                    if (adjustData.get(minNumber + ".id") == null) {
                        continue;
                    }
                    cell = acFModel.setDimensionCellValue(row + blankLine, index, dimension,
                        adjustData.getLong(minNumber + ".id"), null);
                }
                acFModel.setCellValue(row + blankLine, indexMap.get(CVTBEFOREDEBIT), adjustData.getBigDecimal(CVTBEFOREDEBIT));
                acFModel.setCellValue(row + blankLine, indexMap.get(CVTBEFORECREDIT), adjustData.getBigDecimal(CVTBEFORECREDIT));
                acFModel.setCellValue(row + blankLine, indexMap.get(CVTBEFORESUMMONEY), adjustData.getBigDecimal(CVTBEFORESUMMONEY));

                acFModel.setCellValue(row + blankLine, indexMap.get(RATE), adjustData.getBigDecimal(RATE));
                acFModel.setCellValue(row + blankLine, indexMap.get(DEBIT), adjustData.getBigDecimal(DEBIT));
                acFModel.setCellValue(row + blankLine, indexMap.get(CREDIT), adjustData.getBigDecimal(CREDIT));
                cell = acFModel.setCellValue(row + blankLine, indexMap.get(SUMMONEY), adjustData.getBigDecimal(SUMMONEY));
                // The total cell also keeps the row's rule expression as a user object.
                cell.setUserObject(RULEEXPR, adjustData.getString(RULEEXPR));

                // 绘制换算信息
                if (isDisplayMultiCurrency && dimMembers != null) {
                    String grpNum = adjustData.getString(GRPUPNUM);
                    String seq = adjustData.getString(SEQ);
                    Long id = adjustData.getLong("id");
                    // 获取同一个grpNum和seq的币别分录，将其关于换算后列的数据渲染到同一行
                    for (DynamicObject cvtAdjustData : adjustDatas) {
                        String cvtGrpNum = cvtAdjustData.getString(GRPUPNUM);
                        String cvtSeq = cvtAdjustData.getString(SEQ);
                        Long cvtId = cvtAdjustData.getLong("id");
                        String cvtCurrencyNumber = cvtAdjustData.getString("currency.number");
                        if (cvtGrpNum.equals(grpNum) && cvtSeq.equals(seq) && !cvtId.equals(id)) { // 找到同一个组的分录，渲染
                            acFModel.setCellValue(row + blankLine, indexMap.get(getColumnKey(RATE, cvtCurrencyNumber)),
                                cvtAdjustData.getBigDecimal(RATE));
                            acFModel.setCellValue(row + blankLine, indexMap.get(getColumnKey(DEBIT, cvtCurrencyNumber)),
                                cvtAdjustData.getBigDecimal(DEBIT));
                            acFModel.setCellValue(row + blankLine, indexMap.get(getColumnKey(CREDIT, cvtCurrencyNumber)),
                                cvtAdjustData.getBigDecimal(CREDIT));
                            acFModel.setCellValue(row + blankLine, indexMap.get(getColumnKey(SUMMONEY, cvtCurrencyNumber)),
                                cvtAdjustData.getBigDecimal(SUMMONEY));
                        }
                    }
                }
                acFModel.setCellValue(row + blankLine, indexMap.get(ENTRYROWTYPE),
                    adjustData.getString(ENTRYROWTYPE));
                acFModel.setCellValue(row + blankLine, indexMap.get(ENTRYSOURCE),
                    adjustData.getString(ENTRYSOURCE));
                acFModel.setCellValue(row + blankLine, indexMap.get(LINKSOURCE),
                    adjustData.getString(LINKSOURCE));
                acFModel.setCellValue(row + blankLine, indexMap.get(ISCHANGED),
                    adjustData.getString(ISCHANGED));
                acFModel.setCellValue(row + blankLine, indexMap.get(CALCULATE_CONTENT),adjustData.getString(CALCULATE_CONTENT));
                // Entry sources 2, 4 and 6 get no row colour. For other rows, row type "2" is
                // shaded orange and locked. Any other row type is shaded grey when linkage is
                // shown or the page is not the source page.
                if (current != 2 && current != 4 && current != 6) { // 分录来源为2、4、6以外的行按行类型着色
                    int colMax = acFModel.getCurrentMaxCol();
                    if ("2".equals(adjustData.getString(ENTRYROWTYPE))) {// 行类型为2的行着色并锁定
                        acFModel.setCellColorStyle(row + blankLine, 1, 0, colMax, "#ffd4aa", 0);
                        acFModel.setCellLock(row + blankLine, 1, 0, colMax);
                    } else {
                        if (isIncludeLinkage || !isSourcePage) {
                            acFModel.setCellColorStyle(row + blankLine, 1, 0, colMax, "#cccccc", 0);
                        }
                    }
                }
            }
            // 数据行数超出模板行数时追加行
            int appendRows = acFModel.getMaxRow() - (defaultCurrencyAdjustDatas.size() + blankLine + 200);
            if (appendRows < 0) {
                LinkedHashMap<String, Object> count = new LinkedHashMap<>(16);
                count.put("count", appendRows * -1);
                SpreadClientInvoker.invokeAppendRows(acFModel.getView().getService(IClientViewProxy.class),
                    acFModel.getSpreadkey(), count);
            }
            // Runs once after all cells of all rows have been set.
            acFModel.invokeCommands();
        }
    }

    /**
     *
     * @param cell
     * @param bigDecimal
     */
    public static void setBigDecimalValue(Cell cell, BigDecimal bigDecimal) {
        // Shows the value and also keeps the same BigDecimal under REALVALUE as a user object.
        cell.setValue(bigDecimal);
        cell.setUserObject(REALVALUE, bigDecimal);
    }

    /**
     * 创建或获取维字段的索引，维成员number-》索引，其他字段直接number等于number
     * @param effectiveSheet
     * @return
     */
    public static Map<String, Integer> createOrGetIndexMap(Sheet effectiveSheet) {
        // Reads the header row 0. Columns whose sign starts with "bcm_", other than the parent
        // organisation, are keyed by the number of the cell's first dimension, such as "Account".
        // All other marked columns are keyed by the sign itself, such as "debit" or
        // "bcm_mergenode". LinkedHashMap keeps column order, and transSheetToEntry relies on that
        // order.
        Map<String, Integer> indexMap = new LinkedHashMap<>(16);
        String sign;
        for (int i = 0; i < effectiveSheet.getMaxColumnCount(); i++) {
            Cell cell = effectiveSheet.getCell(0, i);
            if (cell != null && cell.getUserObject("entitysign") != null) {
                sign = (String) cell.getUserObject("entitysign");
                if (StringUtils.isNotEmpty(sign) && sign.startsWith("bcm_") && !MERGENODE.equals(sign)) {
                    indexMap.put(cell.getDimension(0).getNumber(), i);
                } else {
                    indexMap.put(sign, i);
                }
            }
        }
        return indexMap;
    }
	/**
     * 获取维字段的索引，维成员number-》索引，其他字段直接number等于number
	 * @param effectiveSheet
	 * @return
	 */
	public static Map<Integer, String> createOrGetSignMap(Sheet effectiveSheet) {
		// The reverse of createOrGetIndexMap, mapping column index to the same keys, built by the
		// same rule.
		Map<Integer, String> indexMap = new HashMap<>(16);
		String sign;
		Cell cell;
		for (int i = 0; i < effectiveSheet.getMaxColumnCount(); i++) {
			cell = effectiveSheet.getCell(0, i);
			if (cell != null && cell.getUserObject("entitysign") != null) {
                sign = (String) cell.getUserObject("entitysign");
                if (StringUtils.isNotEmpty(sign) && sign.startsWith("bcm_") && !MERGENODE.equals(sign)) {
                    indexMap.put(i, cell.getDimension(0).getNumber());
                } else {
					indexMap.put(i, sign);
				}
			}
		}
		return indexMap;
	}

    /**
     * 获取默认币别分录数据
     * @param adjustDatas
     * @return
     */
    private static DynamicObjectCollection getDefaultCurrencyRows(DynamicObjectCollection adjustDatas){
        // Null for a null or empty list, otherwise the default-currency rows.
        DynamicObjectCollection cvtAdjustDatas = null;
        if(adjustDatas != null && adjustDatas.size() > 0){
            cvtAdjustDatas = getCvtCurrencyRows(adjustDatas);
        }
        return cvtAdjustDatas;
    }
    /**
     * 筛选默认币别分录数据
     * @param adjustDatas     所有调整项数据
     * @return
     */
    private static DynamicObjectCollection getCvtCurrencyRows(DynamicObjectCollection adjustDatas){
        // Keeps the rows whose isdefaultcurrency flag is true, in their original order.
        DynamicObjectCollection cvtAdjustDatas = new DynamicObjectCollection();
        if(adjustDatas != null && adjustDatas.size() > 0){
            for(DynamicObject adjustData : adjustDatas){
                if (adjustData.getBoolean(IS_DEFAULT_CURRENCY)) {
                    cvtAdjustDatas.add(adjustData);
                }
            }
        }
        return cvtAdjustDatas;
    }
    /**
     * 缓存调整项的主键id信息
     * @param adjustData
     * @return
     */
    private static Map<String, Object> setAdjustDataInfo(DynamicObject adjustData){
        // Only the row id is cached, and it is read back through getAdjustDataFromGroupNumCell.
        Map<String, Object> adjustInfo = new HashMap<>(16);
        adjustInfo.put("id", adjustData.getLong("id"));
        return adjustInfo;
    }
    /**
     * 组装单元格更新值的参数
     * @param r
     * @param c
     * @param value
     * @return
     */
    public static Map<String, Object> packedUpdateCellMap(int r, int c, Object value) {
        // One cell update in the shape the client update-value method takes: row, column and
        // value, under the keys of SpreadProperties.UpdataValueMethod. setCvtBeforeColText sends a
        // list of these.
        Map<String, Object> valMap = new HashMap<>(16);
        valMap.put(SpreadProperties.UpdataValueMethod.R.k(), r);
        valMap.put(SpreadProperties.UpdataValueMethod.C.k(), c);
        valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
        return valMap;
    }

    public static Map<String, Object> packedUpdateCellBackColorMap(int r, int c, int rLength, int cLength, String color) {
        // One range of rLength rows by cLength columns starting at (r, c), paired with a
        // background colour style.
        Map<String, Object> features = new HashMap<>(16);
        List<Map<String, Object>> rangeList = new ArrayList<>(10);
        Map<String, Object> rangeMap = new HashMap<>(16);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(), r);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), c);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), rLength);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(), cLength);
        rangeList.add(rangeMap);
        Map<String, Object> styleMap = new HashMap<>(16);
        styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), color);
        features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
        features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
        return features;
    }

    public static Map<String, Object> packedSelectCellMap(int r, int c, int rLength, int cLength) {
        // A range starting at (r, c) spanning rLength rows and cLength columns, under the
        // FieldInsertMethod keys.
        Map<String, Object> params = new HashMap<>(16);
        params.put(SpreadProperties.FieldInsertMethod.R.k(), r);
        params.put(SpreadProperties.FieldInsertMethod.C.k(), c);
        params.put(SpreadProperties.FieldInsertMethod.RC.k(), rLength);
        params.put(SpreadProperties.FieldInsertMethod.CC.k(), cLength);
        return params;
    }

    public static int getMaxGroupIndex(long adjustid) {
        QFBuilder qf = new QFBuilder();
        qf.add("adjust", "=", adjustid);
        // Reads the group numbers of every row of the adjustment, in every currency.
        DynamicObjectCollection cols =
            QueryServiceHelper.query("bcm_rptadjustdata", GRPUPNUM, qf.toArray(), "groupnum desc");
        int i = 0;
        for (DynamicObject obj : cols) {
            String group = obj.getString(GRPUPNUM);
            // Group numbers look like "G12-..."; the digits after G and before the first dash give
            // the maximum, for example "G12-3" gives 12. Anything not in that form is ignored. The
            // descending sort is on the string, so "G9" ranks above "G12"; every row is checked.
            if (StringUtils.isNotEmpty(group) && group.startsWith("G")) {
                String gNum = group.split("-")[0];
                String seqSuffix = gNum.substring(1, gNum.length());
                if (seqSuffix.matches("^[0-9]+$")) {
                    i = Math.max(i, Integer.parseInt(seqSuffix));
                }
            }
        }
        // 0 when no row has a group number of the G-number form.
        return i;
    }

    /**
     * 设置业务类型下拉项
     * @param dataModel
     * @param ce
     * @param modelId
     * @param orgIsLeaf
     * @param isAdd
     * @param value
     * @param iscontainslevel
     */
    public static List<ComboItem> setBusinessType(IDataModel dataModel, ComboEdit ce, long modelId,
            boolean orgIsLeaf, boolean isAdd, Object value, boolean iscontainslevel) {
        // Passes isKeyIndex false, so the selected value is stored as the business type name.
        return setBusinessType(dataModel, ce, modelId, orgIsLeaf, isAdd, value, iscontainslevel, false);
    }

	public static List<Pair<LocaleString, String>> getBussinessType(long modelId, boolean orgIsLeaf) {
		// Model 0 has no business types, and an immutable empty list is returned.
		if (modelId == 0L) {
			return Collections.emptyList();
		}
		// Three types are always excluded. If the EJE process member of the model is a leaf, the
		// five offset types are excluded too; otherwise the adjust-offset-level type is.
		// findProcessMemberByNum must return a node for EJE.
		Set<String> noContainsPr = new HashSet<>(16);
		noContainsPr.add(BusinessTypeEnum.RPTADJUSTSELFLEVEL.getName());
		noContainsPr.add(BusinessTypeEnum.ADJUSTCROSSLEVEL.getName());
		noContainsPr.add(BusinessTypeEnum.PADJ.getName());
		IDNumberTreeNode eje = MemberReader.findProcessMemberByNum(MemberReader.findModelNumberById(modelId), "EJE");
		if (eje.isLeaf()) {
			noContainsPr.add(BusinessTypeEnum.OFFSETEICA.getName());
			noContainsPr.add(BusinessTypeEnum.OFFSETEIT.getName());
			noContainsPr.add(BusinessTypeEnum.OFFSETEOE.getName());
			noContainsPr.add(BusinessTypeEnum.OFFSETECF.getName());
			noContainsPr.add(BusinessTypeEnum.OFFSETEOther.getName());
		} else {
			noContainsPr.add(BusinessTypeEnum.ADJUSTOFFSETLEVEL.getName());
		}
		// The CM005 configuration can rename types (showname) or hide them (isshow). Types with no
		// configuration entry are shown under their enum text.
		QFBuilder qf = new QFBuilder("model", "=", modelId).add("number", "=", "CM005");
		DynamicObject bizTypeConfig = BusinessDataServiceHelper.loadSingle("bcm_adjustbiztypeconfig",
				"entryentity.businesstypevalue,entryentity.showname,entryentity.isshow", qf.toArray());
		Map<String, DynamicObject> num2BizMap = new HashMap<>(16);
		if (bizTypeConfig != null) {
			bizTypeConfig.getDynamicObjectCollection("entryentity")
					.forEach(entry -> num2BizMap.put(entry.getString("businesstypevalue"), entry));
		}
		List<Pair<LocaleString, String>> items = new ArrayList<>(10);
		for (BusinessTypeEnum p : BusinessTypeEnum.values()) {
			DynamicObject config = num2BizMap.get(p.getName());
			boolean isShow = !noContainsPr.contains(p.getName()) && (config == null || config.getBoolean("isshow"));
			// For a leaf organisation only EADJ and RADJ can remain, and they are still subject to
			// the exclusions and configuration above.
			if (orgIsLeaf) {
				isShow &= BusinessTypeEnum.EADJ.getName().equals(p.getName())
						|| BusinessTypeEnum.RADJ.getName().equals(p.getName());
			}
			if (isShow) {
				// Each pair carries the display label first and the type name second, in enum
				// order.
				Pair<LocaleString, String> pair = Pair.onePair(
						new LocaleString(config == null ? p.getText() : config.getString("showname")), p.getName());
				items.add(pair);
			}
		}
		return items;
	}

	/**
	 *
	 * @param dataModel
	 * @param ce
	 * @param modelId
	 * @param orgIsLeaf
	 * @param isAdd
	 * @param value
	 * @param iscontainslevel
	 * @param isKeyIndex      是否只需要主键值
	 */
	public static List<ComboItem> setBusinessType(IDataModel dataModel, ComboEdit ce, long modelId,
			boolean orgIsLeaf, boolean isAdd, Object value, boolean iscontainslevel, boolean isKeyIndex) {
		// Fills the combo and sets bussnesstype. A new record takes the first item, or null when
		// there are none. An existing record with a value keeps that value, except that a leaf
		// organisation takes the first item. An empty value leaves the field unchanged.
		List<ComboItem> items = new ArrayList<>(10);
		List<Pair<LocaleString, String>> bussinessType = getBussinessType(modelId, orgIsLeaf);
		for (Pair<LocaleString, String> pair : bussinessType) {
			items.add(new ComboItem(pair.p1, pair.p2));
		}
		ce.setComboItems(items);
		String addSelect = items.isEmpty() ? null : items.get(0).getValue();
		if (isAdd) {
			// A new record selects the first allowed type, stored as the name even when isKeyIndex
			// is true.
			dataModel.setValue("bussnesstype", addSelect);
		} else if (StringUtils.isNotEmpty((String) value)) {
			// For a leaf organisation an existing value is replaced by the first allowed type
			// whatever value was passed.
			if (orgIsLeaf) {
				dataModel.setValue("bussnesstype",
						getBusinessTypeKey(addSelect, isKeyIndex));
			} else {
				dataModel.setValue("bussnesstype", getBusinessTypeKey((String) value, isKeyIndex));
			}
		}
		return items;
	}

	/**
	 * 从已有的业务类型下拉值里面获取业务类型集合
	 * 
	 * @param itemList
	 * @return
	 */
	public static Set<String> getBussnesstypesFromCombo(List<ComboItem> itemList) {
		// Null or empty input gives a new empty HashSet, so callers can add to it.
		if (itemList == null || itemList.isEmpty()) {
			return new HashSet<>();
		} else {
			return itemList.stream().map(ComboItem::getValue).collect(Collectors.toSet());
		}
	}

	/**
	 * key值
	 * 
	 * @param businesstypevalue
	 * @param isKeyIndex
	 * @return
	 */
	private static String getBusinessTypeKey(String businesstypevalue, boolean isKeyIndex) {
		// With isKeyIndex the enum index found by name is stored, otherwise the name itself.
		return isKeyIndex ? BusinessTypeEnum.searchByName(businesstypevalue).getIndex() : businesstypevalue;
	}

	/**
	 * 设置换算前金额首列名称
	 *
	 * @param sheet             表单对象
	 * @param indexMap          列对应索引值
	 * @param srcCurrencyName   换算前币别
	 * @param currencyName      换算后币别
	 */
	public static void setCvtBeforeColText(Sheet sheet, Map<String, Integer> indexMap,
										   String srcCurrencyName, String currencyName, IClientViewProxy view, String spreadKey) {
		// Sets header texts on row 0. The before-conversion headers and the rate header are
		// written only when both currency names are known. For example, source USD and target EUR
		// give "汇率(USD->EUR)" and "折算前借方(USD)". Debit, credit and total get "(EUR)", or no suffix
		// when the target is null. Widths are 150 with a target name, otherwise 100.
		Integer beforeDebitColIndex = indexMap.get(CVTBEFOREDEBIT);
		Integer beforeCreditColIndex = indexMap.get(CVTBEFORECREDIT);
		Integer beforeSummoneyColIndex = indexMap.get(CVTBEFORESUMMONEY);
		Integer rate = indexMap.get(RATE);
		Integer debitColIndex = indexMap.get(DEBIT);
		Integer creditColIndex = indexMap.get(CREDIT);
		Integer summoneyColIndex = indexMap.get(SUMMONEY);
		List<Map<String, Object>> cellValues = new ArrayList<>(10);
		String suffix = currencyName != null ? "(" + currencyName + ")" : "";
		if (srcCurrencyName != null && currencyName != null) {
			String msg1 = ResManager.loadKDString("折算前借方","AdjustModelUtil_15", "fi-bcm-formplugin");
			String msg2 = ResManager.loadKDString("折算前贷方","AdjustModelUtil_16", "fi-bcm-formplugin");
			String msg3 = ResManager.loadKDString("折算前金额","AdjustModelUtil_17", "fi-bcm-formplugin");
			String msg4 = ResManager.loadKDString("汇率", "AdjustModelUtil_11", "fi-bcm-formplugin");
			cellValues.add(packedUpdateCellMap(0, beforeDebitColIndex, msg1 + "(" + srcCurrencyName + ")"));
			cellValues.add(packedUpdateCellMap(0, beforeCreditColIndex, msg2 + "(" + srcCurrencyName + ")"));
			cellValues.add(packedUpdateCellMap(0, beforeSummoneyColIndex, msg3 + "(" + srcCurrencyName + ")"));
			cellValues.add(packedUpdateCellMap(0, rate, msg4 + "(" + srcCurrencyName + "->" + currencyName + ")"));
			}
        String msg5 = ResManager.loadKDString("借方","AdjustModelUtil_12", "fi-bcm-formplugin");
        String msg6 = ResManager.loadKDString("贷方","AdjustModelUtil_13", "fi-bcm-formplugin");
        String msg7 = ResManager.loadKDString("金额","AdjustModelUtil_14", "fi-bcm-formplugin");
		cellValues.add(packedUpdateCellMap(0, debitColIndex, msg5 + suffix));
		cellValues.add(packedUpdateCellMap(0, creditColIndex, msg6 + suffix));
		cellValues.add(packedUpdateCellMap(0, summoneyColIndex, msg7 + suffix));
		SpreadClientInvoker.invokeUpdataValueMethod(view, spreadKey, cellValues);
		setAddColumnWidth(new int[] { beforeDebitColIndex, beforeCreditColIndex, beforeSummoneyColIndex, rate, debitColIndex, creditColIndex, summoneyColIndex },
				currencyName != null ? 150 : 100, view, spreadKey);
	}
	/**
     *
	 * @param view 变更币别的组件
	 * @param adjust 调整项对象
	 * @param sheet 表格对象
	 * @param indexMap 数据索引对应集合key:数据key，value:索引值
	 * @param srcCurrencyName 换算前币别名称
	 * @param cvtCurrNum 换算后币别
	 * @param viewProxy 视图变更对象
	 * @param spreadKey 表格key
	 */
	public static void setCvtColumnTextByMultipleCurrency(AbstractBaseFormPlugin view, AdjustModel adjust, Sheet sheet,
			Map<String, Integer> indexMap, String srcCurrencyName, String cvtCurrNum, IClientViewProxy viewProxy,
			String spreadKey) {
		// The currencies are looked up as in buildSpreadNoLoadData. When the adjustment has no
		// business type yet, the one passed to the page is used.
		List<DimMember> dimMembers = RptAdjustEntryCopyHelper.getMultipleCurrency(view.getModelId(),
				adjust.getMergeId(),
				adjust.getBussnesstype() == null
						? (String) view.getView().getFormShowParameter().getCustomParam("bussnesstype")
						: adjust.getBussnesstype());
		List<Map<String, Object>> cellValues = new ArrayList<>(10);
		// Every currency except cvtCurrNum gets headers on its four columns (rate_X, debit_X,
		// credit_X, summoney_X), for example "汇率(USD->HKD)" and "借方(HKD)". Widths are set for each
		// currency as it goes, while the header values are sent once at the end. cvtCurrNum must
		// not be null.
		for (IDimMember member : dimMembers) {
			String number = member.getNumber();
			String name = member.getName();
			String suffix = name != null ? "(" + name + ")" : "";
			if (!cvtCurrNum.equals(number)) {
				Integer rate = indexMap.get(getColumnKey(RATE, number));
				Integer debitColIndex = indexMap.get(getColumnKey(DEBIT, number));
				Integer creditColIndex = indexMap.get(getColumnKey(CREDIT, number));
				Integer summoneyColIndex = indexMap.get(getColumnKey(SUMMONEY, number));
				String msg1 = ResManager.loadKDString("汇率", "AdjustModelUtil_11", "fi-bcm-formplugin");
				String msg2 = ResManager.loadKDString("借方","AdjustModelUtil_12", "fi-bcm-formplugin");
				String msg3 = ResManager.loadKDString("贷方","AdjustModelUtil_13", "fi-bcm-formplugin");
				String msg4 = ResManager.loadKDString("金额","AdjustModelUtil_14", "fi-bcm-formplugin");
				cellValues.add(packedUpdateCellMap(0, rate, msg1 + "(" + srcCurrencyName + "->" + member.getName() + ")"));
				cellValues.add(packedUpdateCellMap(0, debitColIndex, msg2 + suffix));
				cellValues.add(packedUpdateCellMap(0, creditColIndex, msg3 + suffix));
				cellValues.add(packedUpdateCellMap(0, summoneyColIndex, msg4 + suffix));
				setAddColumnWidth(new int[] { rate, debitColIndex, creditColIndex, summoneyColIndex }, 150, viewProxy, spreadKey);
			}
		}
		SpreadClientInvoker.invokeUpdataValueMethod(viewProxy, spreadKey, cellValues);
	}
	// 初始化换算前-借贷列
	// 多币别才进行
	public static void initColText(AdjustModel adjustModel, Sheet sheet, Map<String, Integer> indexMap,
			IClientViewProxy view, String spreadKey) {
		// 判断是否暂存
		long cvtBeforeCurrencyId = adjustModel.getCvtBeforeCurrencyId();
		// Saved sheets already carry their headers, and a zero source currency id means single
		// currency, so nothing is done in either case.
		if (!StringUtils.isEmpty(adjustModel.getSpreadJson()) || (cvtBeforeCurrencyId == 0)) { // 已暂存或非多币别，返回
			return;
		}
		// 根据币别字段id，从缓存中获取该值
		List<CommDimensionEntry> commDimensionEntries = adjustModel.getCommDimensionEntries();
		String currencyName = null;
		// The target name comes from the Currency common entry, which must have a member. For EC
		// it is the organisation's currency for the adjustment's year and period. Without a
		// Currency entry the name stays null, and only the unsuffixed debit, credit and total
		// headers are set.
		for (CommDimensionEntry cd : commDimensionEntries) {
			if ("Currency".equals(cd.getDimension().getNumber())) {
				if ("EC".equals(cd.getMember().getNumber())) {
					currencyName = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(adjustModel.getBelongOrg(),
							adjustModel.getYearId(), adjustModel.getPeriodId()).getString("name");
				} else {
					currencyName = cd.getMember().getName();
                }
				break;
			}
		}
		// The source currency is loaded by id from the cache and must exist.
		DynamicObject srcCurrency = BusinessDataServiceHelper.loadSingleFromCache(cvtBeforeCurrencyId, "bcm_currencymembertree", "name");
		setCvtBeforeColText(sheet, indexMap, srcCurrency.getString("name"), currencyName, view, spreadKey);
	}
	
	public static LinkedHashMap<String, Map<String, Object>> transSheetToEntry(Sheet sheet, boolean hasFormula) {
		// Reads rows 1 to getMaxRowCount into a map keyed by row number as a string ("1", "2", …).
		// Each row maps column keys, in column order, to the cell's member id when a membid is
		// stored, otherwise to its value. Empty rows are included. With hasFormula, non-member
		// cells become {value, formula} maps.
		LinkedHashMap<String, Map<String, Object>> result = new LinkedHashMap<>();
		Map<String, Integer> indexMap = createOrGetIndexMap(sheet);
		int maxRow = sheet.getMaxRowCount();
		Cell selectCell;
		Map<String, Object> rowValue;
		int col = 0;
		for (int row = 1; row <= maxRow; row++) {
			rowValue = new LinkedHashMap<>();
			// The parent organisation is put first in each row map and skipped in the loop below.
			// Every column in the index map must have a cell on every row.
			if (indexMap.containsKey(MERGENODE)) {
				selectCell = sheet.getCell(row, indexMap.get("bcm_mergenode"));
				rowValue.put(MERGENODE,
						selectCell.getUserObject("membid") == null ? selectCell.getValue()
								: selectCell.getUserObject("membid"));
			}
			for (Map.Entry<String, Integer> entry : indexMap.entrySet()) {
				if (entry.getKey().equals(MERGENODE))
					continue;
				col = indexMap.get(entry.getKey());
				selectCell = sheet.getCell(row, col);
				if (hasFormula && selectCell.getUserObject("membid") == null) {
					Map<String, Object> map = new HashMap<>();
					map.put("value", selectCell.getValue());
					map.put("formula", selectCell.getFormula());
					rowValue.put(entry.getKey(), map);
				} else {
					rowValue.put(entry.getKey(),
							selectCell.getUserObject("membid") == null ? selectCell.getValue()
									: selectCell.getUserObject("membid"));
				}
			}
			result.put(Integer.toString(row), rowValue);
		}
		return result;
	}

	/**
	 * 从分组号所在单元格取调整项信息
	 * @param groupNumCell
	 * @return
	 */
	public static Map<String, Object> getAdjustDataFromGroupNumCell(Cell groupNumCell) {
		// Rows written by fillAdjustData carry the id under ADJUSTDATA_INFO_INNER_CELL. Otherwise
		// the "linkageInfo" object is used, and the result is null when neither is present.
		Map<String, Object> adjust = (Map<String, Object>) groupNumCell.getUserObject(AdjustModelUtil.ADJUSTDATA_INFO_INNER_CELL);
		if (adjust == null) {
			adjust = (Map<String, Object>) groupNumCell.getUserObject("linkageInfo");
		}
		return adjust;
	}
}
