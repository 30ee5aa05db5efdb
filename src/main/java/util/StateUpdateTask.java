package util;

import state.BackgroundStateHandler;

public final class StateUpdateTask implements Runnable {
    public final Object target;
    public final Object payload;
    public final int kind;

    public StateUpdateTask(Object target, Object payload, int kind) {
        this.target = target;
        this.payload = payload;
        this.kind = kind;
    }

    // Kind 1, the only kind used: payload becomes the handler's foreground state.
    @Override
    public void run() {
        ((BackgroundStateHandler) target).foregroundState = payload;
    }
}
