/*
 * Holds a fixed set of runtime permission names and answers whether every one of them is granted,
 * through one checkSelfPermission helper that the single-permission checks also use. The requested
 * flag links the calls: onPermissionsRequested must be called after a first request, because until
 * then shouldShowRationale answers false without asking the system. showRationale opens a dialog
 * whose OK button requests the same set again with request code 0. The camera, microphone, phone
 * and overlay checks look at fixed permissions, not at the policy's own set.
 */
package valnorel;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zoiperpremium.android.app.R;

/**
 * The runtime permissions one feature needs: whether they are granted, and asking for them.
 */
public class PermissionPolicy {
    private final String[] permissions;
    /**
     * Starts false and is only set by onPermissionsRequested; nothing in this class resets it.
     */
    private boolean requested;

    public PermissionPolicy(String... permissions) {
        this.permissions = permissions;
    }

    public String[] getPermissions() {
        return permissions;
    }

    /**
     * With no permissions the loop never runs, so an empty policy counts as granted.
     */
    public boolean isGranted(Context context) {
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * After a first request, when the system asks for an explanation of any of the permissions.
     */
    public boolean shouldShowRationale(Activity activity) {
        if (!requested) {
            return false;
        }
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Explains why the permissions are needed, then asks for them again.
     */
    public void showRationale(Activity activity) {
        // Cancel only closes the dialog; after OK, the result comes back to the activity's
        // permission callback with request code 0.
        new AlertDialog.Builder(activity)
                .setMessage(R.string.permission_rationale)
                .setPositiveButton(android.R.string.ok,
                        (dialog, which) -> ActivityCompat.requestPermissions(activity, permissions, 0))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void onPermissionsRequested() {
        requested = true;
    }

    public boolean hasMicrophonePermission(Context context) {
        return hasPermission(context, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Reading the cellular call state needs the phone permission.
     */
    public boolean hasPhonePermission(Context context) {
        return hasPermission(context, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Starting in the background depends only on the phone permission, through hasPhonePermission.
     */
    public boolean canStartInBackground(Context context) {
        return hasPhonePermission(context);
    }

    /**
     * Whether the app may draw over other apps.
     */
    public boolean canDrawOverlays(Context context) {
        // Before Android M (API 23) drawing over other apps needs no grant, so Settings is asked
        // only on later versions.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public boolean hasCameraPermission(Context context) {
        return hasPermission(context, Manifest.permission.CAMERA);
    }

    /**
     * Both must hold: the device reports some camera, and the camera permission is granted; the
     * feature check runs first.
     */
    public boolean isCameraSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
                && hasCameraPermission(context);
    }

    private static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
