/*
 * Default IOutline around an OLAP connection. It holds the model number, one Builtin for its whole
 * lifetime, and a computing context that stays null until set.
 */
package kd.fi.bcm.computing.datasource;

import kd.bos.olap.dataSources.OlapConnection;
import kd.fi.bcm.computing.Builtin;
import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.util.RuleExecuteServiceHelper;

public class Outline implements IOutline {

    private final OlapConnection conn;

    private final String modelNum;

    /**
     * Created once per outline, so every getBuiltin call returns the same instance.
     */
    private final Builtin builtin = new Builtin();

    private ComputingContext computingContext;

    public Outline(OlapConnection conn) {
        // The model number is derived from the connection through
        // RuleExecuteServiceHelper.getCubeNumber.
        this(conn, RuleExecuteServiceHelper.getCubeNumber(conn));
    }

    public Outline(OlapConnection conn, String modelNum) {
        this.conn = conn;
        this.modelNum = modelNum;
    }

    public OlapConnection getConnection() {
        return conn;
    }

    @Override
    public String getModelNum() {
        return modelNum;
    }

    @Override
    public ComputingContext getComputingContext() {
        return computingContext;
    }

    @Override
    public void setComputingContext(ComputingContext ctx) {
        this.computingContext = ctx;
    }

    @Override
    public Builtin getBuiltin() {
        return builtin;
    }
}
