/*
 * Queues a TaskRunnable with this receiver and the context on the owner's executor for each
 * broadcast, ignoring the intent; an owner other than NetworkTypeTracker fails the cast.
 */
package support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.tasks.TaskRunnable;

import util.NetworkTypeTracker;

public final class MultiReceiver extends BroadcastReceiver {
    public final Object owner;
    // Only kind 3 exists: a connectivity change, mapped on the NetworkTypeTracker owner's executor.
    public final int kind;

    public MultiReceiver(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ((NetworkTypeTracker) owner).executor.execute(new TaskRunnable(this, context, 28));
    }
}
