/*
 * Declares the project's expression engine; instance is one engine built at class load and shared
 * by every caller, its context included.
 */
package kd.fi.bcm.fel;

import kd.fi.bcm.fel.common.FelBuilder;
import kd.fi.bcm.fel.context.FelContext;
import kd.fi.bcm.fel.parser.FelNode;

/**
 * Expression engine of the project, handing parsing and evaluation on to the Fel library.
 */
public interface FelEngine {

    FelEngine instance = FelBuilder.engine();

    Object eval(String exp);

    Object eval(String exp, FelContext ctx);

    FelNode parse(String exp);

    FelContext getContext();

    void setContext(FelContext ctx);
}
