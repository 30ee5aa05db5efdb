/*
 * Receives one batch as a list of items of any type.
 */
package batching;

import java.util.List;

public interface BatchSink {
    void deliver(List<?> batch);
}
