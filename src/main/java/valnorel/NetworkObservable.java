/*
 * Streams connectivity changes from ReactiveNetwork, subscribing on the io scheduler and mapping
 * each Connectivity value to a NetworkStateEvent.
 */
package valnorel;

import android.content.Context;

import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

public class NetworkObservable {

    public static Observable<NetworkStateEvent> observeNetwork(final Context context) {
        return ReactiveNetwork.observeNetworkConnectivity(context)
                .subscribeOn(Schedulers.io())
                .map(NetworkStateEvent::fromConnectivity);
    }
}
