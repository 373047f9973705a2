package valnorel;

import android.os.Build;

import com.valnorel.android.phone.ValnorelApp;

/**
 * Which features this build offers. Premium features need the stored Gold unlock; the
 * subscription gates follow the stored product statuses.
 */
public final class CallFeatures {

    private CallFeatures() {
    }

    /**
     * The Gold features are unlocked: stored by the Gold purchase (FeatureToggle) or the unlock
     * code.
     */
    public static boolean isUnlocked() {
        return AppDatabase.getInstance().getBoolean("is_enabled", false);
    }

    public static boolean isGold() {
        return isUnlocked();
    }

    /** This is the free build with in-app purchases. */
    public static boolean isPremiumBuild() {
        return false;
    }

    /** A second concurrent call needs a licence. */
    public static boolean isLicenseGated() {
        return true;
    }

    public static boolean allowsMultipleCalls() {
        return ValnorelApp.getInstance().hasAnyLicense();
    }

    public static boolean allowsCallOverride() {
        return false;
    }

    public static boolean isCallWaitingEnabled() {
        return isUnlocked();
    }

    public static boolean isZrtpEnabled() {
        return isGold();
    }

    public static boolean isZrtpCacheAvailable() {
        return isGold();
    }

    public static boolean isSrtpEnabled() {
        return isGold();
    }

    public static boolean isTlsSupported() {
        return isGold();
    }

    public static boolean isVideoEnabled() {
        return isGold() && ConfigFactory.getInstance().getBoolean(2104);
    }

    public static boolean isVideoSupported() {
        return isVideoEnabled();
    }

    public static boolean isRecordingSupported() {
        return isGold();
    }

    /** Apps may not record the call audio from Android 10. */
    public static boolean isRecordingRestricted() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isCustomizationAvailable() {
        return isGold();
    }

    public static boolean isPresenceEnabled() {
        return true;
    }

    public static boolean isMwiEnabled() {
        return true;
    }

    public static boolean isSipMessagingEnabled() {
        return true;
    }

    public static boolean isCallStartingEventEnabled() {
        return true;
    }

    public static boolean isMmiEnabled() {
        return true;
    }

    public static boolean isQosSupported() {
        return true;
    }

    public static boolean isPushSupported() {
        return true;
    }

    /** Auto answer needs the ANSWER_PHONE_CALLS permission, from Android 8. */
    public static boolean isAutoAnswerSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /** Recordings live in the app's own storage from Android 10. */
    public static boolean isScopedStorage() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isAdScreenEnabled() {
        return !ValnorelApp.getInstance().hasAnyLicense();
    }

    /** A push plan's stored status is valid: the push row shows as subscribed. */
    public static boolean isPushFeatureActive() {
        return ProductFactory.newPushMonthly().isValid2() || ProductFactory.newPushYearly().isValid2();
    }

    /** A combo plan's stored status is valid. */
    public static boolean isComboFeatureActive() {
        return ProductFactory.newComboMonthly().isValid2() || ProductFactory.newComboYearly().isValid2();
    }

    /** The push service is paid for, by a push plan or by the combo pack that includes it. */
    public static boolean isPushActive() {
        return isPushFeatureActive() || isComboFeatureActive();
    }

    /** The combo pack is paid for: every feature. */
    public static boolean isComboActive() {
        return isComboFeatureActive();
    }
}
