/*
 * Holds the latest network type code; the constructor sets the main executor first, then runs a
 * TaskRunnable with the context, and DisplayInfoCallback writes updates through updateNetworkType.
 */
package util;

import android.content.Context;

import androidx.core.content.ContextCompat;

import app.tasks.TaskRunnable;

import java.util.concurrent.Executor;

public class NetworkTypeTracker {
    // Updates run on the main thread.
    public final Executor executor;
    public int networkType;

    public NetworkTypeTracker(Context context) {
        executor = ContextCompat.getMainExecutor(context);
        new TaskRunnable(this, context, 27).run();
    }

    public void updateNetworkType(int networkType) {
        this.networkType = networkType;
    }
}
