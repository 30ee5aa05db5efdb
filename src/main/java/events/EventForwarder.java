/*
 * Passes one video event straight to the given sink.
 */
package events;

import exo.VideoEvent;
import util.Sink;

public final class EventForwarder {
    public static void forward(Sink<VideoEvent> target, VideoEvent event) {
        target.accept(event);
    }
}
