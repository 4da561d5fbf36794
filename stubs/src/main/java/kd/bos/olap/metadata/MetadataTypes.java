// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.olap.metadata;

public enum MetadataTypes { Cube, Dimension, Member, Measure, CubeDataScope, PiecewiseExpression, AggShieldRule, AggFactor, Partition;
}
