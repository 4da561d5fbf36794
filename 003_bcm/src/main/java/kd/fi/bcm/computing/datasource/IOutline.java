/*
 * Describes the cube a script runs on: its model number, a settable computing context and a
 * Builtin helper.
 */
package kd.fi.bcm.computing.datasource;

import kd.fi.bcm.computing.Builtin;
import kd.fi.bcm.computing.ComputingContext;

/**
 * The cube a script runs on.
 */
public interface IOutline {

    String getModelNum();

    ComputingContext getComputingContext();

    void setComputingContext(ComputingContext ctx);

    Builtin getBuiltin();
}
