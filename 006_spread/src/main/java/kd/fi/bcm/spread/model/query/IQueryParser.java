/*
 * Single entry point that turns a parser's condition into a QueryPostman.
 */
package kd.fi.bcm.spread.model.query;

public interface IQueryParser {
    QueryPostman parser();
}
