/*
 * Assembles and runs a cube script for one cube catalog. addFilter collects dimension filters,
 * prepareRun creates a RunScriptBuilder scoped by them, addOneRunExpress appends "target = source"
 * assignments, and runVExpress executes the script. The calls must come in that order, because
 * filter stays null until addFilter and run stays null until prepareRun.
 */
package kd.fi.bcm.business.carry;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.common.PairList;

public class CarryInfo {

    private String cubecatalog;

    private Map<String,String[]> filter;

    private RunScriptBuilder run;

    public CarryInfo(String cubecatalog) {
        this.cubecatalog = cubecatalog;
    }

    public void prepareRun(){
        run = new RunScriptBuilder(cubecatalog);
        filter.forEach((key,value) -> run.addDimensionScope(key,value));
    }

    public void addOneRunExpress(PairList<String,String> targPairVParam, PairList<String,String> srcPairVParam){
        run.appendV(targPairVParam);
        run.appendEqualSign();
        run.appendV(srcPairVParam);
        run.endRunExpress();
    }

    public void runVExpress(){
        run.runScript();
    }

    public void addFilter(String dimKey, String... values){
        if (filter == null){
            filter = new HashMap<>();
        }
        // Calling again with the same dimKey replaces the earlier values.
        filter.put(dimKey,values);
    }

    public Map<String, String[]> getFilter() {
        return filter;
    }
}
