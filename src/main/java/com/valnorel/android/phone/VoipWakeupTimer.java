/*
 * Runs periodic tasks from one AlarmManager alarm at a time. schedule adds a TimerEntry to a set
 * sorted by requested interval, and intervals are cut to multiples of the shortest one and lined
 * up with its triggers, so tasks falling due together share an alarm. scheduleAlarm arms an exact
 * elapsed-realtime alarm for the head entry's next trigger. onReceive passes that time to
 * dispatchDue, which runs each entry due at exactly that time on the executor, emits it to the
 * shared time-event stream and arms the next alarm. schedule, cancel and onReceive are
 * synchronized on the timer.
 */
package com.valnorel.android.phone;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.Executor;

import valnorel.Logger;
import valnorel.TimestampedEvent;

public class VoipWakeupTimer extends BroadcastReceiver
{
    /**
     * Non-null only while an alarm is armed; scheduleAlarm throws if it is still set, so every
     * path that re-arms clears it first through cancelAlarm or onReceive.
     */
    private PendingIntent pendingAlarm;
    /**
     * The comparator never returns 0 for two different entries, so equal intervals coexist, with a
     * newly inserted entry placed before those of the same interval; because lookups by value
     * cannot match, cancel removes entries through the iterator.
     */
    private TreeSet<TimerEntry> entries = new TreeSet<>(new TimerEntryComparator());
    private Intent alarmIntent;

    // created lazily and shared between subscribers
    private Observable<TimestampedEvent> timeEvents;
    /**
     * Set when the shared stream gets its upstream subscriber; emitEntry drops events while it is
     * null or disposed.
     */
    private ObservableEmitter<TimerEntry> eventEmitter;

    private static final String LOG_TAG = "VoipWakeupTimer";

    private Context context;
    private AlarmManager alarmManager;

    /**
     * Executor that runs the due tasks.
     */
    private Executor executor;

    /**
     * Registers itself at runtime for an action built from this object, and the alarm intent uses
     * the same action, so each timer receives only its own alarms.
     */
    public VoipWakeupTimer(Context context, Executor executor)
    {
        this.context = context;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        context.registerReceiver(this, new IntentFilter(getAction()));
        this.executor = executor;
        alarmIntent = new Intent(getAction());
    }

    /**
     * Intervals are in milliseconds and trigger times in elapsedRealtime.
     */
    public synchronized void schedule(int requestedInterval, Runnable task)
    {
        // ignore if timer has already stopped
        if (isStopped()) {
            return;
        }

        long now = SystemClock.elapsedRealtime();
        TimerEntry newEntry = new TimerEntry(requestedInterval, task, now);
        insertEntry(newEntry);

        // If the new entry becomes the head, the alarm moves to its trigger; with one entry the
        // set was empty before and no alarm was armed, so only larger sets cancel first.
        if (entries.first() == newEntry) {
            if (entries.size() > 1) {
                cancelAlarm();
            }
            scheduleAlarm();
        }
    }

    /**
     * Entries match by runnable identity, and every entry with that runnable is removed.
     */
    public synchronized void cancel(Runnable task)
    {
        // ignore if timer has already stopped
        if (isStopped()) {
            return;
        }

        if (entries.isEmpty()) {
            return;
        }

        TimerEntry currentEntry = entries.first();

        Iterator<TimerEntry> iterator = entries.iterator();

        while (iterator.hasNext()) {
            TimerEntry entry = iterator.next();

            if (entry.runnable == task) {
                iterator.remove();
            }
        }

        if (entries.isEmpty()) {
            cancelAlarm();
        } else {
            // is first element different from former one ?
            // schedule an earlier trigger and realign
            if (entries.first() != currentEntry) {
                cancelAlarm();

                // take entry with smallest interval
                TimerEntry head = entries.first();

                // The new head falls back to its requested interval and counts from its own last
                // run: a last trigger L and 60000 ms give L + 60000, and the others are then
                // realigned to it.
                head.interval = head.requestedInterval;
                head.nextTrigger = head.lastTrigger + head.interval;

                // now realign trigger times of all remaining entries
                realignEntries();

                scheduleAlarm();
            }
        }
    }

    private String getAction()
    {
        return toString();
    }

