package kd.fi.bcm.business.invest.sheet;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustClearServiceHelper;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.ExtDimensionHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.elimination.model.GenerateContext;
import kd.fi.bcm.business.invest.extdim.InvExtDataSaveService;
import kd.fi.bcm.business.invest.extdim.InvExtDataServiceHelper;
import kd.fi.bcm.business.invest.extdim.model.InvEDResultSet;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.business.invest.helper.InvRelationTypeHelper;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestSpreadFormulaHandler;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateService;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.bizrule.BizRuleServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invlimsheet.InvExtDataConstant;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant.BillStatusEnum;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant.EexcRuleTypeEnum;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant.FloatFeildEnum;
import kd.fi.bcm.common.constant.invest.invtemplate.InvSetOrderConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant.CatalogEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.enums.invest.SheetStatusEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

import org.apache.commons.collections.CollectionUtils;

public class InvElimPaperGenerateService {
    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(InvElimPaperGenerateService.class);
    public static final String NUMBER = "number";
    /**
     * Carries the model, scenario, year, period and org unit ids given to the constructor; every
     * query and rule parameter in this class reads them from here.
     */
    protected GenerateContext ctx;
    // 需要删除的底稿id
    private Set<Long> delSheetPks;
    // 底稿关联的调整分录id
    private Set<Long> delEntryPks;
    // 底稿关联的扩展数据id
    private Set<Long> delExtendDataPKs;
    // 需要生成的模板
    List<DynamicObject> needCreateTemps;
    // 指定流程
    private List<String> specifiedProcess = null;
    // 模板对应的打开时执行规则
    private Map<Long, List<DynamicObject>> templateRuleWhenOpenGroup;
    // 模板对应的手工执行规则
    private Map<Long, List<DynamicObject>> templateRuleByManualGroup;
    // 把模板按流程分组
    private Map<String, List<DynamicObject>> templateGroupByProcess;
    // 模板对应的投资关系类型
    private Map<Long, List<DynamicObject>> temp2RelationType;
    // 配置的取数顺序
    private DynamicObjectCollection templateOrderSet;
    // 指定更新的底稿
    private Collection<Long> paper2DeleteIds;
    
    // 指定模板生成
    private Set<String> templateList;

    public Set<String> getTemplateList() {
		return templateList;
	}

	public void setTemplateList(Set<String> templateList) {
		this.templateList = templateList;
	}

	/**
	 * When true (the default), templates with no matching relation get no sheet, and every
	 * collected sheet is deleted; when false, templateList narrows both the templates used and the
	 * sheets deleted, and templates with no relations still get an empty sheet.
	 */
	private Boolean isInvestGenWay=true;
	
	private boolean hasInvTempCatalog  = true;
    
    /**
     * User-object keys on sheet 0 that buildPaper sets to null when a template is generated with
     * no relations.
     */
    public static final String NEWDATA_2_0 = "NEWDATA_2.0";
    public static final String NEWDATA = "NEWDATA";

    public void setInvestGenWay(Boolean investGenWay) {
		isInvestGenWay = investGenWay;
	}

	/**
	 * The account cells are collected by their "number" and only kept if they also carry an "id";
	 * the ext members found for those numbers under the template then overwrite each cell's "id".
	 * saveExtData relies on this, because saveData later looks up extMemberMap by the cell id.
	 * When two cells share a number, only the last one seen is updated.
	 */
	public static DynamicObjectCollection getSheetExtMember(Sheet sheet, long modelId, long templateId) {
        InvPaperSheetIteratorService invPaperSheetIteratorService = new InvPaperSheetIteratorService(sheet, getSpreadType(sheet, templateId));
        Set<String> extNumbers = new HashSet<>(16);
        Map<String, Cell> number2Cell = new HashMap<>(16);

        invPaperSheetIteratorService.iterationAccCell((accCell) -> {
            String number = (String)accCell.getUserObject("number");
            Long id = (Long)accCell.getUserObject("id");
            if (StringUtils.isNotEmpty(number) && id != null) {
                extNumbers.add(number);
                number2Cell.put(number, accCell);
            }
        });
        DynamicObjectCollection member = ExtDimensionHelper.getSheetExtMemberByTemplate(modelId, extNumbers, templateId);

        for(DynamicObject dynamicObject : member) {
            long id = dynamicObject.getLong("id");
            Object number = dynamicObject.get("number");
            Cell cell = number2Cell.get(number);
            cell.setUserObject("id", id);
        }

        return member;
    }

    /**
     * A spread type stored on the sheet wins; only when it is absent is it queried from the
     * template, which is why buildPaper stores it on sheet 0 before any iteration.
     */
    public static String getSpreadType(Sheet sheet, long templateId) {
        return Objects.isNull(sheet.getUserObject("spreadtype")) ? PaperTemplateService.querySpreadType(templateId) : (String)sheet.getUserObject("spreadtype");
    }

    /**
     * Returns 0 before any delete collection has run, because the set is still null.
     */
    public int delSheetCount() {
        return this.delSheetPks == null ? 0 : this.delSheetPks.size();
    }

    public int delEntryCount() {
        return this.delEntryPks == null ? 0 : this.delEntryPks.size();
    }

    /**
     * Only the context is built here; templates, rules and relations are loaded later by init,
     * inside generatePaper.
     */
    public InvElimPaperGenerateService(Long modelId, Long scenarioId, Long fyId, Long periodId, Long unitId) {
        
        this.ctx = new GenerateContext(modelId, scenarioId, fyId, periodId, unitId);
        
    }

    /**
     * Order matters: fliterTemplate must fill needCreateTemps first, because the process grouping,
     * the relation-type map and the rule maps are all built from it. The data-fetch order set is
     * loaded first and is used later by resort.
     */
    private void init() {
        this.templateOrderSet = this.getTemplateOrderSet();
        List<DynamicObject> data = InvTemplateDistributionService.queryTemplateByEntityId(this.ctx.getModelId(), this.ctx.getOrgUnitId(), this.ctx.getFyId(), this.ctx.getPeriodId(), this.ctx.getScenarioId());
        // Narrowing applies only in non-invest mode with a non-empty list; for example,
        // templateList {"T1"} keeps just the assigned template numbered T1.
        if(!this.isInvestGenWay && CollectionUtils.isNotEmpty(this.templateList)) {
            data = (List)data.stream().filter((tpl) -> {
                return this.templateList.contains(tpl.getString("number"));
            }).collect(Collectors.toList());
        }
        this.fliterTemplate(data);
        this.templateGroupByProcess = this.getTemplateGroup(this.needCreateTemps);
        this.temp2RelationType = this.buildTemp2Relation();
        this.getTemplateRuleGroup();
    }

    /**
     * Loads the rule assignments for the chosen templates twice, once for open-time rules and once
     * for manual rules, and groups each by paper template id. A template with no rule has no key
     * in either map, and execBizRule treats that as "nothing to run".
     */
    private void getTemplateRuleGroup() {
        List<Long> templateIds = (List)this.needCreateTemps.stream().map((temp) -> {
            return Long.valueOf(temp.getLong("id"));
        }).collect(Collectors.toList());
        DynamicObjectCollection templateRuleWhenOpen = this.getTemplateAssignRule(templateIds, EexcRuleTypeEnum.EXECWHENOPEN.getCode());
        DynamicObjectCollection templateRuleByManval = this.getTemplateAssignRule(templateIds, EexcRuleTypeEnum.MANUAL.getCode());
        this.templateRuleWhenOpenGroup = (Map)templateRuleWhenOpen.stream().collect(Collectors.groupingBy((rule) -> {
            return Long.valueOf(rule.getLong("papertemplate"));
        }));
        this.templateRuleByManualGroup = (Map)templateRuleByManval.stream().collect(Collectors.groupingBy((rule) -> {
            return Long.valueOf(rule.getLong("papertemplate"));
        }));
    }

    /**
     * Overrides the process list from merge control; it affects which templates are generated and
     * which sheets and entries are deleted.
     */
    public void setSpecifiedProcess(List<String> process) {
        this.specifiedProcess = process;
    }

    public void setOrgUnitId(Long orgUnitId) {
        this.ctx.setOrgUnitId(orgUnitId);
    }

