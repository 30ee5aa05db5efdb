/*
 * Callbacks for a video input format change and for video being disabled, with its decoder
 * counters.
 */
package analytics;

import exo.DecoderStats;

public interface AnalyticsListener {
    void onVideoInputFormatChanged();

    void onVideoDisabled(EventTime eventTime, DecoderStats counters);
}
