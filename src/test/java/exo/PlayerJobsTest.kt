package exo

import analytics.AnalyticsListener
import analytics.EventTime
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import app.tasks.TaskRunnable
import audio.AudioManagerHolder
import java.util.concurrent.atomic.AtomicBoolean
import media.MediaPeriodKey
import mediacommon.TrackFormat
import mediacommon.VideoDimensions
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import power.WakeLockController
import shared.CallbackHost
import shared.EventDispatcher
import state.BackgroundStateHandler
import util.LooperHandler
import util.SignalCondition
import util.Sink
import video.VideoSinkHost
import video.VideoSizeListener
import work.WakeLockState

@RunWith(RobolectricTestRunner::class)
class PlayerJobsTest {
    private val player = PlayerImpl()
    private val dispatcher = EventDispatcher(PlayerComponentListener(player))

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(5)
    }

    @Test
    fun wakeLockIsHeldWhileFlagIsSet() {
        RuntimeEnvironment.getApplication().getSystemService(PowerManager::class.java)!!
            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "player")
        val lock = ShadowPowerManager.getLatestWakeLock()
        val enabled = AtomicBoolean(true)
        TaskRunnable(WakeLockController(WakeLockState(lock)), enabled, 29).run()
        waitFor { lock.isHeld }
        assertTrue(lock.isHeld)
        enabled.set(false)
        waitFor { !lock.isHeld }
        assertFalse(lock.isHeld)
    }

    @Test
    fun videoSizeReachesListeners() {
        val sizes = mutableListOf<VideoDimensions>()
        val listener = VideoSizeListener { sizes.add(it) }
        val size = VideoDimensions(640, 480)
        TaskRunnable(CallbackHost(VideoSinkHost(listener)), size, 1).run()
        player.listenerSet.add(listener)
        TaskRunnable(dispatcher, size, 4).run()
        assertEquals(listOf(size, size), sizes)
        assertSame(size, player.videoSize)
    }

    @Test
    fun videoEventReachesTarget() {
        var received: VideoEvent? = null
        player.eventTarget = Sink { received = it }
        val event = VideoEvent()
        TaskRunnable(dispatcher, event, 3).run()
        assertSame(event, received)
    }

    @Test
    fun videoFormatAnalytics() {
        val seen = mutableListOf<Any?>()
        player.analytics.listeners.add(object : AnalyticsListener {
            override fun onVideoInputFormatChanged() { seen.add(player.videoFormat) }
            override fun onVideoDisabled(eventTime: EventTime, counters: DecoderStats) { seen.addAll(listOf(eventTime.periodId, counters)) }
        })
        val period = MediaPeriodKey()
        player.analytics.periodTracker.playingPeriodId = period
        val format = TrackFormat()
        val counters = DecoderStats()
        TaskRunnable(dispatcher, format, ReuseEvaluation()).run()
        TaskRunnable(dispatcher, counters, 6).run()
        assertEquals(listOf(format, period, counters), seen)
        assertNull(player.videoFormat)
    }

    @Test
    fun stateIsHandedToForeground() {
        val handler = BackgroundStateHandler(LooperHandler(Handler(Looper.getMainLooper())), "a")
        TaskRunnable(handler, StateFunction { "${it}b" }, 26).run()
        assertEquals("ab", handler.backgroundState)
        assertEquals("a", handler.foregroundState)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("ab", handler.foregroundState)
    }

    @Test
    fun audioManagerIsSetAndConditionOpened() {
        val condition = SignalCondition()
        TaskRunnable(RuntimeEnvironment.getApplication(), condition, 23).run()
        assertNotNull(AudioManagerHolder.audioManager)
        assertTrue(condition.block(1))
    }
}
