package com.google.android.play.core.missingsplits;

import android.content.Context;

/** Stand-in for Play Core's MissingSplitsManagerFactory (see MissingSplitsManager). */
public class MissingSplitsManagerFactory {
    public static MissingSplitsManager create(Context context) {
        return () -> false;
    }
}
