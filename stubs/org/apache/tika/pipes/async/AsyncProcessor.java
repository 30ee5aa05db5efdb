// Stands in for Apache Tika's AsyncProcessor, with just its helper that starts a total count.
package org.apache.tika.pipes.async;

import org.apache.tika.pipes.pipesiterator.TotalCounter;

public class AsyncProcessor {
    public static void startTotalCount(AsyncProcessor processor, TotalCounter counter) {
        counter.startTotalCount();
    }
}
