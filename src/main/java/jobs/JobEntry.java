/*
 * Pairs a job's key with its spec holder and the action that starts it; all three are fixed at
 * construction.
 */
package jobs;

import core.SpecHolder;

public class JobEntry {
    public final Runnable startAction;
    public final SpecHolder holder;
    private final Object key;

    public JobEntry(Object key, SpecHolder holder, Runnable startAction) {
        this.key = key;
        this.holder = holder;
        this.startAction = startAction;
    }

    public Object key() {
        return key;
    }
}
