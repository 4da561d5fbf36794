/*
 * Maps a DisModelTypeEnum to an IFarModel: CM, RPT and EB each get their own class, built new on
 * every call.
 */
package kd.fi.bcm.business.faranalysis.strategy;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.disclosure.enums.DisModelTypeEnum;

public class FarModelStrategy {

    public static IFarModel getStrategy(DisModelTypeEnum typeEnum){
        IFarModel model;

        switch (typeEnum){
            case CM:
                model = new FarCMModel();
                break;
            case RPT:
                model = new FarRPTModel();
                break;
            case EB:
                model = new FarEBModel();
                break;
            // Any other enum constant raises a KDBizException with a localized message; a null
            // argument fails at the switch with NullPointerException.
            default:
                throw new KDBizException(ResManager.loadKDString("暂不支持该类型。","FarModelStrategy_0","fi-bcm-business"));
        }

        return model;
    }
}
