/*
 * Gathers company, currency, year and period for one calculation request, together with per-sheet
 * formula sets. toMap flattens all of it into nested plain maps for the remote call. Sheets are
 * keyed by sheetKey, so adding the same key again replaces the earlier sheet.
 */
package kd.fi.bcm.business.integrationnew.provider.formula.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 计算eas入参
 */
public class CalcParam {

    //公司
    private String companynum;

    //币种
    private String currencynum;
    //年
    private String year;
    //期间
    private String period;


    /**
     * These defaults are sent unless the setters are called.
     */
    private String periodtype = "MONTHLY";

    private String orgtype = "Company";

    private Map<String, SheetFormula> bookformulas;

    public CalcParam(String companynum, String currencynum, String year, String period) {
        this.companynum = companynum;
        this.currencynum = currencynum;
        this.year = year;
        this.period = period;
        bookformulas = new HashMap<>();
    }

    public void addSheetFormula(String sheetKey, SheetFormula sf) {
        bookformulas.put(sheetKey, sf);
    }

    public void setPeriodtype(String periodtype) {
        this.periodtype = periodtype;
    }

    public void setOrgtype(String orgtype) {
        this.orgtype = orgtype;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("currencynum", currencynum);
        map.put("companynum", companynum);
        map.put("year", year);
        map.put("period", period);
        map.put("periodtype", periodtype);
        map.put("orgtype", orgtype);
        // Each SheetFormula is converted through its own toMap, so the result holds only maps and
        // strings, not model objects.
        Map<String, Object> realbookformulas = new HashMap<>(bookformulas.size());
        for (Map.Entry<String, SheetFormula> formulaEntry : bookformulas.entrySet())
            realbookformulas.put(formulaEntry.getKey(), formulaEntry.getValue().toMap());

        map.put("bookformulas", realbookformulas);
        return map;
    }

    public static void main(String[] args) {
        CalcParam c = new CalcParam("asd", "ads", "asd", "ad");
        // The long constructor queries the settings table, so this sample needs database access to
        // run.
        SheetFormula sheetFormula = new SheetFormula(0L);
        sheetFormula.addFormula("ad", "ads");
        c.addSheetFormula("ad", sheetFormula);
        c.toMap();
    }
}
