/*
 * Reduces parsed sleep (type 3) and lifecycle (type 6) entries to totals in milliseconds.
 * fromEntries passes the list to a builder in file order and times that pass with the
 * elapsed-realtime clock. The builder tracks the earliest and latest timestamps, connected time
 * from sleep durations, and paused gaps that end in a create event.
 */
package valnorel;

import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class StatisticsSummary {

    public final long totalTime;
    public final long connectedTime;
    public final long idleTime;
    public final long parseTime;
    public final long pausedTime;
    public final int eventCount;
    public final long adjustedConnectedTime;

    private StatisticsSummary(long totalTime, long connectedTime, long adjustedConnectedTime, long idleTime, long parseTime, int eventCount, long pausedTime) {
        this.totalTime = totalTime;
        this.connectedTime = connectedTime;
        this.adjustedConnectedTime = adjustedConnectedTime;
        this.idleTime = idleTime;
        this.parseTime = parseTime;
        this.eventCount = eventCount;
        this.pausedTime = pausedTime;

    }

    public static StatisticsSummary fromEntries(List<StatisticsEntry> entries) {
        long start = SystemClock.elapsedRealtime();
        return new SummaryBuilder()
                .addEntries(entries)
                .setParseTime(SystemClock.elapsedRealtime() - start)
                .build();
    }

    static class SummaryBuilder {

        private long totalTime;
        private long idleTime;
        private long pausedTime;
        private long connectedTime;
        private int eventCount;
        /**
         * Start at the extreme values so the first timestamp seen replaces both.
         */
        private long minTime = Long.MAX_VALUE;
        private long maxTime = Long.MIN_VALUE;
        private long parseTime;
        private long adjustedConnectedTime;
        private long lastTime = -1;

        private SummaryBuilder() {
            connectedTime = 0;
        }

        private SummaryBuilder addEntries(List<StatisticsEntry> entries) {
            StatisticsEntry entry;
            for (int i = 0, size = entries.size(); i < size; i++) {
                entry = entries.get(i);
                switch (entry.type) {
                    case 3:
                        addSessionEvent((SleepEvent) entry);
                        break;
                    case 6:
                        addLifecycleEvent((LifecycleEvent) entry);
                        break;
                }
            }

            // For example, entries spanning 0 to 10,000 with 3,000 paused give a totalTime of
            // 7,000. With 2,000 connected, idleTime is then 5,000.
            totalTime = maxTime - minTime - pausedTime;
            idleTime = totalTime - connectedTime;

            // Counts every entry in the list, including types the switch ignores.
            eventCount = entries.size();

            return this;
        }

        private void addLifecycleEvent(LifecycleEvent lifecycleEvent) {
            if (lifecycleEvent.timestamp < minTime) {
                minTime = lifecycleEvent.timestamp;
            }
            if (lifecycleEvent.timestamp > maxTime) {
                maxTime = lifecycleEvent.timestamp;
            }

            // Code 4 is what LifecycleEvent assigns to ON_CREATE. The gap since the previous entry
            // of either kind counts as paused: a last entry at 1,000 and a create at 4,000 add
            // 3,000. A create as the very first entry adds nothing.
            if (lifecycleEvent.eventCode == 4
                    && lastTime != -1) {
                pausedTime += lifecycleEvent.timestamp - lastTime;
            }

            lastTime = lifecycleEvent.timestamp;
        }

        private void addSessionEvent(SleepEvent sleepEvent) {
            if (sleepEvent.startTime < minTime) {
                minTime = sleepEvent.startTime;
            }
            if (sleepEvent.timestamp > maxTime) {
                maxTime = sleepEvent.timestamp;
            }
            connectedTime += sleepEvent.duration;
            // Each sleep's duration is reduced by 30,000 ms, so 45,000 adds 15,000 and 10,000
            // subtracts 20,000. The adjusted total can go negative.
            adjustedConnectedTime += sleepEvent.duration - TimeUnit.SECONDS.toMillis(30);
            // Takes the sleep's end timestamp, so a create event that follows measures its pause
            // from there.
            lastTime = sleepEvent.timestamp;
        }

        public StatisticsSummary build() {
            return new StatisticsSummary(totalTime, connectedTime, adjustedConnectedTime, idleTime, parseTime, eventCount, pausedTime);
        }


        public SummaryBuilder setParseTime(long parseTime) {
            this.parseTime = parseTime;
            return this;
        }
    }
}
