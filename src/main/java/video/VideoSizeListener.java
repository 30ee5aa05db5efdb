/*
 * Callback for new video dimensions; its single method lets a lambda implement it.
 */
package video;

import mediacommon.VideoDimensions;

public interface VideoSizeListener {
    void onVideoSizeChanged(VideoDimensions videoSize);
}
