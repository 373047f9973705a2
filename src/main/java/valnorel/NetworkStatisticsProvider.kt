package valnorel

import android.content.Context

/**
 * Delegates to getUniqueDeviceId through a ContextHelper around context.
 */
fun getNetworkStatistics(context: Context) = getUniqueDeviceId(ContextHelper(context), context.contentResolver)
