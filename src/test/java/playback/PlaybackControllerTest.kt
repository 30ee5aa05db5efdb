package playback

import android.net.Uri
import app.tasks2.TaskDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import requests.Request
import util.Sink

@RunWith(RobolectricTestRunner::class)
class PlaybackControllerTest {
    @Test
    fun preparesThenRunsNextUnderLock() {
        val session = PlaybackSession()
        val guard = Guard(session)
        var seen = false
        val next = TaskDispatcher(Sink<Any?> { seen = Thread.holdsLock(guard.lock) && guard.ready }, null, 20)
        TaskDispatcher(GuardedTask(session, guard), next, 5).run()
        assertTrue(session.prepared && seen)
    }

    @Test
    fun resolvesRequestWithOptions() {
        val uri = Uri.parse("https://example.com/a.mp4")
        val controller = PlaybackController(mapOf("User-Agent" to "app", "Accept" to "*/*"))
        TaskDispatcher(controller, Request(uri, mapOf("Accept" to "video/mp4"), -5), 6).run()
        val result = controller.pendingResult.get()!!
        assertEquals(listOf(uri, mapOf("User-Agent" to "app", "Accept" to "video/mp4"), 0L), listOf(result.uri, result.headers, result.positionMs))
    }
}
