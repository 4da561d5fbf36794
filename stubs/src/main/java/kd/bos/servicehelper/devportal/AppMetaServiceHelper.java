// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.servicehelper.devportal;

import kd.bos.metadata.devportal.AppMetadata;

public class AppMetaServiceHelper {
    /**
     * Only the id is filled, unlike the platform, which loads the stored app metadata.
     */
    public static AppMetadata loadAppMetadataById(String appId, boolean loadMenus) {
        AppMetadata m = new AppMetadata();
        m.setId(appId);
        return m;
    }
}
