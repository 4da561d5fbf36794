// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class MemberMetadataItem extends MetadataItem {
    private List<AggFactorMetadataItem> factors = new ArrayList<>();

    public List<AggFactorMetadataItem> getFactors() {
        return factors;
    }

    public void setFactors(List<AggFactorMetadataItem> factors) {
        this.factors = factors;
    }
}
