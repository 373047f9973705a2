package com.google.android.play.core.missingsplits;

/**
 * Stand-in for Play Core's missing-splits check, which is not served. The app is installed here as
 * one whole package, so no required split can be missing.
 */
public interface MissingSplitsManager {
    boolean disableAppIfMissingRequiredSplits();
}
