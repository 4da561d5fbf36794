package kd.fi.bcm.formplugin.taskmanage;

public class TaskRecordListProvider {
}
