/*
 * Runs callbacks inside a transaction handle, marks the handle for rollback when the callback
 * throws, and closes it on exit.
 */
package kd.fi.bcm.business.util;

import java.util.function.Consumer;

import kd.bos.context.OperationContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class PlatUtil {

    public static String getOpMethod(){
        return OperationContext.get().getOpMethod();
    }

    /**
     * Always opens a new transaction. Any exception, including one from closing the handle,
     * reaches the caller as a KDException with code "TXException" and the original message.
     */
    public static void executeWithTX(Consumer<TXHandle> consumer){
        try {
            try (TXHandle txHandle = TX.requiresNew()) {
                try{
                    consumer.accept(txHandle);
                }catch (Exception e){
                    txHandle.markRollback();
                    throw new KDException(new ErrorCode("TXException",e.getMessage()));
                }
            }
        } catch (Exception e) {
            throw new KDException(new ErrorCode("TXException",e.getMessage()));
        }
    }

    /**
     * Joins the current transaction or starts one. After marking rollback, it rethrows the
     * callback's exception unchanged.
     */
    public static void executeWithTXNew(Consumer<TXHandle> consumer){
        try {
            try (TXHandle txHandle = TX.required()) {
                try{
                    consumer.accept(txHandle);
                }catch (Exception e){
                    txHandle.markRollback();
                    throw e;
                }
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Runs the callback with a null argument and drops any Exception it throws.
     */
    public static void executeIgoredExc(Consumer<Throwable> consumer){
        try {
            consumer.accept(null);
        } catch (Exception e) {
        }
    }
}
