package kd.fi.bcm.business.tree.virtualload;

public class SimpleTreeNode {
}
