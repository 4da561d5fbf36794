/*
 * Answers an OLAP data query for a model named by number. After the inherited model-permission
 * check, the JSON parameter is parsed into QueryOlapDataDTO and passed to OlapDataQueryHelper, and
 * its result is returned as a map.
 */
package kd.fi.bcm.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.Map;
import java.util.Optional;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.dimension.api.ApiResultDTO;
import kd.fi.bcm.business.dimension.api.QueryOlapDataDTO;
import kd.fi.bcm.business.olap.OlapDataQueryHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * 根据参数查询cube获取数据
 */
public class OlapDataQueryMsServiceImpl extends AbstractMsService implements OlapDataQueryMsService {
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(OlapDataQueryMsServiceImpl.class);

    @Override
    public Map<String, Object> queryData(String modelNum, String jsonParam) {
        log.startWatch();
        //验证模型权限
        Optional<String> errorMsg = validModelPerm(modelNum);
        // A permission error or a null DTO returns a failure map, while parse and query exceptions
        // are logged and rethrown as KDBizException with the original message.
        if(errorMsg.isPresent()){
            return ApiResultDTO.failToMap(errorMsg.get());
        }

        QueryOlapDataDTO dto;
        try {
            dto = JSON.parseObject(jsonParam, new TypeReference<QueryOlapDataDTO>() {}, new Feature[0]);
        } catch (Exception ex) {
            log.error("parse object fail."  + ThrowableHelper.toString(ex));
            throw new KDBizException(ex.getMessage());
        }
        if (dto == null) {
            return ApiResultDTO.failToMap("param is invalid.");
        }
        ApiResultDTO result;
        try {
            result = OlapDataQueryHelper.queryData(modelNum, dto);
        } catch (Exception ex) {
            log.error("query olap data fail." + ThrowableHelper.toString(ex));
            throw new KDBizException(ex.getMessage());
        }
        // infoEnd runs only on the success path, so the early returns and throws above never close
        // the watch started at the top.
        log.infoEnd("query olap data api end.");
        return result.toMap();
    }

}
