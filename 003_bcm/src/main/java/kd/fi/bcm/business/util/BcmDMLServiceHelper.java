/*
 * Saves or deletes large lists in slices inside one required transaction. The list is cut into
 * slices of the given size, or 2000 when that size is zero or negative. Each slice goes to the
 * save or delete service. Any failure marks the whole transaction for rollback, is logged, and is
 * rethrown as a business exception with only its message.
 */
package kd.fi.bcm.business.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * description: DML数据库更新帮助类(保存/删除) 2000条/批
 
 */
public class BcmDMLServiceHelper {

    private static final Log log = LogFactory.getLog(BcmDMLServiceHelper.class);
    // 批处理每批提交的数据条数
    private final static int DEFAULT_SIZE = 2000;
    private final static int EMPTY_VALUE = 0;

    public static void batchSave(List<DynamicObject> dys){
        batchSave(dys, EMPTY_VALUE);
    }

    public static void batchDelete(String entityName, List<Object> ids, String filterFiled){
        batchDelete(entityName, ids,filterFiled, EMPTY_VALUE);
    }

    /**
     * 保存
     */
    public static void batchSave(List<DynamicObject> dys, int expectedSize){
          if(CollectionUtils.isEmpty(dys)){
              return;
          }
          int size = expectedSize > 0 ? expectedSize : DEFAULT_SIZE;
          // One extra pass covers the remainder: 4500 rows at size 2000 give 3 passes of 2000,
          // 2000 and 500. 4000 rows also give 3 passes, and the third slice is empty.
          int times = dys.size()/size + 1;

          try(TXHandle tx = TX.required();) {
              try {
                  for(int i =0; i<times; i++){
                      List<DynamicObject> newDysList = dys.subList(i * size, Math.min((i + 1) * size, dys.size()));
                      // Stops at the empty trailing slice that appears when the count is an exact
                      // multiple of the size; the transaction still closes normally.
                      if(CollectionUtils.isEmpty(newDysList)){
                          return;
                      }
                      SaveServiceHelper.save(newDysList.toArray(new DynamicObject[0]));
                  }
              }catch (Exception e){
                  // Rollback also undoes slices already saved in this transaction, not just the
                  // failing one.
                  tx.markRollback();
                  log.error(e);
                  throw new KDBizException(e.getMessage());
              }
          }
    }

    /**
     * 按指定字段删除
     */
    public static <T> void batchDelete(String entityName, List<T> dys, String filterFiled, int expectedSize) {
        if(CollectionUtils.isEmpty(dys)){
            return;
        }
        int size = expectedSize > 0 ? expectedSize : DEFAULT_SIZE;
        int times = dys.size()/size + 1;

        try(TXHandle tx = TX.required();) {
            try {
                for(int i =0; i<times; i++){
                    List<T> newDysList = dys.subList(i * size, Math.min((i + 1) * size, dys.size()));
                    if(CollectionUtils.isEmpty(newDysList)){
                        return;
                    }
                    // Each slice becomes one delete whose filter is filterFiled in the slice's
                    // values.
                    DeleteServiceHelper.delete(entityName, new QFilter[]{new QFilter(filterFiled, "in", newDysList)});
                }
            }catch (Exception e){
                tx.markRollback();
                log.error(e);
                throw new KDBizException(e.getMessage());
            }
        }
    }
}
