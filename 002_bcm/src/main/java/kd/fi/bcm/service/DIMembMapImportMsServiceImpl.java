/*
 * Imports member mapping data from a JSON request and reports the outcome as a map. The map always
 * carries "successCount" and "errors". A malformed request or a business exception returns a count
 * of 0 and a single message. Otherwise both values come from the import service after it runs.
 */
package kd.fi.bcm.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.integration.di.service.DIMemberMapImportImp;
import kd.fi.bcm.business.integration.model.MembMapImportDTO;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class DIMembMapImportMsServiceImpl implements DIMembMapImportMsService {

    private final WatchLogger log = BcmLogFactory.getWatchLogInstance(this.getClass());


    @Override
    public Map<String, Object> importData(String paramJson) {
        MembMapImportDTO dto = null;
        log.startWatch();
        // Defaults are placed first so that both early returns still give callers both keys.
        Map<String, Object> result = new HashMap<>(16);
        result.put("successCount", 0);
        result.put("errors", new ArrayList<>(16));
        log.info(String.format("DIMembMapImportMsServiceImpl.importData request param: %s", paramJson));
        try {
            // Any parse exception is caught here, so a bad payload never reaches the import
            // service.
            dto = JSONUtils.cast(paramJson, MembMapImportDTO.class);
        } catch (Exception e) {
            ((List<String>) result.get("errors")).add(String.format("convert Json [%s] to MembImportDTO error!", paramJson));
            log.error(String.format("DIMembMapImportMsServiceImpl.importData request error:%s", e));
            return result;
        }
        DIMemberMapImportImp service = new DIMemberMapImportImp();
        try {
            // Only KDBizException is caught; any other exception propagates to the caller.
            service.importData(dto);
        } catch (KDBizException e) {
            ((List<String>) result.get("errors")).add(e.getMessage());
            log.error(String.format("DIMembMapImportMsServiceImpl.importData request error:%s", e));
            return result;
        }
        result.put("successCount", service.getSuccessCount());
        // The default error list is replaced by the service's own messages, each converted with
        // toString.
        result.put("errors", service.getErrorMsgs().stream().map(x -> x.toString()).collect(Collectors.toList()));
        return result;
    }
}
