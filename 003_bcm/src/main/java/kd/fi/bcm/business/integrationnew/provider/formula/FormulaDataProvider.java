/*
 * Loads integration rows by evaluating mapped formulas on a remote web service and turning each
 * returned formula entry into a row. doLoadData calls getAmont, which gets request batches from
 * batchCalcParam. batchCalcParam builds a formula table through getFormulaTable, which first calls
 * getFormulaFilter and the dynamic-item service to learn which source numbers have values, then
 * expands each formula containing "@" once per number. Each batch carries the source organisation,
 * currency, year and period from getComCalcParam, and the batches run in parallel on a thread
 * pool. The shared singleMapModel is changed by buildTar, buildSrc and restoreAll along the way,
 * so the order of these calls decides what its lookups return.
 */
package kd.fi.bcm.business.integrationnew.provider.formula;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedMembItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.provider.AbstractDataProvider;
import kd.fi.bcm.business.integrationnew.provider.formula.model.CalcParam;
import kd.fi.bcm.business.integrationnew.provider.formula.model.SheetFormula;
import kd.fi.bcm.business.integrationnew.provider.formula.ws.WebServiceClient;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.integrationnew.util.SingleMapModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * Provider whose rows come from remote formula evaluation; the superclass calls doLoadData and
 * receives the resulting data set.
 */
public class FormulaDataProvider extends AbstractDataProvider {
    /**
     * Static, so one logger is shared by every instance; startWatch is called before each timed
     * remote call.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, FormulaDataProvider.class);
    /**
     * Field initializers run after super(ctx) returns, so _ctx is already set when the model id p1
     * is read here.
     */
    private DimensionMsgCache dim = new DimensionMsgCache(_ctx.getModel().p1);
    /**
     * Mutable mapping between target and source members, shared by every method below; buildTar,
     * buildSrc and restoreAll each change it, and later getSrc and getMapBySor calls read what
     * they left.
     */
    private SingleMapModel singleMapModel = new SingleMapModel(_ctx);
    private static final String ALL = "*";
    private static final String ENTITY = "Entity";
    private static final String CURRENCY = "Currency";
    private static final String YEAR = "Year";
    private static final String PERIOD = "Period";

    public FormulaDataProvider(IIntegrateContext ctx) {
        super(ctx);
    }

    /**
     * Reads each batch response as a map whose "calcparams" array holds one map per book; each
     * book has either an "error" or a "bookformulas" map of sheets, and each sheet has a
     * "formulas" map. An empty or null batch list yields an empty data set without error.
     */
    protected IDataSet<IRow> doLoadData() {
        log.info("FormulaDataProvider.doLoadData.start");
        FormulaDataSet ds = new FormulaDataSet();
        List<String> error = new ArrayList<>();
        List<Map<String, Object>> batchresult = getAmont();
        if (batchresult == null || batchresult.size() == 0) {
            return ds;
        }
        for (Map<String, Object> result : batchresult) {
            if (result == null || result.size() == 0) {
                continue;
            }
            // A top-level error on any batch aborts the whole load, while errors on a single book
            // are collected and raised together once all batches are read.
            if (result.get("error") != null) {
                throw new RuntimeException(String.format(ResManager.loadKDString("\u767b\u5f55\u5931\u8d25\uff1a%s", "FormulaDataProvider_0", "fi-bcm-business", new Object[0]), new Object[]{result.get("error")}));
            }
            // The casts assume the response shape above; a batch without "calcparams" or with a
            // different type fails here with a runtime exception.
            Object[] amountresult = (Object[]) result.get("calcparams");
            for (Object bookformulasObj : amountresult) {
                Map<String, Object> bookformulas = (Map) bookformulasObj;
                if (bookformulas.get("error") != null) {
                    error.add(bookformulas.get("error").toString());
                    continue;
                }
                Map<String, Object> sheets = (Map<String, Object>) bookformulas.get("bookformulas");
                for (Map.Entry<String, Object> sheet : sheets.entrySet()) {
                    Map<String, Object> sheetmsg = (Map<String, Object>) sheet.getValue();
                    Map<String, Object> formulas = (Map<String, Object>) sheetmsg.get("formulas");
                    for (Map.Entry<String, Object> formula : formulas.entrySet()) {
                        // One row per formulas entry, keyed by the column key that getFormulaTable
                        // built (the row uuid, or uuid|dimension|member for expanded formulas),
                        // with the value the service returned for it.
                        FormulaRow row = new FormulaRow(formula.getKey(), formula.getValue());
                        ds.addRow(row);
                    }
                }
            }
        }
        // Book errors are joined with ";", so two failed books with messages a and b raise "a;b".
        if (!error.isEmpty()) {
            throw new KDBizException(String.join(";", error));
        }
        log.info("FormulaDataProvider.doLoadData.end ds size :" + ds.getSize());
        return ds;
    }

