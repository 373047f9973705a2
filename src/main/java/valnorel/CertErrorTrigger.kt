/*
 * When given an activity and no call is in progress, starts one CertErrorActivity for each stored
 * TLS certificate error. Each launch carries its error as a parcel under "info_parcel" and uses
 * the new-task flag.
 */
package valnorel

import android.app.Activity
import android.content.Intent
import com.valnorel.android.context.database.model.TLSCertInfoModelParcel
import com.valnorel.android.ui.CertErrorActivity

class CertErrorTrigger : TriggerAction {
    override fun trigger(activity: Activity?) {
        if (activity != null) {
            val voipContext = VoipContext.getInstance()
            val errors = voipContext.certErrors
            if (errors.isNotEmpty() && CallUtils.isInCall().not()) {
                for (info in errors.values) {
                    val intent = Intent(activity, CertErrorActivity::class.java)
                    intent.putExtra("info_parcel", TLSCertInfoModelParcel(info))
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent)
                }
            }
        }
    }
}
