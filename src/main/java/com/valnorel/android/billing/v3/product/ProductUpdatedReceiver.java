/*
 * Lets screens learn that product data changed, over an in-app local broadcast. registerReceiver
 * wraps a listener in a receiver that listens for an action equal to this class's canonical name,
 * and sendUpdateBroadcast sends that same action. Callers must keep the returned receiver and pass
 * it to unregisterReceiver when done.
 */
package com.valnorel.android.billing.v3.product;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valnorel.android.phone.ValnorelApp;

import java.lang.ref.WeakReference;

public class ProductUpdatedReceiver extends BroadcastReceiver {
    /**
     * Held weakly, so a registered receiver does not keep its listener alive; once it is
     * collected, broadcasts do nothing.
     */
    private WeakReference<ProductUpdatedListener> listenerRef;

    public ProductUpdatedReceiver(ProductUpdatedListener listener) {
        this.listenerRef = new WeakReference<>(listener);
    }

    public void onReceive(Context context, Intent intent) {
        if (this.listenerRef.get() == null) {
            return;
        }
        this.listenerRef.get().onProductUpdated();
    }

    public static void unregisterReceiver(BroadcastReceiver receiver) {
        if (receiver == null) {
            return;
        }
        // The application context works here because LocalBroadcastManager keeps one instance per
        // application, the same one used at registration.
        LocalBroadcastManager.getInstance(ValnorelApp.getContext()).unregisterReceiver(receiver);
    }

    public static BroadcastReceiver registerReceiver(Context context,
            ProductUpdatedListener listener) {
        BroadcastReceiver receiver = new ProductUpdatedReceiver(listener);
        // Sender and receivers share this action string, so renaming or moving the class still
        // keeps them matched.
        IntentFilter filter = new IntentFilter(ProductUpdatedReceiver.class.getCanonicalName());
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        return receiver;
    }

    public static void sendUpdateBroadcast() {
        LocalBroadcastManager.getInstance(ValnorelApp.getContext()).sendBroadcast(
                new Intent(ProductUpdatedReceiver.class.getCanonicalName()));
    }

    public interface ProductUpdatedListener {
        void onProductUpdated();
    }
}
