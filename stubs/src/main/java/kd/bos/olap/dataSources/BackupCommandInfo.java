// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.olap.dataSources;

import kd.bos.olap.backup.DirectFile;

public class BackupCommandInfo extends CommandInfo {
    private final DirectFile target;

    public BackupCommandInfo(DirectFile target) {
        this.target = target;
    }

    public DirectFile getTarget() {
        return target;
    }
}
