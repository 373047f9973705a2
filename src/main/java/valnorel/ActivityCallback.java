package valnorel;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * From Android 8 a service can only be started while the app is in the foreground: when the
 * first activity starts and the app is switched on, the poll service is started.
 */
public class ActivityCallback implements Application.ActivityLifecycleCallbacks {

    private int started;

    public ActivityCallback(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (started++ == 0 && PhoneUtils.isAppRunning()) {
            PhoneUtils.ensurePollService();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        started = Math.max(0, started - 1);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