    private List<Map<String, Object>> buildParam() {
        Table<String, String, String> formula = getFormulaTable();
        List<Map<String, Object>> calcParams = new ArrayList<>(formula.size());
        for (String rpnum : formula.rowKeySet()) {
            CalcParam c = getComCalcParam();
            c.setPeriodtype(rpnum);
            SheetFormula sf = new SheetFormula(this._ctx.getSchema().p1.longValue());
            for (Map.Entry<String, String> f : formula.row(rpnum).entrySet()) {
                sf.addFormula(f.getKey(), f.getValue());
            }
            c.addSheetFormula("sheet1", sf);
            calcParams.add(c.toMap());
        }
        return calcParams;
    }

    /**
     * Splits every period-type row of the formula table into chunks of at most size formulas, each
     * wrapped in its own CalcParam map. With size 2000 and 4500 formulas the chunks hold 2000,
     * 2000 and 500; with exactly 4000 they hold 2000 and 2000, because a chunk is flushed only
     * when another formula arrives.
     */
    private List<Map<String, Object>> batchCalcParam(int size) {
        List<Map<String, Object>> calcParams = new ArrayList<>();
        Table<String, String, String> formula = getFormulaTable();
        // One settings record per scheme; every SheetFormula in every chunk is built from this
        // same record.
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isformulasetting", "includeposted,includeleaf,includeleafaccount,includesub,includesubaccount,includeallassistitems", new QFilter[]{QFilter.of("scheme = ?", new Object[]{this._ctx.getSchema().p1})});
        for (String rpnum : formula.rowKeySet()) {
            // Counts formulas in the current chunk; it restarts at zero for each period-type row,
            // so chunks never mix period types.
            int i = 0;
            SheetFormula sf = new SheetFormula(scheme);
            for (Map.Entry<String, String> f : formula.row(rpnum).entrySet()) {
                // The full chunk is flushed before the new formula is added, so that formula
                // starts the next chunk.
                if (i == size) {
                    i = 0;
                    CalcParam c = getComCalcParam();
                    c.setPeriodtype(rpnum);
                    c.addSheetFormula("sheet1", sf);
                    calcParams.add(c.toMap());
                    sf = new SheetFormula(scheme);
                }
                sf.addFormula(f.getKey(), f.getValue());
                i++;
            }
            // Flushes the last chunk. A row key exists only when it holds at least one cell, so
            // this chunk is never empty.
            CalcParam c = getComCalcParam();
            c.setPeriodtype(rpnum);
            c.addSheetFormula("sheet1", sf);
            calcParams.add(c.toMap());
        }
        return calcParams;
    }

