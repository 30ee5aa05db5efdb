/*
 * A mutable holder with one public value, null until set.
 */
package runtime;

public class ResultRef {
    public Object value;
}
