// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.olap.dataSources;

public enum AggOperators { PLUS, SUBTRACT, MULTIPLY, DIVIDE, ERROR, NoConsolidationInCurrentDimension, NoConsolidationInAnyDimension;
}
