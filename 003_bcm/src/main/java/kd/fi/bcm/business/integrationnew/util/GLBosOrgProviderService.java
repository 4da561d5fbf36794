/*
 * Contract for turning request parameters into an organisation result map.
 */
package kd.fi.bcm.business.integrationnew.util;

import java.util.Map;

public interface GLBosOrgProviderService {
    Map<String, Object> getOrg(Map<String, Object> params);

}
