/*
 * Base class for tab page data, holding the page key and title that TabUtil reads to build pages.
 */
package kd.fi.bcm.common.tab;

import java.io.Serializable;

public abstract class AbstractTabInfo implements ITabInfo, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to an empty string so getters never return null unless a setter passes null.
     */
    protected String tabKey ="";

    protected String tabName ="";

    public AbstractTabInfo() {
        super();
    }

    public void setTabKey(String key){
        tabKey = key;
    }

    public String getTabKey() {
        return tabKey;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    public String getTabName() {
        return tabName;
    }


}
