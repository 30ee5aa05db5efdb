package playback

import requests.Request
import java.util.concurrent.atomic.AtomicReference

class PlaybackSession {
    var prepared = false
        private set

    fun prepare() {
        prepared = true
    }
}

/** Mirrors whether its session is prepared; tasks that depend on it run under [lock]. */
class Guard(val session: PlaybackSession) {
    val lock = Any()
    var ready = false

    fun update() {
        // Copies the session's flag at call time, so a later prepare shows only after update runs
        // again.
        ready = session.prepared
    }
}

class GuardedTask(val session: PlaybackSession, val guard: Guard)

/** Resolves requests against [options], the default headers every request is sent with. */
class PlaybackController(val options: Map<String, String>) {
    val pendingResult = AtomicReference<Request?>()

    /** The request's own headers win over the defaults; its position is at least [minPositionMs]. */
    fun resolve(request: Request, options: Map<String, String>, minPositionMs: Long) =
        Request(request.uri, options + request.headers, maxOf(request.positionMs, minPositionMs))
}
