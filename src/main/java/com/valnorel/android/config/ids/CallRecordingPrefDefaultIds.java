/*
 * Declares one constant id, 601, named for recording all calls.
 */
package com.valnorel.android.config.ids;

public interface CallRecordingPrefDefaultIds {

    public final int RECORD_ALL_CALLS = 601;
}
