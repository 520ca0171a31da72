/*
 * Sets up process-wide services when the app starts, and holds the application instance and a
 * shared loading LiveData. MMKV storage is initialized first, then a check that can end onCreate
 * early. After that, an async device-identifier callback picks a client id on first launch and
 * stores it with the install time before clearing the first-launch flag. Network monitoring,
 * Firebase, toasts, foreground tracking and a receiver for clock, date and timezone changes
 * follow. onTerminate releases the receiver, the monitor, the Firebase initialization and
 * ApiProvider.
 */
package com.lanviren.swkrylzj

import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDexApplication
import com.github.gzuliyujiang.oaid.DeviceIdentifier
import com.github.gzuliyujiang.oaid.IRegisterCallback
import com.hjq.toast.Toaster
import com.tencent.mmkv.MMKV
import com.lanviren.swkrylzj.common.TimeChangedReceiver
import com.lanviren.swkrylzj.network.ApiProvider
import com.lanviren.swkrylzj.storage.MmkvDataManager
import com.lanviren.swkrylzj.util.AppForegroundTracker
import com.lanviren.swkrylzj.util.AppSecurityManager
import com.lanviren.swkrylzj.util.FirebaseInitializer
import com.lanviren.swkrylzj.util.LogUtils
import com.lanviren.swkrylzj.util.NetworkMonitor
import com.lanviren.swkrylzj.util.Utils
import unnamed.StringBuilderHelpers
import java.util.UUID

class YunbaoApplication : MultiDexApplication() {
    
    /**
     * Assigned only at the end of onCreate, after the security check passes; onTerminate
     * unregisters it.
     */
    private lateinit var timeChangedReceiver: TimeChangedReceiver
    private lateinit var networkMonitor: NetworkMonitor
    companion object {
        /**
         * Set in attachBaseContext, which runs before onCreate, so code running during onCreate
         * can already reach the instance.
         */
        lateinit var application: YunbaoApplication
        /**
         * Created on first access; onCreate seeds it with false from the main thread, which
         * setValue requires.
         */
        val loadingState by lazy { MutableLiveData<Boolean>() }
        // The error code signup reports when it was opened from the home tab.
        const val REGISTER_LOGIN_TYPE_HOME = 1

        // base and path joined with exactly one "/" between them.
        fun joinURLStr(base: String, path: String): String = base.trimEnd('/') + "/" + path.trimStart('/')
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        application = this
    }

    override fun onCreate() {
        super.onCreate()
        // Must come before any MmkvDataManager call below, including the one in the device-id
        // callback.
        MMKV.initialize(this)
        // When the check returns false nothing below runs, so no client id is stored and no
        // monitor or receiver is started.
        if (!AppSecurityManager.performSecurityCheckAndExit(this)) {
            return
        }
        
        DeviceIdentifier.register(this, false, object : IRegisterCallback {
            override fun onComplete(deviceId: String?, e: Exception?) {
                // The default of true makes a missing key count as a first launch; if getUserMmkv
                // returns null the comparison with true fails and the whole block is skipped.
                if (MmkvDataManager.getUserMmkv()?.decodeBool("IS_FIRST_LAUNCH", true) == true) {
                    val resolvedClientId = resolveInitialClientId(deviceId)
                    val resolvedValue = resolvedClientId.clientId.trim()
                    // Returning here leaves IS_FIRST_LAUNCH unset, so the next launch tries again.
                    if (resolvedValue.isEmpty()) {
                        LogUtils.i("skip first launch identity init: empty clientId")
                        e?.let {
                            LogUtils.w("clientId callback error: ${it.message}")
                        }
                        return
                    }
                    if (resolvedClientId.allSourcesInvalid) {
                        LogUtils.w("all first-launch clientId sources are invalid, use fallback value=$resolvedValue")
                    }

                    // firstInstallTime is in milliseconds since the epoch, the same unit as the
                    // System.currentTimeMillis fallback.
                    val installTime = try {
                        val pInfo = this@YunbaoApplication.packageManager.getPackageInfo(this@YunbaoApplication.packageName, 0)
                        pInfo.firstInstallTime
                    } catch (e: PackageManager.NameNotFoundException) {
                        LogUtils.i("failed to query firstInstallTime, fallback to current time")
                        System.currentTimeMillis()
                    }

                    val wasFallback = resolvedClientId.allSourcesInvalid

                    // 使用同步确保首次启动数据只存储一次
                    synchronized(MmkvDataManager) {
                        val finalClientId = resolvedValue.trim()
                        // The flag is read again inside the lock: if another callback already
                        // cleared it, this one writes nothing.
                        if (MmkvDataManager.getUserMmkv()
                                ?.decodeBool("IS_FIRST_LAUNCH", true) != true ||
                            finalClientId.isEmpty()
                        ) {
                            return@synchronized
                        }

                        // A placeholder id from a real source is refused, while a random fallback
                        // id is stored even if it fails the placeholder check.
                        if (!wasFallback && MmkvDataManager.isPlaceholderClientId(finalClientId)) {
                            return@synchronized
                        }

                        // IS_FIRST_LAUNCH is written last, so the flag only clears after the id
                        // and install time are stored.
                        MmkvDataManager.getUserMmkv()?.encode("CLIENT_ID", finalClientId)
                        MmkvDataManager.getUserMmkv()?.encode("INSTALL_TIME", installTime)
                        MmkvDataManager.getUserMmkv()?.encode("IS_FIRST_LAUNCH", false)
                        LogUtils.i("first launch identity initialized, clientId=$finalClientId")
                    }


                    // The callback's exception is logged as a warning even when an id was stored,
                    // and it never stops storage.
                    e?.let {
                        LogUtils.w("clientId callback warning: ${it.message}")
                    }
                }
            }
        })

        // Monitoring is stopped again in onTerminate.
        networkMonitor = NetworkMonitor.getInstance(this).apply {
            startMonitoring()
        }
        FirebaseInitializer.initializeWithRetry(this)
        Toaster.init(this)
        // Runs on every process start, so the stored refresh time never outlives the process.
        MmkvDataManager.clearMainRefreshTime()
        // The same tracker gets process lifecycle events here and per-activity callbacks on the
        // next line.
        ProcessLifecycleOwner.get().lifecycle.addObserver(AppForegroundTracker)
        registerActivityLifecycleCallbacks(AppForegroundTracker)
        loadingState.value = false

        // Inside apply, this is the receiver, and registerReceiver is the application's method;
        // the filter takes the three system time broadcasts.
        timeChangedReceiver = TimeChangedReceiver().apply {
            val filter = IntentFilter().apply {
                addAction(android.content.Intent.ACTION_TIME_CHANGED)
                addAction(android.content.Intent.ACTION_TIMEZONE_CHANGED)
                addAction(android.content.Intent.ACTION_DATE_CHANGED)
            }
            registerReceiver(this, filter)
        }
    }

