/*
 * Empty class with no fields or methods.
 */
package exo;

public final class ReuseEvaluation {
}
