// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.schedule.api;

public class TaskInfo {
    private String id;
    private boolean taskEnd;
    private String data;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public boolean isTaskEnd() { return taskEnd; }
    public void setTaskEnd(boolean taskEnd) { this.taskEnd = taskEnd; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
}
