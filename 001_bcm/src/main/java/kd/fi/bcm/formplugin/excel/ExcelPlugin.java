/*
 * Serves as the web API entry point for Excel calls. doCustomService checks the license and then
 * the caller's permission on the target model, marks the operation context, dispatches the request
 * through ExcelDispatcher, and can gzip the result. Every outcome, success or failure, is wrapped
 * in an ApiResponseModel inside the ApiResult, so the caller always gets data back instead of an
 * exception. Business exceptions pass their message through unchanged; any other exception becomes
 * a string starting with "errorMessage:". The "method", "param", "AppId" and "isGzip" entries of
 * the params map drive all these steps.
 */
package kd.fi.bcm.formplugin.excel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Map;

import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.license.api.LicenseCheckResult;
import kd.fi.bcm.business.model.excel.ApiResponseModel;
import kd.fi.bcm.business.serviceHelper.ModelPermHelper;
import kd.fi.bcm.common.CustOperationContexts;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.ThrowableHelper;

public class ExcelPlugin extends AbstractBillWebApiPlugin {

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        ApiResult result = new ApiResult();
        ApiResponseModel response = new ApiResponseModel();
        Object backData = null;

        // Both checks run before dispatch, so a missing license or model permission stops the call
        // before any handler runs; their KDBizException lands in the first catch.
        try {
          //授权验证
          checkLicense(params);
          //体系校验，排除FIDM
          checkModel(params);
          
          CustOperationContexts.setCustFormIdForEPM();
          backData = ExcelDispatcher.getInstance().invoke(params);
          backData = compress(params, backData);
          
        }catch (KDBizException e) {
          response.setSuccess(false);
          backData = e.getMessage();
        } catch (Exception e) {
            response.setSuccess(false);
            backData = "errorMessage:" + ThrowableHelper.toString(e);
        }

        response.setBackData(backData);
        result.setData(response);
        return result;
    }
    /**
     * The "checkLicense" method is exempt, compared ignoring case. A request without a "method"
     * entry fails here with a NullPointerException, which is reported through the generic catch.
     */
    private void checkLicense(Map<String, Object> params){
      String methodName = (String)params.get("method");
      
      if(methodName.equalsIgnoreCase("checkLicense")) {
          return ;
      }
      
      String appId = ApplicationTypeEnum.CM.getOIndex();
      if(params.containsKey("AppId")) {
          appId =  params.get("AppId").toString();
      }
      ExcelSerivce service = new ExcelSerivce();
      LicenseCheckResult checkResult  = service.checkLicense(appId);
      Boolean result = checkResult.getHasLicense();
      // Comparing with Boolean.FALSE means a null license result does not throw and is not treated
      // as a refusal.
      if(Boolean.FALSE.equals(result)){
        throw  new KDBizException(checkResult.getMsg());
      }
      
    }
    /*
     * 校验当前用户的体系权限，FIDM及白名单内的API不做校验。
     */
    private void checkModel(Map<String, Object> params){
        String methodName = (String)params.get("method");
        Object param = params.get("param");
        // Requests without a "param" entry skip the permission check entirely.
        if(null == param) {
            return ; 
        }
        
        String appId = ApplicationTypeEnum.CM.getOIndex();
        if(params.containsKey("AppId")) {
            appId =  params.get("AppId").toString();
        }
        
        //不需要校验权限的App，直接return
        if (ApplicationTypeEnum.FIDM.getOIndex().equals(appId)) {
            return;
        }
        
        //不需要校验权限的API，直接return
        if( ExcelConstant.CHECK_MODEL_WHITELIST.contains(methodName)) {
            return ;
        }
        
        // If none of the lookups below finds a model, modelId stays 0, and the permission test at
        // the end is skipped.
        long modelId = 0L;
        // These three methods send the model id itself as "param", not a map.
        if (methodName.equals("getScenePeriodMap") || methodName.equals("getUserInfo")
                || methodName.equals("getDocumentFileEntity")) {
            modelId = LongUtil.toLong(param);
        }else {
            // Key spellings are tried in order and the first match wins. For example, a map
            // holding both "modelId" and "Cubecatalog" uses "modelId". The last two keys hold a
            // model number, which MemberReader resolves to an id.
            Map<String, Object> map = (Map<String, Object>) param;
            if (map.containsKey("modelId")) {
                modelId = LongUtil.toLong(map.get("modelId"));
            } else if (map.containsKey("ModelId")) {
                modelId = LongUtil.toLong(map.get("ModelId"));
            } else if (map.containsKey("modelid")) {
                modelId = LongUtil.toLong(map.get("modelid"));
            } else if (map.containsKey("Cubecatalog")) {
                modelId = MemberReader.findModelIdByNum(map.get("Cubecatalog").toString());
            } else if(map.containsKey("modelNumber")) {
                modelId = MemberReader.findModelIdByNum(map.get("modelNumber").toString());
            }
        }
        
        if (modelId > 0L) {
            if(!ModelPermHelper.hasModelPerm(modelId)) {
                throw new KDBizException(ResManager.loadKDString("无该体系权限。", "ExcelPlugin_1", "fi-bcm-formplugin"));
            }
        }
    }
    
    /**
     * Runs only on the success path, so error messages are never compressed. When "isGzip" is
     * Boolean true and there is data, the result is serialized to JSON with dates as "yyyy-MM-dd
     * HH:mm:ss" and then gzipped. A non-Boolean "isGzip" value throws ClassCastException, which
     * doCustomService catches.
     */
    private Object compress(Map<String, Object> params, Object backData){
      if(params.containsKey("isGzip") && null != backData) {
        Boolean isGzip = (Boolean)params.get("isGzip");
        if(Boolean.TRUE.equals(isGzip)) {
          String jsonData = JSON.toJSONStringWithDateFormat(backData, "yyyy-MM-dd HH:mm:ss", SerializerFeature.EMPTY);
          backData = ObjectSerialUtil.compress4GZip(jsonData);
        }
      }
      return backData;
    }
    
}
