package valnorel;

import android.accounts.Account;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.Locale;

/**
 * Helpers around activities, accounts and the build.
 */
public final class AccountsHelper {

    private AccountsHelper() {
    }

    /**
     * The activity a context belongs to, unwrapping context wrappers; null if there is none.
     */
    public static AppCompatActivity getActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof AppCompatActivity) {
                return (AppCompatActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static AppCompatActivity getAppCompatActivity(Context context) {
        return getActivity(context);
    }

    public static FragmentActivity getInstance(Activity activity) {
        return toFragmentActivity(activity);
    }

    public static AppCompatActivity toAppCompatActivity(Activity activity) {
        return (AppCompatActivity) activity;
    }

    public static FragmentActivity toFragmentActivity(Activity activity) {
        return (FragmentActivity) activity;
    }

    /**
     * Starts the intent, or shows the given message when no app handles it.
     */
    public static void startActivitySafely(Context context, Intent intent, int messageResId) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, messageResId, Toast.LENGTH_SHORT).show();
        }
    }

    public static void launch(Context context, Intent intent, int messageResId) {
        startActivitySafely(context, intent, messageResId);
    }

    /**
     * The names of the device's accounts.
     */
    public static String[] getAccounts(Context context) {
        Account[] accounts = android.accounts.AccountManager.get(context).getAccounts();
        String[] names = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++) {
            names[i] = accounts[i].name;
        }
        return names;
    }

    /**
     * Account names are shown on one line, without surrounding blanks.
     */
    public static String formatName(String name) {
        return name == null ? "" : name.trim().replaceAll("\\s+", " ");
    }

    /**
     * At start the app's folders must exist.
     */
    public static void init() {
        onStoragePermissionChanged();
    }

    /**
     * With the storage permission just granted, the app's folders on external storage (call
     * recordings, logs, dumps) can be made.
     */
    public static void onStoragePermissionChanged() {
        StoragePaths paths = StoragePathsKt.getStoragePaths();
        for (String path : new String[]{paths.getCallRecordingsPath(), paths.getLogPath(), paths.getDumpPath()}) {
            new File(path).mkdirs();
        }
    }

    /**
     * The default number-rewriting country: the device's.
     */
    public static String getDefaultValue() {
        return Locale.getDefault().getCountry();
    }

    public static String getBuildType(Context context) {
        boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        return debuggable ? "debug" : "release";
    }

    /**
     * The flavor is the last part of the package name.
     */
    public static String getBuildFlavor(Context context) {
        String packageName = context.getPackageName();
        return packageName.substring(packageName.lastIndexOf('.') + 1);
    }
}
