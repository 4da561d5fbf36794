/*
 * Tells whether the application type of the view's model is one of six types that count as having
 * a budget configuration.
 */
package kd.fi.bcm.business.util;

import kd.bos.form.IFormView;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

public class ApplicationUtils {
    /**
     * 应用类型是否已有预算的配置
     */
    public static boolean hasBudget(IFormView view) {
        boolean re = false;
        // A null view gives false without looking up the model.
        if (view == null) {
            return re;
        }
        ApplicationTypeEnum app = ModelUtil.queryApp(view);
        if ((ApplicationTypeEnum.EB == app) || (ApplicationTypeEnum.BGBD == app)
                || (ApplicationTypeEnum.BGMD == app) || (ApplicationTypeEnum.BGM == app)
                || (ApplicationTypeEnum.BGC == app) || (ApplicationTypeEnum.WF == app)) {
            re = true;
        }
        return re;
    }
}
