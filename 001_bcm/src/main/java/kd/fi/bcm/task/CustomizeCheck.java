package kd.fi.bcm.task;

public interface CustomizeCheck {
}
