/*
 * Holds a fixed back action. When given the window's back-invoked dispatcher, it keeps that
 * dispatcher and registers the action there at default priority.
 */
package activity;

import android.window.OnBackInvokedDispatcher;

public class BackDispatcher {
    public final Runnable onBack;
    public OnBackInvokedDispatcher invoker;

    public BackDispatcher(Runnable onBack) {
        this.onBack = onBack;
    }

    // Back presses reaching the window's dispatcher run onBack.
    public void setOnBackInvokedDispatcher(OnBackInvokedDispatcher invoker) {
        this.invoker = invoker;
        invoker.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, onBack::run);
    }
}
