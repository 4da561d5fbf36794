// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME, BIZ, SYSTEM
}