    /**
     * Builds a table with the period type as row key, a formula column key, and the expression to
     * evaluate. Only the "MONTHLY" row is ever filled, matching the periodType that
     * getFormulaFilter sends.
     */
    private Table<String, String, String> getFormulaTable() {
        Table<String, String, String> formula = HashBasedTable.create();
        // With no mapped formula groups the table stays empty, no remote call is made, and
        // batchCalcParam returns no batches.
        if (this._ctx.getFormulaMappedGroup() == null || this._ctx.getFormulaMappedGroup().size() == 0) {
            return formula;
        }
        // Fetched once for all rows: formula uuid to the source numbers that have values.
        Map<String, List<String>> numbers = getNumbersByFormula();
        for (MappedGroup mg : this._ctx.getFormulaMappedGroup()) {
            for (MappedRow row : mg) {
                // analysisFormula gives null (no "@" or no target dimension), an empty map
                // (nothing to add for this row), or one expanded formula per target member.
                Map<String, String> map = analysisFormula(row, numbers);
                if (map != null) {
                    for (Map.Entry<String, String> fomu : map.entrySet())
                        formula.put("MONTHLY", row.getUuid() + "|" + fomu.getKey(), fomu.getValue());
                    continue;
                }
                // Reached only on a null result; the expression is sent unchanged under the bare
                // uuid.
                formula.put("MONTHLY", row.getUuid(), row.getExpression());
            }
        }
        return formula;
    }

    /**
     * Asks the dynamic-item service which source numbers carry data for each formula, using the
     * filter from getFormulaFilter. The result maps each formula uuid to its list of source
     * numbers.
     */
    private Map<String, List<String>> getNumbersByFormula() {
        Map<String, List<String>> formulaToNumber = new HashMap<>();
        try {
            Map<String, Object> filter = getFormulaFilter();
            log.startWatch();
            log.info("FormulaDataProvider.getNumbersByFormula filter:" + JSON.toJSONString(filter));
            Long startTime = Long.valueOf(System.currentTimeMillis());
            // The response holds an "acct" array; each element has a "formulaid" and an "asst"
            // array whose items are turned into strings.
            Map<String, Object> result = (Map<String, Object>) WebServiceClient.getInstance().callGetDynItemData(this._ctx.getSchema().p1, filter);
            IntegrationUtil.addTimeUse(this._ctx, startTime, "callGetDynItemData");
            log.info(String.format("scheme %s org %s FormulaDataProvider.callGetDynItemData cost", new Object[]{this._ctx.getSchema().p2, this._ctx.getOrg().p2}));
            Object[] accts = (Object[]) result.get("acct");
            for (Object acct : accts) {
                Map<String, Object> map = (Map<String, Object>) acct;
                Object[] numbers = (Object[]) map.get("asst");
                List<String> nums = new ArrayList<>(numbers.length);
                for (Object n : numbers) {
                    nums.add(n.toString());
                }
                formulaToNumber.put(map.get("formulaid").toString(), nums);
            }
            return formulaToNumber;
        } catch (Exception e) {
            // Any failure, including a missing key or a bad cast in the response, is raised as a
            // business exception with a message built from the exception's cause chain.
            throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }
    }

