package com.lanviren.swkrylzj.util

import android.content.Context
import android.telephony.TelephonyManager
import java.util.Locale

object ChinaUserDetector {
    /**
     * The SIM or network country, or else the locale's country, is CN.
     */
    fun isFromChina(context: Context): Boolean {
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        val country = telephony?.simCountryIso?.takeIf { it.isNotEmpty() }
            ?: telephony?.networkCountryIso?.takeIf { it.isNotEmpty() }
            ?: Locale.getDefault().country
        return country.equals("CN", ignoreCase = true)
    }
}
