/*
 * Builds the formula catalog and formula list by merging definitions bundled as JSON resources
 * with those registered by external applications through ExternalFormulaLoader. The single
 * instance reads both sources when the class is initialized, flattens each formula into a string
 * map, and remembers which numbers came from bundled files so isInternalFormula can tell the two
 * apart.
 */
package kd.fi.bcm.business.formula.register;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.common.util.MapInitHelper;

public class FormulaConfig {

    public static final String formula_catalog_path = "bcmformula/rpt_formulas_catalog_list.json";
    public static final String formula_list_path = "bcmformula/rpt_formulas_list.json";
    public static final String formula_rptinv_list_path= "bcmformula/rptinv_formulas_list.json";
    public static final String formula_inv_list_path = "bcmformula/inv_formulas_list.json";
    public static final String formula_comadjust_path = "bcmformula/comadjust_formulas_list.json";

    /**
     * Created eagerly, so the first use of the class reads the resource files and loads the
     * external registrations.
     */
    private static FormulaConfig instance = new FormulaConfig();

    public static FormulaConfig getInstance(){
        return instance;
    }

    private FormulaConfig(){
        readConfig();
    }

    /**
     * Instance field initializers run before the constructor body, so these collections already
     * exist when readConfig fills them, even though they are declared after the constructor.
     */
    private List<Map<String,String>> catalogList = new ArrayList<>();

    private List<Map<String,String>> formulaList = new ArrayList<>();

    private Set<String> internalFormulaSet = new HashSet<>();//内置公式

    public List<Map<String,String>> getCatalogList(){
        return this.catalogList;
    }

    public List<Map<String,String>> getFormulaList(){
        return this.formulaList;
    }

	/**
	 * Builds a fresh lower-cased set on each call, while internalFormulaSet stores numbers
	 * upper-cased, so comparisons must use the matching case.
	 */
	public Set<String> getFormulaNumberSet() {
		Set<String> numbers = new HashSet<String>(16);
		for (Map<String, String> map : formulaList) {
			numbers.add(map.get("number").toLowerCase(Locale.ENGLISH));
		}
		return numbers;
	}

    private void readConfig(){
        readInnerConfig();
        readExternalConfig();
    }

    /**
     * Clears and refills both lists; internalFormulaSet is left as it is, and reading the bundled
     * files again adds the same numbers back.
     */
    public void redoReadConfig(){
        formulaList.clear();
        catalogList.clear();
        readConfig();
    }

    private void readInnerConfig() {

        List<Map> formulaCatalogs = ResourcesLoaderUtil.getMapListFromResources(formula_catalog_path);
        for (Map formulaCatalog : formulaCatalogs) {
            String number = (String) formulaCatalog.get("number");
            String name = (String) formulaCatalog.get("name");
            catalogList.add(MapInitHelper.ofMap("number", number, "name", name));
        }

        List<Map> formulas = ResourcesLoaderUtil.getMapListFromResources(formula_list_path);//read rpt
        readFormula(formulas,true);
        formulas = ResourcesLoaderUtil.getMapListFromResources(formula_inv_list_path);// read inner inv
        readFormula(formulas,true);



    }


    private void readExternalConfig(){
        ExternalFormulaLoader.getInstance().loadExternalFormulaConfig().forEach(cfg -> {
            cfg.getCatlogs().forEach(c -> catalogList.add(MapInitHelper.ofMap("number", c.getNumber(), "name", c.getName())));
            readFormula(cfg.getFormulas(),false);

        });
    }

    private void readFormula(List<Map> formulas,boolean isInternalFormula){
        for (Map formula : formulas) {
            String number = (String) formula.get("number");
            String catalog = (String) formula.get("catalog");
            String name = (String) formula.get("name");
            String description = (String) formula.get("description");
            // The raw value is turned into text, so a missing isSupportedBatch key gives "null";
            // isSupportFloat is "true" whenever floatParam has a non-null value.
            String isSupportedBatch = String.valueOf(formula.get("isSupportedBatch"));
            String isSupportFloat = String.valueOf(formula.get("floatParam")!=null);//是否有浮动公式
            formulaList.add(MapInitHelper
                    .ofMap("number", number, "catalog",catalog, "name",name, "description", description, "isSupportedBatch",isSupportedBatch,"isSupportFloat",isSupportFloat));
            if (isInternalFormula)
                internalFormulaSet.add(number.toUpperCase(Locale.ENGLISH));
        }
    }




    /**
     * Upper-cases the name to match how internal numbers are stored, so sum and SUM give the same
     * answer, while external formulas are never in the set.
     */
    public boolean isInternalFormula(String formulaName){
        return internalFormulaSet.contains(formulaName.toUpperCase(Locale.ENGLISH));
    }

}