    /**
     * Builds the request filter: the four source members for the context's entity, currency, year
     * and period, a fixed MONTHLY period type, one "acct" entry per formula that names a
     * dimension, and the shared "asstRef" lists of source numbers.
     */
    private Map<String, Object> getFormulaFilter() {
        Map<String, Object> filter = new HashMap<>();
        this.singleMapModel.buildTar(this.dim.getDimId(DimTypesEnum.ENTITY.getNumber()));
        this.singleMapModel.buildTar(this.dim.getDimId(DimTypesEnum.CURRENCY.getNumber()));
        this.singleMapModel.buildTar(this.dim.getDimId(DimTypesEnum.YEAR.getNumber()));
        this.singleMapModel.buildTar(this.dim.getDimId(DimTypesEnum.PERIOD.getNumber()));
        // Runs after the four buildTar calls and before the getSrc checks, so a wildcard mapping
        // is already replaced by the context's own member when those checks run.
        restoreAll();
        // Checked in order entity, currency, year, period; the first missing mapping raises its
        // own message and the rest are not checked.
        if (this.singleMapModel.getSrc(DimTypesEnum.ENTITY.getNumber(), this._ctx.getOrg().p2) == null) {
            throw new KDBizException(ResManager.loadKDString("\u627e\u4e0d\u5230\u6620\u5c04\u7ec4\u7ec7", "FormulaDataProvider_7", "fi-bcm-business", new Object[0]));
        }
        if (this.singleMapModel.getSrc(DimTypesEnum.CURRENCY.getNumber(), this._ctx.getCurrency().p2) == null) {
            throw new KDBizException(ResManager.loadKDString("\u627e\u4e0d\u5230\u6620\u5c04\u5e01\u522b", "FormulaDataProvider_8", "fi-bcm-business", new Object[0]));
        }
        if (this.singleMapModel.getSrc(DimTypesEnum.YEAR.getNumber(), this._ctx.getFy().p2) == null) {
            throw new KDBizException(ResManager.loadKDString("\u627e\u4e0d\u5230\u6620\u5c04\u8d22\u5e74", "FormulaDataProvider_9", "fi-bcm-business", new Object[0]));
        }
        if (this.singleMapModel.getSrc(DimTypesEnum.PERIOD.getNumber(), this._ctx.getPeriod().p2) == null) {
            throw new KDBizException(ResManager.loadKDString("\u627e\u4e0d\u5230\u6620\u5c04\u671f\u95f4", "FormulaDataProvider_10", "fi-bcm-business", new Object[0]));
        }
        String org = this.singleMapModel.getSrc(DimTypesEnum.ENTITY.getNumber(), this._ctx.getOrg().p2).p2;
        String cur = this.singleMapModel.getSrc(DimTypesEnum.CURRENCY.getNumber(), this._ctx.getCurrency().p2).p2;
        String fy = this.singleMapModel.getSrc(DimTypesEnum.YEAR.getNumber(), this._ctx.getFy().p2).p2;
        String per = this.singleMapModel.getSrc(DimTypesEnum.PERIOD.getNumber(), this._ctx.getPeriod().p2).p2;
        filter.put("org", org);
        filter.put("currency", cur);
        filter.put("year", fy);
        filter.put("period", per);
        filter.put("periodType", "MONTHLY");
        List<Object> acctlist = new ArrayList();
        // Caches source-number lists by key, so rows sharing a dimension and target member reuse
        // one list instead of scanning the mapping again.
        Map<String, List<String>> asstRef = new HashMap<>();
        for (MappedGroup mg : this._ctx.getFormulaMappedGroup()) {
            for (MappedRow row : mg) {
                String formula = row.getExpression();
                String dimNum = null;
                // Captures the text between the first "|" and the nearest following "|@": in
                // x|D1|@y it captures D1, and in |a|b|@ it captures a|b. Formulas without this
                // pattern are left out of the filter.
                String pattern = "\\|(.+?)\\|@";
                Pattern r = Pattern.compile(pattern);
                Matcher m = r.matcher(formula);
                if (m.find())
                    dimNum = m.group(1);
                if (dimNum != null) {
                    // Throws when no dimension has a mapping from this source number, which aborts
                    // the whole filter.
                    List<String> mydims = getMyDimByEasDim(dimNum);
                    String mydim = null;
                    String mydimmemnumber = null;
                    String leafmydimmemnumber = null;
                    // Scans the row's target members in the candidate dimensions: a leaf member is
                    // noted and the scan goes on, while the first non-leaf member sets the
                    // dimension and member and ends the scan.
                    for (MappedMembItem t : row.getTargMapped().values()) {
                        if (mydims.contains(t.getMappedDim().getNumber()))
                            if (!this._ctx.isNonLeafMemb(t)) {
                                leafmydimmemnumber = t.getNumber();
                            } else {
                                mydimmemnumber = t.getNumber();
                                mydim = t.getMappedDim().getNumber();
                                break;
                            }
                    }
                    // With one candidate dimension, a leaf member found in the loop takes
                    // precedence over any non-leaf member. The asst loop below then records the
                    // source numbers mapped to that leaf member.
                    if (mydims.size() == 1) {
                        mydim = mydims.get(0);
                        if (leafmydimmemnumber != null)
                            mydimmemnumber = leafmydimmemnumber;
                    }
                    // A row whose target dimension cannot be resolved is skipped here; the other
                    // rows are still added to the filter.
                    if (mydim == null)
                        continue;
                    // buildSrc has to run for this source/target pair before getMapBySor reads the
                    // source-to-target map for dimNum.
                    this.singleMapModel.buildSrc(this._ctx.getMappedRelation().getSingleDimRelaBySrcAndTargDim(dimNum, mydim));
                    Map<String, Pair<Long, String>> numberMap = this.singleMapModel.getMapBySor(dimNum);
                    // Switched on only around the longnumber lookups and switched off again after
                    // the list is built.
                    this._ctx.getMemsCache().setNeedLongNumber(true);
                    Object mdlm = this._ctx.getMemsCache().getMsg(mydim, mydimmemnumber, "longnumber");
                    String mydimmemlongnumber = (mdlm == null) ? "" : mdlm.toString();
                    // Plain concatenation with no separator, so dimension D1 and member M2 give
                    // the key D1M2.
                    String key = dimNum + mydimmemnumber;
                    List<String> asst = asstRef.get(key);
                    if (asst == null) {
                        asst = new ArrayList<>();
                        for (Map.Entry<String, Pair<Long, String>> tarnumber : (Iterable<Map.Entry<String, Pair<Long, String>>>) numberMap.entrySet()) {
                            // For a chosen leaf member, only source numbers whose mapped target
                            // number equals it are kept.
                            if (leafmydimmemnumber != null && leafmydimmemnumber.equals(mydimmemnumber)) {
                                if (mydimmemnumber.equals(tarnumber.getValue().p2))
                                    asst.add(tarnumber.getKey());
                                continue;
                            }
                            Object longnumber = this._ctx.getMemsCache().getMsg(mydim, (String) ((Pair) tarnumber.getValue()).p2, "longnumber");
                            this._ctx.getMemsCache().getMsg(mydim, (String) ((Pair) tarnumber.getValue()).p2, "number");
                            // For a non-leaf member, a source number is kept when its target's
                            // longnumber contains the member's longnumber plus "!", so for a
                            // member with longnumber A!B a target with A!B!C matches.
                            if (longnumber != null && longnumber.toString().contains(mydimmemlongnumber + '!'))
                                asst.add(tarnumber.getKey());
                        }
                        asstRef.put(key, asst);
                    }
                    this._ctx.getMemsCache().setNeedLongNumber(false);
                    Map<String, Object> newMap = new HashMap<>();
                    newMap.put("formulaid", row.getUuid());
                    // Wraps the formula in a guard, described at transFormula.
                    newMap.put("formula", transFormula(formula));
                    newMap.put("asstRef", key);
                    // Each entry gets an empty "asst" list; the real numbers travel once in the
                    // shared asstRef map under the key stored above.
                    newMap.put("asst", new ArrayList());
                    acctlist.add(newMap);
                }
            }
        }
        filter.put("acct", acctlist);
        filter.put("asstRef", asstRef);
        return filter;
    }

