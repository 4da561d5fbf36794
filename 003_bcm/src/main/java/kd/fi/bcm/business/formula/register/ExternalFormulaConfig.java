/*
 * Holds one registered application's service settings, catalogs and raw formula definitions, and
 * indexes the definitions by upper-cased number so that name lookups ignore case. setFormulas
 * rebuilds that index each time it is called, so getFormulaByName, containsFormula and
 * getAllFormulaNames reflect only the most recently set list.
 */
package kd.fi.bcm.business.formula.register;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 持有注册信息
 */
public class ExternalFormulaConfig {

    private ExternalFormulaServiceConfig serviceConfig;

    private List<Map> formulas;

    private List<ExternalFormulaCatlog> catlogs;

    private Map<String, Map> formulaMap = new HashMap<>();

    public ExternalFormulaServiceConfig getServiceConfig() {
        return serviceConfig;
    }

    public void setServiceConfig(ExternalFormulaServiceConfig serviceConfig) {
        this.serviceConfig = serviceConfig;
    }

    public List<Map> getFormulas() {
        return formulas;
    }

    public void setFormulas(List<Map> formulas) {
        this.formulas = formulas;
        formulaMap.clear();
        // Every definition needs a non-null number; when two numbers match after upper-casing,
        // such as sum and SUM, the later entry replaces the earlier one.
        this.formulas.forEach(f -> formulaMap.put(f.get("number").toString().toUpperCase(Locale.ENGLISH), f));
    }

    public Map getFormulaByName(String formulaName) {
        return formulaMap.get(formulaName.toUpperCase(Locale.ENGLISH));
    }

    public boolean containsFormula(String formulaName) {
        return formulaMap.containsKey(formulaName.toUpperCase(Locale.ENGLISH));
    }


    public Set<String> getAllFormulaNames() {
        return formulaMap.keySet();
    }

    public List<ExternalFormulaCatlog> getCatlogs() {
        return catlogs;
    }

    public void setCatlogs(List<ExternalFormulaCatlog> catlogs) {
        this.catlogs = catlogs;
    }
}
