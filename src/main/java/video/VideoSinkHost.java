/*
 * Holds one VideoSizeListener, fixed at construction.
 */
package video;

public final class VideoSinkHost {
    public final VideoSizeListener listener;

    public VideoSinkHost(VideoSizeListener listener) {
        this.listener = listener;
    }
}
