/*
 * Defines how a plug-in writes operation logs. Implementers supply the entity number, app id and
 * writeLog, and the defaults build the description text and pass it to writeLog.
 */
package kd.fi.bcm.formplugin;

import kd.fi.bcm.common.enums.status.ResultStatusEnum;

/**
 * A plug-in that writes operation logs: it names the business entity and the application the
 * entries are filed under. The descriptions read "number name,operation result".
 */
public interface IOperationLog {

    String getBizEntityNumber();

    String getBizAppId();

    void writeLog(String opName, String opDescription);

    default void writeOperationLog(String opName, String result) {
        writeLog(opName, opName + result);
    }

    default void writeOperationLog(String opName, String objNumber, String objName, String result) {
        // Example: number "A01", name "Cash", opName "Save" and result "ok" give "A01
        // Cash,Saveok"; no separator goes between opName and result.
        writeLog(opName, objNumber + " " + objName + "," + opName + result);
    }

    default void writeSuccessLog(String opName, String objNumber) {
        writeLog(opName, objNumber + "," + opName + ResultStatusEnum.SUCCESS.getName());
    }

    default void writeFailLog(String opName, String objNumber) {
        writeLog(opName, objNumber + "," + opName + ResultStatusEnum.FAIL.getName());
    }
}
