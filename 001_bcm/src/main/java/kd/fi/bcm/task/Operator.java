package kd.fi.bcm.task;

public abstract class Operator {
}
