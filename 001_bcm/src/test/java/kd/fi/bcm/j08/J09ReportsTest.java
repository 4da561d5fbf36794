package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.report.ExportRuleListPlugin;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.TableAdjustPlugin;
import kd.fi.bcm.formplugin.report.csl.LinkIntegrationPlugin;

/** J9: exported files downloaded from the export list; the table adjustment typed on an elimination cell (BaseTableAdjustplugin rules); the integration detail behind a consolidation report cell (LinkIntegrationPlugin): rows of the cell's batch, their export. */
class J09ReportsTest {

    private static String open(Path data, String model, String resultMap, String... steps) {
        String[] args = new String[7 + steps.length];
        System.arraycopy(new String[] {"form", "bcm_datacomparisontable", LinkIntegrationPlugin.class.getName(), "data:" + data, "app:bcm",
                "param:modelId=" + model, "param:resultMap=" + resultMap}, 0, args, 0, 7);
        System.arraycopy(steps, 0, args, 7, steps.length);
        return Launcher.run(args);
    }

    @Test
    void detailRowsOfTheCellAreListedAndExported() throws Exception {
        Path data = J08Data.model("linkintegration.json");
        String out = open(data, "1", "{\"batchname\":\"B1\",\"entity\":\"C01\"}", "param:view=\"1\"", "list@billlistap:batchname,entity,account,amount",
                "item:btn_export");
        assertTrue(out.contains("setVisible: [billlistap1] = false\nsetVisible: [billlistap] = true\nrow: {id=1, batchname=B1, entity=C01, account=1001, amount=100.00}\n"
                + "client.addAction: download "), out);
        assertTrue(open(data, "2", "{\"batchname\":\"B2\"}", "item:btn_export").endsWith("exception: kd.bos.exception.KDBizException: 没有可导出的数据\n"));
        // a model whose "model type" parameter is neither FIN nor LG
        assertTrue(open(data, "3", "{\"batchname\":\"B1\"}", "item:btn_export").endsWith(
                "exception: kd.bos.exception.KDBizException: 获取“体系类型”参数失败，请在“参数管理-示例公司参数设置”中配置相关参数信息后重试\n"));
    }

    /**
     * An adjustment typed on a cell of an E process (EIRpt) is shown from and saved to ERAdj on the adjusting audit trail
     * (BaseTableAdjustplugin.dealProcessAndAudit); the OLAP save keeps ERAdj under RAdj (SysMembConstant.ProcessMap).
     */
    @Test
    void adjustmentTypedOnAnEliminationCellIsSaved() throws Exception {
        Path data = J08Data.model("tableadjust.json");
        Table<String, String, String> names = HashBasedTable.create();
        names.put("Account", "1001", "Cash");
        String out = Launcher.run("form", "bcm_tableadjustment", TableAdjustPlugin.class.getName(), "data:" + data, "param:model=1", "param:cube=M01",
                "param:orgId=102", "param:selectDimCell=[{\"Account\":\"1001\"}]",
                "param:commonMember={\"Entity\":\"C01\",\"Scenario\":\"Actual\",\"Year\":\"FY2026\",\"Period\":\"M_M01\",\"Currency\":\"CNY\","
                        + "\"Process\":\"EIRpt\",\"AuditTrail\":\"EntityInput\"}",
                "param:dimMemNum2Name=" + ObjectSerialUtil.toByteSerialized(names), "show:entryentity", "set:entryentity.adjustdata[0]=12", "click:btn_save");
        assertTrue(out.contains("show: entryentity = [{accountnumber=1001, Account=Cash, cellvalue=100, adjustdata=7}]"), out);
        assertTrue(out.endsWith("returnDataToParent: true\n"), out);
        JSONObject adjusted = J08Data.read(data).getJSONObject("_olap").getJSONArray("M01").stream().map(JSONObject.class::cast)
                .filter(c -> "RAdj".equals(c.getString("Process"))).findFirst().get();
        assertEquals("CWP", adjusted.getString("AuditTrail"));
        assertEquals(12, adjusted.getBigDecimal("FMONEY").intValue(), adjusted.toString());
    }

    private static long exported(String name, TempFileCache files) {
        DynamicObject link = BusinessDataServiceHelper.newDynamicObject("bcm_exporturllist");
        link.set("model", 1L);
        link.set("creater", 1L);
        link.set("type", "1");
        link.set("filename", name);
        link.set("url", files.saveAsUrl(name, name.getBytes(), 60));
        SaveServiceHelper.save(new DynamicObject[] {link});
        return link.getLong("id");
    }

    /** The export list (bcm_exportrulelist): a chosen file is downloaded and its link dropped; several are packed into one zip. */
    @Test
    void exportedFilesAreDownloadedOnceOrPacked() throws Exception {
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "1", "data:" + J08Data.join("exporturls.json"));
        TempFileCache files = CacheFactory.getCommonCacheFactory().getTempFileCache();
        long a = exported("report-a.xlsx", files);
        long b = exported("report-b.xlsx", files);
        long c = exported("report-c.xlsx", files);
        String list = "form bcm_exportrulelist " + ExportRuleListPlugin.class.getName() + " param:modelId=1 param:ExportPageSource=\"1\" select:billlistap=bcm_exporturllist:";
        String out = Launcher.run((list + a + " item:bar_download").split(" "));
        assertTrue(out.contains("client.addAction: download tempfile/download.do?configKey=tempfile&id="), out);
        assertTrue(!QueryServiceHelper.exists("bcm_exporturllist", a) && QueryServiceHelper.exists("bcm_exporturllist", b), out);
        out = Launcher.run((list + b + "," + c + " item:bar_packdownload").split(" "));
        assertEquals(1, out.split("client.addAction: download ", -1).length - 1, out);
        assertTrue(!QueryServiceHelper.exists("bcm_exporturllist", b) && !QueryServiceHelper.exists("bcm_exporturllist", c), out);
    }
}
