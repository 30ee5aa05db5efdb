package components;

import inject.DeferredHandler;
import inject.ValueProvider;

// Java so that TaskDispatcher sees `handler` as a platform type: it reads it as non-null, then clears it.
public class DeferredProvider implements ValueProvider {
    public static final ValueProvider EMPTY_PROVIDER = () -> null;
    public DeferredHandler handler;
    /**
     * get returns null until delegate is replaced; volatile, so a delegate set on another thread
     * is seen by get.
     */
    public volatile ValueProvider delegate = EMPTY_PROVIDER;

    public DeferredProvider(DeferredHandler handler) {
        this.handler = handler;
    }

    @Override
    public Object get() {
        return delegate.get();
    }
}