    /**
     * A copy of the specified list is returned, so callers can change it without touching the
     * field. Otherwise the nested elimination process lists are flattened in order, e.g.
     * [[A,B],[C]] gives [A,B,C]; duplicates are kept.
     */
    private List<String> getProcesses() {
        if (this.specifiedProcess != null) {
            return new ArrayList(this.specifiedProcess);
        } else {
            List<List<String>> elimProcess = MergeControlHelper.getUnitElimProcesses(this.ctx.getModelId());
            List<String> process = new ArrayList(10);
            elimProcess.stream().forEach((p) -> {
                p.stream().forEach((pro) -> {
                    process.add(pro);
                });
            });
            return process;
        }
    }

    /**
     * 生成底稿
     * @return Pair<生成底稿数量, 错误信息>, 错误信息可为空
     */
    public Pair<Integer, String> generatePaper() {
        // Resets the delete sets left from an earlier run on this instance, so the sets are
        // rebuilt from scratch for this run.
        this.clearCollection();
        QFilter qFilter = new QFilter("model", "=", this.ctx.getModelId());
        QFilter catalogFilter = new QFilter("number", "=", TemplateCatalogEnum.INVELIM.getNumber());
        DynamicObject tempCatalog = QueryServiceHelper.queryOne("bcm_papertemplatecatalog", "id", new QFilter[]{qFilter, catalogFilter});
        // When the model has no investment-elimination template catalog, nothing is deleted or
        // created, and the count -1 signals this with a null message.
        if (tempCatalog == null) {
            return Pair.onePair(-1, null);
        } else {
            init();
            this.deletePaperNormal(Collections.emptySet());
            return buildPaper();
        }
    }

    /**
     * Sets that were never created stay null; the collect methods replace them with new sets
     * anyway.
     */
    private void clearCollection() {
        if (CollectionUtils.isNotEmpty(this.delEntryPks)) {
            this.delEntryPks.clear();
        }

        if (CollectionUtils.isNotEmpty(this.delExtendDataPKs)) {
            this.delExtendDataPKs.clear();
        }

        if (CollectionUtils.isNotEmpty(this.delSheetPks)) {
            this.delSheetPks.clear();
        }

    }

    /**
     * Returns the number of sheets saved; the message part is null here. Each template yields at
     * most one new sheet, and sheets are saved one by one outside the deletion transaction.
     */
    private Pair<Integer, String> buildPaper() {
        // A shared org member is resolved to its base member, so relations are read and sheets
        // saved under the base entity.
        Long orgId = this.getOrgId();
        InvestFormulaContext context = new InvestFormulaContext(this.ctx.getModelId(), this.ctx.getScenarioId(), this.ctx.getFyId(), this.ctx.getPeriodId());
        context.setCslschemeId(OrgServiceHelper.getCslSchemeId(this.ctx.getOrgUnitId()));
        context.setMergeOrgId(this.ctx.getOrgUnitId());
        // Static relations are keyed by the unit number derived from their relation type, and
        // change-type relations by their change type number. putAll lets a change-type key that
        // equals a relation key replace the static list.
        Map<String, List<InvLimSheetHeadInfo>> relasMap = this.getRelasMap(orgId);
        Map<String, List<InvLimSheetHeadInfo>> changeRelasMap = this.getChangeRelasMap(orgId);
        relasMap.putAll(changeRelasMap);
        this.clearErrorRelation(relasMap);
        int countSheet = 0;
        InvestSpreadFormulaHandler formulaHandler = new InvestSpreadFormulaHandler(context);
        List<String> processes = this.getProcesses();

        // Processes are handled in the order getProcesses returns; a process with no grouped
        // template is skipped.
        for(String process : processes) {
            List<DynamicObject> templates = (List)this.templateGroupByProcess.get(process);
            if (!CollectionUtils.isEmpty(templates)) {
                List<DynamicObject> templateSort = this.resort(templates);

                for(DynamicObject tmp : templateSort) {
                    List<DynamicObject> relationTypes = this.getRelationTypeIds(tmp);
                    List<InvLimSheetHeadInfo> relas = new ArrayList(16);
                    // Gathers the relations for every relation type linked to the template; a type
                    // missing from the map adds nothing.
                    InvRelationTypeHelper.foreachRelationType(relationTypes, (relationNumber) -> {
                        relas.addAll((Collection)relasMap.getOrDefault(relationNumber, Collections.emptyList()));
                    });
                    SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager((String)tmp.get("data"));

                    // The steps below depend on their order: floating rows must exist before rule
                    // results can be matched to their relation keys; open-time rules run before
                    // fillRuleResult2Sheet reads their output; formulas are calculated over the
                    // filled values; and saveExtData stores the calculated values before the
                    // manual rules run.
                    if (!relas.isEmpty()) {
                        String floatOrder = (String)tmp.get("floatfieldorder");
                        if (!StringUtils.isBlank(floatOrder)) {
                            this.floatOrderResort(relationTypes, relas, floatOrder);
                        }

                        // Stored so that the getSpreadType calls below read it from the sheet
                        // instead of querying the template again.
                        spreadManager.getBook().getSheet(0).getUserObject().put("spreadtype", tmp.get("spreadtype"));
                        formulaHandler.autoFloatFormula(spreadManager, this.ctx.getOrgUnitId(), relas,(String)tmp.get("spreadtype"));
                        this.execBizRule(tmp, EexcRuleTypeEnum.EXECWHENOPEN.getCode());
                        this.fillRuleResult2Sheet(tmp, spreadManager.getBook().getSheet(0));
                        formulaHandler.calculateSpreadManagerFormulas(this.ctx.getOrgUnitId(), spreadManager);
                        this.saveExtData(tmp, spreadManager);
                        this.execBizRule(tmp, EexcRuleTypeEnum.MANUAL.getCode());
                    } else {

                        // In invest mode a template without relations produces no sheet; otherwise
                        // an empty sheet is saved with a relation count of 0 and the new-data
                        // markers cleared.
                        if (this.isInvestGenWay) {
                            continue;
                        }
                        spreadManager.getBook().getSheet(0).putUserObject("inv_relation_count", 0);
                        spreadManager.getBook().getSheet(0).putUserObject(NEWDATA, null);
                        spreadManager.getBook().getSheet(0).putUserObject(NEWDATA_2_0, null);
                    }

                    DynamicObject mulEntryObj = BusinessDataServiceHelper.newDynamicObject("bcm_invlimsheetentity");
                    // The sheet number is the template number plus its version at one decimal
                    // place, e.g. template "INV01" with version 2 gives "INV01_V2.0".
                    mulEntryObj.set("number", tmp.getString("number") + "_V" + tmp.getBigDecimal("versionnumber").setScale(1));
                    mulEntryObj.set("name", tmp.getString("name"));
                    mulEntryObj.set("template", tmp.getString("id"));
                    mulEntryObj.set("model", this.ctx.getModelId());
                    mulEntryObj.set("scenario", this.ctx.getScenarioId());
                    mulEntryObj.set("year", this.ctx.getFyId());
                    mulEntryObj.set("period", this.ctx.getPeriodId());
                    mulEntryObj.set("entity", orgId);
                    mulEntryObj.set("creator", this.ctx.getUser());
                    mulEntryObj.set("createtime", new Date());
                    mulEntryObj.set("data", ObjectSerialUtil.toByteSerialized(spreadManager));
                    mulEntryObj.set("spreadjson", tmp.getString("spreadjson"));
                    mulEntryObj.set("cslscheme", this.ctx.getCslId());
                    mulEntryObj.set("catalog", tmp.getString("templatecatalog"));
                    mulEntryObj.set("from", SheetStatusEnum.AUTO.status());
                    SaveServiceHelper.save(mulEntryObj.getDynamicObjectType(), new Object[]{mulEntryObj});
                    ++countSheet;
                }
            }
        }

        return Pair.onePair(countSheet, null);
    }
    

