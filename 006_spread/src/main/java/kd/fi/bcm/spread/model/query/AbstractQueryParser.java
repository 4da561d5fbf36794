/*
 * Base for query parsers; it holds the condition that subclasses read when building a query.
 */
package kd.fi.bcm.spread.model.query;

public abstract class AbstractQueryParser implements IQueryParser {

    protected IDimDataQueryCondition condition;

    public AbstractQueryParser(IDimDataQueryCondition condition) {
        this.condition = condition;
    }
}
