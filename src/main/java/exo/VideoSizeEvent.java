/*
 * Listener-set event that gives the dimensions captured at construction to a video-size listener;
 * ListenerSet.sendEvent calls invoke once for each listener.
 */
package exo;

import mediacommon.VideoDimensions;
import video.VideoSizeListener;

public final class VideoSizeEvent implements ListenerSet.Event<VideoSizeListener> {
    public final VideoDimensions videoSize;

    public VideoSizeEvent(VideoDimensions videoSize) {
        this.videoSize = videoSize;
    }

    @Override
    public void invoke(VideoSizeListener listener) {
        listener.onVideoSizeChanged(videoSize);
    }
}
