// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.dataentity.entity;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityType;

public abstract class DataEntityBase implements Serializable {
    public abstract IDataEntityType getDataEntityType();

    public abstract Object getPkValue();
}
