// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class BlackWhiteScopeItem extends MetadataItem {
    private final List<DiscretePointScopeItem> blackList = new ArrayList<>();

    public BlackWhiteScopeItem(String name) {
        super(name);
    }

    public List<DiscretePointScopeItem> getBlackList() {
        return blackList;
    }
}
