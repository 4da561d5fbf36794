/*
 * Base output for an integration run: output() calls beforeOutput, doOutput and afterOutput in
 * that order, so subclasses write data in doOutput after the base has prepared its lookup state.
 * beforeOutput lists the model's dimension numbers and indexes them, and getDimIndex depends on
 * that having run. getAutoCvts caches per thread the auto-conversion currencies of an org,
 * scenario, year and period, without the org's own currency.
 */
package kd.fi.bcm.business.integration.di.output;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.integration.di.ctx.DIIIntegrateContext;
import kd.fi.bcm.business.integrationnew.output.IOutput;
import kd.fi.bcm.common.cache.MemberReader;

public abstract class AbstractDIOutput implements IOutput{

    protected DIIIntegrateContext _ctx;

    protected List<String> dimNumbers;

    /**
     * 这是一个缓存，用来减少循环过程中频繁访问dimNumbers获取indexOf
     * 真正使用添加数据的时候只需要使用dimIndexMap.get(dimNumber)
     */
    private Map<String,Integer> dimIndexMap;


    public AbstractDIOutput(DIIIntegrateContext ctx) {
        this._ctx = ctx;
    }

    //以模板方法来描述输出流程，主要消除重复代码
    @Override
    public void output() {
        //做前置处理
        beforeOutput();
        //真正输出数据
        doOutput();
        //做后置处理
        afterOutput();
    }


    protected void beforeOutput(){
        this.dimNumbers = new ArrayList<>(MemberReader.getDimensionShortNumber2NumberMap(_ctx.getModel().p2).values());
        this.dimIndexMap = new HashMap<>(dimNumbers.size());
        for(int i = 0; i < dimNumbers.size(); i++) {
        	dimIndexMap.put(dimNumbers.get(i), i);
        }
    }

    protected abstract void doOutput();

    protected void afterOutput() {

    }

    protected int getDimIndex(String number) {
        // Unboxing throws NullPointerException for a number missing from dimIndexMap, or when
        // beforeOutput has not run yet.
        return dimIndexMap.get(number);
    }

    protected Set<String> getAutoCvts(String orgNum, String scenarioNum, String yearNum, String periodNum) {
    	// Cache key joins the four numbers with '|', so org A, scenario S, year Y1 and period P1
    	// give "A|S|Y1|P1".
    	return ThreadCache.get(orgNum + '|' +scenarioNum + '|' + yearNum + '|' + periodNum, () -> {
    		Set<String> currencys = ConvertServiceHelper.getAutoPCByOrgNum(_ctx.getModel().p2, orgNum, scenarioNum, yearNum, periodNum);
            String orgEC = MemberReader.findEntityMemberByNum(_ctx.getModel().p2, orgNum).getCurrency();
            currencys.remove(orgEC);
            return currencys;
        });
    }

}
