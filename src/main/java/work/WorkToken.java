/*
 * Names a work item and carries the stop reason that WorkProcessor.stopWork sets.
 */
package work;

import shared.WorkId;

public class WorkToken {
    public final WorkId id;
    public int stopReason;

    public WorkToken(WorkId id) {
        this.id = id;
    }
}
