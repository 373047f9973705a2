/*
 * Calls the Bluetooth SCO methods of an AudioManager by reflection. Each method looks its target
 * up by name on the manager's runtime class, invokes it, and logs any failure instead of throwing.
 */
package com.valnorel.android.util.bluetooth;

import android.media.AudioManager;

import java.lang.reflect.Method;

import valnorel.Logger;

public abstract class BluetoothWrapper {

    /**
     * Never set in this class; while it is null, every method returns at once, and the query
     * returns false.
     */
    AudioManager audioManager;

    protected BluetoothWrapper() {}

    void startBluetoothSco() {

        if (audioManager == null) {
            return;
        }

        Class audioManagerClass = audioManager.getClass();

        try {
            // getDeclaredMethod searches only the runtime class itself, not its superclasses; any
            // lookup or invoke failure is caught below and only logged.
            Method method = audioManagerClass.getDeclaredMethod("startBluetoothSco");
            method.invoke(audioManager);
        } catch (Exception e) {
            Logger.log("BluetoothWrapper", "startBluetoothSco() " + e.getMessage());
        }
    }


    void stopBluetoothSco() {
        if (audioManager == null) {
            return;
        }

        Class audioManagerClass = audioManager.getClass();

        try {
            Method method = audioManagerClass.getDeclaredMethod("stopBluetoothSco");
            method.invoke(audioManager);
        } catch (Exception e) {
            Logger.log("BluetoothWrapper", "stopBluetoothSco() " + e.getMessage());
        }
    }

    boolean isBluetoothScoAvailableOffCall() {
        if (audioManager == null) {
            return false;
        }

        Class audioManagerClass = audioManager.getClass();
        boolean isBluetoothAvailable = false;

        try {
            Method method = audioManagerClass.getDeclaredMethod("isBluetoothScoAvailableOffCall");
            // Stays false if the lookup, the call or the Boolean cast fails; a null result would
            // fail on unboxing and is caught too.
            isBluetoothAvailable = (Boolean) method.invoke(audioManager);
        } catch (Exception e) {
            Logger.log("BluetoothWrapper", "isBluetoothScoAvailableOffCall() " + e.getMessage());
        }

        return isBluetoothAvailable;
    }
}
