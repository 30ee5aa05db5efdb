/*
 * Maps one untyped state object to another.
 */
package exo;

public interface StateFunction {
    Object apply(Object state);
}
