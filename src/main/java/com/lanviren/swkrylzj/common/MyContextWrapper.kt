/*
 * Builds a context whose resources resolve against a given locale without changing the original
 * context. On API 24 and later it also replaces the process-wide default LocaleList, a side effect
 * that reaches code outside the returned context.
 */
package com.lanviren.swkrylzj.common

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import java.util.Locale

class MyContextWrapper {
    companion object {
        fun createLocalizedContext(context: Context, locale: Locale?): ContextWrapper {
            val resources = context.resources
            // Copying the configuration leaves the source context's resources unchanged.
            val configuration = Configuration(resources.configuration)
            val localizedContext = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                configuration.setLocale(locale)
                val localeList = LocaleList(locale)
                // Sets the default for the whole process, not only for the returned context.
                LocaleList.setDefault(localeList)
                configuration.setLocales(localeList)
                context.createConfigurationContext(configuration)
            } else {
                configuration.setLocale(locale)
                context.createConfigurationContext(configuration)
            }
            // The configuration context is wrapped so callers receive a ContextWrapper.
            return ContextWrapper(localizedContext!!)
        }
    }

}
