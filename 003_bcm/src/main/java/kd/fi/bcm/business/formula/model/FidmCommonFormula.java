/*
 * Abstract base that holds per-formula state: a cube, a show-number, two number maps, an
 * org/currency multi-key map and three collections filled through add methods. Column names keep
 * their insertion order and skip duplicates, while currencys and pcorgs are plain sets.
 * getNumbersAllCols translates the columns through shortNumber2Num, so that map has to be set
 * before it is called.
 */
package kd.fi.bcm.business.formula.model;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.map.MultiKeyMap;

/**
 * fidm系列常用
 */
public abstract class FidmCommonFormula extends Formula {
    private String shownumbner;
    private String cube;
    private Map<String, String> shortNumber2Num;
    private Map<String, Integer> memberNum2Dseq;
    private MultiKeyMap orgCurrencymap;

    /**
     * Holds names in the order they were first added; addAllCols skips names already present, so
     * adding "A","B","A" leaves [A, B].
     */
    private List<String> allCols = new LinkedList<>();
    private Boolean useEcDcPcStr;

    /**
     * These sets keep no order, and their getters return the live sets, so changes made through a
     * getter change this formula's state.
     */
    private Set<String> currencys = new HashSet<>(16);
    private Set<String> pcorgs = new HashSet<>(16);

    public String getShownumbner() {
        return shownumbner;
    }

    public void setShownumbner(String shownumbner) {
        this.shownumbner = shownumbner;
    }

    public String getCube() {
        return cube;
    }

    public void setCube(String cube) {
        this.cube = cube;
    }

    public Map<String, String> getShortNumber2Num() {
        return shortNumber2Num;
    }

    public void setShortNumber2Num(Map<String, String> shortNumber2Num) {
        this.shortNumber2Num = shortNumber2Num;
    }

    public Map<String, Integer> getMemberNum2Dseq() {
        return memberNum2Dseq;
    }

    public void setMemberNum2Dseq(Map<String, Integer> memberNum2Dseq) {
        this.memberNum2Dseq = memberNum2Dseq;
    }

    public MultiKeyMap getOrgCurrencymap() {
        return orgCurrencymap;
    }

    public void setOrgCurrencymap(MultiKeyMap orgCurrencymap) {
        this.orgCurrencymap = orgCurrencymap;
    }

    public void addAllCols(String... fields) {
        for (String f : fields) {
            if (!allCols.contains(f))
                allCols.add(f);
        }
    }

    public void addCurrency(String... fields) {
        for (String f : fields) {
            if (!currencys.contains(f))
                currencys.add(f);
        }
    }

    public Set<String> getCurrencys() {
        return currencys;
    }

    public void addPCOrgs(String... fields) {
        for (String f : fields) {
            if (!pcorgs.contains(f))
                pcorgs.add(f);
        }
    }

    public Set<String> getPCOrgs() {
        return pcorgs;
    }

    public String[] getAllCols() {
        // Returns a new array, so changing it leaves the column list untouched.
        return allCols.toArray(new String[0]);
    }

    public boolean getMemberinAllCols(String number) {
        return allCols.contains(number);
    }

    public List<String> getNumbersAllCols() {
        // Translates each column through shortNumber2Num in column order. A column with no entry
        // in the map gives null at its position in the result.
        return allCols.stream().map(s -> shortNumber2Num.get(s)).collect(Collectors.toList());
    }

    public Boolean getUseEcDcPcStr() {
        return useEcDcPcStr;
    }

    public void setUseEcDcPcStr(Boolean useEcDcPcStr) {
        this.useEcDcPcStr = useEcDcPcStr;
    }
}