    private boolean isStopped()
    {
        // ignore if timer has already stopped
        if (entries == null) {
            Logger.log(LOG_TAG, "Timer stopped");
            return true;
        }

        return false;
    }

    @Override
    public synchronized void onReceive(Context context, Intent intent)
    {
        // alarm received
        String action = intent.getAction();

        if (getAction().equals(action) && intent.getExtras().containsKey("TriggerTime")) {
            // The fired alarm is spent, so clearing the field lets dispatchDue arm the next one
            // without scheduleAlarm throwing.
            pendingAlarm = null;

            long triggerTime = intent.getLongExtra("TriggerTime", -1);

            dispatchDue(triggerTime);
        } else {
            Logger.log(LOG_TAG, "unrecognized intent: " + intent);
        }
    }

    private void cancelAlarm()
    {
        try {
            alarmManager.cancel(pendingAlarm);
        } catch (SecurityException e) {
            Logger.log(LOG_TAG, "SecurityException during cancel alarm e=" + e);
        }
        pendingAlarm = null;
    }

    private void insertEntry(TimerEntry newEntry)
    {
        long now = SystemClock.elapsedRealtime();
        if (entries.isEmpty()) {
            // First entry: its next trigger is one interval from now.
            newEntry.nextTrigger = now + newEntry.interval;
            this.entries.add(newEntry);
            return;
        }
        // take entry with smallest interval
        TimerEntry head = entries.first();

        // if its interval is not smaller than the smallest in entries align to that interval
        if (head.interval <= newEntry.requestedInterval) {
            // align the interval so it is a multiple of the smallest one
            newEntry.interval = newEntry.requestedInterval / head.interval * head.interval;

            // Integer division rounds down to multiples of the head's interval: a head of 30000 ms
            // due in 10000 ms and a request of 75000 ms give interval 60000 and offset (75000 -
            // 10000) / 30000 * 30000 = 60000, so the entry first fires 70000 ms from now, on a
            // head trigger.
            int offset = (newEntry.requestedInterval - (int)(head.nextTrigger - now)) / head.interval * head.interval;
            newEntry.nextTrigger = head.nextTrigger + offset;
            this.entries.add(newEntry);
            return;
        }
        long nextTrigger = now + newEntry.interval;
        // fire sooner if needed
        if (head.nextTrigger < nextTrigger) {
            // If the old head fires sooner, the new entry takes that trigger and moves its last
            // trigger back one interval, so realignEntries keeps that trigger for it.
            newEntry.nextTrigger = head.nextTrigger;
            newEntry.lastTrigger -= newEntry.interval;
        } else {
            newEntry.nextTrigger = nextTrigger;
        }
        this.entries.add(newEntry);
        realignEntries();
    }

    /**
     * Every entry's interval becomes a multiple of the head's requested interval, and its next
     * trigger is moved onto the head's grid. For example, a head of 20000 ms due at N and an entry
     * of 50000 ms with last + 50000 - N = 45000 get interval 40000 and next trigger N + 40000. The
     * difference is cast to int, so it holds only for gaps under about 24.8 days.
     */
    private void realignEntries()
    {
        // if empty nothing to do here
        if (entries.isEmpty()) {
            return;
        }
        TimerEntry head = entries.first();
        int requestedInterval = head.requestedInterval;
        long nextTrigger = head.nextTrigger;
        // sync other entries with that one
        for (TimerEntry e : entries) {
            e.interval = e.requestedInterval / requestedInterval * requestedInterval;
            e.nextTrigger = nextTrigger + (int)(e.lastTrigger + e.requestedInterval - nextTrigger) / requestedInterval * requestedInterval;
        }
        // reInsert basically
        TreeSet<TimerEntry> newEntries = new TreeSet<>(entries.comparator());
        newEntries.addAll(entries);
        entries.clear();
        entries = newEntries;
    }

