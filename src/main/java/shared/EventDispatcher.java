/*
 * Holds one listener object, fixed at construction, and does nothing else.
 */
package shared;

public final class EventDispatcher {
    public final Object listener;

    public EventDispatcher(Object listener) {
        this.listener = listener;
    }
}
