/*
 * Runs syncDimensionMembers on the J32_acctfin data, with its bcm_hwparam records replaced before
 * each call so every refusal is checked on its own. A helper rewrites the data file, runs the
 * service with it, and strips the exception prefix so the assertions compare only the message. A
 * final count shows that no refused call added an account.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * J32: DimenMemberSyncMsService.syncDimensionMembers refuses a call naming no model or dimension, a model of no shown number, a
 * model whose parameters' type is neither legal nor financial, and a financial model's account sync with no parameters to name
 * the parent account (J32DimensionSyncTest's FIN model J32F, j29/J32_acctfin); nothing is added.
 */
class J32SyncRefusalsTest {

    /**
     * Each call rewrites the same data file with the given parameter rows and passes it to
     * Launcher again. A call's answer therefore depends only on its own hwparam rows.
     */
    private static String sync(String ask, JSONArray hwparam) {
        String data = J29Store.data("j29", "J32_acctfin");
        Path file = Paths.get(data.substring("data:".length()));
        JSONObject store = J29Store.withRecords(file);
        store.put("bcm_hwparam", hwparam);
        J29Store.write(file, store);
        // Strips the KDBizException prefix, so each assertion compares only the service's message.
        return Launcher.run("service", "DimenMemberSyncMsService", "syncDimensionMembers", ask, data).trim()
                .replace("exception: kd.bos.exception.KDBizException: ", "");
    }

    @Test
    void aCallNamingNoKnownModelOrAModelOfNoSyncingTypeOrParentAccountIsRefused() {
        // One parameter row for model 3240000000001 whose type is XX, a type that is neither legal
        // nor financial.
        JSONArray other = JSONArray.parseArray("[{\"id\":3240000000201,\"model\":{\"_entity\":\"bcm_model\",\"id\":3240000000001},\"type\":\"XX\"}]");
        assertEquals("体系编码不能为空", sync("{\"dimension\":\"Account\"}", other));
        assertEquals("维度编码不能为空", sync("{\"model\":\"J32F\"}", other));
        assertEquals("不存在编码为：J32X的体系", sync("{\"model\":\"J32X\",\"dimension\":\"Account\"}", other));
        assertEquals("该体系类型不支持同步维度成员操作", sync("{\"model\":\"J32F\",\"dimension\":\"Account\"}", other));
        // no parameters: taken as a financial model, whose account sync needs the parent they name
        assertEquals("获取父级科目成员失败，请在“参数管理-示例参数设置”中配置相关参数后重试！", sync("{\"model\":\"J32F\",\"dimension\":\"Account\"}", new JSONArray()));
        // Three account members remain after all five calls.
        assertEquals(3, QueryServiceHelper.query("bcm_accountmembertree", "id", new QFilter("model", "=", 3240000000001L).toArray()).size());
    }
}
