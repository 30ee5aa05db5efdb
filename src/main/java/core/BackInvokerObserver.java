/*
 * Lifecycle observer that, when the host reaches ON_CREATE, hands the host's platform back-invoked
 * dispatcher to a BackDispatcher, which registers its back action there.
 */
package core;

import activity.BackDispatcher;
import activity.HostActivity;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public final class BackInvokerObserver implements LifecycleEventObserver {
    public final BackDispatcher dispatcher;
    public final HostActivity host;
    // Only kind 1 exists: hand the host's back-invoked dispatcher over once the host is created.
    public final int kind;

    public BackInvokerObserver(BackDispatcher dispatcher, HostActivity host, int kind) {
        this.dispatcher = dispatcher;
        this.host = host;
        this.kind = kind;
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        // Every other lifecycle event is ignored; each ON_CREATE received registers the callback
        // again.
        if (event == Lifecycle.Event.ON_CREATE) {
            dispatcher.setOnBackInvokedDispatcher(host.getOnBackInvokedDispatcher());
        }
    }
}
