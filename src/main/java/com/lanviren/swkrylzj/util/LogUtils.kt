package com.lanviren.swkrylzj.util

import android.util.Log
import com.lanviren.swkrylzj.BuildConfig

/** App log under one tag; debug and info lines are written in debug builds only. */
object LogUtils {
    private const val TAG = "Yunbao"

    fun d(msg: String) {
        if (BuildConfig.DEBUG) Log.d(TAG, msg)
    }

    fun i(msg: String) {
        if (BuildConfig.DEBUG) Log.i(TAG, msg)
    }

    fun w(msg: String) {
        Log.w(TAG, msg)
    }

    fun e(msg: String) {
        Log.e(TAG, msg)
    }
}
