/*
 * Holds one spec object, fixed at construction.
 */
package core;

public class SpecHolder {
    public final Object spec;

    public SpecHolder(Object spec) {
        this.spec = spec;
    }
}
