// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.service.lookup;

import kd.bos.service.DispatchService;
import kd.bos.service.ServiceFactory;

public class ServiceLookup {
    public static String getServiceAppId(String appId) { return appId; }

    public static <T> T lookup(Class<T> type, String appId) {
        return type == DispatchService.class ? type.cast(DispatchService.LOCAL) : ServiceFactory.getService(type);
    }
}
