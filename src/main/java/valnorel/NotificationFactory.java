/*
 * Builds the app's ongoing registration-status notification from one shared instance.
 * buildStatusNotification reads the active session's account into fields. buildNotification then
 * turns those fields into an icon, a color and a text, and assembles a low-priority notification
 * that opens MainActivity and cannot be cleared. The fields hold the last state read between
 * calls, so the preference listener, which calls buildNotification alone, shows that stored state
 * without reading the session again.
 */
package valnorel;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.ui.MainActivity;
import com.zoiperpremium.android.app.R;

public class NotificationFactory implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * This is created eagerly on class load, so ValnorelApp.getInstance() must already be set, because the
	 * constructor uses it.
	 */
	private static NotificationFactory instance = new NotificationFactory();

	/**
	 * Picks between the account's status text and the no-account text in updateStateVisuals.
	 */
	private boolean hasAccount = false;
	
	private int iconRes = R.drawable.ic_notification_user;
	private int colorRes = R.color.user_not_registered;
	
	/**
	 * Kept from the last account seen and not reset when the account goes away; hasAccount then
	 * hides it.
	 */
	private String accountName = "";
	private String contentText;

	private Account.RegistrationState registrationState = Account.RegistrationState.NOT_REGISTERED;
	
	/**
	 * Registers for preference changes and sets the no-account text, which holds until the first
	 * build.
	 */
	private NotificationFactory() {
		ValnorelApp.getInstance().getPrefs()
		        .registerOnSharedPreferenceChangeListener(this);
		
		contentText = ValnorelApp.getInstance().getString(R.string.notification_user_no_account);
	}
			
	public Notification buildStatusNotification() {
		AccountSession session = ValnorelApp.getInstance().sessions.getActiveSession();
		Account account = session == null ? null : session.getAccount();

		if (account != null) {
			accountName = account.getAccountName();
			registrationState = account.getRegistrationState();
			hasAccount = true;
		} else {
			hasAccount = false;
			registrationState = Account.RegistrationState.NOT_REGISTERED;
		}

		return buildNotification();
	}
	
	/**
	 * Returns user status notification, which shows registration status,
	 * or default message, if user doesn't have an account.
	 */
	public Notification buildNotification() {
		// Must run first, because the builder below reads iconRes, colorRes and contentText, and
		// this call sets them.
		updateStateVisuals();

		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(ValnorelApp.getInstance(), "registration-channel")
						.setWhen(System.currentTimeMillis())
						.setPriority(Notification.PRIORITY_LOW)
						.setContentIntent(createContentIntent())
						.setSmallIcon(iconRes)
						.setContentTitle(ValnorelApp.getInstance().getString(R.string.app_name))
						.setContentText(contentText)
						.setTicker(contentText);

		// The accent color is applied only from Lollipop on.
		if (AndroidVersion.isAtLeastLollipop()) {
			builder.setColor(ContextCompat.getColor(ValnorelApp.getInstance(), colorRes));
		}

		Notification notification = builder.build();
		// Together these flags stop the user from clearing the notification and mark it as
		// ongoing.
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		return notification;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals(ValnorelApp.getInstance().getString(R.string.pref_key_show_service_notification))) {
			NotificationManager manager =
					(NotificationManager) ValnorelApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
			// Reposts under the fixed id 4, replacing any notification already posted with that
			// id, whatever the new preference value is.
			manager.notify(4, buildNotification());
		}
    }

	private PendingIntent createContentIntent() {
		Intent intent = new Intent(ValnorelApp.getInstance(), MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// With request code 0, FLAG_CANCEL_CURRENT drops any earlier matching PendingIntent, so
		// each build gets a new one.
		return PendingIntent.getActivity(ValnorelApp.getInstance(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
	
	private void updateStateVisuals() {
		final boolean isLollipop = AndroidVersion.isAtLeastLollipop();

		int resStatus = R.string.notification_user_not_registered;
		
		switch (registrationState) {
		
		case READY:
			iconRes = isLollipop ? R.drawable.ic_notification_user_registered_lollipop
								 : R.drawable.ic_notification_user_registered;
			resStatus = R.string.notification_user_registered;
			colorRes = R.color.user_ready;
			break;
		case NOT_REGISTERED:
			iconRes = isLollipop ? R.drawable.ic_notification_user_not_registered_lollipop
								 : R.drawable.ic_notification_user_not_registered;
			colorRes = R.color.user_not_registered;
			break;
		case FAILED:
			iconRes = isLollipop ? R.drawable.ic_notification_user_failed_lollipop
								 : R.drawable.ic_notification_user_failed;
			resStatus = R.string.notification_user_registration_failed;
			colorRes = R.color.user_failed;
			break;
		case REGISTERING:
			iconRes = isLollipop ? R.drawable.ic_notification_user_registering_lollipop
								 : R.drawable.ic_notification_user_registering;
			resStatus = R.string.notification_user_registering;
			colorRes = R.color.user_registering;
			break;
		case DISCONNECTED:
			// Uses the failed icon and color but its own disconnected text.
			iconRes = isLollipop ? R.drawable.ic_notification_user_failed_lollipop
					 			 : R.drawable.ic_notification_user_failed;
			resStatus = R.string.notification_user_disconnected;
			colorRes = R.color.user_failed;
			break;
		default:
			iconRes = isLollipop ? R.drawable.ic_notification_user_not_registered_lollipop
								 : R.drawable.ic_notification_user_not_registered;
			colorRes = R.color.user_not_registered;
			break;
		}

		// The account name fills the status string's format argument; READY with account "home"
		// gives the registered text naming "home". Without an account, the next line swaps in the
		// no-account text, but icon and color still follow NOT_REGISTERED.
		contentText = ValnorelApp.getInstance().getString(resStatus, accountName);

		// If no account present in the application
		contentText = hasAccount ? contentText : ValnorelApp.getInstance().getString(R.string.notification_user_no_account);
	}
	
	public static NotificationFactory getInstance() {
		return instance;
	}
}
