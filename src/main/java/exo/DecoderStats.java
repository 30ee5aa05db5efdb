/*
 * Decoder counters passed with video-disabled analytics events; it has no members.
 */
package exo;

public final class DecoderStats {
}
