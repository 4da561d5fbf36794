// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.portal.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.portal.service.bo.Version;

public class VersionService {
    public static List<Version> getVersionInfos() {
        return new ArrayList<>();
    }
}