    /**
     * Drops relations whose shareholder or invested company id is 0, or whose shareholder is not
     * found in the intercompany dimension, or whose invested company is not found in the entity
     * dimension. Lists are edited in place; a key stays in the map even when its list becomes
     * empty, because the remapping function always returns the non-null list.
     */
    private void clearErrorRelation(Map<String, List<InvLimSheetHeadInfo>> relasMap) {
        relasMap.keySet().forEach((key) -> {
            List list = (List)relasMap.computeIfPresent(key, (k, v) -> {
                v.removeIf((info) -> {
                    return info.getShareholderId() == 0L || info.getInvestedCompanyId() == 0L || MemberReader.findMemberById(this.ctx.getModelId(), DimEntityNumEnum.INTERCOMPANY.getEntityNum(), info.getShareholderId()) == IDNumberTreeNode.NotFoundTreeNode || MemberReader.findEntityMemberById(this.ctx.getModelId(), info.getInvestedCompanyId()) == IDNumberTreeNode.NotFoundTreeNode;
                });
                return v;
            });
        });
    }

    /**
     * Builds a table of rule results keyed by account number (row) and packed relation key
     * (column). It then walks every value cell and rebuilds the same key from its relation, org,
     * shareholder and invested cells. Null results are never put in the table, so they cannot
     * blank a cell; when two result rows share a key, the later one wins. Only cells without an
     * "ff" user object are overwritten.
     */
    private void fillRuleResult2Sheet(DynamicObject template, Sheet sheet) {
        Table<String, String, Object> calValueTable = HashBasedTable.create();
        this.queryRuleResult(template, (row) -> {
            String accountNumber = row.getExtendMember();
            String unitCompany = row.getUnitCompany();
            String holdCompanyNum = row.getHoldCompany();
            String invCompanyNum = row.getInvCompany();
            String relationType = row.getRelationType();
            String categorized = row.getCategorized();
            Object value = row.getValue();
            if (!Objects.isNull(value)) {
                calValueTable.put(accountNumber, InvElimSpreadGenerateService.packRelaKey(unitCompany, holdCompanyNum, invCompanyNum, relationType, categorized), value);
            }
        });
        if (!calValueTable.isEmpty()) {
            InvPaperSheetIteratorService invPaperSheetIteratorService = new InvPaperSheetIteratorService(sheet, getSpreadType(sheet, template.getLong("id")));
            invPaperSheetIteratorService.iterationValueCellAxis((rltCell, orgCell, shareholderCell, investedCell, accCell, valueCell) -> {
                Object shareholder = shareholderCell.getUserObject("number");
                Object investOrg = investedCell.getUserObject("number");
                Object unitOrg = orgCell.getUserObject("number");
                // getRelationType may write the template's default relation type back to the
                // relation cell, so later passes over this sheet find it there.
                Object relationType = getRelationType(PaperTemplateService.getDefaultRelationTypeNumber(template.getLong("id")), rltCell, shareholder, investOrg);
                String categorized = InvElimSpreadGenerateService.getCategorized(rltCell);
                Object accountNumber = accCell.getUserObject("number");
                if (!Objects.isNull(unitOrg) && !Objects.isNull(shareholder) && !Objects.isNull(investOrg) && !Objects.isNull(accountNumber) && Objects.isNull(valueCell.getUserObject("ff"))) {
                    Object value = calValueTable.get(accountNumber.toString(), InvElimSpreadGenerateService.packRelaKey(unitOrg.toString(), shareholder.toString(), investOrg.toString(), relationType.toString(), categorized));
                    if (value != null) {
                        valueCell.setValue(value);
                    }
                }

            });
        }
    }

    /**
     * Returns the relation type stored on the relation cell. When it is missing but both
     * shareholder and invested org are set, the given default is returned and also written to the
     * cell. When shareholder or invested org is missing, the stored value is returned as is,
     * possibly null.
     */
    public static Object getRelationType(String relationTypeFromPaper, Cell rltCell, Object shareholder, Object investOrg) {
        Object relationType = rltCell.getUserObject(InvRelaTypeEnum.class.getSimpleName());
        if (!Objects.isNull(shareholder) && !Objects.isNull(investOrg) && Objects.isNull(relationType)) {
            relationType = relationTypeFromPaper;
            rltCell.setUserObject(InvRelaTypeEnum.class.getSimpleName(), relationTypeFromPaper);
        }

        return relationType;
    }

    /**
     * Streams the template's extended data rows for the context scenario, year and period,
     * template number and org unit to the consumer, then closes the result. When the template's
     * data model is not found, the consumer is never called.
     */
    private void queryRuleResult(DynamicObject template, Consumer<InvEDResultSet> consumer) {
        long extModelId = template.getLong("extdimid");
        String selectFields = "id,number,extendsgroup.id,extendsgroup.number";
        DynamicObject extModel = QueryServiceHelper.queryOne("bcm_extendsmodel", selectFields, new QFilter[]{new QFilter("id", "=", extModelId)});
        if (!Objects.isNull(extModel)) {
            String extGroup = extModel.getString("extendsgroup.number");
            String dataModel = extModel.getString("number");
            String showNumber = this.ctx.getModelShowNum();
            String orgUnit = this.ctx.getOrgUnitNumber();
            String scenario = this.ctx.getScenariodNum();
            String year = this.ctx.getFyNum();
            String period = this.ctx.getPeriodNum();
            EdQueryComInfo edQueryComInfo = new EdQueryComInfo(showNumber, extGroup, dataModel);
            edQueryComInfo.setExtselects(InvExtDataConstant.getSelectField());
            edQueryComInfo.addDimFilter("Scenario", scenario);
            edQueryComInfo.addDimFilter("Year", year);
            edQueryComInfo.addDimFilter("Period", period);
            edQueryComInfo.addFilter("templatenumber", template.getString("number"));
            edQueryComInfo.addFilter("org", orgUnit);
            InvEDResultSet re = InvExtDataServiceHelper.queryData(edQueryComInfo);

            while(re.next()) {
                consumer.accept(re);
            }

            re.close();
        }
    }

    /**
     * floatOrder is a JSON object read in key order, mapping a float field code to a flag. Only
     * fields flagged true are chained, in JSON order, after a constant comparator that serves as
     * the seed. For example, holder=true then invested company=true sorts by shareholder number,
     * then by invested company number. List.sort is stable, so ties keep their earlier order.
     */
    private void floatOrderResort(List<DynamicObject> relationTypes, List<InvLimSheetHeadInfo> relas, String floatOrder) {
        Map<String, Function> floadOrderComparators = new HashMap();
        floadOrderComparators.put(FloatFeildEnum.INVRELATIONTYPE.getCode(), (Function)(a) -> {
            return ((InvLimSheetHeadInfo)a).getInvRelationTypeOrder(relationTypes);
        });
        floadOrderComparators.put(FloatFeildEnum.HOLDER.getCode(), (Function)(a) -> {
            return ((InvLimSheetHeadInfo)a).getShareholderNumber();
        });
        floadOrderComparators.put(FloatFeildEnum.INVESTCOMPANY.getCode(), (Function)(a) -> {
            return ((InvLimSheetHeadInfo)a).getInvestedCompanyNumber();
        });
        LinkedHashMap<String, Boolean> floatFieldOrderMap = new LinkedHashMap(16);
        JSONObject jsonObject = JSONObjectUtil.parseObjectOrder(floatOrder);
        Iterator entryIterator = jsonObject.entrySet().iterator();

        while(entryIterator.hasNext()) {
            Map.Entry<String, Object> entry = (Map.Entry)entryIterator.next();
            String k = entry.getKey();
            Object v = entry.getValue();
            floatFieldOrderMap.put(k, (Boolean)v);
        }

        Comparator<InvLimSheetHeadInfo> comparator = Comparator.comparing((a) -> {
            return 0;
        });
        Iterator orderIterator = floatFieldOrderMap.entrySet().iterator();

        while(orderIterator.hasNext()) {
            Map.Entry<String, Boolean> order = (Map.Entry)orderIterator.next();
            String key = order.getKey();
            Boolean value = order.getValue();
            if (value) {
                comparator = comparator.thenComparing(floadOrderComparators.get(key));
            }
        }

        relas.sort(comparator);
    }

