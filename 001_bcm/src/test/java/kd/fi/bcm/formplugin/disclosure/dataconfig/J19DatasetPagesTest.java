package kd.fi.bcm.formplugin.disclosure.dataconfig;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.disclosure.J19Data;

/** J19: the data set dimension guide builds a member expression, the integration source opens read-only. */
class J19DatasetPagesTest {
    private static final String GUIDE = DataSetDimGuidePlugin.class.getName();

    @Test
    void guideTurnsTheChosenMembersIntoAnExpression() throws Exception {
        String out = Launcher.run("form", "fidm_dataset_dim_guide", GUIDE, J19Data.copy(), "app:fidm", "param:modelId=100",
                "init:viewcombo=\"self\"", "click:addallb", "click:btnok");
        assertTrue(out.contains("setValue: name[1] = North\n"), out);
        assertTrue(out.endsWith("returnDataToParent: E.{Entity;E01}\n"), out);
    }

    @Test
    void guideReadsBackTheExpressionItWasGivenAndRefusesOtherVariables() throws Exception {
        String out = Launcher.run("form", "fidm_dataset_dim_guide", GUIDE, J19Data.copy(), "app:fidm", "param:modelId=100",
                "param:expression=\"E.E01\"", "click:btnok");
        assertTrue(out.contains("setValue: number[0] = E01\n") && out.contains("setValue: name[0] = North\n"), out);
        assertTrue(out.endsWith("returnDataToParent: E.E01\n"), out);
        String variable = Launcher.run("form", "fidm_dataset_dim_guide", GUIDE, J19Data.copy(), "app:fidm", "param:modelId=100",
                "param:expression=\"E.$Var$\"");
        assertTrue(variable.endsWith("exception: kd.bos.exception.KDBizException: 包含其他变量成员无法解析\n"), variable);
    }

    @Test
    void anIntegrationSourceOfThisDataCenterOpensReadOnlyOnItsSourceModel() throws Exception {
        String out = Launcher.run("form", "bcm_isngmodel", ISNgModelEditPlugin.class.getName(), J19Data.copy(), "app:fidm",
                "param:id=\"5\"", "control:datasource=kd.bos.form.field.ComboEdit");
        assertTrue(out.contains("setValue: modelsource = M9\n") && out.contains("pageCache.put: is_same_data_source = true\n"), out);
        assertTrue(out.contains("setVisible: [modelsource] = true\n"), out);
        assertTrue(out.contains("setEnable: [radio1, radio2, userurl, datasource, phonenumber, password, apptype, modelsource, modelsourcenum, number, name, connecttag] = false\n"), out);
    }
}
