/*
 * Collects background events into an append-only statistics file and turns that file back into
 * summaries. initialize must run first, because it supplies the context, the store and two event
 * sources. start then merges the event streams and appends the text form of each entry on an IO
 * thread. loadStatistics reads the file, keeps only the lines that parse as type 3 or type 6
 * entries, and builds a StatisticsSummary. observeStatistics serves a one-hour cached summary and
 * reloads it when the store signals a change.
 */
package valnorel;

import android.content.Context;

import com.valnorel.android.phone.VoipWakeupTimer;
import com.zoiperpremium.android.app.R;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Singleton class for entry point points to background statistics feature.
 */
public class BackgroundStatistics {
    /**
     * Created lazily by getInstance. store, context and the sources stay null until initialize
     * sets them, so start, loadStatistics and observeStatistics all need it first.
     */
    private static BackgroundStatistics instance;

    private StatisticsFile store;
    private StatisticsSummary cachedStatistics;

    /* Keep a cachedStatistics around for 1 hour */
    private long cacheTime;

    private Context context;

    private VoipWakeupTimer wakeupTimer;
    private PushManager pushSource;
    private boolean started;

    private BackgroundStatistics() {

    }

    public static BackgroundStatistics getInstance() {
        if (instance == null) {
            instance = new BackgroundStatistics();
        }
        return instance;
    }

    public Single<StatisticsSummary> loadStatistics() {
        // Splits the file text on newlines and hands the lines to parseLines. A missing file reads
        // as an empty string, which yields no entries.
        return store.readStatistics()
                .map(s -> Arrays.asList(s.split("\n")))
                .map(this::parseLines)
                .map(StatisticsSummary::fromEntries)
                .doOnError(this::logLoadError);
    }

    private void logLoadError(Throwable throwable) {
        Logger.log("BackgroundStatistics", "Error while trying to load statistics: " + throwable.getMessage());
    }

    private List<StatisticsEntry> parseLines(List<String> lines) {
        List<StatisticsEntry> result = new ArrayList<>();
        for (String line : lines) {
            // A line must split into exactly two parts. "6|1000,4" passes. A body that contains
            // '|' is skipped, and so is "6|", which splits into just ["6"].
            String[] parts = line.split("\\|");
            if (parts.length != 2) {
                continue;
            }

            // A non-numeric type is logged and stays -1, which matches no case below, so the line
            // is dropped.
            int type = -1;
            try {
                type = Integer.parseInt(parts[0]);
            } catch (NumberFormatException e) {
                Logger.log("BackgroundStatistics", "parseLines - NumberFormatException " + e.getMessage());
            }
            String body = parts[1];

            // Only sleep sessions (3) and lifecycle events (6) are read back
            switch (type) {
                case 3:
                    try {
                        result.add(SleepEvent.parse(body));
                    } catch (IllegalArgumentException e) {
                        Logger.log("BackgroundStatistics", "parseLines - IllegalArgumentException " + e.getMessage());
                    }
                    break;
                case 6:
                    try {
                        result.add(LifecycleEvent.parse(body));
                    } catch (IllegalArgumentException e) {
                        Logger.log("BackgroundStatistics", "parseLines - IllegalArgumentException " + e.getMessage());
                    }
                    break;
            }
        }
        return result;
    }

    private Observable<StatisticsEntry> createStatisticSources() {
        ArrayList<Observable<? extends StatisticsEntry>> sources = new ArrayList<>();
        // Sleep and lifecycle events are always collected. Each of the other four sources is added
        // only when the config string list does not contain its resource string.
        sources.add(SleepDetector.observeSleep());
        sources.add(LifecycleObservable.observeProcessLifecycle());

        List<String> exclude = ConfigFactory.getInstance().getStringList(2801);

        if (!exclude.contains(context.getString(R.string.background_statistics_wakeup))) {
            sources.add(wakeupTimer.getTimeEvents());
        }
        if (!exclude.contains(context.getString(R.string.background_statistics_push))) {
            sources.add(pushSource.getEvents());
        }
        if (!exclude.contains(context.getString(R.string.background_statistics_connectivity))) {
            sources.add(NetworkObservable.observeNetwork(context));
        }
        if (!exclude.contains(context.getString(R.string.background_statistics_charging))) {
            sources.add(PowerConnectionObservable.observePowerConnection(context));
        }

        return Observable.merge(sources);
    }


    public void start() {
        if (started) {
            throw new RuntimeException("BackgroundStatistics.start() called multiple times.");
        }
        Observable<StatisticsEntry> eventStatistics = createStatisticSources();
        // The entries are observed on the IO scheduler, and appendEntry writes synchronously when
        // subscribed, so lines reach the file one at a time in arrival order. An append error,
        // such as the size limit, ends this subscription, and the noop handler swallows it.
        // Because started is then already true, start cannot run again to restart collection.
        eventStatistics
                .observeOn(Schedulers.io())
                .flatMap(statisticsEntry -> store.appendEntry(statisticsEntry.toEntryString()).toObservable())
                .subscribe(o -> {
                    // noop
                }, e -> {
                    // noop
                });
        started = true;
    }

    public void setCachedStatistics(StatisticsSummary statisticsSummary) {
        cachedStatistics = statisticsSummary;
        cacheTime = System.currentTimeMillis();
    }

    public Observable<StatisticsSummary> observeStatistics() {
        // startWith(false) makes every subscription emit at once, from the cache if it is present
        // and under an hour old. Later values come from clearStatistics: true forces a reload, and
        // false reloads only a missing or stale cache. A load error ends the stream.
        return store.observeChanges()
                .startWith(false)
                .flatMap(force -> {
                    if (cachedStatistics == null || isCacheExpired() || force) {
                        return fetchStatistics().toObservable();
                    }
                    return Observable.just(cachedStatistics);
                });
    }

    private Single<StatisticsSummary> fetchStatistics() {
        return loadStatistics()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(this::setCachedStatistics)
                .doOnError(this::logLoadError);
    }

    public void initialize(Context context, VoipWakeupTimer wakeupTimer, PushManager pushSource) {
        store = new StatisticsFile(context);
        this.wakeupTimer = wakeupTimer;
        this.pushSource = pushSource;

        this.context = context;
    }

    private boolean isCacheExpired() {
        // 0 means nothing has been cached yet. Otherwise the cache lasts 3,600,000 ms: a summary
        // cached at t=0 is reused at t=3,600,000 and reloaded at t=3,600,001.
        if (cacheTime == 0) {
            return true;
        }
        return (System.currentTimeMillis() - cacheTime > 3600000);
    }

    public StatisticsFile getStore() {
        return store;
    }
}
