/*
 * Queries the contact's phone rows by the id taken from the URI's last path segment and collects
 * the distinct numbers. A single number is called at once, several open a list dialog, and none
 * does nothing. The call goes through the activity, which must implement
 * OnPhoneNumberPickerActionListener.
 */
package com.valnorel.android.ui;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import valnorel.OnPhoneNumberPickerActionListener;

/**
 * Calls a picked contact: its only number at once, or the number the user picks from a list.
 */
public class PhoneNumberInteraction {

    public static void startInteraction(Activity activity, Uri contactUri) {
        List<String> numbers = new ArrayList<>();
        try (Cursor cursor = activity.getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.NUMBER}, Phone.CONTACT_ID + " = ?",
                new String[]{contactUri.getLastPathSegment()}, null)) {
            // A null cursor leaves the list empty.
            while (cursor != null && cursor.moveToNext()) {
                // Only exact duplicates are skipped, so "555 1234" and "5551234" both stay.
                if (!numbers.contains(cursor.getString(0))) {
                    numbers.add(cursor.getString(0));
                }
            }
        }
        if (numbers.size() == 1) {
            call(activity, numbers.get(0));
        } else if (numbers.size() > 1) {
            final String[] items = numbers.toArray(new String[0]);
            new AlertDialog.Builder(activity)
                    .setItems(items, (dialog, which) -> call(activity, items[which]))
                    .show();
        }
    }

    /**
     * The cast throws ClassCastException if the activity does not implement the listener.
     */
    private static void call(Activity activity, String number) {
        ((OnPhoneNumberPickerActionListener) activity).onCallNumberDirectly(number);
    }
}
