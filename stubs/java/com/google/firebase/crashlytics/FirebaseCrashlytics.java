// Stand-in for Firebase Crashlytics: no Firebase app exists here, so log lines and exceptions go to android.util.Log (tag "Crashlytics").
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {}

    public static FirebaseCrashlytics getInstance() { return INSTANCE; }

    public void log(String message) { Log.i(TAG, String.valueOf(message)); }

    public void recordException(Throwable throwable) { Log.w(TAG, "recordException", throwable); }
}
