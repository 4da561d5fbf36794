// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.metadata.MetadataTypes;

public class MetadataCommandInfo extends CommandInfo {
    private CommandTypes action;
    private MetadataTypes metadataType;
    private String ownerUniqueName;
    private String name;
    private final List<MetadataItem> items = new ArrayList<>();
    private final PropertyBag properties = new PropertyBag();
    private final List<String> partitions = new ArrayList<>();
    private boolean allowNull = true;
    private String defaultMemberName;
    private boolean dimensionContinuousData;
    private String memberAggShieldRule;

    public CommandTypes getAction() {
        return action;
    }

    public void setAction(CommandTypes action) {
        this.action = action;
    }

    public MetadataTypes getMetadataType() {
        return metadataType;
    }

    public void setMetadataType(MetadataTypes metadataType) {
        this.metadataType = metadataType;
    }

    public String getOwnerUniqueName() {
        return ownerUniqueName;
    }

    public void setOwnerUniqueName(String ownerUniqueName) {
        this.ownerUniqueName = ownerUniqueName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<MetadataItem> getItems() {
        return items;
    }

    public PropertyBag getProperties() {
        return properties;
    }

    public void addPartitions(String... dimensions) {
        partitions.addAll(Arrays.asList(dimensions));
    }

    public List<String> getPartitions() {
        return partitions;
    }

    public void setAllowNull(boolean allowNull) {
        this.allowNull = allowNull;
    }

    public void setDefaultMemberName(String defaultMemberName) {
        this.defaultMemberName = defaultMemberName;
    }

    public void setDimensionContinuousData(boolean dimensionContinuousData) {
        this.dimensionContinuousData = dimensionContinuousData;
    }

    public void setMemberAggShieldRule(String memberAggShieldRule) {
        this.memberAggShieldRule = memberAggShieldRule;
    }

    @Override
    public String toString() {
        return action + " " + metadataType + " " + ownerUniqueName + "." + name + " " + properties;
    }
}
