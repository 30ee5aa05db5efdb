/*
 * Adds input media item info to a platform editing-ended event builder, or sets its output item
 * info.
 */
package metrics

import android.media.metrics.EditingEndedEvent
import android.media.metrics.MediaItemInfo

object EditingEvents {
    fun addInputItem(builder: EditingEndedEvent.Builder, info: MediaItemInfo) = builder.addInputMediaItemInfo(info)

    fun setOutputItem(builder: EditingEndedEvent.Builder, info: MediaItemInfo) = builder.setOutputMediaItemInfo(info)
}
