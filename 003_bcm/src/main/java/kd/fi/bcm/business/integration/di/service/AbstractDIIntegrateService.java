/*
 * Base for integration runs: the constructor stores the context and asks subclasses for a data
 * provider and an output, and execute then checks both, loads the dataset, passes each row to
 * match, flushes the output once and calls afterExecute. The other methods write and delete rows
 * for one execution id. setIDnew puts an "idnew" id on each row; writeMappingTable reads it as the
 * match id, so it must run first. The context supplies the fiscal year and period written into
 * trace rows.
 */
package kd.fi.bcm.business.integration.di.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.integration.di.ctx.DIIIntegrateContext;
import kd.fi.bcm.business.integration.di.provider.IDIDataProvider;
import kd.fi.bcm.business.integrationnew.exception.InValidateParamIntegrateException;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.output.IOutput;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.computing.util.BatchProcessHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;

public abstract class AbstractDIIntegrateService {
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, AbstractDIIntegrateService.class);

    protected IDIDataProvider<IDataSet<IRow>> _provider;
    protected IOutput _output;
    protected DIIIntegrateContext _ctx;

    /**
     * The context is assigned before the factory methods are called, so their implementations can
     * read _ctx.
     */
    public AbstractDIIntegrateService(DIIIntegrateContext ctx) {
        this._ctx = ctx;
        //dataProvider由子类提供，可扩展
        this._provider = getDataProvider();
        //output由子类提供，可扩展
        this._output = getOutput();
    }

    protected void beforeExecute() {
        this.check();
    }

    /**
     * match does nothing here; subclasses override it to process rows. check throws before any
     * data is loaded if the provider or output is null.
     */
    public void execute() {
        beforeExecute();
        IDataSet<IRow> ds = this._provider.loadData();
        ds.forEach(row -> match(row));
        this._output.output();
        afterExecute();
    }

    protected void afterExecute() {
    }

    protected void match(IRow row) {

    }

    /**
     * Lets callers swap the provider after construction; a null set here is still caught by check
     * at execute time.
     */
    public void setDataProvider(IDIDataProvider<IDataSet<IRow>> provider) {
        this._provider = provider;
    }

    public void setOutput(IOutput output) {
        this._output = output;
    }

    protected abstract IDIDataProvider<IDataSet<IRow>> getDataProvider();

    protected abstract IOutput getOutput();

    protected void check() {
        if (_provider == null) {
            throw new InValidateParamIntegrateException("integrate provider is null");
        }
        if (_output == null) {
            throw new InValidateParamIntegrateException("integrate output is null");
        }
    }

    /**
     * Appends "message" followed by the time elapsed since the watch was last started and a ';',
     * then resets and restarts the watch so the next call measures only the following interval.
     */
    public void appendSpendTimeMessage(StopWatch sw, StringBuilder sb, String message) {
        sw.split();
        sb.append(message).append(sw.toSplitString()).append(';');
        sw.reset();
        sw.start();
    }


    /**
     * Ids are generated for every row up front, but the index advances only for rows that carry
     * mapping ids, so skipped rows leave unused ids at the end. Removing "mappingid" changes the
     * caller's row maps. The ids are joined with ';' and the trailing separator is dropped, e.g.
     * [11, 12] gives "11;12".
     */
    public void writeMappingTable(List<Map<String, Object>> rows, Long executeId) {

        long[] ids = GlobalIdUtil.genGlobalLongIds(rows.size());

        List<String> fields = Arrays.asList("id", "exeid", "matchdataid", "mappingid", "yearnum", "periodnum");
        List<Object[]> obParams = new ArrayList<>(rows.size());
        Recorder<Integer> index = new Recorder<>(0);
        rows.forEach(row -> {
            StringBuilder sbMappingId = new StringBuilder();
            if (row.get("mappingid") == null) {
                return;
            }
            ((Iterable<Long>) row.remove("mappingid")).forEach(mappingId -> sbMappingId.append(mappingId.toString()).append(";"));
            List<Object> l = new ArrayList<>(fields.size());
            l.add(ids[index.getRecord()]);
            l.add(executeId);
            l.add(row.get("idnew"));
            l.add(sbMappingId.substring(0, sbMappingId.length() - 1));
            // Year and period numbers come from the context pairs' second values.
            l.add(_ctx.getFy().p2);
            l.add(_ctx.getPeriod().p2);
            obParams.add(l.toArray());
            index.setRecord(index.getRecord() + 1);
        });

        List<String> insertFields = new ArrayList<>(fields.size());
        // Table columns are the field names prefixed with "f", e.g. "exeid" becomes "fexeid".
        fields.forEach(f -> insertFields.add("f" + f));

        insertData(obParams, insertFields, "t_di_mappingtrace");
    }

    /**
     * 将过滤条件写到上下文中
     *
     * @param result
     */
    protected void writeFilterLog2Ctx(Map<String, Object> result) {
        // A failed result aborts with its message. Otherwise the formatted filter text is stored
        // under the "spendTimeMessage" custom parameter.
        boolean success = (boolean) result.get("success");
        if (!success) {
            String log = "import failed" + result.get("msg") + "\n";
            throw new KDBizException(log);
        }
        String log = String.format(ResManager
                .loadKDString("过滤条件为：%s\n", "AbstractDIIntegrateService_0",
                        "fi-bcm-formplugin"), result.get("msg"));
        _ctx.putCustomParam("spendTimeMessage", log);
    }

    /**
     * 删除转换表中该集成执行记录的数据
     *
     * @param executeId
     */
    public void deleteConvertDataByExeId(Long executeId, String convertTable) {
        // The delete runs only when the convert table exists; the execution id is concatenated
        // into the SQL.
        boolean flag = DB.exitsTable(DBRoute.of("bcm"), convertTable);
        if (flag) {
            String deleteSql = "delete from " + convertTable
                    + " where " + "fexecuteid" + " = " + executeId;
            DB.execute(new DBRoute("bcm"), deleteSql);
            log.info("转换表集成执行记录" + executeId + "相关数据清除成功! DBRoute:"
                    + "bcm" + " table:" + convertTable);
        }
    }

    /**
     * 删除映射表中该集成执行记录的数据
     *
     * @param executeId
     */
    public void deleteMappingDataByExeId(Long executeId) {
        // Runs without an existence check, unlike the convert-table delete above.
        String deleteSql = "delete from " + "t_di_mappingtrace"
                + " where " + "fexeid" + " = " + executeId;
        DB.execute(new DBRoute("bcm"), deleteSql);
        log.info("映射表集成执行记录" + executeId + "相关数据清除成功! DBRoute:"
                + "bcm" + " table: " + "t_di_mappingtrace");
    }

    /**
     * Builds one placeholder per field, e.g. fields [a,b,c] give "insert into t(a,b,c)
     * values(?,?,?)". Each Object[] must follow fieldList order. Rows are sent in batches of
     * 50000, and an empty list returns before touching the database.
     */
    public void insertData(List<Object[]> obParams, List<String> fieldList, String table) {
        if (obParams.isEmpty()) {
            return;
        }
        String fields = StringUtils.join(fieldList.toArray(), ",");
        StringBuilder fieldsInx = new StringBuilder();
        int size = fieldList.size();
        for (int i = 0; i < size; i++) {
            String commaCont = i == size - 1 ? "" : ",";
            fieldsInx.append("?").append(commaCont);
        }

        String insertSql = "insert into " + table + "(" + fields + ") values(" + fieldsInx + ")";

        BatchProcessHelper.batchConsume(obParams, 50000, dataFromTempList ->
                DB.executeBatch(DBRoute.of("bcm"), insertSql, dataFromTempList));
    }

    /**
     * Gives every row a fresh global id under "idnew", by position.
     */
    public void setIDnew(List<Map<String, Object>> rows) {
        long[] ids = GlobalIdUtil.genGlobalLongIds(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).put("idnew", ids[i]);
        }
    }
}
