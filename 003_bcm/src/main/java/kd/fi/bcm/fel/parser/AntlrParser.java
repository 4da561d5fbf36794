/*
 * Parser that hands each expression to the engine given at construction and returns its wrapped
 * node.
 */
package kd.fi.bcm.fel.parser;

import kd.fi.bcm.fel.FelEngine;

public class AntlrParser implements Parser {

    private final FelEngine engine;

    public AntlrParser(FelEngine engine) {
        this.engine = engine;
    }

    @Override
    public FelNode parse(String exp) {
        return engine.parse(exp);
    }
}
