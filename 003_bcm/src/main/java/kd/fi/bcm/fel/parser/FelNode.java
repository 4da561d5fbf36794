/*
 * Wraps library parse nodes so callers see project types; text, evaluation and toString go
 * straight to the wrapped node.
 */
package kd.fi.bcm.fel.parser;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.fel.context.FelContext;

/**
 * A node of a parsed expression, wrapping the node the Fel library parsed.
 */
public class FelNode {

    private final com.greenpineyu.fel.parser.FelNode node;

    private List<FelNode> children;

    public FelNode(com.greenpineyu.fel.parser.FelNode node) {
        this.node = node;
    }

    public static FelNode of(com.greenpineyu.fel.parser.FelNode node) {
        if (node == null) {
            return null;
        }
        // Null stays null; a library variable node becomes a VarAstNode, so callers can tell
        // variables apart by type.
        return node instanceof com.greenpineyu.fel.parser.VarAstNode ? new VarAstNode(node) : new FelNode(node);
    }

    public String getText() {
        return node.getText();
    }

    public List<FelNode> getChildren() {
        // Children are wrapped on the first call and cached. Later calls return the same list, and
        // a node without children gives an empty list.
        if (children == null) {
            List<com.greenpineyu.fel.parser.FelNode> nodes = node.getChildren();
            children = new ArrayList<>(nodes == null ? 0 : nodes.size());
            if (nodes != null) {
                for (com.greenpineyu.fel.parser.FelNode child : nodes) {
                    children.add(of(child));
                }
            }
        }
        return children;
    }

    public Object eval(FelContext ctx) {
        return node.eval(ctx);
    }

    @Override
    public String toString() {
        return node.toString();
    }
}