    private void restoreAll() {
        Table<String, String, Pair<Long, String>> tarMapsrcMemb = this.singleMapModel.getTarMapsrcMemb();
        // Iterating a copy lets the loop remove and put cells in the live table without disturbing
        // its own iteration.
        Table<String, String, Pair<Long, String>> tarMapsrcMembCopy = getTarMapsrcMembCopy(tarMapsrcMemb);
        for (Table.Cell<String, String, Pair<Long, String>> cell : tarMapsrcMembCopy.cellSet()) {
            switch (cell.getRowKey()) {
                case "Entity":
                    if ("*".equals(cell.getColumnKey())) {
                        tarMapsrcMemb.remove("Entity", "*");
                        tarMapsrcMemb.put("Entity", this._ctx.getOrg().p2, Pair.onePair(Long.valueOf(0L), this._ctx.getOrg().p2));
                    }
                    continue;
                case "Currency":
                    if ("*".equals(cell.getColumnKey())) {
                        tarMapsrcMemb.remove("Currency", "*");
                        tarMapsrcMemb.put("Currency", this._ctx.getCurrency().p2, Pair.onePair(Long.valueOf(0L), this._ctx.getCurrency().p2));
                    }
                    continue;
                case "Year":
                    if ("*".equals(cell.getColumnKey())) {
                        tarMapsrcMemb.remove("Year", "*");
                        tarMapsrcMemb.put("Year", this._ctx.getFy().p2, Pair.onePair(Long.valueOf(0L), this._ctx.getFy().p2));
                    }
                    continue;
                case "Period":
                    if ("*".equals(cell.getColumnKey())) {
                        tarMapsrcMemb.remove("Period", "*");
                        tarMapsrcMemb.put("Period", this._ctx.getPeriod().p2, Pair.onePair(Long.valueOf(0L), this._ctx.getPeriod().p2));
                    }
                    continue;
            }
        }
    }

