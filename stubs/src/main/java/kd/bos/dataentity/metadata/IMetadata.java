// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.dataentity.metadata;

public interface IMetadata {
    String getName();
}
