package crash

import app.tasks2.TaskDispatcher
import java.io.File
import kotlin.io.path.createTempDirectory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import workers.Workers

@RunWith(RobolectricTestRunner::class)
class CrashControllerTest {
    private val dir = createTempDirectory().toFile()
    private val queued = mutableListOf<Runnable>()
    private val controller = CrashController(dir, UserMetadata(Workers { queued.add(it) }, File(dir, "user")))
    private val core = CrashCore(controller)

    private fun events() = File(dir, "s1").listFiles { f -> f.name.endsWith(".event") }?.size ?: 0

    @Test
    fun logsLineToSessionLog() {
        controller.openSession = "s1"
        TaskDispatcher(controller, "hello", 17).run()
        assertTrue(File(dir, "s1/log").readText().matches(Regex("\\d+ hello\n")))
    }

    @Test
    fun persistsChangedUserIdCut() {
        TaskDispatcher(core, "u1", 18).run()
        queued.removeAt(0).run()
        assertEquals("u1", File(dir, "user").readText())
        TaskDispatcher(core, "u1", 18).run()
        assertEquals(0, queued.size)
        TaskDispatcher(core, "x".repeat(1030), 18).run()
        queued.removeAt(0).run()
        assertEquals("x".repeat(1024), File(dir, "user").readText())
    }

    @Test
    fun keepsNonFatalEventOnlyForOpenSessionAndNotWhileCrashing() {
        TaskDispatcher(core, RuntimeException("a")).run()
        assertEquals(0, events())
        controller.openSession = "s1"
        controller.exceptionHandler = CrashHandler({ _, e -> TaskDispatcher(core, e).run() }, null)
        controller.exceptionHandler!!.uncaughtException(Thread.currentThread(), RuntimeException("b"))
        assertEquals(0, events())
        TaskDispatcher(core, RuntimeException("c")).run()
        assertEquals(1, events())
        assertTrue(File(dir, "s1").listFiles()!!.single().readText().contains("RuntimeException: c"))
    }
}
