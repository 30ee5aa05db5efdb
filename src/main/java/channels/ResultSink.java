/*
 * Receives one successful result value of any type.
 */
package channels;

public interface ResultSink {
    void success(Object value);
}
