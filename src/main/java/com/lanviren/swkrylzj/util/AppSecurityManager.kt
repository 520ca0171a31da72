package com.lanviren.swkrylzj.util

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Process
import com.lanviren.swkrylzj.BuildConfig

/**
 * A genuine install runs under this app's own package name and, in a release build, is not
 * debuggable. Anything else ends the process.
 */
object AppSecurityManager {
    fun performSecurityCheckAndExit(context: Context): Boolean {
        val debuggable = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        if (context.packageName == BuildConfig.APPLICATION_ID && (BuildConfig.DEBUG || !debuggable)) {
            return true
        }
        LogUtils.e("AppSecurityManager: not a genuine install, exiting")
        Process.killProcess(Process.myPid())
        return false
    }
}
