// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.portal.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.portal.service.bo.Version;

/** The installed products and their versions: a current platform ("cosmic_bos"). */
public class VersionService {
    public static List<Version> getVersionInfos() {
        List<Version> versions = new ArrayList<>();
        versions.add(new Version("cosmic_bos", "5.0.011.0"));
        return versions;
    }
}
