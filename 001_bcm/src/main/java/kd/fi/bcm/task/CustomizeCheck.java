/*
 * Single-method hook that decides, for a given plan id, whether a scheduled plan may start.
 */
package kd.fi.bcm.task;

/**
 * Custom start condition of an intelligent schedule plan: true lets the plan run.
 */
public interface CustomizeCheck {
    boolean check(Long intelligentSchedulePlanId);
}
