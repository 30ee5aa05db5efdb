package hls

import android.content.ContentResolver
import android.net.Uri
import java.net.URI

typealias PlaylistEntry = PlaylistTracker

/** Tracks one media playlist: the segment Uris of its last load. */
class PlaylistTracker(val resolver: ContentResolver) {
    var loadPending = false
    var segments: List<Uri> = emptyList()

    fun loadPlaylist(uri: Uri) {
        // A null stream from the resolver throws NullPointerException here.
        val text = resolver.openInputStream(uri)!!.bufferedReader().use { it.readText() }
        // Non-blank lines not starting with # are segment Uris, resolved against the playlist's
        // own Uri.
        segments = text.lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
            .map { Uri.parse(URI(uri.toString()).resolve(it).toString()) }
    }

    companion object {
        /** Loads the playlist now, unless a delayed load is pending and [force] is false. */
        fun reload(tracker: PlaylistTracker, uri: Uri, force: Boolean) {
            if (force || !tracker.loadPending) tracker.loadPlaylist(uri)
        }
    }
}
