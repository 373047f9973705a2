/*
 * Detects device sleep by polling on its own thread. Each pass sets prevTime to now plus 1000 ms,
 * the expected next wake, and the next pass measures its distance from now. Example: expected
 * 61,000 but woken at 100,000 gives 39,000, which is more than 30,000, so SleepEvent(39000,
 * 100000) is emitted.
 */
package valnorel;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

public class SleepDetector {

    public static Observable<SleepEvent> observeSleep() {
        return createSleepObservable(1000)
                .subscribeOn(Schedulers.newThread());
    }

    private static Observable<SleepEvent> createSleepObservable(int checkFrequencyMillis) {

        return Observable.create(emitter -> {
            final long sleepWindow = 30 * 1000;
            long prevTime = -1;

            while (!emitter.isDisposed()) {
                final long now = System.currentTimeMillis();
                final long elapsed = (prevTime == -1) ? 0 : Math.abs(prevTime - now);
                prevTime = now + checkFrequencyMillis;

                if (elapsed > sleepWindow) {
                    emitter.onNext(new SleepEvent(elapsed, now));
                }

                try {
                    Thread.sleep(checkFrequencyMillis);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });

    }
}
