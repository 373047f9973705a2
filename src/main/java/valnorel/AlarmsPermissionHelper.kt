/*
 * Checks for and requests the exact-alarm permission, which Android S and later grant only with
 * user approval. hasExactAlarmPermission reports true below S or while push is enabled, and asks
 * AlarmManager only otherwise. requestExactAlarmPermission does nothing below S; otherwise it
 * shows a confirmation dialog whose OK button opens the system settings screen for this package.
 */
package valnorel

import android.app.AlarmManager
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.zoiperpremium.android.app.R

class AlarmsPermissionHelper {
    private val TAG = "AlarmsPermissionHelper.TAG"

    fun hasExactAlarmPermission(applicationContext: Context): Boolean {
        if (AndroidVersion.isAtLeastS()) {
            // With push enabled the system is not asked, so true comes back even if exact alarms
            // are denied.
            if (!PushPreferences.isPushEnabled()) {
                val alarmManager = applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                return alarmManager.canScheduleExactAlarms()
            } else {
                return true
            }
        } else {
            return true
        }
    }

    fun requestExactAlarmPermission(activityContext: AppCompatActivity) {
        if (!AndroidVersion.isAtLeastS()) {
            return
        }
        val dialog = object : ConfirmationDialog(TAG) {
            override fun createDialogConfig(): DialogConfig {
                val builder = DialogConfig()
                val appName = activityContext.getString(R.string.app_name)
                // The app name fills two placeholders in the message format, so the same value is
                // passed twice.
                builder.setMessage(activityContext.getString(R.string.dialog_text_alarms_permission, appName, appName))
                builder.setTitle(activityContext.getString(R.string.dialog_title_alarms_permission))
                builder.setNegativeButtonText(activityContext.getString(R.string.button_cancel))
                builder.setPositiveButtonText(activityContext.getString(R.string.button_ok))
                return builder
            }

            override fun onPositiveButtonClick(clickedView: View, dialog: Dialog?) {
                val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
                    // The package URI points the settings screen at this app rather than at a
                    // general list.
                    data = Uri.parse("package:" + activityContext.packageName)
                }
                activityContext.startActivity(intent)
                dialog?.dismiss()
            }
        }
        dialog.show(activityContext.supportFragmentManager)
    }
}
