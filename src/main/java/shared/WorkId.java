/*
 * A record wrapping a work spec id, so equal ids are equal map keys.
 */
package shared;

public record WorkId(String workSpecId) {
}
