/*
 * Classifies a report by scanning the position infos of its area manager: any base point makes it
 * dynamic, base points or an extend info make it extended or floating, and a non-empty circular
 * list makes it circular. The direction check reads the first base point and throws a business
 * exception when there is none, so call it only after a dynamic-report check.
 */
package kd.fi.bcm.spread.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;

public class DynamicUtils {

    public static boolean isDynamicReport(SpreadManager report) {
        return report.getAreaManager().getPostionInfoSet().stream().anyMatch(pos -> !pos.getBasePoints().isEmpty());
    }
    
    
    public static boolean isExtOrFloatReport(SpreadManager report) {
        return report.getAreaManager().getPostionInfoSet().stream().
                anyMatch(pos -> !pos.getBasePoints().isEmpty() || pos.getExtendInfo()!=null);
    }

    
    public static boolean isCircularReport(SpreadManager report) {
        return report.getAreaManager().getPostionInfoSet().stream().
                anyMatch(pos -> pos.getCircularInfos()!=null && !pos.getCircularInfos().isEmpty());
    }
    
    
    /**
     * Direction of the first base point found; throws if the report has none.
     */
    public static boolean isDirectHoriz(SpreadManager report) {
        for (PositionInfo position : report.getAreaManager().getPostionInfoSet()) {
            for (BasePointInfo basepoint : position.getBasePoints()) {
                // Null entries are skipped; if base points disagree, the set's iteration order
                // decides the answer.
                if (basepoint != null) {
                    return basepoint.isDirectHoriz();
                }
            }
        }
        throw new KDBizException(ResManager.loadKDString("表格没有设置浮动", "DynamicUtils_1", "fi-bcm-common", new Object[0]));
    }

    
}
