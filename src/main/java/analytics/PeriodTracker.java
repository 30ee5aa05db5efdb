/*
 * Holds the playing period's key, which AnalyticsDispatcher reads for current event times.
 */
package analytics;

import media.MediaPeriodKey;

public final class PeriodTracker {
    public MediaPeriodKey playingPeriodId;
}
