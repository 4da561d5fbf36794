package kd.fi.bcm.formplugin.intergration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.intergration.scheme.ISSchemeAutoPlugn;

/** J26: the automatic mapping form opens only for a model whose HW parameters give the legal-entity type, a source, a target and a scheme. */
class J26SchemeAutoTest {

    private static String open(String data, long model, String... steps) {
        String[] args = new String[5 + steps.length];
        args[0] = "form";
        args[1] = "bcm_isschemeauto";
        args[2] = ISSchemeAutoPlugn.class.getName();
        args[3] = "data:" + data;
        args[4] = "param:KEY_MODEL_ID=\"" + model + "\"";
        System.arraycopy(steps, 0, args, 5, steps.length);
        return Launcher.run(args).trim();
    }

    @Test
    void refusesModelsWithoutCompleteLegalEntityParametersAndAsksForTheCompanyCode() throws Exception {
        String data = J26Data.copy("j26-hwparam.json");
        String refused = "exception: kd.bos.exception.KDBizException: ";
        assertEquals(refused + "获取“体系类型”参数失败，请在“参数管理-华为参数设置”中配置相关参数信息后重试。", open(data, 4));
        assertEquals(refused + "当前体系不支持该操作，请选择法人财报类型的体系。", open(data, 2));
        assertEquals(refused + "当前体系的集成源为空，请在“参数管理-华为参数设置”中配置相关参数信息后重试。", open(data, 3));
        assertEquals("showTipNotification: 请选择公司编码。", open(data, 1, "click:btn_addscheme"));
    }
}
