/*
 * Fills the change in share scale for investment relations whose latest change scale is not
 * positive. Model ids are split into sorted groups of 100, and each group's relations are loaded
 * and grouped by model and investee company. Each group is sorted by invest date, and its change
 * scales are recomputed per shareholder as the step from the previous share scale. Each group's
 * relations are then saved. Any exception is wrapped in a RuntimeException.
 */
package kd.fi.bcm.business.upgrade;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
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
 * @description: 新增changescale值
 */
public class InvShareRelaUpgradeService extends BcmUpgradeService {

    @Override
    public Map<String, Object> upgrade() {
        try {
    	Set<Long> modelids = getAllModel();
    	// 100 model ids per load limit how many relations are held in memory at once.
    	int lmt = 100;
    	List<Set<Long>> mdidsgrp = getGroupList( modelids,  lmt);
    	
    	for(Set<Long> ids :mdidsgrp) {
    	 
        DynamicObject[] datas = getInvShareRela(ids);

        if (datas.length == 0) {
            continue;
        }
        
        // Each list is one investee's relation history within one model.
        Map<String, List<DynamicObject>> invGrpMap = Arrays.stream(datas)
                .collect(Collectors.groupingBy(t -> t.getString("model.id")
                        + t.getString("investeecompany.id")));
        for (List<DynamicObject> lst : invGrpMap.values()) {
            lst.sort(Comparator.comparing(t -> t.getDate("investdate")));
            // After sorting by date, a positive change scale on the latest record means the group
            // is treated as done and skipped; otherwise every change scale in it is recomputed.
            BigDecimal changescale = lst.get(lst.size() - 1).getBigDecimal("changescale");
            if (BigDecimal.ZERO.compareTo(changescale) < 0) {
                continue;
            }

            calculateChangeScale(lst);
        }
        // Every loaded relation is saved, including those in skipped groups, which are saved
        // unchanged.
        SaveServiceHelper.save(datas);
    	}
	} catch (Exception e) {
		throw new RuntimeException(e);
	}
        return success();
    }

    private void calculateChangeScale(List<DynamicObject> data) {
        // groupingBy keeps the input order within each shareholder's list, so each list stays
        // sorted by invest date.
        Map<String, List<DynamicObject>> date2dysMap =
                data.stream().collect(Collectors.groupingBy(dyn -> dyn.getString("shareholder.id")));
        BigDecimal nowScale = null;
        BigDecimal curSharescale = null;
        for (List<DynamicObject> dys : date2dysMap.values()) {
           nowScale = BigDecimal.ZERO;
            for (int i = 0; i < dys.size(); i++) {
                curSharescale = dys.get(i).getBigDecimal("sharescale");
                // Each change is the share scale minus the shareholder's previous share scale,
                // starting from zero: scales 30, 45, 40 give changes 30, 15, -5.
                dys.get(i).set("changescale", curSharescale.subtract(nowScale));
                nowScale = curSharescale;
            }
        }
    }

    private DynamicObject[] getInvShareRela(Set<Long> modelids) {
        QFilter qf = new QFilter("model", "in", modelids);
        String selector = "id,model,shareholder,investeecompany,sharescale,investdate,changescale";
        return BusinessDataServiceHelper.load("bcm_invsharerela", selector,
        qf.toArray());
    }
    
    private Set<Long> getAllModel() {
        QFilter qf = new QFilter("1", "=", 1);
        DynamicObjectCollection models = QueryServiceHelper.query("bcm_model", "id", qf.toArray());
        Set<Long> ids = models.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
        models.clear();
        return ids;
    }
    
/**
 * 分组
 * @param ids
 * @param lmt
 * @return
 */
private List<Set<Long>> getGroupList(Set<Long> ids,int lmt) {
    int sz = ids.size();
    int num=sz/lmt;
    // The page count rounds up: 250 ids with lmt 100 give 2, then 3 pages; an empty set gives 0
    // pages and so no groups.
    num=sz%lmt==0?num:num+1;
    List<Set<Long>> splitList=Stream.iterate(0,n->n+1).limit(num).parallel()
          .map(page->ids.stream().sorted().skip(page*lmt).limit(lmt).parallel().collect(Collectors.toSet()))//采用多线程写法
          .collect(Collectors.toList());
    return splitList;
}
}
