/*
 * Checks that TaskRunnable and TaskDispatcher hand each payload to the callback they are built
 * with, by recording every delivery in one list and comparing it with the expected values in
 * order.
 */
package app.tasks

import android.graphics.Bitmap
import android.graphics.Typeface
import app.tasks2.TaskDispatcher
import channels.ResultSink
import events.Reply
import media.SourceEvent
import mediacommon.VideoDimensions
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import plugin.ReplyTask
import runtime.ResultRef
import source.SourceHost
import text.TypefaceTarget
import transformer.FrameConsumer
import util.Sink
import video.VideoSizeListener
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class CallbackJobsTest {
    @Test
    fun eachCallbackGetsItsValue() {
        val got = ArrayList<Any?>()
        val sink = ResultSink { got.add(it) }
        val size = VideoDimensions(4, 3)
        val logs = arrayListOf("log")
        TaskRunnable(ReplyTask(sink), "reply", 0).run()
        TaskRunnable(VideoSizeListener { got.add(it) }, size, 2).run()
        TaskRunnable(sink, logs, 7).run()
        TaskRunnable(sink, false, 8).run()
        // Wrapped payloads arrive unwrapped: the AtomicBoolean as true, the AtomicInteger below as
        // 5 and the ResultRef as its value.
        TaskRunnable(sink, AtomicBoolean(true), 9).run()
        TaskRunnable(sink, AtomicInteger(5), 10).run()
        TaskRunnable(sink, ResultRef().apply { value = "ref" }, 12).run()
        val bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        val event = SourceEvent()
        TaskDispatcher(ReplyTask(sink), "pending", 1).run()
        TaskDispatcher(Reply { got.add(it) }, "reply2", 16).run()
        // A null target delivers nothing, so "nobody" is absent from the expected list.
        TaskDispatcher(null, "nobody", 16).run()
        TaskDispatcher(FrameConsumer { got.add(it) }, bitmap, 8).run()
        TaskDispatcher(TypefaceTarget { got.add(it) }, Typeface.DEFAULT, 12).run()
        TaskDispatcher(Sink<Any?> { got.add(it) }, "sink", 20).run()
        TaskDispatcher(SourceHost { got.add(it) }, event, 21).run()
        // Expected values follow the call order above, so a delivery out of order fails as well.
        assertEquals(listOf("reply", size, logs, false, true, 5, "ref", "pending", "reply2", bitmap, Typeface.DEFAULT, "sink", event), got)
    }
}
