// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.mvc.list;

import kd.bos.entity.list.QueryResult;

public class ListModel {
    private ListDataProvider provider = new ListDataProvider();

    public ListDataProvider getProvider() {
        return provider;
    }

    public void setProvider(ListDataProvider provider) {
        this.provider = provider;
    }

    public QueryResult getQueryResult() {
        return provider.getQueryResult();
    }
}
