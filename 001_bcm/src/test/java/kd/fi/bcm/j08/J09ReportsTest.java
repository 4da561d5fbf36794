package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.report.csl.LinkIntegrationPlugin;

/** J9: the integration detail behind a consolidation report cell (LinkIntegrationPlugin): rows of the cell's batch, their export. */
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
        Path data = J08Data.model("r3/linkintegration.json");
        String out = open(data, "1", "{\"batchname\":\"B1\",\"entity\":\"C01\"}", "param:view=\"1\"", "list@billlistap:batchname,entity,account,amount",
                "item:btn_export");
        assertTrue(out.contains("setVisible: [billlistap1] = false\nsetVisible: [billlistap] = true\nrow: {id=1, batchname=B1, entity=C01, account=1001, amount=100.00}\n"
                + "client.addAction: download "), out);
        assertTrue(open(data, "2", "{\"batchname\":\"B2\"}", "item:btn_export").endsWith("exception: kd.bos.exception.KDBizException: 没有可导出的数据\n"));
        // a model whose "model type" parameter is neither FIN nor LG
        assertTrue(open(data, "3", "{\"batchname\":\"B1\"}", "item:btn_export").endsWith(
                "exception: kd.bos.exception.KDBizException: 获取“体系类型”参数失败，请在“参数管理-示例公司参数设置”中配置相关参数信息后重试\n"));
    }
}
