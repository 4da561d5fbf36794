/*
 * Opens the automatic mapping form once for each model in j26-hwparam.json. Models 4, 2 and 3 each
 * stop at a different missing or wrong parameter, while model 1 passes them all.
 */
package kd.fi.bcm.formplugin.intergration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.scheme.ISSchemeAutoPlugn;

/** J26: the automatic mapping form opens only for a model whose HW parameters give the legal-entity type, a source, a target and a scheme. */
class J26SchemeAutoTest {

    @Test
    void refusesModelsWithoutCompleteLegalEntityParametersAndAsksForTheCompanyCode() throws Exception {
        String data = J26Data.copy("j26-hwparam.json");
        // A refusal shows up as one KDBizException line in the transcript, and trim drops the
        // trailing newline before the comparison.
        String refused = "exception: kd.bos.exception.KDBizException: ";
        assertEquals(refused + "获取“体系类型”参数失败，请在“参数管理-华为参数设置”中配置相关参数信息后重试。",
                J26Data.form("bcm_isschemeauto", ISSchemeAutoPlugn.class, data, "param:KEY_MODEL_ID=\"4\"").trim());
        assertEquals(refused + "当前体系不支持该操作，请选择法人财报类型的体系。",
                J26Data.form("bcm_isschemeauto", ISSchemeAutoPlugn.class, data, "param:KEY_MODEL_ID=\"2\"").trim());
        assertEquals(refused + "当前体系的集成源为空，请在“参数管理-华为参数设置”中配置相关参数信息后重试。",
                J26Data.form("bcm_isschemeauto", ISSchemeAutoPlugn.class, data, "param:KEY_MODEL_ID=\"3\"").trim());
        // Model 1 is accepted, so clicking btn_addscheme with no company code gives only a tip.
        assertEquals("showTipNotification: 请选择公司编码。",
                J26Data.form("bcm_isschemeauto", ISSchemeAutoPlugn.class, data, "param:KEY_MODEL_ID=\"1\"", "click:btn_addscheme").trim());
    }
}