    /**
     * Copies every cell into a new table with new Pair objects holding the same two values, so
     * changes to the live table do not alter the copy.
     */
    private Table<String, String, Pair<Long, String>> getTarMapsrcMembCopy(Table<String, String, Pair<Long, String>> tarMapsrcMemb) {
        Table<String, String, Pair<Long, String>> tarMapsrcMembCopy = HashBasedTable.create();
        for (Table.Cell<String, String, Pair<Long, String>> cell : tarMapsrcMemb.cellSet())
            tarMapsrcMembCopy.put(cell.getRowKey(), cell.getColumnKey(), Pair.onePair(cell.getValue().p1, cell.getValue().p2));
        return tarMapsrcMembCopy;
    }

    /**
     * Guards the formula with a check on the account part it names: the match runs from a double
     * quote to the first "@" with no quote in between. For F("k|D1|@",1) the match is "k|D1|@ and
     * the result is if(ACCT("","k|D1|@","",0,0,0,0,"","")>0,F("k|D1|@",1),0). Without a match the
     * formula is returned unchanged.
     */
    private String transFormula(String formula) {
        String newformula = formula;
        String pattern = "\"([^\"]+?)@";
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(formula);
        if (m.find()) {
            newformula = m.group();
            newformula = "if(ACCT(\"\"," + newformula + "\",\"\",0,0,0,0,\"\",\"\")>0," + formula + ",0)";
        }
        return newformula;
    }

