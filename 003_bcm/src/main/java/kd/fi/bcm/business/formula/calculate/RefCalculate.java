/*
 * Evaluates reference formulas whose parameters, by index, name an organisation, scenario, year,
 * period, currency, report template and cell position. initFormula works through originalFormulas
 * and validates the cell and template. It also rewrites relative year and period expressions into
 * concrete member numbers and replaces EC with a concrete currency, recording any failure on the
 * formula itself. execCalculate groups formulas by target report and then by cell, and queries
 * each report's stored rows once. It passes the data of the first row not of the CSTE type,
 * together with the cell map, to RefCalculateUtils.initRpt, which it calls by reflection.
 */
package kd.fi.bcm.business.formula.calculate;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.model.RefFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.util.VirtualCurrencyUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.report.ReportType;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.formula.expr.StringExpr;

import org.apache.commons.collections.CollectionUtils;

/**
 * Relies on _ctx, originalFormulas and log, which this class uses but does not declare.
 */
public class RefCalculate extends AbstractCalculate<RefFormula> {

    @Override
    protected void execCalculate(List<RefFormula> formulas) {
        // Two-level grouping: formulas aimed at the same report share one query, and formulas
        // aimed at the same cell of that report share one list.
        Map<RptEntity, Map<CellInfo, List<RefFormula>>> map = new HashMap<>();

        // Either set may be null; CollectionUtils treats null as empty.
        Set<String> noPermOrgs = (Set<String>) _ctx.getProperty("noPermOrgs");
        @SuppressWarnings("unchecked") Set<String> rateOrgs = (Set<String>) _ctx.getProperty("rateOrgs");

        for (RefFormula formula : formulas) {
            ParamList paramList = formula.getParamList();
            // Parameters 0 to 5 fall back to the context through getFromCxt, and the cube number
            // is used as the model, so every key in one run shares its model.
            RptEntity rptEntity = new RptEntity(getFromCxt(0, paramList), getFromCxt(1, paramList), getFromCxt(2, paramList), getFromCxt(3, paramList), getFromCxt(4, paramList), getFromCxt(5, paramList), _ctx.getCubeNumber());

            String orgNum = getFromCxt(0, paramList);
            // An org is refused only when it is listed in noPermOrgs and is not in rateOrgs. For
            // example, noPermOrgs={A} with rateOrgs={A} lets A through, but with rateOrgs empty it
            // is refused.
            if ((!CollectionUtils.isEmpty(rateOrgs) && rateOrgs.contains(orgNum)) || !CollectionUtils.isNotEmpty(noPermOrgs) || !noPermOrgs.contains(orgNum)) {
                String position = getFromCxt(6, paramList);
                // A null position is skipped here without an error, because initFormula already
                // records the missing-position error.
                if (position == null)
                    continue;

                // Absolute-reference markers are removed, so "$B$3" becomes "B3" before parsing.
                if (position.contains("$")) {
                    position = position.replace("$", "");
                }
                position = position.trim();
                Point point = ExcelUtils.pos2Point(position);

                // Row comes from point.y and column from point.x. Formulas that read the same cell
                // end up in the same list, since CellInfo compares by value.
                CellInfo cell = new CellInfo(point.y, point.x);

                // The first formula for a report creates that report's cell map.
                Map<CellInfo, List<RefFormula>> cellListMap = map.get(rptEntity);
                if (cellListMap == null) {
                    Map<CellInfo, List<RefFormula>> newCellListMap = new HashMap<>();
                    newCellListMap.computeIfAbsent(cell, k -> new ArrayList<>()).add(formula);
                    map.put(rptEntity, newCellListMap);
                } else {
                    cellListMap.computeIfAbsent(cell, k -> new ArrayList<>()).add(formula);
                }
            } else {
                // The message joins the org number and its member name with "|". The name lookup
                // runs only on this refusal path.
                formula.setException(new KDBizException(String.format(ResManager.loadKDString("无权从%s组织获取数据", "RefCalculate_5", "fi-bcm-business", new Object[0]), orgNum + "|" + MemberReader.findEntityMemberByNum(_ctx.getCubeNumber(), orgNum).getName())));
            }
        }

        // 批量读取公式引用的所有Excel报表的单元数据
        for (Map.Entry<RptEntity, Map<CellInfo, List<RefFormula>>> entry : map.entrySet()) {
            RptEntity key = entry.getKey();
            Map<CellInfo, List<RefFormula>> value = entry.getValue();

            // try-with-resources closes the DataSet on break, on normal exit and when an exception
            // is thrown.
            try (DataSet report = getReport(key)) {

                Boolean hasNormalReportTyp = false;

                while (report.hasNext()) {
                    Row row = report.next();

                    // CSTE rows are passed over. The break below means only the first non-CSTE
                    // row's data is used.
                    if (!isNormalReporttype(row)) {
                        continue;
                    }
                    hasNormalReportTyp = true;

                    String data = row.getString("data");

                    // The class is loaded by name at runtime. A lookup failure, or any exception
                    // thrown inside initRpt, reaches the catch below.
                    Class<?> clazz = Class.forName("kd.fi.bcm.spread.util.RefCalculateUtils");
                    Method initRpt = clazz.getMethod("initRpt", Map.class, String.class);

                    initRpt.invoke(null, value, data);
                    break;
                }

                // With no rows, or only CSTE rows, every formula of this report gets the "report
                // not prepared" message, prefixed with its template number from parameter 5.
                if (!hasNormalReportTyp) {
                    for (List<RefFormula> cv : value.values()) {
                        cv.forEach(refFormula -> {
                            String fromCxt = getFromCxt(5, refFormula.getParamList());
                            refFormula.setException(new KDBizException(String.format(ResManager.loadKDString("%s:报表未编制，无法获取数据", "RefCalculate_4", "fi-bcm-business", new Object[0]), fromCxt)));
                        });
                    }

                }

            } catch (Exception e) {
                // The failure is confined to this report. Each of its formulas gets the same
                // message derived from e, and the loop carries on with the next report.
                log.error(e);
                for (List<RefFormula> cv : value.values()) {
                    cv.forEach(item -> item.setException(new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 10))));
                }
            }
        }
    }

    private boolean isNormalReporttype(Row row) {
        // reporttype is compared as a string against the CSTE index.
        return !ReportType.CSTE.index.equals(row.getString("reporttype"));
    }

    private DataSet getReport(RptEntity key) {

        QFBuilder qf = new QFBuilder();
        // Each dimension number is resolved to its member id within the model, so the filter
        // matches on ids rather than on numbers.
        qf.add("entity", "=", MemberReader.findEntityMemberByNum(key.modelNumber, key.entityNumber).getId());
        qf.add("scene", "=", MemberReader.findScenaMemberByNum(key.modelNumber, key.sceneNumber).getId());
        qf.add("fyear", "=", MemberReader.findFyMemberByNum(key.modelNumber, key.fyearNumber).getId());
        qf.add("period", "=", MemberReader.findPeriodMemberByNum(key.modelNumber, key.periodNumber).getId());
        qf.add("currency", "=", MemberReader.findCurrencyMemberByNum(key.modelNumber, key.currencyNumber).getId());
        // The template is matched by its number through the reference field, not by id.
        qf.add("template.number", "=", key.templateNumber);
        qf.add("model", "=", MemberReader.findModelIdByNum(key.modelNumber));

        // All matching report rows are read, and only the data and reporttype columns.
        DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "bcm_reportentity", "data,reporttype", qf.toArray(), null);
        return ds;
    }

    private int getCol(String text) {
        int val = 0;
        char[] chars = text.toLowerCase(Locale.ENGLISH).toCharArray();
        for (char aChar : chars) {
            val = val * 27 + (aChar - 'a' + 1);
        }
        return val;
    }

    @Override
    protected void initFormula() {
        // Each step ends with continue on failure, except the null-position check. That check
        // records its error and still goes on to the template and period checks.
        for (RefFormula formula : originalFormulas) {
            ParamList paramList = formula.getParamList();
            String template = getFromCxt(5, paramList);
            String position = getFromCxt(6, paramList);
            if (position == null) {
                String msg = ResManager.loadKDString("单元格位置不能为空", "RefCalculate_0", "fi-bcm-business", new Object[0]);
                formula.setException(new IllegalArgumentException(msg));
            } else {
                if (position.contains("$")) {
                    position = position.replace("$", "");
                }

                try {
                    // The parse only validates the position and its result is discarded;
                    // execCalculate parses it again.
                    ExcelUtils.pos2Point(position.trim());
                } catch (Exception e) {
                    formula.setException(e);
                    continue;
                }
            }

            if (template == null) {
                String msg = ResManager.loadKDString("报表模板不能为空", "RefCalculate_1", "fi-bcm-business", new Object[0]);
                formula.setException(new IllegalArgumentException(msg));
                continue;

            }

            // Read the year the same way getFromCxt does, but keep an empty value so it can be
            // told apart from an explicit one.
            ParamItem yearItem = paramList.get(2);
            String year = " ";
            if (yearItem.getParam() instanceof StringExpr) {
                year = ((StringExpr) yearItem.getParam()).getValue();
            } else if (yearItem.getParam() != null) {
                year = yearItem.getParam().toString();
            }
            if (StringUtils.isNotEmpty(year)) {
                // A relative year expression is resolved against the context year. An empty
                // Optional stops this formula with an error.
                Optional<String> specificYear = PeriodUtils.trans2SpecificFy(_ctx.getCubeNumber(), _ctx.getYear(), year);
                specificYear.ifPresent(fyNum -> yearItem.fixParam(new StringExpr(fyNum)));
                if (!specificYear.isPresent()) {
                    formula.setException(new IllegalArgumentException(ResManager.loadKDString("财年数据获取失败", "RefCalculate_2", "fi-bcm-business", new Object[0])));
                    continue;
                }
                yearItem.fixParam(new StringExpr(specificYear.get()));
            } else {
                // With no year given, getFromCxt returns the context year. That year is fixed as a
                // StringExpr so that later steps can read it the same way.
                String yearNum = getFromCxt(2, paramList);
                yearItem.fixParam(new StringExpr(yearNum));
            }

            ParamItem periodItem = paramList.get(3);
            String period = " ";
            if (periodItem.getParam() instanceof StringExpr) {
                period = ((StringExpr) periodItem.getParam()).getValue();
            } else if (periodItem.getParam() != null) {
                period = periodItem.getParam().toString();
            }
            if (StringUtils.isNotEmpty(period)) {
                // Both branches above fix the year as a StringExpr, so this cast holds. range[0]
                // replaces the year and range[1] the period, so the year is rewritten together
                // with the period.
                if ("LastPeriod".equals(period)) {
                    String yearNum = ((StringExpr) yearItem.getParam()).getValue();
                    String[] range = PeriodUtils.getLastPeriodIncludeYear(_ctx.getCubeNumber(), yearNum, _ctx.getPeriod(), true);
                    if (range[0] == null || range[1] == null) {
                        formula.setException(new IllegalArgumentException(ResManager.loadKDString("期间数据获取失败", "RefCalculate_3", "fi-bcm-business", new Object[0])));
                        continue;
                    }
                    yearItem.fixParam(new StringExpr(range[0]));
                    periodItem.fixParam(new StringExpr(range[1]));
                } else {
                    // Other period expressions are resolved relative to the context period. An
                    // empty period is left unfixed, and getFromCxt later falls back to the context
                    // period.
                    Optional<String> specificPeriod = PeriodUtils.trans2SpecificPeriod(_ctx.getCubeNumber(), _ctx.getPeriod(), period, true);
                    if (!specificPeriod.isPresent()) {
                        formula.setException(new IllegalArgumentException(ResManager.loadKDString("期间数据获取失败", "RefCalculate_3", "fi-bcm-business", new Object[0])));
                        continue;
                    }
                    periodItem.fixParam(new StringExpr(specificPeriod.get()));
                }
            }

            ParamItem currencyItem = paramList.get(4);
            String currency = " ";
            if (currencyItem.getParam() instanceof StringExpr) {
                currency = ((StringExpr) currencyItem.getParam()).getValue();
            } else {
                currency = currencyItem.getParam().toString();
            }
            // getFromCxt now returns the year and period fixed above. This EC step therefore has
            // to stay after the year and period resolution.
            if ("EC".equals(currency)) {
                String ecNumber = VirtualCurrencyUtil.getECNumber(_ctx.getCubeNumber(), getFromCxt(0, paramList), getFromCxt(2, paramList), getFromCxt(3, paramList));
                currencyItem.fixParam(new StringExpr(ecNumber));
            }
        }

    }

    /**
     * 从上下文变量中取得reportEntity的属性值
     */
    private String getFromCxt(int idx, ParamList paramList) {
        // Index 0 is the org, 1 the scenario, 2 the year, 3 the period, 4 the currency, 5 the
        // template and 6 the cell position.
        ParamItem paramItem = paramList.get(idx);
        String param = " ";
        if (paramItem.getParam() instanceof StringExpr) {
            param = ((StringExpr) paramItem.getParam()).getValue();
        } else {
            param = paramItem.getParam().toString();
        }
        // Only indexes 0 to 4 have a context fallback. Indexes 5 and 6 return null when empty, and
        // initFormula reports that as a missing template or position.
        if (!StringUtils.isEmpty(param)) return param;

        switch (idx) {
            case 0:
                return _ctx.getOrg();
            case 1:
                return _ctx.getScenario();
            case 2:
                return _ctx.getYear();
            case 3:
                return _ctx.getPeriod();
            case 4:
                return _ctx.getCurrency();
            default:
        }
        return null;
    }

    /**
     * Key of the per-report cell map handed to initRpt. It is compared by value so that formulas
     * reading one cell share one entry.
     */
    public static class CellInfo {
        public final int row, col;

        private CellInfo(int row, int col) {
            this.row = row;
            this.col = col;
        }

        @Override
        public int hashCode() {
            // For example, row 2 and column 1 hash to 2 + 31 = 33.
            return Integer.hashCode(row) + 31 * Integer.hashCode(col);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof CellInfo) {
                CellInfo c = (CellInfo) obj;
                return c.col == col && c.row == row;
            }
            return false;
        }
    }

    /**
     * Grouping key that identifies one stored report by its dimension numbers, template and model.
     */
    private static class RptEntity {
        private String entityNumber, sceneNumber, fyearNumber, periodNumber, currencyNumber, templateNumber, modelNumber;

        private RptEntity(String entity, String scene, String fyear, String period, String currency, String template, String model) {
            this.entityNumber = entity;
            this.sceneNumber = scene;
            this.fyearNumber = fyear;
            this.periodNumber = period;
            this.currencyNumber = currency;
            this.templateNumber = template;
            this.modelNumber = model;
        }

        @Override
        public int hashCode() {
            // modelNumber is left out of the hash but compared in equals, so equal keys still hash
            // alike. A null in any of the six hashed fields makes hashCode throw
            // NullPointerException.
            int hash = entityNumber.hashCode();
            hash += 31 * sceneNumber.hashCode();
            hash += 31 * fyearNumber.hashCode();
            hash += 31 * periodNumber.hashCode();
            hash += 31 * currencyNumber.hashCode();
            hash += 31 * templateNumber.hashCode();
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof RptEntity) {
                RptEntity rpt = (RptEntity) obj;
                // Equality requires all seven fields to match, the model included.
                return rpt.templateNumber.equals(this.templateNumber) && rpt.periodNumber.equals(this.periodNumber)
                        && rpt.sceneNumber.equals(this.sceneNumber) && rpt.currencyNumber.equals(this.currencyNumber)
                        && rpt.fyearNumber.equals(this.fyearNumber) && rpt.entityNumber.equals(this.entityNumber) && rpt.modelNumber.equals(this.modelNumber);
            }
            return false;
        }
    }
}
