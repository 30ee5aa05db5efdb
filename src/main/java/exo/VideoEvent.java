/*
 * Empty video event type that EventForwarder hands to sinks.
 */
package exo;

public final class VideoEvent {
}
