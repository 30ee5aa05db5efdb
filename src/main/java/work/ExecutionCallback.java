/*
 * Told, with a work id, that the work has executed and whether it needs rescheduling.
 */
package work;

import shared.WorkId;

public interface ExecutionCallback {
    void onExecuted(WorkId id, boolean needsReschedule);
}
