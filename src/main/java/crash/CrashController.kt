package crash

import crashmeta.EventMetadata
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicMarkableReference
import workers.Workers

class CrashCore(val controller: CrashController)

// Keeps each session's log and events in a folder named after the session, under directory.
class CrashController(val directory: File, val metadata: UserMetadata) {
    val eventStore = EventStore(directory)
    var exceptionHandler: CrashHandler? = null
    @Volatile var openSession: String? = null

    fun currentSessionId() = openSession

    /**
     * Synchronized, so concurrent calls append whole lines to the same log.
     */
    @Synchronized
    fun record(message: String, echo: Boolean) {
        // Nothing is logged while no session is open.
        val session = currentSessionId() ?: return
        // Each line is the wall-clock millis, a space, then the message, e.g. "1234 started".
        File(directory, session).apply { mkdirs() }.resolve("log").appendText("${System.currentTimeMillis()} $message\n")
    }
}

// userId is marked while a changed id waits to be written to userIdFile.
class UserMetadata(val workers: Workers, val userIdFile: File) {
    val userId = AtomicMarkableReference<String?>(null, false)
}

// handling is set while onCrash runs for an uncaught error, which is then passed on to next.
class CrashHandler(private val onCrash: (Thread, Throwable) -> Unit, private val next: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {
    /**
     * True only while onCrash runs, so other code can tell that a crash is being handled.
     */
    val handling = AtomicBoolean()

    override fun uncaughtException(thread: Thread, error: Throwable) {
        handling.set(true)
        try {
            onCrash(thread, error)
        } finally {
            // Cleared before passing on, and next is called even when onCrash throws.
            handling.set(false)
            next?.uncaughtException(thread, error)
        }
    }
}

class EventStore(private val directory: File) {
    // Writes one file per event: time, attributes and thread names on the first line, then the stack trace.
    fun persistEvent(error: Throwable, thread: Thread, type: String, metadata: EventMetadata, includeAllThreads: Boolean) {
        // With includeAllThreads every live thread is named; otherwise only the crashing thread is
        // named.
        val threads = if (includeAllThreads) Thread.getAllStackTraces().keys else listOf(thread)
        val folder = File(directory, metadata.sessionId).apply { mkdirs() }
        // createTempFile adds a unique part after the type prefix, so events never share a file;
        // type needs at least three characters.
        File.createTempFile(type, ".event", folder).writeText(
            "${metadata.timestampSeconds} ${metadata.attributes} ${threads.joinToString { it.name }}\n${error.stackTraceToString()}")
    }
}
