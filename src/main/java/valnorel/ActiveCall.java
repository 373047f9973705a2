package valnorel;

/**
 * The current call as the engine's audio thread statistics reach it.
 */
public interface ActiveCall {
    void onAudioThreadStatistics(long inputTotalCount, long inputOverrunCount25ms,
            long inputOverrunCount50ms, long outputTotalCount, long outputOverrunCount25ms,
            long outputOverrunCount50ms);
}
