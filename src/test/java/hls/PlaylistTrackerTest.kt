package hls

import android.net.Uri
import app.tasks2.MultivariantTracker
import app.tasks2.PlaylistHost
import app.tasks2.PlaylistSegment
import app.tasks2.StreamHolder
import app.tasks2.TaskDispatcher
import common.Ref
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlaylistTrackerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val dir = context.cacheDir
    private val uri = Uri.fromFile(File(dir, "media.m3u8").apply { writeText("#EXTM3U\n#EXTINF:4,\nseg1.ts\n#EXTINF:4,\nseg2.ts\n") })
    private val tracker = PlaylistTracker(context.contentResolver)
    private val expected = listOf(File(dir, "seg1.ts").path, File(dir, "seg2.ts").path)

    @Test
    fun reloadsKnownPlaylistAndIgnoresUnknownUri() {
        val host = PlaylistHost(MultivariantTracker().apply { bundles[uri] = tracker })
        TaskDispatcher(StreamHolder(Ref(host)), PlaylistSegment(Uri.fromFile(File(dir, "other.m3u8"))), 0).run()
        assertEquals(emptyList<Uri>(), tracker.segments)
        TaskDispatcher(StreamHolder(Ref(host)), PlaylistSegment(uri), 0).run()
        assertEquals(expected, tracker.segments.map { it.path })
    }

    @Test
    fun delayedLoadClearsPendingAndLoads() {
        val entry: PlaylistEntry = tracker.apply { loadPending = true }
        TaskDispatcher(entry, uri, 2).run()
        assertEquals(listOf(false, expected), listOf(entry.loadPending, entry.segments.map { it.path }))
    }
}