    /**
     * Expands one row's formula into one formula per target member, using the source numbers the
     * service reported for this row's uuid. Formulas whose source numbers map to the same target
     * member are summed into a single expression.
     */
    private Map<String, String> analysisFormula(MappedRow row, Map<String, List<String>> numble) {
        String formula = row.getExpression();
        Map<String, String> map = new HashMap<>();
        // A null result tells getFormulaTable to use the raw expression under the bare uuid.
        if (!formula.contains("@")) {
            return null;
        }
        String dimNum = null;
        String pattern = "\\|(.+?)\\|@";
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(formula);
        if (m.find())
            dimNum = m.group(1);
        if (dimNum != null) {
            List<String> mydims = getMyDimByEasDim(dimNum);
            String mydim = null;
            String mydimmemnumber = null;
            String leafmydimmemnumber = null;
            for (MappedMembItem t : row.getTargMapped().values()) {
                if (mydims.contains(t.getMappedDim().getNumber()))
                    if (!this._ctx.isNonLeafMemb(t)) {
                        leafmydimmemnumber = t.getNumber();
                    } else {
                        mydimmemnumber = t.getNumber();
                        mydim = t.getMappedDim().getNumber();
                        break;
                    }
            }
            // With a single candidate dimension, it is used even when the scan found only leaf
            // members.
            if (mydims.size() == 1) {
                mydim = mydims.get(0);
            }
            if (mydim == null) {
                return null;
            }
            this.singleMapModel.buildSrc(this._ctx.getMappedRelation().getSingleDimRelaBySrcAndTargDim(dimNum, mydim));
            Map<String, Pair<Long, String>> numberMap = this.singleMapModel.getMapBySor(dimNum);
            // No mapped source numbers means nothing is added for this row, not even the raw
            // expression.
            if (numberMap == null || numberMap.size() == 0) {
                return map;
            }
            List<String> eashasvalueNumbers = numble.get(row.getUuid());
            for (String eashasvaluenumber : eashasvalueNumbers) {
                Pair<Long, String> p = numberMap.get(eashasvaluenumber);
                // Every "@" in the formula is replaced by the source number, so for number 01 the
                // pattern |D1|@ becomes |D1|01.
                String replaceformula = formula.replaceAll("@", eashasvaluenumber);
                // Key is dimension|target number. If source numbers 01 and 02 both map to target
                // T, the value becomes (formula with 01)+(formula with 02).
                map.merge(mydim + "|" + p.p2, replaceformula, (a, b) -> "(" + a + ")+(" + b + ")");
            }
            return map;
        }
        return map;
    }

    /**
     * Returns every dimension of the model, in getAllDimension order, that has a single-dimension
     * mapping from the given source number; throws when there is none.
     */
    private List<String> getMyDimByEasDim(String easNumber) {
        List<String> result = new ArrayList<>();
        List<String> dims = this.dim.getAllDimension();
        for (String dimNum : dims) {
            DimMappedRelation.SingleDimRelationPair sp = this._ctx.getMappedRelation().getSingleDimRelaBySrcAndTargDim(easNumber, dimNum);
            if (sp != null)
                result.add(dimNum);
        }
        if (result.size() > 0)
            return result;
        throw new RuntimeException(String.format(ResManager.loadKDString("\u627e\u4e0d\u5230\u7f16\u7801%s", "FormulaDataProvider_4", "fi-bcm-business", new Object[0]), new Object[]{easNumber}));
    }

    /**
     * Builds batches of up to 2000 formulas, sends each batch as its own service call on the
     * thread pool, and waits for all of them. It returns the responses, or throws on the first
     * recorded failure.
     */
    private List<Map<String, Object>> getAmont() {
        List<Map<String, Object>> batchparms = batchCalcParam(2000);
        // Vectors are synchronized, because pool threads add results and errors at the same time;
        // results arrive in completion order, not batch order.
        Vector<Map<String, Object>> batchresult = new Vector<>();
        Vector<String> errors = new Vector<>();
        if (batchparms.size() == 0) {
            return batchresult;
        }
        log.startWatch();
        Long startTime = Long.valueOf(System.currentTimeMillis());
        try {
            // The latch is sized to the number of batches, and each task counts down in its
            // finally block. So await returns even when a call throws. An exception inside a task
            // is recorded and raised again in this thread after await, so the load fails instead
            // of returning without that batch's result.
            CountDownLatch latch = new CountDownLatch(batchparms.size());
            log.info(String.format("scheme %s org %s FormulaDataProvider.calcFormulaValues start", new Object[]{this._ctx.getSchema().p2, this._ctx.getOrg().p2}));
            log.info("FormulaDataProvider.getAmont batchparms size:" + batchparms.size());
            for (Map<String, Object> singleparm : batchparms) {
                // Each task wraps its one batch in a single-element list, since calcFormulaValues
                // takes a list of parameter maps.
                ThreadPoolService.runInThread(() -> {
                    try {
                        List<Map<String, Object>> parms = new ArrayList<>();
                        parms.add(singleparm);
                        Map<String, Object> result = (Map<String, Object>) WebServiceClient.getInstance().calcFormulaValues(this._ctx.getSchema().p1, parms);
                        batchresult.add(result);
                    } catch (Exception e1) {
                        errors.add(String.valueOf(e1.getMessage()));
                        throw new RuntimeException(e1.getMessage());
                    } finally {
                        latch.countDown();
                    }
                });
            }
            latch.await();
            if (!errors.isEmpty()) {
                // Only the first recorded error message is raised, even when several batches
                // failed.
                throw new RuntimeException(errors.get(0));
            }
        } catch (Exception e) {
            // Failures from tasks and an interrupted await are both raised as a business exception
            // built from the cause chain.
            throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }
        // Time is recorded only when every batch succeeded.
        IntegrationUtil.addTimeUse(this._ctx, startTime, "calcFormulaValues");
        log.info(String.format("scheme %s org %s FormulaDataProvider.calcFormulaValues cost", new Object[]{this._ctx.getSchema().p2, this._ctx.getOrg().p2}));
        return batchresult;
    }

