/*
 * Holds the BatchSink given at construction; the reference never changes.
 */
package batching;

public class BatchSender {
    public final BatchSink sink;

    public BatchSender(BatchSink sink) {
        this.sink = sink;
    }
}
