/*
 * FelNode.of creates it for library variable nodes; it adds no behavior.
 */
package kd.fi.bcm.fel.parser;

/**
 * A variable of a parsed expression.
 */
public class VarAstNode extends FelNode {

    public VarAstNode(com.greenpineyu.fel.parser.FelNode node) {
        super(node);
    }
}
