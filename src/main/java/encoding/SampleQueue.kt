/*
 * Buffers encoded samples until the muxer's track exists, then starts the muxer and writes the
 * backlog in arrival order.
 */
package encoding

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import java.nio.ByteBuffer

class Sample(val data: ByteBuffer, val info: MediaCodec.BufferInfo)

class SampleQueue(private val muxer: MediaMuxer) {
    val pending = ArrayDeque<Sample>()
    var trackIndex = -1
        private set

    fun addTrack(format: MediaFormat) {
        trackIndex = muxer.addTrack(format)
        // A MediaMuxer must be started after its tracks are added and before any sample data is
        // written.
        muxer.start()
        drain()
    }

    fun drain() {
        while (pending.isNotEmpty()) {
            val sample = pending.removeFirst()
            muxer.writeSampleData(trackIndex, sample.data, sample.info)
        }
    }
}
