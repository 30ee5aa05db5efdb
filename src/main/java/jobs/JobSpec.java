/*
 * Reports whether a job is active.
 */
package jobs;

public interface JobSpec {
    boolean isActive();
}
