/*
 * Turns the whole app process's lifecycle into a stream. Each subscription registers its own
 * observer with ProcessLifecycleOwner. The six specific handlers emit a timestamped event named
 * after the state change. ON_ANY, which fires for every change as well, removes the observer once
 * the subscriber is gone. Disposal removes it through a task posted to the main thread, so the
 * stream can be disposed from any thread.
 */
package valnorel;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class LifecycleObservable {

    public static Observable<LifecycleEvent> observeProcessLifecycle() {

        return Observable.create(new ObservableOnSubscribe<LifecycleEvent>() {

            @Override
            public void subscribe(final ObservableEmitter<LifecycleEvent> emitter) {

                // Lifecycle calls the annotated methods. A newly added observer is first brought
                // up to the current state, so a subscriber that joins while the app is in the
                // foreground gets ON_CREATE, ON_START and ON_RESUME right away.
                final LifecycleObserver observer = new LifecycleObserver() {

                    @OnLifecycleEvent(Lifecycle.Event.ON_ANY)
                    private void onAny() {
                        // Disposal removes the observer on the main thread; an event that comes
                        // first removes it here. onNext calls made after disposal are ignored by
                        // the emitter.
                        unregisterIfDisposed(emitter, this);
                    }

                    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
                    private void onStop() {
                        // Each event carries the wall-clock time of dispatch in milliseconds and
                        // the event name as a string matching the Lifecycle.Event constant.
                        emitter.onNext(new LifecycleEvent(System.currentTimeMillis(), "ON_STOP"));
                    }

                    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                    private void onPause() {
                        emitter.onNext(new LifecycleEvent(System.currentTimeMillis(), "ON_PAUSE"));
                    }

                    @OnLifecycleEvent(Lifecycle.Event.ON_START)
                    private void onStart() {
                        emitter.onNext(new LifecycleEvent(System.currentTimeMillis(), "ON_START"));
                    }

                    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
                    private void onCreate() {
                        emitter.onNext(new LifecycleEvent(System.currentTimeMillis(), "ON_CREATE"));
                    }

                    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
                    private void onResume() {
                        emitter.onNext(new LifecycleEvent(System.currentTimeMillis(), "ON_RESUME"));
                    }

                    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                    private void onDestroy() {
                        emitter.onNext(new LifecycleEvent(System.currentTimeMillis(), "ON_DESTROY"));
                    }
                };

                ProcessLifecycleOwner.get().getLifecycle().addObserver(observer);
                emitter.setCancellable(() -> AndroidSchedulers.mainThread().scheduleDirect(
                        () -> ProcessLifecycleOwner.get().getLifecycle().removeObserver(observer)));

            }

            // Called from ON_ANY on each event; it does nothing while the emitter is still live.
            private void unregisterIfDisposed(final ObservableEmitter<LifecycleEvent> emitter, final LifecycleObserver observer) {
                if (emitter.isDisposed()) {
                    ProcessLifecycleOwner.get().getLifecycle().removeObserver(observer);
                }
            }
        });
    }

}
