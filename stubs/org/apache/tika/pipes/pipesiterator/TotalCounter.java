// Stands in for Apache Tika's TotalCounter interface, with just the member AsyncProcessor calls.
package org.apache.tika.pipes.pipesiterator;

public interface TotalCounter {
    void startTotalCount();
}
