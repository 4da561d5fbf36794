package kd.fi.bcm.formplugin.taskmanage.helper;

public class TaskOpenMenuHelper {
}
