/*
 * Assembles calculation-script text for an OLAP cube and runs it through OlapServiceHelper.
 * Callers build one expression at a time in runScript with the append and operator methods.
 * endRunExpress then wraps that expression as a run(...) statement and adds it to runScriptFact,
 * and runScript executes all collected statements with the scope from scopeBuilder. Dimension
 * members that appear left of '=' are gathered in scriptDims so verifyData can check their data
 * status before execution.
 */
package kd.fi.bcm.business.script.run;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.script.RunScriptRecordUtil;
import kd.fi.bcm.business.script.ScopeBuilder;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.util.ToStringHelper;

public class RunScriptBuilder {

    private String cubecatalog;
    private ScopeBuilder scopeBuilder;
    private StringBuilder runScript = new StringBuilder();
    private StringBuilder runScriptFact = new StringBuilder();
    private static final String key_scope = "run_scope";
    /**
     * Each inner list holds the single-entry dimension-to-member maps of one v(...) reference, in
     * pair order.
     */
    private List<List<Map<String, String>>> scriptDims = new ArrayList<>();


    public RunScriptBuilder(String cubecatalog){
       this.cubecatalog = cubecatalog;
       this.scopeBuilder = new ScopeBuilder();
    }

    public void addDimensionScope(String dimNum,String... scope){
        scopeBuilder.addDimensionScope(dimNum,scope);
    }

    public void runScript(){
        runScript(true);
    }

    public void runScript(boolean isVerifyData){
        Map<String, Object> params = new HashMap<>();
        // The scope is passed under the same "run_scope" name that buildRunScript writes as the
        // first argument of each run statement.
        params.put(key_scope,scopeBuilder.genScopeInfo());

        if(isVerifyData){
            verifyData();
        }

        OlapServiceHelper.excuteScript(cubecatalog,runScriptFact.toString(),params);
    }

    private void verifyData(){
        if(OlapServiceHelper.isSandBoxCube(cubecatalog)){ //沙盘
            return;
        }
        try {
            RunScriptRecordUtil.verifyDimensionDataStatus(scopeBuilder.getScopes(),scriptDims,cubecatalog);
        } catch (Exception exception) {
            RunScriptRecordUtil.recordRunScript(exception,cubecatalog,String.format("%s %s",scopeBuilder.toString(),runScriptFact.toString()),true);
            if(exception instanceof KDBizException && !"fi.bcm.scriptParamError".equals(((KDBizException) exception).getErrorCode().getCode())){
                throw exception;
            }
        }finally {
            // Clearing here means each check sees only the members added since the last one.
            // Sandbox cubes return before the try, so their list is not cleared.
            scriptDims.clear();
        }
    }

    private String buildRunScript(){
        // Example: the expression v('A@x')=v('B@y') becomes run(run_scope,"v('A@x')=v('B@y')");
        return "run(" + key_scope +",\"" + runScript.toString() + "\");";
    }

    public void appendV(PairList<String, String> pairs){
        runScript.append(parseV(pairs));
    }

    public void appendEqualSign(){
        runScript.append('=');
    }

    public void appendStr(String data){
        runScript.append(data);
    }

    public void appendLeftBracket(){
        runScript.append('(');
    }

    public void endRunExpress(){
        runScriptFact.append(buildRunScript());
        // Resetting here lets the next expression start empty, while the finished statement stays
        // in runScriptFact.
        runScript.setLength(0);
    }

    public void appendRightBracket(){
        runScript.append(')');
    }

    public void addV(PairList<String, String> pairs){
        runScript.append('+').append(parseV(pairs));
    }

    public void subtractV(PairList<String, String> pairs){
        runScript.append('-').append(parseV(pairs));
    }

    public void multiplyV(PairList<String, String> pairs){
        runScript.append('*').append(parseV(pairs));
    }

    public void divideV(PairList<String, String> pairs){
        runScript.append('/').append(parseV(pairs));
    }

    public String parseV(PairList<String, String> pairs){
        StringBuilder sb = new StringBuilder();
        sb.append("v('");
        // Each pair becomes p1@p2 followed by a comma, so (Account,A1),(Entity,E1) give
        // v('Account@A1,Entity@E1') after deleteCharAt drops the trailing comma.
        pairs.forEach(p -> sb.append(String.format("%s%s%s,",p.p1,"@",p.p2)));
        sb.deleteCharAt(sb.length()-1);
        sb.append("')");
        // This runs before the caller appends the reference, so addScriptDims sees only the text
        // that precedes it.
        addScriptDims(pairs);
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private void addScriptDims(PairList<String, String> pairs){
        // Once '=' is in the current expression, later references are operands rather than the
        // target, so only members left of '=' are collected.
        if(runScript.toString().contains("=")){ //未考虑似 value(value(),'1000AhCcTgt_HB@YEARTOTAL')这种形式
            return;
        }
        try{
            List<Map<String,String>> vDims = new ArrayList<>();
            pairs.forEach(p->{
                Map<String,String> map = new HashMap<>();
                map.put(p.p1,p.p2);
                vDims.add(map);
            });
            scriptDims.add(vDims);
        }catch (Exception ignored){

        }
    }

    @Override
    public String toString(){
        return ToStringHelper.deepToString(this);
    }
}
