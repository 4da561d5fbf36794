// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.olap.dataSources;

import java.util.List;

public class AggShieldRuleDataPartitionMetadataItem extends MetadataItem {
    private final List<String> partitions;

    public AggShieldRuleDataPartitionMetadataItem(String name, List<String> partitions) {
        super(name);
        this.partitions = partitions;
    }

    public List<String> getPartitions() {
        return partitions;
    }
}
