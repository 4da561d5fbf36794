/*
 * Saves the bill parameter enablescheme = false for a fixed list of forms through
 * ParameterWriter.saveBillParameter.
 */
package kd.fi.bcm.business.upgrade;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.param.ParameterWriter;

public class BillParamUpgrade extends BcmUpgradeService {

    protected static Map<Object, Object> params = new HashMap<>(16);

    public BillParamUpgrade() {
    }

    @Override
    public Map<String, Object> upgrade() {
        Map<String, Object> param = new HashMap<>();
        param.put("enablescheme", false);
        // 如果不存在的表，抛异常
        List<String> forms = Lists.newArrayList("bcm_templateentity", "bcm_templatecatalog",
                "bcm_entitymembertree", "bcm_changetypemembertree", "bcm_fymembertree",
                "bcm_periodmembertree", "bcm_scenemembertree", "bcm_currencymembertree",
                "bcm_audittrialmembertree", "bcm_userdefinedmembertree", "bcm_dimension",
                "bcm_processmembertree", "bcm_audittrialmembertree", "bcm_datasourceedit",
                "fidm_perm_role", "fidm_chapter", "fidm_chaptergroup", "fidm_modulerepository",
                "fidm_modulecatalog", "di_dimmappingf7", "fidm_tmplcatalog", "far_themeanalysis",
                "far_myanalysiscatalog", "bcm_guidemenu", "bcm_menubase");

        // If saving throws for any form, success is returned at once and the remaining forms are
        // not processed.
        for (String form : forms) {
            try {
                ParameterWriter.saveBillParameter(form, param);
            } catch (Exception e) {
                return success();
            }
        }
        return success();
    }
}
