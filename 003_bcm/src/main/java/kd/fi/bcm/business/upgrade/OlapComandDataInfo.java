package kd.fi.bcm.business.upgrade;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;

/**
 * Holds a cube catalog name together with the SaveCommandInfo and CellSet passed in at
 * construction. The fields are never reassigned.
 */
public class OlapComandDataInfo {

    private String cubeCatalog;

    private SaveCommandInfo commandInfo;

    private CellSet cellSet;

    public OlapComandDataInfo(String cubeCatalog, SaveCommandInfo commandInfo, CellSet cellSet) {
        this.cubeCatalog = cubeCatalog;
        this.commandInfo = commandInfo;
        this.cellSet = cellSet;
    }

    /**
     * Getter method for property <tt>cubeCatalog</tt>.
     * 
     * @return cubeCatalog property value of cubeCatalog
     */
    public String getCubeCatalog() {
        return cubeCatalog;
    }

    /**
     * Getter method for property <tt>commandInfo</tt>.
     * 
     * @return commandInfo property value of commandInfo
     */
    public SaveCommandInfo getCommandInfo() {
        return commandInfo;
    }

    /**
     * Getter method for property <tt>cellSet</tt>.
     * 
     * @return cellSet property value of cellSet
     */
    public CellSet getCellSet() {
        return cellSet;
    }
}
