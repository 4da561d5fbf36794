/*
 * Turns plain maps into adjustment records. Each input map becomes a bcm_rptadjust head, and the
 * maps in its adjustDatas list become bcm_rptadjustdata details that point back to that head
 * through their adjust field. Both builders copy only keys that match a field declared in the
 * entity metadata, and they skip null values, so unknown keys are dropped and missing ones keep
 * the new object's defaults. If a field rejects a value, conversion stops with a KDBizException
 * that names the row, the field and the value.
 */
package kd.fi.bcm.common.adjust;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.GlobalIdUtil;

public class AdjustModelParser {

    /**
     * Rows are numbered from one, so the third head and its second detail report errors as row 3,
     * sub-row 2. Details are keyed by head id, so two input maps with the same id both stay in the
     * head list but only the later detail list stays in the map.
     */
    public static Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>> convertMapForDynamic(
            List<Map<String, Object>> lists) {
        List<DynamicObject> headList = new ArrayList<>(lists.size());
        Map<Long, List<DynamicObject>> dataMaps = new HashMap<Long, List<DynamicObject>>(lists.size());

        for (int i = 0; i < lists.size(); i++) {
            DynamicObject adjustDy = createAdjustHead(lists.get(i), i + 1);
            // This cast is unchecked and sits outside the builders' try blocks, so an adjustDatas
            // value that is not a list surfaces as a raw ClassCastException, not as a
            // KDBizException. A missing key yields no details.
            List<Map<String, Object>> adjustDatas = (List<Map<String, Object>>) lists.get(i).getOrDefault("adjustDatas",
                    Collections.emptyList());
            List<DynamicObject> bodys = new ArrayList<DynamicObject>(adjustDatas.size());
            for (int j = 0; j < adjustDatas.size(); j++) {
                DynamicObject datady = createAdjustBody(adjustDatas.get(j), i + 1, j + 1);
                datady.set("adjust", adjustDy);
                bodys.add(datady);
            }
            headList.add(adjustDy);
            dataMaps.put(adjustDy.getLong("id"), bodys);
        }

        return Pair.onePair(headList, dataMaps);
    }

    /**
     * Entity metadata is fetched on every call. curfield and val follow the field being copied so
     * that the error message can name it.
     */
    public static DynamicObject createAdjustHead(Map<String, Object> data, int row) {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("bcm_rptadjust");
        DynamicObject adjustDy = new DynamicObject(dataEntityType);
        String curfield = null;
        Object val = null;
        try {
            for (Object key : dataEntityType.getAllFields().keySet()) {
                String field = (String) key;
                curfield = field;
                val = data.get(field);
                if (val != null) {
                    adjustDy.set(field, val);
                }
            }
            // An explicit id in the input is kept as given, and only a missing one is replaced by
            // a newly generated global id, so the head id is never left unset.
            if (data.get("id") == null) {
                //自动生成id
                adjustDy.set("id", GlobalIdUtil.genGlobalLongId());
            } else {
                adjustDy.set("id", data.get("id"));
            }
            // Each entry collection, when present, must be a collection of maps. A missing key
            // leaves that entry empty.
            for (String field : Arrays.asList("spreadmembentry", "commembentry")) {
                curfield = field;
                DynamicObjectCollection cols = adjustDy.getDynamicObjectCollection(field);
                val = data.get(field);
                if (val == null) {
                    continue;
                }
                // Every key of each map is written onto a new entry row, and these keys are not
                // filtered against the entry's declared fields.
                for (Map<String, Object> pageMap : (Collection<Map<String, Object>>) val) {
                    DynamicObject dy = cols.addNew();
                    pageMap.forEach((k, v) -> {
                        dy.set(k, v);
                    });
                }
            }
        } catch (Exception e) {
            // A negative row means there is no position to report, so the message leaves out the
            // row number. convertMapForDynamic always passes positive rows.
            if (row < 0) {
                throw new KDBizException(String.format(ResManager.loadKDString(
                        "分录字段%2$s转换值[%3$s]错误:%4$s", "AdjustRecordHelper_11", "fi-bcm-business",
                        new Object[0]), row, curfield, val, e.getMessage()));
            }
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "第%1$d条分录字段%2$s转换值[%3$s]错误:%4$s", "AdjustRecordHelper_10", "fi-bcm-business",
                    new Object[0]), row, curfield, val, e.getMessage()));
        }
        return adjustDy;
    }

    /**
     * Details are copied the same metadata-driven way as heads, but no id is generated and no
     * entry collections are filled.
     */
    public static DynamicObject createAdjustBody(Map<String, Object> data, int row, int subRow) {
        MainEntityType rptEntityType = MetadataServiceHelper
                .getDataEntityType("bcm_rptadjustdata");
        DynamicObject adjustData = new DynamicObject(rptEntityType);
        String curfield = null;
        Object val = null;
        try {
            for (Object key : rptEntityType.getAllFields().keySet()) {
                String field = (String) key;
                curfield = field;
                val = data.get(field);
                if (val != null) {
                    adjustData.set(field, val);
                }
            }
        } catch (Exception e) {
            if (row < 0) {
                throw new KDBizException(String.format(ResManager.loadKDString(
                        "分录的明细字段%3$s转换值[%4$s]错误:%5$s", "AdjustRecordHelper_11", "fi-bcm-business",
                        new Object[0]), row, subRow, curfield, val, e.getMessage()));
            }
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "第%1$d条分录的明细第%2$d列字段%3$s转换值[%4$s]错误:%5$s", "AdjustRecordHelper_11", "fi-bcm-business",
                    new Object[0]), row, subRow, curfield, val, e.getMessage()));
        }
        return adjustData;
    }
}
