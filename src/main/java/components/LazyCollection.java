package components;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import inject.ValueProvider;

// Java so that TaskDispatcher can call `values.add` after its null check (a platform type).
public class LazyCollection {
    public final ArrayList<ValueProvider> providers = new ArrayList<>();
    public volatile Set<Object> values;

    public synchronized Set<Object> get() {
        if (values == null) {
            // A HashSet, so equal values from two providers collapse to one.
            Set<Object> resolved = new HashSet<>();
            for (ValueProvider provider : providers) {
                resolved.add(provider.get());
            }
            // The providers are cleared after the first resolution, so get does not resolve
            // providers added later.
            providers.clear();
            values = resolved;
        }
        return values;
    }
}
