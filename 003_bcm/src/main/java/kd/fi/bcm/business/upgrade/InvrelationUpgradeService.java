/*
 * Marks investment relations as modified when their equivalent scale differs from their confirmed
 * scale. upgrade collects every model id and splits the ids into batches of up to 100. For each
 * batch it loads relations of type 1 or 3, updates the flag in memory and saves that batch before
 * moving on. Any exception is wrapped in a RuntimeException, so success() is returned only after
 * all batches are saved.
 */
package kd.fi.bcm.business.upgrade;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Description:投资关系初始化升级
 * 1.投资关系实体 <br>
 */
public class InvrelationUpgradeService extends BcmUpgradeService{
    @Override
    public Map<String, Object> upgrade() {
        try {
            Set<Long> modelids = getAllModel();
            int lmt = 100;

            List<Set<Long>> mdidsgrp = getGroupList(modelids, lmt);
            for(Set<Long> ids : mdidsgrp) {
                DynamicObject[] datas = getInvrelation(ids);
                if(datas.length > 0) {
                    for(DynamicObject dyn : datas) {
                        boolean ismodified = dyn.getBoolean("ismodified");
                        BigDecimal confirmScale = dyn.getBigDecimal("confirmscale");
                        BigDecimal equvscale = dyn.getBigDecimal("equvscale");
                        // Only unflagged rows are recomputed, so a flag already set stays set. A
                        // null equivalent scale counts as zero, and compareTo ignores scale: 0.50
                        // against 0.5 leaves the flag false, while 0 against 0.3 sets it true.
                        if(!ismodified) {
                            if(equvscale == null) {
                                equvscale = BigDecimal.ZERO;
                            }
                            dyn.set("ismodified", !(equvscale.compareTo(confirmScale) == 0));
                        }

                    }
                    SaveServiceHelper.save(datas);
                }
            }

        }catch (Exception e) {
            throw new RuntimeException(e);
        }
        
        return success();
    }


    private Set<Long> getAllModel() {
        // The always-true condition 1 = 1 selects every model row.
        QFilter qf = new QFilter("1", "=", 1);
        DynamicObjectCollection models = QueryServiceHelper.query("bcm_model", "id", qf.toArray());
        Set<Long> ids = models.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());

        models.clear();
        return ids;
    }

    private DynamicObject[] getInvrelation(Set<Long> modelids) {
        String[] invrelatypes = {"1", "3"};
        QFilter qf = new QFilter("invrelatype", "in", invrelatypes);
        qf.and("model", "in", modelids);

        String selector = "id,invrelatype,confirmscale,minconfirmscale,equvscale,ismodified";

        return BusinessDataServiceHelper.load("bcm_invrelation", selector, qf.toArray());

    }


    private List<Set<Long>> getGroupList(Set<Long> ids, int lmt){
        // num is the ceiling of sz / lmt: 250 ids with lmt 100 give 2 plus 1 for the remainder, so
        // 3 batches of 100, 100 and 50 taken from the sorted ids. An empty set gives no batches,
        // and upgrade then loads nothing.
        int sz = ids.size();
        int num = sz / lmt;
        num = sz % lmt == 0 ? num : num + 1;
        List<Set<Long>> splitList = Stream.iterate(0, n -> n + 1).limit(num).parallel()
            .map( a->ids.stream().sorted().skip(a*lmt).limit(lmt).parallel().collect(Collectors.toSet()) ).collect(Collectors.toList());
        return splitList;
    }

}
