/*
 * Forwards stopWork to the delegate, which must be a WorkProcessor or the cast throws
 * ClassCastException.
 */
package shared;

import work.WorkProcessor;
import work.WorkToken;

public class CallbackHost {
    public final Object delegate;

    public CallbackHost(Object delegate) {
        this.delegate = delegate;
    }

    public void stopWork(WorkToken token, int reason) {
        ((WorkProcessor) delegate).stopWork(token, reason);
    }
}
