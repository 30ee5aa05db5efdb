/*
 * Player state: video-size listeners and an analytics dispatcher, plus an event sink, video size
 * and video format, all three null until assigned.
 */
package exo;

import analytics.AnalyticsDispatcher;
import mediacommon.TrackFormat;
import mediacommon.VideoDimensions;
import util.Sink;
import video.VideoSizeListener;

public final class PlayerImpl {
    public final ListenerSet<VideoSizeListener> listenerSet = new ListenerSet<>();
    public final AnalyticsDispatcher analytics = new AnalyticsDispatcher();
    public Sink<VideoEvent> eventTarget;
    public VideoDimensions videoSize;
    public TrackFormat videoFormat;
}
