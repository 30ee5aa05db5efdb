/*
 * Robolectric tests for TaskRunnable jobs that touch the platform: reading video metadata, copying
 * streams into an output or a process, starting a counter, handing over a back dispatcher,
 * installing an update file and mapping connectivity changes to network types. Each test runs jobs
 * directly and checks the effects through shadows or through the answers list that callbacks fill.
 */
package app.tasks

import activity.BackDispatcher
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.telephony.TelephonyDisplayInfo
import android.telephony.TelephonyManager
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import channels.ResultSink
import java.io.ByteArrayOutputStream
import java.io.File
import org.apache.tika.pipes.async.AsyncProcessor
import org.apache.tika.pipes.pipesiterator.TotalCounter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowTelephonyManager
import ota.OtaUpdater
import util.NetworkTypeTracker

@RunWith(RobolectricTestRunner::class)
class PlatformJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new test instance for each test, so answers starts empty in each.
     */
    private val answers = mutableListOf<Any?>()

    @Test
    fun answersVideoMetadataOnceOrNull() {
        // The expected map pairs key 9 with durationMs, 17 with hasVideo, and 18 and 19 with width
        // and height.
        mapOf(9 to "1500", 17 to "yes", 18 to "640", 19 to "480").forEach { (key, value) -> addMetadata("/video.mp4", key, value) }
        // The audio file only has key 17 set to "no", and its expected answer is null.
        addMetadata("/audio.mp4", 17, "no")
        TaskRunnable("/video.mp4", ResultSink { answers.add(it) }, 11).run()
        TaskRunnable("/audio.mp4", ResultSink { answers.add(it) }, 11).run()
        // Answers are checked only after the main looper runs what was posted to it.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(mapOf("durationMs" to 1500, "hasVideo" to true, "width" to 640, "height" to 480), null), answers)
    }

    @Test
    fun copiesFeedsAndStartsCount() {
        val output = ByteArrayOutputStream()
        TaskRunnable("copy".byteInputStream(), output, 13).run()
        assertEquals("copy", output.toString())
        val process = ProcessBuilder("cat").start()
        TaskRunnable(process, "fed".byteInputStream(), 21).run()
        // cat echoes its input, so this read only ends once the job has written to and closed the
        // process input.
        assertEquals("fed", process.inputStream.readBytes().decodeToString())
        TaskRunnable(AsyncProcessor(), TotalCounter { answers.add("started") }, 22).run()
        assertEquals(listOf("started"), answers)
    }

    @Test
    fun givesBackInvokerOnceCreated() {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java)
        val dispatcher = BackDispatcher {}
        TaskRunnable(controller.get(), dispatcher, 18).run()
        assertNull(dispatcher.invoker)
        controller.create()
        // Creating the activity later delivers its own dispatcher, so the job waits for creation.
        assertSame(controller.get().onBackInvokedDispatcher, dispatcher.invoker)
    }

    private val file = File(context.cacheDir, "update.apk").apply { writeText("apk") }

    /**
     * The callback records the status from each reported map; the job gets the file's URI and the
     * file itself.
     */
    private fun install() = TaskRunnable(OtaUpdater(context, "com.github.lingyan000.fluxdo.ota_update_provider", false) {
        answers.add((it as Map<*, *>)["status"])
    }, Uri.fromFile(file), file).run()

    @Test
    fun startsInstallIntentWithContentUri() {
        // FileProvider keeps the paths it parsed for an earlier test's cache folder.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        install()
        val intent = shadowOf(context).nextStartedActivity
        assertEquals("android.intent.action.INSTALL_PACKAGE", intent.action)
        assertEquals("content://com.github.lingyan000.fluxdo.ota_update_provider/cache/update.apk", intent.data.toString())
        assertEquals(listOf(2), answers)
    }

    @Test
    fun usesPackageInstallerWithPermission() {
        // With INSTALL_PACKAGES granted, the job opens a package installer session instead of
        // starting an activity.
        shadowOf(context).grantPermissions("android.permission.INSTALL_PACKAGES")
        install()
        assertNull(shadowOf(context).nextStartedActivity)
        assertEquals(1, context.packageManager.packageInstaller.allSessions.size)
        assertEquals(listOf(2), answers)
    }

    @Test
    fun mapsNetworkOnConnectivityBroadcast() {
        // The tracker must listen for connectivity broadcasts itself, since the test never
        // registers a receiver.
        val tracker = NetworkTypeTracker(context)
        fun typeOf(type: Int, subtype: Int): Int {
            val info = if (type < 0) null else ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, true)
            shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(info)
            context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            // Work queued on the main executor only runs when the looper is idled, so it is idled
            // before networkType is read.
            shadowOf(Looper.getMainLooper()).idle()
            return tracker.networkType
        }
        assertEquals(2, typeOf(ConnectivityManager.TYPE_WIFI, 0))
        // Display info with an NR NSA override makes the next mobile network report 10.
        shadowOf(context.getSystemService(TelephonyManager::class.java)).setTelephonyDisplayInfo(
            ShadowTelephonyManager.createTelephonyDisplayInfo(13, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA))
        assertEquals(10, typeOf(ConnectivityManager.TYPE_MOBILE, 13))
        assertEquals(1, typeOf(-1, 0))
    }
}
