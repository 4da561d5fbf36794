/*
 * One-method contract turning expression text into a project FelNode.
 */
package kd.fi.bcm.fel.parser;

public interface Parser {

    FelNode parse(String exp);
}