    /**
     * Arms one alarm for the head entry's next trigger on the elapsed-realtime clock, the same
     * clock the triggers are computed on.
     */
    private void scheduleAlarm()
    {
        if (isStopped() || entries.isEmpty()) {
            return;
        }

        if (pendingAlarm != null) {
            throw new RuntimeException("pendingIntent is not null!");
        }

        TimerEntry head = entries.first();
        alarmIntent.removeExtra("TriggerTime");
        alarmIntent.putExtra("TriggerTime", head.nextTrigger);
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and swaps in the
            // new extra; FLAG_IMMUTABLE is added from M on.
            pendingAlarm = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingAlarm = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From M the alarm may fire during Doze idle; from KitKat plain set is inexact, so
            // setExact keeps the trigger time.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, head.nextTrigger, pendingAlarm);
        } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, head.nextTrigger, pendingAlarm);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, head.nextTrigger, pendingAlarm);
        }
    }

    /**
     * Runs every entry whose next trigger equals the fired time exactly; entries aligned to the
     * head share that value, and the others wait for a later alarm.
     */
    private void dispatchDue(long due)
    {
        // ignore if timer has already stopped
        if (isStopped()||entries.isEmpty()) {
            return;
        }

        // call runnables of all matching items
        for (TimerEntry e : entries) {
            if (e.nextTrigger != due) {
                continue;
            }
            e.lastTrigger = due;
            // The next trigger counts from due, not from the current clock, so a late alarm keeps
            // the entry on the head's grid; a trigger the alarm came too late for fires at once.
            e.nextTrigger = due + e.interval;
            emitEntry(e);

            // Tasks run on the executor, not on the receiver's thread.
            executor.execute(e.runnable);
        }

        scheduleAlarm();
    }

    public Observable<TimestampedEvent> getTimeEvents()
    {
        // Built once and shared, so all subscribers use one upstream subscription and one emitter;
        // each event carries wall-clock time, elapsed realtime and the entry's last trigger, which
        // dispatchDue has just set to the fired time.
        if (null == timeEvents) {
            timeEvents = Observable.create((ObservableOnSubscribe<TimerEntry>) e -> eventEmitter = e)
                .map(e -> new TimestampedEvent(System.currentTimeMillis(), SystemClock.elapsedRealtime(), e.lastTrigger))
                .share();
        }
        return timeEvents;
    }

    private void emitEntry(TimerEntry entry)
    {
        if(eventEmitter != null && !eventEmitter.isDisposed()) {
            eventEmitter.onNext(entry);
        }
    }

    /**
     * interval is the aligned period and requestedInterval the one asked for; ordering uses
     * requestedInterval only, so changing interval or trigger times never reorders the set.
     */
    static class TimerEntry
    {
        // in milliseconds
        int interval;
        int requestedInterval;

        long nextTrigger;
        long lastTrigger;
        Runnable runnable;

        /**
         * schedule passes the current elapsed time as lastTrigger, so alignment first counts from
         * the moment of scheduling.
         */
        TimerEntry(int interval, Runnable runnable, long lastTrigger)
        {
            this.requestedInterval = interval;
            this.interval = interval;
            this.runnable = runnable;
            this.lastTrigger = lastTrigger;
        }

        private String toString(Object obj)
        {
            String objString = obj.toString();
            // handle inner classes
            int innerClass = objString.indexOf("$");
            // Keeps only the part after the first '$', so a nested or lambda class name loses its
            // outer prefix; a '$' at index 0 is kept.
            if (innerClass > 0) {
                objString = objString.substring(innerClass + 1);
            }

            return objString;
        }

        @Override
        public String toString()
        {
            String time = super.toString();
            // Object's toString is class@hash, so keeping from '@' gives @hash:30:30:task for a
            // 30000 ms entry.
            time = time.substring(time.indexOf("@"));
            return time + ":" + (interval / 1000) + ":" + (requestedInterval / 1000) + ":" + toString(runnable);
        }
    }

    static class TimerEntryComparator
        implements Comparator
    {
        private TimerEntryComparator()
        {
        }

        public int compare(Object timer1, Object timer2)
        {
            return this.compareEntries((TimerEntry)timer1, (TimerEntry)timer2);
        }

        public int compareEntries(TimerEntry e1, TimerEntry e2)
        {
            if (e1 == e2) {
                return 0;
            }

            // sort ascending by interval
            int diff = e1.requestedInterval - e2.requestedInterval;
            if (diff == 0) {
                // Equal intervals give -1 in both argument orders, so distinct entries are never
                // reported equal.
                diff = -1;
            }
            return diff;
        }

        public boolean equals(Object obj2)
        {
            return this == obj2;
        }
    }
}
