/*
 * Streams charger plug and unplug events. Every subscription gets a PowerReceiver that registers a
 * broadcast receiver for power connected and power disconnected. It emits a timestamped
 * CounterEvent of type 1 for connected and type 2 for disconnected. It unregisters when the
 * subscriber disposes, because it installs itself as the emitter's disposable.
 */
package valnorel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;

public class PowerConnectionObservable {

    public static Observable<CounterEvent> observePowerConnection(final Context context) {
        // Each subscription to the returned Observable gets its own PowerReceiver.
        return Observable.defer(() -> Observable.create(new PowerReceiver(context)));
    }

    /**
     * Each instance serves one subscription: subscribe stores the emitter and the receiver, and
     * dispose releases them.
     */
    static class PowerReceiver implements ObservableOnSubscribe<CounterEvent>, Disposable {

        private Context context;

        private BroadcastReceiver receiver;

        private ObservableEmitter<CounterEvent> emitter;

        private boolean disposed = false;

        private PowerReceiver(final Context context) {
            this.context = context;
        }

        @Override
        public void subscribe(final ObservableEmitter<CounterEvent> emitter) {
            this.emitter = emitter;
            this.receiver = createReceiver();
            this.context.registerReceiver(this.receiver, PowerReceiver.createFilter());
            // Setting itself as the disposable makes RxJava call dispose on unsubscribe or
            // termination, which unregisters the receiver.
            emitter.setDisposable(this);
        }

        private BroadcastReceiver createReceiver() {
            return new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    final String action = intent.getAction();

                    // Intents without an action are ignored.
                    if (action != null) {
                        if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
                            PowerReceiver.this.emit(1);
                        }

                        if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                            PowerReceiver.this.emit(2);
                        }
                    }
                }
            };
        }

        private static IntentFilter createFilter() {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
            intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            return intentFilter;
        }

        private void emit(final int eventType) {
            // Drops broadcasts that arrive after the subscriber is gone.
            if (this.emitter != null && !this.emitter.isDisposed()) {
                this.emitter.onNext(new CounterEvent(System.currentTimeMillis(), eventType));
            }
        }

        @Override
        public void dispose() {
            // The null check makes a second dispose call do nothing, and dropping the context
            // means the instance holds no Context afterwards.
            if (this.receiver != null) {
                this.context.unregisterReceiver(this.receiver);
                this.context = null;
                this.receiver = null;
                this.disposed = true;
            }
        }

        @Override
        public boolean isDisposed() {
            return this.disposed;
        }
    }

}
