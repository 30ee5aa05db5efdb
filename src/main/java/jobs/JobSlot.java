/*
 * Volatile slot for the current job entry, plus a fixed change callback.
 */
package jobs;

public class JobSlot {
    public volatile JobEntry current;
    public final Runnable onChanged;

    public JobSlot(Runnable onChanged) {
        this.onChanged = onChanged;
    }
}
