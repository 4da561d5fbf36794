/*
 * Gathers, in one constructor pass, everything an inner-trade merge run needs: template info, the
 * resolved currency, the seller, buyer and merge field definitions, the join keys and the leaf
 * organizations below the chosen entity. The init steps depend on each other in order. The model
 * ids stored by initTemplateInfo feed initSellerField and initBuyerField. initMergeField parses
 * the mfformula text that initTemplateInfo stored. initJoinField intersects the merge field
 * numbers with the seller fields. Missing configuration throws KDBizException from the
 * constructor, so a built instance has non-empty seller, buyer and merge field lists. Callers then
 * read the results through getters, and espKvMapCache and shareholderMap start empty for callers
 * to fill.
 */
package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.check.helper.EntityServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.MfFormula;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.innertrade.report.QueryIntrDataHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.formula.EncoderService;

import org.apache.commons.collections4.CollectionUtils;

public class IntrMergeContext implements Serializable {

    private static final long serialVersionUID = 1252181652882863825L;
    /**
     * Static, so one logger is shared by every instance and is not part of the serialized state.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(IntrMergeContext.class);

    private IntrMergeParam param;
    private Pair<Long, String> currency;
    private Pair<String, String> tmpInfo;
    private Pair<Long, String> sellerExtModel;
    private Pair<Long, String> buyerExtModel;
    private Pair<Long, String> mergeExtModel;
    /**
     * Starts empty. initTemplateInfo stores the template's mfformula text here, and
     * initIntrCheckParam fills the rest only when that text is not blank.
     */
    private IntrCheckParam intrCheckParam = new IntrCheckParam();
    /**
     * Numbers of the merge fields that are join keys, plus INTR_001, kept in merge field order.
     */
    private List<String> mergeFields = new ArrayList<>(16);
    /**
     * The subset of mergeFields that also exists as a seller field number.
     */
    private List<String> joinKeys = new ArrayList<>(16);
    /**
     * Filled once with every entry of mergeFields, while sellerUniqueKeys gets only joinKeys.
     */
    private List<String> buyerUniqueKeys = new ArrayList<>(16);
    private List<String> sellerUniqueKeys = new ArrayList<>(16);
    private List<IntrField> sellerFieldList = new ArrayList<>(16);
    private List<IntrField> buyerFieldList = new ArrayList<>(16);
    private List<IntrField> mergeFieldList = new ArrayList<>(16);
    /**
     * Merge fields whose formula is not blank, sorted by ascending formulaSeq.
     */
    private List<IntrField> formulaFieldList = new ArrayList<>(16);
    /**
     * All three maps are keyed by field number and built with Collectors.toMap, so two fields with
     * the same number make construction fail with IllegalStateException.
     */
    private Map<String, IntrField> sellerFieldMap = new HashMap<>(16);
    private Map<String, IntrField> buyerFieldMap = new HashMap<>(16);
    private Map<String, IntrField> mergeFieldMap = new HashMap<>(16);

    /**
     * Each flag goes from false to true only, and only during initMergeField.
     */
    private boolean isHaveLyvFormula = false;
    private boolean isHaveESPFormula = false;
    /**
     * The ctrlorg.number of the selected entity. It is set only when an ESP formula exists and the
     * entity row is found, and stays null otherwise.
     */
    private String entityHolding = null;
    /**
     * Nothing in this class writes to these two maps. They are exposed through getters for callers
     * to fill.
     */
    private Map<String, String> shareholderMap = new HashMap<>(16);
    private Map<String, Map<String, BigDecimal>> espKvMapCache = new HashMap<>(16);

    /**
     * Keyed by entity number, each tuple holds the name, every longnumber path found for that
     * number, the currency number and the id, as taken from the first matching row.
     */
    private Map<String, FourTuple<String, Set<String>, String, Long>> leafEntitys = new HashMap<>(16);

    /**
     * Reordering the init calls breaks the chain: calling initSellerField before initTemplateInfo
     * would read a null sellerExtModel.
     */
    public IntrMergeContext(IntrMergeParam param) {
        this.param = param;
        initTemplateInfo();
        initCurrency();
        initSellerField();
        initBuyerField();
        initMergeField();
        initJoinField();
        initLeafEntity();
    }

    /**
     * Reads the template row and splits the seller, purchaser and merge-node references into (id,
     * number) pairs used by the later init steps.
     */
    private void initTemplateInfo(){
        String selectFields = "id,number,name,seller.id,seller.number,purchaser.id,purchaser.number,mergenode.id," +
                "mergenode.number,mfformula";
        DynamicObject template = QueryServiceHelper.queryOne("bcm_papertemplate",
                selectFields,
                new QFilter[]{new QFilter("id", "=", param.getTemplateId())});
        this.tmpInfo = Pair.onePair(template.getString("number"), template.getString("name"));
        this.sellerExtModel = Pair.onePair(template.getLong("seller.id"), template.getString("seller.number"));
        this.buyerExtModel = Pair.onePair(template.getLong("purchaser.id"), template.getString("purchaser.number"));
        this.mergeExtModel = Pair.onePair(template.getLong("mergenode.id"), template.getString("mergenode.number"));
        this.intrCheckParam.setMfFormulaText(template.getString("mfformula"));
    }

