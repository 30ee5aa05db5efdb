package exo;

import java.util.concurrent.CopyOnWriteArrayList;

public final class ListenerSet<T> {
    public interface Event<T> {
        void invoke(T listener);
    }

    /**
     * Copy-on-write, so a listener added during sendEvent is not called in that pass.
     */
    private final CopyOnWriteArrayList<T> listeners = new CopyOnWriteArrayList<>();

    public void add(T listener) {
        listeners.add(listener);
    }

    // The event id only names the event; each listener learns of it through the event's call.
    public void sendEvent(int eventId, Event<T> event) {
        // Listeners are called in the order they were added.
        for (T listener : listeners) {
            event.invoke(listener);
        }
    }
}