    /**
     * Returns the base member id when the context org is a shared member, so shared and base
     * members read and write the same data.
     */
    private Long getOrgId() {
        IDNumberTreeNode org = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(this.ctx.getModelId()), this.ctx.getOrgUnitId());
        return org.isShare() ? org.getBaseTreeNode().getId() : org.getId();
    }

    /**
     * Returns the relation types linked to the template, or an empty list when it has none, so
     * buildPaper simply collects no relations.
     */
    private List<DynamicObject> getRelationTypeIds(DynamicObject tmp) {
        return (List)this.temp2RelationType.getOrDefault(tmp.getLong("id"), Collections.emptyList());
    }

    /** 根据模板执行对应的取数规则 */
    private void execBizRule(DynamicObject template, String execType) {
        String processNumber = template.getString("process.number");
        long templateId = template.getLong("id");
        List<DynamicObject> templateRule = new ArrayList(16);
        if (EexcRuleTypeEnum.MANUAL.getCode().equals(execType)) {
            templateRule = (List)this.templateRuleByManualGroup.get(templateId);
        } else if (EexcRuleTypeEnum.EXECWHENOPEN.getCode().equals(execType)) {
            templateRule = (List)this.templateRuleWhenOpenGroup.get(templateId);
        }

        if (CollectionUtils.isEmpty(templateRule)) {
            return;
        }
        this.excBizRule(template, processNumber, templateRule);
    }

    /**
     * Collects the bizrule ids assigned to the template, fetches their allocation records for the
     * process, and pairs each rule id with its non-empty content. Execution records are created
     * from every fetched record, but only rules with content go into the parameter's rule list.
     * The rules run as EQUITY_ONLY and are tagged with the template number. When nothing is
     * fetched, an empty array is returned and nothing runs.
     */
    public Object[] excBizRule(DynamicObject template, String processNumber, List<DynamicObject> templateRule) {
        BizRuleExecParam param = this.getBizRuleExecParam(processNumber);
        Set<Long> dispenseRuleIds = (Set)templateRule.stream().map((record) -> {
            return Long.valueOf(record.getLong("bizrule.id"));
        }).collect(Collectors.toSet());
        Collection<DynamicObject> allocateRecords = BizRuleServiceHelper.getBizRule(this.ctx.getModelNum(), (f) -> {
            f.add("bizrule.id", "in", dispenseRuleIds);
        }, new String[]{processNumber});
        List<Pair<Long, String>> bizRuleList = new ArrayList();
        allocateRecords.forEach((e) -> {
            String content = e.getString("bizrule.content");
            if (kd.bos.util.StringUtils.isNotEmpty(content)) {
                bizRuleList.add(Pair.onePair(e.getLong("bizrule.id"), content));
            }

        });
        if (CollectionUtils.isEmpty(allocateRecords)) {
            return Collections.emptyList().toArray();
        } else {
            DynamicObject[] records = BizRuleExecStarter.createExecRecord(allocateRecords.toArray(new DynamicObject[0]), param, this.ctx.getModelId());
            param.setBizRuleList(bizRuleList);
            param.setExecuteType(BizRuleExecuteTypeEnum.EQUITY_ONLY);
            param.setPaperTemplateNumber(template.getString("number"));
            List<BizRuleExecParam> excuteParams = new ArrayList();
            excuteParams.add(param);
            return InvestServiceHelper.excRule(param, records, excuteParams);
        }
    }

    /**
     * Fills the common dimension pairs (id and number) for entity, year, period, scenario, the
     * org's own currency and the given process. The currency comes from the org node's currency
     * number, so the org must exist in the model.
     */
    private BizRuleExecParam getBizRuleExecParam(String process) {
        BizRuleExecParam p = new BizRuleExecParam(this.ctx.getModelNum());
        IDNumberTreeNode orgnode = MemberReader.findEntityMemberByNum(this.ctx.getModelNum(), this.ctx.getOrgUnitNumber());
        IDNumberTreeNode curnode = MemberReader.findCurrencyMemberByNum(this.ctx.getModelNum(), orgnode.getCurrency());
        p.getCommonParam().addCommonParamPair(PresetConstant.ENTITY_DIM, orgnode.getId(), this.ctx.getOrgUnitNumber());
        p.getCommonParam().addCommonParamPair(PresetConstant.FY_DIM, this.ctx.getFyId(), this.ctx.getFyNum());
        p.getCommonParam().addCommonParamPair(PresetConstant.PERIOD_DIM, this.ctx.getPeriodId(), this.ctx.getPeriodNum());
        p.getCommonParam().addCommonParamPair(PresetConstant.SCENE_DIM, this.ctx.getScenarioId(), this.ctx.getScenariodNum());
        p.getCommonParam().addCommonParamPair(PresetConstant.CURRENCY_DIM, curnode.getId(), curnode.getNumber());
        p.getCommonParam().addCommonParamPair(PresetConstant.PROCESS_DIM, MemberReader.findMemberByNumber(this.ctx.getModelNum(), PresetConstant.PROCESS_DIM, process).getId(), process);
        return p;
    }

    /**
     * Templates named in the configured order come first, in that order, taking the first template
     * for each number; the rest follow in their original order, and idSet keeps any number from
     * appearing twice. For example, order [B, X] with templates [A, B, C] gives [B, A, C]; X is
     * ignored because no template has that number. With no configured order, the input list is
     * returned unchanged.
     */
    private List<DynamicObject> resort(List<DynamicObject> templates) {
        if (CollectionUtils.isNotEmpty(this.templateOrderSet)) {
            Map<String, List<DynamicObject>> idMap = (Map)templates.stream().collect(Collectors.groupingBy((t) -> {
                return t.getString("number");
            }));
            List<DynamicObject> tempTpl = new ArrayList(16);
            Set<String> idSet = new HashSet(16);
            this.templateOrderSet.stream().forEach((tpl) -> {
                String number = tpl.getString("template.number");
                if (!Objects.isNull(idMap.get(number))) {
                    tempTpl.add((DynamicObject) ((List)idMap.get(number)).get(0));
                    idSet.add(number);
                }

            });
            templates.stream().forEach((temp) -> {
                String number = temp.getString("number");
                if (idSet.add(number)) {
                    tempTpl.add(temp);
                }

            });
            return tempTpl;
        } else {
            return templates;
        }
    }

    /**
     * Reads the non-deleted share relations of the org for the context model, scenario, year and
     * period. Each one becomes a head info of the relation catalog, with shareholder, invested
     * company and the static relation type name (null if the type is not among the static types).
     * The head infos are grouped by the unit number that InvRelationTypeHelper derives from the
     * relation type.
     */
    private Map<String, List<InvLimSheetHeadInfo>> getRelasMap(Long orgId) {
        Map<String, String> relationTypeNumber2Name = new HashMap(16);
        InvRelationTypeHelper.consumeStaticRelationsType(this.ctx.getModelId(), (number, name, isUse) -> {
            relationTypeNumber2Name.put(number, name.getLocaleValue());
        });
        QFBuilder qfBuilder = new QFBuilder("isdelete", "=", "0");
        qfBuilder.add("orgunit", "=", orgId);
        List<String> selectFields = Lists.newArrayList(new String[]{"invrelatype", "shareholder", "shareholder.number", "shareholder.name", "investeecompany", "investeecompany.number", "investeecompany.name"});
        DynamicObjectCollection relasCollection = this.getInvRelas("bcm_invrelation", selectFields, qfBuilder);
        Map<String, List<InvLimSheetHeadInfo>> relasMap = new HashMap(16);
        Map<String, InvRelaTypeEnum> code2InvRelaTypeEnum = InvRelationTypeConstant.getCode2InvRelaTypeEnum();
        Iterator relaIterator = relasCollection.iterator();

        while(relaIterator.hasNext()) {
            DynamicObject rela = (DynamicObject)relaIterator.next();
            String invRelaType = (String)rela.get("invrelatype");
            InvLimSheetHeadInfo headInfo = new InvLimSheetHeadInfo(invRelaType, CatalogEnum.relation.getCode());
            headInfo.setShareholder(rela.getLong("shareholder"), rela.getString("shareholder.number"), rela.getString("shareholder.name"));
            headInfo.setInvestedCompany(rela.getLong("investeecompany"), rela.getString("investeecompany.number"), rela.getString("investeecompany.name"));
            headInfo.setRelationTypeName(relationTypeNumber2Name.get(invRelaType));
            String unitNumber = InvRelationTypeHelper.findUnitNumber(invRelaType, code2InvRelaTypeEnum);
            List<InvLimSheetHeadInfo> headInfos = relasMap.computeIfAbsent(unitNumber, (k) -> {
                return new ArrayList(16);
            });
            headInfos.add(headInfo);
        }

        return relasMap;
    }

    /**
     * Loads the enabled change-type relations of the org for the context scenario, year and
     * period. Each becomes a head info of the change-type catalog, named after its change type and
     * grouped by change type number.
     */
    private Map<String, List<InvLimSheetHeadInfo>> getChangeRelasMap(Long orgId) {
        List<String> selectFields = Lists.newArrayList(new String[]{"invchangetype", "shareholder", "investeecompany", "invchangetype.name"});
        Map<String, List<InvLimSheetHeadInfo>> relasMap = new HashMap(16);
        DynamicObjectCollection dynamicObjects = InvDynamicStockRatioHelper.loadGroupChangeTypeRelation(this.ctx.getScenarioId(), this.ctx.getFyId(), this.ctx.getPeriodId(), Lists.newArrayList(new String[]{InvDynamicStockRatioConstant.StatusEnum.ENABLE.getCode()}), orgId, String.join(",", selectFields));
        Iterator relaIterator = dynamicObjects.iterator();

        while(relaIterator.hasNext()) {
            DynamicObject rela = (DynamicObject)relaIterator.next();
            String invRelaType = (String)rela.get("invchangetype.number");
            InvLimSheetHeadInfo headInfo = new InvLimSheetHeadInfo(invRelaType, CatalogEnum.change_type.getCode());
            headInfo.setShareholder(rela.getLong("shareholder.id"), rela.getString("shareholder.number"), rela.getString("shareholder.name"));
            headInfo.setInvestedCompany(rela.getLong("investeecompany.id"), rela.getString("investeecompany.number"), rela.getString("investeecompany.name"));
            headInfo.setRelationTypeName(rela.getString("invchangetype.name"));
            List<InvLimSheetHeadInfo> headInfos = relasMap.computeIfAbsent(invRelaType, (k) -> {
                return new ArrayList(16);
            });
            headInfos.add(headInfo);
        }

        return relasMap;
    }

    /**
     * Saves without delete info, so no existing extended data is removed.
     */
    public void saveExtData(DynamicObject tmp, SpreadManager spreadManager) {
        this.saveExtData(tmp, spreadManager, (InvSheetDeleteInfo)null);
    }

    /**
     * Fails with a business exception when the template has no data model. Otherwise it loads the
     * table of existing extended-data ids (account id row, packed relation key column) and
     * resolves the sheet's ext members. It keeps only the members registered as fields of the data
     * model; a duplicate id keeps its first member. It then saves the sheet values and, when the
     * delete info asks for it, removes the data of deleted rows, columns and cells.
     */
    public void saveExtData(DynamicObject tmp, SpreadManager spreadManager, InvSheetDeleteInfo deleteInfo) {
        Long extModelId = tmp.getLong("extdimid");
        DynamicObject extModel = QueryServiceHelper.queryOne("bcm_extendsmodel", "id,number,extendsgroup.id,extendsgroup.number", new QFilter[]{new QFilter("id", "=", extModelId)});
        if (extModel == null) {
            throw new KDBizException(ResManager.loadKDString("底稿对应模板没有关联数据模型。", "InvElimPaperGenerateService_1", "fi-bcm-business", new Object[0]));
        } else {
            String dataModel = extModel.getString("number");
            InvElimSpreadGenerateService invElimSpreadGenerateService = new InvElimSpreadGenerateService(this.ctx.getModelId(), this.ctx.getScenarioId(), this.ctx.getFyId(), this.ctx.getPeriodId(), this.ctx.getOrgUnitId());
            Table<String, String, Object> calValueTable = invElimSpreadGenerateService.getTemp2CalValueTable(dataModel);
            Sheet sheet = spreadManager.getBook().getSheet(0);
            long templateId = tmp.getLong("id");
            DynamicObjectCollection extMembers = getSheetExtMember(sheet, this.ctx.getModelId(), templateId);
            Set<Long> extIds = (Set)extMembers.stream().map((dy) -> {
                return dy.getLong("id");
            }).collect(Collectors.toSet());
            DynamicObjectCollection extModeFields = QueryServiceHelper.query("bcm_extmodelfield", "id,extmodelid,extfield", new QFilter[]{new QFilter("extmodelid", "=", LongUtil.toLong(extModelId)).and("extfield", "in", extIds)});
            List<Long> extfields = (List)extModeFields.stream().map((field) -> {
                return field.getLong("extfield");
            }).collect(Collectors.toList());
            Map<Long, DynamicObject> extMemberMap = (Map)extMembers.stream().filter((member) -> {
                return extfields.contains(member.getLong("id"));
            }).collect(Collectors.toMap((k) -> {
                return k.getLong("id");
            }, (v) -> {
                return v;
            }, (v1, v2) -> {
                return v1;
            }));
            List<String> relasPair = this.saveData(tmp, extModel, sheet, calValueTable, extMemberMap);
            if (deleteInfo != null && deleteInfo.isClearExtData()) {
                this.dealDeleteDatas(calValueTable, extMemberMap, relasPair, deleteInfo);
            }

        }
    }

    /**
     * Looks up the existing extended-data ids to delete from four combinations: every saved
     * relation with every deleted ext member, every kept member with every deleted relation, every
     * deleted relation with every deleted ext member, and each deleted cell's p1/p2 pair. A
     * combination with no stored id is ignored, and the delete call is made only when at least one
     * id was found.
     */
    private void dealDeleteDatas(Table<String, String, Object> calValueTable, Map<Long, DynamicObject> extMemberMap, List<String> relasPair, InvSheetDeleteInfo deleteInfo) {
        List<Long> deleteIds = new ArrayList(10);
        List<Object> deleteExts = deleteInfo.getDeleteExts();
        List<Object> deleteRelas = deleteInfo.getDeleteRelas();
        List<Object> deleteCells = deleteInfo.getDeleteCells();
        relasPair.stream().forEach((rela) -> {
            deleteExts.stream().forEach((ext) -> {
                this.getExtDataId(calValueTable, deleteIds, String.valueOf(ext), rela);
            });
        });
        extMemberMap.entrySet().stream().forEach((ext) -> {
            Long accountId = ext.getValue().getLong("id");
            deleteRelas.stream().forEach((rela) -> {
                this.getExtDataId(calValueTable, deleteIds, String.valueOf(accountId), (String)rela);
            });
        });
        deleteRelas.stream().forEach((rela) -> {
            deleteExts.stream().forEach((ext) -> {
                this.getExtDataId(calValueTable, deleteIds, String.valueOf(ext), (String)rela);
            });
        });
        deleteCells.stream().forEach((cell) -> {
            this.getExtDataId(calValueTable, deleteIds, String.valueOf(((Map)cell).get("p1")), String.valueOf(((Map)cell).get("p2")));
        });
        if (!deleteIds.isEmpty()) {
            InvExtDataServiceHelper.deleteDataBySaveInfo(deleteIds);
        }

    }

    /**
     * Walks the value cells and skips rows without org, shareholder or invested org, and cells
     * flagged "formula_fail". The first cell of each new relation key starts a new save info. A
     * cell becomes a column only if its account number, account id, known ext member and value are
     * all present. An existing id from calValueTable is reused so the row is updated; otherwise a
     * new id is allocated. The id is stored on the cell as "eid". Pending save infos are flushed
     * in batches and once more at the end. The distinct relation keys written are returned.
     */
    private List<String> saveData(DynamicObject tmp, DynamicObject extModel, Sheet sheet, Table<String, String, Object> calValueTable, Map<Long, DynamicObject> extMemberMap) {
        String tplNumber = tmp.getString("number");
        String extGroup = extModel.getString("extendsgroup.number");
        String dataModel = extModel.getString("number");
        Supplier<Pair<InvEDSaveComInfo, List<EDColumn>>> invEDSaveComInfoSupplier = () -> {
            return Pair.onePair(new InvEDSaveComInfo(this.ctx.getModelShowNum(), extGroup, dataModel), new ArrayList(16));
        };
        Set<String> relasPair = new HashSet(16);
        Set<InvEDSaveComInfo> invEDSaveComInfos = new HashSet(16);
        CurrentInvEDSaveComInfo saveComInfoCache = new CurrentInvEDSaveComInfo();
        InvPaperSheetIteratorService invPaperSheetIteratorService = new InvPaperSheetIteratorService(sheet, getSpreadType(sheet, tmp.getLong("id")));
        GlobalIdDistributer idDistributer = new GlobalIdDistributer();
        invPaperSheetIteratorService.iterationValueCellAxis((rltCell, orgCell, shareholderCell, investedCell, accCell, valueCell) -> {
            String unitOrg = (String)orgCell.getUserObject("number");
            String shareholder = (String)shareholderCell.getUserObject("number");
            String investOrg = (String)investedCell.getUserObject("number");
            // The formula_fail check keeps values of cells whose formula failed out of the
            // extended data.
            if (!Objects.isNull(unitOrg) && !Objects.isNull(shareholder) && !Objects.isNull(investOrg) && !Objects.nonNull(valueCell.getUserObject("formula_fail"))) {
                String relationType = (String)rltCell.getUserObject(InvRelaTypeEnum.class.getSimpleName());
                relationType = relationType == null ? PaperTemplateService.getDefaultRelationTypeNumber(tmp.getLong("id")) : relationType;
                String categorized = InvElimSpreadGenerateService.getCategorized(rltCell);
                String packRelaKeyEid = InvElimSpreadGenerateService.packRelaKeyEid(unitOrg, shareholder, investOrg, relationType, categorized);
                // relasPair.add is true only the first time a relation key is seen, which is when
                // a new save info and column list are started.
                this.saveAndRefreshCache(relasPair.add(packRelaKeyEid), invEDSaveComInfos, saveComInfoCache, invEDSaveComInfoSupplier);
                InvEDSaveComInfo edSaveComInfo = saveComInfoCache.getInvEDSaveComInfo();
                List<EDColumn> edColumns = saveComInfoCache.getEdColumnList();
                edSaveComInfo.addfixedDimension("Scenario", this.ctx.getScenariodNum());
                edSaveComInfo.addfixedDimension("Year", this.ctx.getFyNum());
                edSaveComInfo.addfixedDimension("Period", this.ctx.getPeriodNum());
                edSaveComInfo.setRelationType(relationType);
                edSaveComInfo.setCategorized(categorized);
                edSaveComInfo.setUnitOrg(unitOrg);
                edSaveComInfo.setSharehold(shareholder);
                edSaveComInfo.setInvestOrg(investOrg);
                edSaveComInfo.setTemplateNumber(tplNumber);
                String accNumber = (String)accCell.getUserObject("number");
                Object accountId = accCell.getUserObject("id");
                DynamicObject accDy = extMemberMap.get(accountId);
                Object value = valueCell.getValue();
                // Fixed dimensions and relation fields above are set even for cells that add no
                // column; a save info is queued only once a column has been added.
                if (accNumber != null && accDy != null && value != null && accountId != null) {
                    String accDatatype = accDy.getString("datatype");
                    EDColumn edColumn = new EDColumn(accNumber, accDatatype, value);
                    edColumns.add(edColumn);
                    Object id = calValueTable.get(String.valueOf(accountId), packRelaKeyEid);
                    if (!Objects.nonNull(id)) {
                        id = idDistributer.getLongId();
                    }

                    edColumn.setId(LongUtil.toLong(id));
                    valueCell.setUserObject("eid", LongUtil.toLong(id));
                    edSaveComInfo.setCols(edColumns.toArray(new EDColumn[0]));
                    invEDSaveComInfos.add(edSaveComInfo);
                }
            }
        });
        saveAndClearIfTrue(invEDSaveComInfos, !invEDSaveComInfos.isEmpty());
        return Lists.newArrayList(relasPair);
    }

    /**
     * On a new relation, a fresh save info and column list become current. When 100 save infos are
     * pending, they are saved and cleared first. For example, when the 101st relation starts, the
     * 100 pending infos are written in one batch.
     */
    private void saveAndRefreshCache(boolean changeRelation, Set<InvEDSaveComInfo> invEDSaveComInfos, CurrentInvEDSaveComInfo saveComInfoCache, Supplier<Pair<InvEDSaveComInfo, List<EDColumn>>> function) {
        if (changeRelation) {
            Pair<InvEDSaveComInfo, List<EDColumn>> pair = (Pair)function.get();
            saveComInfoCache.setInvEDSaveComInfo(pair.p1);
            saveComInfoCache.setEdColumnList((List)pair.p2);
            saveAndClearIfTrue(invEDSaveComInfos, invEDSaveComInfos.size() == 100);
        }

    }

    /**
     * The pending infos are saved as a list copy, then the set is cleared so it can collect the
     * next batch.
     */
    private void saveAndClearIfTrue(Collection<InvEDSaveComInfo> invEDSaveComInfos, boolean isSave) {
        if (isSave) {
            InvExtDataSaveService extDataSaveService = new InvExtDataSaveService();
            extDataSaveService.saveData(Lists.newArrayList(invEDSaveComInfos));
            invEDSaveComInfos.clear();
        }

    }

    /**
     * Adds the stored extended-data id for the member and relation key when one exists; the table
     * values are expected to be Long.
     */
    private void getExtDataId(Table<String, String, Object> calValueTable, List<Long> deleteIds, String extId, String relaStr) {
        Object id = calValueTable.get(extId, relaStr);
        if (Objects.nonNull(id)) {
            deleteIds.add((Long)id);
        }

    }

    /**
     * Adds model, scenario, year and period filters to the caller's builder, so that builder is
     * changed by this call.
     */
    private DynamicObjectCollection getInvRelas(String entityName, List<String> selectFields, QFBuilder qfBuilder) {
        qfBuilder.add("model", "=", this.ctx.getModelId());
        qfBuilder.add("scenario", "=", this.ctx.getScenarioId());
        qfBuilder.add("year", "=", this.ctx.getFyId());
        qfBuilder.add("period", "=", this.ctx.getPeriodId());
        return QueryServiceHelper.query(entityName, String.join(",", selectFields), qfBuilder.toArray());
    }

    /**
     * Keeps only enabled templates, and of those only the ones effective in the context year and
     * period. It then loads the sheets already stored for all assigned templates under the org's
     * base entity. A template is generated when it has no sheet, when its sheet came from auto
     * generation, or when idCheck returns true, so sheets of any other origin are left alone. If a
     * template has several sheets, the last one returned decides.
     */
    private void fliterTemplate(List<DynamicObject> data) {
        List<DynamicObject> usedTemplates = new ArrayList(16);
        this.needCreateTemps = new ArrayList(16);
        Map<Long, DynamicObject> sheets = new HashMap(16);
        List<Long> temppks = new ArrayList();
        data.forEach((template) -> {
            if (template.getString("status").equals(BillStatusEnum.ENABLE.getCode())) {
                usedTemplates.add(template);
            }

            temppks.add(template.getLong("id"));
        });
        QFilter sheetFilter = new QFilter("template", "in", temppks);
        sheetFilter.and(new QFilter("entity", "=", TreeStructureServiceHelper.getEntityBaseMemberId(this.ctx.getOrgUnitId())));
        sheetFilter.and(new QFilter("model", "=", this.ctx.getModelId()));
        sheetFilter.and(new QFilter("scenario", "=", this.ctx.getScenarioId()));
        sheetFilter.and(new QFilter("year", "=", this.ctx.getFyId()));
        sheetFilter.and(new QFilter("period", "=", this.ctx.getPeriodId()));
        DynamicObjectCollection sheetInfos = QueryServiceHelper.query("bcm_invlimsheetentity", "id,from,template", new QFilter[]{sheetFilter});
        sheetInfos.forEach((sheet) -> {
            DynamicObject object = sheets.put(sheet.getLong("template"), sheet);
        });
        Set<Long> effectiveTmpls = this.queryEffectiveTmpls(this.ctx.getModelId(), this.ctx.getFyId(), this.ctx.getPeriodId(), (Set)usedTemplates.stream().map((e) -> {
            return e.getLong("id");
        }).collect(Collectors.toSet()));
        usedTemplates.removeIf((e) -> {
            return !effectiveTmpls.contains(e.getLong("id"));
        });
        Iterator templateIterator = usedTemplates.iterator();

        while(templateIterator.hasNext()) {
            DynamicObject template = (DynamicObject)templateIterator.next();
            if (!sheets.containsKey(template.getLong("id")) || sheets.get(template.getLong("id")).getString("from").equals(SheetStatusEnum.AUTO.status()) || this.idCheck(template.getLong("id"))) {
                this.needCreateTemps.add(template);
            }
        }

    }

    /**
     * Returns the subset of template ids whose effective settings apply to the given year and
     * period, judged against all year ids of the model. An empty input returns an empty set
     * without querying.
     */
    public Set<Long> queryEffectiveTmpls(Long modelId, Long yearId, Long periodId, Set<Long> tmplIds) {
        Set<Long> result = new HashSet(16);
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(tmplIds)) {
            List<Long> yearIdsList = DimensionServiceHelper.getYearIdsByModel(modelId);
            DynamicObject[] doc = BusinessDataServiceHelper.load("bcm_papertemplate", "id,effective.effectiveyear, effective.effectiveperiod, effective.applytype, effective.yearscope", new QFilter[]{new QFilter("id", "in", tmplIds)});
            DynamicObject[] tmpls = doc;
            int length = doc.length;

            for(int i = 0; i < length; ++i) {
                DynamicObject tmpl = tmpls[i];
                if (ConvertDifferenceHandle.isApply(yearId, periodId, tmpl.getDynamicObjectCollection("effective"), yearIdsList)) {
                    result.add(tmpl.getLong("id"));
                }
            }
        }

        return result;
    }

    /**
     * Returns false here, so only the sheet existence and origin checks decide; a subclass can
     * override it to force a template to be regenerated.
     */
    public boolean idCheck(long templateId) {
        return false;
    }

    /**
     * Queries the extended investment data for the context model, scenario, year and period,
     * limited to the collected data models and accounts. A row is marked for deletion only if its
     * org, internal company (as shareholder), entity (as invested company), relation type and
     * categorized value match a relation recorded for that data model and account. The data set is
     * closed in finally, and a close failure is added as suppressed to the original error.
     */
    public void collectDelExtendDataByModelAcc2Relation(Map<String, Map<String, Set<InvShareRelationInfo>>> modelAcc2Relations) {
        this.delExtendDataPKs = new HashSet(16);
        QFilter filter4Extend = new QFilter("modelnumber", "=", this.ctx.getModelShowNum());
        filter4Extend.and("scenario", "=", this.ctx.getScenariodNum());
        filter4Extend.and("year", "=", this.ctx.getFyNum());
        filter4Extend.and("period", "=", this.ctx.getPeriodNum());
        filter4Extend.and("datamodel", "in", modelAcc2Relations.keySet());
        Set<String> allAcc = new HashSet(16);
        modelAcc2Relations.forEach((k, v) -> {
            allAcc.addAll(v.keySet());
        });
        filter4Extend.and("account", "in", allAcc);
        DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_extenddata_inv", "id,account,relationtype,entity,org,internalcompany,datamodel,categorized", filter4Extend.toArray(), (String)null);
        Throwable e = null;

        try {
            ds.forEachRemaining((p) -> {
                long id = p.getLong("id");
                String account = p.getString("account");
                String relationType = p.getString("relationtype");
                String org = p.getString("org");
                String shareholder = p.getString("internalcompany");
                String invested = p.getString("entity");
                String dataModel = p.getString("datamodel");
                String categorized = p.getString("categorized");
                Map<String, Set<InvShareRelationInfo>> acc2Relations = (Map)modelAcc2Relations.getOrDefault(dataModel, Collections.emptyMap());
                Set<InvShareRelationInfo> relations = (Set)acc2Relations.getOrDefault(account, Collections.emptySet());
                if (relations.contains(new InvShareRelationInfo(org, shareholder, invested, relationType, categorized))) {
                    this.delExtendDataPKs.add(id);
                }

            });
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if (ds != null) {
                if (e != null) {
                    try {
                        ds.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    ds.close();
                }
            }

        }

    }

    /**
     * Collects two kinds of adjustments for the same template ids, org numbers and context:
     * entries of sheet-investment source type in the current processes, and manual adjustments
     * that have entries created from investment sheets and are not audited. delEntryPks is
     * replaced on each call.
     */
    public void collectDelEntryByTempPks(List<Long> tempPks) {
        List<String> orgUnitNumbers = this.getOrgUnitNumbers();
        QFBuilder tempQF = new QFBuilder("extend", "in", tempPks);
        tempQF.add("scenario", "=", this.ctx.getScenarioId());
        tempQF.add("year", "=", this.ctx.getFyId());
        tempQF.add("period", "=", this.ctx.getPeriodId());
        tempQF.add("entity.number", "in", orgUnitNumbers);
        tempQF.add("process", "in", this.getProcesses());
        tempQF.add("sourcetype", "=", ElimRptAdjSourceTypeEnum.SHEETINV.getValue()+"");
        this.delEntryPks = new HashSet(16);
        DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_rptadjust", "id,extend", tempQF.toArray(), (String)null);
        Throwable e = null;

        try {
            ds.forEachRemaining((p) -> {
                this.delEntryPks.add(p.getLong("id"));
            });
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if (ds != null) {
                if (e != null) {
                    try {
                        ds.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    ds.close();
                }
            }

        }

        // Audited manual adjustments are excluded, so approved entries survive regeneration.
        QFilter auditQf = (new QFilter("entrysource", "=", EntrySourceEnum.INVSHEETCREATE.getValue()+"")).and("adjust.sourcetype", "=", ElimRptAdjSourceTypeEnum.MANUAL.getValue()+"").and("adjust.status", "!=", RptAdjustStatusEnum.AUDIT.status());
        auditQf.and("adjust.entity.number", "in", orgUnitNumbers).and("adjust.extend", "in", tempPks);
        Map<Long, Set<Object>> adjustMap = AdjustmentServiceHelper.collectAdjust(this.ctx.getModelId(), this.ctx.getScenarioId(), this.ctx.getFyId(), this.ctx.getPeriodId(), null, auditQf);
        adjustMap.values().forEach((idSet) -> {
            idSet.stream().forEach((id) -> {
                this.delEntryPks.add((Long)id);
            });
        });
    }

    /**
     * When the context org number is the not-found marker, the org numbers are taken from the
     * entities of the sheets being deleted by id, with nulls and duplicates removed; otherwise the
     * context org number alone is used.
     */
    private List<String> getOrgUnitNumbers() {
        String orgUnitNumber = this.ctx.getOrgUnitNumber();
        if (IDNumberTreeNode.NotFoundTreeNode.getNumber().equals(orgUnitNumber)) {
            return (List)QueryServiceHelper.query("bcm_invlimsheetentity", "entity.number", (new QFBuilder("id", "in", this.paper2DeleteIds)).toArray()).stream().map((dy) -> {
                return dy.getString("entity.number");
            }).filter(Objects::nonNull).distinct().collect(Collectors.toList());
        } else {
            return Lists.newArrayList(new String[]{orgUnitNumber});
        }
    }

    public void collectDelSheetAndTempModelAccRelation(List<Long> tempPks, Map<String, Map<String, Set<InvShareRelationInfo>>> modelAcc2Relations, Collection<Long> delLimSheetPks) {
        QFBuilder qfBuilder = new QFBuilder();
        if (delLimSheetPks != null && !delLimSheetPks.isEmpty()) {
            qfBuilder.add("id", "in", delLimSheetPks);
        } else {
            qfBuilder.add("model", "=", this.ctx.getModelId());
            qfBuilder.and("scenario", "=", this.ctx.getScenarioId());
            qfBuilder.and("year", "=", this.ctx.getFyId());
            qfBuilder.and("period", "=", this.ctx.getPeriodId());
            qfBuilder.and("entity.number", "=", this.ctx.getOrgUnitNumber());
            qfBuilder.and("from", "=", SheetStatusEnum.AUTO.status());
            qfBuilder.and("template.process.number", "in", this.getProcesses());
        }

        DynamicObjectCollection invLimSheets = QueryServiceHelper.query("bcm_invlimsheetentity", "id,from,template,template.number,template.extdimid.number,template.invrelationtype,data", qfBuilder.toArray());
        this.delSheetPks = new HashSet(invLimSheets.size());
        invLimSheets.forEach((invLimSheet) -> {
            // In non-invest mode with a template list, sheets of other templates are neither
            // deleted nor used for relation collection.
            if (this.isInvestGenWay || CollectionUtils.isEmpty(this.templateList) || this.templateList.contains(invLimSheet.getString("template.number"))) {
                this.delSheetPks.add(invLimSheet.getLong("id"));
                long templateId = invLimSheet.getLong("template");
                tempPks.add(templateId);
                String data = invLimSheet.getString("data");
                if (data != null) {
                    String dataModel = invLimSheet.getString("template.extdimid.number");
                    Map<String, Set<InvShareRelationInfo>> acc2Relations = modelAcc2Relations.computeIfAbsent(dataModel, (k) -> {
                        return new HashMap(16);
                    });
                    SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(data);
                    Sheet sheet = spreadManager.getBook().getSheet(0);
                    InvPaperSheetIteratorService iteratorService = new InvPaperSheetIteratorService(sheet, getSpreadType(sheet, templateId));
                    Set<String> extAccNumbers = new HashSet(sheet.getMaxRowCount());
                    iteratorService.iterationAccCell((accCell) -> {
                        String number = (String)accCell.getUserObject("number");
                        if (number != null) {
                            extAccNumbers.add(number);
                        }

                    });
                    // Returning here skips only this sheet's relation collection; its id and
                    // template id are already recorded, so it is still deleted.
                    if (sheet.getUserObject("inv_relation_count") == null) {
                        return;
                    }

                    int floatCount = (Integer)sheet.getUserObject("inv_relation_count");
                    Set<InvShareRelationInfo> relations = new HashSet(floatCount);
                    iteratorService.iterationRelationCell((rltCell, orgCell, shareholderCell, investedCell) -> {
                        String relationType = (String)rltCell.getUserObject(InvRelaTypeEnum.class.getSimpleName());
                        // A missing relation type on the row falls back to the template default,
                        // matching how saveData keys the stored extended data.
                        relationType = relationType == null ? PaperTemplateService.getDefaultRelationTypeNumber(templateId) : relationType;
                        String categorized = InvElimSpreadGenerateService.getCategorized(rltCell);
                        String unitOrg = (String)orgCell.getUserObject("number");
                        String shareholder = (String)shareholderCell.getUserObject("number");
                        String investedOrg = (String)investedCell.getUserObject("number");
                        InvShareRelationInfo invLimSheetRelation = new InvShareRelationInfo(unitOrg, shareholder, investedOrg, relationType, categorized);
                        relations.add(invLimSheetRelation);
                    });
                    extAccNumbers.forEach((acc) -> {
                        Set<InvShareRelationInfo> invLimSheetRelations = acc2Relations.computeIfAbsent(acc, (k) -> {
                            return new HashSet(relations.size());
                        });
                        invLimSheetRelations.addAll(relations);
                    });
                }
            }
        });
    }

    /**
     * Sheets must be collected first, because they supply the template ids for the entry step and
     * the account-relation map for the extended-data step; all three are then deleted together.
     * The ids are kept in a field because getOrgUnitNumbers reads them.
     */
    public void deletePaperNormal(Collection<Long> paperIds) {
        this.paper2DeleteIds = paperIds;
        List<Long> tempPks = new ArrayList(16);
        Map<String, Map<String, Set<InvShareRelationInfo>>> modelAcc2Relations = new HashMap(16);
        this.collectDelSheetAndTempModelAccRelation(tempPks, modelAcc2Relations, this.paper2DeleteIds);
        this.collectDelEntryByTempPks(tempPks);
        this.collectDelExtendDataByModelAcc2Relation(modelAcc2Relations);
        this.deletePaperAndEntry();
    }

    /**
     * Deletes the collected sheets, adjustment entries and extended data inside one required
     * transaction. Any exception marks it for rollback before it is rethrown, so either all three
     * deletions take effect or none do. Null or empty sets are skipped, and the transaction is
     * always closed in finally.
     */
    public void deletePaperAndEntry() {
        TXHandle tx = TX.required();
        Throwable e = null;

        try {
            try {
                if (this.delSheetPks != null && !this.delSheetPks.isEmpty()) {
                    BusinessDataWriter.delete("bcm_invlimsheetentity", new QFilter[]{new QFilter("id", "in", this.delSheetPks)});
                }

                if (this.delEntryPks != null && !this.delEntryPks.isEmpty()) {
                    AdjustClearServiceHelper.batchDeleteAutoAdjust("InvElimPaperGenerateService.deletePaperAndEntry", this.ctx.getModelId(), this.ctx.getScenarioId(), this.ctx.getFyId(), this.ctx.getPeriodId(), (List)this.delEntryPks.stream().collect(Collectors.toList()));
                }

                if (this.delExtendDataPKs != null && !this.delExtendDataPKs.isEmpty()) {
                    BusinessDataWriter.delete("bcm_extenddata_inv", new QFilter[]{new QFilter("id", "in", this.delExtendDataPKs)});
                }
            } catch (Exception e1) {
                tx.markRollback();
                throw e1;
            }
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if (tx != null) {
                if (e != null) {
                    try {
                        tx.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    tx.close();
                }
            }

        }

    }

    /**
     * Rows come back sorted by "setorder", and resort relies on that order.
     */
    private DynamicObjectCollection getTemplateOrderSet() {
        QFilter qFilter = new QFilter("model", "=", this.ctx.getModelId());
        DynamicObjectCollection queryResult = QueryServiceHelper.query("bcm_datafetchorderentity", InvSetOrderConstant.getSelectFields(), new QFilter[]{qFilter}, "setorder");
        return queryResult;
    }

    /**
     * MANUAL selects assignments with neither the open nor the save flag set; any other non-empty
     * property is used as a boolean field that must be true; an empty property applies only the
     * template filter.
     */
    public DynamicObjectCollection getTemplateAssignRule(List<Long> templateIds, String property) {
        QFilter filter = new QFilter("papertemplate", "in", templateIds);
        if (StringUtils.isNotEmpty(property)) {
            if (EexcRuleTypeEnum.MANUAL.getCode().equals(property)) {
                filter.and("execwhenopen", "=", false);
                filter.and("execwhensave", "=", false);
            } else {
                filter.and(property, "=", true);
            }
        }

        DynamicObjectCollection allocateRecords = QueryServiceHelper.query("bcm_brallocateentity", "bizrule.id,execwhenopen,execwhensave,papertemplate", new QFilter[]{filter});
        return allocateRecords;
    }

    /**
     * Templates without a process number are dropped, so they are never generated.
     */
    private Map<String, List<DynamicObject>> getTemplateGroup(List<DynamicObject> templates) {
        Map<String, List<DynamicObject>> templateGroup = (Map)templates.stream().filter((tpl) -> {
            return Objects.nonNull(tpl.getString("process.number"));
        }).collect(Collectors.groupingBy((tpl) -> {
            return tpl.getString("process.number");
        }));
        return templateGroup;
    }

    /**
     * Maps each chosen template id to its relation type records, which getRelationTypeIds reads
     * during buildPaper.
     */
    private Map<Long, List<DynamicObject>> buildTemp2Relation() {
        Set<Long> tempIds = (Set)this.needCreateTemps.stream().map((dynamicObject) -> {
            return dynamicObject.getLong("id");
        }).collect(Collectors.toSet());
        return PaperTemplateService.buildTemp2RelationBy(tempIds);
    }

    /**
     * Mutable holder for the save info and column list of the relation currently being written.
     * saveData's lambda cannot reassign local variables, so it swaps them through this holder when
     * a new relation key starts.
     */
    static class CurrentInvEDSaveComInfo {
        private InvEDSaveComInfo invEDSaveComInfo;
        private List<EDColumn> edColumnList;

        CurrentInvEDSaveComInfo() {
        }

        public void setInvEDSaveComInfo(InvEDSaveComInfo invEDSaveComInfo) {
            this.invEDSaveComInfo = invEDSaveComInfo;
        }

        public void setEdColumnList(List<EDColumn> edColumnList) {
            this.edColumnList = edColumnList;
        }

        public InvEDSaveComInfo getInvEDSaveComInfo() {
            return this.invEDSaveComInfo;
        }

        public List<EDColumn> getEdColumnList() {
            return this.edColumnList;
        }
    }
}
