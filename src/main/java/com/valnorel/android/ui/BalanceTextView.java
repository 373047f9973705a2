/*
 * Fetches the account's balance URL on a shared background pool and shows the response body, with
 * its lines joined and trimmed, as this view's text. On a failed request the old text stays and
 * the failure is logged.
 */
package com.valnorel.android.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import valnorel.Account;
import valnorel.Logger;

/**
 * The account's balance: the text its balance URL answers, fetched in the background.
 */
public class BalanceTextView extends AppCompatTextView {
    private static final String TAG = "BalanceTextView";

    public BalanceTextView(Context context) {
        super(context);
    }

    public BalanceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showBalance(Account account) {
        final String balanceUrl = account.getBalanceUrl();
        // The network call runs off the main thread, and the result is posted back because the
        // view may be touched only on its own thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                final String balance = fetch(balanceUrl);
                post(() -> setText(balance));
            } catch (IOException e) {
                Logger.log(TAG, "balance request failed: " + e.getMessage());
            }
        });
    }

    private static String fetch(String balanceUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(balanceUrl).openConnection();
        try {
            // Any status other than 200 counts as a failure, so an error page never appears as a
            // balance.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line breaks, so a body of "12.50" and "EUR" on two lines
                    // becomes "12.50EUR".
                    text.append(line);
                }
            }
            return text.toString().trim();
        } finally {
            // This runs in finally, so the connection is released both on success and after the
            // non-200 throw.
            connection.disconnect();
        }
    }
}
