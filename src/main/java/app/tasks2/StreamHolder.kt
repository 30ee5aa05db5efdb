package app.tasks2

import android.net.Uri
import common.Ref
import hls.PlaylistTracker

class StreamHolder(val callback: Ref)

class PlaylistHost(val tracker: MultivariantTracker)

/** Keeps the tracker of each media playlist that a multivariant playlist lists. */
class MultivariantTracker {
    /**
     * One tracker per key, so a Uri listed twice shares one tracker.
     */
    val bundles = HashMap<Uri, PlaylistTracker>()
}

class PlaylistSegment(val uri: Uri)
