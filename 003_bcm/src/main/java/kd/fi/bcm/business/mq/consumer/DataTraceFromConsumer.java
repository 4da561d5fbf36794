/*
 * Replaces the data trace source records of one model using the contents of a message. The JSON
 * list in dataFromList is read into DataTraceInfo entries. Each entry with a source becomes a new
 * bcm_isdatatrace_from object, and every entry's search key is grouped by year and period. Inside
 * one transaction, the old rows for those keys are deleted with one statement per year and period,
 * and then the new objects are saved.
 */
package kd.fi.bcm.business.mq.consumer;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integrationnew.model.DataTraceInfo;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;
import kd.fi.bcm.common.util.ThrowableHelper;

public class DataTraceFromConsumer implements IConsumer {
    private static final Log LOG = LogFactory.getLog(DataTraceFromConsumer.class);

    @SuppressWarnings("unchecked")
    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        Map<String, Object> messageBody = message.getSendMessage();

        Long modelId = (Long) messageBody.get("modelId");
        LOG.info("DataTraceFrom consume message: " + messageId + " modelId: " + modelId);
        String dataFromListStr = (String) messageBody.get("dataFromList");
        List<DataTraceInfo> dataFromTempList = JSON.parseArray(dataFromListStr,DataTraceInfo.class);
        List<DynamicObject> dataEntities = new ArrayList<>(dataFromTempList.size());
        Table<String,String, List<Object>> searchKeyTable = HashBasedTable.create();
        for (DataTraceInfo info : dataFromTempList) {
            String year = info.getYear();
            String period = info.getPeriod();
            String searchKey = info.getSearchKey();
            // An entry without a source produces no new row, but its key is still collected below,
            // so its old record is deleted and not replaced.
            if (info.getDtf() != null) {
                DynamicObject dataEntity =  BusinessDataServiceHelper.newDynamicObject("bcm_isdatatrace_from");
                dataEntity.set("model",modelId);
                dataEntity.set("yearnumber", year);
                dataEntity.set("periodnumber", period);
                dataEntity.set("modifydate", info.getUpdateDate());
                dataEntity.set("modifier", info.getModifierId());
                dataEntity.set("searchkey",searchKey);
                dataEntity.set("datafrom", JacksonUtils.toJson(info.getDtf()));
                dataEntities.add(dataEntity);
            }

            // Grouping lets one delete cover each year and period. For example, entries Y1/P1/k1,
            // Y1/P1/k2 and Y1/P2/k3 give two statements: one with keys k1 and k2, the other with
            // k3.
            List<Object> searchKeyList = searchKeyTable.get(year,period);
            if(searchKeyList == null) {
                searchKeyList = Lists.newArrayList();
                searchKeyTable.put(year,period,searchKeyList);
            }
            searchKeyList.add(searchKey);
        }

        // The deletes and the save share one transaction. On any failure the transaction is marked
        // for rollback, and a KDBizException reports the most recently built SQL and the cause.
        try (TXHandle tx = TX.required()){
            SqlBuilder sqlb = new SqlBuilder();
            try {
                if (!searchKeyTable.isEmpty()) {
                    for (Table.Cell<String,String,List<Object>> cell : searchKeyTable.cellSet()) {
                        if (null == cell.getValue() || cell.getValue().isEmpty()){
                            continue;
                        }
                        // The builder variable lives outside the loop so the error message can
                        // show the last statement that was built.
                        sqlb = new SqlBuilder();
                        sqlb.append("delete from t_bcm_isdatatrace_from where fmodelid = ? and fyearnumber = ? and fperiodnumber = ? and ",
                                new Object[]{modelId, cell.getRowKey(), cell.getColumnKey()});
                        sqlb.appendIn("fsearchkey", cell.getValue());
                        DB.execute(BCMConstant.DBROUTE, sqlb);
                    }
                }

                // Saving after the deletes means the new rows with the same search keys are not
                // removed.
                SaveServiceHelper.save(dataEntities.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(String.format(ResManager.loadKDString("sql语句为：%1$s，失败原因为：%2$s", "AdjustmentServiceHelper_12", "fi-bcm-business", new Object[0]), "delete t_bcm_isdatatrace_from:" + sqlb, ThrowableHelper.toString(e)));
            }
        }

    }
}