    /**
     * The EC and DC currency numbers are resolved to the entity's concrete currency for the chosen
     * year and period. Any other currency pair is used as given.
     */
    private void initCurrency(){
        if (CurrencyEnum.EC.getNumber().equals(param.getCurrency().p2)
                || CurrencyEnum.DC.getNumber().equals(param.getCurrency().p2)) {
            DynamicObject dyn = OrgCurrencyServiceHelper.getCurrencyDynById(param.getEntity().p1, param.getYear().p1,
                    param.getPeriod().p1);
            currency = Pair.onePair(dyn.getLong("id"), dyn.getString("number"));
        } else {
            currency = param.getCurrency();
        }

        // The error names the entity, year and period by their p2 values, along with the requested
        // currency number.
        if (currency == null) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("组织：%1$s，财年：%2$s，期间：%3$s 找不到%4$s币",
                            "IntrMergeContext_0", "fi-bcm-business", new Object[0]),
                            param.getEntity().p2, param.getYear().p2, param.getPeriod().p2, param.getCurrency().p2));
        }
    }
    /**
     * Loads the seller model's field configuration by id, and reports the model number when none
     * is found.
     */
    private void initSellerField(){
        this.sellerFieldList = QueryIntrDataHelper.queryBuyerOrSellerFields(sellerExtModel.p1);
        if (CollectionUtils.isEmpty(sellerFieldList)) {
            throw new KDBizException(String.format(ResManager.loadKDString("找不到销售方的字段配置信息，模型编码：%s",
                    "IntrMergeContext_1", "fi-bcm-business", new Object[0]), sellerExtModel.p2));
        }
        sellerFieldMap = sellerFieldList.stream().collect(Collectors.toMap(IntrField::getNumber, e -> e));
        log.info(String.format("销售方的字段：%s", sellerFieldList));
    }

    /**
     * Mirrors initSellerField for the purchaser model.
     */
    private void initBuyerField(){
        this.buyerFieldList = QueryIntrDataHelper.queryBuyerOrSellerFields(buyerExtModel.p1);
        if (CollectionUtils.isEmpty(buyerFieldList)) {
            throw new KDBizException(String.format(ResManager.loadKDString("找不到采购方的字段配置信息，模型编码：%s",
                    "IntrMergeContext_2", "fi-bcm-business", new Object[0]), buyerExtModel.p2));
        }
        buyerFieldMap = buyerFieldList.stream().collect(Collectors.toMap(IntrField::getNumber, e -> e));
        log.info(String.format("采购方的字段：%s", buyerFieldList));
    }

    private void initMergeField(){
        this.mergeFieldList = QueryIntrDataHelper.queryMergeFieldsForMerge(param.getTemplateId());
        if (CollectionUtils.isEmpty(mergeFieldList)) {
            throw new KDBizException(String.format(ResManager.loadKDString("找不到合并方的字段配置信息，模板编码：%s",
                    "IntrMergeContext_3", "fi-bcm-business", new Object[0]), tmpInfo.p1));
        }
        mergeFieldMap = mergeFieldList.stream().collect(Collectors.toMap(IntrField::getNumber, e -> e));

        // Sorting here fixes the order in which callers of getFormulaFieldList meet the formula
        // fields.
        formulaFieldList = mergeFieldList.stream().filter(item -> !StringUtils.isBlank(item.getFormula()))
                .sorted(Comparator.comparing(IntrField::getFormulaSeq)).collect(Collectors.toList());

        for (IntrField field : formulaFieldList) {
            // A plain substring test: the Lyv or Esp code anywhere in the formula text sets the
            // flag.
            if (org.apache.commons.lang3.StringUtils.contains(field.getFormula(), FormulaEnum.Lyv.getCode())) {
                isHaveLyvFormula = true;
            }
            if (org.apache.commons.lang3.StringUtils.contains(field.getFormula(), FormulaEnum.Esp.getCode())) {
                isHaveESPFormula = true;
            }
        }

        // The holding org lookup is skipped unless an ESP formula exists.
        if (isHaveESPFormula) {
            DynamicObject entity = QueryServiceHelper.queryOne("bcm_entitymembertree", "id, number,ctrlorg.number",
                    new QFilter[]{new QFilter("id", "=", param.getEntity().p1)});
            if (entity != null) {
                this.entityHolding = entity.getString("ctrlorg.number");
            }
        }

        // Runs after the field lists are set, and relies on the mfformula text already stored by
        // initTemplateInfo.
        initIntrCheckParam();
        log.info(String.format("合并方的字段：%s", mergeFieldList));
    }

    private void initJoinField(){
        Set<String> sellerFileds = getSellerFieldList().stream().map(IntrField::getNumber).collect(Collectors.toSet());
        // INTR_001 is always kept even when it is not flagged as a join key.
        mergeFields = mergeFieldList.stream().filter(item -> item.isJoinKey() || "INTR_001".equals(item.getNumber()))
                .map(IntrField::getNumber).collect(Collectors.toList());
        // Example: mergeFields [INTR_001, A, B], with seller fields containing INTR_001 and A,
        // gives joinKeys [INTR_001, A].
        joinKeys = mergeFields.stream().filter(sellerFileds::contains).collect(Collectors.toList());
        sellerUniqueKeys.addAll(joinKeys);
        buyerUniqueKeys.addAll(mergeFields);
        log.info(String.format("销售方的唯一字段：%s", sellerUniqueKeys));
        log.info(String.format("采购方的唯一字段：%s", buyerUniqueKeys));
        log.info(String.format("销售方和采购方的关联字段：%s", joinKeys));
    }

    /**
     * The first query takes the entity, its descendants and its ancestors within the model. These
     * are filtered by merge-structure version, and the ancestors and non-merge orgs are then
     * removed. Finally, a second query keeps only internal, non-exchange-rate leaves below the
     * entity that survived those filters.
     */
    private void initLeafEntity(){
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", param.getModel().p1);
        // Matches the entity's own longnumber, any path that starts with it followed by "!", or
        // any ancestor path from getParentLongNumber.
        QFilter longnumberFilter = new QFilter("longnumber", "=", this.param.getEntity().p3)
                .or("longnumber", "like", this.param.getEntity().p3 + "!%")
                .or("longnumber", "in", EntityServiceHelper.getParentLongNumber(this.param.getEntity().p3));
        qfBuilder.add(longnumberFilter);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_entitymembertree",
                "id, number, name, longnumber, currency.number", qfBuilder.toArray());

        FilterOrgStructParam orgParam = new FilterOrgStructParam(this.param.getModel().p1, this.param.getScenario().p1,
                this.param.getYear().p2, this.param.getPeriod().p1);
        orgParam.setFrom(FilterOrgStructParam.FROM_CHECKELIM);
        EntityVersioningUtil.filterOrgsByMergeStruct(orgParam, doc);
        // Ancestor paths are shorter than the entity's longnumber, so this contains test drops
        // them and keeps the entity and its subtree.
        doc.removeIf(e -> !e.getString("longnumber").contains(this.param.getEntity().p3));
        // If two rows share a longnumber, the later one wins.
        Map<String, DynamicObject> entityVersionMap = doc.stream()
                .collect(Collectors.toMap(e -> e.getString("longnumber"), e -> e, (t1, t2) -> t2));

        Set<String> noMergeOrgs = MergeControlHelper.getNoMergeByNumber(this.param.getModel().p1, this.param.getScenario().p1,
                this.param.getYear().p1, this.param.getPeriod().p1);
        // Non-merge orgs lying on the entity's own path are not excluded; otherwise every path
        // would be removed. Example: entity path A!B and non-merge set {A, C}; "!A!B!" contains
        // "!A!", so A is dropped from the set and C remains.
        noMergeOrgs.removeIf(num -> ("!" + this.param.getEntity().p3 + "!").contains("!" + num + "!"));
        log.info(String.format("不参与合并组织集合：%s", noMergeOrgs));
        // Removes every path that passes through or ends at a non-merge org. Only whole
        // longnumber segments are compared with the number.
        entityVersionMap.entrySet().removeIf(e -> noMergeOrgs.stream().anyMatch(num -> ("!" + e.getKey() + "!").contains("!" + num + "!")));
        if (DebugServiceHelper.isDebugModel()) {
            log.info(String.format("有效的版本化组织集合：%s", entityVersionMap));
        }

        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", this.param.getModel().p1);
        qf.add("isinnerorg", "=", Boolean.TRUE);
        qf.add("isexchangerate", "=", Boolean.FALSE);
        qf.add("isleaf", "=", Boolean.TRUE);
        qf.add("longnumber", "like", this.param.getEntity().p3 + "!%");
        // Only leaves that also passed the version and non-merge filters above (present in
        // entityVersionMap) are recorded.
        QueryServiceHelper.query("bcm_entitymembertree", "id,longnumber", qf.toArray()).forEach(e -> {
            DynamicObject entity = entityVersionMap.get(e.getString("longnumber"));
            if (entity != null) {
                // One entity number can sit under several paths. The first row creates the tuple,
                // and later rows only add their longnumber to its set.
                FourTuple<String, Set<String>, String, Long> tuple = leafEntitys.get(entity.getString("number"));
                if (tuple == null) {
                    Set<String> longNumSet = new HashSet<String>();
                    longNumSet.add(entity.getString("longnumber"));
                    tuple = new FourTuple<String, Set<String>, String, Long>(entity.getString("name"), longNumSet,
                            entity.getString("currency.number"), entity.getLong("id"));
                    leafEntitys.put(entity.getString("number"), tuple);
                } else {
                    tuple.item2.add(entity.getString("longnumber"));
                }
            }
        });
        if (DebugServiceHelper.isDebugModel()) {
            log.info(String.format("参与运算的叶子节点集合：%s", leafEntitys.keySet()));
        }

    }

    /**
     * Blank formula text returns early, leaving bisNum and the field numbers unset. Otherwise the
     * text is parsed and its first formula is read as an MfFormula.
     */
    private void initIntrCheckParam() {
        if (org.apache.commons.lang3.StringUtils.isBlank(intrCheckParam.getMfFormulaText())) return;
        intrCheckParam.setBisNum("INTR_001");
        MfFormula formula = null;
        try {
            Pair<String, List<IFormula>> pair = new ExpressParser().parse(intrCheckParam.getMfFormulaText(), new EncoderService());
            // A parse error, or a first formula that is not an MfFormula, throws inside the try
            // and is rethrown as KDBizException carrying the throwable's text.
            formula = (MfFormula) pair.p2.get(0);
        } catch (Exception e) {
            throw new KDBizException(ThrowableHelper.toString(e));
        }

        if (formula != null) {
            ParamList paramList = formula.getParamList();
            // Parameter 0 is the fill business type with its quotes removed.
            intrCheckParam.setFillBisType(paramList.get(0).getParam().toString().replace("\"", ""));
            // Parameters 2 and 3 take the part after the first "@", with quotes removed. Example:
            // "x@F1" gives F1. A value with no "@" throws ArrayIndexOutOfBoundsException.
            intrCheckParam.setSellFieldNum(paramList.get(2).getParam().toString().split("@")[1].replace("\"", ""));
            intrCheckParam.setBuyFieldNum(paramList.get(3).getParam().toString().split("@")[1].replace("\"", ""));
        }
    }

    public IntrMergeParam getParam() {
        return param;
    }

    public Pair<Long, String> getCurrency() {
        return currency;
    }

    public Pair<Long, String> getSellerExtModel() {
        return sellerExtModel;
    }

    public Pair<Long, String> getBuyerExtModel() {
        return buyerExtModel;
    }

    public Pair<Long, String> getMergeExtModel() {
        return mergeExtModel;
    }

    public List<String> getJoinKeys() {
        return joinKeys;
    }

    public List<IntrField> getSellerFieldList() {
        return sellerFieldList;
    }

    public List<IntrField> getBuyerFieldList() {
        return buyerFieldList;
    }

    public List<IntrField> getMergeFieldList() {
        return mergeFieldList;
    }

    public List<IntrField> getFormulaFieldList() {
        return formulaFieldList;
    }

    /**
     * Returns the live map, so callers' changes are seen by every other holder of this context.
     */
    public Map<String, FourTuple<String, Set<String>, String, Long>> getLeafEntitys() {
        return leafEntitys;
    }

    public List<String> getBuyerUniqueKeys() {
        return buyerUniqueKeys;
    }

    public List<String> getSellerUniqueKeys() {
        return sellerUniqueKeys;
    }

    public List<String> getMergeFields() {
        return mergeFields;
    }

    public IntrCheckParam getIntrCheckParam() {
        return intrCheckParam;
    }

    public Map<String, IntrField> getMergeFieldMap() {
        return mergeFieldMap;
    }

    /**
     * Empty after construction and returned as the live map, so entries callers add persist on
     * this context.
     */
    public Map<String, Map<String, BigDecimal>> getEspKvMapCache() {
        return espKvMapCache;
    }

    public Map<String, IntrField> getSellerFieldMap() {
        return sellerFieldMap;
    }

    public Map<String, IntrField> getBuyerFieldMap() {
        return buyerFieldMap;
    }

    public boolean isHaveLyvFormula() {
        return isHaveLyvFormula;
    }

    public boolean isHaveESPFormula() {
        return isHaveESPFormula;
    }

    /**
     * Null unless an ESP formula was found and the entity row exists.
     */
    public String getEntityHolding() {
        return entityHolding;
    }

    public Map<String, String> getShareholderMap() {
        return shareholderMap;
    }
}
