// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class AggShieldRuleBlackListMetadataItem extends MetadataItem {
    private List<String> dimensionList = new ArrayList<>();

    public AggShieldRuleBlackListMetadataItem(String name) {
        super(name);
    }

    public List<String> getDimensionList() {
        return dimensionList;
    }

    public void setDimensionList(List<String> dimensionList) {
        this.dimensionList = dimensionList;
    }
}
