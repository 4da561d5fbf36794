// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.olap.dataSources;

import kd.bos.olap.common.PropertyBag;

public class FunctionCommandInfo extends CommandInfo {
    private final String functionName;
    private final PropertyBag parameters;

    public FunctionCommandInfo(String functionName) {
        this(functionName, new PropertyBag());
    }

    public FunctionCommandInfo(String functionName, PropertyBag parameters) {
        this.functionName = functionName;
        this.parameters = parameters;
    }

    public String getFunctionName() {
        return functionName;
    }

    public PropertyBag getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
        return functionName + parameters;
    }
}
