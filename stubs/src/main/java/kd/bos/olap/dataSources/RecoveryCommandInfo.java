// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.olap.dataSources;

import kd.bos.olap.backup.DirectFile;

public class RecoveryCommandInfo extends CommandInfo {
    private final String targetCubeName;
    private final DirectFile source;

    public RecoveryCommandInfo(String targetCubeName, DirectFile source) {
        this.targetCubeName = targetCubeName;
        this.source = source;
    }

    public String getTargetCubeName() {
        return targetCubeName;
    }

    public DirectFile getSource() {
        return source;
    }
}
