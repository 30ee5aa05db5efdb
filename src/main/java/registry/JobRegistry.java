/*
 * Tracks job slots in waiting and running sets and job entries by key; dispatching a slot only
 * runs that slot's onChanged callback.
 */
package registry;

import java.util.HashMap;
import java.util.HashSet;

import jobs.JobEntry;
import jobs.JobSlot;

public class JobRegistry {
    public final HashSet<JobSlot> waiting = new HashSet<>();
    public final HashSet<JobSlot> running = new HashSet<>();
    public final HashMap<Object, JobEntry> byKey = new HashMap<>();

    public void dispatch(JobSlot slot) {
        slot.onChanged.run();
    }
}
