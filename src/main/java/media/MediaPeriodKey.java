/*
 * Identity of a media period; it has no fields, so instances compare by reference.
 */
package media;

public final class MediaPeriodKey {
}
