/*
 * Turns the JSON parameter into a conversion request and runs the conversion. It returns the error
 * messages as a JSON array, or an empty string when there are none. A serialization failure
 * surfaces as an unchecked exception.
 */
package kd.fi.bcm.service;

import java.io.IOException;
import java.util.Set;

import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.common.msservice.param.ConvertParam;
import kd.fi.bcm.common.util.ToStringHelper;

/**
 * 折算服务接口实现
 *
 */
public class ConvertMsServiceImpl implements ConvertMsService {

    @Override
    public String convert(String param) {
        ConvertParam cvtparam = ConvertParam.cast2Self(param);
        Set<String> errorMsgs = ConvertServiceHelper.convert(cvtparam);
        String json = "";
        try {
            // An empty set short-circuits to an empty string, so callers can test for success
            // without parsing JSON.
            json = errorMsgs.isEmpty() ? "" : JSONUtils.toString(errorMsgs);
        } catch (IOException e) {
            throw new RuntimeException(String.format("convert Objct [%s] to json error!", ToStringHelper.deepToString(errorMsgs)), e);
        }
        return json;
    }

}