    /**
     * allSourcesInvalid is true only for the random id from createFirstLaunchRandomClientId.
     */
    data class FirstLaunchClientIdResolution(
        val clientId: String,
        val allSourcesInvalid: Boolean,
    )

    // Tries the hashed OAID, then the library client id, then the hashed Android ID,
    // and finally falls back to a random id.
    private fun resolveInitialClientId(deviceId: String?): FirstLaunchClientIdResolution {
        /**
         * A null deviceId becomes an empty string; only a non-placeholder OAID is hashed, and the
         * hash itself is checked again.
         */
        val oaid = deviceId?.trim() ?: ""
        val hashedOaid = if (!MmkvDataManager.isPlaceholderClientId(oaid)) Utils.md5(oaid) else ""
        if (!MmkvDataManager.isPlaceholderClientId(hashedOaid)) {
            return FirstLaunchClientIdResolution(hashedOaid, false)
        }

        /**
         * Unlike the OAID and Android ID, the library client id is used as is, without hashing.
         */
        val libraryClientId = DeviceIdentifier.getClientId().trim()
        if (!MmkvDataManager.isPlaceholderClientId(libraryClientId)) {
            return FirstLaunchClientIdResolution(libraryClientId, false)
        }

        val androidId = DeviceIdentifier.getAndroidID(this).trim()
        if (!MmkvDataManager.isPlaceholderClientId(androidId)) {
            val hashedAndroidId = Utils.md5(androidId)
            if (!MmkvDataManager.isPlaceholderClientId(hashedAndroidId)) {
                LogUtils.i("fallback to AndroidID-md5 as first launch clientId")
                return FirstLaunchClientIdResolution(hashedAndroidId, false)
            }
        }

        val randomClientId = createFirstLaunchRandomClientId()
        LogUtils.w("all clientId sources invalid, generated random fallback=$randomClientId")
        return FirstLaunchClientIdResolution(randomClientId, true)
    }

    private fun createFirstLaunchRandomClientId(): String {
        // A random UUID has 36 characters including 4 dashes, so the result is 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "")
    }

    /**
     * Android does not call onTerminate on real devices, only in emulated process environments.
     */
    override fun onTerminate() {
        super.onTerminate()
        unregisterReceiver(timeChangedReceiver)
        networkMonitor.stopMonitoring()
        FirebaseInitializer.cancelInitialization()
        
        try {
            ApiProvider.release()
        } catch (e: Exception) {
            // A release failure is only logged, so onTerminate still completes.
            StringBuilderHelpers.logMessage("ApiProvider release error: ", e.message)
        }
    }
}
