/*
 * Fluent builder for one OLAP compute command that performs multi-dimension aggregation on the
 * named cube. The constructor creates a ComputingCommandInfo whose main measure is FMONEY and
 * attaches a single MultiDimensionAggExpressionItem to it. AggAxisBuilder builds one axis with one
 * expression and, in endBuilt, adds that axis to the shared aggregation item. FilterBuilder writes
 * dimension filters straight onto the shared command. Each endBuilt returns the parent builder, so
 * calls chain as builtAggAxis()...endBuilt(), builtFilter()...endBuilt(), then postCommand, which
 * opens a connection for the cube and executes the command.
 */
package kd.fi.bcm.business.script;

import java.util.List;
import java.util.Objects;

import kd.bos.olap.dataSources.AggAxis;
import kd.bos.olap.dataSources.AggExpressionItem;
import kd.bos.olap.dataSources.AggPair;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.MultiDimensionAggExpressionItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.enums.AggOprtEnum;

public class MultiDimAggCommandBuilder {
    private String cube;
    private ComputingCommandInfo command;
    private MultiDimensionAggExpressionItem aggItem;

    public MultiDimAggCommandBuilder(String cube) {
        this.cube = cube;
        command = new ComputingCommandInfo();
        command.setMainMeaName("FMONEY");
        aggItem = new MultiDimensionAggExpressionItem();
        // The item is attached now and starts with no axes; AggAxisBuilder.endBuilt adds axes to
        // this same aggItem field later.
        command.addExpression(aggItem);
    }

    public AggAxisBuilder builtAggAxis() {
        // Every call returns a new axis builder, and each one adds its own axis when endBuilt is
        // called.
        return new AggAxisBuilder(this);
    }

    public FilterBuilder builtFilter() {
        return new FilterBuilder(this);
    }

    //发送
    public void postCommand() {
        // A connection for the cube is obtained on each post, and the compute runs with whatever
        // axes and filters were added before this call.
        OlapCommand cmd = new OlapCommand(OlapServiceHelper.getOlapConnection(cube), command);
        cmd.executeCompute();
    }

    /**
     * Gives both sub-builders a back-reference to the parent, through which they reach its command
     * and aggItem and which endBuilt returns.
     */
    static abstract class AbstractBuilder {
        private MultiDimAggCommandBuilder builder;

        AbstractBuilder(MultiDimAggCommandBuilder builder) {
            this.builder = builder;
        }

        public void setBuilder(MultiDimAggCommandBuilder builder) {
            this.builder = builder;
        }

        public MultiDimAggCommandBuilder getBuilder() {
            return builder;
        }

        abstract MultiDimAggCommandBuilder endBuilt();

    }

    public static class AggAxisBuilder extends AbstractBuilder {

        /**
         * Each AggAxisBuilder owns one axis and at most one expression item, created by the first
         * set call.
         */
        private AggAxis axis = new AggAxis();
        private AggExpressionItem aggExpr;

        AggAxisBuilder(MultiDimAggCommandBuilder builder) {
            super(builder);
        }

        public AggAxisBuilder setMainDimensionName(String dim) {
            this.axis.setMainDimensionName(dim);
            return this;
        }

        public AggAxisBuilder setLeftAggExpressionItem(String member) {
            Objects.requireNonNull(member);
            // A left member is applied only if no expression exists yet, so it must be set before
            // any right-hand item; otherwise it is ignored.
            if (this.aggExpr == null) {
                this.aggExpr = new AggExpressionItem(member);
            }
            return this;
        }

        public AggAxisBuilder setRightAggExpressionItem(String member, String oprt) {
            if (this.aggExpr == null) {
                // Creates an expression with no left member when none exists; each later call
                // appends another right-hand pair.
                this.aggExpr = new AggExpressionItem();
            }
            Objects.requireNonNull(member);
            Objects.requireNonNull(oprt);
            this.aggExpr.addExpressRight(new AggPair(member, oprt));
            return this;
        }

        public AggAxisBuilder setRightAggExpressionItems(PairList<String, String> pairs) {
            if (this.aggExpr == null) {
                this.aggExpr = new AggExpressionItem();
            }
            // Each pair gives the member in p1 and the operator in p2.
            pairs.forEach(p -> this.aggExpr.addExpressRight(new AggPair(p.p1, p.p2)));
            return this;
        }

        public AggAxisBuilder setRightAggExpressionItemsByDefaultAddOprt(String... members) {
            if (this.aggExpr == null) {
                this.aggExpr = new AggExpressionItem();
            }
            for (String m : members) {
                // Every member given here is paired with the ADD operator.
                this.aggExpr.addExpressRight(new AggPair(m, AggOprtEnum.ADD.name));
            }
            return this;
        }

        @Override
        public MultiDimAggCommandBuilder endBuilt() {
            // The expression is added to the axis first, and the axis is then added to the
            // parent's shared aggregation item.
            this.axis.addExpressionItem(this.aggExpr);
            this.getBuilder().aggItem.addAxis(this.axis);
            return this.getBuilder();
        }
    }

    public static class FilterBuilder extends AbstractBuilder {

        FilterBuilder(MultiDimAggCommandBuilder builder) {
            super(builder);
        }

        public FilterBuilder addDimensionFilter(String dim, String... filters) {
            // Filters go straight onto the parent's command, so they take effect even if endBuilt
            // is never called.
            this.getBuilder().command.addFilter(dim, filters);
            return this;
        }

        public FilterBuilder setDimensionFilter(List<DimensionFilterItem> filters) {
            // The whole list is handed to the command's setFilter call.
            this.getBuilder().command.setFilter(filters);
            return this;
        }

        @Override
        public MultiDimAggCommandBuilder endBuilt() {
            // Nothing is pending here, so this only returns the parent for chaining.
            return getBuilder();
        }
    }

}