    private String getConfigPage() {
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "isscheme", new QFilter[]{new QFilter("id", "=", this._ctx.getSchema().p1)});
        DynamicObject sys_conn_config = QueryServiceHelper.queryOne("ds_srcsys", "sys_conn_config", new QFilter[]{new QFilter("id", "=", scheme.get("isscheme"))});
        if (sys_conn_config == null) {
            throw new RuntimeException(ResManager.loadKDString("\u516c\u5f0f\u53d6\u6570\u672a\u627e\u5230\u7cfb\u7edf\u8fde\u63a5\u914d\u7f6e\u4fe1\u606f\u3002", "FormulaDataProvider_5", "fi-bcm-business", new Object[0]));
        }
        DynamicObject cfgpageid = QueryServiceHelper.queryOne("bas_externalsys", "cfgpageid", new QFilter[]{new QFilter("id", "=", sys_conn_config.get("sys_conn_config"))});
        if (cfgpageid == null) {
            throw new RuntimeException(ResManager.loadKDString("\u516c\u5f0f\u53d6\u6570\u672a\u627e\u5230\u914d\u7f6e\u9875\u9762\u3002", "FormulaDataProvider_6", "fi-bcm-business", new Object[0]));
        }
        return cfgpageid.getString("cfgpageid");
    }

    /**
     * Builds a CalcParam from the source numbers mapped to the context's organisation, currency,
     * fiscal year and period. In batchCalcParam it runs only after getFormulaTable has called
     * getFormulaFilter, which checks these four lookups and stops with an error if any is missing.
     */
    private CalcParam getComCalcParam() {
        this.singleMapModel.buildTar(this.dim.getDimId(DimTypesEnum.ENTITY.getNumber()));
        this.singleMapModel.buildTar(this.dim.getDimId(DimTypesEnum.CURRENCY.getNumber()));
        this.singleMapModel.buildTar(this.dim.getDimId(DimTypesEnum.YEAR.getNumber()));
        this.singleMapModel.buildTar(this.dim.getDimId(DimTypesEnum.PERIOD.getNumber()));
        String org = this.singleMapModel.getSrc(DimTypesEnum.ENTITY.getNumber(), this._ctx.getOrg().p2).p2;
        String cur = this.singleMapModel.getSrc(DimTypesEnum.CURRENCY.getNumber(), this._ctx.getCurrency().p2).p2;
        String fy = this.singleMapModel.getSrc(DimTypesEnum.YEAR.getNumber(), this._ctx.getFy().p2).p2;
        String per = this.singleMapModel.getSrc(DimTypesEnum.PERIOD.getNumber(), this._ctx.getPeriod().p2).p2;
        CalcParam c = new CalcParam(org, cur, fy, per);
        return c;
    }
}
