/*
 * Only pcm16bits is recognised: it streams PCM to the recorder's byte sink with a raw audio
 * format, and any other name throws IllegalArgumentException.
 */
package record

import android.media.AudioFormat
import android.media.MediaFormat
import encoding.AudioEncoder
import encoding.PcmStreamEncoder

// Picks the encoder for a recorder's config, with the format the reader records in.
object EncoderFactory {
    class EncoderPair(val encoder: AudioEncoder, val format: MediaFormat)

    fun create(config: RecordConfig, recorder: AudioRecorder) = when (config.encoder) {
        "pcm16bits" -> EncoderPair(
            PcmStreamEncoder(recorder.listener.bytes),
            MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, config.sampleRate, config.numChannels).apply {
                // AudioReader takes its PCM encoding from KEY_PCM_ENCODING, which this sets to
                // 16-bit.
                setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
            })
        else -> throw IllegalArgumentException("Unknown encoder: " + config.encoder)
    }
}
