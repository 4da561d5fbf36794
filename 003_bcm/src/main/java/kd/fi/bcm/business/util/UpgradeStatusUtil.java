/*
 * Decides whether a model counts as upgraded, by whether its currency dimension holds the DC
 * member, and which forms under the bcm prefix may still be opened.
 */
package kd.fi.bcm.business.util;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.util.QFBuilder;

public class UpgradeStatusUtil {

    /**
     * Form ids under the bcm prefix that isInWhiteList lets through; any other bcm-prefixed form
     * id is refused.
     */
    public static List<String> WHITE_LIST = Lists.newArrayList(
            "bcm_apphome",
            "bcm_upgrademanage",
            "bcm_card_myvalue",
            "bcm_upgradelog",
            "bcm_singlemember_rate",
            "bcm_datasourceedit",
            "bcm_modelperm",
            "bcm_modelolap_recordpage",
            "bcm_modelcopyandtransfer",
            "bcm_model_upload",
            "bcm_query_mainpage",
            "bcm_query_result"
    );

    /**
     * True as soon as one currency member tree row exists for this model with the DC member's
     * number.
     */
    public static Boolean isModelUpgraded(long modelId) {
        QFBuilder qb = new QFBuilder("model", "=", modelId);
        qb.add("number","=",CurrencyEnum.DC.getNumber());
        return QueryServiceHelper.exists("bcm_currencymembertree",qb.toArray());
    }

    /**
     * The same test for all models at once: every currency tree row numbered DC is read, and the
     * set of their model values is returned.
     */
    public static Set<Object> getUpgradesModelIds() {
        QFBuilder qb = new QFBuilder("number","=",CurrencyEnum.DC.getNumber());
        DynamicObjectCollection records = QueryServiceHelper.query("bcm_currencymembertree", "id,number,model",qb.toArray());
        Set<Object> ids = DynamicObjectCollectionUtil.getFieldSet(records, "model");
        return ids;
    }

    public static boolean isInWhiteList(FormShowParameter fs) {
        String formId=fs.getFormId();
        // A generic list page carries the real bill form id elsewhere, so that id is resolved
        // first: from the list parameter if it is one, otherwise from the billFormId custom
        // parameter.
        if("bos_list".equals(formId)){
            if(fs instanceof ListShowParameter){
                formId = ((ListShowParameter)fs).getBillFormId();
            }else{
                formId = (String)fs.getCustomParam("billFormId");
            }
        }
        // Example: bcm_upgradelog is allowed and bcm_other is refused, while an empty id, or one
        // without the bcm prefix, returns true.
        if(StringUtils.isNotEmpty(formId) && formId.startsWith("bcm")){
            return WHITE_LIST.contains(formId);
        }
        // 非bcm名空间下的自由
        return true;
    }
}
