/*
 * Maintains bcm_datasourceedit records in two ways. It changes a datasource's quote field by id,
 * and it writes OLAP server connection settings to every datasource record, creating one record
 * when none exist. Each method loads, changes and saves through the platform service helpers
 * within a single call.
 */
package kd.fi.bcm.business.datasource;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DatasourceHelper {
    /**
     * Loads the record by id and sets quote to "1" only when it is not already "1", so an already
     * quoted record is not saved again.
     */
    public static void CreatedataSourceQuote(long datasource) {
        DynamicObject obj=BusinessDataServiceHelper.loadSingle(Long.valueOf(datasource), "bcm_datasourceedit");
        String quote=obj.getString("quote");
        if (!"1".equals(quote)){
            obj.set("quote", "1");
            SaveServiceHelper.save(new DynamicObject[] { obj });
        }
    }
    /**
     * Loads the record by id and saves a changed quote value unless the stored quote is already
     * "0".
     */
    public static void deletedataSourceQuote(long datasource) {
        DynamicObject obj=BusinessDataServiceHelper.loadSingle(Long.valueOf(datasource), "bcm_datasourceedit");
        String quote=obj.getString("quote");
        if (!"0".equals(quote)){
            obj.set("quote", " ");
            SaveServiceHelper.save(new DynamicObject[] { obj });
        }
    }
    public static void updateDataSource(String serverAddress, String port, String username, String password) {
        String dataConnect="http://" + serverAddress  + ":" + port + "/bos-olap-webserver/services/httpolap";
        // A null filter loads every bcm_datasourceedit record, so all existing datasources receive
        // the same settings.
        DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_datasourceedit","id,dataconnect,username,password,serveraddress,port,modifytime,modifier", null);
        // One timestamp is taken so that create time and modify time match on a new record.
        Date time=TimeServiceHelper.now();
        if (dys.length == 0) {
            // With no records, a new one is created. Its number and name are both "address:port",
            // quote is 0, and creator and modifier are set to 1.
            DynamicObject dot = BusinessDataServiceHelper.newDynamicObject("bcm_datasourceedit");
            dot.set("number", serverAddress + ":" + port);
            dot.set("name", serverAddress + ":" + port);
            dot.set("serveraddress", serverAddress);
            dot.set("port", port);
            dot.set("username", username);
            dot.set("password", password);
            dot.set("dataconnect", dataConnect);
            dot.set("quote", 0);
            dot.set("modifier", 1L);
            dot.set("creator", 1L);
            dot.set("createtime", time);
            dot.set("modifytime", time);
            SaveServiceHelper.save(new DynamicObject[] { dot });
        } else {
            // Existing records keep their number, name and quote. Only the connection fields,
            // modify time and modifier change, and all records are saved in one batch.
            for (DynamicObject dy : dys) {
                dy.set("dataconnect", dataConnect);
                dy.set("username", username);
                dy.set("password", password);
                dy.set("port", port);
                dy.set("serveraddress", serverAddress);
                dy.set("modifytime", time);
                dy.set("modifier", 1L);
            }
            SaveServiceHelper.save(dys);

        }

    }


}
