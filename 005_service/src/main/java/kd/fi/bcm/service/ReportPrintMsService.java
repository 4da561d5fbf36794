package kd.fi.bcm.service;

import java.util.Map;

/**
 * 报表打印
 */
public interface ReportPrintMsService {

    /**
     * @param param:{
     *                      "modelId":3,
     *                      "periodId":202202,
     *                      "orgId":123456
     *                      "templateIds":[2,3,4]
     *                  }
     * @return
     *		{
     *		  "msg": "success",
     *		  "code": "200",
     *		  "success": true,
     * 		  "data":
     * 		 },
     * 		 {
     * 		 "templateid1":"打印地址"
     * 		  .
     * 		  .
     * 		 }
     *
     */
    Map<String, String> getPrintUrls(Map<String, Object> param);

}
