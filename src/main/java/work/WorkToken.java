package work;

import shared.WorkId;

public class WorkToken {
    public final WorkId id;
    // Set when the work is stopped, e.g. 3 for a time-out.
    public int stopReason;

    public WorkToken(WorkId id) {
        this.id = id;
    }
}
