/*
 * Overwrites an export result builder's inputs and audio and video encoder names with the given
 * values.
 */
package results

import transformer.ExportResult

object ResultFields {
    fun update(builder: ExportResult.Builder, inputs: List<*>, audioEncoder: String, videoEncoder: String) {
        builder.inputs = inputs
        builder.audioEncoder = audioEncoder
        builder.videoEncoder = videoEncoder
    }
}
