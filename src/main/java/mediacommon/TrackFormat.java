/*
 * Empty track format type; instances compare by reference.
 */
package mediacommon;

public final class TrackFormat {
}
