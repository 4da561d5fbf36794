// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.dataentity.metadata;

import java.io.Serializable;

public interface IMetadata extends Serializable {
    String getName();
}
